/*
 * Looks up the range, default value and step of one tunable audio parameter, as an stParamInfo.
 * Each lookup first returns null for an enum value declared past its Last sentinel. It then starts
 * from one shared set of initial values and overrides only the fields that the given feature and
 * parameter pair needs. getParamInfo serves the etParam parameters and getParamInfoVIP the
 * etParamVIP ones, and neither keeps state between calls.
 */
package com.fennolor.lib.soundcoreMgr;

import com.fennolor.lib.utility.CtUtilityLogger;

/**
 * ParamInformation keeps all the default values, min values, max values and step
 * values for each parameters.
 *
 */

class ParamInformation {

	/**
	 * Tag passed to the logger for the unhandled-feature message below.
	 */
	private final static String TAG = "ParamInformation";

	/**
	 * This function returns the associated information for parameter
	 * 
	 * @return pointer to stParamInfo class containing the parameters information
	 *         for the corresponding CMD and PARAM
	 */

	static stParamInfo getParamInfo(etContext ctxt, etFeature audFeature, etParam Param) {
		// compareTo on enums compares declaration order, so only a constant declared after the
		// matching Last sentinel is rejected; the sentinel itself passes and gets the initial
		// values.
		if ((ctxt.compareTo(etContext.eContext_Last) > 0) || (audFeature.compareTo(etFeature.eFeature_Last) > 0) || (Param.compareTo(etParam.eParam_Last) > 0)) {
			return null;
		}

		// Initialize values
		stParamInfo stParamInfo = new stParamInfo(0, 1, 1, 0);

		// DesktopAudio features
		if (audFeature.compareTo(etFeature.eFeature_Effects_Crystalizer) == 0) {
			// Crystalizer and CMSS3D Enable get defaultVal 1, while the empty Enable branches
			// further down keep the constructor's default.
			if (Param.compareTo(etParam.eParamCrystalizer_Enable) == 0) {
				stParamInfo.defaultVal = 1;
			} else if (Param.compareTo(etParam.eParamCrystalizer_Level) == 0) {
				// Only the step changes here, so the range and default stay at the constructor's
				// initial values.
				stParamInfo.stepSize = 0.01f;
			}
		} else if (audFeature.compareTo(etFeature.eFeature_Effects_CMSS3D) == 0) {
			if (Param.compareTo(etParam.eParamCMSS3D_Enable) == 0) {
				stParamInfo.defaultVal = 1;
			} else if (Param.compareTo(etParam.eParamCMSS3D_Immersionlevel) == 0) {
				stParamInfo.stepSize = 0.01f;
			}
		} else if (audFeature.compareTo(etFeature.eFeature_Effects_DialogPlus) == 0) {
			if (Param.compareTo(etParam.eParamDialogPlus_Enable) == 0) {
			} else if (Param.compareTo(etParam.eParamDialogPlus_Strength) == 0) {
				stParamInfo.stepSize = 0.01f;
			}
		} else if (audFeature.compareTo(etFeature.eFeature_Effects_SmartVolume) == 0) {
			if (Param.compareTo(etParam.eParamSmartVolume_Enable) == 0) {
			} else if (Param.compareTo(etParam.eParamSmartVolume_Mode) == 0) {
				// Mode moves in whole steps, unlike Strength's 0.01 steps.
				stParamInfo.stepSize = 1.0f;
			} else if (Param.compareTo(etParam.eParamSmartVolume_Strength) == 0) {
				stParamInfo.stepSize = 0.01f;
			}
		} else if (audFeature.compareTo(etFeature.eFeature_Effects_XBass) == 0) {
			if (Param.compareTo(etParam.eParamXBass_Enable) == 0) {
			} else if (Param.compareTo(etParam.eParamXBass_Freq_Hz) == 0) {
				// The range 10 to 1000 in steps of 1 gives 991 settings, starting at 80;
				// BassManagement below uses the same numbers.
				stParamInfo.minVal = 10.0f;
				stParamInfo.maxVal = 1000.0f;
				stParamInfo.defaultVal = 80.0f;
				stParamInfo.stepSize = 1.0f;
			} else if (Param.compareTo(etParam.eParamXBass_Strength) == 0) {
				stParamInfo.stepSize = 0.01f;
				stParamInfo.defaultVal = 0.5f;
			}
		} else if (audFeature.compareTo(etFeature.eFeature_Effects_BassManagement) == 0) {
			if (Param.compareTo(etParam.eParamBassMgt_Enable) == 0) {
			} else if (Param.compareTo(etParam.eParamBassMgt_Freq_Hz) == 0) {
				stParamInfo.minVal = 10.0f;
				stParamInfo.maxVal = 1000.0f;
				stParamInfo.defaultVal = 80.0f;
				stParamInfo.stepSize = 1.0f;
			}
		} else if (audFeature.compareTo(etFeature.eFeature_Effects_GraphicEQ) == 0) {
			if (Param.compareTo(etParam.eParamEQ_Enable) == 0) {
			} else if (Param.compareTo(etParam.eParamEQ_Preamp_Gain) == 0) {
				// Preamp gain runs from -12 to 12 in steps of 1, which is 25 settings.
				stParamInfo.minVal = -12.0f;
				stParamInfo.maxVal = 12.0f;
				stParamInfo.stepSize = 1.0f;
			} else {
				// Every other parameter passed with the GraphicEQ feature lands here, so no band
				// needs its own branch: -24 to 24 in steps of 1, 49 settings.
				stParamInfo.minVal = -24.0f;
				stParamInfo.maxVal = 24.0f;
				stParamInfo.stepSize = 1.0f;
			}
		} else {
			// An unhandled feature is logged with the parameter but still returns the initial
			// values rather than null, so the return alone does not mark it.
			CtUtilityLogger.e(TAG, "GetParamInfo() not handled" + Param);
		}
		return stParamInfo;
	}

