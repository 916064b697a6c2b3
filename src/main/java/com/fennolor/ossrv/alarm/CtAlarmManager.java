package com.fennolor.ossrv.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.fennolor.lib.utility.CtUtilityIntent;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityTime;

import java.util.ArrayList;
import java.util.Observable;

/**
 * CtAlarmManager is a entry point for date/time alarm management.
 * It abstract Android's AlarmManager class to a higher level of alarm operation.
 * Support functions for addAlarm, cancelAlarm, reschedulePendingAlarms and etc.
 * To use the CtAlarmManager, need to register CtAlarmReceiver.
 * @ingroup alarm
 */
public class CtAlarmManager extends Observable {
	
	private static final String TAG = "CtAlarmManager";
	
	/**
	 * Intent action for alarm handling.
	 */
	public static final String	ACTION_ALARM_TRIGGERED = "com.fennolor.ossrv.alarm.intent.ACTION_ALARM_TRIGGERED";

	/**
	 * Intent action for alarm handling.
	 */
	public static final String	ACTION_BOOT_COMPLETED  = "com.fennolor.ossrv.alarm.intent.ACTION_BOOT_COMPLETED";
	
	
	/**
	 * Intent extra for alarm handling.
	 */
	public static final String	EXTRA_ALARM_ID		   = "com.fennolor.ossrv.alarm.intent.EXTRA_ALARM_ID";

	/**
	 * Intent extra for alarm handling.
	 */
	public static final String	EXTRA_ALARM_TRIGGER_TIME = "com.fennolor.ossrv.alarm.intent.EXTRA_ALARM_TRIGGER_TIME";

	/**
	 * Alarm type indicating the specified pending intend is Android broadcast intent. 
	 */
	public static final int		ALARM_TYPE_BROADCAST   = 0;
	
	/**
	 * Alarm type indicating the specified pending intend is Android service intent. 
	 */
	public static final int		ALARM_TYPE_SERVICE     = 1;
	
	/**
	 * Alarm type indicating the specified pending intend is Android activity intent. 
	 */
	public static final int		ALARM_TYPE_ACTIVITY    = 2;
	
	private static CtAlarmManager	s_alarmManager = null; /// CtAlarmManager singleton object.

	private AlarmManager	m_alarmManager		= null; /// Android AlarmManager.
	private CtAlarmSettings m_alarmSettings		= null;	/// Alarm settings manager.
	private Context			m_context			= null; /// Context used by alarm manager.
	/**
	 * Set once by init; init ignores later contexts.
	 */
	boolean					m_init				= false;

	/**
	 * CtAlarmManager is a singleton object. Constructor is private.
	 */
	private CtAlarmManager() {
		CtUtilityLogger.v(TAG, "create CtAlarmManager");
	}

	/**
	 * CtAlarmManager is a singleton object. See Java design patterns.
	 * @return The CtAlarmManager singleton object.
	 */
	public static synchronized CtAlarmManager instance() {
		// check instance has been created
		if (s_alarmManager == null){
			s_alarmManager = new CtAlarmManager();
		}
		return s_alarmManager;
	}

	/**
	 * Initialization method for CtAlarmManger. This method need to be called
	 * before any APIs can be called.
	 * @param context  	The context using alarm manager.
	 */
	public void init(Context context) {
		// initialise only once
		if (!m_init){
			// use the app application context
			m_context = context.getApplicationContext();
			// The application context is held so the singleton does not keep an activity alive.
			m_alarmManager = (AlarmManager)m_context.getSystemService(Context.ALARM_SERVICE);
			m_alarmSettings = new CtAlarmSettings(m_context);
			m_init = true;
		}
	}

