/*
 * Stores alarm-clock settings in one SQLite table, one row per alarm, turning each
 * CtAlarmClockSettingItem into a row through getContentValueFromItem and back through
 * getItemFromCursor. Callers must call open() before any instance query or write, and pair each
 * open() with a close(); a counter lets several users share the helper until the last close.
 * Lookups by row id, trigger ID, snooze ID, BT wake ID or timeout ID each go through a cursor
 * helper that yields null when nothing matches, and the public getter converts that row into an
 * item. The nested open helper creates the table and, on upgrade, either migrates version 5 to 6
 * in place or drops and recreates the table.
 */
package com.fennolor.logic.alarmClock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.ArrayList;

class CtAlarmClockDBAdapter
{
    private static final int DATABASE_VERSION_1_02  = 5;
    private static final int DATABASE_VERSION_1_04  = 6;
    /**
     * Raising this above 6 sends every upgrade into the drop-and-recreate branch, because only the
     * step from 5 to 6 is migrated in place.
     */
    private static final int DATABASE_VERSION       = DATABASE_VERSION_1_04;

    // Database table
    private static final String DATABASE_TABLE = "alarmClockSetting";
    private static final String DATABASE_NAME = "CtAlarmClockSetting.db";
    private static final String TAG = "CtAlarmClockDBAdapter";

    // Table entries name
    private static final String KEY_ID = "alarmSettingId";
    private static final String KEY_ENABLED = "alarmEnabled";
    private static final String KEY_NAME = "alarmName";
    private static final String KEY_MODE = "alarmMode";
    private static final String KEY_BTDEV_MAC_ADDR = "btDevMacAddr";
    private static final String KEY_BTDEV_NAME = "btDevName";
    private static final String KEY_BT_WAKE_ID = "btWakeID";
    private static final String KEY_VOLUME = "alarmVolume";
    private static final String KEY_DURATION = "alarmDuration";
    private static final String KEY_TONE = "alarmTone";
    private static final String KEY_ALARM_TYPE = "alarmType";
    private static final String KEY_SNOOZE_ID = "snoozeID";
    private static final String KEY_SNOOZE_ENABLED = "snoozeEnabled";
    private static final String KEY_SNOOZE_DURATION = "snoozeDuration";
    private static final String KEY_SNOOZE_MAX = "snoozeMaxCount";
    private static final String KEY_SNOOZE_COUNT = "snoozeCount";
    private static final String KEY_TIME_HR = "timeHr";
    private static final String KEY_TIME_MIN = "timeMin";
    private static final String KEY_TRIGGER_ID = "triggerID";
    private static final String KEY_REPEAT_MASK = "repeatMask";
    private static final String KEY_LAST_TRIGGER = "lastTriggered";
    private static final String KEY_TRIGGER_TIME = "triggerTime";
    private static final String KEY_TIMEOUT_ID = "timeoutID";

    /**
     * Column list used by every query; getItemFromCursor finds columns by name, so order here does
     * not matter, but each column it reads must appear in this list.
     */
    private static final String [] m_settingEntries = new String[]{
        KEY_ID,
        KEY_ENABLED,
        KEY_NAME,
        KEY_MODE,
        KEY_BTDEV_MAC_ADDR,
        KEY_BTDEV_NAME,
        KEY_BT_WAKE_ID,
        KEY_VOLUME,
        KEY_DURATION,
        KEY_TONE,
        KEY_ALARM_TYPE,
        KEY_SNOOZE_ID,
        KEY_SNOOZE_ENABLED,
        KEY_SNOOZE_DURATION,
        KEY_SNOOZE_MAX,
        KEY_SNOOZE_COUNT,
        KEY_TIME_HR,
        KEY_TIME_MIN,
        KEY_TRIGGER_ID,
        KEY_REPEAT_MASK,
        KEY_LAST_TRIGGER,
        KEY_TRIGGER_TIME,
        KEY_TIMEOUT_ID,
    };

