/*
 * Screen for creating or editing an alarm. On first creation it either starts a new alarm or finds
 * the alarm whose ID matches the passed item and opens it for editing; if no alarm matches, the
 * screen closes. The fields and four dialogs change a copy of the current alarm, and the button
 * texts are rebuilt after each dialog. Time and name are read only when saving; save applies the
 * changes, while cancel and back discard them and delete removes the alarm.
 */
package com.fennolor.central.x7.mobile;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TimePicker;

import com.fennolor.central.x7.Alarm;
import com.fennolor.central.x7.AlarmServices;
import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.BottomBarTab;
import com.fennolor.central.x7.CurrentAlarm;
import com.fennolor.central.x7.DialogFragmentAlarmOutputSelection;
import com.fennolor.central.x7.DialogFragmentAlarmRepeat;
import com.fennolor.central.x7.DialogFragmentAlarmSnooze;
import com.fennolor.central.x7.DialogFragmentAlarmSound;
import com.fennolor.central.x7.R;
import com.fennolor.lib.utility.CtUtilityView;
import com.fennolor.logic.alarmClock.CtAlarmClockSettingItem;

/**
 * Alarm editor. Without extras it creates a new alarm; with the CtAlarmClockSettingItem parcel
 * that AlarmPageActivity hands on it edits that alarm. The changes go to the current alarm's copy
 * and are saved only by the save button.
 */
