package com.fennolor.central.x7.quickcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.QuickControlTimerEventReceiver;
import com.fennolor.central.x7.R;
import com.fennolor.lib.soundcoreMgr.CtSoundCoreManager;
import com.fennolor.ossrv.bluetooth.ServiceAccessor;
import com.fennolor.standin.SimulatedAudioDevice;
import com.fennolor.standin.StandInHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** Quick control with the stand-in device: the notification, a button press and a poll. */
@RunWith(RobolectricTestRunner.class)
public class QuickControlTest {
    /** Key of the device's surround enable: effects module 150, parameter 0. */
    private static final int SURROUND = 150 << 8;

    private StandInHost mHost;
    private SimulatedAudioDevice mDevice;

    @Before
    public void setUp() {
        // The app's singletons keep the context of an earlier test.
        CtSoundCoreManager.instance().reset();
        ReflectionHelpers.setStaticField(AppServices.class, "theInstance", null);
        mHost = StandInHost.install();
        mDevice = mHost.pairBluetoothDevice();
        // Set before init, so the app's first read already sees surround on, and the notification
        // must start with the button on.
        deviceParams().put(SURROUND, 1f);
        AppServices.instance().init(mHost.app);
        StandInHost.await("service bound", () -> ServiceAccessor.getService() != null);
        StandInHost.await("device ready", () -> AppServices.instance().deviceServices().isDeviceReady());
    }

    @Test
    public void notificationFollowsDeviceAndButtons() throws Exception {
        QuickControl quickControl = AppServices.instance().quickControl();
        quickControl.handleAppLaunch();
        StandInHost.await("notification with the device's states", () -> isOn(R.id.qc_surround));
        assertEquals(false, isOn(R.id.qc_crystalizer));

        // A press of the surround button, as its PendingIntent hands it to QuickControlService.
        Intent press = new Intent(mHost.app, QuickControlService.class)
                .setAction(QuickControlService.INTENT_ACTION_QUICK_CONTROL)
                .putExtra(QuickControlService.QUICK_CONTROL_TARGET, QuickControlViewButton.BUTTON_SURROUND.targetName());
        // onHandleIntent is called directly on the built service, so the press is handled on this
        // thread.
        Robolectric.buildService(QuickControlService.class, press).create().get().onHandleIntent(press);
        StandInHost.await("surround off on the device", () -> deviceParams().get(SURROUND) == 0f);
        StandInHost.await("surround button off", () -> !isOn(R.id.qc_surround));

        // The user turns surround on at the device; the next poll shows it.
        deviceParams().put(SURROUND, 1f);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mHost.app.getSystemService(Context.ALARM_SERVICE));
        // The notification's setup must already have scheduled the poll alarm; its saved
        // PendingIntent intent is delivered to the receiver by hand.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull("poll timer", alarm);
        new QuickControlTimerEventReceiver().onReceive(mHost.app, shadowOf(alarm.operation).getSavedIntent());
        // The receiver is driven with the alarm's intent, then the polling job's work is run
        // directly, so one full poll happens without real timers.
        Robolectric.buildService(QuickControlPollingJobService.class).create().get().onHandleWork(new Intent());
        StandInHost.await("surround button on after the poll", () -> isOn(R.id.qc_surround));
        // After a poll another alarm must be queued, so polling keeps going.
        assertNotNull("next poll scheduled", alarms.getNextScheduledAlarm());
    }

    private Map<Integer, Float> deviceParams() {
        return ReflectionHelpers.getField(mDevice, "mParams");
    }

    /** Whether the posted notification draws the button in its on state. */
    private boolean isOn(int buttonId) {
        // Returns false while nothing is posted, so waits keep polling; otherwise the content view
        // is applied into a fresh FrameLayout to get real views.
        NotificationManager manager = (NotificationManager) mHost.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(QuickControlView.notificationTag, QuickControlView.notificationId);
        if (notification == null) {
            return false;
        }
        View view = notification.contentView.apply(mHost.app, new FrameLayout(mHost.app));
        // Only a background created from qc_button_on counts as on; any other drawable counts as
        // off.
        return shadowOf(view.findViewById(buttonId).getBackground()).getCreatedFromResId() == R.drawable.qc_button_on;
    }
}
