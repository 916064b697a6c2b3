/*
 * Runs the polarity wizard on the phone's speaker configuration screen after adding rear speakers,
 * and checks the order of its steps and their result. Once the 4.0 configuration is reported,
 * start plays the front pair. The invert box sets the front right speaker's polarity on the
 * device, and next moves on to the rear pair. The screen's cancel button stays hidden until the
 * wizard starts, and Calls records the test and polarity listener calls as text.
 */
package com.fennolor.central.x7.spk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.fennolor.central.x7.AppLauncher;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.Calls;
import com.fennolor.central.x7.device.SpkConfigurationSettings;
import com.fennolor.central.x7.device.SpkSetupSettings;
import com.fennolor.central.x7.mobile.SpkConfigurationActivity;
import com.fennolor.standin.StandInHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Phone: the polarity wizard on the speaker configuration screen plays each pair in turn, the
 * inversion reaches the device, and the screen's own cancel button shows while the wizard runs.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneSpeakerPolarityTest {

	@Test
	public void wizardPlaysEachPairInTurnAndTheInversionReachesTheDevice() {
		SpkScreens screens = new SpkScreens(false);
		Activity screen = screens.openOnPhone("Speaker Configuration", SpkConfigurationActivity.class);
		SpkConfigurationSettings configuration = screens.device().spkConfigurationSettings();
		SpkSetupSettings setup = screens.device().spkSetupSettings();

		// Rear speakers added on the settings page: four speakers, so the wizard has rear steps.
		screen.findViewById(R.id.spkConfigRearLeftRightEnable).performClick();
		// The wizard is opened only after the device reports 4.0, since its rear steps depend on
		// that configuration.
		StandInHost.await("4.0 configuration", () -> configuration.currentSpeakerConfiguration()
				== SpkConfigurationSettings.SPEAKER_CONFIGURATION.MULTI_CHANNEL_4_0);

		Calls calls = new Calls();
		// Both listeners go on before start, so the first pair's started call is recorded.
		setup.addSpkTestListener(calls.listener(SpkSetupSettings.SpkTestListener.class));
		setup.addSpkPolarityListener(calls.listener(SpkSetupSettings.SpkPolarityListener.class));
		screen.findViewById(R.id.speakersPolarity).performClick();
		AppLauncher.runLooper(500);
		View cancel = screen.findViewById(R.id.cancelButton);
		// Right after the wizard opens, and before start, the cancel button is hidden.
		assertEquals(View.GONE, cancel.getVisibility());

		screen.findViewById(R.id.buttonStart).performClick();
		// The expected text holds the pair as a list inside the call's brackets.
		calls.await("updateMultiSpeakerTestStarted[[FRONT_LEFT, FRONT_RIGHT]]");
		assertEquals(View.VISIBLE, cancel.getVisibility());

		// Inverting during the front pair is expected to set front right's polarity, which the
		// query below reads back.
		screen.findViewById(R.id.speakerPolarityInvertCheckBox).performClick();
		AppLauncher.runLooper(500);
		// Clears the recorded calls so only the answer to the polarity query can match the next
		// wait.
		calls.forget();
		setup.getSpeakerPolaritySettings();
		calls.await("updateFrontRightSpeakerPolarity[true]");

		screen.findViewById(R.id.buttonNext).performClick();
		calls.await("updateMultiSpeakerTestStarted[[REAR_LEFT, REAR_RIGHT]]");
	}
}
