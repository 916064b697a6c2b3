package com.fennolor.central.x7.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fennolor.central.x7.AppLauncher;
import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.R;
import com.fennolor.lib.utility.CtUtilityIntent;
import com.fennolor.lib.utility.CtUtilityTime;
import com.fennolor.logic.alarmClock.CtAlarmClockAppLogic;
import com.fennolor.logic.alarmClock.CtAlarmClockService;
import com.fennolor.logic.alarmClock.CtAlarmClockSettingItem;
import com.fennolor.ossrv.alarm.CtAlarmManager;
import com.fennolor.ossrv.bluetooth.CtBluetoothDevice;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManager;
import com.fennolor.standin.StandInHost;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The alarm tab, the alarm editor and the triggered alarm, reached as the app reaches them. */
@RunWith(RobolectricTestRunner.class)
public class AlarmScreensTest {
	/**
	 * The alarm tone for alarms built by newAlarm. setUp registers media info for it so the shadow
	 * media player can prepare and play it.
	 */
	private static final String TONE = "content://media/internal/audio/media/7";

	private Application mApp;
	private CtAlarmClockAppLogic mLogic;

	@Before
	public void setUp() {
		startLogic();
	}

	// The app's singletons keep the context and the Bluetooth state of an earlier start.
	private void startLogic() {
		// Clearing these static holders makes each instance() call build new objects bound to this
		// test's application and Bluetooth state.
		ReflectionHelpers.setStaticField(CtAlarmClockAppLogic.class, "s_appLogic", null);
		ReflectionHelpers.setStaticField(CtAlarmManager.class, "s_alarmManager", null);
		ReflectionHelpers.setStaticField(CtBluetoothDeviceManager.class, "s_bluetoothManager", null);
		ReflectionHelpers.setStaticField(CtAlarmClockService.class, "m_alarmClockAppLogic", null);
		ReflectionHelpers.setStaticField(AppServices.class, "theInstance", null);
		mApp = RuntimeEnvironment.getApplication();
		// The media info gives a 1000 ms duration and no preparation delay, so playback of the
		// tone starts without waiting.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp, Uri.parse(TONE)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		mLogic = CtAlarmClockAppLogic.instance();
		mLogic.init(mApp);
	}

	@Test
	public void newAlarmMadeInTheEditorIsListedAndScheduled() {
		// The screen kind set here decides which layout the redirector activities start.
		AppLauncher.screen(AppLauncher.PHONE);
		AlarmPageActivity page = openAlarmTab();
		page.findViewById(R.id.alarmPageNewAlarmBtn).performClick();
		// The new-alarm button starts the editor, which follow builds from the started intent.
		AlarmSettingActivity editor = (AlarmSettingActivity) follow(page);

		TimePicker time = (TimePicker) editor.findViewById(R.id.alarmSettingTime);
		time.setHour(6);
		time.setMinute(45);
		((TextView) editor.findViewById(R.id.alarmSettingName)).setText("Work");
		View repeat = openDialog(editor, R.id.alarmSettingRepeatBtn, "DialogFragmentAlarmRepeat");
		((CheckBox) repeat.findViewById(R.id.mondayEnable)).setChecked(true);
		((CheckBox) repeat.findViewById(R.id.wednesdayEnable)).setChecked(true);
		click(repeat, R.id.okButton);
		View snooze = openDialog(editor, R.id.alarmSettingSnoozeBtn, "DialogFragmentAlarmSnooze");
		((Spinner) snooze.findViewById(R.id.snoozeDuration)).setSelection(1);
		click(snooze, R.id.okButton);
		click(editor.getWindow().getDecorView(), R.id.alarmSettingSaveBtn);
		// Saving finishes the editor, which returns control to the page.
		assertTrue(editor.isFinishing());

		CtAlarmClockSettingItem saved = mLogic.getAllAlarmSettings().get(0);
		assertEquals(10, saved.getSnoozeDurationMinutes());
		assertTrue(saved.isSnoozeEnabled());
		View row = row(page, 0);
		assertEquals("Work", text(row, R.id.alarmName));
		// The row shows the next trigger time formatted as hh:mm a, so 6:45 reads 06:45 plus the
		// AM/PM marker.
		assertEquals(CtUtilityTime.getDateTimeString(saved.calculateNextTriggerTime(), "hh:mm a"), text(row, R.id.alarmTime));
		assertTrue(text(row, R.id.alarmTime).startsWith("06:45"));
		// Checked repeat days are drawn in the red colour and unchecked days are not.
		assertTrue(isRed(row, R.id.alarmRepeatMon) && isRed(row, R.id.alarmRepeatWed));
		assertFalse(isRed(row, R.id.alarmRepeatTue) || isRed(row, R.id.alarmRepeatSun));
		// The schedule holds an alarm at exactly the next trigger time, not merely some alarm.
		assertNotNull(scheduledAt(saved.calculateNextTriggerTime()));
		// The tab shows the next active alarm in its notification.
		Notification summary = notification("1 alarm active");
		assertTrue(String.valueOf(summary.extras.getCharSequence(Notification.EXTRA_TEXT)).endsWith(text(row, R.id.alarmTime)));
	}

