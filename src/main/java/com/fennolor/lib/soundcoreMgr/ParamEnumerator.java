/*
 * Maps a feature and a zero-based index to the parameter constant at that position. One table
 * returns etParam values for the normal effects and the other returns etParamVIP values for the
 * voice effects. In every feature each table handles, index 0 is the enable flag and the higher
 * indices follow in a fixed order. Indices past a feature's range give the table's invalid
 * constant. Features a table does not handle are logged as errors and also give invalid.
 */
package com.fennolor.lib.soundcoreMgr;

import com.fennolor.lib.utility.CtUtilityLogger;

class ParamEnumerator
{
    // ====================================
    //  Log helper
    // ====================================

    // for logging the output with coded class name
    private static final String TAG = ParamEnumerator.class.getSimpleName();
    
    // ====================================
    //  Member functions
    // ====================================
    static etParam enumParam (etContext c, etFeature feature, int i) {
        // Each inner switch returns in every branch, so control never falls through into the next
        // feature's case.
        switch (feature) {
        case eFeature_Effects_GraphicEQ:
            // The preamp gain sits at index 1, so band n is at i = n + 2. For example, i = 2 gives
            // Band0 and i = 11 gives Band9, while i = 12 gives invalid.
            switch (i) {
            case 0:                     return etParam.eParamEQ_Enable;
            case 1:                     return etParam.eParamEQ_Preamp_Gain;
            case 2:                     return etParam.eParamEQ_Band0_Gain;
            case 3:                     return etParam.eParamEQ_Band1_Gain;
            case 4:                     return etParam.eParamEQ_Band2_Gain;
            case 5:                     return etParam.eParamEQ_Band3_Gain;
            case 6:                     return etParam.eParamEQ_Band4_Gain;
            case 7:                     return etParam.eParamEQ_Band5_Gain;
            case 8:                     return etParam.eParamEQ_Band6_Gain;
            case 9:                     return etParam.eParamEQ_Band7_Gain;
            case 10:                    return etParam.eParamEQ_Band8_Gain;
            case 11:                    return etParam.eParamEQ_Band9_Gain;
            default:                    return etParam.eParam_Invalid;
            }

        case eFeature_Effects_BassManagement:
            // Valid indices run from 0 to 5, covering the crossover frequency and four
            // speaker-size groups. A negative index or 6 gives invalid.
            switch (i) {
            case 0:                     return etParam.eParamBassMgt_Enable;
            case 1:                     return etParam.eParamBassMgt_Freq_Hz;
            case 2:                     return etParam.eParamBassMgt_SpeakerSizeFCLFE;
            case 3:                     return etParam.eParamBassMgt_SpeakerSizeFLFR;
            case 4:                     return etParam.eParamBassMgt_SpeakerSizeRLRR;
            case 5:                     return etParam.eParamBassMgt_SpeakerSizeSLSR;
            default:                    return etParam.eParam_Invalid;
            }

        case eFeature_Effects_CMSS3D:
            // Two-parameter features test only i == 0, so any other index, such as 1, 7 or -1,
            // returns the second parameter and never invalid. Callers must bound the index
            // themselves.
            return ((i == 0)? etParam.eParamCMSS3D_Enable : etParam.eParamCMSS3D_Immersionlevel);

        case eFeature_Effects_XBass:
            // Valid indices run from 0 to 2, with frequency last. An index of 3 gives invalid.
            switch (i) {
            case 0:                     return etParam.eParamXBass_Enable;
            case 1:                     return etParam.eParamXBass_Strength;
            case 2:                     return etParam.eParamXBass_Freq_Hz;
            default:                    return etParam.eParam_Invalid;
            }

        case eFeature_Effects_DialogPlus:
            return ((i == 0)? etParam.eParamDialogPlus_Enable : etParam.eParamDialogPlus_Strength);

        case eFeature_Effects_Crystalizer:
            return ((i == 0)? etParam.eParamCrystalizer_Enable : etParam.eParamCrystalizer_Level);

        case eFeature_Effects_SmartVolume:
            // Valid indices run from 0 to 2, with the mode at index 2.
            switch (i) {
            case 0:                     return etParam.eParamSmartVolume_Enable;
            case 1:                     return etParam.eParamSmartVolume_Strength;
            case 2:                     return etParam.eParamSmartVolume_Mode;
            default:                    return etParam.eParam_Invalid;
            }

        // VIP-only features such as VoiceFX reach this branch too, because they belong to
        // enumParamVIP.
        default:            CtUtilityLogger.e(TAG, "Unknown feature : " + feature);
            return etParam.eParam_Invalid;
        }
    }

