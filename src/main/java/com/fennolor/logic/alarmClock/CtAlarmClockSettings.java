/*
 * Wraps the alarm database adapter in methods that each lock the adapter, open it, make one call
 * and close it again. A SQLiteException or SQLException is logged and swallowed, so callers get
 * the default result instead: 0, false or null. Request codes are resolved by trying alarm, snooze
 * and Bluetooth-wake IDs in turn. The next trigger time is the earliest one among the enabled
 * alarms.
 */
package com.fennolor.logic.alarmClock;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.ArrayList;

public class CtAlarmClockSettings
{
	// Members
	private final static String TAG = "CtAlarmClockSettings";
	/**
	 * The adapter is also the lock object: every method synchronizes on it, so one thread's
	 * open/close pair cannot interleave with another's.
	 */
	private CtAlarmClockDBAdapter m_dBAdapter = null;
	Context	m_context	=	null;

	public CtAlarmClockSettings(Context context){
		// Keeps the application context, so holding this object does not keep a short-lived caller
		// context alive.
		m_context = context.getApplicationContext();
		m_dBAdapter = new CtAlarmClockDBAdapter(m_context);
	}
	
	/**
	 * Returns insertAlarm's long result narrowed to int, or 0 when a database exception was
	 * logged.
	 */
	public int addAlarmSetting(	CtAlarmClockSettingItem item)
	{
		int ret = 0;
		 try{ 
			 synchronized(m_dBAdapter)
			 {
				 m_dBAdapter.open();
				ret = (int)m_dBAdapter.insertAlarm(item);
				m_dBAdapter.close();				
			}
		}catch(SQLiteException e){
			CtUtilityLogger.e(TAG,e.getMessage());
		}catch(SQLException e2){
			CtUtilityLogger.e(TAG,e2.getMessage());
		}	
		 return ret;	
		
	}
	

	
	/**
	 * Returns null when a database exception was logged; otherwise returns whatever the adapter
	 * yields for this trigger ID.
	 */
	public CtAlarmClockSettingItem getAlarmSetting(
			int triggerID)
	{
		CtAlarmClockSettingItem ret = null;
		try{ 
			synchronized(m_dBAdapter)
			{
				m_dBAdapter.open();
				ret = m_dBAdapter.getAlarmClockSettingItem(triggerID);
				m_dBAdapter.close();				
			}
		}catch(SQLiteException e){
			CtUtilityLogger.e(TAG,e.getMessage());
		}catch(SQLException e2){
			CtUtilityLogger.e(TAG,e2.getMessage());
		}			
		return ret;
	}
	
	public void updateAlarm(CtAlarmClockSettingItem item)
	{
		try{ 
			synchronized(m_dBAdapter)
			{
				m_dBAdapter.open();
				m_dBAdapter.updateAlarm(item);
				m_dBAdapter.close();				
			}
		}catch(SQLiteException e){
			CtUtilityLogger.e(TAG,e.getMessage());
		}catch(SQLException e2){
			CtUtilityLogger.e(TAG,e2.getMessage());
		}
	}
	
	/**
	 * Tries the ID kinds in order (alarm, snooze, Bluetooth wake), and the first non-null item
	 * wins. Timeout IDs are not consulted here. Example: a code that matches only a snooze ID gets
	 * null from the first lookup and the item from the second, so the third lookup is skipped.
	 */
	public CtAlarmClockSettingItem getAssociatedAlarmSetting(
			int requestCode)
	{
		CtAlarmClockSettingItem ret = null;
		ret = getAssociatedAlarmSettingFromAlarmID(requestCode);
		if ( ret==null ){
			ret = getAssociatedAlarmSettingFromSnoozeID( requestCode );
		}
		if ( ret==null ){
			ret = getAssociatedAlarmSettingFromBtWakeID( requestCode );
		}
		return ret;
	}
	

	
	public CtAlarmClockSettingItem getAssociatedAlarmSettingFromAlarmID(
			int alarmID)
	{
		CtAlarmClockSettingItem ret = null;
		try{ 
			synchronized(m_dBAdapter)
			{
				m_dBAdapter.open();
				ret = 
						m_dBAdapter.getAlarmClockSettingItemThroughTriggerID(
								alarmID);
				m_dBAdapter.close();				
			}
		}catch(SQLiteException e){
			CtUtilityLogger.e(TAG,e.getMessage());
		}catch(SQLException e2){
			CtUtilityLogger.e(TAG,e2.getMessage());
		}		
		return ret;
	}
	
	public CtAlarmClockSettingItem getAssociatedAlarmSettingFromBtWakeID(
			int BtWakeId)
	{
		CtAlarmClockSettingItem ret = null;
		try{ 
			synchronized(m_dBAdapter)
			{
				m_dBAdapter.open();
				ret = m_dBAdapter.getAlarmClockSettingItemThroughBtWakeID( BtWakeId );
				m_dBAdapter.close();				
			}
		}catch(SQLiteException e){
			CtUtilityLogger.e(TAG,e.getMessage());
		}catch(SQLException e2){
			CtUtilityLogger.e(TAG,e2.getMessage());
		}		
		return ret;
	}
	
