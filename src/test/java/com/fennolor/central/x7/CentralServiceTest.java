/*
 * Checks the notifications CentralService posts and the intents they open. setUp clears the static
 * singletons the app keeps, so each test starts from its own application. The battery test
 * connects a device, turns battery notifications on and asks for the battery level. It then waits
 * for the resulting service request, runs CentralService on it by hand and reads the posted
 * notification. The other tests start StartupFromNotificationActivity with a start page, post a
 * missed-alarm notification, and check which service the boot alarm action resolves to.
 */
package com.fennolor.central.x7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.fennolor.lib.soundcoreMgr.CtSoundCoreManager;
import com.fennolor.lib.utility.CtUtilityIntent;
import com.fennolor.logic.alarmClock.CtAlarmClockService;
import com.fennolor.logic.alarmClock.CtAlarmClockSettingItem;
import com.fennolor.logic.batterymonitor.CtBatteryMonitorAppLogic;
import com.fennolor.ossrv.bluetooth.ServiceAccessor;
import com.fennolor.standin.StandInHost;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The notifications CentralService posts, and where tapping them leads. */
@RunWith(RobolectricTestRunner.class)
public class CentralServiceTest {
    /**
     * The extra key under which the notification intents carry their start page; the tests read
     * and write it by this literal string.
     */
    private static final String START_PAGE = "com.fennolor.central.x7.com.fennolor.central.EXTRA_START_PAGE";

    private Application mApp;

    @Before
    public void setUp() {
        // The app's singletons keep the context of an earlier test.
        CtSoundCoreManager.instance().reset();
        // setStaticField looks each field up by name, so these strings must match the classes'
        // static fields or setUp throws.
        ReflectionHelpers.setStaticField(AppServices.class, "theInstance", null);
        ReflectionHelpers.setStaticField(CtBatteryMonitorAppLogic.class, "sBatteryMonitorAppLogic", null);
        ReflectionHelpers.setStaticField(CentralService.class, "mBatteryMonitorAppLogic", null);
        // Read after the reset. Each test uses this one object for services, broadcasts and
        // notification checks.
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void batteryReportPostsNotificationThatOpensBatteryPage() {
        StandInHost host = StandInHost.install();
        host.pairBluetoothDevice();
        AppServices.instance().init(mApp);
        // The service binding and the device's readiness are waited for, in that order, before
        // battery monitoring is set up.
        StandInHost.await("service bound", () -> ServiceAccessor.getService() != null);
        StandInHost.await("device ready", () -> AppServices.instance().deviceServices().isDeviceReady());
        CtBatteryMonitorAppLogic.instance().init(mApp);
        CtBatteryMonitorAppLogic.instance().setBatteryNotificationState(true);

        // The return value is unused; the test looks only for the service request this call leads
        // to.
        CtSoundCoreManager.instance().getBatteryLevel();
        String action = CtUtilityIntent.getAppSpecificIntent(mApp, CtBatteryMonitorAppLogic.ACTION_NOTIFY_BATTERY);
        // A one-element array holds the match because the lambda can capture only effectively
        // final locals.
        Intent[] request = new Intent[1];
        StandInHost.await("battery notification request", () -> {
            // Each poll takes the next started service off the list. Services with another action
            // are dropped, and polling goes on.
            Intent started = shadowOf(mApp).getNextStartedService();
            if (started != null && action.equals(started.getAction())) {
                request[0] = started;
            }
            return request[0] != null;
        });
        // The shadow only records the service start, so the service is run by hand with the
        // captured intent.
        handle(request[0]);

        // The first posted notification is taken to be the battery one.
        Notification notification = shadowOf(notificationManager()).getAllNotifications().get(0);
        assertEquals(StandInHost.DEVICE_NAME, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(StartupFromNotificationActivity.class.getName(), tap.getComponent().getClassName());
        // The tap intent must carry 0x100 as its start page; the default of -1 makes a missing
        // extra fail the check.
        assertEquals(0x100, tap.getIntExtra(START_PAGE, -1));
    }

    @Test
    public void notificationStartPageReachesStartupWithoutConnection() {
        // A cold start: the connection service is not bound, so the device can't connect here.
        Intent tap = new Intent(mApp, StartupFromNotificationActivity.class).putExtra(START_PAGE, 0x100);
        // Only create runs, so the test sees what the activity starts from onCreate alone.
        StartupFromNotificationActivity activity = Robolectric.buildActivity(StartupFromNotificationActivity.class, tap).create().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), next.getComponent().getClassName());
        // The start page must reach StartupActivity unchanged.
        assertEquals(0x100, next.getIntExtra(START_PAGE, -1));
    }

    @Test
    public void missedAlarmRequestPostsNotificationThatOpensAlarmPage() {
        CtAlarmClockSettingItem item = new CtAlarmClockSettingItem("Wake up", true, 7, 30, 5, (byte) 0);
        handle(new Intent(CtUtilityIntent.getAppSpecificIntent(mApp, CtAlarmClockService.ACTION_NOTIFY_ALARM))
                .putExtra(CtAlarmClockService.EXTRA_NOTIFICATION, CtAlarmClockService.NOTIFICATION_MISSED)
                .putExtra(CtAlarmClockService.EXTRA_ITEM, item));

        Notification notification = null;
        // Keeps the last notification with the missed-alarm icon, because other notifications may
        // be posted alongside it.
        for (Notification posted : shadowOf(notificationManager()).getAllNotifications()) {
            if (posted.icon == R.drawable.icon_noti_alarm_missed) {
                notification = posted;
            }
        }
        assertNotNull("missed alarm notification", notification);
        // The title is the alarm's name followed by " was missed".
        assertEquals("Wake up was missed", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(AlarmPageActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void alarmBootActionReachesCentralServiceAlone() {
        // CtAlarmReceiver starts the service for this action on boot; CentralService's handler
        // restores the summary and the snooze notifications.
        Intent boot = new Intent(CtUtilityIntent.getAppSpecificIntent(mApp, "com.fennolor.ossrv.alarm.intent.ACTION_BOOT_COMPLETED"))
                .setPackage(mApp.getPackageName());
        // setPackage limits resolution to the app's own components, so exactly one service must
        // answer this action.
        List<ResolveInfo> services = mApp.getPackageManager().queryIntentServices(boot, 0);
        assertEquals(1, services.size());
        assertEquals(CentralService.class.getName(), services.get(0).serviceInfo.name);
    }

    private void handle(Intent intent) {
        // Only create runs before onHandleIntent is called directly, so the intent is handled on
        // the test thread and the notifications are posted when this returns.
        Robolectric.buildService(CentralService.class, intent).create().get().onHandleIntent(intent);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
