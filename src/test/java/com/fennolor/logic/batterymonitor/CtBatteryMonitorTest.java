/*
 * Drives the battery monitor against a paired simulated audio device. With the notification
 * preference on, starting device control starts the monitor. The monitor schedules a repeating
 * 5-minute poll and starts its service, which the test then runs by hand to capture the
 * notification request it sends. The test then posts the notification and turns the feature off,
 * checking that the poll, the service and the notification are all gone. Work done on other
 * threads is awaited through StandInHost.await.
 */
package com.fennolor.logic.batterymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fennolor.logic.device.DeviceControl;
import com.fennolor.standin.SimulatedAudioDevice;
import com.fennolor.standin.StandInHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class CtBatteryMonitorTest {

    private static final String PFX = "com.fennolor.central.x7.";
    /** The app's battery feature item (MainFeatureItem.ITEM_MASK_BATTERY). */
    private static final int BATTERY_PAGE = 0x100;

    /**
     * Drains the started-service queue on each try of await until an intent passes match. Intents
     * that don't match are consumed. The result is kept in a one-element array because the lambda
     * cannot assign a local variable.
     */
    private Intent nextStartedService(StandInHost host, String what, java.util.function.Predicate<Intent> match) {
        Intent[] found = new Intent[1];
        StandInHost.await(what, () -> {
            Intent next;
            while ((next = shadowOf(host.app).getNextStartedService()) != null) {
                if (match.test(next)) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    @Test
    public void deviceWithBatteryStartsMonitorWhoseServiceRequestsTheBatteryNotification() {
        StandInHost host = StandInHost.install();
        SimulatedAudioDevice device = host.pairBluetoothDevice();
        // Written with commit, so the value is stored before init runs.
        host.app.getSharedPreferences("CT_BT_DEVICE_PREF", Context.MODE_PRIVATE).edit()
                .putBoolean("BatteryNotificationEnable", true).commit();
        CtBatteryMonitorAppLogic logic = CtBatteryMonitorAppLogic.instance();
        logic.init(host.app);

        DeviceControl control = host.startDeviceControl();
        StandInHost.await("device ready", control::isDeviceReady);

        // the monitor polls every 5 minutes and runs its service at once
        Intent run = nextStartedService(host, "monitor service",
                i -> i.getComponent() != null && i.getComponent().getClassName().equals(CtBatteryMonitorService.class.getName()));
        // Exactly one repeating alarm, with an interval of 5 × 60 × 1000 = 300000 ms.
        List<ScheduledAlarm> alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(5 * 60 * 1000L, alarms.get(0).interval);

        // The level is set before the service runs, so the poll reads 37, and the request must
        // echo it.
        device.setBatteryLevel(37);
        // The service is built with the captured intent and run on the test thread, because the
        // started intent itself never runs.
        CtBatteryMonitorService service = Robolectric.buildService(CtBatteryMonitorService.class, run).create().get();
        service.onHandleIntent(run);
        Intent notify = nextStartedService(host, "battery notification request",
                i -> (PFX + CtBatteryMonitorAppLogic.ACTION_NOTIFY_BATTERY).equals(i.getAction()));
        assertEquals(37, notify.getIntExtra(CtBatteryMonitorAppLogic.EXTRA_BATTERY_LEVEL, -1));
        // The minimum and maximum extras must equal the logic's own bounds.
        assertEquals(logic.batteryMinLevel(), notify.getIntExtra(CtBatteryMonitorAppLogic.EXTRA_BATTERY_MIN_LEVEL, -1));
        assertEquals(logic.batteryMaxLevel(), notify.getIntExtra(CtBatteryMonitorAppLogic.EXTRA_BATTERY_MAX_LEVEL, -1));
        assertTrue(notify.getBooleanExtra(CtBatteryMonitorAppLogic.EXTRA_BATTERY_STATUS_CHARGING, false));
        assertFalse(notify.getBooleanExtra(CtBatteryMonitorAppLogic.EXTRA_BATTERY_STATUS_LOW, true));
        assertEquals(StandInHost.DEVICE_NAME, notify.getStringExtra(CtBatteryMonitorAppLogic.EXTRA_DEVICE_NAME));

        // CentralService posts it; tapping it opens the battery page
        logic.triggerShowBatteryNotification(android.R.drawable.ic_dialog_info, "Battery", "37%", Activity.class);
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(BATTERY_PAGE, open.getIntExtra(PFX + "com.fennolor.central.EXTRA_START_PAGE", -1));

        // turning the notification off stops the monitor: no more polls, its service stopped
        logic.setBatteryNotificationState(false);
        logic.stopBatteryMonitorService();
        Intent[] stopped = new Intent[1];
        // Waits until a stop request reaches the stopped-service queue. A one-element array holds
        // it because it is set inside the lambda.
        StandInHost.await("monitor stopped", () -> (stopped[0] = shadowOf(host.app).getNextStoppedService()) != null);
        assertEquals(CtBatteryMonitorService.class.getName(), stopped[0].getComponent().getClassName());
        assertTrue(shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }
}
