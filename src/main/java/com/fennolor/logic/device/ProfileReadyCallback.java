package com.fennolor.logic.device;

/*
 * Container for "Profile Ready" callback
 * eg: a. 0x00 -> Playback Profile Ready
 *     b. 0x01 -> Recording Profile Ready
 * */
public class ProfileReadyCallback {
    
    public enum Type {
        Recording,
        Playback,
    };
    
    private Type mType;
    
    public ProfileReadyCallback(final byte type) {
        // Only 0x00 and 0x01 are mapped. Any other byte leaves type() returning null.
        switch (type) {
        case 0x00:
            mType = Type.Playback;
            break;
        case 0x01:
            mType = Type.Recording;
            break;
        }
    }
    
    public Type type() {
        return mType;
    }
}
