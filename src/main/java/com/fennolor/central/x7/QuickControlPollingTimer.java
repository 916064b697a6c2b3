package com.fennolor.central.x7;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.fennolor.lib.utility.CtUtilityLogger;

/**
 * Schedules a one-shot RTC alarm that broadcasts to QuickControlTimerEventReceiver, which
 * schedules the next alarm itself to make a repeating poll.
 */
public class QuickControlPollingTimer
{
    //Constants
    public static final String EXTRA_CLASS_NAME = "com.fennolor.central.x7.QuickControlPollingTimer.intent.EXTRA_CLASS_NAME";
    public static final String REPEATING_INTERVAL = "REPEATING_INTERVAL";
    private static final String TAG = "QuickControlPollingTimer";

    private Context mContext = null;

    private AlarmManager    mAlarmManager       = null;
    private Intent          mServiceIntent      = null;
    private PendingIntent   mServicePendingIntent  = null;

    private Long mLastTimerInterval = 0L;

    /**
     * QuickControlPollingTimer   to dynamically construct a timer event
     * developer is suggest to call {@link #init(Context, Class)} before actual usage.
     */
    @SuppressWarnings("unused")
    public QuickControlPollingTimer() {
        super();
        CtUtilityLogger.v(TAG, "create QuickControlPollingTimer");
    }

    /**
     * This method is necessary before to start timer
     *
     * @param context                   application context.
     * @param classOfTimedEventReceiver receiver to handle at the time out.
     */
    public void init(Context context, Class<?> classOfTimedEventReceiver) {
        CtUtilityLogger.v(TAG, "init QuickControlPollingTimer");

        // Get the Alarm Service.
        mContext = context.getApplicationContext();
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        // Create an Intent to be triggered.
        mServiceIntent = new Intent(mContext, QuickControlTimerEventReceiver.class);
        mServiceIntent.putExtra(EXTRA_CLASS_NAME,
                classOfTimedEventReceiver.getName());
    }

    public void startTimerService(long repeatingInterval) {
        CtUtilityLogger.v(TAG, "startTimerService()");

        // Zero or negative intervals schedule nothing and leave any existing alarm running.
        if (repeatingInterval > 0) {
            // In case the service is already running. Stop it before starting it again.
            stopTimerService();
            CtUtilityLogger.v(TAG, "Scheduling Event in : " + repeatingInterval + " milliseconds");

            // to repeat calling within a given interval
            mServiceIntent.putExtra(REPEATING_INTERVAL,
                    Long.valueOf(repeatingInterval).toString());

            // Request code 0 with the same component means every timer shares one PendingIntent,
            // so a new one replaces any earlier alarm.
            mServicePendingIntent = PendingIntent.getBroadcast(mContext, 0, mServiceIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            // Example: an interval of 30000 schedules one wall-clock alarm 30 seconds from now;
            // RTC does not wake a sleeping device.
            Long dispatchTimeAsMilliSeconds = System.currentTimeMillis() + repeatingInterval;
            mAlarmManager.set(AlarmManager.RTC, dispatchTimeAsMilliSeconds, mServicePendingIntent);

            mLastTimerInterval = repeatingInterval;
        }
    }

    public void stopTimerService() {
        // Does nothing until a start has run on this instance, so a fresh instance cannot cancel
        // an alarm set by another.
        if (mLastTimerInterval > 0) {
            try {
                CtUtilityLogger.v(TAG, "Stopping Timer Service " + mLastTimerInterval);

                // In case the same service was running, Cancel it.
                mServiceIntent.putExtra(REPEATING_INTERVAL,
                        Long.valueOf(mLastTimerInterval).toString());

                // Rebuilding the same PendingIntent gives AlarmManager a matching one to cancel.
                mServicePendingIntent = PendingIntent.getBroadcast(mContext, 0, mServiceIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);

                mAlarmManager.cancel(mServicePendingIntent);
            } catch (Exception e) {
                // Ignore the error
            }
        }
    }

}
