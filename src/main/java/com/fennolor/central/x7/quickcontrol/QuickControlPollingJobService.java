/*
 * Runs the quick control visibility check as JobIntentService work. enqueueWork submits the given
 * intent under the fixed JOB_ID 2. onHandleWork runs on the job's worker thread, initialises
 * AppServices with the application context, then has its QuickControl recompute whether the panel
 * is shown. The intent's contents are never read.
 */
package com.fennolor.central.x7.quickcontrol;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.fennolor.central.x7.AppServices;
import com.fennolor.lib.utility.CtUtilityLogger;

public class QuickControlPollingJobService extends JobIntentService {

    private final static String TAG = "QuickControlPollingJobService";
    private final static int JOB_ID = 2;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, QuickControlPollingJobService.class, JOB_ID, work);
    }

    @Override
    public void onCreate() {
        CtUtilityLogger.i(TAG, "onCreate()");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        CtUtilityLogger.i(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        //does the heavy stuff
        //we are in our own thread here - no worries
        CtUtilityLogger.i(TAG,"Service onHandleIntent()!");
        AppServices.instance().init(getApplicationContext());
        AppServices.instance().quickControl().onShowOrHideQuickControl();
    }
}
