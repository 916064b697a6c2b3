package com.fennolor.central.x7;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts quick control on boot, Bluetooth connection changes or USB connection events, delaying
 * the start by a minute when another com.fennolor process is running.
 */
public class QuickControlInitEventReceiver extends BroadcastReceiver {
    private static final String TAG = "QuickControlInitEventReceiver";
    private static final String CONNECTION_EVENT_ACTION = "com.central.aidlservice.CONNECTION_EVENT";
    /**
     * Static because the handler reads it after onReceive has returned; it always holds the
     * application context, never the caller's.
     */
    private static Context mContext = null;
    static StaticInitHandler sStaticInitHandler = null;
    private AsyncTask<Context, Void, Void> mDelayedStartTask = null; //  delayed start task

    private ArrayList<String> mBackgroundApps = new ArrayList<String>();

    /**
     * Holds the receiver weakly so a pending message does not keep it alive; if it has been
     * collected, the delayed start is only logged and skipped.
     */
    static class StaticInitHandler extends Handler {
        WeakReference<QuickControlInitEventReceiver> mTarget = null;

        StaticInitHandler(QuickControlInitEventReceiver target) {
            mTarget = new WeakReference<QuickControlInitEventReceiver>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            final QuickControlInitEventReceiver target = this.mTarget.get();

            if (target != null) {
                target.handleBootCompleted(mContext);
            } else {
                CtUtilityLogger.d(TAG, "handleMessage() - target is null");
            }
        }
    }

    /**
     * Delayed start to be run in the background
     * This is used only when there is other Creative application running in the background
     */
    class DelayedStartTask extends AsyncTask<Context, Void, Void> {
        @Override
        protected Void doInBackground(Context... contexts) {
            // 60 * 1000 = 60000 ms, one minute of waiting on a background thread.
            long delaySleepTimeout = (60 * 1000);
            boolean pendingInterrupt = false;
            try {
                Thread.sleep(delaySleepTimeout);
            } catch (InterruptedException e) {
                CtUtilityLogger.w(TAG, "DelayedStartTask interrupted!");
                pendingInterrupt = true;
            }

            // A cancelled or interrupted task must not post the start message.
            if (!pendingInterrupt) {
                sStaticInitHandler.sendEmptyMessage(1);
            }

            return null;
        }
    }

    private static boolean isIntentUSBDeviceConnection(Intent intent) {
        final String action = intent.getAction();
        boolean isUSB = false;
        final String device = intent.getStringExtra("ADDRESS");

        // Only addresses longer than three characters starting with "USB" count, so the exact
        // address "USB" is not a USB event.
        if (device != null
                && device.length() > 3
                && device.substring(0, 3).equals("USB")) {
            isUSB = true;
        }

        return (CONNECTION_EVENT_ACTION.equals(action) && (isUSB));
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        CtUtilityLogger.v(TAG, "onReceive() " + intent.getAction());

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                || BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())
                ||isIntentUSBDeviceConnection(intent)) {

            /*
             * Checks whether this app is in the foreground (only logged) and
             * whether another Creative app is running in the background.
             */
            boolean isForeground = this.isAppInForeground(context);
            // Must run after isAppInForeground, which fills mBackgroundApps with the running
            // process names that this check scans.
            boolean isOtherCreativeAppBackground = this.isOtherCreativeAppInBackground();

            if (!isForeground)
                CtUtilityLogger.d(TAG, "Caller app: "
                        + context.getApplicationContext().getPackageName()
                        + " is not in foreground");

            mContext = context.getApplicationContext();
            // Replaced on each matching broadcast so the delayed task reports to the receiver
            // instance that scheduled it.
            sStaticInitHandler = new StaticInitHandler(this);

            // Stop any outstanding delay-start-task(s)
            if (mDelayedStartTask != null) {
                mDelayedStartTask.cancel(true);
                mDelayedStartTask = null;
            }

            // Call immediately if no other Creative app is in the background
            if (!isOtherCreativeAppBackground) {
                CtUtilityLogger.v(TAG, "No other app in background");
                this.handleBootCompleted(context);
            } else {
                CtUtilityLogger.v(TAG, "delayed start task");
                mDelayedStartTask = new DelayedStartTask();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    mDelayedStartTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
                } else {
                    mDelayedStartTask.execute(context);
                }
            }
        }
    }

    /**
     * Initializes the app services and starts the quick control.
     */
    private void handleBootCompleted(Context context) {
        // Below Honeycomb nothing is initialised or started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            CtUtilityLogger.v(TAG, "handleBootCompleted()");
            AppServices.instance().init(context);
            AppServices.instance().quickControl().handleBootCompleted();
        }
    }

    private boolean isAppInForeground(Context context) {
        boolean isForeground = false;

        // check whether the current application is in the foreground
        // and collect all running process names.
        ActivityManager activityManager =
                (ActivityManager) context
                        .getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager
                .getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
            if (procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && procInfo.processName.equalsIgnoreCase(context
                    .getApplicationContext().getPackageName())) {
                CtUtilityLogger.i(TAG, "Caller in foreground: " + procInfo.processName);
                isForeground = true;
            }
            // Every running process but this app's own is recorded, and the list is never cleared
            // within one instance.
            if (!procInfo.processName.startsWith(context.getApplicationContext().getPackageName()))
                mBackgroundApps.add(procInfo.processName);
        }

        return isForeground;
    }

    private boolean isOtherCreativeAppInBackground() {
        for (String appName : mBackgroundApps) {
            // A substring test, so any other process whose name contains "com.fennolor" matches.
            if (appName.contains("com.fennolor")) {
                return true;
            }
        }

        return false;
    }
}
