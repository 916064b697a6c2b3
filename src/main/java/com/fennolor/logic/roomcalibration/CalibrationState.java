/*
 * Names the steps of a room calibration reported to observers, from control ready to calibration
 * completed.
 */
package com.fennolor.logic.roomcalibration;

/**
 * Steps of a room calibration that CalibrationProcess reports to its observers.
 */
public enum CalibrationState {
    controlReady,
    performAudioSweepCompleted,
    performCalibrationCompleted,
    verifyingAudioSweepCompleted,
    sendingCalibrationCompleted,
    calibrationCompleted
}
