/*
 * Holds an int preset, set at construction and returned by preset().
 */
package com.fennolor.logic.device;

public class VFXPresetCallback {
    private int mPreset;

    public VFXPresetCallback(int preset) {
        mPreset = preset;
    }

    public int preset() {
        return mPreset;
    }
}
