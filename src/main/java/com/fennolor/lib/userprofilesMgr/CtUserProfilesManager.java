/*
 * Stores user sound profiles in a database through one adapter, and reads profiles from XML files.
 * The database methods open the adapter, make one adapter call and return its result. When that
 * call throws an SQLite error, the error is logged and the method returns its starting value: 0,
 * null or false. Factory profiles are parsed from XML assets under profiles/<lowercased device
 * id>. Each one gets a display name from a string array, chosen by its profile ID, and the list is
 * sorted by name. A single profile can also be read from or written to an XML file on storage.
 */
package com.fennolor.lib.userprofilesMgr;

import android.content.Context;
import android.content.res.Resources;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;

import com.fennolor.lib.soundcoreMgr.R;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CtUserProfilesManager {

	/**
	 * Set to the application context, so the manager does not hold on to whatever Activity or
	 * Service created it.
	 */
	Context mContext = null;
	private static final String TAG = "CtUserProfilesManager";
	/**
	 * Static, so all manager instances share one adapter; each new manager replaces it with an
	 * adapter built on its own context.
	 */
	private static CtUserProfilesDBAdapter mDBAdapter;

	public CtUserProfilesManager (Context context) {

		mContext = context.getApplicationContext();
		mDBAdapter = new CtUserProfilesDBAdapter(mContext);
	}

	/**
	 * Returns the ID from the adapter's insert, or 0 when opening or inserting throws.
	 */
	public int addUserProfile (CtUserProfileItem profile) {

		int id = 0;
		// SQLiteException is a subclass of android.database.SQLException, so it must be caught
		// first; swapping the two catch blocks would not compile.
		try {
			mDBAdapter.open();
			id = mDBAdapter.insertUserProfile(profile);
			mDBAdapter.close();
		} catch (SQLiteException sqle) {
			CtUtilityLogger.e(TAG, sqle.getMessage());
		} catch (SQLException se) {
			CtUtilityLogger.e(TAG, se.getMessage());
		}

		return id;
	}


	/**
	 * Returns null when an SQL exception is thrown; otherwise it returns whatever the adapter's
	 * lookup gives for this ID.
	 */
	public CtUserProfileItem getUserProfile (int profileId) {
		CtUserProfileItem profile = null;
		try {
			mDBAdapter.open();
			profile = mDBAdapter.getUserProfile(profileId);
			mDBAdapter.close();
		} catch (SQLiteException sqle) {
			CtUtilityLogger.e(TAG, sqle.getMessage());
		} catch (SQLException se) {
			CtUtilityLogger.e(TAG, se.getMessage());
		}

		return profile;
	}


	/**
	 * Null, rather than an empty list, signals that the query failed.
	 */
	public ArrayList<CtUserProfileItem> getAllUserProfiles () {

		ArrayList<CtUserProfileItem> profiles = null;

		try {
			mDBAdapter.open();
			profiles = mDBAdapter.getAllUserProfiles();
			mDBAdapter.close();
		} catch (SQLiteException sqle) {
			CtUtilityLogger.e(TAG, sqle.getMessage());
		} catch (SQLException se) {
			CtUtilityLogger.e(TAG, se.getMessage());
		}

		return profiles;
	}

	/**
	 * Same open, query, close pattern filtered by device name; null on an SQL exception.
	 */
	public ArrayList<CtUserProfileItem> getDeviceUserProfiles (String deviceName) {

		ArrayList<CtUserProfileItem> profiles = null;

		try {
			mDBAdapter.open();
			profiles = mDBAdapter.getDeviceUserProfiles(deviceName);
			mDBAdapter.close();
		} catch (SQLiteException sqle) {
			CtUtilityLogger.e(TAG, sqle.getMessage());
		} catch (SQLException se) {
			CtUtilityLogger.e(TAG, se.getMessage());
		}

		return profiles;
	}

	/**
	 * Narrows the device lookup by GUID as well; null on an SQL exception.
	 */
	public ArrayList<CtUserProfileItem> getDeviceUserProfilesByGUID (String deviceName, String guid) {

		ArrayList<CtUserProfileItem> profiles = null;

		try {
			mDBAdapter.open();
			profiles = mDBAdapter.getDeviceUserProfilesByGUID(deviceName, guid);
			mDBAdapter.close();
		} catch (SQLiteException sqle) {
			CtUtilityLogger.e(TAG, sqle.getMessage());
		} catch (SQLException se) {
			CtUtilityLogger.e(TAG, se.getMessage());
		}

		return profiles;
	}

	/**
	 * Passes every effect setting through to the adapter in the same order. Many neighbouring
	 * parameters share a type, so swapping two booleans or two ints would still compile but match
	 * on the wrong columns.
	 */
	public ArrayList<CtUserProfileItem> getDeviceUserProfilesByDetails (
			String deviceName,
			boolean surroundEnable, float surroundLevel,
			boolean crystalizerEnable, float crystalizerLevel,
			boolean xbassEnable, float xbassLevel, int xbassCrossFreq,
			boolean svmEnable, float svmLevel, int svmMode,
			boolean dlgplusEnable, float dlgplusLevel,
			boolean voicefxEnable, int voicefxPreset,
			boolean vipsvmEnable, float vipsvmLevel,
			boolean nrEnable, boolean aecEnable, boolean voicefocusEnable, int voicefocusAngle,
			boolean bassmgtEnable, int bassmgtCrossFreq, boolean bassmgtGain,
			boolean miceqEnable, int miceqPreset, int dolbydrcMode,
			boolean spkeqEnable, int spkeqPreset, int spkeqPreamp,
			int spkeqBand0, int spkeqBand1, int spkeqBand2, int spkeqBand3, int spkeqBand4,
			int spkeqBand5, int spkeqBand6, int spkeqBand7, int spkeqBand8, int spkeqBand9) {

		ArrayList<CtUserProfileItem> profiles = null;

		try {
			mDBAdapter.open();
			profiles = mDBAdapter.getDeviceUserProfilesByDetails(deviceName,
					surroundEnable, surroundLevel,
					crystalizerEnable, crystalizerLevel,
					xbassEnable, xbassLevel, xbassCrossFreq,
					svmEnable, svmLevel, svmMode,
					dlgplusEnable, dlgplusLevel,
					voicefxEnable, voicefxPreset,
					vipsvmEnable, vipsvmLevel,
					nrEnable, aecEnable, voicefocusEnable, voicefocusAngle,
					bassmgtEnable, bassmgtCrossFreq, bassmgtGain,
					miceqEnable, miceqPreset, dolbydrcMode,
					spkeqEnable, spkeqPreset, spkeqPreamp,
					spkeqBand0, spkeqBand1, spkeqBand2, spkeqBand3, spkeqBand4,
					spkeqBand5, spkeqBand6, spkeqBand7, spkeqBand8, spkeqBand9);
			mDBAdapter.close();
		} catch (SQLiteException sqle) {
			CtUtilityLogger.e(TAG, sqle.getMessage());
		} catch (SQLException se) {
			CtUtilityLogger.e(TAG, se.getMessage());
		}

		return profiles;
	}

	/**
	 * Returns false both when the adapter reports no removal and when an SQL exception is thrown.
	 */
	public boolean removeUserProfile (int profileId) {

		boolean rc = false;
		try {
			mDBAdapter.open();
			rc = mDBAdapter.removeUserProfile(profileId);
		} catch (SQLiteException sqle) {
			CtUtilityLogger.e(TAG, sqle.getMessage());
		} catch (SQLException e) {
			CtUtilityLogger.e(TAG, e.getMessage());
		}

		return rc;
	}

	/**
	 * Returns false both when the adapter reports no update and when an SQL exception is thrown.
	 */
	public boolean updateUserProfile (CtUserProfileItem profile) {

		boolean rc = false;
		try {
			mDBAdapter.open();
			rc = mDBAdapter.updateUserProfile(profile);
		} catch (SQLiteException sqle) {
			CtUtilityLogger.e(TAG, sqle.getMessage());
		} catch (SQLException se) {
			CtUtilityLogger.e(TAG, se.getMessage());
		}

		return rc;
	}

	/**
	 * Returns 0 on an SQL exception, which callers cannot tell apart from an empty table.
	 */
	public int getNumUserProfiles () {

		int size = 0;
		try {
			mDBAdapter.open();
			size = mDBAdapter.getNumUserProfiles();
			mDBAdapter.close();
		} catch (SQLiteException sqle) {
			CtUtilityLogger.e(TAG, sqle.getMessage());
		} catch (SQLException e) {
			CtUtilityLogger.e(TAG, e.getMessage());
		}

		return size;
	}

	public ArrayList<CtUserProfileItem> getDeviceFactoryProfiles(final String deviceID)
	{
		//note: filename are not used to determine profile names
		final String PROFILES_DIR = "profiles";
		CtUtilityLogger.d(TAG, "getDeviceFactoryProfiles() - deviceID: " + deviceID);
		String[] files = null;

		ArrayList<CtUserProfileItem> allProfiles = new ArrayList<CtUserProfileItem>();

		try {
			// deviceID must be non-null, and the asset folder names must be lowercase to match it.
			String dir = PROFILES_DIR + File.separator + deviceID.toLowerCase();
			files = mContext.getAssets().list(dir);
			CtUtilityLogger.d(TAG, "Num of Files: " + files.length);
			for (int i = 0; i < files.length; i++) {
				CtUtilityLogger.d(TAG, "File: " + files[i]);
				// Only names ending in .xml, in any case, are parsed; one file may add several
				// profiles.
				if (files[i].toLowerCase().endsWith(".xml")) {
					InputStream is = mContext.getAssets().open(dir + File.separator + files[i]);
					CtUserProfileXMLFileParser parser= new CtUserProfileXMLFileParser(mContext, is);
					List<CtUserProfileItem> tempProfiles = parser.parse();
					allProfiles.addAll(tempProfiles);
				}
			}
			//add human readable profile names
			try {
				// Profile ID n takes profileNames[n - 1]. With 5 names, ID 1 gets index 0 and ID 5
				// gets index 4. IDs 0 or 6 keep the name parsed from XML. If the array resource is
				// missing, NotFoundException is ignored and all parsed names are kept.
				String[] profileNames = mContext.getResources().getStringArray(R.array.profile_names);
				for (final CtUserProfileItem curProfile : allProfiles)
				{
					if ((curProfile.getProfileID() > 0) && (curProfile.getProfileID() <= profileNames.length)) {
						curProfile.setProfileName(profileNames[curProfile.getProfileID() - 1]);
					}
				}
			}
			catch (Resources.NotFoundException e) {}
		}
		catch (IOException ioe) {
			CtUtilityLogger.e(TAG, ioe.getMessage());

			// An IOException from listing or opening assets returns null and drops any profiles
			// already parsed. An empty list means no XML profiles were found.
			return null;
		}

		//sort based on name
		Collections.sort(allProfiles, new Comparator<CtUserProfileItem> () {
			@Override
			public int compare(final CtUserProfileItem p1, final CtUserProfileItem p2) {
				// Reads mProfileName directly, so every profile needs a non-null name.
				// String.compareTo is case-sensitive, so "Zed" sorts before "apple".
				return p1.mProfileName.compareTo(p2.mProfileName);
			}
		});

		CtUtilityLogger.d(TAG, "getDeviceFactoryProfiles() - Num Factory Profiles: " + allProfiles.size());
		// Only the first sorted profile is logged, as a sample.
		if (allProfiles.size() > 0)
		{
			CtUtilityLogger.i(TAG, "Factory Profile 0 - GUID: " + allProfiles.get(0).getGUID());
			CtUtilityLogger.i(TAG, "Factory Profile 0 - Profile Name: " + allProfiles.get(0).getProfileName());
			CtUtilityLogger.i(TAG, "Factory Profile 0 - Surround Enable: " + allProfiles.get(0).getSurroundEnable());
			CtUtilityLogger.i(TAG, "Factory Profile 0 - Surround Level: " + allProfiles.get(0).getSurroundLevel());
		}

		return allProfiles;
	}

	/**
	 * Parses the whole file but returns only its first profile. Returns null when the file has no
	 * profiles or when opening or parsing throws any exception.
	 */
	public CtUserProfileItem getDeviceUserProfileFromFile(final File file)
	{
		CtUtilityLogger.d(TAG, "getProfileFromFile() - file: " + file.getAbsolutePath());

		ArrayList<CtUserProfileItem> allProfiles = new ArrayList<CtUserProfileItem>();

		try {
			FileInputStream is = new FileInputStream(file);
			CtUserProfileXMLFileParser parser= new CtUserProfileXMLFileParser(mContext, is);
			List<CtUserProfileItem> tempProfiles = parser.parse();
			allProfiles.addAll(tempProfiles);
		}
		catch (Exception e)
		{
			CtUtilityLogger.e(TAG, e.getMessage());

			return null;
		}

		CtUtilityLogger.d(TAG, "getProfileFromFile() - Num Profiles: " + allProfiles.size());
		if (allProfiles.size() > 0)
		{
			CtUtilityLogger.i(TAG, "Profile 0 - GUID: " + allProfiles.get(0).getGUID());
			CtUtilityLogger.i(TAG, "Profile 0 - Profile Name: " + allProfiles.get(0).getProfileName());
			CtUtilityLogger.i(TAG, "Profile 0 - Surround Enable: " + allProfiles.get(0).getSurroundEnable());
			CtUtilityLogger.i(TAG, "Profile 0 - Surround Level: " + allProfiles.get(0).getSurroundLevel());
		}

		return allProfiles.size() > 0 ? allProfiles.get(0) : null;
	}

	/**
	 * Returns true unless building the writer or writing throws, in which case the message is
	 * logged and false is returned.
	 */
	public boolean writeDeviceUserProfileToFile(final CtUserProfileItem profile, final File file)
	{
		CtUtilityLogger.d(TAG, "writeDeviceUserProfileToFile() - file: " + file.getAbsolutePath());

		try {
			CtUserProfileXMLFileParser parser= new CtUserProfileXMLFileParser(mContext, file);
			parser.write(profile);
		}
		catch (Exception e)
		{
			CtUtilityLogger.e(TAG, e.getMessage());

			return false;
		}

		return true;
	}
}
