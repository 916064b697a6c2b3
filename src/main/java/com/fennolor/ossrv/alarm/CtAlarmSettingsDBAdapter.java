package com.fennolor.ossrv.alarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.ArrayList;

/**
 * Database adapter class to handle the SQL transactions.
 * It is a wrapper class calling Android Contents.
 * @ingroup alarm
 */
public class CtAlarmSettingsDBAdapter {

	/* Database's public Keys */
	public static final String KEY_ID = "alarmId";
	public static final String KEY_INTERVAL = "interval";
	public static final String KEY_INTENT = "intent";
	public static final String KEY_TYPE = "type";
	public static final String KEY_TRIGGER_TIME = "triggerTime";
	public static final String KEY_WAKEUP_ON_TRIGGER = "wakeupOnTrigger";
	public static final String KEY_RESCHEDULE_ON_REBOOT = "rescheduleOnReboot";
	
	/* DataBases properties*/
	
	private static final String DATABASE_NAME = "CtAlarmSettings.db";
	private static final String DATABASE_TABLE = "alarmSettings";
	private static final int DATABASE_VERSION = 1;
	
	private static final String TAG = "CtAlarmSettingsDBAdapter";

	/**
	 * This class extends SQLiteOpenHelper
	 * Used to help SQLite framework to manage the database and tables 
	 * e.g. Version, Update, Create ...
	 * @ingroup alarm
	 */
	private static class CtAlarmSettingsDBOpenHelper extends SQLiteOpenHelper {

		/**
		 * SQL statement to create most of the columns
		 */
		private static final String DATABASE_CREATE =
			"create table " + DATABASE_TABLE + " (" 
				+ KEY_ID + " integer primary key, " 
				+ KEY_TRIGGER_TIME + " long, " 
				+ KEY_INTENT + " text not null, "
				+ KEY_TYPE + " integer, "
				+ KEY_INTERVAL + " long, "
				+ KEY_WAKEUP_ON_TRIGGER + " integer, "
				+ KEY_RESCHEDULE_ON_REBOOT + " integer);";

		public CtAlarmSettingsDBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		/* 
		 * (non-Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
		 */
		@Override
		public void onCreate(SQLiteDatabase _db) {
			_db.execSQL(DATABASE_CREATE);			
		}

