/*
 * Exercises the alarm-clock logic under Robolectric, from saving an alarm to ringing, snoozing,
 * stopping, timing out and posting its notification. Alarms are added through the logic singleton,
 * and the alarms it puts on the shadow AlarmManager are fired by sending their pending intents.
 * The service intent that results is handed to CtAlarmClockService by hand. Observer events from
 * the logic collect in a list, and notification requests are found by draining the shadow
 * application's started-service queue. Every test relies on setUp clearing the static singletons
 * first, so that no logic object bound to an earlier test's application is reused.
 */
package com.fennolor.logic.alarmClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.fennolor.lib.utility.CtUtilityIDGenerator;
import com.fennolor.ossrv.alarm.CtAlarmManager;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CtAlarmClockAppLogicTest {

    /**
     * Action strings in the intents the code starts are this prefix followed by the service's
     * action constant, which is how every action comparison below builds its expected value.
     */
    private static final String PFX = "com.fennolor.central.x7.";
    /**
     * setUp registers media info for this URI, so a player given it as the alarm tone can prepare
     * and start, and getCurrentPlayingAlarmTone can report it back.
     */
    private static final String TONE = "content://media/internal/audio/media/7";

    private Application app;
    private CtAlarmClockAppLogic logic;
    /**
     * Events the logic sent to its observer, in order. The list fills from setUp on, and only
     * timeoutStopsTheAlarmAsMissed clears it.
     */
    private final List<CtAlarmClockAppEvents> events = new ArrayList<>();

    /**
     * Nulls a static field through reflection so that the next instance() call builds a new
     * object. Field.set is given a null target, so this works only for static fields, and it
     * throws if the class has no field of that name.
     */
    private static void reset(Class<?> cls, String field) throws Exception {
        Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        // the singletons outlive a test's application
        reset(CtAlarmClockAppLogic.class, "s_appLogic");
        reset(CtAlarmManager.class, "s_alarmManager");
        reset(CtBluetoothDeviceManager.class, "s_bluetoothManager");
        // The service keeps the logic and the Bluetooth manager in static fields of its own, so
        // these are cleared too. Otherwise a service built in a test would reach the objects of an
        // earlier test.
        reset(CtAlarmClockService.class, "m_alarmClockAppLogic");
        reset(CtAlarmClockService.class, "m_BTDevManager");
        app = RuntimeEnvironment.getApplication();
        // Gives TONE a 1000 ms duration and no preparation delay, so playing it as an alarm tone
        // reaches the started state.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(TONE)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        logic = CtAlarmClockAppLogic.instance();
        logic.init(app);
        // The data is cast to the callback wrapper, so any other payload would throw inside
        // notifyObservers. Only the event is kept, and its parameters are dropped.
        logic.addObserver((Observer) (o, data) -> events.add(((CtAlarmClockAppLogicCallbackWrapper) data).getEvent()));
    }

    /**
     * Builds an enabled alarm whose minute is 30, which the first test reads back. It uses an
     * alarm-tone type with TONE as its sound and takes the repeat mask and mode mask as given.
     */
    private CtAlarmClockSettingItem newAlarm(String name, byte repeat, int mode) {
        CtAlarmClockSettingItem item = new CtAlarmClockSettingItem(name, true, 7, 30, -1, repeat);
        item.setMode(mode);
        item.setAlarmType(CtAlarmClockSettingItem.ALARM_TYPE_ALARMTONE);
        item.setAlarmTone(TONE);
        return item;
    }

    /**
     * Reflects every set and cancel the logic has made, so it lists only the alarms still pending.
     */
    private List<ScheduledAlarm> scheduled() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** Requests sent to CentralService for the given notification type, in order. */
    private List<Intent> notifyRequests(int type) {
        // Drains the started-service queue completely. Requests of other types are consumed and
        // lost, so a second call sees only services started after the first.
        List<Intent> found = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if ((PFX + CtAlarmClockService.ACTION_NOTIFY_ALARM).equals(next.getAction())
                    && next.getIntExtra(CtAlarmClockService.EXTRA_NOTIFICATION, 0) == type) {
                found.add(next);
            }
        }
        return found;
    }

    /** Runs the alarm manager's pending intent for the alarm at the given time, as the system does. */
    private Intent fire(long triggerAt) throws Exception {
        for (ScheduledAlarm alarm : scheduled()) {
            if (alarm.triggerAtTime == triggerAt) {
                shadowOf(app).clearStartedServices();
                alarm.operation.send();
                shadowOf(Looper.getMainLooper()).idle();
                return shadowOf(app).getNextStartedService();
            }
        }
        // Fails with the wanted time here instead of with a NullPointerException later in the
        // test.
        throw new AssertionError("no alarm at " + triggerAt);
    }

    /**
     * A Bluetooth-mode alarm puts two entries on the AlarmManager: the RTC_WAKEUP alarm at the
     * trigger time and a second one 10000 ms earlier. For example, a trigger at 07:30:00 gives a
     * second entry at 07:29:50. Adding the alarm also notifies REFRESH_ALARM_LIST and sends a
     * summary notification request.
     */
    @Test
    public void savedAlarmIsListedAndScheduledWithBluetoothPreparation() {
        CtAlarmClockSettingItem item = newAlarm("Wake", CtAlarmClockSettingItem.ALARM_REPEAT_MASK_NONE,
                CtAlarmClockSettingItem.ALARM_MODE_MASK_BT);
        // addAlarm reports a saved alarm with a positive return value.
        assertTrue(logic.addAlarm(item) > 0);

        ArrayList<CtAlarmClockSettingItem> all = logic.getAllAlarmSettings();
        assertEquals(1, all.size());
        assertEquals("Wake", all.get(0).getName());
        assertEquals(30, all.get(0).getAlarmTimeMin());
        long at = item.calculateNextTriggerTime();
        assertEquals(at, logic.getNextEnabledAlarmTriggerTime());
        List<ScheduledAlarm> alarms = scheduled();
        assertEquals(2, alarms.size());
        assertTrue(alarms.stream().anyMatch(a -> a.triggerAtTime == at && a.type == AlarmManager.RTC_WAKEUP));
        assertTrue(alarms.stream().anyMatch(a -> a.triggerAtTime == at - 10000L));
        assertTrue(events.contains(CtAlarmClockAppEvents.REFRESH_ALARM_LIST));
        assertFalse(notifyRequests(CtAlarmClockService.NOTIFICATION_SUMMARY).isEmpty());
    }

    @Test
    public void triggerPlaysToneAndAsksForActiveNotification_snoozeReschedules() throws Exception {
        CtAlarmClockSettingItem item = newAlarm("Wake", CtAlarmClockSettingItem.ALARM_REPEAT_MASK_NONE,
                CtAlarmClockSettingItem.ALARM_MODE_MASK_LOCAL);
        logic.addAlarm(item);
        Intent trigger = fire(item.calculateNextTriggerTime());
        assertEquals(PFX + CtAlarmClockService.ACTION_ALARM_TRIGGERED, trigger.getAction());

        // The fired intent only lands in the started-service queue and is never run, so a service
        // is built here and onHandleIntent is called on the test thread.
        CtAlarmClockService service = Robolectric.buildService(CtAlarmClockService.class).create().get();
        service.onHandleIntent(trigger);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(PFX + CtAlarmClockService.ACTION_ALARM_TRIGGERED, screen.getAction());
        List<Intent> active = notifyRequests(CtAlarmClockService.NOTIFICATION_ACTIVE);
        assertEquals(1, active.size());
        CtAlarmClockSettingItem sent = active.get(0).getParcelableExtra(CtAlarmClockService.EXTRA_ITEM);
        assertEquals("Wake", sent.getName());

        // the alarm screen starts the tone
        CtAlarmClockSettingItem running = logic.getAssociatedAlarmClockSetting(
                screen.getIntExtra(CtAlarmManager.EXTRA_ALARM_ID, -1));
        logic.startAlarm(running);
        assertEquals(TONE, logic.getCurrentPlayingAlarmTone());
        // startAlarm sets a timeout alarm ID. timeoutStopsTheAlarmAsMissed sends its broadcast
        // with this ID.
        assertNotEquals(-1, running.getAlarmTimeoutID());

        logic.snoozeAlarm(running);
        assertEquals(null, logic.getCurrentPlayingAlarmTone());
        // The snoozed state is read back from the logic by ID. It holds a snooze ID, a snooze
        // count of 1 and the new trigger time, and that time must be on the AlarmManager.
        CtAlarmClockSettingItem snoozed = logic.getAlarmClockSetting(running.getID());
        assertNotEquals(-1, snoozed.getAssociatedSnoozeID());
        assertEquals(1, snoozed.getSnoozeCount());
        long snoozeAt = snoozed.getTriggerTime();
        assertTrue(scheduled().stream().anyMatch(a -> a.triggerAtTime == snoozeAt));
        assertEquals(1, notifyRequests(CtAlarmClockService.NOTIFICATION_SNOOZED).size());
    }

    @Test
    public void lateTriggerAsksForMissedNotification() {
        CtAlarmClockSettingItem item = newAlarm("Wake", CtAlarmClockSettingItem.ALARM_REPEAT_MASK_NONE,
                CtAlarmClockSettingItem.ALARM_MODE_MASK_LOCAL);
        logic.addAlarm(item);
        Intent late = new Intent(PFX + CtAlarmClockService.ACTION_ALARM_TRIGGERED);
        late.putExtra(CtAlarmManager.EXTRA_ALARM_ID, item.getAssociatedAlarmID());
        late.putExtra(CtAlarmManager.EXTRA_ALARM_TRIGGER_TIME,
                System.currentTimeMillis() - (item.getDurationSettingMinutes() + 1) * 60 * 1000L);

        CtAlarmClockService service = Robolectric.buildService(CtAlarmClockService.class).create().get();
        service.onHandleIntent(late);
        assertEquals(1, notifyRequests(CtAlarmClockService.NOTIFICATION_MISSED).size());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        // a one-shot alarm is switched off once missed
        assertEquals(0, logic.getNumEnabledAlarm());
    }

    @Test
    public void stoppedAlarmWithoutRepeatDaysIsDisabled_withRepeatDaysIsRescheduled() {
        // The empty name is what later picks this item out of the list, which is fetched again
        // after stopping.
        CtAlarmClockSettingItem once = newAlarm("", CtAlarmClockSettingItem.ALARM_REPEAT_MASK_NONE,
                CtAlarmClockSettingItem.ALARM_MODE_MASK_LOCAL);
        CtAlarmClockSettingItem daily = newAlarm("Daily", CtAlarmClockSettingItem.ALARM_REPEAT_MASK_DAILY,
                CtAlarmClockSettingItem.ALARM_MODE_MASK_LOCAL);
        logic.addAlarm(once);
        logic.addAlarm(daily);
        assertEquals(2, logic.getNumEnabledAlarm());

        for (CtAlarmClockSettingItem item : logic.getAllAlarmSettings()) {
            logic.startAlarm(item);
            logic.stopAlarm(item);
        }
        CtAlarmClockSettingItem onceNow = logic.getAllAlarmSettings().stream()
                .filter(i -> "".equals(i.getName())).findFirst().get();
        CtAlarmClockSettingItem dailyNow = logic.getAllAlarmSettings().stream()
                .filter(i -> "Daily".equals(i.getName())).findFirst().get();
        assertFalse(onceNow.isEnabled());
        assertTrue(dailyNow.isEnabled());
        long next = dailyNow.getTriggerTime();
        List<ScheduledAlarm> alarms = scheduled();
        assertEquals(1, alarms.size());
        assertEquals(next, alarms.get(0).triggerAtTime);
    }

    @Test
    public void timeoutStopsTheAlarmAsMissed() {
        CtAlarmClockSettingItem item = newAlarm("Wake", CtAlarmClockSettingItem.ALARM_REPEAT_MASK_NONE,
                CtAlarmClockSettingItem.ALARM_MODE_MASK_LOCAL);
        logic.addAlarm(item);
        CtAlarmClockSettingItem running = logic.getAllAlarmSettings().get(0);
        logic.startAlarm(running);
        Intent timeout = new Intent(PFX + "com.fennolor.logic.alarmClock.intent.ACTION_ALARM_TIMEOUT");
        timeout.putExtra(CtAlarmManager.EXTRA_ALARM_ID, running.getAlarmTimeoutID());
        events.clear();
        app.sendBroadcast(timeout);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(events.contains(CtAlarmClockAppEvents.MISS_ALARM_NOTIFICATION));
        assertEquals(null, logic.getCurrentPlayingAlarmTone());
        assertFalse(logic.getAlarmClockSetting(running.getID()).isEnabled());
    }

    @Test
    public void reportTimeSpeaksClipsFromTheAssetFolder() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Field f = CtAlarmClockAppLogic.class.getDeclaredField("m_mediaPlayerTimeReport");
        f.setAccessible(true);
        MediaPlayer player = (MediaPlayer) f.get(logic);

        logic.reportTime(app.getString(com.fennolor.central.x7.R.string.time_reporting_audio_location), "en");
        // "Time", then the hour, then the minute or AM/PM: each clip is found and played
        for (int clip = 0; clip < 3; clip++) {
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
            logic.onCompletion(player);
        }
    }

    @Test
    public void activeNotificationOpensTheLatestRingingAlarm() {
        Class<?> screen = com.fennolor.central.x7.AlarmTriggeredActivity.class;
        int icon = com.fennolor.central.x7.R.drawable.icon_noti_alarm_ringing;
        // Both notifications share NOTIFICATION_ID_ALARM_ACTIVE, so the second one replaces the
        // first, and its tap intent carries alarm ID 22.
        logic.triggerActiveAlarmNotification(icon, "Wake", "ringing", screen, 11);
        logic.triggerActiveAlarmNotification(icon, "Gym", "ringing", screen, 22);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(manager).getNotification(CtUtilityIDGenerator.NOTIFICATION_ID_ALARM_ACTIVE).contentIntent).getSavedIntent();
        assertEquals(22, tap.getIntExtra(CtAlarmManager.EXTRA_ALARM_ID, -1));
    }
}
