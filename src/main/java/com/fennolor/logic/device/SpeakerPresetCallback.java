/*
 * Holds one short index, set in the constructor and returned unchanged by index().
 */
package com.fennolor.logic.device;

public class SpeakerPresetCallback {
    private final short mIndex;
    public SpeakerPresetCallback(short index) {
        mIndex = index;
    }
    public short index() {
        return mIndex;
    }
}
