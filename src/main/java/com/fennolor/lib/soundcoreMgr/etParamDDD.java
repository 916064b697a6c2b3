/*
 * Names the decoder parameters so that they can be sent by ordinal.
 */
package com.fennolor.lib.soundcoreMgr;

/**
 * Parameters of the Dolby Digital decoder module (module 151). The ordinal is the parameter id
 * on the wire; eParam_Last follows every real parameter.
 */
public enum etParamDDD {
    eParamDDDDecoder_Enable,
    eParamDDDPrologic_Enable,
    eParamDDDOutput_Config,
    eParamDDDLFE_Enable,
    eParamDDDDual_Mono_Mode,
    eParamDDDSteroe_DownMix_Mode,
    eParamDDDDynamicRange,
    eParamDDDDynamicRange_Scale_Hi,
    eParamDDDDynamicRange_Scale_Lo,
    /**
     * Ordinal 9, the count of real parameters. eParam_Invalid comes after it.
     */
    eParam_Last,
    eParam_Invalid
}
