/*
 * Holds one 64-bit hardware button state value, returned unchanged by state().
 */
package com.fennolor.logic.device;

public class GetHardwareButtonCallback {
	long mState;

	public GetHardwareButtonCallback(final long state) {
		mState = state;
	}

	public long state() {
		return mState;
	}
}