    private final Context context;
    private CtAlarmClockDBOpenHelper dbHelper;
    /**
     * Handle set by the latest open(); every instance query and write goes through it, so they all
     * need open() to have run first.
     */
    private SQLiteDatabase db;
    /**
     * Number of open() calls not yet matched by close(); the helper is closed only when this drops
     * back to zero.
     */
    private int mCount = 0;

    public CtAlarmClockDBAdapter(Context context)
    {
        this.context = context;
        // Building the helper does not open the file; the file is created or upgraded on the first
        // open().
        dbHelper = new CtAlarmClockDBOpenHelper(this.context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void close()
    {
        // Example: two open() calls and one close() leave the count at 1, so the database stays
        // open for the other user until its own close().
        if( --mCount==0 )
            dbHelper.close();
    }

    public void open() throws SQLiteException
    {
        ++mCount;

        try
        {
            db = dbHelper.getWritableDatabase();
        }
        catch (SQLiteException e)
        {
            // If a writable handle cannot be obtained, the helper's readable handle is used
            // instead; writes through it can then fail, and a second SQLiteException here
            // propagates to the caller.
            db = dbHelper.getReadableDatabase();
        }
    }

    /**
     * The item's ID is left out of the values, so SQLite picks the integer primary key; insert
     * returns that new row id, or -1 on error.
     */
    public long insertAlarm(CtAlarmClockSettingItem alarmItem)
    {
        ContentValues initialValues = getContentValueFromItem(alarmItem);

        // Insert new alarm into the database
        return db.insert(DATABASE_TABLE, null, initialValues);
    }

    public boolean removeAlarm(int rowIndex)
    {
        // Deletes by primary key and returns true only when a row with that id existed.
        return db.delete(DATABASE_TABLE, KEY_ID + "=" + rowIndex, null) > 0;
    }

    public boolean updateAlarm(CtAlarmClockSettingItem alarmItem)
    {
        return staticUpdateAlarm(db, alarmItem);
    }

    /**
     * Static so that onUpgrade can reuse it with the database handle it is given, since asking the
     * helper for a database during its own upgrade is not possible. Returns true only when a row
     * whose key equals the item's ID was changed.
     */
    private static boolean staticUpdateAlarm(SQLiteDatabase m_db, CtAlarmClockSettingItem alarmItem)
    {
        ContentValues args = getContentValueFromItem(alarmItem);
        return m_db.update(DATABASE_TABLE, args, KEY_ID + "=" + alarmItem.getID(), null) > 0;
    }

    /**
     * Builds the column map shared by insert and update; booleans are stored as 1 or 0, and the
     * key column is omitted so an update never rewrites it.
     */
    private static ContentValues getContentValueFromItem(CtAlarmClockSettingItem alarmItem)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ENABLED, alarmItem.isEnabled() ? 1 : 0);
        initialValues.put(KEY_NAME, alarmItem.getName());
        initialValues.put(KEY_MODE, alarmItem.getMode());
        initialValues.put(KEY_BTDEV_MAC_ADDR, alarmItem.getAssociatedBTDevMacAddress());
        initialValues.put(KEY_BTDEV_NAME, alarmItem.getAssociatedBTDevName());
        initialValues.put(KEY_BT_WAKE_ID, alarmItem.getAssociatedBtWakeID());
        initialValues.put(KEY_VOLUME, alarmItem.getVolumeSetting());
        initialValues.put(KEY_DURATION, alarmItem.getDurationSettingMinutes());
        initialValues.put(KEY_TONE, alarmItem.getAlarmTone());
        initialValues.put(KEY_ALARM_TYPE, alarmItem.getAlarmType());
        initialValues.put(KEY_SNOOZE_ID, alarmItem.getAssociatedSnoozeID());
        initialValues.put(KEY_SNOOZE_ENABLED, alarmItem.isSnoozeEnabled() ? 1 : 0);
        initialValues.put(KEY_SNOOZE_DURATION, alarmItem.getSnoozeDurationMinutes());
        initialValues.put(KEY_SNOOZE_MAX, alarmItem.getSnoozeMaxCount());
        initialValues.put(KEY_SNOOZE_COUNT, alarmItem.getSnoozeCount());
        initialValues.put(KEY_TIME_HR, alarmItem.getAlarmTimeHr());
        initialValues.put(KEY_TIME_MIN, alarmItem.getAlarmTimeMin());
        initialValues.put(KEY_TRIGGER_ID, alarmItem.getAssociatedAlarmID());
        initialValues.put(KEY_REPEAT_MASK, alarmItem.getAlarmRepeatMask());
        initialValues.put(KEY_LAST_TRIGGER, alarmItem.getLastTriggerTime());
        initialValues.put(KEY_TRIGGER_TIME, alarmItem.getTriggerTime());
        initialValues.put(KEY_TIMEOUT_ID, alarmItem.getAlarmTimeoutID());

        return initialValues;
    }

