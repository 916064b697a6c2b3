/*
 * Runs the full-screen view shown when an alarm fires. onCreate reads the alarm id from the
 * launching intent and looks up the matching setting item. If one is found, it starts the alarm
 * through the shared logic, unless the activity is being recreated from saved state. If none
 * matches, it reports the orphan id to the logic and finishes. The buttons either stop or snooze
 * the alarm, and the activity observes the logic from onCreate to onDestroy so that a missed-alarm
 * or close event can post notifications and finish it; the back key is swallowed.
 */
package com.fennolor.central.x7.mobile;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.CentralService;
import com.fennolor.central.x7.R;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityTime;
import com.fennolor.lib.utility.CtUtilityToast;
import com.fennolor.lib.utility.CtUtilityView;
import com.fennolor.logic.alarmClock.CtAlarmClockAppLogic;
import com.fennolor.logic.alarmClock.CtAlarmClockAppLogicCallbackWrapper;
import com.fennolor.logic.alarmClock.CtAlarmClockSettingItem;
import com.fennolor.logic.alarmClock.CtAlarmClockSettings;

import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

public class AlarmTriggeredActivity extends Activity implements Observer, View.OnClickListener {
	private static final String TAG = "AlarmTriggeredActivityMobile";
	/**
	 * Bundle key that marks the alarm as already started; onSaveInstanceState always writes true
	 * under it.
	 */
	private static final String ALARM_PLAYING = "ALARM_PLAYING";
	
	private Button m_snoozeButton = null;
	private Button m_cancelButton = null;
	
	private CtAlarmClockAppLogic m_alarmClockAppLogic = null;
	private CtAlarmClockSettings m_alarmSettings = null;
	private CtAlarmClockSettingItem m_alarmSettingItem = null;
	/**
	 * Stays -1 until onCreate reads the intent; an intent without the extra yields -32768 instead.
	 */
	private int m_alarmTriggerID = -1;
	
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		CtUtilityLogger.v(TAG, "onCreate() event");

