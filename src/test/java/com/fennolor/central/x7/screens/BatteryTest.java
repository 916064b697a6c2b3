package com.fennolor.central.x7.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.fennolor.central.x7.AppLauncher;
import com.fennolor.central.x7.FragmentBatteryPage;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.mobile.BatteryActivity;
import com.fennolor.logic.batterymonitor.CtBatteryMonitorAppLogic;
import com.fennolor.logic.batterymonitor.CtBatteryMonitorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Battery: the page shows the device's level and charging; its box turns the notification on and off. */
@RunWith(RobolectricTestRunner.class)
public class BatteryTest {

	@Test
	@Config(instrumentedPackages = "com.fennolor.central.x7.sandbox.batteryphone")
	public void phoneBatteryPageShowsTheDeviceAndTurnsTheNotificationOnAndOff() {
		FeatureScreens screens = new FeatureScreens(AppLauncher.PHONE, 0);
		screens.device.setBatteryLevel(37);
		View root = screens.phone("Battery", BatteryActivity.class).getWindow().getDecorView();
		showsTheDevice(root);

		CheckBox notification = (CheckBox) FeatureScreens.view(root, R.id.checkBox_BatteryNotificationBar);
		assertFalse(notification.isChecked());
		notification.performClick();
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(CtBatteryMonitorAppLogic.getEnable(app));
		// The next report asks for the notification, with the device's level
		Intent notify = runMonitor(app, "com.fennolor.central.x7." + CtBatteryMonitorAppLogic.ACTION_NOTIFY_BATTERY);
		assertEquals(37, notify.getIntExtra(CtBatteryMonitorAppLogic.EXTRA_BATTERY_LEVEL, -1));

		notification.performClick();
		assertFalse(CtBatteryMonitorAppLogic.getEnable(app));
	}

	@Test
	@Config(instrumentedPackages = "com.fennolor.central.x7.sandbox.batterytablet")
	public void tabletBatteryPaneShowsTheDevice() {
		FeatureScreens screens = new FeatureScreens(AppLauncher.TABLET, 0);
		showsTheDevice(screens.tablet(FeatureScreens.BATTERY, FragmentBatteryPage.class).getView());
	}

	/** The monitor's service, which the page starts, reports the stand-in's level (80, or as set) and charging. */
	private static void showsTheDevice(View root) {
		// Runs the monitor first, so the page has a report to draw.
		runMonitor(RuntimeEnvironment.getApplication(), null);
		ImageView level = (ImageView) FeatureScreens.view(root, R.id.imageView_BatteryLevel);
		assertNotNull(level.getDrawable());
		assertEquals(View.VISIBLE, FeatureScreens.view(root, R.id.imageView_BatteryCharging).getVisibility());
		// A hidden progress bar means the page has left its waiting state.
		assertFalse(root.findViewById(R.id.progressBar).isShown());
	}

	/**
	 * Runs the battery monitor's service as the system does when the app starts it; returns the
	 * next service request with the given action, or null.
	 */
	private static Intent runMonitor(Application app, String awaitAction) {
		// Slot 0 holds the monitor's start request and slot 1 the awaited one; an array lets the
		// lambdas assign them.
		Intent[] found = new Intent[2];
		FeatureScreens.await("battery monitor service", () -> {
			Intent next;
			// Drains every pending start request. The last one naming CtBatteryMonitorService is
			// kept and all others are dropped.
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				if (next.getComponent() != null && CtBatteryMonitorService.class.getName().equals(next.getComponent().getClassName())) {
					found[0] = next;
				}
			}
			return found[0];
		});
		// Created and started once with flags 0 and start id 1, like a first start from the
		// system.
		Robolectric.buildService(CtBatteryMonitorService.class, found[0]).create().startCommand(0, 1);
		if (awaitAction == null) {
			return null;
		}
		// The queue was drained above, so only requests made after the service ran are seen here;
		// other actions are dropped.
		return FeatureScreens.await(awaitAction, () -> {
			Intent next;
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				if (awaitAction.equals(next.getAction())) {
					found[1] = next;
				}
			}
			return found[1];
		});
	}
}
