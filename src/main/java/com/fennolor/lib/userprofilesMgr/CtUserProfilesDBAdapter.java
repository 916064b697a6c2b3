/*
 * Stores audio user profiles as rows of one SQLite table and converts them to and from
 * CtUserProfileItem objects. A caller builds the adapter, calls open() to get the shared database
 * handle, runs inserts, updates, deletes or queries, and then calls close(). Every data method
 * uses the db field directly, so each one needs an earlier open(). Writes flatten an item into
 * ContentValues, storing booleans as 1 or 0 and setting the version column to the class constant.
 * Reads run a query over the full column list and turn each row back into an item through
 * getItemFromCursor. The nested open helper creates the table on first use and drops and recreates
 * it when the schema version rises.
 */
package com.fennolor.lib.userprofilesMgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.ArrayList;

public class CtUserProfilesDBAdapter {
	private static final String TAG = "CtUserProfilesDBAdapter";
	/**
	 * File name given to the open helper. Together with DATABASE_VERSION, it decides whether
	 * onCreate or onUpgrade runs when the file is first opened.
	 */
	private static final String DATABASE_NAME = "CtUserProfiles.db";
	private static final String DATABASE_TABLE = "userProfiles";
	/**
	 * Schema version passed to the open helper. Raising it makes onUpgrade run on existing files,
	 * and onUpgrade drops the table with every stored profile.
	 */
	private static final int DATABASE_VERSION = 1;
	/**
	 * Written into the version column of every inserted or updated row, whatever version the item
	 * carries. The per-device queries compare the column with this value as joined text, so 2.0f
	 * appears in the SQL as version=2.0. Rows stamped with any other value are left out of those
	 * results but still appear in getAllUserProfiles, getUserProfile and getNumUserProfiles.
	 */
	private static final float XML_VERSION = (float)2.0;
	
	// Keys for all options in User Profile
	public static final String KEY_ID = "profileID";
	/**
	 * Each key is both a column name in the table created below and the key used for ContentValues
	 * and cursor lookups, so renaming one changes the stored schema.
	 */
	public static final String KEY_GUID = "guid";
	public static final String KEY_AVATAR = "avatar";
	public static final String KEY_DEVICEID = "deviceID";
	public static final String KEY_NAME = "profileName";
	public static final String KEY_VERSION = "version";

	/**
	 * Each effect has an enable column holding 1 or 0 next to its setting columns. Levels are
	 * FLOAT columns, while frequencies, modes, presets and angles are INTEGER.
	 */
	public static final String KEY_SURROUND_ENABLE = "surroundEnable";
	public static final String KEY_SURROUND_LEVEL = "surroundLevel";

	public static final String KEY_CRYSTALIZER_ENABLE = "crystalizerEnable";
	public static final String KEY_CRYSTALIZER_LEVEL = "crystalizerLevel";
   
	public static final String KEY_XBASS_ENABLE = "xbassEnable";
	public static final String KEY_XBASS_LEVEL = "xbassLevel";
	public static final String KEY_XBASS_CROSS_FREQ = "xbassCrossFreq";

	public static final String KEY_SVM_ENABLE = "svmEnable";
	public static final String KEY_SVM_LEVEL = "svmLevel";
	public static final String KEY_SVM_MODE= "svmMode";

	public static final String KEY_DLGPLUS_ENABLE = "dlgplusEnable";
	public static final String KEY_DLGPLUS_LEVEL = "dlgplusLevel";
	
	public static final String KEY_VOICEFX_ENABLE = "voicefxEnable";
	public static final String KEY_VOICEFX_PRESET = "voicefxPreset";
	
	public static final String KEY_VIP_SVM_ENABLE = "vipsvmEnable";
	public static final String KEY_VIP_SVM_LEVEL = "vipsvmLevel";
	
	public static final String KEY_NR_ENABLE = "nrEnable";
	public static final String KEY_AEC_ENABLE = "aecEnable";
	public static final String KEY_VOICE_FOCUS_ENABLE = "voicefocusEnable";
	public static final String KEY_VOICE_FOCUS_ANGLE = "voicefocusAngle";
	
	public static final String KEY_BASS_MGT_ENABLE = "bassmgtEnable";
	public static final String KEY_BASS_MGT_CROSS_FREQ = "bassmgtCrossFreq";
	public static final String KEY_BASS_MGT_GAIN = "bassmgtGain";
	
	public static final String KEY_MICEQ_ENABLE = "miceqEnable";
	public static final String KEY_MICEQ_PRESET = "miceqPreset";
	
	public static final String KEY_DOLBYDRC_MODE = "dolbydrcMode";
	
	public static final String KEY_SPKEQ_ENABLE = "spkeqEnable";
	public static final String KEY_SPKEQ_PRESET = "spkeqPreset";
	public static final String KEY_SPKEQ_PREAMP = "spkeqPreamp";
	/**
	 * The ten speaker EQ bands are separate INTEGER columns, band 0 through band 9, each written
	 * and read through its own getter.
	 */
	public static final String KEY_SPKEQ_BAND0 = "spkeqBand0";
	public static final String KEY_SPKEQ_BAND1 = "spkeqBand1";
	public static final String KEY_SPKEQ_BAND2 = "spkeqBand2";
	public static final String KEY_SPKEQ_BAND3 = "spkeqBand3";
	public static final String KEY_SPKEQ_BAND4 = "spkeqBand4";
	public static final String KEY_SPKEQ_BAND5 = "spkeqBand5";
	public static final String KEY_SPKEQ_BAND6 = "spkeqBand6";
	public static final String KEY_SPKEQ_BAND7 = "spkeqBand7";
	public static final String KEY_SPKEQ_BAND8 = "spkeqBand8";
	public static final String KEY_SPKEQ_BAND9 = "spkeqBand9";
    
	private final Context context;
	/**
	 * Number of open() calls not yet balanced by close(). The single db handle is shared by all of
	 * them and is closed only when this count falls back to zero.
	 */
	private int mOpenCount = 0;
	/**
	 * Null until the first open(). Every data method dereferences it, so calling one before open()
	 * throws a NullPointerException.
	 */
	private SQLiteDatabase db;
	/**
	 * Created once in the constructor. It creates or opens the file only when open() asks it for a
	 * database.
	 */
	private CtUserProfilesDBOpenHelper dbHelper;

