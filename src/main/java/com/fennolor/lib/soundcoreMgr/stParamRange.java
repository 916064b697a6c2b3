/*
 * Holds a reported range. The constructor takes max first, then min, then step.
 */
package com.fennolor.lib.soundcoreMgr;

/**
 * Custom range of one parameter as reported by the device.
 */
public class stParamRange {
    public float maxVal;
    public float minVal;
    public float stepVal;

    public stParamRange(float max, float min, float step) {
        maxVal = max;
        minVal = min;
        stepVal = step;
    }
}
