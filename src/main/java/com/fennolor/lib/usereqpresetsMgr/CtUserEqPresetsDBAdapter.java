package com.fennolor.lib.usereqpresetsMgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.ArrayList;

/**
 * 
 * @see com.fennolor.lib.usereqpresetsMgr.CtUserEqPresetsManager Class
 * @exclude
 */
public class CtUserEqPresetsDBAdapter {

    public static final String KEY_ID = "presetId";
    public static final String KEY_DEVICEID = "deviceId";
    public static final String KEY_NAME = "presetName";
    public static final String KEY_PREAMP = "preamp";
    public static final String KEY_BAND0 = "band0";
    public static final String KEY_BAND1 = "band1";
    public static final String KEY_BAND2 = "band2";
    public static final String KEY_BAND3 = "band3";
    public static final String KEY_BAND4 = "band4";
    public static final String KEY_BAND5 = "band5";
    public static final String KEY_BAND6 = "band6";
    public static final String KEY_BAND7 = "band7";
    public static final String KEY_BAND8 = "band8";
    public static final String KEY_BAND9 = "band9";

    private static final String DATABASE_NAME = "CtUserEqPresets.db";
    private static final String DATABASE_TABLE = "userEqPresets";
    private static final int DATABASE_VERSION = 1;
    /**
     * Counts open() calls not yet matched by close(); the handle is closed only when the count
     * returns to zero, so nested open/close pairs share one connection.
     */
    private int mOpenCount = 0;

    private final Context context;

    private CtUserEqPresetsDBOpenHelper dbHelper;
    private SQLiteDatabase			    db;

    /**
     * Constructor for the class
     * @param context Application context
     */
    public CtUserEqPresetsDBAdapter(Context context)
    {
        this.context = context;
         dbHelper= new CtUserEqPresetsDBOpenHelper(this.context, DATABASE_NAME, null,
                DATABASE_VERSION);
    }

    /**
     * Close the database
     */
    public void close()
    {		
        // Closes the handle only on the transition to zero, so an inner close() leaves it usable
        // for an outer caller.
        if(--mOpenCount==0)
            db.close();
    }

    /**
     * Open the database
     */
    public void open() throws SQLiteException
    {	
        // Incremented before the open attempt, so a failed open still counts and must be matched
        // by a close() for the count to return to zero.
        mOpenCount++;
        try {
            // Falls back to a read-only handle if the writable one cannot be opened; inserts,
            // updates and deletes on that handle will then throw.
            db = dbHelper.getWritableDatabase();	
        } catch (SQLiteException ex) {
            db = dbHelper.getReadableDatabase();
        }
    }

    /**
     * Add new preset
     * @param item User EQ preset item to be added
     * @return	Returns row number of the newly inserted row, or -1 if an error occurred
     */
    public int insertPreset(CtUserEqPresetItem item)
    {
        // Create a new row of values to insert
    	CtUtilityLogger.i(this.getClass().getName(),"Adding preset");
        // The preset ID is not put into the values, so SQLite assigns it through the INTEGER
        // PRIMARY KEY column.
        ContentValues contentValues = getContentValueFromPresetItem(item);
        // Insert the row
        return ((int)db.insert(DATABASE_TABLE, null, contentValues));
    }

    /**
     * Remove existing preset
     * @param presetID ID of the preset to be removed
     * @return Returns true if the row was successfully deleted, false otherwise
     */
    public boolean removePreset(int presetID)
    {		
    	CtUtilityLogger.i(this.getClass().getName(),"Deleting preset ID : " + presetID);
        // The ID is an int concatenated into the WHERE clause; a missing ID deletes nothing and
        // returns false.
        return (db.delete(DATABASE_TABLE, KEY_ID + "=" + presetID, null)>0)? true : false;
    }

    /**
     * Update existing preset
     * @param presetID ID of the preset to be updated
     * @param item New user EQ preset item
     * @return	Returns true if the row was successfully updated, false otherwise
     */
    public boolean updatePreset(int presetID, CtUserEqPresetItem item)
    {	
    	CtUtilityLogger.i(this.getClass().getName(),"Updating preset ID : " + presetID);
        // Create row's data:
        ContentValues contentValues = getContentValueFromPresetItem(item);
        // Update the row in the table
        return (db.update(DATABASE_TABLE, contentValues, KEY_ID + "=" + presetID, null)>0)? true : false;
    }

