package com.fennolor.central.x7;

/**
 * Holds the shared preferences file name and the key strings stored in it. Values already saved
 * are found only while these strings stay exactly the same, spaces included.
 */
public class SharedPreferenceConstants {
	
	/**
	 * File name passed when opening the preferences. A different name would open a separate, empty
	 * store.
	 */
	public static final String SHARED_PREF_FILE	= "SBCentralPreference";
	
	public static final String KEY_HIDE_APP_GUIDE_RESET		= "Hide App Guide Reset";
	
	/********************* Key includes in Spk setup **************************/
	public static final String KEY_SPK_SETUP_SPEAKER_DISTANCE_UNIT = "Speaker Distance Unit";
	public static final String KEY_SPK_SETUP_LONGEST_SPEAKER_DISTANCE = "Longest Speaker Distance";
	public static final String KEY_SPK_MODEL_INDEX = "Speaker Model Index";
	
	/********************* Key includes in Quick Control **************************/
	public static final String KEY_QUICK_CONTROL_ENABLE = "Quick Control Enable"; 
	public static final String KEY_QUICK_CONTROL_POLLING_INTERVAL = "Polling Interval";
	public static final String KEY_PROFILE_GUID = "Profile GUID";   
}