	/**
	 * Add an alarm with the specified parameter.
	 * @param alarmTime		The alarm trigger time in RTC format.
	 * @param alarmIntent	The pending intent to be triggered.
	 * @param alarmType		The type of pending intent(broadcast, service, activity).
	 * @param alarmInterval	The trigger repeat interval. 0 mean not repeat.
	 * @param wakeUp		If the device need to wake up when alarm triggers.
	 * @param reschedule	If the alarm should be rescheduled when the device reboots.
	 * @return The alarm ID associated with this alarm
	 */
	public int addAlarm(long alarmTime, String alarmIntent, int alarmType, long alarmInterval, boolean wakeUp, boolean reschedule){
		CtUtilityLogger.v(TAG, "addAlarm at " + CtUtilityTime.getDateTimeString(CtUtilityTime.getTimeAt(alarmTime)) + " Interval " + alarmInterval);
		CtAlarmSettingItem newAlarmSetting = new CtAlarmSettingItem(alarmTime, alarmIntent, alarmType, alarmInterval, wakeUp, reschedule);
		int alarmId;

		// register the alarm for setting
		alarmId = m_alarmSettings.addAlarmSetting(newAlarmSetting);
		
		// register to system alarm manger to start alarm triggering
		addAlarmInternal(alarmId, alarmTime, alarmInterval, wakeUp);
		
		return alarmId;
	}
	
	private void addAlarmInternal(int alarmId, long alarmTime, long alarmInterval, boolean wakeUp){
		CtUtilityLogger.v(TAG, "addAlarmInternal at " + CtUtilityTime.getDateTimeString(CtUtilityTime.getTimeAt(alarmTime)) + " Interval " + alarmInterval);
		PendingIntent sender = generateAlarmIntent(alarmId);
		
		// RTC_WAKEUP wakes a sleeping device at the trigger time; RTC waits until the device is
		// next awake.
		int alarmType = AlarmManager.RTC_WAKEUP;
		if (!wakeUp)
			alarmType = AlarmManager.RTC;
		
		// register to system alarm manger to start alarm triggering
		if (alarmInterval == 0)
			m_alarmManager.set(alarmType, alarmTime, sender);
		else
			m_alarmManager.setRepeating(alarmType, alarmTime, alarmInterval, sender);
	}

	/**
	 * Cancel an exist alarm with specified alarm ID.
	 * @param alarmID	The alarm ID to be cancelled
	 * @return True if the alarm has been successfully canceled. False if the alarm is not exist before this operation.
	 */
	public boolean cancelAlarm(int alarmID){
		CtUtilityLogger.v(TAG, "cancelAlarm " + String.valueOf(alarmID));
		
		boolean success = false;

		// Only alarms still in the database are cancelled; an unknown ID leaves the system alarm
		// untouched and returns false.
		CtAlarmSettingItem alarmSetting = m_alarmSettings.getAlarmSetting(alarmID);
		
		if(alarmSetting != null){
			success = m_alarmSettings.removeAlarmSetting(alarmID);
			
			// cancel the pending intent, so that no more future alarm will be triggered.
			PendingIntent sender = generateAlarmIntent(alarmID);
			m_alarmManager.cancel(sender);
		}
		return success;
	}
	
	/**
	 * Helper method to generate alarm intent with the alarm ID.
	 * @param alarmID	Alarm ID to be contained in alarm intent.
	 * @return The pending intent
	 */
	private PendingIntent generateAlarmIntent(int alarmID){
		// create an intent
		Intent intent = new Intent(CtUtilityIntent.getAppSpecificIntent(m_context, ACTION_ALARM_TRIGGERED));
		intent.putExtra(EXTRA_ALARM_ID, alarmID);
		// create pending intent
		PendingIntent sender = PendingIntent.getBroadcast(m_context, alarmID, intent, 0);
		return sender;
	}

	
	/**
	 * Get number of alarms exist in the system.
	 * @return Number of alarms as int
	 */
	public int getNumAlarms(){
		return m_alarmSettings.getAllAlarmSetting().size();
	}
	
	/**
	 * Get all exist alarm settings
	 * @return The array list of all exist alarm settings.
	 */
	public ArrayList<CtAlarmSettingItem> getAllAlarmSetting(){
		return m_alarmSettings.getAllAlarmSetting();
	}