	public CtAlarmClockSettingItem getAssociatedAlarmSettingFromSnoozeID(
			int snoozeID)
	{
		CtAlarmClockSettingItem ret = null;
		try{ 
			synchronized(m_dBAdapter)
			{
				m_dBAdapter.open();
				ret = m_dBAdapter.getAlarmClockSettingItemThroughSnoozeID(
						snoozeID);
				m_dBAdapter.close();				
			}
		}catch(SQLiteException e){
			CtUtilityLogger.e(TAG,e.getMessage());
		}catch(SQLException e2){
			CtUtilityLogger.e(TAG,e2.getMessage());
		}	
		return ret;
	}
	
	public CtAlarmClockSettingItem getAssociatedAlarmSettingFromTimeoutID(
			int timeoutID)
	{
		CtAlarmClockSettingItem ret = null;
		try{ 
			synchronized(m_dBAdapter)
			{
				m_dBAdapter.open();
				ret = 
						m_dBAdapter.getAlarmClockSettingItemThroughTimeoutID(
								timeoutID);
				m_dBAdapter.close();				
			}
		}catch(SQLiteException e){
			CtUtilityLogger.e(TAG,e.getMessage());
		}catch(SQLException e2){
			CtUtilityLogger.e(TAG,e2.getMessage());
		}	
		return ret;
	}

	/**
	 * The return inside the lock runs after close(). Null means a database exception was logged,
	 * not an empty table.
	 */
	public ArrayList<CtAlarmClockSettingItem> getAllAlarmSetting(){
		try{ 
			synchronized(m_dBAdapter)
			{
				m_dBAdapter.open();
				
				ArrayList<CtAlarmClockSettingItem> ret = 
						m_dBAdapter.getAllAlarmItem();
				m_dBAdapter.close();
				return ret;
			}
		}catch(SQLiteException e){
			CtUtilityLogger.e(TAG,e.getMessage());
		}catch(SQLException e2){
			CtUtilityLogger.e(TAG,e2.getMessage());
		}	
		return null;
	}
	
	public 
	ArrayList<CtAlarmClockSettingItem> getAllEnabledAlarmSetting(){
		try{ 
			synchronized(m_dBAdapter)
			{
				m_dBAdapter.open();
				
				ArrayList<CtAlarmClockSettingItem> ret = 
						m_dBAdapter.getAllEnabledAlarmItem();
				m_dBAdapter.close();
				return ret;
			}
		}catch(SQLiteException e){
			CtUtilityLogger.e(TAG,e.getMessage());
		}catch(SQLException e2){
			CtUtilityLogger.e(TAG,e2.getMessage());
		}	
		return null;		
	}
	
	/**
	 * Finds the smallest trigger time among enabled alarms; 0 means there are none or the query
	 * failed. Example: times 5000, 3000, 8000 set 5000, then replace it with 3000, and 8000 is
	 * ignored, giving 3000. A stored time of 0 counts as unset and is overwritten by the next
	 * item.
	 */
	public long getNextEnabledAlarmTriggerTime() {
		ArrayList<CtAlarmClockSettingItem> allEnabledAlarms = getAllEnabledAlarmSetting();
		long nextEnabledTime = 0;
		
		if (allEnabledAlarms != null) {
			for (CtAlarmClockSettingItem settingItem : allEnabledAlarms) {
				if (nextEnabledTime == 0 || settingItem.getTriggerTime() < nextEnabledTime) {
					nextEnabledTime = settingItem.getTriggerTime();
				}
			}
		}
		
		return nextEnabledTime;
	}
	/**
	 * False covers both an adapter-reported failure and a logged exception.
	 */
	public boolean removeAlarmSetting(int id)
	{
		boolean ret = false;
		try{ 
			synchronized(m_dBAdapter)
			{
				m_dBAdapter.open();
				ret = m_dBAdapter.removeAlarm(id);
				m_dBAdapter.close();		
			}
		}catch(SQLiteException e){
			CtUtilityLogger.e(TAG,e.getMessage());
		}catch(SQLException e2){
			CtUtilityLogger.e(TAG,e2.getMessage());
		}			
		return ret;
	}
	

	
	/**
	 * A logged exception also yields 0, which looks the same as an empty table.
	 */
	public int getNumAlarmSettings(){
		int ret	=	0;
		try{ 
			synchronized(m_dBAdapter)
			{
				m_dBAdapter.open();
				ret = m_dBAdapter.getNumAlarmItem();
				m_dBAdapter.close();		
			}
		}catch(SQLiteException e){
			CtUtilityLogger.e(TAG,e.getMessage());
		}catch(SQLException e2){
			CtUtilityLogger.e(TAG,e2.getMessage());
		}
		return ret;
	}
	public int getNumEnabledAlarmSettings(){
		int ret	=	0;
		try{ 
			synchronized(m_dBAdapter)
			{
				m_dBAdapter.open();
				ret = m_dBAdapter.getNumEnabledAlarmItem();
				m_dBAdapter.close();		
			}
		}catch(SQLiteException e){
			CtUtilityLogger.e(TAG,e.getMessage());
		}catch(SQLException e2){
			CtUtilityLogger.e(TAG,e2.getMessage());
		}
		return ret;
	}
}