	@Test
	public void editingTheListedAlarmOnATabletChangesItsTime() {
		AppLauncher.screen(AppLauncher.TABLET);
		mLogic.addAlarm(newAlarm("Gym", (byte) 0x04, 7, 30));
		AlarmPageActivity page = openAlarmTab();
		ListView list = (ListView) page.findViewById(R.id.alarmPageSettingList);
		// Clicking the listed row opens the editor for that alarm, on the tablet layout as well.
		list.performItemClick(row(page, 0), 0, 0);
		AlarmSettingActivity editor = (AlarmSettingActivity) follow(page);

		assertEquals("Gym", text(editor.getWindow().getDecorView(), R.id.alarmSettingName));
		((TimePicker) editor.findViewById(R.id.alarmSettingTime)).setHour(8);
		click(editor.getWindow().getDecorView(), R.id.alarmSettingSaveBtn);

		CtAlarmClockSettingItem saved = mLogic.getAllAlarmSettings().get(0);
		assertEquals(8, saved.getAlarmTimeHr());
		// Only the hour changed, so the minute 30 is kept and the row reads 08:30.
		assertTrue(text(row(page, 0), R.id.alarmTime).startsWith("08:30"));
		assertNotNull(scheduledAt(saved.calculateNextTriggerTime()));
		// Rescheduling replaced the old entry, so exactly one alarm remains scheduled.
		assertEquals(1, scheduled().size());
	}

	@Test
	public void disablingCancelsTheScheduleAndDeleteRemovesTheAlarm() {
		AppLauncher.screen(AppLauncher.PHONE);
		mLogic.addAlarm(newAlarm("Nap", (byte) 0, 14, 0));
		AlarmPageActivity page = openAlarmTab();
		// An enabled alarm added through the logic is already scheduled by the time the tab is
		// open.
		assertEquals(1, scheduled().size());

		row(page, 0).findViewById(R.id.alarmEnableBtn).performClick();
		// The toggle's work is posted to the main looper, so it has to run before the state is
		// checked.
		idle();
		assertFalse(mLogic.getAllAlarmSettings().get(0).isEnabled());
		assertTrue(scheduled().isEmpty());

		deleteRow(page, 0);
		assertTrue(mLogic.getAllAlarmSettings().isEmpty());
		assertEquals(0, ((ListView) page.findViewById(R.id.alarmPageSettingList)).getAdapter().getCount());
	}

