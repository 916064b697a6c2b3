/*
 * Runs the alarm clock as one shared instance. It schedules alarm, snooze, bluetooth-preparation
 * and timeout wake-ups through CtAlarmManager, keeps each alarm's IDs in the
 * CtAlarmClockSettingItem objects, and saves those items through CtAlarmClockSettings. It plays
 * the alarm tone on one MediaPlayer and speaks the current time on a second one by chaining asset
 * clips. It posts status notifications and sends every app event to its observers. Callers get the
 * object with instance() and must call init(context) before anything else, because the context,
 * managers and players stay null until then. The field holding the running alarm and the field
 * holding the playing tone are what the start, snooze, stop, timeout and phone-call paths share.
 */
package com.fennolor.logic.alarmClock;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.fennolor.lib.utility.CtUtilityFile;
import com.fennolor.lib.utility.CtUtilityIDGenerator;
import com.fennolor.lib.utility.CtUtilityIntent;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilitySystemCheck;
import com.fennolor.lib.utility.CtUtilityTime;
import com.fennolor.ossrv.alarm.CtAlarmManager;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

/**
 * As an Observable, it gives registered observers a CtAlarmClockAppLogicCallbackWrapper for each
 * event. The Observer and audio-focus callbacks are implemented but do nothing, and the completion
 * callback drives both players.
 */