    /**
     * Rows come back with the highest alarmSettingId first because of the descending order on the
     * key.
     */
    private static Cursor getAllAlarmClockSettingItemCursor(SQLiteDatabase db)
    {
        return db.query(DATABASE_TABLE, m_settingEntries, null, null, null, null, KEY_ID + " DESC");
    }

    private static Cursor getAllEnabledAlarmClockSettingItemCursor(SQLiteDatabase db)
    {
        // Enabled is written only as 1 or 0, so this filter matches exactly the enabled alarms.
        return db.query(DATABASE_TABLE, m_settingEntries, KEY_ENABLED + "=1", null, null, null, KEY_ID + " DESC");
    }

    /**
     * Returns a cursor already on the first matching row, or null after closing the cursor when
     * nothing matches; a non-null result must be closed by the caller.
     */
    private static Cursor setCursorToAlarmClockSettingItem(SQLiteDatabase db, int id)
    {
        Cursor mCursor = db.query(true, DATABASE_TABLE, m_settingEntries, KEY_ID + "=" + id,
                null, null, null, KEY_ID + " DESC", null);
        // Both tests guard the same empty case; either one failing means there is no row to read.
        if ((mCursor.getCount() == 0) || !mCursor.moveToFirst())
        {
            CtUtilityLogger.w(TAG, "No alarm clock setting item found for alarm ID: " + id);
            mCursor.close();
            return null;
        }

        return mCursor;
    }

    /**
     * Trigger IDs are not declared unique in the schema, so if several rows share one, the row
     * with the highest alarmSettingId is first and is the one returned.
     */
    private static Cursor setCursorToAlarmClockSettingItemThroughTriggerID(SQLiteDatabase db, int id)
    {
        Cursor mCursor = db.query(true, DATABASE_TABLE, m_settingEntries, KEY_TRIGGER_ID + "=" + id,
                null, null, null, KEY_ID + " DESC", null);
        if ((mCursor.getCount() == 0) || !mCursor.moveToFirst())
        {
            CtUtilityLogger.w(TAG, "No alarm clock setting item found for trigger ID: " + id);
            mCursor.close();
            return null;
        }

        return mCursor;
    }

    /**
     * Same pattern as the trigger lookup, keyed on the snooze ID column; the BT wake and timeout
     * lookups below differ only in column and log text.
     */
    private static Cursor setCursorToAlarmClockSettingItemThroughSnoozeID(SQLiteDatabase db, int snoozeID)
    {
        Cursor mCursor = db.query(true, DATABASE_TABLE, m_settingEntries, KEY_SNOOZE_ID + "=" + snoozeID,
                null, null, null, KEY_ID + " DESC", null);
        if ((mCursor.getCount() == 0) || !mCursor.moveToFirst())
        {
            CtUtilityLogger.w(TAG, "No alarm clock setting item found for snooze ID: " + snoozeID);
            mCursor.close();
            return null;
        }

        return mCursor;
    }