	@Test
	public void deletingTwoAlarmsOneAfterTheOtherRemovesBoth() {
		AppLauncher.screen(AppLauncher.PHONE);
		mLogic.addAlarm(newAlarm("Nap", (byte) 0, 14, 0));
		mLogic.addAlarm(newAlarm("Tea", (byte) 0, 16, 0));
		AlarmPageActivity page = openAlarmTab();

		// After the first delete the remaining alarm moves up to row 0, so both deletes use
		// position 0.
		deleteRow(page, 0);
		assertEquals(1, mLogic.getAllAlarmSettings().size());
		deleteRow(page, 0);
		assertTrue(mLogic.getAllAlarmSettings().isEmpty());
		assertEquals(0, ((ListView) page.findViewById(R.id.alarmPageSettingList)).getAdapter().getCount());
	}

	@Test
	public void triggeredAlarmShowsItsNameSnoozesByItsLengthAndCloseStopsTheTone() {
		AppLauncher.screen(AppLauncher.PHONE);
		CtAlarmClockSettingItem item = newAlarm("Morning", (byte) 0x7F, 6, 0);
		item.setSnoozeEnabled(true);
		item.setSnoozeDurationMinutes(15);
		mLogic.addAlarm(item);
		int alarmId = mLogic.getAllAlarmSettings().get(0).getAssociatedAlarmID();

		AlarmTriggeredActivity screen = trigger(alarmId);
		assertEquals("Morning", text(screen.getWindow().getDecorView(), R.id.alarmTriggeredName));
		assertNotNull(mLogic.getCurrentPlayingAlarmTone());
		// This time is taken before the snooze click. The snooze time must then fall within one
		// minute after 15 minutes from it: 900000 ms or more, but under 960000 ms.
		long before = System.currentTimeMillis();
		click(screen.getWindow().getDecorView(), R.id.alarmTriggeredViewSnoozeBtn);
		assertTrue(screen.isFinishing());
		assertNull(mLogic.getCurrentPlayingAlarmTone());
		long snoozeAt = mLogic.getAllAlarmSettings().get(0).getTriggerTime();
		assertTrue(snoozeAt - before >= 15 * 60000L && snoozeAt - before < 16 * 60000L);
		assertNotNull(scheduledAt(snoozeAt));

		// A second trigger of the same alarm is then closed, which stops the tone but leaves the
		// alarm enabled.
		screen = trigger(alarmId);
		click(screen.getWindow().getDecorView(), R.id.alarmTriggeredViewCloseBtn);
		assertTrue(screen.isFinishing());
		assertNull(mLogic.getCurrentPlayingAlarmTone());
		assertTrue(mLogic.getAllAlarmSettings().get(0).isEnabled());
	}

	@Test
	public void alarmLeftRingingIsReportedAsMissedAndItsNotificationOpensTheAlarmTab() throws Exception {
		AppLauncher.screen(AppLauncher.PHONE);
		mLogic.addAlarm(newAlarm("Early", (byte) 0x7F, 5, 0));
		AlarmTriggeredActivity screen = trigger(mLogic.getAllAlarmSettings().get(0).getAssociatedAlarmID());

		// Ringing schedules a separate timeout alarm under its own id, which is looked up among
		// the scheduled alarms.
		int timeoutId = mLogic.getAllAlarmSettings().get(0).getAlarmTimeoutID();
		for (ScheduledAlarm alarm : scheduled()) {
			// Scheduled alarms are told apart by the alarm id saved in their intent. Sending that
			// one fires it as AlarmManager would when the timeout is reached.
			if (shadowOf(alarm.operation).getSavedIntent().getIntExtra(CtAlarmManager.EXTRA_ALARM_ID, -1) == timeoutId) {
				alarm.operation.send();
			}
		}
		idle();
		assertTrue(screen.isFinishing());
		assertNull(mLogic.getCurrentPlayingAlarmTone());
		Notification missed = notification("Early was missed");
		Intent tap = shadowOf(missed.contentIntent).getSavedIntent();
		// Tapping the missed-alarm notification goes to the redirector page activity, not straight
		// to this package's screen.
		assertEquals(com.fennolor.central.x7.AlarmPageActivity.class.getName(), tap.getComponent().getClassName());
	}

