/*
 * Holds a speaker preset's short index and name; only code in this package can construct one.
 */
package com.fennolor.lib.soundcoreMgr;

public class stSpeakerPreset {
	private short mIndex;
	private String mName;
	
	stSpeakerPreset(short index, String name){
		mIndex = index;
		mName = name;
	}
	
	public short getIndex() {
		return mIndex;
	}
	 
	public String getName() {
		return mName;
	}
}
