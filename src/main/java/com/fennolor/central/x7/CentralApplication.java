/*
 * onCreate stores the application context in a static field. getContext returns null until then,
 * and the same context for the rest of the process afterwards.
 */
package com.fennolor.central.x7;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: keeps the application context for code that runs before any screen
 * hands one over.
 */
public class CentralApplication extends Application {

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
