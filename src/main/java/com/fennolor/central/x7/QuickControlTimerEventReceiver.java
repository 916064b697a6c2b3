/*
 * Handles each alarm fired by QuickControlPollingTimer and keeps the polling going while quick
 * control may be shown. When it can be shown, the receiver enqueues one
 * QuickControlPollingJobService run. It then arms the next one-shot alarm with the interval
 * carried in the intent, so polling continues as a chain of single alarms. When it cannot be
 * shown, the receiver calls onShowOrHideQuickControl and schedules nothing, which ends the chain.
 */
package com.fennolor.central.x7;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fennolor.central.x7.quickcontrol.QuickControl;
import com.fennolor.central.x7.quickcontrol.QuickControlPollingJobService;
import com.fennolor.lib.utility.CtUtilityLogger;

public class QuickControlTimerEventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        CtUtilityLogger.v("QuickControlTimerEventReceiver", "onReceive()");
        AppServices.instance().init(context.getApplicationContext());
        QuickControl quickControl = AppServices.instance().quickControl();
        if (quickControl.canShow()) {
            String className = intent.getStringExtra(QuickControlPollingTimer.EXTRA_CLASS_NAME);

            // Without the class-name extra nothing is enqueued or rescheduled, so the polling
            // stops.
            if (className != null) {
                try {
                    CtUtilityLogger.v("QuickControlTimerEventReceiver", "onReceive() - Classname : " + className);
                    // The class is resolved only to check the name and to pass it to the new
                    // timer, which writes its name into the next alarm's intent.
                    Class<?> cls = Class.forName(className);

                    QuickControlPollingJobService.enqueueWork(context, new Intent(context, QuickControlPollingJobService.class));

                    String repeatInterval = intent.getStringExtra(QuickControlPollingTimer.REPEATING_INTERVAL);
                    // The string is the millisecond interval that startTimerService stored. A
                    // value of 0 or less makes the fresh timer's startTimerService do nothing,
                    // which also ends the chain.
                    if (repeatInterval != null && repeatInterval.trim().length() > 0) {
                        CtUtilityLogger.v("QuickControlTimerEventReceiver", "delay : " + repeatInterval);
                        Long interval = Long.parseLong(repeatInterval);
                        CtUtilityLogger.v("QuickControlTimerEventReceiver", "Adding the next timed call : " + cls.getName()
                                + " at interval of " + interval + " secs");
                        QuickControlPollingTimer pollingTimer = new QuickControlPollingTimer();
                        pollingTimer.init(context.getApplicationContext(), cls);
                        pollingTimer.startTimerService(interval);
                    } else {
                        CtUtilityLogger.e("QuickControlTimerEventReceiver", "Delay : " + repeatInterval);
                    }
                } catch (ClassNotFoundException e) {
                    CtUtilityLogger.e("QuickControlTimerEventReceiver", "Class not found : " + className);
                }
            }
        } else {
            quickControl.onShowOrHideQuickControl();
            CtUtilityLogger.e("QuickControlTimerEventReceiver", "Quick Control can't show exiting the poll timer");
        }
    }
}
