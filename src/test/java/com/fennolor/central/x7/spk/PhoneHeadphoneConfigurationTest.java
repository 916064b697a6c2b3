/*
 * Opens the headphone configuration screen on a phone. Choosing high gain first shows a
 * confirmation dialog and leaves the device's setting off, and tapping OK turns it on. Device
 * state is read by sending getFeatureControlSettings and waiting, through Calls, for the listener
 * call with the expected argument. Last, the direct mode info button opens its info screen, which
 * shows that setting's text.
 */
package com.fennolor.central.x7.spk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.fennolor.central.x7.AppLauncher;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.Calls;
import com.fennolor.central.x7.device.SpkConfigurationSettings;
import com.fennolor.central.x7.mobile.HpConfigurationActivity;
import com.fennolor.central.x7.mobile.HpConfigurationSettingsInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Phone: headphone configuration; high gain reaches the device only once confirmed; its info screen. */
@RunWith(RobolectricTestRunner.class)
public class PhoneHeadphoneConfigurationTest {

	@Test
	public void highGainWaitsForConfirmationAndInfoOpens() {
		SpkScreens screens = new SpkScreens(false);
		Activity screen = screens.openOnPhone("Headphone Configuration", HpConfigurationActivity.class);
		assertEquals(HpConfigurationActivity.class, screen.getClass());
		SpkConfigurationSettings settings = screens.device().spkConfigurationSettings();

		screen.findViewById(R.id.radio_HeadphoneHighGain).performClick();
		AppLauncher.runLooper(500);
		// The latest dialog is the confirmation that the high gain click opened.
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm != null && confirm.isShowing());
		Calls calls = new Calls();
		// The listener is added after the click, so what is checked is the device's answer to the
		// query sent next.
		settings.addListener(calls.listener(SpkConfigurationSettings.Listener.class));
		settings.getFeatureControlSettings();
		// The setting is still false while the dialog waits for confirmation.
		calls.await("updateHeadphoneHighGainEnable[false]");

		confirm.findViewById(R.id.okButton).performClick();
		AppLauncher.runLooper(500);
		// Clears what Calls has recorded, so the next wait is matched only against answers to the
		// new query.
		calls.forget();
		settings.getFeatureControlSettings();
		calls.await("updateHeadphoneHighGainEnable[true]");

		// The direct mode info opens its own screen with the setting's text.
		screen.findViewById(R.id.directModeInfo).performClick();
		Activity info = screens.launcher.follow(5000, HpConfigurationSettingsInfoActivity.class);
		assertEquals(HpConfigurationSettingsInfoActivity.class, info.getClass());
		AppLauncher.runLooper(500);
		assertTrue(AppLauncher.visibleTexts(info.getWindow().getDecorView()).contains(
				info.getString(R.string.speaker_configuration_direct_mode_info)));
	}
}