	public CtUserProfilesDBAdapter(Context _context) {
		this.context = _context;
		// Constructing the helper does not touch the disk. The file and table are made on the
		// first open().
		dbHelper = new CtUserProfilesDBOpenHelper(this.context, CtUserProfilesDBAdapter.DATABASE_NAME, null, CtUserProfilesDBAdapter.DATABASE_VERSION);
	}

	public void close() {
		// Each close() undoes one open(). With two opens outstanding, the first close leaves the
		// count at 1 and the handle open; the second brings it to 0 and closes it.
		mOpenCount--;

        if (mOpenCount == 0) {
            // Closing database
            db.close();
        }
	}

	public void open() throws SQLiteException {
		// The count is raised before the handle is fetched. Each call reassigns db, and
		// SQLiteOpenHelper returns its cached handle while one is open, so nested opens share one
		// connection.
		mOpenCount++;
		try {
			db = dbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			// When a writable handle cannot be obtained, this falls back to a readable one so that
			// queries can still run. An exception from this call propagates to the caller.
			db = dbHelper.getReadableDatabase();
		}
	}
    
	//---insert a user profile into the database---
	public int insertUserProfile(CtUserProfileItem _item) {
		CtUtilityLogger.i(TAG, "Adding user profile" );
		// The profile ID is not among the values, so the INTEGER PRIMARY KEY column receives a new
		// row ID from SQLite.
		ContentValues newUserProfileValues = getContentValueFromUserProfileItem(_item);
		// SQLiteDatabase.insert returns the new row ID, or -1 when the insert fails, for example
		// when any of the four NOT NULL text fields is null. The long result is narrowed to int
		// here.
		return (int)db.insert(CtUserProfilesDBAdapter.DATABASE_TABLE, null, newUserProfileValues);
	}
    
	//---delete a user profile from the database---
	public boolean removeUserProfile(int _rowIndex) {
		CtUtilityLogger.i(TAG, "Deleting profile ID : " + _rowIndex);
		// The row ID is an int, so joining it into the WHERE text gives, for example, profileID=7
		// with no quoting needed.
		String where = KEY_ID + "=" + _rowIndex;
		// True only when at least one row was deleted. An ID with no matching row gives false.
		return db.delete(CtUserProfilesDBAdapter.DATABASE_TABLE, where, null) > 0;
	}
    
	//---updates a user profile---
	public boolean updateUserProfile(CtUserProfileItem _item) {
		CtUtilityLogger.i(TAG, "Updating profile ID : " + _item.mProfileID);
		// Every column except profileID is rewritten, and the version column is reset to
		// XML_VERSION.
		ContentValues profileValues = getContentValueFromUserProfileItem(_item);
		String where = KEY_ID + "=" + _item.mProfileID;
		// Returns false when no row has the item's mProfileID, for example for an item that was
		// never inserted. No row is inserted in that case.
		return db.update(CtUserProfilesDBAdapter.DATABASE_TABLE, profileValues, where, null) > 0;
	}
        
	// Utility function
	private ContentValues getContentValueFromUserProfileItem(CtUserProfileItem _item)
	{
		// Maps every stored setting of the item to its column. The getters' return types decide
		// the SQLite storage type, and each boolean becomes 1 or 0 so that the == 1 test in
		// getItemFromCursor restores it.
		ContentValues profileValues = new ContentValues();
		profileValues.put(KEY_GUID, _item.getGUID());
		profileValues.put(KEY_AVATAR, _item.getAvatar());
		profileValues.put(KEY_DEVICEID, _item.getDeviceID());
		profileValues.put(KEY_NAME, _item.getProfileName());
		// The item's own version is ignored. Every written row is stamped with XML_VERSION, so
		// updating an item read from a row of another version moves that row to XML_VERSION.
		profileValues.put(KEY_VERSION, XML_VERSION);
	   
		profileValues.put(KEY_SURROUND_ENABLE, _item.getSurroundEnable() ? 1 : 0);
		profileValues.put(KEY_SURROUND_LEVEL, _item.getSurroundLevel());

		profileValues.put(KEY_CRYSTALIZER_ENABLE, _item.getCrystalizerEnable() ? 1 : 0);
		profileValues.put(KEY_CRYSTALIZER_LEVEL, _item.getCrystalizerLevel());

		profileValues.put(KEY_XBASS_ENABLE, _item.getXBassEnable()  ? 1 : 0);
		profileValues.put(KEY_XBASS_LEVEL, _item.getXBassLevel());
		profileValues.put(KEY_XBASS_CROSS_FREQ, _item.getXBassCrossFreq());
    	  
		profileValues.put(KEY_SVM_ENABLE, _item.getSVMEnable() ? 1 : 0);
		profileValues.put(KEY_SVM_LEVEL, _item.getSVMLevel());
		profileValues.put(KEY_SVM_MODE, _item.getSVMMode());

		profileValues.put(KEY_DLGPLUS_ENABLE, _item.getDlgPlusEnable() ? 1 : 0);
		profileValues.put(KEY_DLGPLUS_LEVEL, _item.getDlgPlusLevel());

		profileValues.put(KEY_VOICEFX_ENABLE, _item.getVoiceFXEnable() ? 1 : 0);
		profileValues.put(KEY_VOICEFX_PRESET, _item.getVoiceFXPreset());
		
		profileValues.put(KEY_VIP_SVM_ENABLE, _item.getVIPSVMEnable() ? 1 : 0);
		profileValues.put(KEY_VIP_SVM_LEVEL, _item.getVIPSVMLevel());
		
		profileValues.put(KEY_NR_ENABLE, _item.getNREnable() ? 1 : 0);
		profileValues.put(KEY_AEC_ENABLE, _item.getAECEnable() ? 1 : 0);
		profileValues.put(KEY_VOICE_FOCUS_ENABLE, _item.getVoiceFocusEnable() ? 1 : 0);
		profileValues.put(KEY_VOICE_FOCUS_ANGLE, _item.getVoiceFocusAngle());
		
		profileValues.put(KEY_BASS_MGT_ENABLE, _item.getBassMgtEnable() ? 1 : 0);
		profileValues.put(KEY_BASS_MGT_CROSS_FREQ, _item.getBassMgtCrossFreq());
		// This gain setting is a boolean and is stored as a 1 or 0 flag, like the enable columns.
		profileValues.put(KEY_BASS_MGT_GAIN, _item.getBassMgtGain() ? 1 : 0);
		
		profileValues.put(KEY_MICEQ_ENABLE, _item.getMicEQEnable() ? 1 : 0);
		profileValues.put(KEY_MICEQ_PRESET, _item.getMicEQPreset());
		
		profileValues.put(KEY_DOLBYDRC_MODE, _item.getDolbyDRCMode());
		
		profileValues.put(KEY_SPKEQ_ENABLE, _item.getSpkEQEnable() ? 1 : 0);
		profileValues.put(KEY_SPKEQ_PRESET, _item.getSpkEQPreset());
		profileValues.put(KEY_SPKEQ_PREAMP, _item.getSpkEQPreamp());
		profileValues.put(KEY_SPKEQ_BAND0, _item.getSpkEQBand0());
		profileValues.put(KEY_SPKEQ_BAND1, _item.getSpkEQBand1());
		profileValues.put(KEY_SPKEQ_BAND2, _item.getSpkEQBand2());
		profileValues.put(KEY_SPKEQ_BAND3, _item.getSpkEQBand3());
		profileValues.put(KEY_SPKEQ_BAND4, _item.getSpkEQBand4());
		profileValues.put(KEY_SPKEQ_BAND5, _item.getSpkEQBand5());
		profileValues.put(KEY_SPKEQ_BAND6, _item.getSpkEQBand6());
		profileValues.put(KEY_SPKEQ_BAND7, _item.getSpkEQBand7());
		profileValues.put(KEY_SPKEQ_BAND8, _item.getSpkEQBand8());
		profileValues.put(KEY_SPKEQ_BAND9, _item.getSpkEQBand9());
	    
		return profileValues;
	}
	