	/**
	 * Method to process the alarm which has been triggered by system.
	 * @param alarmID	The alarm ID of alarm which has been triggered
	 */
	public void alarmTriggered(int alarmID){
		CtUtilityLogger.v(TAG, "alarmTriggered - alarmID : " + String.valueOf(alarmID));
		CtAlarmSettingItem alarmSetting = m_alarmSettings.getAlarmSetting(alarmID);
	
		if(alarmSetting != null){
			// The stored string is used as the intent action; the alarm ID and original trigger
			// time travel with it as extras.
			Intent newIntent = new Intent(alarmSetting.getIntent());
			newIntent.putExtra(EXTRA_ALARM_ID, alarmID);
			newIntent.putExtra(EXTRA_ALARM_TRIGGER_TIME, alarmSetting.getTriggerTime());
			// The actions are this app's own; a service intent must name its package from Android 5 on.
			newIntent.setPackage(m_context.getPackageName());
			
			PowerManager pm = (PowerManager)m_context.getSystemService(Context.POWER_SERVICE);
			// The lock is acquired and released at once; with ACQUIRE_CAUSES_WAKEUP and
			// ON_AFTER_RELEASE this turns the screen on and lets it stay lit briefly, rather than
			// holding the device awake while the intent is delivered.
			PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                        CtUtilityIntent.getAppSpecificIntent(m_context, "CtAlarmManager.WakeLock"));
			
			wakeLock.acquire();
			wakeLock.release();
			
			int type = alarmSetting.getType();
			
			switch (type) {
			case ALARM_TYPE_BROADCAST:
				m_context.sendBroadcast(newIntent);
				break;
			case ALARM_TYPE_SERVICE:
				m_context.startService(newIntent);
				break;
			case ALARM_TYPE_ACTIVITY:
				// Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK;
				// failures are logged so the one-shot cleanup below still runs.
				try {
					// start in a new task, reusing the activity if it is already on top
					newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					m_context.startActivity(newIntent);
				}
				catch(Exception ex) {
					CtUtilityLogger.e(TAG, ex.getMessage());
				}
				break;
			}
			
			// clear out the particular alarm, if this is non-repetitive alarm
			if (alarmSetting.getInterval() == 0)
				m_alarmSettings.removeAlarmSetting(alarmID);
		}
	}
	
	/**
	 * Reschedule all pending alarms exist in system.
	 */
	public void reschedulePendingAlarms(){
		// reshcedule the pending alarms after system reboot
		long currentTime = System.currentTimeMillis();
		// getAllAlarmSetting returns null when the database cannot be read.
		ArrayList<CtAlarmSettingItem> alarms = m_alarmSettings.getAllAlarmSetting();
		
		if(alarms != null && alarms.size() > 0) {
			for(CtAlarmSettingItem alarm: alarms) {
				if (alarm.isRescheduleOnReboot()){
					// A missed alarm is fired once through alarmTriggered, which also removes it
					// if it is one-shot; a repeating missed alarm is re-registered with the
					// system from its next trigger time.
					if (currentTime > alarm.getTriggerTime()){
						//missed out the alarm, fire it now and add repeating ones back to scheduler
						alarmTriggered(alarm.getAlarmID());
						long interval = alarm.getInterval();
						if (interval > 0) {
							long nextTime = alarm.getTriggerTime() + ((currentTime - alarm.getTriggerTime()) / interval + 1) * interval;
							addAlarmInternal(alarm.getAlarmID(), nextTime, interval, alarm.isWakeupOnTrigger());
						}
					}
					else{
						//add it back to scheduler
						addAlarmInternal(alarm.getAlarmID(), alarm.getTriggerTime(), alarm.getInterval(), alarm.isWakeupOnTrigger());
					}
				}
				else{
					// remove it
					m_alarmSettings.removeAlarmSetting(alarm.getAlarmID());
				}
			}
		}
	}

}
