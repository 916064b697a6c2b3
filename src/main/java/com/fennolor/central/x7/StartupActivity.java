/*
 * Launch entry point: it first starts ServicesInstallerActivity with a minimum service version. On
 * RESULT_OK it opens the Bluetooth service connection and starts a thread that polls until
 * ServiceAccessor has a service. That thread then messages a main-thread Handler, which calls
 * gotoSplashScreenActivity to initialise the app-wide logic singletons, route to the devices page
 * or a splash screen (tablet or mobile), and finish. Any other installer result ends the process.
 */
package com.fennolor.central.x7;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fennolor.central.commonUI.ServicesInstallerActivity;
import com.fennolor.central.x7.mobile.BasicMobileActivity;
import com.fennolor.central.x7.tablet.BasicTabletActivity;
import com.fennolor.central.x7.tablet.SplashScreenActivity;
import com.fennolor.lib.utility.CtUtilityBuildConstants;
import com.fennolor.lib.utility.CtUtilityIntent;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.logic.alarmClock.CtAlarmClockAppLogic;
import com.fennolor.logic.bluetoothcontrol.CtBluetoothControlAppLogic;
import com.fennolor.ossrv.bluetooth.ServiceAccessor;

import java.lang.ref.WeakReference;

import org.acra.ACRA;

public class StartupActivity extends RedirectorActivity
{
    private static final String TAG = "StartupActivity";
    /**
     * Never used as the key directly; CtUtilityIntent.getAppSpecificIntent derives the real key,
     * the same way StartupFromNotificationActivity builds the key it forwards.
     */
    private static final String EXTRA_START_PAGE = "com.fennolor.central.EXTRA_START_PAGE";
    private static final int SERVICE_MIN_VERSION = 80010013;
    /**
     * Created with the activity on the main thread, so its messages are handled there even though
     * AsyncStart sends them from a worker thread.
     */
    private StaticServiceInitEventHandler mStaticServiceInitEventHandler = new StaticServiceInitEventHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CtUtilityLogger.v(TAG, "onCreate()");
        Intent intent = new Intent(StartupActivity.this, ServicesInstallerActivity.class);
        intent.putExtra(ServicesInstallerActivity.EXTRA_CLASS_NAME, this.getClass().getName());
        intent.putExtra(ServicesInstallerActivity.EXTRA_MIN_VERSION, SERVICE_MIN_VERSION);
        // Request code 90 is what onActivityResult checks to recognise the installer's answer, so
        // the two values must change together.
        startActivityForResult(intent, 90);
    }

    @Override
    public void onPause() {
        super.onPause();

        CtUtilityLogger.v(TAG, "onPause()");
    }

    @Override
    public void onResume() {
        super.onResume();

        CtUtilityLogger.v(TAG, "onResume()");
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        CtUtilityLogger.v(TAG, "onNewIntent()");

        // Replacing the stored intent lets gotoSplashScreenActivity read the extras of the newest
        // launch rather than the first one.
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 90)
        {
            CtUtilityLogger.d(TAG, "resultCode: " + resultCode);
            if (resultCode == Activity.RESULT_OK)
            {
                // The connection is opened before the polling thread starts, because that thread
                // waits for ServiceAccessor.getService() to become non-null.
                ServiceAccessor.initConnection(getApplicationContext());
                new AsyncStart().start();
            }
            else
            {
                // Any result other than RESULT_OK, including the user backing out of the
                // installer, terminates the whole process.
                System.exit(0);
            }
        }
    }

    /**
     * Static with only a weak reference, so a pending message does not keep a finished activity
     * alive; if the activity is already gone, the message is dropped.
     */
    static class StaticServiceInitEventHandler extends Handler
    {
        private WeakReference<StartupActivity> mTarget = null;

        StaticServiceInitEventHandler(StartupActivity target)
        {
            mTarget = new WeakReference<StartupActivity>(target);
        }

        @Override
        public void handleMessage(Message msg)
        {
            if(mTarget.get() != null)
            {
                mTarget.get().gotoSplashScreenActivity("Connected");
            }
        }
    }

    /**
     * Polls every 100 ms until the service is available, then sends one empty message so
     * navigation runs on the main thread instead of here.
     */
    class AsyncStart extends Thread
    {
        @Override
        public void run() {
            while (ServiceAccessor.getService() == null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mStaticServiceInitEventHandler.sendEmptyMessage(1);
        }
    }

    void gotoSplashScreenActivity(String obj)
    {
        if (CtUtilityBuildConstants.IS_CBS_BUILD)
            ACRA.triggerSendPendingReports();
        AppServices.instance().init(CentralApplication.getContext());
        if (Build.VERSION.SDK_INT >= 11) {
            AppServices.instance().quickControl().handleAppLaunch();
        }
        CtAlarmClockAppLogic.instance().init(getApplicationContext());
        CentralService.updateNotification(this.getApplicationContext(), CtAlarmClockAppLogic.instance());

        CtBluetoothControlAppLogic.instance().init(getApplicationContext());
        CtBluetoothControlAppLogic.instance().setWelcomeAudioFileSetting(getString(R.string.welcome_audio_location), "en");

        final Intent intent;
        Bundle extras = getIntent().getExtras();
        // -1 means no start page; it stays -1 when there are no extras or the key is absent.
        // Example: extras holding the derived key with value 2 give startPageMask 2, so the
        // devices page opens with mask 2 instead of the splash screen.
        int startPageMask = -1;

        if (extras!=null) {
            startPageMask = extras.getInt(CtUtilityIntent.getAppSpecificIntent(getApplicationContext(), EXTRA_START_PAGE), -1);
            CtUtilityLogger.v(TAG, "EXTRA: " + CtUtilityIntent.getAppSpecificIntent(getApplicationContext(), EXTRA_START_PAGE));
            CtUtilityLogger.v(TAG, "startPageMask: " + startPageMask);
        } else {
            CtUtilityLogger.v(TAG, "NO Bundle" );
        }

        if (startPageMask >= 0) {
            if (useTabletLayout()) {
                BasicTabletActivity.showDevicesPage(this, startPageMask);
            } else {
                BasicMobileActivity.showDevicesPage(this, startPageMask);
            }
        } else {
            if (useTabletLayout()) {
                intent = new Intent(StartupActivity.this, SplashScreenActivity.class);
            } else {
                intent = new Intent(StartupActivity.this, com.fennolor.central.x7.mobile.SplashScreenActivity.class);
            }
            // No transition animation, and an existing splash instance in the task is brought
            // forward rather than stacked again.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);

        }
        // Both routes end here, so this activity leaves the back stack once routing has started.
        finish();
    }
}