	// Utility function
    private Cursor getAllUserProfilesCursor() {
    	// Returns every row, of any device and any version, sorted by profileID from highest to
    	// lowest.
    	return db.query(DATABASE_TABLE, new String[] {KEY_ID, KEY_GUID, KEY_AVATAR, KEY_DEVICEID, KEY_NAME, 
    			KEY_VERSION, KEY_SURROUND_ENABLE, KEY_SURROUND_LEVEL, KEY_CRYSTALIZER_ENABLE, KEY_CRYSTALIZER_LEVEL,
    			KEY_XBASS_ENABLE, KEY_XBASS_LEVEL, KEY_XBASS_CROSS_FREQ, KEY_SVM_ENABLE, KEY_SVM_LEVEL, KEY_SVM_MODE,
    			KEY_DLGPLUS_ENABLE, KEY_DLGPLUS_LEVEL, KEY_VOICEFX_ENABLE, KEY_VOICEFX_PRESET, 
    			KEY_VIP_SVM_ENABLE, KEY_VIP_SVM_LEVEL,
    			KEY_NR_ENABLE, KEY_AEC_ENABLE, KEY_VOICE_FOCUS_ENABLE, KEY_VOICE_FOCUS_ANGLE,
    			KEY_BASS_MGT_ENABLE, KEY_BASS_MGT_CROSS_FREQ, KEY_BASS_MGT_GAIN,
    			KEY_MICEQ_ENABLE, KEY_MICEQ_PRESET, KEY_DOLBYDRC_MODE,
    			KEY_SPKEQ_ENABLE, KEY_SPKEQ_PRESET, KEY_SPKEQ_PREAMP, 
    			KEY_SPKEQ_BAND0, KEY_SPKEQ_BAND1, KEY_SPKEQ_BAND2, KEY_SPKEQ_BAND3, KEY_SPKEQ_BAND4, 
    			KEY_SPKEQ_BAND5, KEY_SPKEQ_BAND6, KEY_SPKEQ_BAND7, KEY_SPKEQ_BAND8, KEY_SPKEQ_BAND9}, 
       null, null, null, null, KEY_ID + " DESC");
    }
    
    // Utility function
    private Cursor getDeviceUserProfilesCursor(String _deviceID) {
    	// The device ID is bound as a ? argument, while the version is joined in as text, giving
    	// deviceID=? AND version=2.0.
    	String where = KEY_DEVICEID + "=? AND " + KEY_VERSION + "=" + XML_VERSION;
    	// Because profileID, the primary key, is in the column list, every row is already distinct
    	// and this flag removes nothing.
    	boolean distinct = true; // Retrieve only unique rows.
    	// No ORDER BY is given, so rows come back in whatever order SQLite yields them.
    	// String.valueOf turns a null device ID into the text null, which then matches only rows
    	// whose device column holds that text.
    	return db.query(distinct, DATABASE_TABLE, new String[] {KEY_ID, KEY_GUID, KEY_AVATAR, KEY_DEVICEID, KEY_NAME, 
    			KEY_VERSION, KEY_SURROUND_ENABLE, KEY_SURROUND_LEVEL, KEY_CRYSTALIZER_ENABLE, KEY_CRYSTALIZER_LEVEL,
    			KEY_XBASS_ENABLE, KEY_XBASS_LEVEL, KEY_XBASS_CROSS_FREQ, KEY_SVM_ENABLE, KEY_SVM_LEVEL, KEY_SVM_MODE,
    			KEY_DLGPLUS_ENABLE, KEY_DLGPLUS_LEVEL, KEY_VOICEFX_ENABLE, KEY_VOICEFX_PRESET, 
    			KEY_VIP_SVM_ENABLE, KEY_VIP_SVM_LEVEL,
    			KEY_NR_ENABLE, KEY_AEC_ENABLE, KEY_VOICE_FOCUS_ENABLE, KEY_VOICE_FOCUS_ANGLE,
    			KEY_BASS_MGT_ENABLE, KEY_BASS_MGT_CROSS_FREQ, KEY_BASS_MGT_GAIN,
    			KEY_MICEQ_ENABLE, KEY_MICEQ_PRESET,  KEY_DOLBYDRC_MODE,
    			KEY_SPKEQ_ENABLE, KEY_SPKEQ_PRESET, KEY_SPKEQ_PREAMP, 
    			KEY_SPKEQ_BAND0, KEY_SPKEQ_BAND1, KEY_SPKEQ_BAND2, KEY_SPKEQ_BAND3, KEY_SPKEQ_BAND4, 
    			KEY_SPKEQ_BAND5, KEY_SPKEQ_BAND6, KEY_SPKEQ_BAND7, KEY_SPKEQ_BAND8, KEY_SPKEQ_BAND9},
               where, new String[] {String.valueOf(_deviceID)}, null, null, null, null);
    }
    
