/*
 * Decodes a profile type byte and keeps it with a profile index: 0x00 becomes Playback and 0x01
 * becomes Recording, and any other byte leaves type() returning null.
 */
package com.fennolor.logic.device;

/*
 * Container for GetProfile callback
 * eg: a. 0x00 -> Playback
 *     b. 0x01 -> Recording
 * */
public class GetProfileCallback {
    
	private Type mType;
	private byte mIndex;
	
	public enum Type {
		Recording,
		Playback
	};
    
    public GetProfileCallback(final byte type, final byte index) {
    	switch (type) {
    	case 0x00:
    		mType = Type.Playback;
    		break;
    	case 0x01:
    		mType = Type.Recording;
    		break;
    	}
    	
    	mIndex = index;
    }
    
    public Type type() {
    	return mType;
    }
    
    public int index() {
        return mIndex;
    }
}