    private static Cursor setCursorToAlarmClockSettingItemThroughBtWakeID(SQLiteDatabase db, int btWakeID)
    {
        Cursor mCursor = db.query(true, DATABASE_TABLE, m_settingEntries, KEY_BT_WAKE_ID + "=" + btWakeID,
                null, null, null, KEY_ID + " DESC", null);
        if ((mCursor.getCount() == 0) || !mCursor.moveToFirst())
        {
            CtUtilityLogger.w(TAG, "No alarm clock setting item found for BT Wake ID: " + btWakeID);
            mCursor.close();
            return null;
        }

        return mCursor;
    }

    private static Cursor setCursorToAlarmClockSettingItemThroughTimeoutID(SQLiteDatabase db, int timeoutID)
    {
        Cursor mCursor = db.query(true, DATABASE_TABLE, m_settingEntries, KEY_TIMEOUT_ID + "=" + timeoutID,
                null, null, null, KEY_ID + " DESC", null);
        if ((mCursor.getCount() == 0) || !mCursor.moveToFirst())
        {
            CtUtilityLogger.w(TAG, "No alarm clock setting item found for timeout ID: " + timeoutID);
            mCursor.close();
            return null;
        }

        return mCursor;
    }

    /**
     * Reads only the first matching row, then closes the cursor; a null result means no alarm has
     * this id.
     */
    public CtAlarmClockSettingItem getAlarmClockSettingItem(int id)
    {
        Cursor cursor = setCursorToAlarmClockSettingItem(db, id);
        if (cursor != null)
        {
            CtAlarmClockSettingItem item = getItemFromCursor(cursor);
            cursor.close();
            return item;
        }

        return null;
    }

    /**
     * Finds the alarm that owns a trigger ID, through the same find, read and close steps as the
     * id lookup.
     */
    public CtAlarmClockSettingItem getAlarmClockSettingItemThroughTriggerID(int id)
    {
        Cursor cursor = setCursorToAlarmClockSettingItemThroughTriggerID(db, id);
        if (cursor != null)
        {
            CtAlarmClockSettingItem item = getItemFromCursor(cursor);
            cursor.close();
            return item;
        }

        return null;
    }

    public CtAlarmClockSettingItem getAlarmClockSettingItemThroughSnoozeID(int id)
    {
        Cursor cursor = setCursorToAlarmClockSettingItemThroughSnoozeID(db, id);
        if (cursor != null)
        {
            CtAlarmClockSettingItem item = getItemFromCursor(cursor);
            cursor.close();
            return item;
        }

        return null;
    }

    public CtAlarmClockSettingItem getAlarmClockSettingItemThroughBtWakeID(int id)
    {
        Cursor cursor = setCursorToAlarmClockSettingItemThroughBtWakeID(db, id);
        if (cursor != null)
        {
            CtAlarmClockSettingItem item = getItemFromCursor(cursor);
            cursor.close();
            return item;
        }

        return null;
    }

    public CtAlarmClockSettingItem getAlarmClockSettingItemThroughTimeoutID(int id)
    {
        Cursor cursor = setCursorToAlarmClockSettingItemThroughTimeoutID(db, id);
        if (cursor != null)
        {
            CtAlarmClockSettingItem item = getItemFromCursor(cursor);
            cursor.close();
            return item;
        }

        return null;
    }