    // Utility function
    private Cursor getDeviceUserProfilesByGUIDCursor(String _deviceID, String _guidString) {
    	// Both the device ID and the GUID are bound arguments. If several rows of the same device
    	// and version share a GUID, all of them are returned.
    	String where = KEY_DEVICEID + "=?" + 
    			" AND " + KEY_VERSION + "=" + XML_VERSION + 
    			" AND " + KEY_GUID + "=?";
    	boolean distinct = true; // Retrieve only unique rows.
    	return db.query(distinct, DATABASE_TABLE, new String[] {KEY_ID, KEY_GUID, KEY_AVATAR, KEY_DEVICEID, KEY_NAME, 
    			KEY_VERSION, KEY_SURROUND_ENABLE, KEY_SURROUND_LEVEL, KEY_CRYSTALIZER_ENABLE, KEY_CRYSTALIZER_LEVEL,
    			KEY_XBASS_ENABLE, KEY_XBASS_LEVEL, KEY_XBASS_CROSS_FREQ, KEY_SVM_ENABLE, KEY_SVM_LEVEL, KEY_SVM_MODE,
    			KEY_DLGPLUS_ENABLE, KEY_DLGPLUS_LEVEL, KEY_VOICEFX_ENABLE, KEY_VOICEFX_PRESET, 
    			KEY_VIP_SVM_ENABLE, KEY_VIP_SVM_LEVEL,
    			KEY_NR_ENABLE, KEY_AEC_ENABLE, KEY_VOICE_FOCUS_ENABLE, KEY_VOICE_FOCUS_ANGLE,
    			KEY_BASS_MGT_ENABLE, KEY_BASS_MGT_CROSS_FREQ, KEY_BASS_MGT_GAIN,
    			KEY_MICEQ_ENABLE, KEY_MICEQ_PRESET,  KEY_DOLBYDRC_MODE,
    			KEY_SPKEQ_ENABLE, KEY_SPKEQ_PRESET, KEY_SPKEQ_PREAMP, 
    			KEY_SPKEQ_BAND0, KEY_SPKEQ_BAND1, KEY_SPKEQ_BAND2, KEY_SPKEQ_BAND3, KEY_SPKEQ_BAND4, 
    			KEY_SPKEQ_BAND5, KEY_SPKEQ_BAND6, KEY_SPKEQ_BAND7, KEY_SPKEQ_BAND8, KEY_SPKEQ_BAND9},
               where, new String[] {String.valueOf(_deviceID), String.valueOf(_guidString)}, null, null, null, null);
    }
    
