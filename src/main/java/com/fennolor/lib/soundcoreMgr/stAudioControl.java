/*
 * Holds one control's flags as the constructor receives them from the parsed reply. Its level
 * range is filled in later by setAudioLevelRange; until then the range reads 0 to 0 with step 1.
 */
package com.fennolor.lib.soundcoreMgr;

/**
 * One audio control of the device, from the audio control information reply: its type (the low
 * six bits of the packed word), six flags, and its channel count (the top four bits). The level
 * range comes later from the audio level ranges reply.
 */
public class stAudioControl {
    private byte mType;
    private boolean mHasVolume;
    private boolean mHasMute;
    private boolean mIsSource;
    private boolean mIsRecording;
    private boolean mIsDBLevel;
    /**
     * Stored from the reply, but no getter exposes it.
     */
    private boolean mReserved;
    private byte mNumChannels;
    private short mMaxLevel = 0;
    private short mMinLevel = 0;
    /**
     * Stays 1 until setAudioLevelRange runs, while both bounds start at 0.
     */
    private short mStepSize = 1;

    stAudioControl(byte type, boolean hasVolume, boolean hasMute, boolean isSource, boolean isRecording,
                   boolean isDBLevel, boolean reserved, byte numChannels) {
        mType = type;
        mHasVolume = hasVolume;
        mHasMute = hasMute;
        mIsSource = isSource;
        mIsRecording = isRecording;
        mIsDBLevel = isDBLevel;
        mReserved = reserved;
        mNumChannels = numChannels;
    }

    /**
     * Takes max before min. Nothing here compares the two, so swapped arguments are stored as
     * given.
     */
    void setAudioLevelRange(short max, short min, short step) {
        mMaxLevel = max;
        mMinLevel = min;
        mStepSize = step;
    }

    public boolean hasVolume() {
        return mHasVolume;
    }

    public boolean hasMute() {
        return mHasMute;
    }

    public boolean isSource() {
        return mIsSource;
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    public boolean isDBLevel() {
        return mIsDBLevel;
    }

    public byte getType() {
        return mType;
    }

    public byte getNumChannels() {
        return mNumChannels;
    }

    public short getMinLevel() {
        return mMinLevel;
    }

    public short getMaxLevel() {
        return mMaxLevel;
    }

    public short getStepSize() {
        return mStepSize;
    }
}
