/*
 * Maps a feature plus a parameter back to one of the shared Property constants declared in
 * SpkProperty, MicProperty, DDDProperty, SweepToneProperty, MasterControlProperty and
 * RoomCalibrationProperty. The parameter can be given as an integer ordinal or as a typed
 * parameter constant. Six instance arrays list which constants can be found. Each lookup is a
 * linear scan that returns the first entry whose feature and parameter both match, or null. The
 * finder is reached through instance(), which builds it on first use, and its arrays are fixed
 * once construction ends.
 */
package com.fennolor.logic.device;

import com.fennolor.lib.soundcoreMgr.etFeature;
import com.fennolor.lib.soundcoreMgr.etParam;
import com.fennolor.lib.soundcoreMgr.etParamDDD;
import com.fennolor.lib.soundcoreMgr.etParamMasterControl;
import com.fennolor.lib.soundcoreMgr.etParamRoomCalibration;
import com.fennolor.lib.soundcoreMgr.etParamSweepTone;
import com.fennolor.lib.soundcoreMgr.etParamVIP;

public class PropertyFinder {
    /**
     * Speaker-side constants open to lookup. An SpkProperty constant not listed here, such as
     * BTFarEndNoiseReduction.Enable, is never returned by either find overload. Order decides
     * which entry wins if two ever share a feature and parameter.
     */
    private final SpkProperty[] mSpkProperties = {
            SpkProperty.Crystalizer.Enable,
            SpkProperty.Crystalizer.Level,
            SpkProperty.CMSS.Enable,
            SpkProperty.CMSS.Level,
            SpkProperty.DialogPlus.Enable,
            SpkProperty.DialogPlus.Level,
            SpkProperty.SmartVolume.Enable,
            SpkProperty.SmartVolume.Mode,
            SpkProperty.SmartVolume.Level,
            SpkProperty.XBass.Enable,
            SpkProperty.XBass.Level,
            SpkProperty.XBass.Freq,
            SpkProperty.Equalizer.Enable,
            SpkProperty.Equalizer.Preamp_Gain,
            SpkProperty.Equalizer.Band0_Gain,
            SpkProperty.Equalizer.Band1_Gain,
            SpkProperty.Equalizer.Band2_Gain,
            SpkProperty.Equalizer.Band3_Gain,
            SpkProperty.Equalizer.Band4_Gain,
            SpkProperty.Equalizer.Band5_Gain,
            SpkProperty.Equalizer.Band6_Gain,
            SpkProperty.Equalizer.Band7_Gain,
            SpkProperty.Equalizer.Band8_Gain,
            SpkProperty.Equalizer.Band9_Gain,
            SpkProperty.BassManagement.Enable,
            SpkProperty.BassManagement.Freq,
            SpkProperty.BassManagement.Subwoofer_Boost,
            SpkProperty.BassManagement.Speaker_Size_FLFR,
            SpkProperty.BassManagement.Speaker_Size_RLRR,
            SpkProperty.BassManagement.Speaker_Size_FCLFE,
            SpkProperty.BassManagement.Speaker_Size_SLSR,
            SpkProperty.Calibrator.CenterEQ_Enable,
            SpkProperty.Calibrator.Front_Left_Level,
            SpkProperty.Calibrator.Front_Right_Level,
            SpkProperty.Calibrator.Center_Level,
            SpkProperty.Calibrator.Subwoofer_Level,
            SpkProperty.Calibrator.Rear_Left_Level,
            SpkProperty.Calibrator.Rear_Right_Level,
            SpkProperty.Calibrator.Side_Left_Level,
            SpkProperty.Calibrator.Side_Right_Level,
            SpkProperty.Calibrator.Front_Left_Inverse,
            SpkProperty.Calibrator.Front_Right_Inverse,
            SpkProperty.Calibrator.Center_Inverse,
            SpkProperty.Calibrator.Subwoofer_Inverse,
            SpkProperty.Calibrator.Rear_Left_Inverse,
            SpkProperty.Calibrator.Rear_Right_Inverse,
            SpkProperty.Calibrator.Side_Left_Inverse,
            SpkProperty.Calibrator.Side_Right_Inverse,
            SpkProperty.Calibrator.Front_Left_Delay,
            SpkProperty.Calibrator.Front_Right_Delay,
            SpkProperty.Calibrator.Center_Delay,
            SpkProperty.Calibrator.Subwoofer_Delay,
            SpkProperty.Calibrator.Rear_Left_Delay,
            SpkProperty.Calibrator.Rear_Right_Delay,
            SpkProperty.Calibrator.Side_Left_Delay,
            SpkProperty.Calibrator.Side_Right_Delay,
    };

    /**
     * Microphone constants, scanned alone by find(etFeature, etParamVIP) and second in turn by the
     * ordinal lookup.
     */
    private final MicProperty[] mMicProperties = {
            MicProperty.VoiceFx.Enable,
            MicProperty.SmartVol.Enable,
            MicProperty.SmartVol.Level,
            MicProperty.Aec.Enable,
            MicProperty.VoiceFocus.Enable,
            MicProperty.VoiceFocus.Angle,
            MicProperty.NoiseReduction.Enable,
            MicProperty.MicEQ.Enable
    };

    /**
     * Constants scanned by find(etFeature, etParamDDD) and, third in turn, by the ordinal lookup.
     */
    private final DDDProperty[] mDDDProperties = {
            DDDProperty.Decoder.Enable,
            DDDProperty.Prologic.Enable,
            DDDProperty.DynamicRange.Range,
            DDDProperty.LFE.Enable
    };

