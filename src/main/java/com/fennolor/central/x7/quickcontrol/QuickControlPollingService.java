/*
 * IntentService form of the same visibility check. For each delivered intent, its worker thread
 * initialises AppServices with the application context and has QuickControl recompute and apply
 * panel visibility. The intent itself is ignored. The no-argument constructor lets Android create
 * the service and supplies the worker thread name. onBind returns null, so the service can be
 * started but not bound.
 */
package com.fennolor.central.x7.quickcontrol;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import com.fennolor.central.x7.AppServices;
import com.fennolor.lib.utility.CtUtilityLogger;

public class QuickControlPollingService extends IntentService {

    private final static String TAG = "QuickControlPollingService";

    public QuickControlPollingService(String name) {
        super(name);
    }

    public QuickControlPollingService() {
        super("com.fennolor.central.quickcontrol.QuickControlPollingService");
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
    protected void onHandleIntent(Intent intent) {
        //does the heavy stuff
        //we are in our own thread here - no worries
        CtUtilityLogger.i(TAG,"Service onHandleIntent()!");
        AppServices.instance().init(getApplicationContext());
        AppServices.instance().quickControl().onShowOrHideQuickControl();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
