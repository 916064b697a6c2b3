/*
 * Names the outcomes of a room calibration: no error, or a failure in the audio sweep or in its
 * analysis.
 */
package com.fennolor.logic.roomcalibration;

/**
 * Errors of a room calibration, read through CalibrationControl.getError() after CONTROL_ERROR.
 */
public enum CalibrationError {
    NO_ERROR,
    AUDIOSWEEP_ERROR_GENERAL,
    AUDIOSWEEP_ERROR_READ_BUFFER,
    AUDIOSWEEP_ERROR_FILE_IO,
    ANALYSIS_ERROR_GENERAL,
    ANALYSIS_ERROR_LEVEL_TOO_LOW,
    ANALYSIS_ERROR_LEVEL_TOO_HIGH,
    ANALYSIS_ERROR_FILE_LENGTH
}