    /**
     * A single entry, so the sweep-tone lookups can match only SweepTone.Duration.
     */
    private final SweepToneProperty[] mSweepToneProperties = {
            SweepToneProperty.SweepTone.Duration
    };

    /**
     * A single entry, so master-control lookups can match only OutputSpeakerConfig.SpkConfig.
     */
    private final MasterControlProperty[] mMasterControlProperties = {
            MasterControlProperty.OutputSpeakerConfig.SpkConfig
    };

    /**
     * A single entry, so room-calibration lookups can match only SpeakerEQ.Enable.
     */
    private final RoomCalibrationProperty[] mRoomCalibrationProperties = {
            RoomCalibrationProperty.SpeakerEQ.Enable
    };

    /**
     * Stays null until the first call to instance() creates the finder.
     */
    private static PropertyFinder singleton;

    /**
     * Returns the one shared finder, constructing it on the first call and handing back that same
     * object on every later call.
     */
    public static PropertyFinder instance() {
        if (singleton == null) {
            singleton = new PropertyFinder();
        }
        return singleton;
    }

    /**
     * Private, so finders come only from instance().
     */
    private PropertyFinder() {
    }

    /**
     * Looks up by feature and the ordinal of a parameter constant, for callers that hold only an
     * int. The arrays are tried in a fixed order: speaker, mic, DDD, sweep tone, master control,
     * room calibration. The first hit returns at once, so an earlier array shadows a later one
     * when a feature is shared and two parameter types have equal ordinals. For example, with
     * eFeature_SweepTone only the sweep-tone array can match, and only if paramOrdinal equals
     * eParamSweepTone_Duration.ordinal().
     */
    public Property find(etFeature feature, int paramOrdinal) {
        for (int i = 0; i < mSpkProperties.length; ++i) {
            SpkProperty p = mSpkProperties[i];
            // Both tests must pass. The ordinal is compared as a plain int, so it must come from
            // the same enum type that this entry's param() returns.
            if (feature == p.feature()
                    && paramOrdinal == p.param().ordinal()) {
                return p;
            }
        }

        for (int i = 0; i < mMicProperties.length; ++i) {
            MicProperty p = mMicProperties[i];
            if (feature == p.feature()
                    && paramOrdinal == p.param().ordinal()) {
                return p;
            }
        }

        for (int i = 0; i < mDDDProperties.length; i++) {
            DDDProperty p = mDDDProperties[i];
            if (feature == p.feature()
                    && paramOrdinal == p.param().ordinal()) {
                return p;
            }
        }

        for (int i = 0; i < mSweepToneProperties.length; i++) {
            SweepToneProperty p = mSweepToneProperties[i];
            if (feature == p.feature()
                    && paramOrdinal == p.param().ordinal()) {
                return p;
            }
        }

        for (int i = 0; i < mMasterControlProperties.length; i++) {
            MasterControlProperty p = mMasterControlProperties[i];
            if (feature == p.feature()
                    && paramOrdinal == p.param().ordinal()) {
                return p;
            }
        }

        for (int i = 0; i < mRoomCalibrationProperties.length; i++) {
            RoomCalibrationProperty p = mRoomCalibrationProperties[i];
            if (feature == p.feature()
                    && paramOrdinal == p.param().ordinal()) {
                return p;
            }
        }

        // Reached only when no array holds a match, so callers must handle null.
        return null;
    }

    /**
     * Typed lookup that scans only the speaker array. The parameter is compared by identity with
     * ==, so unlike the ordinal form it cannot match a constant of another parameter type.
     */
    public Property find(etFeature feature, etParam param) {
        for (int i = 0; i < mSpkProperties.length; ++i) {
            SpkProperty p = mSpkProperties[i];
            if (feature == p.feature()
                    && param == p.param()) {
                return p;
            }
        }
        return null;
    }

    /**
     * Same scan restricted to the microphone array. A null result means the pair is not among the
     * listed mic constants.
     */
    public Property find(etFeature feature, etParamVIP param) {
        for (int i = 0; i < mMicProperties.length; ++i) {
            MicProperty p = mMicProperties[i];
            if (feature == p.feature()
                    && param == p.param()) {
                return p;
            }
        }
        return null;
    }

    public Property find(etFeature feature, etParamDDD param) {
        for (int i = 0; i < mDDDProperties.length; ++i) {
            DDDProperty p = mDDDProperties[i];
            if (feature == p.feature()
                    && param == p.param()) {
                return p;
            }
        }
        return null;
    }

    public Property find(etFeature feature, etParamSweepTone param) {
        for (int i = 0; i < mSweepToneProperties.length; ++i) {
            SweepToneProperty p = mSweepToneProperties[i];
            if (feature == p.feature()
                    && param == p.param()) {
                return p;
            }
        }
        return null;
    }

    public Property find(etFeature feature, etParamMasterControl param) {
        for (int i = 0; i < mMasterControlProperties.length; i++) {
            MasterControlProperty p = mMasterControlProperties[i];
            if (feature == p.feature()
                    && param == p.param()) {
                return p;
            }
        }
        return null;
    }

    /**
     * Returns SpeakerEQ.Enable only for its exact feature and parameter, and null for anything
     * else.
     */
    public Property find(etFeature feature, etParamRoomCalibration param) {
        for (int i = 0; i < mRoomCalibrationProperties.length; ++i) {
            RoomCalibrationProperty p = mRoomCalibrationProperties[i];
            if (feature == p.feature()
                    && param == p.param()) {
                return p;
            }
        }
        return null;
    }
}
