/*
 * Toggles the noise reduction checkbox and checks that the device then reports the opposite of the
 * box's first state. The listener is added before the settings are re-read, so the answer to that
 * query is captured.
 */
package com.fennolor.central.x7.mobile;

import android.app.Activity;
import android.widget.CheckBox;

import com.fennolor.central.x7.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrystalVoiceNoiseReductionTest extends MicPhoneScreen {

	@Test
	public void noiseReductionToggledReachesTheDevice() {
		Activity screen = openSettings();
		CheckBox box = (CheckBox) view(screen, R.id.noiseReductionEnable);
		boolean wanted = !box.isChecked();
		box.performClick();

		List<Object> fromDevice = listen("updateNoiseReductionEnable");
		mServices.crystalVoice().getCrystalVoiceSettings();
		await("device state", () -> fromDevice.contains(wanted));
	}
}
