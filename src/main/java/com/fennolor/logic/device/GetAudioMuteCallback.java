/*
 * Carries the mute state reported for one index; the fields are package-visible, so same-package
 * code can change them after construction.
 */
package com.fennolor.logic.device;

/*
 * Container for GetAudioMute callback
 */
public class GetAudioMuteCallback {
	byte mIndex;
	boolean mState;

	public GetAudioMuteCallback(final byte index, final boolean state) {
		mIndex = index;
		mState = state;
	}

	public byte index() {
		return mIndex;
	}

	public boolean state() {
		return mState;
	}
}
