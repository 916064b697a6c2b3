/*
 * Represents one speaker-side setting as a feature paired with an etParam, and forwards reads and
 * writes for that pair to a CtSoundCoreManager. The nested classes are catalogues of shared static
 * constants grouped by effect. Each constant is created once, when its nested class is first used,
 * so PropertyFinder hands back these same objects and callers can compare them with ==. A new
 * constant only becomes findable after it is also added to PropertyFinder's speaker list.
 */
package com.fennolor.logic.device;

import com.fennolor.lib.soundcoreMgr.CtSoundCoreManager;
import com.fennolor.lib.soundcoreMgr.etContext;
import com.fennolor.lib.soundcoreMgr.etFeature;
import com.fennolor.lib.soundcoreMgr.etParam;

public class SpkProperty extends Property {
    /**
     * Assigned only by the constructor. Together with the inherited feature it forms the key that
     * PropertyFinder matches on.
     */
    private etParam mParam;

    public SpkProperty(etFeature feature, etParam param) {
        super(feature);
        mParam = param;
    }

    /**
     * Exposes the parameter so PropertyFinder can compare it by identity or by its ordinal.
     */
    public etParam param() {
        return mParam;
    }

    /**
     * Has no return value; it only hands context, feature and parameter to GetParamValue.
     */
    @Override
    public void get(CtSoundCoreManager manager, etContext context) {
        manager.GetParamValue(context, mFeature, mParam);
    }

    /**
     * Passes value to SetParamValue unchanged; no range check or conversion happens here.
     */
    @Override
    public void set(CtSoundCoreManager manager, etContext context, float value) {
        manager.SetParamValue(context, mFeature, mParam, value);
    }

    /**
     * Enable and Level both use the Crystalizer feature and differ only in parameter.
     */
    public static class Crystalizer {
        public static final SpkProperty Enable = new SpkProperty(
                etFeature.eFeature_Effects_Crystalizer
                , etParam.eParamCrystalizer_Enable);
        public static final SpkProperty Level = new SpkProperty(
                etFeature.eFeature_Effects_Crystalizer
                , etParam.eParamCrystalizer_Level);
    }

    /**
     * Level maps to the Immersionlevel parameter under the CMSS3D feature, so the Java name does
     * not match the parameter name.
     */
    public static class CMSS {
        public static final SpkProperty Enable = new SpkProperty(
                etFeature.eFeature_Effects_CMSS3D
                , etParam.eParamCMSS3D_Enable);
        public static final SpkProperty Level = new SpkProperty(
                etFeature.eFeature_Effects_CMSS3D
                , etParam.eParamCMSS3D_Immersionlevel);
    }

    /**
     * Level here is backed by the DialogPlus Strength parameter.
     */
    public static class DialogPlus {
        public static final SpkProperty Enable = new SpkProperty(
                etFeature.eFeature_Effects_DialogPlus
                , etParam.eParamDialogPlus_Enable);
        public static final SpkProperty Level = new SpkProperty(
                etFeature.eFeature_Effects_DialogPlus
                , etParam.eParamDialogPlus_Strength);
    }

    /**
     * Three settings share one feature: Enable, Mode and Level, the last backed by the Strength
     * parameter.
     */
    public static class SmartVolume {
        public static final SpkProperty Enable = new SpkProperty(
                etFeature.eFeature_Effects_SmartVolume
                , etParam.eParamSmartVolume_Enable);
        public static final SpkProperty Mode = new SpkProperty(
                etFeature.eFeature_Effects_SmartVolume
                , etParam.eParamSmartVolume_Mode);
        public static final SpkProperty Level = new SpkProperty(
                etFeature.eFeature_Effects_SmartVolume
                , etParam.eParamSmartVolume_Strength);
    }

    /**
     * Level is backed by the Strength parameter and Freq by the Freq_Hz parameter, all under the
     * XBass feature.
     */
    public static class XBass {
        public static final SpkProperty Enable = new SpkProperty(
                etFeature.eFeature_Effects_XBass
                , etParam.eParamXBass_Enable);
        public static final SpkProperty Level = new SpkProperty(
                etFeature.eFeature_Effects_XBass
                , etParam.eParamXBass_Strength);
        public static final SpkProperty Freq = new SpkProperty(
                etFeature.eFeature_Effects_XBass
                , etParam.eParamXBass_Freq_Hz);
    }

