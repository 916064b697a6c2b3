/*
 * Holds the single master control parameter, id 0, followed by the end and invalid markers.
 */
package com.fennolor.lib.soundcoreMgr;

/**
 * Parameters of the master control module (module 128). The ordinal is the parameter id on the
 * wire.
 */
public enum etParamMasterControl {
    eParamOutputSpeakerConfig,
    eParam_Last,
    eParam_Invalid
}
