package com.fennolor.ossrv.alarm;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.ArrayList;

/**
 * CtAlarmSettings class is class to manage alarm setting.
 * All alarm settings are stored as database, and the class provide simple API for database transaction.
 * @ingroup alarm
 */
public class CtAlarmSettings {
	
	private static final String TAG = "CtAlarmSettings";
	/**
	 * Every method opens the adapter, performs one operation and closes it; database errors are
	 * logged and the default return value is used instead.
	 */
	private CtAlarmSettingsDBAdapter m_dBAdapter = null;
	Context				m_context = null;
	
	/**
	 * Constructor of CtAlarmSettings.
	 * @param context The context using the class.
	 */
	public CtAlarmSettings(Context context) {
		m_context = context.getApplicationContext();
		m_dBAdapter = new CtAlarmSettingsDBAdapter(m_context);
	}
	
	/**
	 * Insert an alarm setting to database.
	 * @param alarmSetting The alarm setting to be inserted
	 * @return The row ID of newly inserted alarm setting.
	 * 		   The row ID will be used as the alarm ID.
	 */
	public int addAlarmSetting(CtAlarmSettingItem alarmSetting){
		// 0 is returned when the insert throws.
		int rowID = 0;
		try {
			m_dBAdapter.open();
			rowID = m_dBAdapter.insertAlarm(alarmSetting);
			m_dBAdapter.close();
		}
		catch(SQLiteException ex) {
			CtUtilityLogger.e(TAG, ex.getMessage());
		}
		catch(SQLException ex) {
			CtUtilityLogger.e(TAG, ex.getMessage());
		}

		// A failed insert with no exception gives -1 from the adapter.
		return rowID;
	}
	
	/**
	 * Get alarm setting with the specified alarm ID.
	 * @param alarmID The alarm ID to search for
	 * @return The alarm setting item which has the specified alarm ID. Null may return if the item does not exist.
	 */
	public CtAlarmSettingItem getAlarmSetting(int alarmID) {
		CtAlarmSettingItem item = null;		
		try {
			m_dBAdapter.open();
			item = m_dBAdapter.getAlarmItem(alarmID);
			m_dBAdapter.close();
		}
		catch(SQLiteException ex) {
			CtUtilityLogger.e(TAG, ex.getMessage());
		}
		catch(SQLException ex) {
			CtUtilityLogger.e(TAG, ex.getMessage());
		}
		// Null both when the alarm is absent and when the database fails.
		return item;
	}
	
	/**
	 * Get all available alarm settings.
	 * @return All available alarms as an array list. Null may return if the database cannot be read.
	 */
	public ArrayList<CtAlarmSettingItem> getAllAlarmSetting() {
		ArrayList<CtAlarmSettingItem> items = null;

		try {
			m_dBAdapter.open();
			items = m_dBAdapter.getAllAlarmItem();
			m_dBAdapter.close();
		}
		catch(SQLiteException ex) {
			CtUtilityLogger.e(TAG, ex.getMessage());
		}
		catch(SQLException ex) {
			CtUtilityLogger.e(TAG, ex.getMessage());
		}
		// Null on database failure, an empty list when no alarms exist.
		return items;
	}
	
	/**
	 * Remove an alarm with the specified alarm ID.
	 * @param alarmID Alarm ID to be removed as integer.
	 * @return True if the alarm is successful removed from database. False if the alarm is not present.
	 */
	public boolean removeAlarmSetting(int alarmID) {
		boolean bRemoved = false;
		try {
			m_dBAdapter.open();
			bRemoved = m_dBAdapter.removeAlarm(alarmID);
			m_dBAdapter.close();
		}
		catch(SQLiteException ex) {
			CtUtilityLogger.e(TAG, ex.getMessage());
		}
		catch(SQLException ex) {
			CtUtilityLogger.e(TAG, ex.getMessage());
		}
		return bRemoved;
	}
	
	/**
	 * Get number of all available alarms.
	 * @return Number of available alarms as integer.
	 */
	public int getNumAlarmSettings() {
		int retVal = 0;
		try {
			m_dBAdapter.open();
			retVal = m_dBAdapter.getNumAlarmItem();
			m_dBAdapter.close();
		}
		catch(SQLiteException ex) {
			CtUtilityLogger.e(TAG, ex.getMessage());
		}
		catch(SQLException ex) {
			CtUtilityLogger.e(TAG, ex.getMessage());
		}
		return retVal;
	}
}
