/*
 * Stores one profile's four flags and its type, subtype and parameter count exactly as passed to
 * the package-private constructor. Getters expose everything except the default flag and the
 * parameter count.
 */
package com.fennolor.lib.soundcoreMgr;

/**
 * One device profile as listed in the profile information reply.
 */
public class stProfileInfo {
    /**
     * Kept but read by no getter, as is mParamCount.
     */
    private boolean mIsDefault;
    private boolean mIsAutoSave;
    private boolean mIsUpdatable;
    private boolean mIsCustomizable;
    private byte mType;
    private byte mSubType;
    private byte mParamCount;

    stProfileInfo(boolean isDefault, boolean isAutoSave, boolean isUpdatable, boolean isCustomizable,
                  byte type, byte subType, byte paramCount) {
        mIsDefault = isDefault;
        mIsAutoSave = isAutoSave;
        mIsUpdatable = isUpdatable;
        mIsCustomizable = isCustomizable;
        mType = type;
        mSubType = subType;
        mParamCount = paramCount;
    }

    public boolean isAutoSave() {
        return mIsAutoSave;
    }

    public boolean isUpdatable() {
        return mIsUpdatable;
    }

    public boolean isCustomizable() {
        return mIsCustomizable;
    }

    public byte getType() {
        return mType;
    }

    public byte getSubType() {
        return mSubType;
    }
}