    // Utility function
    private Cursor getDeviceUserProfilesByDetailsCursor(
    		String _deviceID,
    		boolean _surroundEnable, float _surroundLevel, 
    		boolean _crystalizerEnable, float _crystalizerLevel, 
    		boolean _xbassEnable, float _xbassLevel, int _xbassCrossFreq, 
    		boolean _svmEnable, float _svmLevel, int _svmMode,
    		boolean _dlgplusEnable, float _dlgplusLevel, 
    		boolean _voicefxEnable, int _voicefxPreset, 
    		boolean _vipsvmEnable, float _vipsvmLevel, 
    		boolean _nrEnable, boolean _aecEnable, boolean _voicefocusEnable, int _voicefocusAngle, 
    		boolean _bassmgtEnable, int _bassmgtCrossFreq, boolean _bassmgtGain,
    		boolean _miceqEnable, int _miceqPreset, int _dolbydrcMode, 
    		boolean _spkeqEnable, int _spkeqPreset, int _spkeqPreamp,
    		int _spkeqBand0, int _spkeqBand1, int _spkeqBand2, int _spkeqBand3, int _spkeqBand4, 
    		int _spkeqBand5, int _spkeqBand6, int _spkeqBand7, int _spkeqBand8, int _spkeqBand9) {
    	// Every setting except the device ID is joined into the SQL as text. Booleans become 1 or
    	// 0, and floats are widened to double as when stored, so 0.5f gives "surroundLevel=0.5". A row
    	// matches only if each stored column equals that literal exactly.
    	String where = KEY_DEVICEID + "=?" +
    			" AND " + KEY_VERSION + "=" + XML_VERSION +
    			" AND " + KEY_SURROUND_ENABLE + "=" + (_surroundEnable ? 1 : 0) +   
    			" AND " + KEY_SURROUND_LEVEL + "=" + (double)_surroundLevel +
    			" AND " + KEY_CRYSTALIZER_ENABLE + "=" + (_crystalizerEnable ? 1 : 0) +   
    			" AND " + KEY_CRYSTALIZER_LEVEL + "=" + (double)_crystalizerLevel +
    			" AND " + KEY_XBASS_ENABLE + "=" + (_xbassEnable ? 1 : 0) +   
    			" AND " + KEY_XBASS_LEVEL + "=" + (double)_xbassLevel +
    			" AND " + KEY_XBASS_CROSS_FREQ + "=" + _xbassCrossFreq +
    			" AND " + KEY_SVM_ENABLE + "=" + (_svmEnable ? 1 : 0) +   
    			" AND " + KEY_SVM_LEVEL + "=" + (double)_svmLevel +
    			" AND " + KEY_SVM_MODE + "=" + _svmMode +
    			" AND " + KEY_DLGPLUS_ENABLE + "=" + (_dlgplusEnable ? 1 : 0) +    
    			" AND " + KEY_DLGPLUS_LEVEL + "=" + (double)_dlgplusLevel + 
    			" AND " + KEY_VOICEFX_ENABLE + "=" + (_voicefxEnable ? 1 : 0) +   
    			" AND " + KEY_VOICEFX_PRESET + "=" + _voicefxPreset +
    			" AND " + KEY_VIP_SVM_ENABLE + "=" + (_vipsvmEnable ? 1 : 0) +   
    			" AND " + KEY_VIP_SVM_LEVEL + "=" + (double)_vipsvmLevel +
    			" AND " + KEY_NR_ENABLE + "=" + (_nrEnable ? 1 : 0) +   
    			" AND " + KEY_AEC_ENABLE + "=" + (_aecEnable ? 1 : 0) +   
    			" AND " + KEY_VOICE_FOCUS_ENABLE + "=" + (_voicefocusEnable ? 1 : 0) +   
    			" AND " + KEY_VOICE_FOCUS_ANGLE + "=" + _voicefocusAngle +
    			" AND " + KEY_BASS_MGT_ENABLE + "=" + (_bassmgtEnable ? 1 : 0) +   
    			" AND " + KEY_BASS_MGT_CROSS_FREQ + "=" + _bassmgtCrossFreq +
    			" AND " + KEY_BASS_MGT_GAIN + "=" + (_bassmgtGain ? 1 : 0) +  
    			" AND " + KEY_MICEQ_ENABLE + "=" + (_miceqEnable ? 1 : 0) +   
    			" AND " + KEY_MICEQ_PRESET + "=" + _miceqPreset + 
    			" AND " + KEY_DOLBYDRC_MODE + "=" + _dolbydrcMode +
    			" AND " + KEY_SPKEQ_ENABLE + "=" + (_spkeqEnable ? 1 : 0) +   
    			" AND " + KEY_SPKEQ_PRESET + "=" + _spkeqPreset + 
    			" AND " + KEY_SPKEQ_PREAMP+ "=" + _spkeqPreamp +
    			" AND " + KEY_SPKEQ_BAND0 + "=" + _spkeqBand0 + 
    			" AND " + KEY_SPKEQ_BAND1 + "=" + _spkeqBand1 + 
    			" AND " + KEY_SPKEQ_BAND2 + "=" + _spkeqBand2 + 
    			" AND " + KEY_SPKEQ_BAND3 + "=" + _spkeqBand3 +  
    			" AND " + KEY_SPKEQ_BAND4 + "=" + _spkeqBand4 + 
    			" AND " + KEY_SPKEQ_BAND5 + "=" + _spkeqBand5 + 
    			" AND " + KEY_SPKEQ_BAND6 + "=" + _spkeqBand6 +   
    			" AND " + KEY_SPKEQ_BAND7 + "=" + _spkeqBand7 + 
    			" AND " + KEY_SPKEQ_BAND8 + "=" + _spkeqBand8 + 
    			" AND " + KEY_SPKEQ_BAND9 + "=" + _spkeqBand9;
    	boolean distinct = true; // Retrieve only unique rows.
    	// Only the device ID is a bound argument, because the settings are already embedded in the
    	// WHERE text above.
    	return db.query(distinct, DATABASE_TABLE, new String[] {KEY_ID, KEY_GUID, KEY_AVATAR, KEY_DEVICEID, KEY_NAME, 
    			KEY_VERSION, KEY_SURROUND_ENABLE, KEY_SURROUND_LEVEL, KEY_CRYSTALIZER_ENABLE, KEY_CRYSTALIZER_LEVEL,
    			KEY_XBASS_ENABLE, KEY_XBASS_LEVEL, KEY_XBASS_CROSS_FREQ, KEY_SVM_ENABLE, KEY_SVM_LEVEL, KEY_SVM_MODE,
    			KEY_DLGPLUS_ENABLE, KEY_DLGPLUS_LEVEL, KEY_VOICEFX_ENABLE, KEY_VOICEFX_PRESET, 
    			KEY_VIP_SVM_ENABLE, KEY_VIP_SVM_LEVEL,
    			KEY_NR_ENABLE, KEY_AEC_ENABLE, KEY_VOICE_FOCUS_ENABLE, KEY_VOICE_FOCUS_ANGLE,
    			KEY_BASS_MGT_ENABLE, KEY_BASS_MGT_CROSS_FREQ, KEY_BASS_MGT_GAIN,
    			KEY_MICEQ_ENABLE, KEY_MICEQ_PRESET,  KEY_DOLBYDRC_MODE,
    			KEY_SPKEQ_ENABLE, KEY_SPKEQ_PRESET, KEY_SPKEQ_PREAMP, 
    			KEY_SPKEQ_BAND0, KEY_SPKEQ_BAND1, KEY_SPKEQ_BAND2, KEY_SPKEQ_BAND3, KEY_SPKEQ_BAND4, 
    			KEY_SPKEQ_BAND5, KEY_SPKEQ_BAND6, KEY_SPKEQ_BAND7, KEY_SPKEQ_BAND8, KEY_SPKEQ_BAND9},
               where, new String[] {String.valueOf(_deviceID)}, null, null, null, null);
    }
    
    // Utility function
    private Cursor getUserProfileCursor(int _rowIndex) {
    	boolean distinct = true; // Retrieve only unique rows.
	    // Selecting by row ID matches at most one row, since profileID is the primary key, so the
	    // DESC ordering has no effect here.
	    Cursor cursor = db.query(distinct, DATABASE_TABLE, new String[] {
	              KEY_ID, KEY_GUID, KEY_AVATAR, KEY_DEVICEID, KEY_NAME, 
	    			KEY_VERSION, KEY_SURROUND_ENABLE, KEY_SURROUND_LEVEL, KEY_CRYSTALIZER_ENABLE, KEY_CRYSTALIZER_LEVEL,
	    			KEY_XBASS_ENABLE, KEY_XBASS_LEVEL, KEY_XBASS_CROSS_FREQ, KEY_SVM_ENABLE, KEY_SVM_LEVEL, KEY_SVM_MODE,
	    			KEY_DLGPLUS_ENABLE, KEY_DLGPLUS_LEVEL, KEY_VOICEFX_ENABLE, KEY_VOICEFX_PRESET, 
	    			KEY_VIP_SVM_ENABLE, KEY_VIP_SVM_LEVEL,
	    			KEY_NR_ENABLE, KEY_AEC_ENABLE, KEY_VOICE_FOCUS_ENABLE, KEY_VOICE_FOCUS_ANGLE,
	    			KEY_BASS_MGT_ENABLE, KEY_BASS_MGT_CROSS_FREQ, KEY_BASS_MGT_GAIN,
	    			KEY_MICEQ_ENABLE, KEY_MICEQ_PRESET,  KEY_DOLBYDRC_MODE,
	    			KEY_SPKEQ_ENABLE, KEY_SPKEQ_PRESET, KEY_SPKEQ_PREAMP, 
	    			KEY_SPKEQ_BAND0, KEY_SPKEQ_BAND1, KEY_SPKEQ_BAND2, KEY_SPKEQ_BAND3, KEY_SPKEQ_BAND4, 
	    			KEY_SPKEQ_BAND5, KEY_SPKEQ_BAND6, KEY_SPKEQ_BAND7, KEY_SPKEQ_BAND8, KEY_SPKEQ_BAND9},
	              KEY_ID + "=" + _rowIndex, null, null, null, KEY_ID + " DESC", null);
	    // A cursor is returned only when it is positioned on its row, so callers can read columns
	    // without moving it. Otherwise it is closed here, and null tells the caller that no row
	    // exists.
	    if ((cursor.getCount() == 0) || !cursor.moveToFirst()) {
	    	CtUtilityLogger.w(TAG, "No record found for row: " + _rowIndex);
	    	cursor.close();
	    	return null; 
	    }
	    return cursor;
    }
    
