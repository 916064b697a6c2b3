/*
 * Checks CtAlarmManager against Robolectric's alarm manager. A one-shot alarm is stored and
 * scheduled at its trigger time, and handing its saved intent to CtAlarmReceiver rebroadcasts the
 * stored action with the alarm id and trigger time, after which the alarm is removed. A repeating
 * alarm whose time has passed is scheduled again at its next future repeat once the system alarm
 * is cancelled and reschedulePendingAlarms runs. setUp clears the singleton so each test
 * initialises it against its own application.
 */
package com.fennolor.ossrv.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CtAlarmManagerTest {

    @Before
    public void setUp() {
        // the singleton outlives a test's application
        ReflectionHelpers.setStaticField(CtAlarmManager.class, "s_alarmManager", null);
    }

    @Test
    public void addedAlarmIsStoredScheduledAndItsTriggerResendsTheStoredAction() {
        Application app = RuntimeEnvironment.getApplication();
        CtAlarmManager manager = CtAlarmManager.instance();
        manager.init(app);
        // One minute ahead, so the alarm is still in the future when it is registered.
        long when = System.currentTimeMillis() + 60000;

        // An interval of 0 makes this the one-shot alarm that the last assertion expects to be
        // removed once it fires.
        int id = manager.addAlarm(when, "test.action.WAKE", CtAlarmManager.ALARM_TYPE_BROADCAST, 0, true, true);

        assertEquals(1, manager.getNumAlarms());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Returns the earliest scheduled alarm; this test schedules only one.
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms.getNextScheduledAlarm();
        assertNotNull(scheduled);
        assertEquals(when, scheduled.getTriggerAtMs());

        // the system delivers the scheduled intent to the receiver
        Intent fired = shadowOf(scheduled.operation).getSavedIntent();
        // The shadow does not fire alarms by itself, so the test passes the PendingIntent's saved
        // intent to the receiver directly.
        new CtAlarmReceiver().onReceive(app, fired);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Takes the newest broadcast, because the rebroadcast is the last one sent.
        Intent resent = sent.get(sent.size() - 1);
        assertEquals("test.action.WAKE", resent.getAction());
        // The default of -1 makes a missing extra fail the assertion instead of matching.
        assertEquals(id, resent.getIntExtra(CtAlarmManager.EXTRA_ALARM_ID, -1));
        assertEquals(when, resent.getLongExtra(CtAlarmManager.EXTRA_ALARM_TRIGGER_TIME, 0));
        // a one-shot alarm is gone once it has fired
        assertEquals(0, manager.getNumAlarms());
    }

    @Test
    public void missedRepeatingAlarmIsRegisteredAgainAtItsNextRepeatOnReboot() {
        Application app = RuntimeEnvironment.getApplication();
        CtAlarmManager manager = CtAlarmManager.instance();
        manager.init(app);
        long hour = 3600000L;
        // Set 90 minutes in the past with a one-hour interval. The repeat at when + 1h has already
        // passed, so the first future repeat is when + 2h, 30 minutes from now.
        long when = System.currentTimeMillis() - 90 * 60000L;
        manager.addAlarm(when, "test.action.WAKE", CtAlarmManager.ALARM_TYPE_BROADCAST, hour, true, true);
        AlarmManager system = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(system);
        // the reboot clears the system's alarms
        system.cancel(alarms.getNextScheduledAlarm().operation);

        // Stands in for the boot-time pass that registers stored alarms again.
        manager.reschedulePendingAlarms();

        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        assertNotNull(next);
        assertEquals(when + 2 * hour, next.getTriggerAtMs());
        // The rescheduled alarm keeps its interval, so it is registered again as repeating.
        assertEquals(hour, next.getIntervalMs());
    }
}
