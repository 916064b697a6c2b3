/*
 * Checks the alarm editing flow through AppServices. A new alarm is created in the current alarm,
 * its copy gets a time and a repeat, then update and apply store it. The list must then hold
 * exactly one alarm with those values. Editing the stored alarm and cancelling must leave it
 * unchanged, and delete must remove it. A Calls listener is checked with last after apply and
 * after delete.
 */
package com.fennolor.central.x7;

import static org.junit.Assert.assertEquals;

import com.fennolor.central.x7.device.Calls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The alarm pages' edits through AppServices.alarmServices() and its current alarm. */
@RunWith(RobolectricTestRunner.class)
public class AlarmServicesTest {
    @Test
    public void alarmCreatedEditedAndDeletedIsListedAsSaved() {
        AppServices.instance().init(RuntimeEnvironment.getApplication());
        AlarmServices alarms = AppServices.instance().alarmServices();
        Calls calls = new Calls();
        alarms.addListener(calls.listener(AlarmServices.Listener.class));

        CurrentAlarm current = alarms.currentAlarm();
        current.createNewAlarm("Wake up");
        current.getCopy().setHourOfDay(6);
        current.getCopy().setMinute(45);
        current.getCopy().setRepeat(Alarm.REPEAT_WEEKDAYS);
        current.update();
        current.apply();
        calls.last("onAlarmListChanged");
        assertEquals(1, alarms.numAlarms());
        // Index 0 is the only alarm, as the count just checked shows.
        Alarm saved = alarms.getAlarm(0);
        assertEquals("Wake up", saved.name());
        assertEquals(6, saved.hourOfDay());
        assertEquals(45, saved.minute());
        assertEquals(Alarm.REPEAT_WEEKDAYS, saved.repeat());

        // editing and cancelling leaves the stored alarm as it was; deleting removes it
        current.editAlarm(0);
        current.get().setName("Changed");
        current.cancel();
        assertEquals("Wake up", alarms.getAlarm(0).name());
        current.editAlarm(0);
        calls.forget();
        current.delete();
        calls.last("onAlarmListChanged");
        assertEquals(0, alarms.numAlarms());
    }
}
