/*
 * Keeps one process-wide controller that schedules the battery check on a repeating alarm and
 * cancels it again. init() must run first: it stores the application context, the AlarmManager and
 * a PendingIntent that broadcasts to CtBatteryMonitorStartServiceReceiver, which in turn starts
 * CtBatteryMonitorService. Until then, startBatteryMonitorService() and
 * stopBatteryMonitorService() do nothing. The start and stop methods share mIsServiceStarted, so a
 * repeated start does not schedule the alarm twice.
 */
package com.fennolor.logic.batterymonitor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.Calendar;

/** 
 * This class is a management class for battery monitor service
 */
public class CtBatteryMonitorManager {
	private static final String TAG = "CtBatteryMonitorManager";
	public static final String ACTION_START_MONITOR = "com.fennolor.logic.batterymonitor.intent.ACTION_START_MONITOR";
	public static final String ACTION_STOP_MONITOR = "com.fennolor.logic.batterymonitor.intent.ACTION_STOP_MONITOR";
	public static final String EXTRA_ACTION_ID = "com.fennolor.logic.batterymonitor.intent.EXTRA_ACTION_ID";
	
	public static final int ACTION_START_MONITOR_ID = 1;
	public static final int ACTION_STOP_MONITOR_ID = 2;
	
	/**
	 * 1000 * 60 * 5 = 300000 ms, a five-minute repeat interval; with setInexactRepeating the
	 * system may shift each trigger to batch it with other alarms.
	 */
	private static final long REPEAT_TIME = 1000 * 60 * 5;
	private static CtBatteryMonitorManager sBatteryMonitorManager = null; 
	private Context mContext;
	private AlarmManager mAlarmManager = null;

	private Intent mServiceIntent = null;
	private PendingIntent mServicePendingIntent = null;
	private boolean mIsInit;
	/**
	 * True only between a start that scheduled the alarm and the next stop; it lives in memory, so
	 * it is false again in a new process.
	 */
	private boolean mIsServiceStarted = false;
	private CtBatteryMonitorManager() {
		mIsInit = false;
		CtUtilityLogger.v(TAG, "create CtBatteryMonitorManager");
	}
	
	/**
	 * Synchronized so that two first calls made at the same time still create a single instance.
	 */
	public synchronized static CtBatteryMonitorManager instance() {
		if (null == sBatteryMonitorManager) {
			sBatteryMonitorManager = new CtBatteryMonitorManager();
		}
		
		return sBatteryMonitorManager;
	}
	
	/**
	 * Only the first call has effect, and the Context of any later call is ignored; the
	 * application context is stored so the singleton does not hold on to the calling component.
	 */
	public void init(Context c) {
		if (!mIsInit) {
			CtUtilityLogger.v(TAG, "init CtBatteryMonitorManager");
			mContext = c.getApplicationContext();
			mAlarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
			mServiceIntent = new Intent(mContext, CtBatteryMonitorStartServiceReceiver.class);
			// FLAG_CANCEL_CURRENT cancels any matching PendingIntent that already exists before
			// creating this one.
			mServicePendingIntent = 
					PendingIntent.getBroadcast(mContext, 0, mServiceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			mIsInit = true;
		}
	}
	
	public boolean isInit() {
		return mIsInit;
	}
	
	public void startBatteryMonitorService() {
		CtUtilityLogger.v(TAG, "startBatteryMonitorService()");
		if (mIsInit) {
			if (!mIsServiceStarted) {
				CtUtilityLogger.v(TAG, "starting Battery Monitor Service");
				Calendar cal = Calendar.getInstance();
				// RTC counts in wall-clock time and does not wake a sleeping device; the first
				// trigger is set to the current time.
				mAlarmManager.setInexactRepeating(AlarmManager.RTC, cal.getTimeInMillis(), REPEAT_TIME, mServicePendingIntent);
				mIsServiceStarted = true;
			}
			try {
				// Sent on every start call, even when the alarm was already running, so each
				// request gives one immediate check; a cancelled PendingIntent is silently
				// ignored.
				mServicePendingIntent.send();
			} catch (PendingIntent.CanceledException ex) {}
		}
	}
	
	public void stopBatteryMonitorService() {
		CtUtilityLogger.v(TAG, "stopBatteryMonitorService()");
		if (mIsInit && mIsServiceStarted) {
			CtUtilityLogger.v(TAG, "stopping Battery Monitor Service");
			// Cancelling needs the same PendingIntent that was used to schedule the alarm, or it
			// would not match.
			mAlarmManager.cancel(mServicePendingIntent);
			mContext.stopService(new Intent(mContext, CtBatteryMonitorService.class));
			mIsServiceStarted = false;
		}
	}
}
