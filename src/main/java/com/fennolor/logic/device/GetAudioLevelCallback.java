/*
 * Carries one audio level reading together with its index and channel number.
 */
package com.fennolor.logic.device;

/*
 * Container for GetAudioLevel callback
 */
public class GetAudioLevelCallback {
	byte mIndex;
	short mLevel;
	byte mChannelNum;

	/**
	 * The two-argument form sets the channel number to 0, so a reader cannot tell it apart from an
	 * explicit channel 0.
	 */
	public GetAudioLevelCallback(final byte index, final short level) {
		mIndex = index;
		mLevel = level;
		mChannelNum = 0x00;
	}

	public GetAudioLevelCallback(final byte index, final short level, final byte channelNum) {
		mIndex = index;
		mLevel = level;
		mChannelNum = channelNum;
	}

	public byte index() {
		return mIndex;
	}

	public short level() {
		return mLevel;
	}

	public byte channelNum() {
		return mChannelNum;
	}
}
