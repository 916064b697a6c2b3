/*
 * Turns incoming action intents into status-bar notifications for alarms and battery level. The
 * framework calls onCreate before any intent is delivered. onCreate sets up two static app-logic
 * singletons once per process. onHandleIntent runs on the service's worker thread, one intent at a
 * time. It matches the action against app-specific action strings built by CtUtilityIntent and
 * dispatches to the notification builders. Those builders fill localized strings and icons and
 * hand them to the app-logic trigger methods. onHandleIntent depends on the static logic fields
 * being non-null, which onCreate guarantees.
 */
package com.fennolor.central.x7;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.fennolor.lib.utility.CtUtilityIntent;
import com.fennolor.lib.utility.CtUtilityMath;
import com.fennolor.lib.utility.CtUtilityTime;
import com.fennolor.logic.alarmClock.CtAlarmClockAppLogic;
import com.fennolor.logic.alarmClock.CtAlarmClockService;
import com.fennolor.logic.alarmClock.CtAlarmClockSettingItem;
import com.fennolor.logic.batterymonitor.CtBatteryMonitorAppLogic;
import com.fennolor.ossrv.alarm.CtAlarmManager;

public class CentralService extends IntentService
{
	/**
	 * Static, so every service instance in the process shares these. They are set only in onCreate
	 * and never cleared here, so they outlive individual service instances.
	 */
	private static CtAlarmClockAppLogic m_alarmClockAppLogic= null;
	private static CtBatteryMonitorAppLogic mBatteryMonitorAppLogic = null;
	
	public CentralService(String name)
	{	    
		super(name);		
	}
	
