/*
 * Holds the duration parameter, id 0. The constant after eParam_Last marks an undefined parameter.
 */
package com.fennolor.lib.soundcoreMgr;

/**
 * Parameters of the sweep tone module (module 73). The ordinal is the parameter id on the wire.
 */
public enum etParamSweepTone {
    eParamSweepTone_Duration,
    eParam_Last,
    eParamSweepTone_Undefined
}
