package com.fennolor.logic.device;

/*
 * Container for Mic EQ preset callback
 */
public class MicEQPresetCallback {
    private int mPreset;
    
    /**
     * Holds the mic EQ preset number as given, with no range check.
     */
    public MicEQPresetCallback(final int preset) {
        mPreset = preset;
    }
    
    public int preset() {
        return mPreset;
    }
}
