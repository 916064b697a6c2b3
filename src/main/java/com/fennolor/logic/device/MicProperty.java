/*
 * Maps each microphone effect setting to a feature and a VIP parameter, and forwards get() and
 * set() to the CtSoundCoreManager with that pair. The nested classes group the constants by
 * effect, and each constant is built once when its nested class is first used. Callers pass one,
 * such as MicProperty.VoiceFocus.Angle, wherever a Property is expected.
 */
package com.fennolor.logic.device;

import com.fennolor.lib.soundcoreMgr.CtSoundCoreManager;
import com.fennolor.lib.soundcoreMgr.etContext;
import com.fennolor.lib.soundcoreMgr.etFeature;
import com.fennolor.lib.soundcoreMgr.etParamVIP;

/*
 * Microphone Audio effects
 */
public class MicProperty extends Property {
    private etParamVIP mParam;

    public MicProperty(final etFeature feature, final etParamVIP param) {
        super(feature);
        mParam = param;
    }

    public etParamVIP param() {
        return mParam;
    }
    
    /**
     * Issues the read for this feature and parameter and returns nothing, so the value is not
     * obtained from this call.
     */
    @Override
    public void get(CtSoundCoreManager mgr, etContext context) {
        mgr.GetParamValue(context, mFeature, mParam);
    }
    
    /**
     * Sends newValue unchecked; enable flags and strengths alike travel as a float.
     */
    @Override
    public void set(CtSoundCoreManager mgr, etContext context, float newValue) {
        mgr.SetParamValue(context, mFeature, mParam, newValue);
    }

    /**
     * Holds just an Enable mapping, so no MicEQ preset value is reached through this class.
     */
    public static class MicEQ {
        public static final MicProperty Enable = new MicProperty(
                                                        etFeature.eFeature_Effects_MicEQ,
                                                        etParamVIP.eParamVIPMicEQ_Enable);
    };
    
    public static class NoiseReduction {
        public static final MicProperty Enable = new MicProperty(
                                                        etFeature.eFeature_Effects_NoiseReduction, 
                                                        etParamVIP.eParamVIPNoiseReduction_Enable);
    };
    
    /**
     * Enable and Angle share the voice focus feature and differ only in their VIP parameter, so
     * one feature carries both the on switch and the wedge angle.
     */
    public static class VoiceFocus {
        public static final MicProperty Enable = new MicProperty(
                                                       etFeature.eFeature_Effects_VoiceFocus, 
                                                       etParamVIP.eParamVIPVoiceFocus_Enable);
        public static final MicProperty Angle = new MicProperty(
                                                       etFeature.eFeature_Effects_VoiceFocus, 
                                                       etParamVIP.eParamVIPVoiceFocusWedgeAngle);
    }
    
    public static class Aec { // Acoustic Echo Canceller
        public static final MicProperty Enable = new MicProperty(
                                                       etFeature.eFeature_Effects_AEC, 
                                                       etParamVIP.eParamVIPACE_Enable);
    }
    
    /**
     * As in VoiceFocus, both constants use one feature, with Level tied to the strength parameter.
     */
    public static class SmartVol {
        public static final MicProperty Enable = new MicProperty(
                                                         etFeature.eFeature_Effects_MicSmartVolume, 
                                                         etParamVIP.eParamVIPMicSVM_Enable);
        public static final MicProperty Level = new MicProperty(
                                                         etFeature.eFeature_Effects_MicSmartVolume, 
                                                         etParamVIP.eParamVIPMicSVM_Strength);
    }
    
    public static class VoiceFx {
        public static final MicProperty Enable = new MicProperty(
                                                         etFeature.eFeature_Effects_VoiceFX, 
                                                         etParamVIP.eParamVIPVFX_Enable);
    }
}
