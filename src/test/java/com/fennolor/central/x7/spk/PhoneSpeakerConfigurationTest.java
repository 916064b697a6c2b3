/*
 * Opens the speaker configuration screen from the phone's main screen, picks the second speaker
 * model, turns bass management on and drags the crossover bar. It then checks through the device's
 * listener calls that the model index and crossover frequency were stored. Next it flips the
 * speaker/headphone switch and waits for the device to report headphones mode, then opens the
 * direct mode info screen. Calls records listener calls as text such as updateSpeakerModel[index],
 * which await matches.
 */
package com.fennolor.central.x7.spk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.fennolor.central.x7.AppLauncher;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.Calls;
import com.fennolor.central.x7.device.SpkConfigurationSettings;
import com.fennolor.central.x7.mobile.SpkConfigurationActivity;
import com.fennolor.central.x7.mobile.SpkConfigurationSettingsInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Phone: speaker configuration from the main screen; model, crossover and output reach the device; its info screen. */
@RunWith(RobolectricTestRunner.class)
public class PhoneSpeakerConfigurationTest {

	@Test
	public void modelAndCrossoverChosenOnTheScreenComeBackFromTheDevice() {
		SpkScreens screens = new SpkScreens(false);
		Activity screen = screens.openOnPhone("Speaker Configuration", SpkConfigurationActivity.class);
		assertEquals(SpkConfigurationActivity.class, screen.getClass());

		Spinner models = (Spinner) screen.findViewById(R.id.spinner_Speaker_Model_Setting);
		models.setSelection(1);
		CheckBox bassManagement = (CheckBox) screen.findViewById(R.id.bassManagementEnable);
		// The box is clicked only when unchecked, so bass management ends up on whatever state the
		// screen started in.
		if (!bassManagement.isChecked()) {
			bassManagement.performClick();
		}
		SeekBar crossover = (SeekBar) screen.findViewById(R.id.bassManagementCrossover);
		// The crossover bar is enabled only once bass management is on, so a drag before this wait
		// could be lost.
		AppLauncher.await("crossover bar enabled with bass management", 30000, crossover::isEnabled);
		SpkScreens.dragThumb(crossover, 120);
		// The frequency is the bar's progress plus 10: progress 0 is 10 and progress 110 is 120.
		int frequency = crossover.getProgress() + 10;
		// Above 10 means the drag moved the bar off its lowest position.
		assertTrue("crossover " + frequency, frequency > 10);
		AppLauncher.runLooper(500);

		SpkConfigurationSettings settings = screens.device().spkConfigurationSettings();
		Calls calls = new Calls();
		settings.addListener(calls.listener(SpkConfigurationSettings.Listener.class));
		settings.getSpeakerModel();
		settings.getBassManagementSettings();
		// Expects the index of entry 1 in the model list, matching spinner position 1 chosen
		// above.
		calls.await("updateSpeakerModel[" + settings.speakerModelList().get(1).getIndex() + "]");
		calls.await("updateBassManagementCrossoverFreq[" + frequency + "]");

		// The headphone switch moves the device's output to headphones, as the device reports back.
		((CompoundButton) screen.findViewById(R.id.spk_hp_switch)).toggle();
		AppLauncher.runLooper(1000);
		// The switch's change is sent first; getSpeakerConfiguration then asks for the device
		// report that isHeadphonesMode reads.
		settings.getSpeakerConfiguration();
		AppLauncher.await("headphones mode", 30000, settings::isHeadphonesMode);

		// The direct mode info opens its own screen with the setting's text.
		screen.findViewById(R.id.directModeInfo).performClick();
		Activity info = screens.launcher.follow(5000, SpkConfigurationSettingsInfoActivity.class);
		assertEquals(SpkConfigurationSettingsInfoActivity.class, info.getClass());
		AppLauncher.runLooper(500);
		assertTrue(AppLauncher.visibleTexts(info.getWindow().getDecorView()).contains(
				info.getString(R.string.speaker_configuration_direct_mode_info)));
	}
}
