/*
 * Plain holder filled by its constructor. Its fields are package-private and can be changed
 * afterwards.
 */
package com.fennolor.lib.soundcoreMgr;

/**
 * Range, step and default value of one parameter.
 */
class stParamInfo {
    float minVal;
    float maxVal;
    float stepSize;
    float defaultVal;

    stParamInfo(float min, float max, float step, float defaultValue) {
        minVal = min;
        maxVal = max;
        stepSize = step;
        defaultVal = defaultValue;
    }
}
