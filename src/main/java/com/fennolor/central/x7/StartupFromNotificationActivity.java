/*
 * Trampoline for notification taps: it forwards to StartupActivity with no animation and
 * reorder-to-front, then finishes itself. On a fresh launch with extras, it moves the app-specific
 * start-page value from its own intent into the forwarded one and asks DeviceServices to connect.
 * Launches from recent history forward no start page.
 */
package com.fennolor.central.x7;

import android.content.Intent;
import android.os.Bundle;

import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.lib.utility.CtUtilityIntent;
import com.fennolor.lib.utility.CtUtilityLogger;

public class StartupFromNotificationActivity extends RedirectorActivity
{
    private static final String TAG = "StartupFromNotificationActivity";
    private static final String EXTRA_START_PAGE = "com.fennolor.central.EXTRA_START_PAGE";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CtUtilityLogger.v(TAG, "onCreate()");

        Intent intent = new Intent(StartupFromNotificationActivity.this, StartupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // In this branch, StartupActivity receives no start-page extra and so falls back to its
        // splash screen.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            // A warm start using a history intent.
            // Do nothing with the old intent but just use the original pending intent.
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                String startPageExtra = CtUtilityIntent.getAppSpecificIntent(getApplicationContext(), EXTRA_START_PAGE);

                // -1 when the key is missing; the value is forwarded as-is, so StartupActivity
                // then treats it as no start page.
                int startPageMask = extras.getInt(startPageExtra, -1);
                // Removing the key from this activity's own intent means a later read of that
                // intent no longer finds the start page.
                getIntent().removeExtra(startPageExtra);

                // AppServices is initialised before deviceServices() is read; a null result or a
                // failed connectDevice() is only logged, and the launch continues.
                AppServices.instance().init(this.getApplication());
                DeviceServices deviceServices = AppServices.instance().deviceServices();
                // The start page is forwarded whether or not the device connects here: on a cold
                // start the connection service is not bound yet, and StartupActivity binds it.
                intent.putExtra(startPageExtra, startPageMask);

                if (deviceServices != null) {
                    if (deviceServices.connectDevice()) {
                        CtUtilityLogger.v(TAG, "EXTRA: " + startPageExtra);
                        CtUtilityLogger.v(TAG, "startPageMask: " + startPageMask);
                    } else {
                        CtUtilityLogger.d(TAG, "Unable to connect");
                    }
                } else {
                    CtUtilityLogger.d(TAG, "No DeviceServices???");
                }
            } else {
                CtUtilityLogger.v(TAG, "NO Bundle");
            }
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        CtUtilityLogger.v(TAG, "onResume()");
    }

    @Override
    public void onPause() {
        super.onPause();

        CtUtilityLogger.v(TAG, "onPause()");
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        CtUtilityLogger.v(TAG, "onNewIntent()");

        // Keeps getIntent() pointing at the latest intent delivered to this activity.
        setIntent(intent);
    }
}
