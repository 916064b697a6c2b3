/*
 * Pairs a feature with a sweep-tone parameter and forwards reads and writes for that pair to a
 * CtSoundCoreManager. SweepTone.Duration is its single predefined constant and the one
 * PropertyFinder can return.
 */
package com.fennolor.logic.device;

import com.fennolor.lib.soundcoreMgr.CtSoundCoreManager;
import com.fennolor.lib.soundcoreMgr.etContext;
import com.fennolor.lib.soundcoreMgr.etFeature;
import com.fennolor.lib.soundcoreMgr.etParamSweepTone;

public class SweepToneProperty extends Property {
    private etParamSweepTone mParam;

    public SweepToneProperty(etFeature feature, etParamSweepTone param) {
        super(feature);
        mParam = param;
    }

    public etParamSweepTone param() {
        return mParam;
    }

    @Override
    public void get(CtSoundCoreManager manager, etContext context) {
        manager.GetParamValue(context, mFeature, mParam);
    }

    /**
     * Hands value to SetParamValue unchanged; the getter above likewise only calls GetParamValue
     * and returns nothing.
     */
    @Override
    public void set(CtSoundCoreManager manager, etContext context, float value) {
        manager.SetParamValue(context, mFeature, mParam, value);
    }

    public static class SweepTone {
        public static final SweepToneProperty Duration = new SweepToneProperty(
                etFeature.eFeature_SweepTone
                , etParamSweepTone.eParamSweepTone_Duration);
    }
}
