/*
 * Holds a speaker model's short index and name, set once by the package-private constructor.
 */
package com.fennolor.lib.soundcoreMgr;

public class stSpeakerModel {
	private short mIndex;
	private String mName;
	
	stSpeakerModel(short index, String name){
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