    /**
     * Reads the row at the cursor's current position without moving it, so the list readers
     * advance the cursor themselves. Six values go through the constructor and the rest through
     * setters; booleans decode as value == 1, so any other stored number reads as false.
     */
    private static CtAlarmClockSettingItem getItemFromCursor(Cursor cursor)
    {
        String name;
        boolean enabled;
        int hr, min, triggerID;
        byte repeatMask;

        enabled = (cursor.getInt(cursor.getColumnIndex(KEY_ENABLED)) == 1);
        hr = cursor.getInt(cursor.getColumnIndex(KEY_TIME_HR));
        min = cursor.getInt(cursor.getColumnIndex(KEY_TIME_MIN));
        triggerID = cursor.getInt(cursor.getColumnIndex(KEY_TRIGGER_ID));
        // Narrowing to byte keeps only the low 8 bits: a stored 0x17F comes back as 0x7F.
        repeatMask = (byte)cursor.getInt(cursor.getColumnIndex(KEY_REPEAT_MASK));
        name = cursor.getString(cursor.getColumnIndex(KEY_NAME));

        CtAlarmClockSettingItem item = new CtAlarmClockSettingItem(name, enabled, hr, min, triggerID, repeatMask);
        // The row id is applied after construction, so the item can be used with updateAlarm and
        // removeAlarm later.
        item.setID(                     cursor.getInt(          cursor.getColumnIndex(KEY_ID)));
        // Times are read with getLong so values beyond int range survive being stored and read
        // back.
        item.setTriggerTime(            cursor.getLong(         cursor.getColumnIndex(KEY_TRIGGER_TIME)));
        item.setLastTriggerTime(        cursor.getLong(         cursor.getColumnIndex(KEY_LAST_TRIGGER)));
        item.setAlarmTone(              cursor.getString(       cursor.getColumnIndex(KEY_TONE)));
        item.setAlarmType(              cursor.getInt(          cursor.getColumnIndex(KEY_ALARM_TYPE)));
        item.setAssociatedBTDevMacAddress(cursor.getString(     cursor.getColumnIndex(KEY_BTDEV_MAC_ADDR)));
        item.setAssociatedBTDevName(    cursor.getString(       cursor.getColumnIndex(KEY_BTDEV_NAME)));
        item.setAssociatedBtWakeID(     cursor.getInt(          cursor.getColumnIndex(KEY_BT_WAKE_ID)));
        item.setDurationSettingMinutes( cursor.getInt(          cursor.getColumnIndex(KEY_DURATION)));
        item.setMode(                   cursor.getInt(          cursor.getColumnIndex(KEY_MODE)));
        item.setAssociatedSnoozeID(     cursor.getInt(          cursor.getColumnIndex(KEY_SNOOZE_ID)));
        item.setSnoozeDurationMinutes(  cursor.getInt(          cursor.getColumnIndex(KEY_SNOOZE_DURATION)));
        item.setSnoozeEnabled(          cursor.getInt(          cursor.getColumnIndex(KEY_SNOOZE_ENABLED)) == 1);
        item.setSnoozeCount(            cursor.getInt(          cursor.getColumnIndex(KEY_SNOOZE_COUNT)));
        item.setSnoozeMaxCount(         cursor.getInt(          cursor.getColumnIndex(KEY_SNOOZE_MAX)));
        item.setVolumeSetting(          cursor.getInt(          cursor.getColumnIndex(KEY_VOLUME)));
        item.setAlarmTimeoutID(         cursor.getInt(          cursor.getColumnIndex(KEY_TIMEOUT_ID)));

        return item;
    }

    public ArrayList<CtAlarmClockSettingItem> getAllAlarmItem()
    {
        Cursor mCursor = getAllAlarmClockSettingItemCursor(this.db);
        ArrayList<CtAlarmClockSettingItem> result = new ArrayList<>();
        // An empty result skips the do-while, which would otherwise read an unpositioned cursor;
        // the list returned is then empty, never null.
        if (mCursor.getCount() != 0 && mCursor.moveToFirst())
        {
            do
            {
                result.add(getItemFromCursor(mCursor));
            } while (mCursor.moveToNext());
        }
        mCursor.close();

        return result;
    }

    /**
     * Same walk as getAllAlarmItem but limited to rows with alarmEnabled = 1, newest id first.
     */
    public ArrayList<CtAlarmClockSettingItem> getAllEnabledAlarmItem()
    {
        Cursor mCursor = getAllEnabledAlarmClockSettingItemCursor(this.db);
        ArrayList<CtAlarmClockSettingItem> result = new ArrayList<>();
        if (mCursor.getCount() != 0 && mCursor.moveToFirst())
        {
            do
            {
                result.add(getItemFromCursor(mCursor));
            } while (mCursor.moveToNext());
        }
        mCursor.close();

        return result;
    }

