/*
 * Lists the voice input parameters grouped by effect: ACE and AEC, NoiseReduction, VoiceFocus,
 * VFX, MicSVM and MicEQ. The NoiseReduction, VoiceFocus, VFX, MicSVM and MicEQ groups each start
 * with their enable flag.
 */
package com.fennolor.lib.soundcoreMgr;

/**
 * Parameters of the voice input module (module 149). The ordinal is the parameter id on the
 * wire. The mic EQ constants, enable then Gain0 to Gain7, form one unbroken run;
 * eParamVIP_Last follows every real parameter.
 */
public enum etParamVIP {
    eParamVIPACE_Enable,
    eParamVIPACE_ReferenceDelay,
    eParamVIPAEC_SysRefDelay,
    eParamVIPAEC_AutoRefDelayEnable,
    eParamVIPNoiseReduction_Enable,
    eParamVIPNoiseReduction_Strength,
    eParamVIPVoiceFocus_Enable,
    eParamVIPVoiceFocusMicDistance,
    eParamVIPVoiceFocusWedgeAngle,
    eParamVIPVoiceFocusSourceAngle,
    eParamVIPVFX_Enable,
    eParamVIPVFX_Format1Freq,
    eParamVIPVFX_Format2Freq,
    eParamVIPVFX_Format3Freq,
    eParamVIPVFX_PitchModulation,
    eParamVIPVFX_EnvelopeModulation,
    eParamVIPVFX_PitchVariability,
    eParamVIPVFX_QuiverDepth,
    eParamVIPVFX_ContourDepth,
    eParamVIPMicSVM_Enable,
    eParamVIPMicSVM_Strength,
    eParamVIPMicEQ_Enable,
    /**
     * Gain0 has ordinal 22, so band n sits at ordinal 22 + n, ending at 29 for Gain7.
     */
    eParamVIPMicEQ_Gain0,
    eParamVIPMicEQ_Gain1,
    eParamVIPMicEQ_Gain2,
    eParamVIPMicEQ_Gain3,
    eParamVIPMicEQ_Gain4,
    eParamVIPMicEQ_Gain5,
    eParamVIPMicEQ_Gain6,
    eParamVIPMicEQ_Gain7,
    /**
     * Ordinal 30, the count of real parameters.
     */
    eParamVIP_Last,
    eParamVIP_Invalid
}
