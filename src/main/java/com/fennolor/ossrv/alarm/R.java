package com.fennolor.ossrv.alarm;

/**
 * Generated class to map logical resources (such as icons, audio, text messages...) to ID,
 * This allows Android to manage resources like any project object
 * (auto-completion, type checking...).
 * Declared private to avoid usage. This class is generated automatically.
 * @ingroup alarm
 */
public final class R {

	private R() {}
}