    /**
     * Create content values for preset item
     * @param item User EQ preset item
     * @return content value for the preset item
     */
    private ContentValues getContentValueFromPresetItem(CtUserEqPresetItem item)
    {
        // Holds every column except presetId; the name and device ID columns are NOT NULL, so a
        // null from either getter makes the insert or update fail.
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_DEVICEID, item.getDeviceID());
        contentValues.put(KEY_NAME, item.getPresetName());
        contentValues.put(KEY_PREAMP, item.getPreamp());	
        contentValues.put(KEY_BAND0, item.getBand0());
        contentValues.put(KEY_BAND1, item.getBand1());
        contentValues.put(KEY_BAND2, item.getBand2());
        contentValues.put(KEY_BAND3, item.getBand3());
        contentValues.put(KEY_BAND4, item.getBand4());
        contentValues.put(KEY_BAND5, item.getBand5());
        contentValues.put(KEY_BAND6, item.getBand6());
        contentValues.put(KEY_BAND7, item.getBand7());
        contentValues.put(KEY_BAND8, item.getBand8());
        contentValues.put(KEY_BAND9, item.getBand9());
        return contentValues;
    }

    /**
     * Gets a cursor to all presets entries stored inside database
     * @return	Cursor to all presets entries
     */
    private Cursor getAllPresetsCursor()
    {
        // Rows come back newest ID first, so getAllPresets lists the most recently inserted
        // presets at the front.
        return db.query(DATABASE_TABLE, new String[] { KEY_ID, KEY_DEVICEID, KEY_NAME, KEY_PREAMP, KEY_BAND0, KEY_BAND1, KEY_BAND2, KEY_BAND3, KEY_BAND4, KEY_BAND5, KEY_BAND6, KEY_BAND7, KEY_BAND8, KEY_BAND9 }
        , 	
        null, 
        null, 
        null, 
        null, 
        KEY_ID + " DESC");
    }

    /**
     * Returns every preset stored under one device ID, in no specified order; the ID is bound as a
     * parameter rather than spliced into the SQL.
     */
    private Cursor getDevicePresetsCursor(String deviceId)
    {
        // Distinct query; since presetId is unique and selected, no rows are merged.
        return db.query(true, DATABASE_TABLE, new String[] { KEY_ID, KEY_DEVICEID, KEY_NAME, KEY_PREAMP, KEY_BAND0, KEY_BAND1, KEY_BAND2, KEY_BAND3, KEY_BAND4, KEY_BAND5, KEY_BAND6, KEY_BAND7, KEY_BAND8, KEY_BAND9 }
        , 	
        KEY_DEVICEID + "=?",
        new String[] { String.valueOf(deviceId) }, 
        null, 
        null, 
        null, 
        null);
    }

    /**
     * Matches presets of one device whose preamp and all ten bands equal the given values exactly,
     * so presets that differ in any single band are left out.
     */
    private Cursor getDevicePresetsByEqBandsCursor(String deviceId,int preamp,int band0,int band1,int band2,int band3,int band4,int band5,int band6,int band7,int band8,int band9)
    {
        // Only the device ID is bound; the int levels are written into the SQL text, which is
        // possible because they can only be numbers.
        return db.query(true, DATABASE_TABLE, new String[] { KEY_ID, KEY_DEVICEID, KEY_NAME, KEY_PREAMP, KEY_BAND0, KEY_BAND1, KEY_BAND2, KEY_BAND3, KEY_BAND4, KEY_BAND5, KEY_BAND6, KEY_BAND7, KEY_BAND8, KEY_BAND9 }
        , 	
        KEY_DEVICEID + "=? AND "	
        +KEY_PREAMP + "=" + preamp + " AND "			
        +KEY_BAND0 + "=" + band0 + " AND " 
        +KEY_BAND1 + "=" + band1 + " AND " 
        +KEY_BAND2 + "=" + band2 + " AND " 
        +KEY_BAND3 + "=" + band3 + " AND " 
        +KEY_BAND4 + "=" + band4 + " AND " 
        +KEY_BAND5 + "=" + band5 + " AND " 
        +KEY_BAND6 + "=" + band6 + " AND " 
        +KEY_BAND7 + "=" + band7 + " AND " 
        +KEY_BAND8 + "=" + band8 + " AND " 
        +KEY_BAND9 + "=" + band9
        ,
        new String[] { String.valueOf(deviceId) }, 
        null, 
        null, 
        null, 
        null);
    }

    /**
     * Gets cursor to specific preset entry stored inside database
     * @param rowIndex	ID of the preset
     * @return	Cursor to specific preset entry, or null if none found
     */
    private Cursor getPresetCursor(int rowIndex)
    {
        Cursor cursor =
        db.query(true, 
            	 DATABASE_TABLE, 
                 new String[] { KEY_ID, KEY_DEVICEID, KEY_NAME, KEY_PREAMP, KEY_BAND0, KEY_BAND1, KEY_BAND2, KEY_BAND3, KEY_BAND4, KEY_BAND5, KEY_BAND6, KEY_BAND7, KEY_BAND8, KEY_BAND9 } 
                 ,	
                 KEY_ID + "=" + rowIndex, 
                 null, 
                 null, 
                 null, 
                 KEY_ID + " DESC", 
                 null);
        // On no match the cursor is closed here and null returned, so callers must check for null
        // and need not close anything.
        if ((cursor.getCount() == 0) || !cursor.moveToFirst()) {
        		CtUtilityLogger.w(this.getClass().getName(),"No record found for row: "+ rowIndex);
                cursor.close();
                return null;
        }
        
        // Returned already on its first row, ready for getItemFromCursor.
        return cursor;
    }

    /**
     * Gets number of presets entries stored inside database
     * @return number of recorded entries
     */
    public int getNumPresets(){
        // Loads every row just to count them; the cursor is closed before returning.
        Cursor mCursor = getAllPresetsCursor();
        if(mCursor != null) {
            int num = mCursor.getCount();
            mCursor.close();
            return num;
        }
        return 0;
    }

    /**
     * Gets a specific preset entry stored inside the database
     * @param presetID ID of the entry
     * @return User EQ preset item. If none found, returns null
     */
    public CtUserEqPresetItem getPreset(int presetID)
    {
        CtUserEqPresetItem item =null;

        Cursor cursor = getPresetCursor(presetID);
        if(null != cursor){
            item = getItemFromCursor(cursor);
            cursor.close();
        }

        return item;
    }

    /**
     * Gets all presets entries stored inside database
     * @return all preset entries
     */
    public ArrayList<CtUserEqPresetItem> getAllPresets()
    {
        Cursor cursor = this.getAllPresetsCursor();
        ArrayList<CtUserEqPresetItem> allPresetsList = new ArrayList<CtUserEqPresetItem>();
        // An empty table yields an empty list, never null.
        if ((cursor.getCount() != 0) && cursor.moveToFirst()) {
            do {
		        allPresetsList.add(getItemFromCursor(cursor));
		      } while (cursor.moveToNext());
        }
        cursor.close();

        return allPresetsList;
    }

    /**
     * Gets all presets entries of a specific device stored inside database
     * @param deviceID ID of the device to be searched for
     * @return all the preset entries for the device
     */
    public ArrayList<CtUserEqPresetItem> getDevicePresets(String deviceID){
        Cursor cursor = this.getDevicePresetsCursor(deviceID);
        ArrayList<CtUserEqPresetItem> devicePresetsList = new ArrayList<CtUserEqPresetItem>();
        // An unknown device yields an empty list, never null.
        if ((cursor.getCount() != 0) && cursor.moveToFirst()) {
            do {
		        devicePresetsList.add(getItemFromCursor(cursor));
		      } while (cursor.moveToNext());
        }
        cursor.close();

        return devicePresetsList;
    }

    /**
     * Gets all presets entries of a specific device by a specific EQ settings
     * @param deviceID ID of the device to be searched for
     * @param parameters list of EQ settings to be searched for
     * @return all the preset entries by the specified EQ settings
     */
    public ArrayList<CtUserEqPresetItem> getDevicePresetsByEqBands(String deviceID,int preamp, int band0, int band1, int band2, int band3, int band4, int band5, int band6, int band7, int band8, int band9){
        Cursor cursor = this.getDevicePresetsByEqBandsCursor(deviceID,preamp, band0, band1, band2, band3, band4, band5, band6, band7, band8, band9);
        ArrayList<CtUserEqPresetItem> devicePresetsList = new ArrayList<CtUserEqPresetItem>();
        if ((cursor.getCount() != 0) && cursor.moveToFirst()) {
            do {
		        devicePresetsList.add(getItemFromCursor(cursor));
		      } while (cursor.moveToNext());
        }
        cursor.close();

        return devicePresetsList;
    }

    /**
     * Gets the entry in database at the specified cursor
     * @param cursor Cursor to data to be copied
     * @return User EQ preset item created based on data from cursor
     */
    private CtUserEqPresetItem getItemFromCursor(Cursor cursor)
    {
        // Reads by column name, so it works for any cursor that selects all fourteen columns
        // whatever their order.
        CtUserEqPresetItem item = null;
        int id=cursor.getInt(cursor.getColumnIndex(KEY_ID));
        String deviceId=cursor.getString(cursor.getColumnIndex(KEY_DEVICEID));
        String presetName=cursor.getString(cursor.getColumnIndex(KEY_NAME));
        int preamp=cursor.getInt(cursor.getColumnIndex(KEY_PREAMP));
        int band0=cursor.getInt(cursor.getColumnIndex(KEY_BAND0));
        int band1=cursor.getInt(cursor.getColumnIndex(KEY_BAND1));
        int band2=cursor.getInt(cursor.getColumnIndex(KEY_BAND2));
        int band3=cursor.getInt(cursor.getColumnIndex(KEY_BAND3));
        int band4=cursor.getInt(cursor.getColumnIndex(KEY_BAND4));
        int band5=cursor.getInt(cursor.getColumnIndex(KEY_BAND5));
        int band6=cursor.getInt(cursor.getColumnIndex(KEY_BAND6));
        int band7=cursor.getInt(cursor.getColumnIndex(KEY_BAND7));
        int band8=cursor.getInt(cursor.getColumnIndex(KEY_BAND8));
        int band9=cursor.getInt(cursor.getColumnIndex(KEY_BAND9));
        
        item = new CtUserEqPresetItem(id, deviceId, presetName, preamp, band0, band1, band2, band3, band4, band5, band6, band7, band8, band9);
        
        return item;
    }

    /**
     * 
     * Internal class for accessing database
     *
     */
    private static class CtUserEqPresetsDBOpenHelper extends SQLiteOpenHelper
    {	
        // SQL Statement to create a new database.
        private static final String DATABASE_CREATE = "CREATE TABLE " + DATABASE_TABLE + " ("+ KEY_ID + " INTEGER PRIMARY KEY"
        + ", " + KEY_DEVICEID + " TEXT NOT NULL"
        + ", " + KEY_NAME + " TEXT NOT NULL"
        + ", " + KEY_PREAMP + " INTEGER"
        + ", " + KEY_BAND0 + " INTEGER"
        + ", " + KEY_BAND1 + " INTEGER"
        + ", " + KEY_BAND2 + " INTEGER"
        + ", " + KEY_BAND3 + " INTEGER"
        + ", " + KEY_BAND4 + " INTEGER"
        + ", " + KEY_BAND5 + " INTEGER"
        + ", " + KEY_BAND6 + " INTEGER"
        + ", " + KEY_BAND7 + " INTEGER"
        + ", " + KEY_BAND8 + " INTEGER"
        + ", " + KEY_BAND9 + " INTEGER"
        + " );";

        /**
         * Constructor class
         * @param context Application context
         * @param name name of the database
         * @param factory cursor factory
         * @param version version of the database
         */
        public CtUserEqPresetsDBOpenHelper(Context context, String name,
        		SQLiteDatabase.CursorFactory factory, int version) 
        {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file does not yet exist.
            db.execSQL(DATABASE_CREATE);
        }

        /**
         * Any version change drops the table and all saved presets before recreating it empty.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Log the version upgrade.
        	CtUtilityLogger.w(this.getClass().getName(),"Upgrading from version " +
                    oldVersion + " to " +
                    newVersion + ", which will destroy all old data");

            // The simplest case is to drop the old table and create a new one.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            // Create a new one.
            onCreate(db);
        }
    }
}
