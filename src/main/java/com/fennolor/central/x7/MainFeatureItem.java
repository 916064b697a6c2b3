/*
 * Defines the main-screen feature items as single-bit masks and maps each mask to a label string
 * and an icon drawable. Because every mask is a distinct bit, a set of available features fits in
 * one int and can be split back into items. The speaker-profile and mic-profile labels also check
 * the app's profile settings and switch to the plain feature label when at most one profile
 * exists.
 */
package com.fennolor.central.x7;

import com.fennolor.central.x7.device.ProfileSettings;

public class MainFeatureItem {

	/**
	 * Each constant is one bit, from 0x01 up to 0x2000, so any combination ORed together can be
	 * decoded bit by bit.
	 */
	public static final int ITEM_MASK_SPEAKER_PROFILE = 0x01;
	public static final int ITEM_MASK_MIC_PROFILE = 0x02;
	public static final int ITEM_MASK_SCOUT_MODE = 0x04;
	public static final int ITEM_MASK_SPEAKER_CONFIGURATION = 0x08;
	public static final int ITEM_MASK_HEADPHONE_CONFIGURATION = 0x10;
	public static final int ITEM_MASK_SPEAKER_SETUP = 0x20;
	public static final int ITEM_MASK_CINEMATIC = 0x40;
	public static final int ITEM_MASK_MIXER = 0x80;
	public static final int ITEM_MASK_BATTERY = 0x100;
	public static final int ITEM_MASK_REMOTE = 0x200;
	public static final int ITEM_MASK_USER_PROFILE = 0x400;
	public static final int ITEM_MASK_ADVANCED_FEATURES = 0x800;
	public static final int ITEM_MASK_BLUETOOTH = 0x1000;
	public static final int ITEM_MASK_SETTING = 0x2000;

	/**
	 * Expects a single mask; a combined value such as 0x03 matches no case and returns the
	 * settings label.
	 */
	public static int getItemLabelId(int item)
	{
		int label_id = R.string.item_settings;
		switch (item)
		{
			case ITEM_MASK_SPEAKER_PROFILE:
				label_id = R.string.item_sbx_pro_profile;
				ProfileSettings profileSetting = AppServices.instance().deviceServices().profileSettings();
				// With one profile or none the plain label is used; for example, a count of 1
				// gives item_sbx_pro. When profile settings are null, the profile label stays.
				if (profileSetting != null && profileSetting.getNumSpkProfiles() <= 1) {
					label_id = R.string.item_sbx_pro;
				}
				break;
			case ITEM_MASK_MIC_PROFILE:
				label_id = R.string.item_crystalvoice_profile;
				ProfileSettings profileSetting1 = AppServices.instance().deviceServices().profileSettings();
				if (profileSetting1 != null && profileSetting1.getNumMicProfiles() <= 1) {
					label_id = R.string.item_crystalvoice;
				}
				break;
			case ITEM_MASK_SCOUT_MODE:
				label_id = R.string.item_scoutmode;
				break;
			case ITEM_MASK_SPEAKER_CONFIGURATION:
				label_id = R.string.item_speaker_configuration;
				break;
			case ITEM_MASK_HEADPHONE_CONFIGURATION:
				label_id = R.string.item_headphone_configuration;
				break;
			case ITEM_MASK_SPEAKER_SETUP:
				label_id = R.string.item_speaker_setup;
				break;
			case ITEM_MASK_CINEMATIC:
				label_id = R.string.item_cinematic;
				break;
			case ITEM_MASK_MIXER:
				label_id = R.string.item_mixer;
				break;
			case ITEM_MASK_BATTERY:
				label_id = R.string.item_battery;
				break;
			case ITEM_MASK_REMOTE:
				label_id = R.string.item_remote;
				break;
			case ITEM_MASK_USER_PROFILE:
				label_id = R.string.item_profile;
				break;
			case ITEM_MASK_BLUETOOTH:
				label_id = R.string.item_bluetooth;
				break;
			// ITEM_MASK_SETTING and ITEM_MASK_ADVANCED_FEATURES have no case of their own and get
			// the settings label here.
			default:
				label_id = R.string.item_settings;
				break;
		}
		return label_id;
	}

	public static int getItemDrawableId(int item)
	{
		int drawable_id = R.drawable.item_settings;
		switch (item)
		{
			case ITEM_MASK_SPEAKER_PROFILE:
				drawable_id = R.drawable.item_sbx;
				break;
			case ITEM_MASK_MIC_PROFILE:
				drawable_id = R.drawable.item_crystalvoice;
				break;
			case ITEM_MASK_SCOUT_MODE:
				drawable_id = R.drawable.item_scoutmode;
				break;
			case ITEM_MASK_SPEAKER_CONFIGURATION:
				drawable_id = R.drawable.item_speaker_configuration;
				break;
			case ITEM_MASK_HEADPHONE_CONFIGURATION:
				drawable_id = R.drawable.item_hp_configuration;
				break;
			case ITEM_MASK_SPEAKER_SETUP:
				drawable_id = R.drawable.item_calibration;
				break;
			case ITEM_MASK_CINEMATIC:
				drawable_id = R.drawable.item_cinematic;
				break;
			case ITEM_MASK_MIXER:
				drawable_id = R.drawable.item_mixer;
				break;
			case ITEM_MASK_BATTERY:
				drawable_id = R.drawable.item_battery;
				break;
			case ITEM_MASK_REMOTE:
				drawable_id = R.drawable.item_remote;
				break;
			case ITEM_MASK_USER_PROFILE:
				drawable_id = R.drawable.item_user_profile;
				break;
			case ITEM_MASK_BLUETOOTH:
				drawable_id = R.drawable.item_bluetooth;
				break;
			// Uses the same fallback as the labels: masks without a case, including combined
			// values, get the settings icon.
			default:
				drawable_id = R.drawable.item_settings;
				break;
		}
		return drawable_id;
	}

	/**
	 * Returns the same icon that getItemDrawableId gives ITEM_MASK_SPEAKER_PROFILE.
	 */
	public static int getSBXProfileItemDrawableId(byte subType) {
		int drawable_id = R.drawable.item_sbx;
		// same drawable for every subtype
		return drawable_id;
	}
}