		m_alarmTriggerID = getIntent().getIntExtra("com.fennolor.ossrv.alarm.intent.EXTRA_ALARM_ID", -32768);
        AppServices.instance().init(getApplicationContext());
        m_alarmClockAppLogic = CtAlarmClockAppLogic.instance();
        m_alarmClockAppLogic.init(getApplicationContext());
        // Registered before startAlarm so that any update the logic sends from that point on
        // reaches this screen.
        m_alarmClockAppLogic.addObserver(this);
		m_alarmSettings = new CtAlarmClockSettings(getApplicationContext());
		m_alarmSettingItem = m_alarmSettings.getAssociatedAlarmSetting(m_alarmTriggerID);
		if (m_alarmSettingItem != null) {
			// Start the alarm unless it was already playing before a restore
			boolean restore = (savedInstanceState != null) ? savedInstanceState.getBoolean(ALARM_PLAYING) : false;
			if (!restore) {
				m_alarmClockAppLogic.startAlarm(m_alarmSettingItem);
			}
			
			initTriggerScreen();
		} else {
			// The setting item is deleted but alarm manager is still notifying me
			m_alarmClockAppLogic.handleOrphanAlarm(m_alarmTriggerID);
			finish();
		}

	}
	
	private void initTriggerScreen() {
		setContentView(R.layout.alarm_triggered_view_mobile);

		m_snoozeButton = (Button) findViewById(R.id.alarmTriggeredViewSnoozeBtn);
		m_cancelButton = (Button) findViewById(R.id.alarmTriggeredViewCloseBtn);
		
		m_snoozeButton.setOnClickListener(this);
		m_cancelButton.setOnClickListener(this);
		
		// Check snooze count to decide if the snooze button should be displayed
		if (m_alarmSettingItem.isSnoozeEnabled() && 
				(m_alarmSettingItem.getSnoozeMaxCount() == -1 || 
				m_alarmSettingItem.getSnoozeCount() < m_alarmSettingItem.getSnoozeMaxCount())) {
			// Example: with snooze enabled and a max of 3, the button shows at counts 0 to 2 and
			// is hidden at 3; a max of -1 removes the count limit.
			m_snoozeButton.setVisibility(View.VISIBLE);
		} else {
			m_snoozeButton.setVisibility(View.INVISIBLE);
		}
		
		TextView alarmName = (TextView) findViewById(R.id.alarmTriggeredName);
		TextView alarmTime = (TextView) findViewById(R.id.alarmTriggeredTime);

		alarmName.setText(m_alarmSettingItem.getName());
		// Shows the stored trigger time with the pattern hh:mm, which has no AM/PM marker.
		alarmTime.setText(CtUtilityTime.getDateTimeString(m_alarmSettingItem.getTriggerTime(),"hh:mm"));

		// These flags let the window turn the screen on and appear over the lock screen; the mask
		// equals the flags, so only these two bits change.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
						     WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, 
						     WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
	         				 WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	}
	
	@Override
	public void onStart() {
        super.onStart();
	}
	
	/** 
	 * Called when the activity is restarted after being stopped. 
	 */
	@Override
	public void onRestart() {
		super.onRestart();
	}

	/** 
	 * Called when the activity will start interacting with the user. 
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	/** 
	 * Called when the system is about to resume another activity. 
	 */
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/** 
	 * Called when the activity is no longer visible to the user. 
	 */
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/** 
	 * Perform any final cleanup before an activity is terminated. 
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Balances the addObserver in onCreate; this also runs when onCreate finished early for an
		// orphan alarm.
		m_alarmClockAppLogic.deleteObserver(this);
		CtUtilityView.unbindReferences(findViewById(R.id.layout_root));
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
    
    @Override
	public void onSaveInstanceState(Bundle toSave) {
		// Written every time, so any recreation from saved state skips startAlarm instead of
		// restarting the alarm.
		toSave.putBoolean(ALARM_PLAYING, true);
		super.onSaveInstanceState(toSave);
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Disallow to return to PARENTS activity
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning true consumes the back key, so it never finishes the activity.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
			 
	/**
	 * Returns a new Calendar for the current moment in the default time zone and locale.
	 */
	public static Calendar getCurrentTime() {
		return Calendar.getInstance();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		// Close stops the alarm, refreshes the service notification from the logic, then finishes.
		case R.id.alarmTriggeredViewCloseBtn:
			m_alarmClockAppLogic.stopAlarm(m_alarmSettingItem);
			CentralService.updateNotification(getApplicationContext(), m_alarmClockAppLogic);
			finish();
			break;
		case R.id.alarmTriggeredViewSnoozeBtn:
			// Snooze hands the item to the logic, then shows a toast with the snooze length in
			// minutes before finishing.
			m_alarmClockAppLogic.snoozeAlarm(m_alarmSettingItem);
			CtUtilityToast.MessageBox(getApplicationContext(), String.format(getString(R.string.msg_alarm_snoozed), m_alarmSettingItem.getSnoozeDurationMinutes()));
			finish();
			break;
		}
	}
	
	//
	// Overrides Observer
	//
	public void update(Observable observable, Object data) {
		if (m_alarmClockAppLogic.equals(observable)) {
			if (CtAlarmClockAppLogicCallbackWrapper.class.isInstance(data)) {
				CtAlarmClockAppLogicCallbackWrapper callback = (CtAlarmClockAppLogicCallbackWrapper) data;
				switch (callback.getEvent()) {
					// A missed alarm posts a missed-alarm notification for this item, refreshes
					// the regular notification and closes the screen.
					case MISS_ALARM_NOTIFICATION:
						CtUtilityLogger.v(TAG, "MISS_ALARM_NOTIFICATION callback");
						CentralService.missAlarmNotification(getApplicationContext(), m_alarmSettingItem, m_alarmClockAppLogic);
						CentralService.updateNotification(getApplicationContext(), m_alarmClockAppLogic);
						finish();
						break;
					case CLOSE_ALARM_TRIGGER_VIEW:
						CtUtilityLogger.v(TAG, "CLOSE_ALARM_TRIGGER_VIEW callback");
						CentralService.updateNotification(getApplicationContext(), m_alarmClockAppLogic);
						finish();
						break;
				}
			}
		}
	}
			
	@Override 
    public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Setting the class loader lets parcelable app classes in the bundle be unmarshalled.
		savedInstanceState.setClassLoader(getClass().getClassLoader());
	}
}
