package com.fennolor.logic.device;

/*
 * Container for GetAudioLevel callback
 */
public class GetAudioLevelCallback {
	byte mIndex;
	short mLevel;
	byte mChannelNum;

	/**
	 * Without a channel number, the channel defaults to 0.
	 */
	public GetAudioLevelCallback(final byte peq, final short level) {
		mIndex = peq;
		mLevel = level;
		mChannelNum = 0x00;
	}

	public GetAudioLevelCallback(final byte peq, final short level, final byte channelNum) {
		mIndex = peq;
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
