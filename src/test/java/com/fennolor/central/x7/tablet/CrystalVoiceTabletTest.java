/*
 * Opens the tablet Crystal Voice page from the mic profiles pane and checks three things in order.
 * A noise reduction click must be reported back by the device. The first branding row must name
 * echo cancellation and open its info dialog. Out-of-range effect and mic EQ indexes must leave
 * both labels unchanged. A prepare override sets one parameter configuration on the simulated
 * device.
 */
package com.fennolor.central.x7.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennolor.central.x7.AppLauncher;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.CrystalVoice;
import com.fennolor.lib.soundcoreMgr.etParamVIP;
import com.fennolor.standin.SimulatedAudioDevice;


import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CrystalVoiceTabletTest extends MicTabletScreen {

	/**
	 * The branding assertion below expects its echo cancellation row to come from this
	 * configuration.
	 */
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
		// performClick toggles the box, so the expected device state is the opposite of the
		// current one.
		boolean wanted = !box.isChecked();
		box.performClick();
		// fromDevice is set up before the settings are requested, so the device's report cannot
		// arrive before anything is listening for it.
		List<Object> fromDevice = listen("updateNoiseReductionEnable");
		// Asking for the settings makes the device report its own state, so the check is against
		// the device rather than the checkbox.
		mServices.crystalVoice().getCrystalVoiceSettings();
		await("device state", () -> fromDevice.contains(wanted));

		ListView list = (ListView) view(R.id.brandingList);
		// Rows are laid out asynchronously, so the test waits before reading child 0.
		await("branding rows", () -> list.getChildCount() > 0);
		View row = list.getChildAt(0);
		assertTrue(AppLauncher.visibleTexts(row).contains(mMain.getString(R.string.aec)));
		row.findViewById(R.id.brandingInfo).performClick();
		// The dialog is found by its fragment tag.
		DialogFragment info = await("info dialog", () -> dialog("DialogFragmentCrystalVoiceSettingsInfo"));
		assertEquals(mMain.getString(R.string.aec_info),
				((TextView) info.getView().findViewById(R.id.setting_info)).getText().toString());

		// A preset index past the lists, as a report overtaken by a shorter list has, leaves the presets shown
		String fx = ((TextView) mMain.findViewById(R.id.fxText)).getText().toString();
		String micEq = ((TextView) mMain.findViewById(R.id.miceqText)).getText().toString();
		// Unlike the phone test, every fragment of this page class gets the indexes, with no check
		// for a created view.
		for (Fragment f : mMain.getSupportFragmentManager().getFragments()) {
			if (f instanceof FragmentCrystalVoiceSettingsPage) {
				CrystalVoice.Listener page = ReflectionHelpers.getField(f, "mCrystalVoiceSettingsFragmentController");
				// getCount is one past the last valid index.
				page.updateFxSelection(((Spinner) mMain.findViewById(R.id.fxSpinner)).getCount());
				page.updateMicEQSelection(((Spinner) mMain.findViewById(R.id.miceqSpinner)).getCount());
			}
		}
		// Posted updates run before the labels are compared.
		AppLauncher.runLooper(200);
		assertEquals(fx, ((TextView) mMain.findViewById(R.id.fxText)).getText().toString());
		assertEquals(micEq, ((TextView) mMain.findViewById(R.id.miceqText)).getText().toString());
	}
}
