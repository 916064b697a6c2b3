/*
 * Holds one flat set of profile settings as public mutable fields: boolean enable flags, float
 * levels, and int modes, presets, a preamp and ten band values mSpkEQBand0 to mSpkEQBand9. The
 * no-argument constructor fills in starting values, the copy constructor duplicates another
 * instance field by field, and the positional constructor takes every value at once; UserProfile's
 * constructors take the same parameters in the same order. Since every field is a primitive, a
 * copy shares nothing with its source.
 */
package com.fennolor.central.x7.device;

public class UserProfileDetails {
    /**
     * No constructor checks or clamps values, and callers can assign the public fields directly,
     * so values are stored exactly as given.
     */
    public boolean mSurroundEnable;
    public float mSurroundLevel;
    public boolean mCrystalizerEnable;
    public float mCrystalizerLevel;
    public boolean mXBassEnable;
    public float mXBassLevel;
    public int mXBassCrossFreq;
    public boolean mSVMEnable;
    public float mSVMLevel;
    public int mSVMMode;
    public boolean mDlgPlusEnable;
    public float mDlgPlusLevel;
    public boolean mVoiceFXEnable;
    public int mVoiceFXPreset;
    public boolean mVIPSVMEnable;
    public float mVIPSVMLevel;
    public boolean mNREnable;
    public boolean mAECEnable;
    public boolean mMicEQEnable;
    public int mMicEQPreset;
    public int mDolbyDRCMode;
    public boolean mSpkEQEnable;
    public int mSpkEQPreset;
    public int mSpkEQPreamp;
    /**
     * The ten bands are separate fields rather than an array, so code that handles every band must
     * name each one, and adding a band means a new field plus a line in each of the three
     * constructors.
     */
    public int mSpkEQBand0, mSpkEQBand1, mSpkEQBand2,
               mSpkEQBand3, mSpkEQBand4, mSpkEQBand5,
               mSpkEQBand6, mSpkEQBand7, mSpkEQBand8,
               mSpkEQBand9;

    /**
     * Starting values: every flag false, every float 0, mXBassCrossFreq 0 and every other int -1,
     * so for example mSpkEQBand5 reads -1 until something assigns it.
     */
    public UserProfileDetails() {
        mSurroundEnable = false;
        mSurroundLevel = 0f;
        mCrystalizerEnable = false;
        mCrystalizerLevel = 0f;
        mXBassEnable = false;
        mXBassLevel = 0f;
        // The only int that starts at 0 rather than -1.
        mXBassCrossFreq = 0;
        mSVMEnable = false;
        mSVMLevel = 0f;
        mSVMMode = -1;
        mDlgPlusEnable = false;
        mDlgPlusLevel = 0f;
        mVoiceFXEnable = false;
        mVoiceFXPreset = -1;
        mVIPSVMEnable = false;
        mVIPSVMLevel = 0f;
        mNREnable = false;
        mAECEnable = false;
        mMicEQEnable = false;
        mMicEQPreset = -1;
        mDolbyDRCMode = -1;
        mSpkEQEnable = false;
        mSpkEQPreset = -1;
        mSpkEQPreamp = -1;
        mSpkEQBand0 = -1;
        mSpkEQBand1 = -1;
        mSpkEQBand2 = -1;
        mSpkEQBand3 = -1;
        mSpkEQBand4 = -1;
        mSpkEQBand5 = -1;
        mSpkEQBand6 = -1;
        mSpkEQBand7 = -1;
        mSpkEQBand8 = -1;
        mSpkEQBand9 = -1;
    }

