/*
 * Routes two broadcasts. The app-specific alarm-triggered action hands its alarm ID to the
 * CtAlarmManager singleton, and boot completion reschedules stored alarms, then starts the app's
 * boot-completed activity and service. Both paths call init first, since the manager's settings
 * and context stay null until init runs.
 */
package com.fennolor.ossrv.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fennolor.lib.utility.CtUtilityIntent;
import com.fennolor.lib.utility.CtUtilityLogger;

/**
 * CtAlarmReceiver is registered to process date/time alarm.
 * @ingroup alarm
 */
public class CtAlarmReceiver extends BroadcastReceiver {
	
	private static final String TAG = "CtAlarmReceiver";

 	public CtAlarmReceiver() {
		CtUtilityLogger.v(TAG, "create CtAlarmReceiver");
		
	}

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();
		// The action is compared in its app-specific form, the same form generateAlarmIntent uses,
		// so both sides must build it alike.
		if (CtUtilityIntent.getAppSpecificIntent(context, CtAlarmManager.ACTION_ALARM_TRIGGERED).equals(intentAction)){
			// -32768 when the intent carries no alarm ID
			int alarmId = intent.getIntExtra(CtAlarmManager.EXTRA_ALARM_ID, -32768);
			CtUtilityLogger.i(TAG, "Alarm triggered. - AlarmID:" + String.valueOf(alarmId));
			
			CtAlarmManager alarmManager = CtAlarmManager.instance();
			// A repeat init call does nothing, since init checks m_init.
			alarmManager.init(context.getApplicationContext());

			
			alarmManager.alarmTriggered(alarmId);
		}
		else if (Intent.ACTION_BOOT_COMPLETED.equals(intentAction)){
			handleBootComplete(context);
		}
	}
	
	private void handleBootComplete(Context context){
		// reschedule all pending queues
		CtAlarmManager alarmManager = CtAlarmManager.instance();
		alarmManager.init(context.getApplicationContext());

		// Rescheduling comes first, so alarms are registered again even if a start below throws.
		alarmManager.reschedulePendingAlarms();
		
		/*
		 *  start the app's boot-completed activity
		 */
		try {
			Intent startActivityIntent = new Intent(CtUtilityIntent.getAppSpecificIntent(context, CtAlarmManager.ACTION_BOOT_COMPLETED));
			// NEW_TASK is required because a receiver's context is not an activity.
			startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(startActivityIntent);
		}
		catch(Exception ex) {
			CtUtilityLogger.e(TAG, ex.getMessage());
		}

		/*
		 *  start the app's boot-completed service
		 */
		try {
			// Each start has its own try, so a failed activity start does not skip the service
			// start.
			Intent startServiceIntent = new Intent(CtUtilityIntent.getAppSpecificIntent(context, CtAlarmManager.ACTION_BOOT_COMPLETED));
			startServiceIntent.setPackage(context.getPackageName());
			context.startService(startServiceIntent);
		}
		catch(Exception ex) {
			CtUtilityLogger.e(TAG, ex.getMessage());
		}
	}

}
