/*
 * Holds one room calibration parameter, id 0, followed by the end and invalid markers.
 */
package com.fennolor.lib.soundcoreMgr;

/**
 * Parameters of the room calibration module (module 143). The ordinal is the parameter id on the
 * wire.
 */
public enum etParamRoomCalibration {
    eParamSpkEq_Enable,
    eParam_Last,
    eParam_Invalid
}