    public int getNumUserProfiles() {
    	int count = 0;
    	// Counts rows of every device and version by running the full query and taking its row
    	// count.
    	Cursor cursor = getAllUserProfilesCursor();   
    	if (cursor != null) {
    		count = cursor.getCount();
    		cursor.close();
    	}
		return count;
    }

	//---retrieves a particular user profile---
	public CtUserProfileItem getUserProfile(int _rowIndex) {
    	CtUserProfileItem retItem = null;
    	// A missing row gives a null cursor here, and therefore a null item from this method.
    	Cursor cursor = getUserProfileCursor(_rowIndex);
    	
    	if (cursor != null) {
    		// The cursor is already on its row, so getItemFromCursor reads it without moving it.
    		retItem = getItemFromCursor(cursor);
    		cursor.close();
    	}
		return retItem;
	}

	public ArrayList<CtUserProfileItem> getAllUserProfiles() {
    	Cursor cursor = getAllUserProfilesCursor();    	
    	ArrayList<CtUserProfileItem> listItems = new ArrayList<CtUserProfileItem>();
    	// getCount is checked before moveToFirst, so an empty table gives an empty list, never
    	// null. The do-while reads the first row before each moveToNext.
    	if ((cursor.getCount() != 0) && cursor.moveToFirst()) {     
			do {
				listItems.add(getItemFromCursor(cursor));
			} while (cursor.moveToNext());
    	}
    	// The cursor is closed before the list is returned, so callers receive only the items and
    	// never the cursor.
    	cursor.close();
    	return listItems; 
	}
	
	/**
	 * Returns only rows of the given device stamped with XML_VERSION, built in the same way as
	 * getAllUserProfiles.
	 */
	public ArrayList<CtUserProfileItem> getDeviceUserProfiles(String _deviceID) {
    	Cursor cursor = getDeviceUserProfilesCursor(_deviceID);    	
    	ArrayList<CtUserProfileItem> listItems = new ArrayList<CtUserProfileItem>();
    	if ((cursor.getCount() != 0) && cursor.moveToFirst()) {     
			do {
				listItems.add(getItemFromCursor(cursor));
			} while (cursor.moveToNext());
    	}
    	cursor.close();
    	return listItems; 
	}
	
	/**
	 * Narrows the per-device list to rows with the given GUID. An unknown GUID yields an empty
	 * list.
	 */
	public ArrayList<CtUserProfileItem> getDeviceUserProfilesByGUID(String _deviceID, String _guidString) {
    	Cursor cursor = getDeviceUserProfilesByGUIDCursor(_deviceID, _guidString);    	
    	ArrayList<CtUserProfileItem> listItems = new ArrayList<CtUserProfileItem>();
    	if ((cursor.getCount() != 0) && cursor.moveToFirst()) {     
			do {
				listItems.add(getItemFromCursor(cursor));
			} while (cursor.moveToNext());
    	}
    	cursor.close();
    	return listItems; 
	}
	
	public ArrayList<CtUserProfileItem> getDeviceUserProfilesByDetails(
    		String _deviceID,
    		boolean _surroundEnable, float _surroundLevel, 
    		boolean _crystalizerEnable, float _crystalizerLevel, 
    		boolean _xbassEnable, float _xbassLevel, int _xbassCrossFreq, 
    		boolean _svmEnable, float _svmLevel, int _svmMode,
    		boolean _dlgplusEnable, float _dlgplusLevel, 
    		boolean _voicefxEnable, int _voicefxPreset, 
    		boolean _vipsvmEnable, float _vipsvmLevel, 
    		boolean _nrEnable, boolean _aecEnable, boolean _voicefocusEnable, int _voicefocusAngle, 
    		boolean _bassmgtEnable, int _bassmgtCrossFreq, boolean _bassmgtGain,
    		boolean _miceqEnable, int _miceqPreset, int _dolbydrcMode, 
    		boolean _spkeqEnable, int _spkeqPreset, int _spkeqPreamp,
    		int _spkeqBand0, int _spkeqBand1, int _spkeqBand2, int _spkeqBand3, int _spkeqBand4, 
    		int _spkeqBand5, int _spkeqBand6, int _spkeqBand7, int _spkeqBand8, int _spkeqBand9) {
    	// Returns profiles of the device whose every stored setting equals the matching argument.
    	// The name, avatar and GUID play no part, so more than one item means several profiles
    	// hold identical settings.
    	Cursor cursor = getDeviceUserProfilesByDetailsCursor(
    			_deviceID,
    			_surroundEnable, _surroundLevel, 
    			_crystalizerEnable, _crystalizerLevel, 
    			_xbassEnable, _xbassLevel, _xbassCrossFreq, 
    			_svmEnable, _svmLevel, _svmMode,
    			_dlgplusEnable, _dlgplusLevel, 
    			_voicefxEnable, _voicefxPreset, 
    			_vipsvmEnable, _vipsvmLevel,
    			_nrEnable, _aecEnable, _voicefocusEnable , _voicefocusAngle,
    			_bassmgtEnable, _bassmgtCrossFreq, _bassmgtGain,
    			_miceqEnable, _miceqPreset, _dolbydrcMode,
    			_spkeqEnable, _spkeqPreset, _spkeqPreamp,
    			_spkeqBand0, _spkeqBand1, _spkeqBand2, _spkeqBand3, _spkeqBand4, 
	    		_spkeqBand5, _spkeqBand6, _spkeqBand7, _spkeqBand8, _spkeqBand9);    	
    	ArrayList<CtUserProfileItem> listItems = new ArrayList<CtUserProfileItem>();
    	if ((cursor.getCount() != 0) && cursor.moveToFirst()) {     
			do {
				listItems.add(getItemFromCursor(cursor));
			} while (cursor.moveToNext());
    	}
    	cursor.close();
    	return listItems; 
	}
	