		/* 
		 * (non-Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
		 */
		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
			// Logs upgrade
			CtUtilityLogger.w(TAG, "Upgrading from version " + _oldVersion + " to " + _newVersion + ", which will destroy all old data");
			// Clears the actual table
			_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			// Re-creates the real table
			onCreate(_db);
		}
	}
	
	private SQLiteDatabase db;
	private final Context context; 
	private CtAlarmSettingsDBOpenHelper dbHelper;
	/**
	 * Open nesting depth; the database is closed only when the last open is matched by close.
	 */
	private int mCount = 0;
	
	/**
	 * Constructor for the database adapter. It initialise the DB environement
	 * @param _context Application's context
	 */
	public CtAlarmSettingsDBAdapter(Context _context) { 
		this.context = _context;
		dbHelper = new CtAlarmSettingsDBOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION); 
	}

	/**
	 * Close the opened database.
	 */
	public void close() {
		// Every close must pair with an earlier open, or the count goes below zero and the
		// database is never closed.
		mCount--; 
		if (mCount == 0) {
			db.close();
		}
	}

	/**
	 * Open the database.
	 * @throws SQLiteException	If there is error open the database.
	 */
	public void open() throws SQLiteException { 
		mCount++;
		try { 
			db = dbHelper.getWritableDatabase(); 
		} 
		catch (SQLiteException ex) { 
			// Falls back to a read-only database when a writable one cannot be opened; writes then
			// fail.
			db = dbHelper.getReadableDatabase(); 
		} 
	}
	
	/**
	 * Insert an alarm item to database.
	 * @param alarmItem The alarm item to be inserted
	 * @return The row ID of newly inserted alarm setting.
	 * 		   The row ID will be used as the alarm ID.
	 */
	public int insertAlarm(CtAlarmSettingItem alarmItem){
		ContentValues initialValues = getContentValueFromItem(alarmItem);
		// SQLite returns the new row ID as a long, or -1 on failure; the cast to int assumes IDs
		// stay within int range.
		return (int)db.insert(DATABASE_TABLE, null, initialValues);
	}
	
	/**
	 * Remove an alarm with the specified alarm ID.
	 * @param rowID The alarm ID to be removed as integer.
	 * @return True if the alarm is successful removed from database. False if the alarm is not present.
	 */
	public boolean removeAlarm(int rowID){
		// True if at least one row was deleted.
		return db.delete(DATABASE_TABLE, KEY_ID + "=" + rowID, null) > 0;
	}
	
	/**
	 * Update an existing alarm item with a replacement alarm item for the given alarm ID.
	 * @param rowID The alarm ID to be updated.
	 * @param alarmItem The replacement alarm item.
	 * @return True if the alarm was updated.
	 */
	public boolean updateAlarm(int rowID, CtAlarmSettingItem alarmItem){
		ContentValues updateValues = getContentValueFromItem(alarmItem);
		return db.update(DATABASE_TABLE, updateValues, KEY_ID + "=" + rowID, null) > 0;
	}
	
	/**
	 * Helper method to get a alarm item to content value format.
	 * @param alarmItem - The alarm item to be converted
	 * @return The content value for further processing with database.
	 */
	private ContentValues getContentValueFromItem(CtAlarmSettingItem alarmItem){
		// The ID is not included, so inserts let SQLite assign a new row ID and updates keep the
		// existing one.
		ContentValues values = new ContentValues();
		
		values.put(KEY_TRIGGER_TIME, alarmItem.getTriggerTime());
		values.put(KEY_INTENT, alarmItem.getIntent());
		values.put(KEY_TYPE, alarmItem.getType());
		values.put(KEY_INTERVAL, alarmItem.getInterval());
		values.put(KEY_WAKEUP_ON_TRIGGER, alarmItem.isWakeupOnTrigger()?1:0);
		values.put(KEY_RESCHEDULE_ON_REBOOT, alarmItem.isRescheduleOnReboot()?1:0);
		return values;
	}
	
	/**
	 * Helper method to get an alarm item from a given cursor.
	 * @param cursor	The cursor which contains an alarm item.
	 * @return The alarm item
	 */
	private CtAlarmSettingItem getItemFromCursor(Cursor cursor){
		return new CtAlarmSettingItem(cursor.getInt(cursor.getColumnIndex(KEY_ID)), 
									  cursor.getLong(cursor.getColumnIndex(KEY_TRIGGER_TIME)), 
									  cursor.getString(cursor.getColumnIndex(KEY_INTENT)), 
									  cursor.getInt(cursor.getColumnIndex(KEY_TYPE)), 
									  cursor.getLong(cursor.getColumnIndex(KEY_INTERVAL)), 
									  cursor.getInt(cursor.getColumnIndex(KEY_WAKEUP_ON_TRIGGER)) == 1, 
									  cursor.getInt(cursor.getColumnIndex(KEY_RESCHEDULE_ON_REBOOT)) == 1);
	}
	
	
	/**
	 * Return a Cursor over all Alarms Item.
	 * Used to avoid object creating where possible and managed the
	 * queries by using directly the cursor to adjust the selection.
	 * @return Cursor over all alarm items
	 * 
	 */
	private Cursor getAllAlarmItemCursor() { 
		// Newest alarms first, since higher row IDs come later.
		return db.query(DATABASE_TABLE, new String[] { KEY_ID, KEY_TRIGGER_TIME, KEY_INTENT, KEY_TYPE, KEY_INTERVAL, KEY_WAKEUP_ON_TRIGGER, KEY_RESCHEDULE_ON_REBOOT}, null, null, null, null, KEY_ID + " DESC");
	}
	
	/**
	 * Set the cursor over an Alarm Item with the given 'rowID' 
	 * @param rowID ID of the record to read
	 * @return The cursor pointing on the specified alarm item, null if not found.
	 */
	private Cursor setCursorToAlarmItem(int rowID){
		Cursor cursor = db.query(true, DATABASE_TABLE, new String[] { KEY_ID, KEY_TRIGGER_TIME, KEY_INTENT, KEY_TYPE, KEY_INTERVAL, KEY_WAKEUP_ON_TRIGGER, KEY_RESCHEDULE_ON_REBOOT}, KEY_ID + "=" + rowID, null, null, null, KEY_ID + " DESC", null); 		
		// Null for a missing row, so callers only check for null and need no cursor handling.
		if((cursor.getCount() == 0) || !cursor.moveToFirst()) { 
			CtUtilityLogger.w(TAG, "No alarm item found for row: " + rowID); 
			cursor.close();
			return null; 
		} 
		return cursor; 
	}
	
	/**
	 * Get the number of Alarm Items.
	 * @return Number of alarm items
	 */
	public int getNumAlarmItem(){
		Cursor cursor = getAllAlarmItemCursor();
		int count = 0;
		if (cursor != null){
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	
	/**
	 * Get the AlarmItem with the given row ID.
	 * @param rowID ID of the record to read
	 * @return The address of the alarm item, null if not found
	 */
	public CtAlarmSettingItem getAlarmItem(int rowID) { 
		Cursor cursor = setCursorToAlarmItem(rowID);
		CtAlarmSettingItem item = null;
		if (cursor != null){
			item = getItemFromCursor(cursor);
			cursor.close();
		}
		return item;
	}

	
	/**
	 * Return a list of AlarmItems.
	 * @return The list of alarm items, empty if none found.
	 */
	public ArrayList<CtAlarmSettingItem> getAllAlarmItem() {
		// Returns an empty list, never null, when the table has no rows.
		Cursor cursor = db.query(DATABASE_TABLE, new String[] { KEY_ID, KEY_TRIGGER_TIME, KEY_INTENT, KEY_TYPE, KEY_INTERVAL, KEY_WAKEUP_ON_TRIGGER, KEY_RESCHEDULE_ON_REBOOT}, null, null, null, null, KEY_ID + " DESC");
		ArrayList<CtAlarmSettingItem> items = new ArrayList<CtAlarmSettingItem>();
		
		if((cursor.getCount() != 0) && cursor.moveToFirst()) {
			do{
				items.add(getItemFromCursor(cursor));
			}while (cursor.moveToNext());
		}
		cursor.close();
		
		return items;
	}	
}
