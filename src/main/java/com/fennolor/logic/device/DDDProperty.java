/*
 * Maps each listed Dolby Digital setting to a feature and a DDD parameter, so callers pass a
 * constant such as DDDProperty.LFE.Enable to get() or set(), and the manager call receives both
 * values.
 */
package com.fennolor.logic.device;

import com.fennolor.lib.soundcoreMgr.CtSoundCoreManager;
import com.fennolor.lib.soundcoreMgr.etContext;
import com.fennolor.lib.soundcoreMgr.etFeature;
import com.fennolor.lib.soundcoreMgr.etParamDDD;

/*
 * Dolby Digital (DDD) Audio effects
 */
public class DDDProperty extends Property {
	private etParamDDD mParam;

	public DDDProperty(final etFeature feature, final etParamDDD param) {
		super(feature);
		mParam = param;
	}

	public etParamDDD param() {
		return mParam;
	}

	/**
	 * Only issues the read for this feature and parameter and returns nothing, so the value is not
	 * handed back by this method.
	 */
	@Override
	public void get(CtSoundCoreManager mgr, etContext context) {
		mgr.GetParamValue(context, mFeature, mParam);
	}

	@Override
	public void set(CtSoundCoreManager mgr, etContext context, float newValue) {
		mgr.SetParamValue(context, mFeature, mParam, newValue);
	}

	public static class LFE {
		public static final DDDProperty Enable = new DDDProperty(etFeature.eFeature_DolbyDigital, 
				etParamDDD.eParamDDDLFE_Enable);
	};

	/**
	 * Unlike the other groups here, this constant uses the dynamic range compression feature
	 * rather than the Dolby Digital one, while still naming a DDD parameter.
	 */
	public static class DynamicRange {
		public static final DDDProperty Range = new DDDProperty(etFeature.eFeature_DynamicRangeCompression, 
				etParamDDD.eParamDDDDynamicRange);
	}

	public static class Prologic {
		public static final DDDProperty Enable = new DDDProperty(etFeature.eFeature_DolbyDigital, 
				etParamDDD.eParamDDDPrologic_Enable);
	};

	public static class Decoder {
		public static final DDDProperty Enable = new DDDProperty(etFeature.eFeature_DolbyDigital, 
				etParamDDD.eParamDDDDecoder_Enable);
	};
}