public class AlarmSettingActivity extends BasicMobileActivity implements View.OnClickListener,
		DialogFragmentAlarmRepeat.Listener, DialogFragmentAlarmSnooze.Listener,
		DialogFragmentAlarmSound.Listener, DialogFragmentAlarmOutputSelection.Listener {
	/** The extra key AlarmPageActivity puts the edited item under. */
	public static final String EXTRA_ALARM_ITEM = "com.fennolor.logic.alarmClock.parcel.CtAlarmClockSettingItem";
	/**
	 * Index i names bit i of the repeat byte, Monday first; for a repeat of 0x03 the texts for Mon
	 * and Tue are used.
	 */
	private static final int[] DAY_NAMES = { R.string.day_mon, R.string.day_tue, R.string.day_wed,
		R.string.day_thu, R.string.day_fri, R.string.day_sat, R.string.day_sun };

	private CurrentAlarm m_currentAlarm = null;
	/**
	 * The copy all edits go to; it is taken from m_currentAlarm after the start or edit call
	 * below.
	 */
	private Alarm m_alarm = null;
	private TimePicker m_timePicker = null;
	private EditText m_nameEdit = null;
	private Button m_repeatButton = null;
	private Button m_snoozeButton = null;
	private Button m_soundButton = null;
	private Button m_outputButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initView(R.layout.alarm_setting_view_mobile, BottomBarTab.alarm);

		AppServices.instance().init(getApplicationContext());
		AlarmServices alarmServices = AppServices.instance().alarmServices();
		m_currentAlarm = alarmServices.currentAlarm();
		// On recreation the alarm is not started again, so an edit already in progress in the
		// current alarm is kept.
		if (savedInstanceState == null) {
			// The parcel holds an app class, so the intent needs this class loader to read it
			// back.
			getIntent().setExtrasClassLoader(getClassLoader());
			CtAlarmClockSettingItem item = getIntent().getParcelableExtra(EXTRA_ALARM_ITEM);
			if (item == null) {
				m_currentAlarm.createNewAlarm(getString(R.string.alarm_default_name));
			} else {
				// CurrentAlarm edits by position in the service's list; the parcel is a copy.
				int index = -1;
				// The loop has no break, so if two alarms share the ID the last one is edited.
				for (int i = 0; i < alarmServices.numAlarms(); i++) {
					if (alarmServices.getAlarm(i).data().getID() == item.getID()) {
						index = i;
					}
				}
				// The alarm may have been deleted since the list was shown; with no match there is
				// nothing to edit, so the screen closes.
				if (index == -1) {
					finish();
					return;
				}
				m_currentAlarm.editAlarm(index);
			}
		}
		m_alarm = m_currentAlarm.getCopy();

		m_timePicker = (TimePicker) findViewById(R.id.alarmSettingTime);
		m_timePicker.setHour(m_alarm.hourOfDay());
		m_timePicker.setMinute(m_alarm.minute());
		m_nameEdit = (EditText) findViewById(R.id.alarmSettingName);
		// Caps typing at the alarm's name length limit.
		m_nameEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(Alarm.ALARM_NAME_MAX_LENGTH) });
		m_nameEdit.setText(m_alarm.name());

		m_repeatButton = (Button) findViewById(R.id.alarmSettingRepeatBtn);
		m_snoozeButton = (Button) findViewById(R.id.alarmSettingSnoozeBtn);
		m_soundButton = (Button) findViewById(R.id.alarmSettingSoundBtn);
		m_outputButton = (Button) findViewById(R.id.alarmSettingOutputBtn);
		Button deleteButton = (Button) findViewById(R.id.alarmSettingDeleteBtn);
		// A new alarm cannot be deleted, so the button only shows when an existing alarm is being
		// edited.
		deleteButton.setVisibility(m_currentAlarm.inEditingMode() ? View.VISIBLE : View.GONE);

		m_repeatButton.setOnClickListener(this);
		m_snoozeButton.setOnClickListener(this);
		m_soundButton.setOnClickListener(this);
		m_outputButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		findViewById(R.id.alarmSettingCancelBtn).setOnClickListener(this);
		findViewById(R.id.alarmSettingSaveBtn).setOnClickListener(this);

		refreshSummaries();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		CtUtilityView.unbindReferences(findViewById(R.id.layout_root));
	}

	@Override
	public void onBackPressed() {
		// Back works like cancel, so leaving this way never saves changes.
		m_currentAlarm.cancel();
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.alarmSettingSaveBtn:
			// Time and name are copied only here; the dialogs write their values into m_alarm at
			// once.
			m_alarm.setHourOfDay(m_timePicker.getHour());
			m_alarm.setMinute(m_timePicker.getMinute());
			m_alarm.setName(m_nameEdit.getText().toString());
			// Saving runs update, then the ringtone update, then apply, and only then closes the
			// screen.
			m_currentAlarm.update();
			m_currentAlarm.updateLastSelectedRingtone();
			m_currentAlarm.apply();
			finish();
			break;
		case R.id.alarmSettingCancelBtn:
			m_currentAlarm.cancel();
			finish();
			break;
		case R.id.alarmSettingDeleteBtn:
			m_currentAlarm.delete();
			finish();
			break;
		case R.id.alarmSettingRepeatBtn:
			DialogFragmentAlarmRepeat repeatDialog = DialogFragmentAlarmRepeat.newInstance(m_alarm.repeat());
			repeatDialog.setListener(this);
			repeatDialog.show(getSupportFragmentManager(), "DialogFragmentAlarmRepeat");
			break;
		case R.id.alarmSettingSnoozeBtn:
			DialogFragmentAlarmSnooze snoozeDialog = DialogFragmentAlarmSnooze.newInstance(m_alarm.snoozeInMinutes());
			snoozeDialog.setListener(this);
			snoozeDialog.show(getSupportFragmentManager(), "DialogFragmentAlarmSnooze");
			break;
		case R.id.alarmSettingSoundBtn:
			DialogFragmentAlarmSound soundDialog = DialogFragmentAlarmSound.newInstance(m_alarm.sound(), m_alarm.volume());
			soundDialog.setListener(this);
			soundDialog.show(getSupportFragmentManager(), "DialogFragmentAlarmSound");
			break;
		case R.id.alarmSettingOutputBtn:
			DialogFragmentAlarmOutputSelection outputDialog = DialogFragmentAlarmOutputSelection.newInstance(m_alarm.output());
			outputDialog.setListener(this);
			outputDialog.show(getSupportFragmentManager(), "DialogFragmentAlarmOutputSelection");
			break;
		default:
			break;
		}
	}

	//
	// The four dialogs' listeners
	//
	@Override
	public void onOk(byte repeat) {
		// The four onOk overloads are told apart by parameter type: byte for repeat, int for
		// snooze, sound with volume, and output.
		m_alarm.setRepeat(repeat);
		refreshSummaries();
	}

	@Override
	public void onOk(int snoozeMins) {
		// Picking a length turns snooze on; the triggered screen offers it only then.
		m_alarm.setSnoozeInMinutes(snoozeMins);
		m_alarm.setEnableSnooze(true);
		refreshSummaries();
	}

	@Override
	public void onOk(Alarm.Sound sound, int volume) {
		// The tone goes through the current alarm, not the copy, while the volume is set on the
		// copy.
		m_currentAlarm.updateAlarmTone(sound);
		m_alarm.setVolume(volume);
		refreshSummaries();
	}

	@Override
	public void onOk(Alarm.Output output) {
		m_alarm.setOutput(output);
		refreshSummaries();
	}

	@Override
	public void onDialogDismissed() {
	}

	private void refreshSummaries() {
		StringBuilder days = new StringBuilder();
		for (int i = 0; i < DAY_NAMES.length; i++) {
			// Tests day bit i; e.g. a repeat of 0x41 gives Mon and Sun.
			if ((m_alarm.repeat() & (1 << i)) != 0) {
				days.append(days.length() > 0 ? ", " : "").append(getString(DAY_NAMES[i]));
			}
		}
		// With no day bits set, the repeat-never text is shown.
		m_repeatButton.setText(getString(R.string.repeat) + ": " + (days.length() > 0 ? days : getString(R.string.repeat_never)));

		int snoozeMins = m_alarm.snoozeInMinutes();
		// The count picks the plural form and is also the number shown.
		m_snoozeButton.setText(getString(R.string.snooze) + ": " + getResources().getQuantityString(R.plurals.duration_in_minutes, snoozeMins, snoozeMins));

		String soundName = m_alarm.sound().name();
		// A sound with no name leaves the label empty.
		m_soundButton.setText(getString(R.string.sound) + ": " + (soundName != null ? soundName : ""));

		Alarm.Output output = m_alarm.output();
		// The device name is shown only for a bluetooth or both output that has a name; otherwise
		// the phone text is shown.
		boolean bluetooth = (output.type == Alarm.Output.Type.bluetooth || output.type == Alarm.Output.Type.both) && output.name != null;
		m_outputButton.setText(getString(R.string.location) + ": " + (bluetooth ? output.name : getString(R.string.alarm_output_phone)));
	}
}