	// Utility function
    private CtUserProfileItem getItemFromCursor(Cursor _cursor) {    	
		// Columns are looked up by name, so the order of the projection does not matter. Every
		// column read here must be in the query's projection, though, or getColumnIndex gives -1
		// and the get call fails. All four cursor methods project the full list.
		int id = _cursor.getInt(_cursor.getColumnIndex(KEY_ID));
		String profileGUID = _cursor.getString(_cursor.getColumnIndex(KEY_GUID));
		String profileAvatar = _cursor.getString(_cursor.getColumnIndex(KEY_AVATAR));
		String profileDeviceID = _cursor.getString(_cursor.getColumnIndex(KEY_DEVICEID));
		String name = _cursor.getString(_cursor.getColumnIndex(KEY_NAME));
		// The version comes from the row itself, so an item built from a row of another version
		// keeps that row's value.
		float version = _cursor.getFloat(_cursor.getColumnIndex(KEY_VERSION));		
    	// A flag is true only for a stored 1. A 0 or any other number reads as false.
    	boolean surroundEnable = (_cursor.getInt(_cursor.getColumnIndex(KEY_SURROUND_ENABLE)) == 1) ? true : false; 
    	// getFloat narrows the stored value back to float, so a level written from a float reads
    	// back as the same float.
    	float surroundLevel = _cursor.getFloat(_cursor.getColumnIndex(KEY_SURROUND_LEVEL));	  	
    	boolean crystalizerEnable = (_cursor.getInt(_cursor.getColumnIndex(KEY_CRYSTALIZER_ENABLE)) == 1) ? true : false; 
    	float crystalizerLevel = _cursor.getFloat(_cursor.getColumnIndex(KEY_CRYSTALIZER_LEVEL));    	
    	boolean xbassEnable = (_cursor.getInt(_cursor.getColumnIndex(KEY_XBASS_ENABLE)) == 1) ? true : false; 
    	float xbassLevel = _cursor.getFloat(_cursor.getColumnIndex(KEY_XBASS_LEVEL));
    	int xbassFreq = _cursor.getInt(_cursor.getColumnIndex(KEY_XBASS_CROSS_FREQ));
    	boolean svmEnable =  (_cursor.getInt(_cursor.getColumnIndex(KEY_SVM_ENABLE)) == 1) ? true : false; 
    	float svmLevel =  _cursor.getFloat(_cursor.getColumnIndex(KEY_SVM_LEVEL));
    	int svmMode =  _cursor.getInt(_cursor.getColumnIndex(KEY_SVM_MODE));
    	boolean dlgplusEnable =  (_cursor.getInt(_cursor.getColumnIndex(KEY_DLGPLUS_ENABLE)) == 1) ? true : false; 
    	float dlgplusLevel =  _cursor.getFloat(_cursor.getColumnIndex(KEY_DLGPLUS_LEVEL));
    	boolean voicefxEnable =  (_cursor.getInt(_cursor.getColumnIndex(KEY_VOICEFX_ENABLE)) == 1) ? true : false; 
    	int voicefxPreset =  _cursor.getInt(_cursor.getColumnIndex(KEY_VOICEFX_PRESET));
    	boolean vipsvmEnable =  (_cursor.getInt(_cursor.getColumnIndex(KEY_VIP_SVM_ENABLE)) == 1) ? true : false; 
    	float vipsvmLevel =  _cursor.getFloat(_cursor.getColumnIndex(KEY_VIP_SVM_LEVEL));
    	boolean nrEnable =  (_cursor.getInt(_cursor.getColumnIndex(KEY_NR_ENABLE)) == 1) ? true : false;
    	boolean aecEnable =  (_cursor.getInt(_cursor.getColumnIndex(KEY_AEC_ENABLE)) == 1) ? true : false;
    	boolean voicefocusEnable =  (_cursor.getInt(_cursor.getColumnIndex(KEY_VOICE_FOCUS_ENABLE)) == 1) ? true : false;
    	int voicefocusAngle =  _cursor.getInt(_cursor.getColumnIndex(KEY_VOICE_FOCUS_ANGLE));
    	boolean bassmgtEnable =  (_cursor.getInt(_cursor.getColumnIndex(KEY_BASS_MGT_ENABLE)) == 1) ? true : false;
    	int bassmgtCrossfreq =  _cursor.getInt(_cursor.getColumnIndex(KEY_BASS_MGT_CROSS_FREQ));
    	boolean bassmgtGain =  (_cursor.getInt(_cursor.getColumnIndex(KEY_BASS_MGT_GAIN)) == 1) ? true : false;
    	boolean miceqEnable =  (_cursor.getInt(_cursor.getColumnIndex(KEY_MICEQ_ENABLE)) == 1) ? true : false;
    	int miceqPreset =  _cursor.getInt(_cursor.getColumnIndex(KEY_MICEQ_PRESET));
    	int dolbydrcMode =  _cursor.getInt(_cursor.getColumnIndex(KEY_DOLBYDRC_MODE));
    	boolean spkeqEnable =  (_cursor.getInt(_cursor.getColumnIndex(KEY_SPKEQ_ENABLE)) == 1) ? true : false;
    	int spkeqPreset =  _cursor.getInt(_cursor.getColumnIndex(KEY_SPKEQ_PRESET));
    	int spkeqPreamp =  _cursor.getInt(_cursor.getColumnIndex(KEY_SPKEQ_PREAMP));
    	int spkeqBand0 =  _cursor.getInt(_cursor.getColumnIndex(KEY_SPKEQ_BAND0));
    	int spkeqBand1 =  _cursor.getInt(_cursor.getColumnIndex(KEY_SPKEQ_BAND1));
    	int spkeqBand2 =  _cursor.getInt(_cursor.getColumnIndex(KEY_SPKEQ_BAND2));
    	int spkeqBand3 =  _cursor.getInt(_cursor.getColumnIndex(KEY_SPKEQ_BAND3));
    	int spkeqBand4 =  _cursor.getInt(_cursor.getColumnIndex(KEY_SPKEQ_BAND4));
    	int spkeqBand5 =  _cursor.getInt(_cursor.getColumnIndex(KEY_SPKEQ_BAND5));
    	int spkeqBand6 =  _cursor.getInt(_cursor.getColumnIndex(KEY_SPKEQ_BAND6));
    	int spkeqBand7 =  _cursor.getInt(_cursor.getColumnIndex(KEY_SPKEQ_BAND7));
    	int spkeqBand8 =  _cursor.getInt(_cursor.getColumnIndex(KEY_SPKEQ_BAND8));
    	int spkeqBand9 =  _cursor.getInt(_cursor.getColumnIndex(KEY_SPKEQ_BAND9));
    	
		// The constructor arguments are positional, so their order must stay in step with the
		// CtUserProfileItem constructor.
		return new CtUserProfileItem(id, profileGUID, profileAvatar, profileDeviceID, 
				name, version,
				surroundEnable, surroundLevel, crystalizerEnable, crystalizerLevel,
				xbassEnable, xbassLevel, xbassFreq, 
				svmEnable, svmLevel, svmMode,
				dlgplusEnable, dlgplusLevel,
				voicefxEnable, voicefxPreset,
				vipsvmEnable, vipsvmLevel,
				nrEnable, aecEnable, voicefocusEnable, voicefocusAngle,
				bassmgtEnable, bassmgtCrossfreq, bassmgtGain,
				miceqEnable, miceqPreset, dolbydrcMode,
				spkeqEnable, spkeqPreset, spkeqPreamp,
				spkeqBand0, spkeqBand1, spkeqBand2, spkeqBand3, spkeqBand4, 
				spkeqBand5, spkeqBand6, spkeqBand7, spkeqBand8, spkeqBand9);
    }