    public int getNumAlarmItem()
    {
        int ret = 0;
        // Counts by running the full-row query and reading its size, so each call queries the
        // whole table.
        Cursor cursor = getAllAlarmClockSettingItemCursor(this.db);
        if (cursor != null)
        {
            ret = cursor.getCount();
            cursor.close();
        }

        return ret;
    }

    public int getNumEnabledAlarmItem()
    {
        int ret = 0;
        Cursor cursor = getAllEnabledAlarmClockSettingItemCursor(this.db);
        if (cursor != null)
        {
            ret = cursor.getCount();
            cursor.close();
        }

        return ret;
    }

    /**
     * Owns table creation and version changes; the adapter opens the database only through this
     * helper.
     */
    private static class CtAlarmClockDBOpenHelper extends SQLiteOpenHelper
    {
        // SQL Statement to create a new database.
        private static final String DATABASE_CREATE =
            "create table " + DATABASE_TABLE + " (" +
            KEY_ID +  " integer primary key, " +
            KEY_ENABLED + " integer, " +
            KEY_NAME + " text, " +
            KEY_MODE + " integer, " +
            KEY_BTDEV_MAC_ADDR + " text, " +
            KEY_BT_WAKE_ID + " integer, " +
            KEY_VOLUME + " integer, " +
            KEY_DURATION + " integer, " +
            KEY_TONE + " String, " +
            KEY_ALARM_TYPE + " integer," +
            KEY_SNOOZE_ENABLED + " integer, " +
            KEY_SNOOZE_ID + " integer, " +
            KEY_SNOOZE_DURATION + " integer, " +
            KEY_SNOOZE_MAX + " integer, " +
            KEY_SNOOZE_COUNT + " integer," +
            KEY_TIME_HR + " integer, " +
            KEY_TIME_MIN + " integer, "+
            KEY_TRIGGER_ID + " integer, "+
            KEY_REPEAT_MASK + " integer, "+
            KEY_LAST_TRIGGER + " long, "+
            KEY_BTDEV_NAME + " text, " +
            KEY_TRIGGER_TIME + " long, "+
            KEY_TIMEOUT_ID + " integer);";

        public CtAlarmClockDBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
        {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase)
        {
            // Runs when the database file is first created, and again from onUpgrade after the
            // table is dropped.
            sqLiteDatabase.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
        {
            CtUtilityLogger.w(TAG, "Upgrading from version " +
                oldVersion + " to " +
                newVersion);

            // Only the exact step from 5 to 6 keeps existing rows; any other pair, for example 4
            // to 6, wipes every stored alarm.
            if (oldVersion == DATABASE_VERSION_1_02 && newVersion == DATABASE_VERSION_1_04)
            {
                CtUtilityLogger.w(TAG, "Update snooze setting");
                // Only enabled alarms are visited, so disabled rows keep whatever snooze duration
                // they already had.
                Cursor cursor = getAllEnabledAlarmClockSettingItemCursor(sqLiteDatabase);
                if (cursor.getCount() != 0 && cursor.moveToFirst())
                {
                    do
                    {
                        CtAlarmClockSettingItem alarmItem = getItemFromCursor(cursor);

                        // If snooze is not enabled, set the default snooze duration
                        if (!alarmItem.isSnoozeEnabled())
                        {
                            // Each enabled alarm with snooze off gets a 15-minute duration; alarms
                            // with snooze on keep their stored value.
                            alarmItem.setSnoozeDurationMinutes(15);
                            // Writes back through the handle passed to onUpgrade, because the
                            // adapter's own db field is not set while the helper is still
                            // upgrading.
                            CtAlarmClockDBAdapter.staticUpdateAlarm(sqLiteDatabase, alarmItem);
                        }
                    }
                    while (cursor.moveToNext());
                }
                // The cursor is closed whether or not any rows were found.
                cursor.close();
            }
            else
            {
                // Destroy all old data
                CtUtilityLogger.w(TAG, "Destroy all old data");
                // Dropping the table removes all stored alarms before onCreate rebuilds it empty
                // at the new schema.
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);

                // Recreates the database with a new version
                onCreate(sqLiteDatabase);
            }
        }
    }
}
