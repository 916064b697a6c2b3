/*
 * Checks on the tablet that toggling CrystalVoice noise reduction is stored by the device and that
 * the first branding row's info button opens a dialog with that row's text. prepare configures the
 * simulated device before the app starts. The test then works through the mic profile and
 * CrystalVoice pages that MicTabletScreen opens.
 */
package com.fennolor.central.x7.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolor.central.x7.AppLauncher;
import com.fennolor.central.x7.R;
import com.fennolor.lib.soundcoreMgr.etParamVIP;
import com.fennolor.standin.SimulatedAudioDevice;


import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrystalVoiceTabletTest extends MicTabletScreen {

	@Override
	protected void prepare(SimulatedAudioDevice device) {
		// Echo cancellation built in: the app may only name it
		device.setParamConfig(149, etParamVIP.eParamVIPACE_Enable.ordinal(), 2);
	}

	@Test
	public void noiseReductionReachesTheDeviceAndTheBrandingInfoOpensItsDialog() {
		openMicProfiles();
		openCrystalVoice();
		CheckBox box = (CheckBox) view(R.id.noiseReductionEnable);
		// The state expected after the click, the opposite of what the box shows now.
		boolean wanted = !box.isChecked();
		box.performClick();
		// Listening starts before the read request, so the device's answer to
		// getCrystalVoiceSettings is recorded and compared with the wanted state.
		List<Object> fromDevice = listen("updateNoiseReductionEnable");
		mServices.crystalVoice().getCrystalVoiceSettings();
		await("device state", () -> fromDevice.contains(wanted));

		ListView list = (ListView) view(R.id.brandingList);
		// The list fills after the page shows, so its first row is used only once any row exists.
		await("branding rows", () -> list.getChildCount() > 0);
		View row = list.getChildAt(0);
		assertTrue(AppLauncher.visibleTexts(row).contains(mMain.getString(R.string.aec)));
		row.findViewById(R.id.brandingInfo).performClick();
		// Polls until the dialog with that tag is added and showing; its text must be the AEC info
		// string.
		DialogFragment info = await("info dialog", () -> dialog("DialogFragmentCrystalVoiceSettingsInfo"));
		assertEquals(mMain.getString(R.string.aec_info),
				((TextView) info.getView().findViewById(R.id.setting_info)).getText().toString());
	}
}
