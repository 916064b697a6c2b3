/*
 * Gives tablet pages one way to open DeviceMainActivity. Both showDevicesPage overloads build the
 * intent, and the mask overload also adds the start page. startDevicesPage then sets the launch
 * flags and starts the activity.
 */
package com.fennolor.central.x7.tablet;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.fennolor.lib.utility.CtUtilityIntent;

/**
 * Base for tablet pages; opens the tablet devices page, optionally on a feature page.
 */
public abstract class BasicTabletActivity extends FragmentActivity {
	/** DeviceMainActivity reads the start page under this key, made app-specific. */
	private static final String EXTRA_START_PAGE = "com.fennolor.central.EXTRA_START_PAGE";

	public static void showDevicesPage(Context context, int startPageMask) {
		Intent intent = new Intent(context, DeviceMainActivity.class);
		// The key is passed through getAppSpecificIntent, so the reading side must build it the
		// same way to find the mask.
		intent.putExtra(CtUtilityIntent.getAppSpecificIntent(context, EXTRA_START_PAGE), startPageMask);
		startDevicesPage(context, intent);
	}

	public static void showDevicesPage(Context context) {
		startDevicesPage(context, new Intent(context, DeviceMainActivity.class));
	}

	private static void startDevicesPage(Context context, Intent intent) {
		// CLEAR_TOP closes any activities above a devices page already in the task. NO_USER_ACTION
		// keeps the page being left from receiving onUserLeaveHint.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NO_USER_ACTION
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(intent);
	}
}
