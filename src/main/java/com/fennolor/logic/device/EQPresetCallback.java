package com.fennolor.logic.device;

/*
 * Container for EQ preset callback
 */
public class EQPresetCallback {
	private int mPreset;

	/**
	 * Holds the preset number as given, with no range check.
	 */
	public EQPresetCallback(final int preset) {
		mPreset = preset;
	}

	public int preset() {
		return mPreset;
	}
}
