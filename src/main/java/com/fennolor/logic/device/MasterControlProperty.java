/*
 * Maps master control settings to a feature and master control parameter pair that get() and set()
 * forward to the CtSoundCoreManager. Only one mapping exists here, the output speaker
 * configuration, reached as MasterControlProperty.OutputSpeakerConfig.SpkConfig.
 */
package com.fennolor.logic.device;

import com.fennolor.lib.soundcoreMgr.CtSoundCoreManager;
import com.fennolor.lib.soundcoreMgr.etContext;
import com.fennolor.lib.soundcoreMgr.etFeature;
import com.fennolor.lib.soundcoreMgr.etParamMasterControl;

/*
 * Master Control Audio effects
 */
public class MasterControlProperty extends Property {
	private etParamMasterControl mParam;

	public MasterControlProperty(final etFeature feature, final etParamMasterControl param) {
		super(feature);
		mParam = param;
	}

	public etParamMasterControl param() {
		return mParam;
	}

	@Override
	public void get(CtSoundCoreManager mgr, etContext context) {
		mgr.GetParamValue(context, mFeature, mParam);
	}

	/**
	 * Passes the new value through as a float with no range check.
	 */
	@Override
	public void set(CtSoundCoreManager mgr, etContext context, float newValue) {
		mgr.SetParamValue(context, mFeature, mParam, newValue);
	}

	public static class OutputSpeakerConfig {
		public static final MasterControlProperty SpkConfig = new MasterControlProperty(
				etFeature.eFeature_MasterControl,
				etParamMasterControl.eParamOutputSpeakerConfig);
	};
}
