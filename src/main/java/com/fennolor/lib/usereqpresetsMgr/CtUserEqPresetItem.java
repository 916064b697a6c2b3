/*
 * Holds one user EQ preset as plain values that are read through getters. The fields are
 * package-private and there are no setters, so after construction only code in this package can
 * change a preset. The short constructor builds a preset that is not stored yet. The long one
 * builds a preset whose database ID is already known.
 */
package com.fennolor.lib.usereqpresetsMgr;

/**
 * One stored user EQ preset: the device it belongs to, its name, the preamp gain and the gains of
 * the ten bands.
 */
public class CtUserEqPresetItem {
	/**
	 * -1 marks a preset that is not stored yet; the database assigns the ID.
	 */
	int mPresetID = -1;
	String mDeviceID = null;
	String mPresetName = null;
	int mPreamp = 0;
	/**
	 * Each band field holds one gain in constructor order. Nothing here checks a range, so any int
	 * passes through unchanged.
	 */
	int mBand0 = 0;
	int mBand1 = 0;
	int mBand2 = 0;
	int mBand3 = 0;
	int mBand4 = 0;
	int mBand5 = 0;
	int mBand6 = 0;
	int mBand7 = 0;
	int mBand8 = 0;
	int mBand9 = 0;

	/**
	 * Delegates with ID -1, so getPresetID returns -1 for every preset built this way.
	 */
	public CtUserEqPresetItem(String deviceID, String presetName, int preamp, int band0, int band1, int band2,
			int band3, int band4, int band5, int band6, int band7, int band8, int band9) {
		this(-1, deviceID, presetName, preamp, band0, band1, band2, band3, band4, band5, band6, band7, band8, band9);
	}

	/**
	 * Copies every argument as given: a null device ID or name stays null, and no value is
	 * checked.
	 */
	public CtUserEqPresetItem(int presetID, String deviceID, String presetName, int preamp, int band0, int band1,
			int band2, int band3, int band4, int band5, int band6, int band7, int band8, int band9) {
		mPresetID = presetID;
		mDeviceID = deviceID;
		mPresetName = presetName;
		mPreamp = preamp;
		mBand0 = band0;
		mBand1 = band1;
		mBand2 = band2;
		mBand3 = band3;
		mBand4 = band4;
		mBand5 = band5;
		mBand6 = band6;
		mBand7 = band7;
		mBand8 = band8;
		mBand9 = band9;
	}

	public int getPresetID() { return mPresetID; }
	public String getDeviceID() { return mDeviceID; }
	public String getPresetName() { return mPresetName; }
	public int getPreamp() { return mPreamp; }
	public int getBand0() { return mBand0; }
	public int getBand1() { return mBand1; }
	public int getBand2() { return mBand2; }
	public int getBand3() { return mBand3; }
	public int getBand4() { return mBand4; }
	public int getBand5() { return mBand5; }
	public int getBand6() { return mBand6; }
	public int getBand7() { return mBand7; }
	public int getBand8() { return mBand8; }
	public int getBand9() { return mBand9; }
}
