/*
 * Allocates three parallel arrays of length n, with null feature and param slots and zero values.
 * numParam is public and is not tied to the array length after construction.
 */
package com.fennolor.lib.soundcoreMgr;

/**
 * A batch of parameters of the Dolby Digital decoder module (151): entry i is feature[i], param[i], value[i],
 * for i below numParam.
 */
public class stParamDDD {
    public int numParam;
    public etFeature[] feature;
    public etParamDDD[] param;
    public float[] value;

    public stParamDDD(int n) {
        numParam = n;
        feature = new etFeature[n];
        param = new etParamDDD[n];
        value = new float[n];
    }
}