    /**
     * Copies each of the 34 fields one by one; a field added to the class but missed here would
     * keep Java's default 0 or false instead of the source's value. A null details throws
     * NullPointerException.
     */
    public UserProfileDetails(UserProfileDetails details) {
        mSurroundEnable = details.mSurroundEnable;
        mSurroundLevel = details.mSurroundLevel;
        mCrystalizerEnable = details.mCrystalizerEnable;
        mCrystalizerLevel = details.mCrystalizerLevel;
        mXBassEnable = details.mXBassEnable;
        mXBassLevel = details.mXBassLevel;
        mXBassCrossFreq = details.mXBassCrossFreq;
        mSVMEnable = details.mSVMEnable;
        mSVMLevel = details.mSVMLevel;
        mSVMMode = details.mSVMMode;
        mDlgPlusEnable = details.mDlgPlusEnable;
        mDlgPlusLevel = details.mDlgPlusLevel;
        mVoiceFXEnable = details.mVoiceFXEnable;
        mVoiceFXPreset = details.mVoiceFXPreset;
        mVIPSVMEnable = details.mVIPSVMEnable;
        mVIPSVMLevel = details.mVIPSVMLevel;
        mNREnable = details.mNREnable;
        mAECEnable = details.mAECEnable;
        mMicEQEnable = details.mMicEQEnable;
        mMicEQPreset = details.mMicEQPreset;
        mDolbyDRCMode = details.mDolbyDRCMode;
        mSpkEQEnable = details.mSpkEQEnable;
        mSpkEQPreset = details.mSpkEQPreset;
        mSpkEQPreamp = details.mSpkEQPreamp;
        mSpkEQBand0 = details.mSpkEQBand0;
        mSpkEQBand1 = details.mSpkEQBand1;
        mSpkEQBand2 = details.mSpkEQBand2;
        mSpkEQBand3 = details.mSpkEQBand3;
        mSpkEQBand4 = details.mSpkEQBand4;
        mSpkEQBand5 = details.mSpkEQBand5;
        mSpkEQBand6 = details.mSpkEQBand6;
        mSpkEQBand7 = details.mSpkEQBand7;
        mSpkEQBand8 = details.mSpkEQBand8;
        mSpkEQBand9 = details.mSpkEQBand9;
    }

    /**
     * Assigns all 34 values positionally with no starting values applied; the parameter names
     * shadow the fields, so each assignment needs this. to reach the field.
     */
    public UserProfileDetails(boolean mSurroundEnable, float mSurroundLevel,
                       boolean mCrystalizerEnable, float mCrystalizerLevel,
                       boolean mXBassEnable, float mXBassLevel, int mXBassCrossFreq,
                       boolean mSVMEnable, float mSVMLevel, int mSVMMode,
                       boolean mDlgPlusEnable, float mDlgPlusLevel,
                       boolean mVoiceFXEnable, int mVoiceFXPreset,
                       boolean mVIPSVMEnable, float mVIPSVMLevel,
                       boolean mNREnable, boolean mAECEnable,
                       boolean mMicEQEnable, int mMicEQPreset,
                       int mDolbyDRCMode,
                       boolean mSpkEQEnable, int mSpkEQPreset, int mSpkEQPreamp, int mSpkEQBand0, int mSpkEQBand1, int mSpkEQBand2,
                       int mSpkEQBand3, int mSpkEQBand4, int mSpkEQBand5, int mSpkEQBand6, int mSpkEQBand7, int mSpkEQBand8,
                       int mSpkEQBand9
                       ) {
        this.mSurroundEnable = mSurroundEnable;
        this.mSurroundLevel = mSurroundLevel;
        this.mCrystalizerEnable = mCrystalizerEnable;
        this.mCrystalizerLevel = mCrystalizerLevel;
        this.mXBassEnable = mXBassEnable;
        this.mXBassLevel = mXBassLevel;
        this.mXBassCrossFreq = mXBassCrossFreq;
        this.mSVMEnable = mSVMEnable;
        this.mSVMLevel = mSVMLevel;
        this.mSVMMode = mSVMMode;
        this.mDlgPlusEnable = mDlgPlusEnable;
        this.mDlgPlusLevel = mDlgPlusLevel;
        this.mVoiceFXEnable = mVoiceFXEnable;
        this.mVoiceFXPreset = mVoiceFXPreset;
        this.mVIPSVMEnable = mVIPSVMEnable;
        this.mVIPSVMLevel = mVIPSVMLevel;
        this.mNREnable = mNREnable;
        this.mAECEnable = mAECEnable;
        this.mMicEQEnable = mMicEQEnable;
        this.mMicEQPreset = mMicEQPreset;
        this.mDolbyDRCMode = mDolbyDRCMode;
        this.mSpkEQEnable = mSpkEQEnable;
        this.mSpkEQPreset = mSpkEQPreset;
        this.mSpkEQPreamp = mSpkEQPreamp;
        this.mSpkEQBand0 = mSpkEQBand0;
        this.mSpkEQBand1 = mSpkEQBand1;
        this.mSpkEQBand2 = mSpkEQBand2;
        this.mSpkEQBand3 = mSpkEQBand3;
        this.mSpkEQBand4 = mSpkEQBand4;
        this.mSpkEQBand5 = mSpkEQBand5;
        this.mSpkEQBand6 = mSpkEQBand6;
        this.mSpkEQBand7 = mSpkEQBand7;
        this.mSpkEQBand8 = mSpkEQBand8;
        this.mSpkEQBand9 = mSpkEQBand9;
    }
}
