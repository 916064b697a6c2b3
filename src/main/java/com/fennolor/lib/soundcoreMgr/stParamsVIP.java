/*
 * Allocates three parallel arrays of length n, with null feature and param slots and zero values.
 * numParam is public and is not tied to the array length afterwards.
 */
package com.fennolor.lib.soundcoreMgr;

/**
 * A batch of parameters of the voice input module (149): entry i is feature[i], param[i], value[i],
 * for i below numParam.
 */
public class stParamsVIP {
    public int numParam;
    public etFeature[] feature;
    public etParamVIP[] param;
    public float[] value;

    public stParamsVIP(int n) {
        numParam = n;
        feature = new etFeature[n];
        param = new etParamVIP[n];
        value = new float[n];
    }
}