	@Test
	public void alarmWithNoNameAndNoDaysRingsOnceAndIsThenDisabled() {
		AppLauncher.screen(AppLauncher.PHONE);
		AlarmPageActivity page = openAlarmTab();
		page.findViewById(R.id.alarmPageNewAlarmBtn).performClick();
		AlarmSettingActivity editor = (AlarmSettingActivity) follow(page);
		((TextView) editor.findViewById(R.id.alarmSettingName)).setText("");
		click(editor.getWindow().getDecorView(), R.id.alarmSettingSaveBtn);
		CtAlarmClockSettingItem saved = mLogic.getAllAlarmSettings().get(0);
		assertEquals("", saved.getName());
		assertEquals("", text(row(page, 0), R.id.alarmName));

		AlarmTriggeredActivity screen = trigger(saved.getAssociatedAlarmID());
		// An alarm with no repeat days offers no snooze, so its snooze button is hidden.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.alarmTriggeredViewSnoozeBtn).getVisibility());
		click(screen.getWindow().getDecorView(), R.id.alarmTriggeredViewCloseBtn);
		assertFalse(mLogic.getAllAlarmSettings().get(0).isEnabled());
		assertTrue(scheduled().isEmpty());
	}

	@Test
	public void alarmSoundingOnTheBluetoothStandInConnectsItFirst() throws Exception {
		AppLauncher.screen(AppLauncher.PHONE);
		StandInHost host = StandInHost.install();
		host.pairBluetoothDevice();
		startLogic();
		AppServices.instance().init(mApp);
		StandInHost.await("paired device listed", () -> AppServices.instance().deviceManager().numPairedDevices() == 1);
		AlarmPageActivity page = openAlarmTab();
		page.findViewById(R.id.alarmPageNewAlarmBtn).performClick();
		AlarmSettingActivity editor = (AlarmSettingActivity) follow(page);
		View output = openDialog(editor, R.id.alarmSettingOutputBtn, "DialogFragmentAlarmOutputSelection");
		((Spinner) output.findViewById(R.id.outputType)).setSelection(1);
		idle();
		assertEquals(StandInHost.DEVICE_NAME, ((Spinner) output.findViewById(R.id.outputDevice)).getSelectedItem());
		click(output, R.id.okButton);
		click(editor.getWindow().getDecorView(), R.id.alarmSettingSaveBtn);
		CtAlarmClockSettingItem saved = mLogic.getAllAlarmSettings().get(0);
		assertEquals(StandInHost.BT_ADDRESS, saved.getAssociatedBTDevMacAddress());

		// The device has dropped its audio link by the time the preparation alarm goes off.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_DISCONNECTED);
		shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_DISCONNECTED);
		// The A2DP proxy is held in a static field of a helper class, read by reflection. It may
		// still be null if the proxy never connected, and then only the adapter state marks the
		// device disconnected.
		BluetoothA2dp a2dp = ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(), "com.fennolor.ossrv.bluetooth.CtBluetoothA2dpHelper"), "mA2dpProxy");
		if (a2dp != null) {
			shadowOf(a2dp).addDevice(adapter.getRemoteDevice(StandInHost.BT_ADDRESS), BluetoothProfile.STATE_DISCONNECTED);
		}
		// The preparation alarm is scheduled 10000 ms before the trigger time, so an alarm due at
		// T has its preparation at T - 10000.
		ScheduledAlarm prep = scheduledAt(saved.calculateNextTriggerTime() - 10000L);
		// Clearing earlier started services makes the next service taken below the one started by
		// the preparation alarm.
		shadowOf(mApp).clearStartedServices();
		prep.operation.send();
		idle();
		Intent request = shadowOf(mApp).getNextStartedService();
		// The started intent may be implicit, and then the package manager resolves which service
		// it names.
		assertEquals(CtAlarmClockService.class.getName(), request.getComponent() != null ? request.getComponent().getClassName()
				: mApp.getPackageManager().resolveService(request, 0).serviceInfo.name);
		// create() only sets the service up, and onHandleIntent is protected, so it is called by
		// reflection to run the request on this thread.
		ReflectionHelpers.callInstanceMethod(Robolectric.buildIntentService(CtAlarmClockService.class, request).create().get(),
				"onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, request));
		CtBluetoothDevice device = CtBluetoothDeviceManager.instance().getBluetoothDeviceByAddress(StandInHost.BT_ADDRESS, 1);
		// Handling the preparation starts connecting the disconnected device ahead of the alarm.
		assertEquals(CtBluetoothDevice.STATE_CONNECTING, device.getDeviceState());
	}

	@Test
	public void soundChosenInTheEditorIsPreviewedAndSaved() {
		AppLauncher.screen(AppLauncher.PHONE);
		String song = "/sdcard/Music/wake.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The phone's music library holds one song.
		MatrixCursor library = new MatrixCursor(new String[] { "artist", "title", "_data" });
		library.addRow(new Object[] { "Band", "Wake", song });
		// Registering under the media authority routes the editor's media store queries to
		// MusicLibrary. The rows are set on the static field that query returns.
		Robolectric.setupContentProvider(MusicLibrary.class, "media");
		MusicLibrary.rows = library;
		AlarmPageActivity page = openAlarmTab();
		page.findViewById(R.id.alarmPageNewAlarmBtn).performClick();
		AlarmSettingActivity editor = (AlarmSettingActivity) follow(page);

		View sound = openDialog(editor, R.id.alarmSettingSoundBtn, "DialogFragmentAlarmSound");
		((Spinner) sound.findViewById(R.id.alarmType)).setSelection(2);
		idle();
		assertEquals(View.VISIBLE, sound.findViewById(R.id.musicRow).getVisibility());
		((android.widget.SeekBar) sound.findViewById(R.id.alarmVolume)).setProgress(30);
		click(sound, R.id.playButton);
		// Play previews the chosen song, and OK stops the preview before the dialog closes.
		assertEquals(song, mLogic.getCurrentPlayingAlarmTone());
		click(sound, R.id.okButton);
		assertNull(mLogic.getCurrentPlayingAlarmTone());
		click(editor.getWindow().getDecorView(), R.id.alarmSettingSaveBtn);

		CtAlarmClockSettingItem saved = mLogic.getAllAlarmSettings().get(0);
		assertEquals(song, saved.getAlarmTone());
		assertEquals(1, saved.getAlarmType());
		assertEquals(30, saved.getVolumeSetting());
	}

	/** The media store's music, as far as the alarm's music list reads it; no ringtones. */
	public static class MusicLibrary extends ContentProvider {
		static MatrixCursor rows;

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Any query not selecting music gets an empty cursor with the asked columns, so
			// ringtone lists come out empty.
			if (selection == null || !selection.contains("is_music")) {
				return new MatrixCursor(projection);
			}
			// The one cursor is handed out on every query, so it is rewound before each return in
			// case a reader left it at the end.
			rows.moveToPosition(-1);
			return rows;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	// The alarm tab as the bottom bar opens it: the redirector picks the screen and goes.
	private AlarmPageActivity openAlarmTab() {
		// Building with setup runs the redirector through its lifecycle. It then finishes, and its
		// started intent names the real screen.
		Activity redirector = Robolectric.buildActivity(com.fennolor.central.x7.AlarmPageActivity.class,
				new Intent(mApp, com.fennolor.central.x7.AlarmPageActivity.class)).setup().get();
		assertTrue(redirector.isFinishing());
		return (AlarmPageActivity) follow(redirector);
	}

	// The alarm logic's start of the triggered screen, by its action, through the redirector.
	private AlarmTriggeredActivity trigger(int alarmId) {
		Intent intent = new Intent(CtUtilityIntent.getAppSpecificIntent(mApp, CtAlarmClockService.ACTION_ALARM_TRIGGERED))
				.putExtra("com.fennolor.ossrv.alarm.intent.EXTRA_ALARM_ID", alarmId).setPackage(mApp.getPackageName());
		// The trigger action must resolve to the redirector in the manifest before the intent is
		// made explicit and built.
		assertEquals(com.fennolor.central.x7.AlarmTriggeredActivity.class.getName(),
				mApp.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		intent.setClass(mApp, com.fennolor.central.x7.AlarmTriggeredActivity.class);
		Activity redirector = Robolectric.buildActivity(com.fennolor.central.x7.AlarmTriggeredActivity.class, intent).setup().get();
		assertTrue(redirector.isFinishing());
		return (AlarmTriggeredActivity) follow(redirector);
	}

	/**
	 * Runs posted work first, so a startActivity queued on the looper has been recorded. Then it
	 * takes the next started intent and builds the activity class it names with that same intent.
	 */
	private Activity follow(Activity from) {
		idle();
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(next);
		try {
			Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(screen, next).setup().get();
		} catch (ClassNotFoundException e) {
			// A class named by the intent but not found counts as a test failure.
			throw new AssertionError(e);
		}
	}

	// Delete through the row's long-press menu and the confirmation dialog's OK.
	private static void deleteRow(AlarmPageActivity page, int position) {
		row(page, position).performLongClick();
		idle();
		// The long press shows the row's menu as the latest dialog; its first item leads to the
		// confirmation.
		android.app.Dialog menu = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		ListView items = ((android.app.AlertDialog) menu).getListView();
		items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
		idle();
		DialogFragment confirm = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("DialogFragmentConfirmation");
		click(confirm.getDialog().getWindow().getDecorView(), R.id.okButton);
	}

	private View openDialog(FragmentActivity activity, int buttonId, String tag) {
		click(activity.getWindow().getDecorView(), buttonId);
		// The dialog fragment is found by its tag after the click has run, and its view holds the
		// dialog's controls.
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
	}

	private Notification notification(String title) {
		NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			// Notifications are matched by the exact title text; the first match is returned.
			if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
				return notification;
			}
		}
		throw new AssertionError("no notification " + title);
	}

	private static void click(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}

	private static void idle() {
		// Runs every task queued on the main looper, including ones posted by the task before.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View row(AlarmPageActivity page, int position) {
		ListView list = (ListView) page.findViewById(R.id.alarmPageSettingList);
		idle();
		// Without a measure and layout the list creates no child rows and getChildAt returns null.
		// The 720 by 1200 size holds the few rows these tests use, and position is a child index,
		// so only laid-out rows can be reached.
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 1200);
		return list.getChildAt(position);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static boolean isRed(View row, int id) {
		// The colour is compared with the red resource as an exact int.
		return ((TextView) row.findViewById(id)).getCurrentTextColor() == row.getResources().getColor(R.color.red);
	}

	private CtAlarmClockSettingItem newAlarm(String name, byte repeat, int hour, int minute) {
		CtAlarmClockSettingItem item = new CtAlarmClockSettingItem(name, true, hour, minute, -1, repeat);
		// Alarms built here play TONE, whose media info setUp registered.
		item.setAlarmType(CtAlarmClockSettingItem.ALARM_TYPE_ALARMTONE);
		item.setAlarmTone(TONE);
		return item;
	}

	private List<ScheduledAlarm> scheduled() {
		return shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	private ScheduledAlarm scheduledAt(long time) {
		for (ScheduledAlarm alarm : scheduled()) {
			// The trigger time must match to the millisecond; no match gives null.
			if (alarm.triggerAtTime == time) {
				return alarm;
			}
		}
		return null;
	}
}