    /**
     * Eleven constants on the graphic EQ feature: Enable, band gains numbered 0 to 9, and
     * Preamp_Gain. Preamp_Gain is declared last here but listed right after Enable in
     * PropertyFinder. That order matters only when two entries share a feature and parameter.
     */
    public static class Equalizer {
        public static final SpkProperty Enable = new SpkProperty(
                etFeature.eFeature_Effects_GraphicEQ
                , etParam.eParamEQ_Enable);
        public static final SpkProperty Band0_Gain = new SpkProperty(
                etFeature.eFeature_Effects_GraphicEQ
                , etParam.eParamEQ_Band0_Gain);
        public static final SpkProperty Band1_Gain = new SpkProperty(
                etFeature.eFeature_Effects_GraphicEQ
                , etParam.eParamEQ_Band1_Gain);
        public static final SpkProperty Band2_Gain = new SpkProperty(
                etFeature.eFeature_Effects_GraphicEQ
                , etParam.eParamEQ_Band2_Gain);
        public static final SpkProperty Band3_Gain = new SpkProperty(
                etFeature.eFeature_Effects_GraphicEQ
                , etParam.eParamEQ_Band3_Gain);
        public static final SpkProperty Band4_Gain = new SpkProperty(
                etFeature.eFeature_Effects_GraphicEQ
                , etParam.eParamEQ_Band4_Gain);
        public static final SpkProperty Band5_Gain = new SpkProperty(
                etFeature.eFeature_Effects_GraphicEQ
                , etParam.eParamEQ_Band5_Gain);
        public static final SpkProperty Band6_Gain = new SpkProperty(
                etFeature.eFeature_Effects_GraphicEQ
                , etParam.eParamEQ_Band6_Gain);
        public static final SpkProperty Band7_Gain = new SpkProperty(
                etFeature.eFeature_Effects_GraphicEQ
                , etParam.eParamEQ_Band7_Gain);
        public static final SpkProperty Band8_Gain = new SpkProperty(
                etFeature.eFeature_Effects_GraphicEQ
                , etParam.eParamEQ_Band8_Gain);
        public static final SpkProperty Band9_Gain = new SpkProperty(
                etFeature.eFeature_Effects_GraphicEQ
                , etParam.eParamEQ_Band9_Gain);
		public static final SpkProperty Preamp_Gain = new SpkProperty(
                etFeature.eFeature_Effects_GraphicEQ
                , etParam.eParamEQ_Preamp_Gain);
    }

    /**
     * Bass-management settings: Enable, Freq, Subwoofer_Boost, and four speaker-size settings,
     * each named by the channel-pair suffix of its parameter (FLFR, FCLFE, RLRR, SLSR).
     */
    public static class BassManagement {
        public static final SpkProperty Enable = new SpkProperty(
                etFeature.eFeature_Effects_BassManagement
                , etParam.eParamBassMgt_Enable);
        public static final SpkProperty Freq = new SpkProperty(
                etFeature.eFeature_Effects_BassManagement
                , etParam.eParamBassMgt_Freq_Hz);
        /**
         * Sits under the bass-management feature even though its parameter name lacks the BassMgt
         * prefix.
         */
        public static final SpkProperty Subwoofer_Boost = new SpkProperty(
                etFeature.eFeature_Effects_BassManagement
                , etParam.eParamSubwoofer_Boost);
        public static final SpkProperty Speaker_Size_FLFR = new SpkProperty(
                etFeature.eFeature_Effects_BassManagement
                , etParam.eParamBassMgt_SpeakerSizeFLFR);
        public static final SpkProperty Speaker_Size_FCLFE = new SpkProperty(
                etFeature.eFeature_Effects_BassManagement
                , etParam.eParamBassMgt_SpeakerSizeFCLFE);
        public static final SpkProperty Speaker_Size_RLRR = new SpkProperty(
                etFeature.eFeature_Effects_BassManagement
                , etParam.eParamBassMgt_SpeakerSizeRLRR);
        public static final SpkProperty Speaker_Size_SLSR = new SpkProperty(
                etFeature.eFeature_Effects_BassManagement
                , etParam.eParamBassMgt_SpeakerSizeSLSR);
    }

