/*
 * Plain identity holder: the empty constructor leaves mID 0 and other fields null; the others copy
 * an item or take all five values.
 */
package com.fennolor.central.x7.device;

public class UserProfileItem
{
    public int		mID;
    public UserProfileSettings.ProfileType mType;
    public String mGUID;
    public String mName;
    public String mAvatar;

    public UserProfileItem() {};
    /**
     * Copying String references suffices, as Strings cannot change.
     */
    public UserProfileItem(UserProfileItem item) {
        mID = item.mID;
        mType = item.mType;
        mGUID= item.mGUID;
        mName = item.mName;
        mAvatar = item.mAvatar;
    }

    public UserProfileItem(int mID, UserProfileSettings.ProfileType mType, String mGUID, String mName, String mAvatar) {
        this.mID = mID;
        this.mType = mType;
        this.mGUID = mGUID;
        this.mName = mName;
        this.mAvatar = mAvatar;
    }

};