public class CtAlarmClockAppLogic extends Observable implements Observer, 
																MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener 
{
	/************************************************************
	*
	* Constants
	*
	************************************************************/
	private static final String  TAG = "CtAlarmClockAppLogic";
	
	/**
	 * The raw action goes through CtUtilityIntent.getAppSpecificIntent both when the timeout is
	 * scheduled and when the receiver matches it, so both places must keep using the same
	 * transform.
	 */
	private static final String ACTION_ALARM_TIMEOUT		= "com.fennolor.logic.alarmClock.intent.ACTION_ALARM_TIMEOUT";
	
	/**
	 * This preferences file holds the last chosen tone type and tone. updateDefaultAlarmSound
	 * writes it and the getUpdatedAlarmSound methods read it.
	 */
	private static final String ALARM_TONE_PREF = "CT_ALARM_TONE_PREF";
	/**
	 * Key for the int tone type. It reads back as -1 when nothing was saved.
	 */
	private static final String PREVIOUS_ALARM_TYPE = "PreviousAlarmType";
	/**
	 * Key for the tone path or URI string. It reads back as null when nothing was saved.
	 */
	private static final String PREVIOUS_ALARM_TONE = "PreviousAlarmTone";
	
	/**
	 * These are the steps of the spoken time report. Each completion of the time-report player
	 * plays the clip for the current step and then moves to the next one.
	 */
	private static final int			TIME_REPORT_STAGE_HR		= 0;
    private static final int			TIME_REPORT_STAGE_MIN		= 1;
    private static final int			TIME_REPORT_STAGE_AM_PM		= 2;
    private static final int			TIME_REPORT_STAGE_DONE		= 3;
    
    //Unique IDs for Notications
    private final static int SUMMARY_ALARM_NOTIFICATION_ID = CtUtilityIDGenerator.NOTIFICATION_ID_ALARM_SUMMARY;
    /**
     * There is one fixed ID for the sounding alarm, so only one active-alarm notification can
     * exist at a time.
     */
    private final static int ACTIVE_ALARM_NOTIFICATION_ID = CtUtilityIDGenerator.NOTIFICATION_ID_ALARM_ACTIVE;
    /**
     * Each alarm's ID is OR-ed with this mask in getMissNotificationID to give it its own
     * missed-alarm notification slot.
     */
    private final static int MISS_ALARM_NOTIFICATION_MASK = CtUtilityIDGenerator.NOTIFICATION_MASK_ALARM_MISSED;
    /**
     * Each snooze alarm's ID is OR-ed with this mask in getSnoozeNotificationID.
     */
    private final static int SNOOZE_ALARM_NOTIFICATION_MASK = CtUtilityIDGenerator.NOTIFICATION_MASK_ALARM_SNOOZED;
	
	/**
	 * When mHandler gets this message, it tries again to resume the tone after audio focus was
	 * refused.
	 */
	private static final int MSG_START_ALARM_AFTER_PHONE = 1;
    
	/************************************************************
	*
	* Attributes
	*
	************************************************************/
	static CtAlarmClockAppLogic s_appLogic = null;
	
	//Pointer to Android Notification Manager
    private NotificationManager m_NotificationManager = null;
    
	//Pointer to Android Alarm Manager	 
	private CtAlarmManager m_alarmManager = null;
	
	/**
	 * Bluetooth manager, used for the paired-device queries and for suspending and resuming A2DP
	 * on the connected device.
	 */
	private CtBluetoothDeviceManager m_BTDevManager = null;
	
	/**
	 * Stores the alarm settings. Every change the schedule makes to an item is saved here with
	 * updateAlarm.
	 */
	private CtAlarmClockSettings m_alarmClockSettings = null;
	/**
	 * Holds the item whose alarm is sounding now. It is non-null from startAlarm until stopAlarm
	 * or snoozeAlarm clears it.
	 */
	private CtAlarmClockSettingItem m_currAlarmClockSettingItem = null;
	
	//Pointer to Android Media Player
	private MediaPlayer m_mediaPlayer = null;
	/**
	 * A second player lets the time report run without resetting the alarm player. onCompletion
	 * tells the two apart by identity.
	 */
	private MediaPlayer m_mediaPlayerTimeReport = null;
	
	/**
	 * Values of Calendar.HOUR, MINUTE and AM_PM taken when reportTime starts. They are read one
	 * step at a time in onCompletion.
	 */
	private int			m_timeReportHr = 0;
	private int			m_timeReportMin = 0;
	private int			m_timeReportAMPM = 0;
	/**
	 * The current TIME_REPORT_STAGE_ value, read when the time-report player finishes.
	 */
	private int			m_timeReportStage = 0;
	/**
	 * Asset folder and locale subfolder used to build each clip path as
	 * "<path>/<locale>/<name>.mp3".
	 */
	private String	    m_audioFilePath = null;
	private String 		m_localeCode = null;
	/**
	 * True from reportTime until the DONE step runs. It makes reportTime ignore new requests in
	 * between.
	 */
	private boolean		m_isReportingTime = false;
	/**
	 * Non-null only after startAlarmTone has started playback. stopAlarmTone, muteAlarmTone and
	 * setAlarmToneState all do nothing while it is null.
	 */
	private String 		m_currentAlarmTone = null;
	/**
	 * The output-mode bits of the playing tone. They are kept so stopAlarmTone can undo the
	 * matching routing, and reset to 0 afterwards.
	 */
	private int			m_alarmMode = 0;
	
	//Application context
	private Context m_context = null;
	
	/**
	 * Music-stream volume saved before startAlarmTone raises it. stopAlarmTone puts it back.
	 */
	private int m_audioStreamMusicVolume = 0;		// cache user music volume before playing alarm
	/**
	 * True once startAlarmTone has changed stream volumes. stopAlarmTone restores volumes only
	 * when this is set.
	 */
	private boolean 	m_streamVolSettingCached = false;
	
	/**
	 * The stream the tone plays on. muteAlarmTone mutes this stream.
	 */
	private int	m_alarmStream = AudioManager.STREAM_ALARM;
	
	/**
	 * True while the telephony call state is not idle. The receiver updates it and
	 * setAlarmToneState uses it to pause or resume the tone.
	 */
	private boolean m_phoneActive = false;
    
    /**
     * Starts true and is set false by startAlarm. Nothing in this class sets it back to true, so
     * outside callers do that through setAlarmStopped.
     */
    private boolean m_alarmStopped = true;
    
	/************************************************************
	*
	* Methods
	*
	************************************************************/  
	//This class is a singleton class, created lazily on first use
	//To use the class, invoke <class name>.instance() method to obtain 
	//the reference to the itself, then invoke the desired methods
	private CtAlarmClockAppLogic() 
	{
		// The constructor only logs. All real setup is in init, so the object is unusable until
		// init runs.
		CtUtilityLogger.v(TAG, "create CtAlarmClockAppLogic");
	}
	
	/**
	 * Each member is created only while it is still null, so calling this again does not rebuild
	 * the managers or players. The two receivers, however, are registered again on every call.
	 */
	public void init(Context context)
	{
		CtUtilityLogger.v(TAG, "init");
		// The application context is kept rather than the caller's context, because the single
		// instance outlives any one screen.
		if(m_context == null)
		{
			//Store application context for future use
			m_context = context.getApplicationContext();
		}
		
		if(m_alarmManager == null)
		{
			// The alarm manager is also a single shared instance, so this object shares its
			// schedule with any other user of CtAlarmManager.
			m_alarmManager = CtAlarmManager.instance();
	        //success not handled atm
	        m_alarmManager.init(m_context);
	        //reschedule persisted alarms
	        m_alarmManager.reschedulePendingAlarms();
	        //register observer after reschedule
	        m_alarmManager.addObserver(this);
		}
		
		// Bluetooth setup. This object observes the manager, but update ignores its events.
		if(m_BTDevManager == null)
		{
			m_BTDevManager = CtBluetoothDeviceManager.instance();
			m_BTDevManager.init(m_context, 1);
			m_BTDevManager.addObserver(this);
		}
		
		if(m_alarmClockSettings == null)
		{
			m_alarmClockSettings = new CtAlarmClockSettings(m_context);
		}
		
		// Both players report to this object's onCompletion, which checks which one finished.
		if(m_mediaPlayer == null)
		{
			//Instantiate media player
			//Will throw IllegalStateException if fail
			m_mediaPlayer = new MediaPlayer();
			m_mediaPlayer.setOnCompletionListener(this);
		}
		
		if(m_mediaPlayerTimeReport == null)
		{
			//Instantiate media player for time reporting
			//Will throw IllegalStateException if fail
			m_mediaPlayerTimeReport = new MediaPlayer();
			m_mediaPlayerTimeReport.setOnCompletionListener(this);
		}
		
		if(m_NotificationManager == null)
		{
			m_NotificationManager = 
        		(NotificationManager)m_context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		
		//for alarm timeout
		 IntentFilter filter = new IntentFilter(CtUtilityIntent.getAppSpecificIntent(m_context, ACTION_ALARM_TIMEOUT)); 
		 // Timeout broadcasts come from the wake-up scheduled in startAlarm. m_Receiver handles
		 // them by stopping the alarm and reporting it as missed.
		 m_context.registerReceiver(m_Receiver, filter);
		 
		 //phone application state
         IntentFilter phoneFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
         // Phone-state broadcasts let the tone pause during a call and resume afterwards.
         m_context.registerReceiver(m_Receiver, phoneFilter);
         TelephonyManager tmgr = (TelephonyManager)m_context.getSystemService(Context.TELEPHONY_SERVICE);
         // The call state is read now so the receiver's first change check compares against the
         // real state and not against the default false.
         m_phoneActive = tmgr.getCallState() != TelephonyManager.CALL_STATE_IDLE;
	}
	
	//Public static method to obtain a reference of the class
	//In case instance to the class is not yet existed, instance to the class
	//will be created
	public static synchronized CtAlarmClockAppLogic instance()
	{
		// Created lazily on first call. The method is synchronized so two threads cannot each
		// create an instance.
		if(s_appLogic == null)
		{
			s_appLogic = new CtAlarmClockAppLogic();			
		}
		return s_appLogic;		
	}
	
	/**
	 * Observable delivers nothing unless the changed flag is set. Setting it before each call
	 * makes every event reach the observers.
	 */
	@Override
	public void notifyObservers(Object data) {
		setChanged();
		super.notifyObservers(data);
	}

	/**
	 * Wraps the event and its parameters for observers. A list refresh also rebuilds the summary
	 * notification, so the status bar stays in step with the list.
	 */
	public void giveNotification(CtAlarmClockAppEvents alarmAppEvent, Object[] params) 
	{
		if( alarmAppEvent == CtAlarmClockAppEvents.REFRESH_ALARM_LIST )
		{
			CtAlarmClockService.triggerAlarmSummaryNotification(m_context);
		}
		notifyObservers(new CtAlarmClockAppLogicCallbackWrapper(alarmAppEvent, params));
	}
	
	public void setAlarmStopped(boolean isStopped)
	{
		m_alarmStopped = isStopped;
	}
	
	public boolean isAlarmStopped()
	{
		return m_alarmStopped;
	}
	
	/**
	 * The alarm is scheduled first, and the setting is stored only if scheduling gave a valid ID.
	 * The method returns the stored setting's ID, or -1 when scheduling failed and nothing was
	 * stored. Observers are asked to refresh in both cases.
	 */
	public int addAlarm(CtAlarmClockSettingItem alarmClockSetting)
	{
		int associatedAlarmID = internalAddAlarm(alarmClockSetting);
		int id = -1;
		if( associatedAlarmID != -1 )
		{
			alarmClockSetting.setAssociatedAlarmID(associatedAlarmID);
			id = m_alarmClockSettings.addAlarmSetting(alarmClockSetting);
		}
		giveNotification(CtAlarmClockAppEvents.REFRESH_ALARM_LIST, null);
		return id;
	}
	
	//Calculate triggerTime set AssociatedAlarmID and trigger
	private int internalAddAlarm(CtAlarmClockSettingItem alarmClockSetting)
	{
		// The setting item works out the next trigger time from its own time and repeat fields.
		// That moment is used for the main wake-up and, in bluetooth mode, for the preparation
		// wake-up.
		long triggerTime = alarmClockSetting.calculateNextTriggerTime();
		
		// bit 2 of the mode: bluetooth output
		if((alarmClockSetting.getMode() & CtAlarmClockSettingItem.ALARM_MODE_MASK_BT) != 0)
		{
			// The bluetooth preparation wake-up is registered before the main alarm, so it exists
			// even if the main registration then fails.
			registerBTPrepAlarm(alarmClockSetting,  triggerTime);
		}
		// A return of -1 means scheduling failed. Callers of internalAddAlarm check for that
		// value.
		int associatedAlarmID = m_alarmManager.addAlarm( 
					triggerTime,
					CtUtilityIntent.getAppSpecificIntent(m_context, "com.fennolor.logic.alarmClock.intent.ACTION_ALARM_TRIGGERED"),
					1,
					0,
					true,
					true);
		
		// The trigger time and alarm ID are written to the item only on success, so a failed add
		// leaves the old values.
		if( associatedAlarmID != -1 )
		{
			alarmClockSetting.setTriggerTime(triggerTime);
			alarmClockSetting.setAssociatedAlarmID(associatedAlarmID);
			CtAlarmClockService.triggerAlarmSummaryNotification(m_context);
		}
		return associatedAlarmID;
		
	}
	
	/**
	 * Cancels the main, snooze and bluetooth-preparation wake-ups and sets each stored ID to -1.
	 * That way a later cancel cannot hit an ID the alarm manager has since given to another alarm.
	 * The main ID is cancelled even when it is already -1, while the snooze and bluetooth IDs are
	 * checked first. The snooze notification is keyed by the snooze alarm's ID.
	 */
	private void internalCancelAlarm(CtAlarmClockSettingItem alarmClockSetting)
	{
		m_alarmManager.cancelAlarm(alarmClockSetting.getAssociatedAlarmID());
		//Don't want wrong ID to be accidentally used to cancel
		alarmClockSetting.setAssociatedAlarmID(-1);
		int snoozeID = alarmClockSetting.getAssociatedSnoozeID();
		if( snoozeID != -1 )
		{
			m_alarmManager.cancelAlarm(snoozeID);
			alarmClockSetting.setAssociatedSnoozeID(-1);
			cancelNotification(getSnoozeNotificationID(snoozeID));
		}
		
		int btWakeID = alarmClockSetting.getAssociatedBtWakeID();
		if( btWakeID != -1 )
		{
			m_alarmManager.cancelAlarm(btWakeID);
			alarmClockSetting.setAssociatedBtWakeID(-1);
		}
		
		CtAlarmClockService.triggerAlarmSummaryNotification(m_context);
	}
	
	// schedules the bluetooth preparation 10 seconds before the alarm
	private void registerBTPrepAlarm(CtAlarmClockSettingItem alarmClockSetting,  long triggerTime)
	{
		// Subtracting 10000 ms puts the preparation wake-up 10 seconds early. For example, a
		// trigger at 07:00:00 gives 06:59:50. If registration fails, the item keeps whatever
		// bluetooth ID it had before.
		int btWakeAlarmID = m_alarmManager.addAlarm(
				triggerTime - 10000L,
				CtUtilityIntent.getAppSpecificIntent(m_context, "com.fennolor.logic.alarmClock.intent.ACTION_ALARM_BT_PREP"),
				1,
				0,
				true,
				true);
		if(btWakeAlarmID != -1)
		{
			alarmClockSetting.setAssociatedBtWakeID(btWakeAlarmID);
		}
	}

	public void updateAlarm(CtAlarmClockSettingItem alarmClockSetting, boolean doNotification)
	{
		// The stored copy is compared with the edited item. Only changes to repeat days, snooze
		// length, hour, minute or enabled state reschedule the alarm. Other edits, such as tone or
		// volume, are only saved.
		CtAlarmClockSettingItem oldSetting = m_alarmClockSettings.getAlarmSetting(alarmClockSetting.getID());
		
		if (oldSetting.getAlarmRepeatMask() != alarmClockSetting.getAlarmRepeatMask() ||
			oldSetting.getSnoozeDurationMinutes() != alarmClockSetting.getSnoozeDurationMinutes() ||
			oldSetting.getAlarmTimeHr() != alarmClockSetting.getAlarmTimeHr() ||
			oldSetting.getAlarmTimeMin() != alarmClockSetting.getAlarmTimeMin() ||
			oldSetting.isEnabled() != alarmClockSetting.isEnabled())
		{
			
			// The edited item must still carry the old scheduled IDs for this cancel to reach
			// them.
			internalCancelAlarm(alarmClockSetting);
			// A disabled alarm stays cancelled. An enabled one is scheduled again with a newly
			// worked-out trigger time.
			if( alarmClockSetting.isEnabled() )
			{
				int id = internalAddAlarm(alarmClockSetting);
				if(id != -1 )
				{
					alarmClockSetting.setAssociatedAlarmID(id);
				}
			}
		}
		
		m_alarmClockSettings.updateAlarm(alarmClockSetting);
		if(doNotification)
		{
			giveNotification(CtAlarmClockAppEvents.REFRESH_ALARM_LIST, null);
		}
	}
	
	/**
	 * Disabling cancels all of the alarm's wake-ups. Enabling marks the item enabled only when
	 * scheduling succeeds, so a failed add leaves it disabled. The item is saved either way.
	 */
	public void toggleAlarmState(CtAlarmClockSettingItem alarmClockSetting, boolean doNotification)
	{
		if( alarmClockSetting.isEnabled() )
		{
			internalCancelAlarm(alarmClockSetting);
			alarmClockSetting.setEnabled(false);
		}
		else
		{
			if(internalAddAlarm(alarmClockSetting) != -1)
			{
				alarmClockSetting.setEnabled(true);
			}
		}
		m_alarmClockSettings.updateAlarm(alarmClockSetting);
		if(doNotification)
		{
			giveNotification(CtAlarmClockAppEvents.REFRESH_ALARM_LIST, null);
		}
	}	

	
	/**
	 * Clearing the running item first makes isAlarmRunning false before any observer reacts. Then
	 * the tone stops, the timeout wake-up is cancelled and bluetooth is restored.
	 */
	public void snoozeAlarm(CtAlarmClockSettingItem alarmClockSetting)
	{
		m_currAlarmClockSettingItem = null;
		stopAlarmTone();
		
		m_alarmManager.cancelAlarm(alarmClockSetting.getAlarmTimeoutID());
		alarmClockSetting.setAlarmTimeoutID(-1);
		
		//restore bluetooth if did connect
		CtAlarmClockService.requestBluetoothRestore(m_context);
		// The snooze moment counts from now, not from the original trigger. For example, a 5
		// minute snooze at 07:02 fires at 07:07, and its bluetooth preparation at 07:06:50.
		Calendar calendar = CtUtilityTime.getTimeAfterInMinutes(alarmClockSetting.getSnoozeDurationMinutes());
		int newAlarmID = m_alarmManager.addAlarm( calendar.getTimeInMillis(),
				CtUtilityIntent.getAppSpecificIntent(m_context, "com.fennolor.logic.alarmClock.intent.ACTION_ALARM_TRIGGERED"),
				1,
				0,
				true,
				true);

		// The snooze wake-up gets its own ID, separate from the main alarm ID. internalCancelAlarm
		// and deleteAlarm cancel it through this field.
		alarmClockSetting.setAssociatedSnoozeID(newAlarmID);
		// The snooze moment is stored as the trigger time, so the next-alarm display shows it.
		alarmClockSetting.setTriggerTime(calendar.getTimeInMillis());
		// The preparation wake-up is registered for every snooze, whatever the alarm's mode. This
		// differs from internalAddAlarm, which checks the bluetooth bit.
		registerBTPrepAlarm(alarmClockSetting,  calendar.getTimeInMillis());
		
		// The snooze count lets stopAlarm tell that the alarm was snoozed and reset it.
		alarmClockSetting.increaseSnoozeCount();
		m_alarmClockSettings.updateAlarm(alarmClockSetting);
		
		// The active-alarm notification goes away and a snooze notification keyed by the alarm
		// takes its place.
		cancelActiveAlarmNotification();		
		giveNotification(CtAlarmClockAppEvents.REFRESH_ALARM_LIST, null);
		
		CtAlarmClockService.triggerAlarmSummaryNotification(m_context);
		CtAlarmClockService.triggerSnoozeAlarmNotification(m_context, alarmClockSetting);
	}
	
	
	//in response to timeout
	void stopRunningAlarm()
	{
		// The running item is copied to a local variable first, because stopAlarm clears the field
		// and the missed-alarm event still needs the item.
		CtUtilityLogger.d(TAG, "stopRunningAlarm");
		CtAlarmClockSettingItem currAlarmSettingItem = m_currAlarmClockSettingItem;
		
		if( currAlarmSettingItem != null )
		{
			stopAlarm(currAlarmSettingItem);
			
			//treat as miss notification
			Object[] objs = new Object[1];
			objs[0] = currAlarmSettingItem;
			giveNotification(CtAlarmClockAppEvents.MISS_ALARM_NOTIFICATION, objs);
		}
	}
	
	/**
	 * True only between startAlarm and the next stopAlarm or snoozeAlarm.
	 */
	boolean isAlarmRunning()
	{
		return m_currAlarmClockSettingItem != null;
	}
	
	//Starts playing the alarm and schedules its timeout
	public void startAlarm(CtAlarmClockSettingItem alarmClockSetting)
	{
		// Starts the tone, schedules a timeout after the alarm's duration, and marks this item as
		// the running alarm.
		CtUtilityLogger.v(TAG, "startAlarm");
		
		// An alarm that is still sounding is stopped and reported as missed before the new one
		// takes over.
		if( m_currAlarmClockSettingItem != null )
		{
			stopRunningAlarm();
		}
		
		//validate tone used, will default tone if tone cannot be found
		String alarmToneName = alarmClockSetting.getAlarmTone();
		int alarmToneType = alarmClockSetting.getAlarmType();
		
		boolean useValidFile = false;
		if (alarmToneType == CtAlarmClockSettingItem.ALARM_TYPE_MUSIC)	//force use of music lib when anything selected from music
		{
			// A music file counts as valid only if its path is non-null and CtUtilityFile finds
			// the file.
			useValidFile = (alarmToneName != null) && CtUtilityFile.fileExist(alarmToneName);
			
			// Audio files can be deleted after alarm creation, use default alarm if this occurs
			if (!useValidFile)
			{
				// use first file in music lib, if none use ring tone if none, use default alarm tone
				alarmToneName = getFirstMusicFilePath();
				// With no music on the device, the first alarm-type ringtone is used instead. The
				// type is switched too, so startAlarmTone reads the value as a URI and not as a
				// file path.
				if (alarmToneName == null)
				{
					alarmToneName = getDefaultRingtoneFilePath();
					alarmToneType = getDefaultRingtoneType();
				}
			}
		}
			
		// Looping is on, so the tone repeats until something stops it. It does not end on its own.
		startAlarmTone(alarmToneType, alarmClockSetting.getMode(), alarmToneName, alarmClockSetting.getVolumeSetting(), true);
		
		// The timeout moment is the alarm's duration counted from now. For example, a 10 minute
		// duration started at 07:00 times out at 07:10.
		Calendar timeoutCalendar = CtUtilityTime.getTimeAfterInMinutes(alarmClockSetting.getDurationSettingMinutes());
		
		// This wake-up sends ACTION_ALARM_TIMEOUT, which m_Receiver turns into stopAlarm plus a
		// missed-alarm event.
		int timeoutID = m_alarmManager.addAlarm(timeoutCalendar.getTimeInMillis(), 
											CtUtilityIntent.getAppSpecificIntent(m_context, ACTION_ALARM_TIMEOUT), 
											0,
											0, 
											true, 
											false);
		
		alarmClockSetting.setAlarmTimeoutID(timeoutID);
		// The last trigger time is set to now. The snooze ID is cleared because this wake-up has
		// replaced any snooze that was pending.
		alarmClockSetting.setLastTriggerTime(CtUtilityTime.getCurrentTime().getTimeInMillis());
		alarmClockSetting.setAssociatedSnoozeID(-1);
		m_alarmClockSettings.updateAlarm(alarmClockSetting);
        
		// This is set last, after the schedule and storage updates, so isAlarmRunning turns true
		// only once the alarm is fully set up.
		m_currAlarmClockSettingItem = alarmClockSetting;
		setAlarmStopped(false);
	}

	/**
	 * Stops the alarm as usual, then tells observers it was missed, with the item as the only
	 * parameter.
	 */
	public void handleMissedAlarm(CtAlarmClockSettingItem alarmClockSetting)
	{
		CtUtilityLogger.v(TAG, "handleMissedAlarm");
		stopAlarm(alarmClockSetting);
		Object[] args = new Object[1];
		args[0] = alarmClockSetting;
		giveNotification(CtAlarmClockAppEvents.MISS_ALARM_NOTIFICATION, args);
	}
	
	/**
	 * Order matters. First the running item is cleared and the tone stopped. Then the timeout is
	 * cancelled and bluetooth restored. Then every scheduled wake-up is removed, and finally the
	 * alarm is either disabled or scheduled for its next occurrence.
	 */
	public void stopAlarm(CtAlarmClockSettingItem alarmClockSetting)
	{
		CtUtilityLogger.v(TAG, "StopAlarm");
		m_currAlarmClockSettingItem = null;
		stopAlarmTone();
		m_alarmManager.cancelAlarm(alarmClockSetting.getAlarmTimeoutID());
		alarmClockSetting.setAlarmTimeoutID(-1);
		CtAlarmClockService.requestBluetoothRestore(m_context);
		internalCancelAlarm(alarmClockSetting);

		// no repeat: one-shot alarm is disabled, otherwise the next occurrence is scheduled
		if(alarmClockSetting.getAlarmRepeatMask() == 0)
		{
			// A repeat mask of 0 means a one-time alarm. It stays in the list but is switched off.
			alarmClockSetting.setEnabled(false);
		}
		else
		{
			internalCancelAlarm(alarmClockSetting);
			// For repeating alarms, internalAddAlarm works out the next matching day's trigger
			// time from the setting.
			internalAddAlarm(alarmClockSetting);
		}
		
		//SNOOZE
		if( alarmClockSetting.isSnoozeEnabled() && (alarmClockSetting.getSnoozeCount() != 0 ) )
		{
			alarmClockSetting.resetSnoozeCount();
			alarmClockSetting.setAssociatedSnoozeID(-1);
		}
		
		m_alarmClockSettings.updateAlarm(alarmClockSetting);
		cancelActiveAlarmNotification();
		
		CtAlarmClockService.triggerAlarmSummaryNotification(m_context);
	}
		
	// alarm type: 0 = device default ringtone, 1 = music, 2 = alarm ringtone
	public void getAlarmToneList(int alarmType, ArrayList<String> toneNameList, ArrayList<String> toneList) 
	{
		// Fills the caller's lists for the requested tone type. An unknown type leaves both lists
		// unchanged.
		switch (alarmType) {
			case CtAlarmClockSettingItem.ALARM_TYPE_MUSIC:
				getMusicList(toneNameList, toneList);
				break;
			case CtAlarmClockSettingItem.ALARM_TYPE_RINGTONE:
				getRingtoneList(true, toneNameList, toneList);
				break;
			case CtAlarmClockSettingItem.ALARM_TYPE_ALARMTONE:
				getRingtoneList(false, toneNameList, toneList);
				break;
			default:
				break;
		}
	}

	/**
	 * Turns a stored tone value into a display name. It returns null when the value is null, the
	 * type is unknown, or no match is found.
	 */
	public String getAlarmToneName(int alarmType, String alarmTone) 
	{
		String alarmToneName = null;
		if (alarmTone != null)
    	{
    		switch (alarmType) 
    		{
    			case CtAlarmClockSettingItem.ALARM_TYPE_MUSIC:
    				alarmToneName = getMusicName(alarmTone);
    				break;
    			case CtAlarmClockSettingItem.ALARM_TYPE_RINGTONE:
    			case CtAlarmClockSettingItem.ALARM_TYPE_ALARMTONE:
    				alarmToneName = getRingtoneName(alarmTone);
    				break;
				default:
					break;
    		}
    	}
		return alarmToneName;
	}
	
	/**
	 * Looks up the music row whose file path equals the given path. It returns "title (artist)",
	 * or null when there is no such row.
	 */
	private String getMusicName(String path)
	{
	    // Query external media for music
	    ContentResolver resolver = m_context.getContentResolver();
	    String toneName = null;
	    
	    // Sort alphabetically
	    final String[] cols = new String[] {
	        MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE
	    };

	    Cursor cur = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
	            cols, "is_music != 0" + " AND " + MediaStore.Audio.Media.DATA + "=?", new String[] { path } , 
	            MediaStore.Audio.Media.TITLE);
	    
	    CtUtilityLogger.v(TAG, "music file path : " + path );
	    
	    // The count check and moveToFirst together make sure there is a row before any column is
	    // read.
	    if (cur != null && cur.getCount() != 0 && cur.moveToFirst()) 
	    {
	        //add in "title (artist)" format
	    	toneName = cur.getString(1) + " (" + cur.getString(0) + ")";
	    }
	    else
	    {
	    	CtUtilityLogger.v(TAG, "No available music file");
	    }
	    
	    return toneName;
	}
	
	// don't need to call this every time
	public void refreshMusicList()
	{
		// Asks the resolver to sync the external audio collection, using an empty extras bundle.
		ContentResolver resolver = m_context.getContentResolver();
		Bundle extras = new Bundle();
		resolver.startSync(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, extras );
	}
	
	/**
	 * The toneList parameter may be null, and only it is cleared. The caller must pass an empty
	 * toneNameList. Names and paths are added in pairs, so index i in one list matches index i in
	 * the other.
	 */
	private void getMusicList(ArrayList<String> toneNameList, ArrayList<String> toneList)
	{
	    // Query external media for music
	    ContentResolver resolver = m_context.getContentResolver();
	    
	    if (toneList != null) {
	    	toneList.clear();
	    }
	    
	    // Sort alphabetically
	    final String[] cols = new String[] {
	        MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA
	    };

	    Cursor cur = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
	            cols, "is_music != 0" , null, 
	            MediaStore.Audio.Media.TITLE);
	    
	    // Rows come sorted by title. Column 0 is the artist, column 1 the title and column 2 the
	    // file path, matching the order of cols.
	    if (cur != null && cur.getCount() != 0 && cur.moveToFirst()) 
	    {
	        do 
	        {
	            //add in "title (artist)" format
	            toneNameList.add( cur.getString(1) + " (" + cur.getString(0) + ")" );
	            if (toneList != null)
	            {
	            	toneList.add(cur.getString(2));
	            }
	        } while (cur.moveToNext());
	    	cur.close();
	    }
	    else
	    {
	    	CtUtilityLogger.v(TAG, "No available music file");
	    	// When there is no music, a placeholder is added to the names only. The path list then
	    	// has one fewer entry than the name list.
	    	toneNameList.add("No music found");
	    }
	}
	
	//Used for internal
	String getFirstMusicFilePath()
	{
	    // Query external media for music
	    ContentResolver resolver = m_context.getContentResolver();
	    
	    // Sort alphabetically
	    final String[] cols = new String[] {
	        MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA
	    };

	    // Uses the same title-sorted query as the list, so the first entry shown to the user is
	    // the file used as the fallback. Returns null when there is no music.
	    Cursor cur = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
	            cols, "is_music != 0" , null, 
	            MediaStore.Audio.Media.TITLE);
	    
	    String filePath = null;
	    if (cur != null && cur.getCount() != 0 && cur.moveToFirst()) 
	    {
	    	filePath =  cur.getString(2);
	    	cur.close();
	    }
	    else
	    {
	    	CtUtilityLogger.v(TAG, "No available music file");
	    }
	    
	    return filePath;
	}
	
	/**
	 * Returns the URI string of the first alarm-type ringtone, or null when there is none.
	 * startAlarm uses this when it cannot find any music.
	 */
	String getDefaultRingtoneFilePath()
	{
	    RingtoneManager ringtoneManager = new RingtoneManager(m_context);
	    ringtoneManager.setType(RingtoneManager.TYPE_ALARM);
	    Uri uri = ringtoneManager.getRingtoneUri(0);
	    
	    return uri != null ? uri.toString() : null;
	}
	
	/**
	 * Saves the item's tone type and tone as the defaults for later alarms. commit writes
	 * synchronously before returning.
	 */
	public void updateDefaultAlarmSound(CtAlarmClockSettingItem alarmClockSetting)
	{
		// update default alarm tone
		int alarmSoundType = alarmClockSetting.getAlarmType();
		String toneName	   = alarmClockSetting.getAlarmTone();
				
		SharedPreferences settings = 
 	         m_context.getSharedPreferences(ALARM_TONE_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(PREVIOUS_ALARM_TYPE, alarmSoundType);
        editor.putString(PREVIOUS_ALARM_TONE, toneName);
        editor.commit();
	}
	
	public int getUpdatedAlarmSoundType()
	{
		SharedPreferences settings = m_context.getSharedPreferences(ALARM_TONE_PREF, Context.MODE_PRIVATE);
		// Returns -1 when no type has been saved yet.
		int selectedAlarmType = settings.getInt(PREVIOUS_ALARM_TYPE, -1);
		return selectedAlarmType;
	}
	
	public String getUpdatedAlarmSoundTone()
	{
		SharedPreferences settings = m_context.getSharedPreferences(ALARM_TONE_PREF, Context.MODE_PRIVATE);
		String selectedAlarmTone = settings.getString(PREVIOUS_ALARM_TONE, null);
		return selectedAlarmTone;
	}
	
	/**
	 * Resolves a ringtone URI string to its title, or returns null when RingtoneManager cannot
	 * load it.
	 */
	private String getRingtoneName(String path)
	{
	    Ringtone tone = RingtoneManager.getRingtone(m_context, Uri.parse(path));
	    
	    String toneName = null;
	    if (tone == null)
	    {
	    	CtUtilityLogger.v(TAG, "No matching ringtone");
	    }
	    else
	    {
	    	toneName = tone.getTitle(m_context);
	    }
	    
	    return toneName;
	}
	
	/**
	 * A true flag lists ringtone-type sounds and a false flag lists alarm-type sounds.
	 */
	private void getRingtoneList(boolean defaultRingtone, ArrayList<String> toneNameList, ArrayList<String> toneList)
	{
	    RingtoneManager ringtoneManager = new RingtoneManager(m_context);
	    if (defaultRingtone)
	    {
	    	ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
	    }
	    else
	    {
	    	ringtoneManager.setType(RingtoneManager.TYPE_ALARM);
	    }
	    
	    if (toneList != null) {
	    	toneList.clear();
	    }
	    // The cursor comes from the manager, and its row position matches the index that
	    // getRingtoneUri expects.
	    Cursor cursor = ringtoneManager.getCursor();
	    
	    if (cursor != null && cursor.getCount() != 0 && cursor.moveToFirst())
	    {
		    // i counts rows as the cursor moves forward, so getRingtoneUri(i) gives the URI for
		    // the row whose title was just added.
		    int i = 0;
		    do
		    {
		    	toneNameList.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX)); 
		    	if (toneList != null)
		    	{
		    		toneList.add(ringtoneManager.getRingtoneUri(i).toString());
		    	}
		    	i ++;
		    } while (cursor.moveToNext());
	    }
	    else
	    {
	    	CtUtilityLogger.v(TAG, "No available ringtone");
	    	// As in getMusicList, the placeholder goes only into the names, so the two lists then
	    	// differ in length.
	    	toneNameList.add("No ringtone found");
	    }
	}

	int getDefaultRingtoneType()
	{
		// A fixed value is returned, and startAlarm pairs it with the alarm-type ringtone path.
		return CtAlarmClockSettingItem.ALARM_TYPE_ALARMTONE;
	}
	
	/**
	 * Mutes whichever stream startAlarmTone chose. It does nothing if no tone has been started.
	 */
	void muteAlarmTone()
	{
		if( m_currentAlarmTone != null )
		{
			// mute either music stream or alarm stream to allow music to resume playing after phone application ends
	        AudioManager audioManager = (AudioManager) m_context.getSystemService(Context.AUDIO_SERVICE);
	        audioManager.setStreamMute(m_alarmStream, true);
		}
	}
	
	/**
	 * Asks for transient focus on both the music and alarm streams. A refusal is only logged, and
	 * playback continues.
	 */
	public void startAlarmTone(int alarmType, int mode, String alarmTone, int volume, boolean looping) 
	{
		CtUtilityLogger.v(TAG, "Start playing " + alarmTone + " mode:"+ mode );
	
		AudioManager audioManager = (AudioManager) m_context.getSystemService(Context.AUDIO_SERVICE);
		
		int success = audioManager.requestAudioFocus(this,
	            // Use the music stream.
	            AudioManager.STREAM_MUSIC,
	            // Request transient focus, other application should pause when requesting focus
	            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		
		if (success != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
		{
			CtUtilityLogger.v(TAG, "Unable to get focus for music stream"); 
		}
		
		success = audioManager.requestAudioFocus(this,
	            // Use the alarm stream.
	            AudioManager.STREAM_ALARM,
	            // Request transient focus, other application should pause when requesting focus
	            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		
		if (success != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
		{
			CtUtilityLogger.v(TAG, "Unable to get focus for alarm stream"); 
		}
		
		try {
			// The volume is a percentage scaled to the player's 0 to 1 range. For example, 75
			// gives 0.75 for both channels.
			float actualVolume = ((float)volume) / 100.0f;
			
			// The reset returns the player to its idle state, so setDataSource is allowed even if
			// a previous tone is still loaded or playing.
			m_mediaPlayer.reset();	// and stop if needed
			
			// A music value is a file path. The ringtone and alarm types hold content URIs, so
			// they need the context overload. Any other type sets no source, and the prepare call
			// below then fails.
			if (alarmType == CtAlarmClockSettingItem.ALARM_TYPE_MUSIC)
			{
				m_mediaPlayer.setDataSource(alarmTone);
			}
			else if ((alarmType == CtAlarmClockSettingItem.ALARM_TYPE_RINGTONE) ||
					 (alarmType == CtAlarmClockSettingItem.ALARM_TYPE_ALARMTONE))
			{
			    Uri ringtoneUri = Uri.parse(alarmTone);
			    m_mediaPlayer.setDataSource(m_context, ringtoneUri);
			}
			
			// The mode is kept so stopAlarmTone can undo the routing chosen here.
			m_alarmMode = mode;
			// set stream based on mode
			boolean localOutputOff = (m_alarmMode & CtAlarmClockSettingItem.ALARM_MODE_MASK_LOCAL) == 0;
			boolean bluetoothOutputOff = (m_alarmMode & CtAlarmClockSettingItem.ALARM_MODE_MASK_BT) == 0;
			
			// With both the local and bluetooth bits set, the tone plays on the alarm stream at
			// full volume. The music volume is not saved in this case.
			if (!localOutputOff && !bluetoothOutputOff)
			{
				m_alarmStream = AudioManager.STREAM_ALARM;
								
				m_mediaPlayer.setAudioStreamType(m_alarmStream);
				m_mediaPlayer.setVolume(actualVolume, actualVolume);
				
				// unmute alarm stream
				audioManager.setStreamMute(AudioManager.STREAM_ALARM, false);
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
											 audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM),
											 0);
				
				// Setting the flag tells stopAlarmTone that volumes were changed and may need
				// restoring.
				m_streamVolSettingCached = true;	// currently only cache when set
			}
			else if (localOutputOff)	//use music stream
			{
				// With local output off, the tone plays on the music stream. The music volume is
				// saved first and then raised to its maximum.
				m_alarmStream = AudioManager.STREAM_MUSIC;
				
				m_mediaPlayer.setAudioStreamType(m_alarmStream);
				m_mediaPlayer.setVolume(actualVolume, actualVolume);
				
				m_audioStreamMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 
						 audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 
						 0);
				
				m_streamVolSettingCached = true;	// currently only cache when set
			}
			else if (bluetoothOutputOff) //user bt instead of music stream
			{
				// Two device checks from CtUtilitySystemCheck choose whether the tone goes to the
				// music stream at full volume, as in the local-off branch, or goes through the
				// A2DP suspension path below.
				if( CtUtilitySystemCheck.isZiiO() || CtUtilitySystemCheck.isCreativeAndroid() )
				{
					m_alarmStream = AudioManager.STREAM_MUSIC;
					
					m_mediaPlayer.setAudioStreamType(m_alarmStream);
					m_mediaPlayer.setVolume(actualVolume, actualVolume);
					
					m_audioStreamMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 
												 audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 
							 					 0);

					m_streamVolSettingCached = true;	// currently only cache when set
				}
				else
				{
					try{
						// The exception covers the case where no bluetooth device is connected.
						// The tone still plays on the alarm stream below.
						m_BTDevManager.getConnectedBluetoothDevice().suspendA2dp();	
					}
					catch(NullPointerException e){
						//not a fail save
					}
					
					// The alarm stream is raised to full volume, while the music stream is saved,
					// muted and set to 0, so only the alarm stream is heard.
					m_alarmStream = AudioManager.STREAM_ALARM;
					m_mediaPlayer.setAudioStreamType(m_alarmStream);
					m_mediaPlayer.setVolume(actualVolume, actualVolume);
					// unmute alarm stream
					audioManager.setStreamMute(AudioManager.STREAM_ALARM, false);
					audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
											 	 audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM),
											 	 0);
					
					// mute music stream
					m_audioStreamMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
					
					//triple check
					audioManager.setStreamSolo(AudioManager.STREAM_ALARM, true);
					// Making the alarm stream solo and passing the suspend parameter both repeat
					// the A2DP suspension. stopAlarmTone clears all of them together.
					audioManager.setParameters("A2dpSuspended=true;");
					m_streamVolSettingCached = true;	// currently only cache when set
				}
			}
			
			// Logs the audio routing state at this point, for checking which output the tone
			// takes.
			CtUtilityLogger.v(TAG, "Audio Routing settings - BT A2dp " + audioManager.isBluetoothA2dpOn() + " Sco " + audioManager.isBluetoothScoOn() + " Spk " + audioManager.isSpeakerphoneOn() + " hp " + audioManager.isWiredHeadsetOn());
			
			// prepare runs synchronously, and start follows right after it. Any failure goes to
			// the catches below.
			m_mediaPlayer.setLooping(looping);
			m_mediaPlayer.prepare();
			m_mediaPlayer.start();
			
			// The tone is recorded only after start succeeds, so a failed start leaves it null and
			// stopAlarmTone does nothing. The vibrate-and-pause call that follows takes effect
			// only while a call is active.
			m_currentAlarmTone = alarmTone;
			
			//for vibration
			setAlarmToneState(m_phoneActive, true);
			
	    } catch (IOException e) {
	        // Each failure is only logged and the method returns. The player may then be left idle
	        // with no tone playing.
	        CtUtilityLogger.e(TAG, e.getMessage());
	    } catch (IllegalArgumentException e) {
	        CtUtilityLogger.e(TAG, e.getMessage());
	    } catch (IllegalStateException e) {
	        CtUtilityLogger.e(TAG, e.getMessage());
	    } catch (NullPointerException e) {
	    	CtUtilityLogger.e(TAG, e.getMessage());
	    }
	}
	
	/**
	 * Despite the parameter name, a true first argument means a phone call is active. In that case
	 * the tone is paused and, if asked, the device vibrates once. A false argument means the tone
	 * should resume. It first asks again for focus on both streams and retries later if either is
	 * refused.
	 */
	void setAlarmToneState(boolean playing, boolean hasVibrator)
	{
		if( m_currentAlarmTone != null )
		{
			if (playing) {
				m_mediaPlayer.pause();
				if (hasVibrator) {
					Vibrator vibrator = (Vibrator)m_context.getSystemService(Context.VIBRATOR_SERVICE);
		            if (vibrator != null) {
		                // The vibration pattern waits 1000 ms, vibrates for 500 ms, pauses 2000
		                // ms, then vibrates for 500 ms. A repeat index of -1 plays it only once.
		                long[] pattern = { 1000, 500, 2000, 500 };
		                vibrator.vibrate(pattern, -1);
		            }
				}
			} else {
				AudioManager audioManager = (AudioManager) m_context.getSystemService(Context.AUDIO_SERVICE);
				int success = audioManager.requestAudioFocus(this,
			            // Use the music stream.
			            AudioManager.STREAM_MUSIC,
			            // Request transient focus, other application should pause when requesting focus
			            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
				
				if (success != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
				{
					CtUtilityLogger.v(TAG, "Unable to get focus for music stream"); 
					// The retry runs after 1000 ms. It reads the current phone state when it runs,
					// so if a new call has started the tone is paused instead of started.
					mHandler.sendEmptyMessageDelayed(MSG_START_ALARM_AFTER_PHONE, 1000);
				} else {
					success = audioManager.requestAudioFocus(this,
				            // Use the alarm stream.
				            AudioManager.STREAM_ALARM,
				            // Request transient focus, other application should pause when requesting focus
				            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
					
					if (success != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
					{
						CtUtilityLogger.v(TAG, "Unable to get focus for alarm stream"); 
						mHandler.sendEmptyMessageDelayed(MSG_START_ALARM_AFTER_PHONE, 1000);
					} else {
						m_mediaPlayer.start();
					}
				}
			}
		}
	}
	
	//Handler retrying the alarm tone after a phone call
    private final Handler mHandler = new Handler()
    {
    	// Runs on the thread the handler was created on.
    	@Override
    	public void handleMessage(Message msg)
    	{
    		switch(msg.what)
    		{
	    		case MSG_START_ALARM_AFTER_PHONE:
	    		{
	    			// The retry never vibrates, and it keeps retrying every second for as long as
	    			// focus is refused and the phone stays idle.
	    			setAlarmToneState(m_phoneActive, false);
	    			break;
	    		}
    		}
    	}
    };

	/**
	 * Changes the tone's loudness while it plays, using the same percentage scale as
	 * startAlarmTone, where 50 gives 0.5.
	 */
	public void setAlarmToneVolume(int volume)
	{
		float actualVolume = ((float)volume) / 100.0f;
		m_mediaPlayer.setVolume(actualVolume, actualVolume);
	}
	
	/**
	 * A wake-up that fires with no setting linked to it is cancelled, so it cannot fire again.
	 */
	public void handleOrphanAlarm(int alarmId) {
		CtAlarmClockSettingItem associatedAlarm = m_alarmClockSettings.getAssociatedAlarmSetting(alarmId);
		if(associatedAlarm == null)
		{	
			m_alarmManager.cancelAlarm(alarmId);
    	}
	}

	/**
	 * Undoes what startAlarmTone did, but only if a tone was actually started.
	 */
	public void stopAlarmTone()
	{
		if( m_currentAlarmTone != null )
		{
			try {
				// The exception from stop, for example when the player never reached a started
				// state, is only logged, so the volume restore below still runs.
				m_mediaPlayer.stop();
			} catch (IllegalStateException e) {
		        CtUtilityLogger.e(TAG, e.getMessage());
		    }
			m_currentAlarmTone = null;
			AudioManager audioManager = (AudioManager) m_context.getSystemService(Context.AUDIO_SERVICE);
				
			if (m_streamVolSettingCached)
			{
				boolean localOutputOff = (m_alarmMode & CtAlarmClockSettingItem.ALARM_MODE_MASK_LOCAL) == 0;
				boolean bluetoothOutputOff = (m_alarmMode & CtAlarmClockSettingItem.ALARM_MODE_MASK_BT) == 0;
					
				// The both-outputs case changed only the alarm stream, so it has nothing to
				// restore here.
				if (localOutputOff || bluetoothOutputOff)
				{
					// Local-off mode only raised the music volume, so putting the saved volume
					// back is enough.
					if (localOutputOff)
					{
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, m_audioStreamMusicVolume, 0);
					}
					else //use bluetooth stream
					{
						// temp code to restore the connection
						if( CtUtilitySystemCheck.isZiiO() || CtUtilitySystemCheck.isCreativeAndroid() )
						{
							// Matches the branch in startAlarmTone for the same two device checks.
							audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, m_audioStreamMusicVolume, 0);
							audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
						}
						else
						{
							try{
								// Resumes A2DP on the connected device. The exception covers the
								// case where no device is connected.
								m_BTDevManager.getConnectedBluetoothDevice().resumeA2dp();
							}catch(NullPointerException e){
								//no fail save
							}
						
							// Clears every change the suspension branch made: music volume and
							// mute, alarm solo, and the A2DP parameter.
							audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, m_audioStreamMusicVolume, 0);
							audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
							audioManager.setStreamSolo(AudioManager.STREAM_ALARM, false);
							audioManager.setParameters("A2dpSuspended=false;");
						}
					}
				}
				
				// Clearing the flag makes sure the saved volume is applied only once for each
				// startAlarmTone.
				m_streamVolSettingCached = false;
			}
			
			m_alarmMode = 0;
			
			CtUtilityLogger.v(TAG, "Audio Routing settings reset - BT A2dp " + audioManager.isBluetoothA2dpOn() + " Sco " + audioManager.isBluetoothScoOn() + " Spk " + audioManager.isSpeakerphoneOn() + " hp " + audioManager.isWiredHeadsetOn());
			
			// Focus is given up only if a tone was started, which matches the requests made in
			// startAlarmTone.
			audioManager.abandonAudioFocus(this);
		}
	}
	
	public String getCurrentPlayingAlarmTone() 
	{
		return m_currentAlarmTone;
	}
	
	/**
	 * Asks observers to open the edit screen for this item.
	 */
	public void handleEditItem(CtAlarmClockSettingItem alarmClockSetting)
	{
		Object[] args = new Object[1];
		args[0] = alarmClockSetting;
		giveNotification(CtAlarmClockAppEvents.SHOW_EDIT_ALARM_VIEW, args);
	}
	
	/**
	 * Each scheduled wake-up is cancelled only if its ID is set. The snooze notification is keyed
	 * by the snooze alarm's ID, the missed-alarm notification by the setting's own ID.
	 */
	public void deleteAlarm(CtAlarmClockSettingItem alarmClockSetting) 
	{
		if (alarmClockSetting.getAssociatedAlarmID() != -1)
		{
			m_alarmManager.cancelAlarm(alarmClockSetting.getAssociatedAlarmID());
		}
		
		if (alarmClockSetting.getAssociatedSnoozeID() != -1)
		{
			m_alarmManager.cancelAlarm(alarmClockSetting.getAssociatedSnoozeID());
			cancelNotification(getSnoozeNotificationID(alarmClockSetting.getAssociatedSnoozeID()));
		}
		
		if (alarmClockSetting.getAssociatedBtWakeID() != -1)
		{
			m_alarmManager.cancelAlarm(alarmClockSetting.getAssociatedBtWakeID());
		}
	
		cancelNotification(getMissNotificationID(alarmClockSetting.getID()));
		m_alarmClockSettings.removeAlarmSetting(alarmClockSetting.getID());
		// The refresh event also rebuilds the summary notification through giveNotification.
		giveNotification(CtAlarmClockAppEvents.REFRESH_ALARM_LIST, null);
	}
	
	public ArrayList<CtAlarmClockSettingItem> getAllAlarmSettings() 
	{
		return m_alarmClockSettings.getAllAlarmSetting();
	}
	
	public CtAlarmClockSettingItem getAlarmClockSetting(int id)
	{
		return m_alarmClockSettings.getAlarmSetting(id);
	}
	
	public CtAlarmClockSettingItem getAssociatedAlarmClockSetting(int alarmId)
	{
		return m_alarmClockSettings.getAssociatedAlarmSetting(alarmId);
	}
	
	public int getNumAlarm() 
	{
		return m_alarmClockSettings.getNumAlarmSettings();
	}
	
	public int getNumEnabledAlarm()
	{
		return m_alarmClockSettings.getNumEnabledAlarmSettings();
	}
	
	public ArrayList<CtAlarmClockSettingItem> getAllEnabledAlarm()
	{
		return m_alarmClockSettings.getAllEnabledAlarmSetting();
	}
	
	public long getNextEnabledAlarmTriggerTime()
	{
		return m_alarmClockSettings.getNextEnabledAlarmTriggerTime();
	}
	
	/**
	 * Returns the caller's today or tomorrow text when the next alarm falls on one of those days,
	 * and otherwise the formatted date. It returns null when the next trigger time is not
	 * positive, for example when no alarm is enabled.
	 */
	public String getRelativeNextEnabledAlarmTriggerDate(String today, String tomorrow, String dateFormat)
	{
		long nextTime = getNextEnabledAlarmTriggerTime();
		
		String date = null;
		
		if (nextTime > 0)
		{
			if (CtUtilityTime.isToday(nextTime))
			{
				date = today;
			}
			else if (CtUtilityTime.isTomorrow(nextTime))
			{
				date = tomorrow;
			}
			else
			{
				date = CtUtilityTime.getDateTimeString(nextTime, dateFormat);
			}
		}
		
		return date;
	}
	
	public boolean isBluetoothEnabled()
	{
		// Bluetooth counts as on only when the reported state is BluetoothAdapter.STATE_ON. States
		// that are turning on or off count as off.
		return m_BTDevManager.GetBluetoothState() == BluetoothAdapter.STATE_ON;
	}
	
	public int getNumPairedBluetoothAudioDevice()
	{
		return m_BTDevManager.getNumBondedBluetoothDevice();
	}
	
	public String getBluetoothDeviceName(int i)
	{
		// The exception path covers an index with no bonded device, and returns null.
		try{
			return m_BTDevManager.getBondedBluetoothDevice(i).getFriendlyName();
		}
		catch(NullPointerException e){
			return null;
		}
	}
	
	public String getBluetoothDeviceAddress(int i)
	{
		try{
			return m_BTDevManager.getBondedBluetoothDevice(i).getAddress();
		}
		catch(NullPointerException e){
			return null;
		}
	}
	
	/**
	 * Scans the bonded devices in order and returns the first index whose address matches. With no
	 * match it returns 0, which callers cannot tell apart from the first device. The address must
	 * not be null.
	 */
	public int getBluetoothDeviceIndex(String address)
	{
		int count = getNumPairedBluetoothAudioDevice();
		
		for (int i=0; i<count; i++)
		{
			if (address.equals(getBluetoothDeviceAddress(i)))
			{
				return i;
			}
		}
		
		return 0;
	}
	
	/************************************************************
	*
	* event handling regarding media player
	*
	************************************************************/
	//implements OnCompletionListener
	@Override
	public void onCompletion(MediaPlayer mp) 
	{
		// The alarm player reaches completion only when looping is off, as in a preview. The tone
		// is then stopped and observers are told.
		if (mp.equals(m_mediaPlayer))
		{
			stopAlarmTone();
			giveNotification(CtAlarmClockAppEvents.ALARM_TONE_STOP, null);
		}
		else if (mp.equals(m_mediaPlayerTimeReport))
		{
			// Each completed clip queues the next one. For example, at 3:05 PM the clips are Time,
			// 3, 5, PM, and when PM finishes the DONE step runs. At 3:00 PM the minute clip is
			// skipped.
			switch (m_timeReportStage)
			{
				case TIME_REPORT_STAGE_HR:
				{
					String fileName = null;
	    			// Calendar.HOUR gives 0 for twelve o'clock, so the clip "12" is used for that
	    			// hour.
	    			if (m_timeReportHr == 0)
	    			{
	    				fileName = m_audioFilePath + "/" + m_localeCode + "/12.mp3";
	    			}
	    			else
	    			{
	    				fileName = m_audioFilePath + "/" + m_localeCode + "/" + Integer.toString(m_timeReportHr) + ".mp3";
	    			}
	    			
	    			if (m_timeReportMin != 0)
	    			{
	    				m_timeReportStage = TIME_REPORT_STAGE_MIN;
	    			}
	    			else
	    			{
	    				m_timeReportStage = TIME_REPORT_STAGE_AM_PM;
	    			}
	    			
	    			playAudio(fileName);
	    			
					break;
				}
				
				case TIME_REPORT_STAGE_MIN:
				{
					String fileName = null;

    				// Both branches build the same clip name from the plain minute number. For
    				// example, minute 5 gives "5.mp3" and minute 45 gives "45.mp3".
    				if (m_timeReportMin < 10)
    				{
    					fileName = m_audioFilePath + "/" + m_localeCode + "/" + Integer.toString(m_timeReportMin) + ".mp3";
    				}
    				else
    				{
    					fileName = m_audioFilePath + "/" + m_localeCode + "/" + Integer.toString(m_timeReportMin) + ".mp3";
    				}

	    			m_timeReportStage = TIME_REPORT_STAGE_AM_PM;
	    			playAudio(fileName);
	    			
					break;
				}
				
				case TIME_REPORT_STAGE_AM_PM:
				{
					String fileName = null;
    				// Any AM_PM value other than Calendar.AM plays the PM clip.
    				if (m_timeReportAMPM == Calendar.AM)
    				{
    					fileName = m_audioFilePath + "/" + m_localeCode + "/AM.mp3";
    				}
    				else
    				{
    					fileName = m_audioFilePath + "/" + m_localeCode + "/PM.mp3";
    				}

					m_timeReportStage = TIME_REPORT_STAGE_DONE;
	    			playAudio(fileName);
	    			
					break;
				}
				
				// Runs after the last clip finishes. It gives up focus and lets reportTime accept
				// a new request.
				case TIME_REPORT_STAGE_DONE:
				{
			        AudioManager audioManager = (AudioManager) m_context.getSystemService(Context.AUDIO_SERVICE);
			        audioManager.abandonAudioFocus(this);
			        
			        m_isReportingTime = false;
	    			
					break;
				}
			}
		}
	}

	/**
	 * The summary notification is shown only while at least one alarm is enabled, and removed
	 * otherwise.
	 */
	public void triggerSummaryNotification(int iconBitmapId, CharSequence title, CharSequence subTitle, Class<?> cls) 
	{
		if(getNumEnabledAlarm() > 0 )
		{
			triggerNotification(SUMMARY_ALARM_NOTIFICATION_ID, iconBitmapId, title, subTitle, cls, false);
		}
		else
		{
			cancelNotification(SUMMARY_ALARM_NOTIFICATION_ID);
		}
	}
	
	static int getMissNotificationID(int alarmID)
	{
		// OR-ing keeps the alarm's bits and adds the mask's bits. Alarm IDs that share no bits
		// with the mask therefore get distinct miss-notification IDs.
		return alarmID | MISS_ALARM_NOTIFICATION_MASK;
	}

	public void triggerMissNotification(int alarmID, int iconBitmapId, CharSequence title, CharSequence subTitle, Class<?> cls) 
	{
		triggerNotification( getMissNotificationID(alarmID) , iconBitmapId, title, subTitle, cls, true);
	}
	
	static int getSnoozeNotificationID(int alarmID)
	{
		return SNOOZE_ALARM_NOTIFICATION_MASK | alarmID;
	}

	/**
	 * The snooze notification's tap action comes from the service's pending intent for cancelling
	 * the snooze, not from an activity class.
	 */
	public void triggerSnoozeNotification(int alarmID, int iconBitmapId, CharSequence title, CharSequence subTitle)
	{
		triggerNotification( getSnoozeNotificationID(alarmID) , iconBitmapId, 
				CtAlarmClockService.generateSnoozeCancelPendingIntent(m_context, alarmID), title, subTitle, false);
	}
	
	public void triggerActiveAlarmNotification(int iconBitmapId, CharSequence title, CharSequence subTitle, Class<?> cls, int alarmID) 
	{
		Intent activeAlarmIntent = new Intent(m_context, cls);
		// The alarm ID goes in as an extra, so the opened screen knows which alarm is sounding.
		activeAlarmIntent.putExtra("com.fennolor.ossrv.alarm.intent.EXTRA_ALARM_ID", alarmID);
		
		//bring an existing screen to the front instead of starting another one
		activeAlarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
		// request code, so the newest alarm ID wins.
		PendingIntent pendingIntent = PendingIntent.getActivity(
				m_context,
				0,
				activeAlarmIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		triggerNotification(ACTIVE_ALARM_NOTIFICATION_ID, iconBitmapId, pendingIntent, title, subTitle, false);
	}
	
	public void cancelActiveAlarmNotification()
	{
		cancelNotification(ACTIVE_ALARM_NOTIFICATION_ID);
	}
	
	/**
	 * Builds a pending intent that opens the given activity, using request code 0 and no flags.
	 */
	private void triggerNotification(int notificationID, int iconBitmapId, CharSequence title, CharSequence subTitle, Class<?> cls, boolean clearable) 
	{
		Intent missedStampIntent = new Intent(m_context, cls);
		
		PendingIntent pendingIntent = PendingIntent.getActivity(
				m_context,
				0,
				missedStampIntent,
				0);
		
		triggerNotification(notificationID, iconBitmapId, pendingIntent, title, subTitle, clearable);
	}
	
	private void triggerNotification(int notificationID, int iconBitmapId, PendingIntent pIntent, CharSequence title, CharSequence subTitle, boolean clearable) 
	{
		// The time of 0 is passed as given.
		Notification notfication = new Notification(iconBitmapId, null, 0);
		
		notfication.setLatestEventInfo(m_context, title, subTitle, pIntent);
		// Non-clearable notifications, such as the summary, active and snooze ones, survive "clear
		// all". Clearable ones, used for missed alarms, remove themselves when tapped.
		if (!clearable)
			notfication.flags |= Notification.FLAG_NO_CLEAR;
		else
			notfication.flags |= Notification.FLAG_AUTO_CANCEL;
		m_NotificationManager.notify(notificationID, notfication);
		// Every post and every cancel tells observers to refresh the next-alarm display.
		giveNotification(CtAlarmClockAppEvents.UPDATE_NEXT_ACTIVE_ALARM, null);
	}
    
    public void cancelNotification(int notificationID)
    {
        m_NotificationManager.cancel(notificationID);
        giveNotification(CtAlarmClockAppEvents.UPDATE_NEXT_ACTIVE_ALARM, null);
    }

	/**
	 * Speaks the current time from bundled asset clips. A request that comes while a report is
	 * still running is ignored.
	 */
	public void reportTime(String audioFilePath, String localeCode) 
	{
		if (!m_isReportingTime)
		{
			m_audioFilePath = audioFilePath;
			m_localeCode = localeCode;
			m_isReportingTime = true;
			
			Calendar curTime = CtUtilityTime.getCurrentTime();
			// The 12-hour fields are saved once, so the time spoken is the time of the request
			// even if the minute changes during playback.
			m_timeReportHr = curTime.get(Calendar.HOUR);
			m_timeReportMin = curTime.get(Calendar.MINUTE);
			m_timeReportAMPM = curTime.get(Calendar.AM_PM);
			m_timeReportStage = TIME_REPORT_STAGE_HR;
			
			AudioManager audioManager = (AudioManager) m_context.getSystemService(Context.AUDIO_SERVICE);
			
			// Transient focus that allows ducking lets other audio continue at a lower volume
			// while the time is spoken. The result is not checked.
			audioManager.requestAudioFocus(this,
		            // Use the music stream.
		            AudioManager.STREAM_MUSIC,
		            // Request transient focus, other audio may keep playing at lower volume.
		            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
			
			// Plays the opening clip. Its completion starts the stage sequence in onCompletion,
			// beginning with the hour.
			playAudio(m_audioFilePath + "/" + m_localeCode + "/Time.mp3");
		}
	}
	
	/**
	 * Plays one asset clip on the time-report player. Its completion moves the report on to the
	 * next step.
	 */
	private void playAudio(String fullPathName)
	{
		try
		{    
	    	AssetFileDescriptor afd;
	    	
	    	m_mediaPlayerTimeReport.reset();
	    	m_mediaPlayerTimeReport.setAudioStreamType(AudioManager.STREAM_MUSIC);

	    	// The path is relative to the app's assets, not to the file system.
	    	afd = m_context.getAssets().openFd(fullPathName);
	    	m_mediaPlayerTimeReport.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			
	    	// Errors are only logged. If a clip fails to start, no completion follows, so the
	    	// stage sequence does not move on.
	    	m_mediaPlayerTimeReport.prepare();
	    	m_mediaPlayerTimeReport.start();
		}
		catch (IllegalArgumentException e)
		{
	    	CtUtilityLogger.e(TAG, e.toString());
	    } 
		catch (IllegalStateException e) 
	    {
	    	CtUtilityLogger.e(TAG, e.toString());
	    } 
		catch (IOException e) 
	    {
			CtUtilityLogger.e(TAG, e.toString());
	    }
	}
	
	/************************************************************
	*
	*	BroadCast Receiver
	*
	************************************************************/
	private final BroadcastReceiver m_Receiver = new BroadcastReceiver() 
	{
		//Runs on UI thread
		@Override
		public void onReceive(Context context, Intent intent) 
		{
	        String action = intent.getAction();
	        // The received action is compared against the same app-specific form that init
	        // registered.
	        if ( CtUtilityIntent.getAppSpecificIntent(context, ACTION_ALARM_TIMEOUT).equals(action) )
	        {
	        	CtUtilityLogger.v(TAG, "Alarm timeout has occurred");
	        	
	        	// This is the ID of the timeout wake-up, not the main alarm ID, so the setting is
	        	// looked up by its timeout ID.
	        	int alarmID = intent.getIntExtra("com.fennolor.ossrv.alarm.intent.EXTRA_ALARM_ID", -1);
	        	CtAlarmClockSettingItem alarmClockSetting = m_alarmClockSettings.getAssociatedAlarmSettingFromTimeoutID(alarmID);
	        	
	        	// A timeout with no matching setting is ignored.
	        	if( alarmClockSetting != null )
		        {
		        	stopAlarm(alarmClockSetting);
		    		Object[] objs = new Object[1];
		    		objs[0] = alarmClockSetting;
		    		giveNotification(CtAlarmClockAppEvents.MISS_ALARM_NOTIFICATION, objs);
		        }
	        }
	        else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) 
	        {
                String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                CtUtilityLogger.i(TAG, "Phone state changed to " + state);
                // Any state other than idle, such as ringing or off-hook, counts as an active
                // call.
                boolean phoneActive = !state.equals(TelephonyManager.EXTRA_STATE_IDLE);
                // Only a real change pauses or resumes the tone, and the field is updated after
                // setAlarmToneState has acted on the new state.
                if (phoneActive != m_phoneActive) {
                	CtUtilityLogger.i(TAG, "Phone state is now " + phoneActive);
                    setAlarmToneState(phoneActive, false);
                    m_phoneActive = phoneActive;
                }
            }
		}
	};

	/**
	 * Focus changes are ignored. Pausing during calls is handled through the phone-state broadcast
	 * instead.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) 
	{
	}
	
	//implements Observer interface
	@Override
	public void update(Observable observable, Object data)
	{
		//no functionality atm
	}

}