	/**
	 * The platform instantiates services through a public no-argument constructor. The name passed
	 * to IntentService labels its worker thread.
	 */
	public CentralService()
	{	    
		super("com.fennolor.central.CentralService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{			
		// An intent with no action falls through every branch and is ignored.
		String strAction = intent.getAction();		
		if(strAction != null)
		{	
			// Actions are compared against the app-specific form from getAppSpecificIntent, not
			// the raw constant. A sender must build its action the same way, or its intent matches
			// nothing.
			if (strAction.equals(CtUtilityIntent.getAppSpecificIntent(getApplicationContext(),CtAlarmManager.ACTION_BOOT_COMPLETED)))
			{
				//update notification
				updateNotification(getApplicationContext(), m_alarmClockAppLogic);		
				
				//create/update pending snooze notification
				initPendingSnoozeAlarmNotification();
			}
			else  if (strAction.equals(CtUtilityIntent.getAppSpecificIntent(getApplicationContext(),CtAlarmClockService.ACTION_NOTIFY_ALARM)))
            {			    
                // A missing extra reads as 0. Any type that matches none of the cases below is
                // ignored silently.
                int iNotifyType = intent.getIntExtra(CtAlarmClockService.EXTRA_NOTIFICATION, 0);
                switch(iNotifyType)
                {
                    case CtAlarmClockService.NOTIFICATION_SUMMARY:
                    {
                        updateNotification(getApplicationContext(), m_alarmClockAppLogic);
                        break;
                    }
                    
                    case CtAlarmClockService.NOTIFICATION_SNOOZED:
                    {
                        // The snooze, missed and active branches require the intent to carry the
                        // item. Each builder reads item.getName() directly.
                        CtAlarmClockSettingItem item = intent.getParcelableExtra(CtAlarmClockService.EXTRA_ITEM);
                        addSnoozeNotification(getApplicationContext(), item, m_alarmClockAppLogic);
                        break;
                    }
                    
                    case CtAlarmClockService.NOTIFICATION_MISSED:
                    {
                        CtAlarmClockSettingItem item = intent.getParcelableExtra(CtAlarmClockService.EXTRA_ITEM);
                        missAlarmNotification(getApplicationContext(), item, m_alarmClockAppLogic);
                        break;
                    }
                    
                    case CtAlarmClockService.NOTIFICATION_ACTIVE:
                    {
                        CtAlarmClockSettingItem item = intent.getParcelableExtra(CtAlarmClockService.EXTRA_ITEM);
                        // Defaults to -1 when the extra is absent. The value is passed on
                        // unchanged.
                        int iID = intent.getIntExtra(CtAlarmManager.EXTRA_ALARM_ID, -1);
                        addActiveNotification(getApplicationContext(), item, iID, m_alarmClockAppLogic);
                        break;
                    }                    
                }				
            }
			else if (strAction.equals(CtUtilityIntent.getAppSpecificIntent(getApplicationContext(),"com.fennolor.logic.batterymonitor.intent.ACTION_NOTIFY_BATTERY")))
			{
			    // Missing numeric extras default to 0 and missing flags to false. The device name
			    // may be null, which showBatteryNotification replaces with an empty string.
			    final int battery_level = intent.getIntExtra("com.fennolor.logic.batterymonitor.EXTRA_BATTERY_LEVEL", 0);
			    final int battery_min_level = intent.getIntExtra("com.fennolor.logic.batterymonitor.EXTRA_BATTERY_MIN_LEVEL", 0);
			    final int battery_max_level = intent.getIntExtra("com.fennolor.logic.batterymonitor.EXTRA_BATTERY_MAX_LEVEL", 0);
			    final boolean battery_status_low = intent.getBooleanExtra("com.fennolor.logic.batterymonitor.EXTRA_BATTERY_STATUS_LOW", false);
			    final boolean battery_status_charging = intent.getBooleanExtra("com.fennolor.logic.batterymonitor.EXTRA_BATTERY_STATUS_CHARGING", false);
			    final String deviceName = intent.getStringExtra("com.fennolor.logic.batterymonitor.EXTRA_DEVICE_NAME");
			    
			    showBatteryNotification(getApplicationContext(),
			            battery_level, battery_min_level, battery_max_level,
			            battery_status_low, battery_status_charging,
			            deviceName,
			            mBatteryMonitorAppLogic);
			}
		}
	}
		
	@Override
	public void onCreate()
	{	
        // The IntentService setup in super.onCreate must run before the service does its own work.
        super.onCreate();
        
	    //init alarm clock logic    
        if(m_alarmClockAppLogic == null)
        {
            // The null checks make init run only once per process, even though the service is
            // created again for each batch of intents.
            m_alarmClockAppLogic = CtAlarmClockAppLogic.instance();
            m_alarmClockAppLogic.init(getApplicationContext());
        }
        if(mBatteryMonitorAppLogic == null)
        {
            mBatteryMonitorAppLogic = CtBatteryMonitorAppLogic.instance();
            mBatteryMonitorAppLogic.init(getApplicationContext());
        }
	}
	
	private void initPendingSnoozeAlarmNotification()
	{
		// Runs after boot. It re-posts a snooze notification for each enabled alarm whose
		// associated snooze ID is not -1; an ID of -1 is skipped.
		for(CtAlarmClockSettingItem item : m_alarmClockAppLogic.getAllEnabledAlarm())
		{
			if(item.getAssociatedSnoozeID() != -1)
			{
				addSnoozeNotification(getApplicationContext(), item, m_alarmClockAppLogic);
			}
		}
	}
	
	//summary notification of enabled alarms
		public static void updateNotification(Context context, CtAlarmClockAppLogic alarmClockAppLogic)
		{
			int iNumAlarm = alarmClockAppLogic.getNumEnabledAlarm();
			// A count above 1 picks the plural pattern; 0 or 1 picks the singular one. Either way
			// the count is the format argument, so 3 alarms give the multi_alarm_active text
			// filled with 3.
			String titleString = String.format(context.getResources().getString((iNumAlarm > 1) ? R.string.multi_alarm_active : R.string.single_alarm_active),iNumAlarm);	
			// Passes the localized words for today and tomorrow, plus a fallback pattern such as a
			// weekday, day, month and year. The app logic chooses between them for the next
			// trigger date.
			String dateString = alarmClockAppLogic.getRelativeNextEnabledAlarmTriggerDate(
					context.getResources().getString(R.string.today),
					context.getResources().getString(R.string.tomorrow),
					"EE, dd MMM yyyy");	
			// The content reads next_alarm, a colon, the date label, a space, then the next
			// trigger time in 12-hour "hh:mm a" form. AlarmPageActivity is handed over as the
			// notification's target class.
			alarmClockAppLogic.triggerSummaryNotification(
					R.drawable.icon_noti_alarm_enabled,
					titleString,
					context.getResources().getText(R.string.next_alarm)
										+":"+dateString
										+" "+CtUtilityTime.getDateTimeString(alarmClockAppLogic.getNextEnabledAlarmTriggerTime(), "hh:mm a"),
					AlarmPageActivity.class);
			
		}
		
		//snooze notification
		public static void addSnoozeNotification(Context context, CtAlarmClockSettingItem item, CtAlarmClockAppLogic alarmClockAppLogic)
		{	
			// The literal {ALARM_NAME} placeholder in the resource string is replaced with the
			// alarm's name.
			String titleString = context.getResources().getString(R.string.alarm_snoozed).replace("{ALARM_NAME}", item.getName());			
			CharSequence contentText = context.getResources().getText(R.string.alarm_cancel_snooze_message);
			
			// Keyed by the item's associated snooze ID, the same ID
			// initPendingSnoozeAlarmNotification tests against -1.
			alarmClockAppLogic.triggerSnoozeNotification(
					item.getAssociatedSnoozeID(),
					R.drawable.icon_noti_alarm_snooze,
					titleString,
					contentText);				
		}
		
		//active (ringing) alarm notification
		private static void addActiveNotification(Context context, CtAlarmClockSettingItem item, int iActivatedAlarmID, CtAlarmClockAppLogic alarmClockAppLogic)
        {
		    // The alarm ID comes from the intent extra rather than the item, and
		    // AlarmTriggeredActivity is the target class.
		    alarmClockAppLogic.triggerActiveAlarmNotification(
                    R.drawable.icon_noti_alarm_ringing,
                    context.getResources().getString(R.string.alarm_activated).replace("{ALARM_NAME}", item.getName()),
					context.getResources().getText(R.string.alarm_control_message),
                    AlarmTriggeredActivity.class,
                    iActivatedAlarmID);
        }
		
		//missed alarm notification
		public static void missAlarmNotification(Context context, CtAlarmClockSettingItem item, CtAlarmClockAppLogic alarmClockAppLogic)
		{	
			String titleString = context.getResources().getString(R.string.alarm_missed)
                            			.replace("{ALARM_NAME}", item.getName());
			
			CharSequence contentText = context.getResources().getText(R.string.alarm_control_message);
			
			// Keyed by the item's associated alarm ID, unlike the snooze notification, which uses
			// the snooze ID.
			alarmClockAppLogic.triggerMissNotification(
					item.getAssociatedAlarmID(),
					R.drawable.icon_noti_alarm_missed,
					titleString,
					contentText,
					AlarmPageActivity.class);
		}
		
		private void showBatteryNotification(final Context context,
				final int iBatteryLevel,
				final int iBatteryMinLevel, final int iBatteryMaxLevel,
				final boolean bBatteryLevelLow, final boolean bBatteryCharging,
				final String strDeviceName,
				final CtBatteryMonitorAppLogic mAppLogic)
		{
            //battery indicator: level mapped to range 0..4, low flag only affects the two lowest levels
            int iDrawableId = R.drawable.batt_05;
            // CtUtilityMath.getValueInRange scales the level from the min..max range onto 0..4.
            // Any result outside 0..4 matches no case and keeps the batt_05 default.
            switch(CtUtilityMath.getValueInRange(iBatteryLevel,
                            iBatteryMinLevel, iBatteryMaxLevel, 0, 4))
            {
                case 0:
                    iDrawableId = bBatteryCharging
                            ? (bBatteryLevelLow ? R.drawable.batt_01_red_charging : R.drawable.batt_01_green_charging)
                            : (bBatteryLevelLow ? R.drawable.batt_01_red : R.drawable.batt_01_green);
                    break;
                case 1:
                    iDrawableId = bBatteryCharging
                            ? (bBatteryLevelLow ? R.drawable.batt_02_red_charging : R.drawable.batt_02_green_charging)
                            : (bBatteryLevelLow ? R.drawable.batt_02_red : R.drawable.batt_02_green);
                    break;
                case 2:
                    iDrawableId = bBatteryCharging ? R.drawable.batt_03_charging : R.drawable.batt_03;
                    break;
                case 3:
                    iDrawableId = bBatteryCharging ? R.drawable.batt_04_charging : R.drawable.batt_04;
                    break;
                case 4:
                    // At the top bucket only the charging flag matters; otherwise the batt_05
                    // default already set stays.
                    if(bBatteryCharging)
                            iDrawableId = R.drawable.batt_05_charging;
                    break;
            }
			
			// The numeric level affects only the icon choice. The text is the fixed battery_level
			// string, and a null device name becomes an empty string.
			mAppLogic.triggerShowBatteryNotification(
					iDrawableId,
					strDeviceName!=null?strDeviceName:"",
					context.getResources().getString(R.string.battery_level),
					StartupFromNotificationActivity.class);

		}
}
