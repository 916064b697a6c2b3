/*
 * Checks that when the simulated device reports echo cancellation as built in, the CrystalVoice
 * settings screen hides its echo cancellation switch and instead lists the feature in a single
 * branding row. The row's info button must then open the info screen, whose title and body
 * describe echo cancellation. The device is configured in prepare, which the base class calls
 * after pairing and before the app starts, so the app sees this model from its first query.
 */
package com.fennolor.central.x7.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.fennolor.central.x7.AppLauncher;
import com.fennolor.central.x7.R;
import com.fennolor.lib.soundcoreMgr.etParamVIP;
import com.fennolor.standin.SimulatedAudioDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrystalVoiceBrandingTest extends MicPhoneScreen {

	@Override
	protected void prepare(SimulatedAudioDevice device) {
		// A model whose echo cancellation is built in: the app may not reach it, only name it
		device.setParamConfig(149, etParamVIP.eParamVIPACE_Enable.ordinal(), 2);
	}

	@Test
	public void brandingListShowsTheDevicesFeatureAndItsInfoButtonOpensTheInfo() {
		Activity screen = openSettings();
		// find returns only shown views, so null means the switch is absent or hidden.
		assertTrue(find(screen.getWindow().getDecorView(), R.id.aecEnable) == null);
		ListView list = (ListView) view(screen, R.id.brandingList);
		await("branding rows", () -> list.getChildCount() > 0);
		// Exactly one branding row is expected for this device configuration.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getChildAt(0);
		assertTrue(AppLauncher.visibleTexts(row).contains(screen.getString(R.string.aec)));

		row.findViewById(R.id.brandingInfo).performClick();
		Activity info = mLauncher.follow(20000, CrystalVoiceSettingsInfoActivity.class);
		assertTrue(info instanceof CrystalVoiceSettingsInfoActivity);
		await("echo cancellation info", () -> text(info, R.id.profileInfoTitle).equals(info.getString(R.string.aec)));
		assertTrue(AppLauncher.visibleTexts(info.getWindow().getDecorView()).contains(info.getString(R.string.aec_info)));
	}
}
