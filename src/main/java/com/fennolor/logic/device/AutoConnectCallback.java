/*
 * Immutable holder for one boolean flag, fixed at construction and read back through enable().
 */
package com.fennolor.logic.device;

/*
 * Container for auto connect callback
 */
public class AutoConnectCallback {
    private final boolean mEnable;

	public AutoConnectCallback(final boolean enable) {
		mEnable = enable;
	}
	public boolean enable() {
		return mEnable;
	}
}
