/*
 * Enumerates the audio features. eFeature_Invalid sits after the end marker, so an ordinal range
 * ending at eFeature_Last never includes it.
 */
package com.fennolor.lib.soundcoreMgr;

/**
 * Audio features; each belongs to one device module (see CtSoundCoreManager.getMalcolmModuleID).
 * eFeature_Last follows every real feature.
 */
public enum etFeature {
    eFeature_Effects_CMSS3D,
    eFeature_Effects_Crystalizer,
    eFeature_Effects_DialogPlus,
    eFeature_Effects_SmartVolume,
    eFeature_Effects_XBass,
    eFeature_Effects_BassManagement,
    eFeature_Effects_GraphicEQ,
    eFeature_Effects_LineNoiseReduction,
    eFeature_Calibrator,
    eFeature_Effects_AEC,
    eFeature_Effects_NoiseReduction,
    eFeature_Effects_VoiceFocus,
    eFeature_Effects_VoiceFX,
    eFeature_Effects_MicSmartVolume,
    eFeature_Effects_DualMicEndFiring,
    eFeature_Effects_MicEQ,
    eFeature_DolbyDigital,
    eFeature_DynamicRangeCompression,
    eFeature_SweepTone,
    eFeature_MasterControl,
    eFeature_RoomCalibration,
    /**
     * Ordinal 21, equal to the number of real features.
     */
    eFeature_Last,
    eFeature_Invalid
}