    /**
     * Twenty-five calibrator constants: CenterEQ_Enable, plus a level, an inverse and a delay
     * setting for each of eight channels. The channels are front left, front right, center,
     * subwoofer, rear left, rear right, side left and side right.
     */
    public static class Calibrator {
        public static final SpkProperty CenterEQ_Enable = new SpkProperty(
                etFeature.eFeature_Calibrator
                , etParam.eParamCalibrator_CenterEQEnable);
        /**
         * The front channels map to parameters named just Left and Right, without a Front prefix;
         * the other channels keep their full names.
         */
        public static final SpkProperty Front_Left_Level = new SpkProperty(
                etFeature.eFeature_Calibrator
                , etParam.eParamCalibrator_ChannelLevelLeft);
        public static final SpkProperty Front_Right_Level = new SpkProperty(
                etFeature.eFeature_Calibrator
                , etParam.eParamCalibrator_ChannelLevelRight);
        public static final SpkProperty Center_Level = new SpkProperty(
                etFeature.eFeature_Calibrator
                , etParam.eParamCalibrator_ChannelLevelCenter);
        public static final SpkProperty Subwoofer_Level = new SpkProperty(
                etFeature.eFeature_Calibrator
                , etParam.eParamCalibrator_ChannelLevelSubwoofer);
        public static final SpkProperty Rear_Left_Level = new SpkProperty(
                etFeature.eFeature_Calibrator
                , etParam.eParamCalibrator_ChannelLevelRearLeft);
        public static final SpkProperty Rear_Right_Level = new SpkProperty(
                etFeature.eFeature_Calibrator
                , etParam.eParamCalibrator_ChannelLevelRearRight);
        public static final SpkProperty Side_Left_Level = new SpkProperty(
                etFeature.eFeature_Calibrator
                , etParam.eParamCalibrator_ChannelLevelSideLeft);
        public static final SpkProperty Side_Right_Level = new SpkProperty(
                etFeature.eFeature_Calibrator
                , etParam.eParamCalibrator_ChannelLevelSideRight);
        /**
         * Inverse settings for the same eight channels, in the same channel order as the levels.
         */
        public static final SpkProperty Front_Left_Inverse = new SpkProperty(
                etFeature.eFeature_Calibrator
                , etParam.eParamCalibrator_ChannelInverseLeft);
        public static final SpkProperty Front_Right_Inverse = new SpkProperty(
                etFeature.eFeature_Calibrator
                , etParam.eParamCalibrator_ChannelInverseRight);
        public static final SpkProperty Center_Inverse = new SpkProperty(
                etFeature.eFeature_Calibrator
                , etParam.eParamCalibrator_ChannelInverseCenter);
        public static final SpkProperty Subwoofer_Inverse = new SpkProperty(
                etFeature.eFeature_Calibrator
                , etParam.eParamCalibrator_ChannelInverseSubwoofer);
        public static final SpkProperty Rear_Left_Inverse = new SpkProperty(
                etFeature.eFeature_Calibrator
                , etParam.eParamCalibrator_ChannelInverseRearLeft);
        public static final SpkProperty Rear_Right_Inverse = new SpkProperty(
                etFeature.eFeature_Calibrator
                , etParam.eParamCalibrator_ChannelInverseRearRight);
        public static final SpkProperty Side_Left_Inverse = new SpkProperty(
                etFeature.eFeature_Calibrator
                , etParam.eParamCalibrator_ChannelInverseSideLeft);
        public static final SpkProperty Side_Right_Inverse = new SpkProperty(
                etFeature.eFeature_Calibrator
                , etParam.eParamCalibrator_ChannelInverseSideRight);
        /**
         * Delay settings, again one per channel in that order.
         */
        public static final SpkProperty Front_Left_Delay = new SpkProperty(
                etFeature.eFeature_Calibrator
                , etParam.eParamCalibrator_ChannelDelayLeft);
        public static final SpkProperty Front_Right_Delay = new SpkProperty(
                etFeature.eFeature_Calibrator
                , etParam.eParamCalibrator_ChannelDelayRight);
        public static final SpkProperty Center_Delay = new SpkProperty(
                etFeature.eFeature_Calibrator
                , etParam.eParamCalibrator_ChannelDelayCenter);
        public static final SpkProperty Subwoofer_Delay = new SpkProperty(
                etFeature.eFeature_Calibrator
                , etParam.eParamCalibrator_ChannelDelaySubwoofer);
        public static final SpkProperty Rear_Left_Delay = new SpkProperty(
                etFeature.eFeature_Calibrator
                , etParam.eParamCalibrator_ChannelDelayRearLeft);
        public static final SpkProperty Rear_Right_Delay = new SpkProperty(
                etFeature.eFeature_Calibrator
                , etParam.eParamCalibrator_ChannelDelayRearRight);
        public static final SpkProperty Side_Left_Delay = new SpkProperty(
                etFeature.eFeature_Calibrator
                , etParam.eParamCalibrator_ChannelDelaySideLeft);
        public static final SpkProperty Side_Right_Delay = new SpkProperty(
                etFeature.eFeature_Calibrator
                , etParam.eParamCalibrator_ChannelDelaySideRight);
    }

    /**
     * Declared here but absent from PropertyFinder's speaker list, so neither find overload
     * returns it and callers must use the constant directly.
     */
    public static class BTFarEndNoiseReduction {
        public static final SpkProperty Enable = new SpkProperty(
                etFeature.eFeature_Effects_LineNoiseReduction
                , etParam.eParamLineNoiseReduction_Enable);
    }
}