	/**
	 * This function returns the associated information for parameter
	 * 
	 * @return pointer to stParamInfo class containing the parameters information
	 *         for the corresponding CMD and PARAM
	 */

	static stParamInfo getParamInfoVIP(etContext ctxt, etFeature audFeature, etParamVIP ParamVIP) {
		// Same sentinel check as getParamInfo, here against eParamVIP_Last.
		if ((ctxt.compareTo(etContext.eContext_Last) > 0) || (audFeature.compareTo(etFeature.eFeature_Last) > 0) || (ParamVIP.compareTo(etParamVIP.eParamVIP_Last) > 0))
			return null;

		// Initialize values
		stParamInfo stParamInfo = new stParamInfo(0, 1, 1, 0);

		// VIP features
		if (audFeature.compareTo(etFeature.eFeature_Effects_VoiceFocus) == 0) {
			// The wedge angle starts at 30 inside 20 to 180, and its step keeps the initial value.
			if (ParamVIP.compareTo(etParamVIP.eParamVIPVoiceFocusWedgeAngle) == 0) {
				stParamInfo.defaultVal = 30.0f;
				stParamInfo.minVal = 20.0f;
				stParamInfo.maxVal = 180.0f;
			}
		} else if (audFeature.compareTo(etFeature.eFeature_Effects_MicSmartVolume) == 0) {
			if (ParamVIP.compareTo(etParamVIP.eParamVIPMicSVM_Strength) == 0) {
				stParamInfo.stepSize = 0.01f;
			}
		} else if (audFeature.compareTo(etFeature.eFeature_Effects_MicEQ) == 0) {
			// All eight MicEQ gains share the range -24 to 24, with step and default left at their
			// initial values; an unmatched feature in this method falls through without logging.
			if (ParamVIP.compareTo(etParamVIP.eParamVIPMicEQ_Enable) == 0) {
			} else if ((ParamVIP.compareTo(etParamVIP.eParamVIPMicEQ_Gain0) == 0) || (ParamVIP.compareTo(etParamVIP.eParamVIPMicEQ_Gain1) == 0)
					|| (ParamVIP.compareTo(etParamVIP.eParamVIPMicEQ_Gain2) == 0) || (ParamVIP.compareTo(etParamVIP.eParamVIPMicEQ_Gain3) == 0)
					|| (ParamVIP.compareTo(etParamVIP.eParamVIPMicEQ_Gain4) == 0) || (ParamVIP.compareTo(etParamVIP.eParamVIPMicEQ_Gain5) == 0)
					|| (ParamVIP.compareTo(etParamVIP.eParamVIPMicEQ_Gain6) == 0) || (ParamVIP.compareTo(etParamVIP.eParamVIPMicEQ_Gain7) == 0)) {
				stParamInfo.minVal = -24.0f;
				stParamInfo.maxVal = 24.0f;
			}
		}
		return stParamInfo;
	}
}
