/*
 * Pairs a profile's identity (ID, type, name), held in a UserProfileItem, with its settings
 * values, held in a UserProfileDetails, and gives getters and setters only for the identity part.
 * The no-argument and settings-only constructors build fresh parts whose starting values come from
 * those two classes' own constructors, and the full constructor also fills in ID, type and name.
 * The copy constructor reuses the source's two objects rather than building new ones, so a setter
 * called on one profile can change what another profile reports.
 */
package com.fennolor.central.x7.device;

public class UserProfile {
    /**
     * Identity part; this class never writes its mGUID or mAvatar, so those keep whatever the
     * UserProfileItem constructor gave them (null for the no-argument one).
     */
    private UserProfileItem mUserProfileItem;
    /**
     * Settings part, written only by the constructors here; a profile made by the copy constructor
     * points at the same object as its source.
     */
    private UserProfileDetails mUserProfileDetails;

    public UserProfile() {
        mUserProfileItem = new UserProfileItem();
        mUserProfileDetails = new UserProfileDetails();
    }

    /**
     * Shallow copy: the new profile holds the very same UserProfileItem and UserProfileDetails
     * objects as profile, so setUserProfileName on either one renames both, whereas the
     * UserProfileItem and UserProfileDetails copy constructors copy field by field. A null profile
     * throws NullPointerException.
     */
    public UserProfile(UserProfile profile) {
        mUserProfileItem = profile.mUserProfileItem;
        mUserProfileDetails = profile.mUserProfileDetails;
    }

    /**
     * Arguments are positional and follow the field order of UserProfileDetails; many neighbours
     * share a type, so a swapped pair such as mSpkEQBand3 and mSpkEQBand4 still compiles and
     * stores the values in the wrong bands. A new setting needs a parameter here, in the
     * settings-only constructor and in UserProfileDetails.
     */
    public UserProfile(int mID, UserProfileSettings.ProfileType mType, String mName,
                       boolean mSurroundEnable, float mSurroundLevel,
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
        // mGUID and mAvatar are not parameters, so they stay null from the no-argument
        // UserProfileItem constructor.
        mUserProfileItem = new UserProfileItem();
        mUserProfileDetails = new UserProfileDetails();

        mUserProfileItem.mID = mID;
        mUserProfileItem.mType = mType;
        mUserProfileItem.mName = mName;

        mUserProfileDetails.mSurroundEnable = mSurroundEnable;
        mUserProfileDetails.mSurroundLevel = mSurroundLevel;
        mUserProfileDetails.mCrystalizerEnable = mCrystalizerEnable;
        mUserProfileDetails.mCrystalizerLevel = mCrystalizerLevel;
        mUserProfileDetails.mXBassEnable = mXBassEnable;
        mUserProfileDetails.mXBassLevel = mXBassLevel;
        mUserProfileDetails.mXBassCrossFreq = mXBassCrossFreq;
        mUserProfileDetails.mSVMEnable = mSVMEnable;
        mUserProfileDetails.mSVMLevel = mSVMLevel;
        mUserProfileDetails.mSVMMode = mSVMMode;
        mUserProfileDetails.mDlgPlusEnable = mDlgPlusEnable;
        mUserProfileDetails.mDlgPlusLevel = mDlgPlusLevel;
        mUserProfileDetails.mVoiceFXEnable = mVoiceFXEnable;
        mUserProfileDetails.mVoiceFXPreset = mVoiceFXPreset;
        mUserProfileDetails.mVIPSVMEnable = mVIPSVMEnable;
        mUserProfileDetails.mVIPSVMLevel = mVIPSVMLevel;
        mUserProfileDetails.mNREnable = mNREnable;
        mUserProfileDetails.mAECEnable = mAECEnable;
        mUserProfileDetails.mMicEQEnable = mMicEQEnable;
        mUserProfileDetails.mMicEQPreset = mMicEQPreset;
        mUserProfileDetails.mDolbyDRCMode = mDolbyDRCMode;
        mUserProfileDetails.mSpkEQEnable = mSpkEQEnable;
        mUserProfileDetails.mSpkEQPreset = mSpkEQPreset;
        mUserProfileDetails.mSpkEQPreamp = mSpkEQPreamp;
        mUserProfileDetails.mSpkEQBand0 = mSpkEQBand0;
        mUserProfileDetails.mSpkEQBand1 = mSpkEQBand1;
        mUserProfileDetails.mSpkEQBand2 = mSpkEQBand2;
        mUserProfileDetails.mSpkEQBand3 = mSpkEQBand3;
        mUserProfileDetails.mSpkEQBand4 = mSpkEQBand4;
        mUserProfileDetails.mSpkEQBand5 = mSpkEQBand5;
        mUserProfileDetails.mSpkEQBand6 = mSpkEQBand6;
        mUserProfileDetails.mSpkEQBand7 = mSpkEQBand7;
        mUserProfileDetails.mSpkEQBand8 = mSpkEQBand8;
        mUserProfileDetails.mSpkEQBand9 = mSpkEQBand9;
    }