    /**
     * Uses the same index scheme for the voice effects, with eParamVIP_Invalid as the out-of-range
     * result.
     */
    static etParamVIP enumParamVIP (etContext c, etFeature feature, int i) {
        switch (feature) {
        case eFeature_Effects_VoiceFX:
            // Valid indices run from 0 to 8. The three format frequencies sit at 1 to 3 and the
            // modulation and depth values at 4 to 8.
            switch (i) {
            case 0:                     return etParamVIP.eParamVIPVFX_Enable;
            case 1:                     return etParamVIP.eParamVIPVFX_Format1Freq;
            case 2:                     return etParamVIP.eParamVIPVFX_Format2Freq;
            case 3:                     return etParamVIP.eParamVIPVFX_Format3Freq;
            case 4:                     return etParamVIP.eParamVIPVFX_PitchModulation;
            case 5:                     return etParamVIP.eParamVIPVFX_EnvelopeModulation;
            case 6:                     return etParamVIP.eParamVIPVFX_PitchVariability;
            case 7:                     return etParamVIP.eParamVIPVFX_QuiverDepth;
            case 8:                     return etParamVIP.eParamVIPVFX_ContourDepth;
            default:                    return etParamVIP.eParamVIP_Invalid;
            }

        case eFeature_Effects_MicEQ:
            // Gain k sits at i = k + 1, so i from 1 to 8 gives Gain0 to Gain7, and i = 9 gives
            // invalid.
            switch (i) {
            case 0:                     return etParamVIP.eParamVIPMicEQ_Enable;
            case 1:                     return etParamVIP.eParamVIPMicEQ_Gain0;
            case 2:                     return etParamVIP.eParamVIPMicEQ_Gain1;
            case 3:                     return etParamVIP.eParamVIPMicEQ_Gain2;
            case 4:                     return etParamVIP.eParamVIPMicEQ_Gain3;
            case 5:                     return etParamVIP.eParamVIPMicEQ_Gain4;
            case 6:                     return etParamVIP.eParamVIPMicEQ_Gain5;
            case 7:                     return etParamVIP.eParamVIPMicEQ_Gain6;
            case 8:                     return etParamVIP.eParamVIPMicEQ_Gain7;
            default:                    return etParamVIP.eParamVIP_Invalid;
            }

        case eFeature_Effects_MicSmartVolume:
            // As with the two-parameter features above, every nonzero index returns the strength.
            return ((i == 0)? etParamVIP.eParamVIPMicSVM_Enable : etParamVIP.eParamVIPMicSVM_Strength);

        case eFeature_Effects_NoiseReduction:
            return ((i == 0)? etParamVIP.eParamVIPNoiseReduction_Enable : etParamVIP.eParamVIPNoiseReduction_Strength);

        case eFeature_Effects_AEC:
            // Valid indices run from 0 to 3. The reference delay, system reference delay and auto
            // reference delay enable follow the enable flag.
            switch (i) {
            case 0:                     return etParamVIP.eParamVIPACE_Enable;
            case 1:                     return etParamVIP.eParamVIPACE_ReferenceDelay;
            case 2:                     return etParamVIP.eParamVIPAEC_SysRefDelay;
            case 3:                     return etParamVIP.eParamVIPAEC_AutoRefDelayEnable;
            default:                    return etParamVIP.eParamVIP_Invalid;
            }

        case eFeature_Effects_VoiceFocus:
            // Valid indices run from 0 to 3: mic distance, then wedge angle, then source angle
            // after the enable flag.
            switch (i) {
            case 0:                     return etParamVIP.eParamVIPVoiceFocus_Enable;
            case 1:                     return etParamVIP.eParamVIPVoiceFocusMicDistance;
            case 2:                     return etParamVIP.eParamVIPVoiceFocusWedgeAngle;
            case 3:                     return etParamVIP.eParamVIPVoiceFocusSourceAngle;
            default:                    return etParamVIP.eParamVIP_Invalid;
            }

        // Normal-table features such as GraphicEQ also land here, because they are handled only by
        // enumParam.
        default:            CtUtilityLogger.e(TAG, "Unknown feature : " + feature);
            return etParamVIP.eParamVIP_Invalid;
        }
    }
    
}