    /**
     * Static nested helper that owns the schema. It holds no reference to the adapter and is
     * reached only through dbHelper.
     */
    private static class CtUserProfilesDBOpenHelper extends SQLiteOpenHelper {
    	/**
    	 * Builds the CREATE TABLE text from the same key constants used for reads and writes.
    	 * profileID, declared INTEGER PRIMARY KEY, is the SQLite row ID, and the four TEXT columns
    	 * are NOT NULL, so inserting an item with any of them null fails.
    	 */
    	private static final String DATABASE_CREATE =   
				"CREATE TABLE " + DATABASE_TABLE + " (" +  
    							KEY_ID + " INTEGER PRIMARY KEY, " +
    							KEY_GUID + " TEXT NOT NULL, " + 
    							KEY_AVATAR + " TEXT NOT NULL, " + 
    							KEY_DEVICEID + " TEXT NOT NULL, " + 
    							KEY_NAME + " TEXT NOT NULL, " + 
    							KEY_VERSION + " FLOAT, " +
    							KEY_SURROUND_ENABLE + " INTEGER, " +
    							KEY_SURROUND_LEVEL + " FLOAT, " +
    							
    							KEY_CRYSTALIZER_ENABLE + " INTEGER, " +
    							KEY_CRYSTALIZER_LEVEL + " FLOAT, " +
    							
    							KEY_XBASS_ENABLE + " INTEGER, " +
    							KEY_XBASS_LEVEL + " FLOAT, " +
    							KEY_XBASS_CROSS_FREQ + " INTEGER, " +
    							
    							KEY_SVM_ENABLE + " INTEGER, " +
    							KEY_SVM_LEVEL + " FLOAT, " +
    							KEY_SVM_MODE + " INTEGER, " +
    							
    							KEY_DLGPLUS_ENABLE + " INTEGER, " + 
    							KEY_DLGPLUS_LEVEL + " FLOAT, " +
    							
    							KEY_VOICEFX_ENABLE + " INTEGER, " +
    							KEY_VOICEFX_PRESET + " INTEGER, " +
    							
    							KEY_VIP_SVM_ENABLE + " INTEGER, " + 
    							KEY_VIP_SVM_LEVEL + " FLOAT, " +
    							
    							KEY_NR_ENABLE + " INTEGER, " + 
    							KEY_AEC_ENABLE + " INTEGER, " + 
    							KEY_VOICE_FOCUS_ENABLE + " INTEGER, " + 
    							KEY_VOICE_FOCUS_ANGLE + " INTEGER, " + 
    							
    							KEY_BASS_MGT_ENABLE + " INTEGER, " + 
    							KEY_BASS_MGT_CROSS_FREQ + " INTEGER, " + 
    							KEY_BASS_MGT_GAIN + " INTEGER, " + 
    							
    							KEY_MICEQ_ENABLE + " INTEGER, " + 
    							KEY_MICEQ_PRESET + " INTEGER, " + 
    							
    							KEY_DOLBYDRC_MODE + " INTEGER, " + 
    							
    							KEY_SPKEQ_ENABLE + " INTEGER, " + 
    							KEY_SPKEQ_PRESET + " INTEGER, " + 
    							KEY_SPKEQ_PREAMP + " INTEGER, " + 
    							KEY_SPKEQ_BAND0 + " INTEGER, " + 
    							KEY_SPKEQ_BAND1 + " INTEGER, " + 
    							KEY_SPKEQ_BAND2 + " INTEGER, " + 
    							KEY_SPKEQ_BAND3 + " INTEGER, " + 
    							KEY_SPKEQ_BAND4 + " INTEGER, " + 
    							KEY_SPKEQ_BAND5 + " INTEGER, " + 
    							KEY_SPKEQ_BAND6 + " INTEGER, " + 
    							KEY_SPKEQ_BAND7 + " INTEGER, " + 
    							KEY_SPKEQ_BAND8 + " INTEGER, " + 
    							KEY_SPKEQ_BAND9 + " INTEGER " + 
    							
    							");";

    	public CtUserProfilesDBOpenHelper(Context context, String dbName, 
    			SQLiteDatabase.CursorFactory factory, int version) {
    		// Passing the version lets SQLiteOpenHelper compare it with the version recorded in
    		// the file and choose between onCreate and onUpgrade.
    		super(context, dbName, factory, version);  
    	}

    	@Override  
    	public void onCreate(SQLiteDatabase db) { 
    		// Runs only when the file has no recorded version, that is, on the first open. Later
    		// edits to DATABASE_CREATE reach existing files only through onUpgrade.
    		db.execSQL(DATABASE_CREATE); 
    	}
    	
    	@Override  
    	public void onUpgrade(SQLiteDatabase db, int oldVersion,   
    	int newVersion) {  
    		CtUtilityLogger.w(TAG, "Upgrading from version " +   
    		oldVersion + " to " + newVersion +  
    		", which will destroy all old data");  

    		// Drop the table
    		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);   

    		// Re-create it
    		onCreate(db);  
    	}
    }
}