    /**
     * Same settings as the full constructor but no identity: getUserProfileID returns 0 and
     * getUserProfileType and getUserProfileName return null until the matching setters are called.
     */
    public UserProfile(boolean mSurroundEnable, float mSurroundLevel,
                       boolean mCrystalizerEnable, float mCrystalizerLevel,
                       boolean mXBassEnable, float mXBassLevel, int mXBassCrossFreq,
                       boolean mSVMEnable, float mSVMLevel, int mSVMMode,
                       boolean mDlgPlusEnable, float mDlgPlusLevel,
                       boolean mVoiceFXEnable, int mVoiceFXPreset,
                       boolean mVIPSVMEnable, float mVIPSVMLevel,
                       boolean mNREnable, boolean mAECEnable,
                       boolean mMicEQEnable, int mMicEQPreset,
                       int mDolbyDRCMode,
                       boolean mSpkEQEnable, int mSpkEQPreset, int mSpkEQPreamp,
                       int mSpkEQBand0, int mSpkEQBand1, int mSpkEQBand2, int mSpkEQBand3, int mSpkEQBand4,
                       int mSpkEQBand5, int mSpkEQBand6, int mSpkEQBand7, int mSpkEQBand8, int mSpkEQBand9) {
        mUserProfileItem = new UserProfileItem();
        mUserProfileDetails = new UserProfileDetails();

        mUserProfileDetails.mSurroundEnable = mSurroundEnable;
        mUserProfileDetails.mSurroundLevel = mSurroundLevel;
        mUserProfileDetails.mCrystalizerEnable = mCrystalizerEnable;
        mUserProfileDetails.mCrystalizerLevel = mCrystalizerLevel;
        mUserProfileDetails.mXBassEnable = mXBassEnable;
        mUserProfileDetails.mXBassLevel = mXBassLevel;
        mUserProfileDetails.mXBassCrossFreq = mXBassCrossFreq;
        mUserProfileDetails.mSVMEnable = mSVMEnable;
        mUserProfileDetails.mSVMLevel = mSVMLevel;
        mUserProfileDetails.mSVMMode = mSVMMode;
        mUserProfileDetails.mDlgPlusEnable = mDlgPlusEnable;
        mUserProfileDetails.mDlgPlusLevel = mDlgPlusLevel;
        mUserProfileDetails.mVoiceFXEnable = mVoiceFXEnable;
        mUserProfileDetails.mVoiceFXPreset = mVoiceFXPreset;
        mUserProfileDetails.mVIPSVMEnable = mVIPSVMEnable;
        mUserProfileDetails.mVIPSVMLevel = mVIPSVMLevel;
        mUserProfileDetails.mNREnable = mNREnable;
        mUserProfileDetails.mAECEnable = mAECEnable;
        mUserProfileDetails.mMicEQEnable = mMicEQEnable;
        mUserProfileDetails.mMicEQPreset = mMicEQPreset;
        mUserProfileDetails.mDolbyDRCMode = mDolbyDRCMode;
        mUserProfileDetails.mSpkEQEnable = mSpkEQEnable;
        mUserProfileDetails.mSpkEQPreset = mSpkEQPreset;
        mUserProfileDetails.mSpkEQPreamp = mSpkEQPreamp;
        mUserProfileDetails.mSpkEQBand0 = mSpkEQBand0;
        mUserProfileDetails.mSpkEQBand1 = mSpkEQBand1;
        mUserProfileDetails.mSpkEQBand2 = mSpkEQBand2;
        mUserProfileDetails.mSpkEQBand3 = mSpkEQBand3;
        mUserProfileDetails.mSpkEQBand4 = mSpkEQBand4;
        mUserProfileDetails.mSpkEQBand5 = mSpkEQBand5;
        mUserProfileDetails.mSpkEQBand6 = mSpkEQBand6;
        mUserProfileDetails.mSpkEQBand7 = mSpkEQBand7;
        mUserProfileDetails.mSpkEQBand8 = mSpkEQBand8;
        mUserProfileDetails.mSpkEQBand9 = mSpkEQBand9;
    }

    /**
     * Each setter writes into mUserProfileItem, which may be shared through the copy constructor,
     * so the change shows in every profile holding that item.
     */
    public void setUserProfileID(int mID) {
        mUserProfileItem.mID = mID;
    }

    public void setUserProfileType(UserProfileSettings.ProfileType mType) {
        mUserProfileItem.mType = mType;
    }

    public void setUserProfileName(String mName) {
        mUserProfileItem.mName = mName;
    }

    /**
     * Getters read straight from the item with no checks, reflecting the latest setter call on any
     * profile sharing it.
     */
    public int getUserProfileID() {
        return mUserProfileItem.mID;
    }

    public UserProfileSettings.ProfileType getUserProfileType() {
        return mUserProfileItem.mType;
    }

    public String getUserProfileName() {
        return mUserProfileItem.mName;
    }

}
