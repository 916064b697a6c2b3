package com.fennolor.ossrv.webredirect;

public final class R {
	private R() {}
}
