/*
 * Holds a short index that is fixed at construction and returned by index().
 */
package com.fennolor.logic.device;

public class SpeakerModelCallback {
    private final short mIndex;

    public SpeakerModelCallback(short index) {
        mIndex = index;
    }

    public short index() {
        return mIndex;
    }
}
