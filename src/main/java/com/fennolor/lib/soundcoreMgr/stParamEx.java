/*
 * Allocates three parallel arrays of length n, with null enum slots and zero values. numParam
 * starts at n but can be changed independently of the arrays.
 */
package com.fennolor.lib.soundcoreMgr;

/**
 * A batch of parameters of the effects module (150): entry i is feature[i], param[i], value[i],
 * for i below numParam.
 */
public class stParamEx {
    public int numParam;
    public etFeature[] feature;
    public etParam[] param;
    public float[] value;

    public stParamEx(int n) {
        numParam = n;
        feature = new etFeature[n];
        param = new etParam[n];
        value = new float[n];
    }
}
