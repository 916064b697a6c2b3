/*
 * Receives quick control button presses as started-service intents and passes them to the app's
 * QuickControl on the IntentService worker thread. Only intents whose action is
 * INTENT_ACTION_QUICK_CONTROL and that carry a non-null Target extra are acted on. All others are
 * dropped silently. IntentService runs queued intents one at a time in arrival order.
 */
package com.fennolor.central.x7.quickcontrol;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fennolor.central.x7.AppServices;
import com.fennolor.lib.utility.CtUtilityLogger;

public class QuickControlService extends IntentService {

    private final static String TAG = "QuickControlService";
    private final static String WORKER_THREAD_NAME = "QuickControlService thread";

    public static final String INTENT_ACTION_QUICK_CONTROL = "com.fennolor.central.x7.intent.ACTION_QUICK_CONTROL";
    public static final String QUICK_CONTROL_TARGET = "Target";

    public QuickControlService() {
        super(WORKER_THREAD_NAME);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CtUtilityLogger.v(TAG, "onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CtUtilityLogger.v(TAG, "onDestroy()");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        CtUtilityLogger.v(TAG, "onHandleIntent()");

        if (INTENT_ACTION_QUICK_CONTROL.equals(intent.getAction())) {

            String target = intent.getStringExtra(QUICK_CONTROL_TARGET);

            if (target != null) {
                CtUtilityLogger.d(TAG, "onHandleIntent() - QUICK_CONTROL_TARGET: " + target);

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // When AppServices reports an init count of zero or less, the press is not handled
                // and the quick control notification is cancelled by its tag and id instead.
                // Otherwise the target goes to QuickControl.onNotify.
                if(AppServices.instance().getInitCount() <= 0)  {
                    CtUtilityLogger.i(TAG, "check B");
                    notificationManager.cancel(QuickControlView.notificationTag, QuickControlView.notificationId);

                } else {
                    CtUtilityLogger.i(TAG, "check C");

                    CtUtilityLogger.i(TAG, "notifying " + target);

                    // Note:
                    // This is ASYNC code happening on a separate thread
                    QuickControl quickControl = AppServices.instance().quickControl();
                    if (quickControl != null) {
                        quickControl.onNotify(target);
                    }

                }

            }
        }

    }

}
