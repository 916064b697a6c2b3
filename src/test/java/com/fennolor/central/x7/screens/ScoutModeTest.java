package com.fennolor.central.x7.screens;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.CheckBox;

import com.fennolor.central.x7.AppLauncher;
import com.fennolor.central.x7.FragmentScoutModePage;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.mobile.ScoutModeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Scout mode (hardware button 2): on and off reach the device. */
@RunWith(RobolectricTestRunner.class)
public class ScoutModeTest {
	private static final int SCOUT_MODE_BUTTON = 0x2;

	@Test
	@Config(instrumentedPackages = "com.fennolor.central.x7.sandbox.scoutphone")
	public void phoneScoutModeOnAndOffReachTheDevice() {
		FeatureScreens screens = new FeatureScreens(AppLauncher.PHONE, SCOUT_MODE_BUTTON);
		turnOnAndOff(screens.phone("Scout Mode", ScoutModeActivity.class).getWindow().getDecorView());
	}

	@Test
	@Config(instrumentedPackages = "com.fennolor.central.x7.sandbox.scouttablet")
	public void tabletScoutModeOnAndOffReachTheDevice() {
		FeatureScreens screens = new FeatureScreens(AppLauncher.TABLET, SCOUT_MODE_BUTTON);
		turnOnAndOff(screens.tablet(FeatureScreens.SCOUT_MODE, FragmentScoutModePage.class).getView());
	}

	private static void turnOnAndOff(View root) {
		CheckBox scout = (CheckBox) FeatureScreens.view(root, R.id.checkBox_ScoutMode);
		// A click on a disabled box would not change it, so the box must be enabled before the
		// loop.
		FeatureScreens.await("scout mode offered", scout::isEnabled);
		// Both expected states are taken before any click: a box that starts off goes on and then
		// off, and one that starts on goes off and then on.
		for (boolean on : new boolean[] {!scout.isChecked(), scout.isChecked()}) {
			scout.performClick();
			assertEquals(on, scout.isChecked());
			// The device is read right after each click, without a wait. Index 0 and channel 1
			// only feed readBack's level and mute queries; only slot 0 is used.
			long buttons = (Long) FeatureScreens.readBack((byte) 0, (byte) 1)[0];
			assertEquals(on, (buttons & SCOUT_MODE_BUTTON) != 0);
		}
	}
}
