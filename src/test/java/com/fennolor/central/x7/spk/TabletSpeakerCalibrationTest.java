/*
 * Checks on the tablet that a distance and a level chosen in the number-picker dialog are stored
 * by the device. Both values are set through pick, which opens the dialog from its field, turns
 * the picker and confirms. Listeners are attached only afterwards, so the Calls record holds just
 * the answers to the explicit get requests that follow. Front-left distance and level are compared
 * with the picked values. Front right must still read back as 50 cm while holding a positive
 * delay.
 */
package com.fennolor.central.x7.spk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.fennolor.central.x7.AppLauncher;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.Calls;
import com.fennolor.central.x7.device.SpkSetupSettings;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Tablet: speaker calibration beside the menu; a distance and a level picked in the number picker
 * reach the device (the distance as the delay SpkSetupSettings computes, read back as a distance).
 */
@RunWith(RobolectricTestRunner.class)
public class TabletSpeakerCalibrationTest {

	@Test
	public void distanceAndLevelPickedComeBackFromTheDevice() {
		SpkScreens screens = new SpkScreens(true);
		screens.openOnTablet("Speaker Setup");
		View page = screens.main.getWindow().getDecorView();
		SpkSetupSettings setup = screens.device().spkSetupSettings();
		// The page reads the distances and levels when it shows; they settle before the user picks.
		AppLauncher.runLooper(1500);

		// Index 10 of the distances (50 cm in 10 cm steps) is 150 cm.
		pick(page, R.id.speakerDistanceFrontLeftValue, 10);
		// Index 25 of the levels (-20 dB in 1 dB steps) is +5 dB.
		pick(page, R.id.speakerLevelFrontLeftValue, 25);

		// Attached after the picks, so every recorded call answers one of the reads below rather
		// than the page's own traffic.
		Calls calls = new Calls();
		setup.addSpkPositionListener(calls.listener(SpkSetupSettings.SpkPositionListener.class));
		setup.addSpkLevelListener(calls.listener(SpkSetupSettings.SpkLevelListener.class));
		setup.getSpeakerDistanceSettings();
		// last gives the arguments of the latest call of that name; the 0.5 cm tolerance allows
		// for the distance coming back through a computed delay.
		assertEquals(150f, (Float) calls.last("updateFrontLeftSpeakerDistance")[0], 0.5f);
		// Front left is now the farthest speaker: the front right (50 cm) is read back from the
		// delay the device holds for it, which the new longest distance gave it.
		calls.await("updateFrontRightSpeakerDistance[50.0]");
		float delay = setup.currentSpeakerDelay(SpkSetupSettings.SPEAKER_TYPE.FRONT_RIGHT);
		assertTrue("front right delay " + delay, delay > 0);
		// Dropping the distance calls makes sure the level checked next comes from
		// getSpeakerLevelSettings.
		calls.forget();
		setup.getSpeakerLevelSettings();
		assertEquals(5f, (Float) calls.last("updateFrontLeftSpeakerLevel")[0], 0.01f);
	}

	/** Taps the field, turns the picker to the index and confirms. */
	private static void pick(View page, int field, int index) {
		// Tapping the value field opens the picker dialog; the latest dialog Robolectric saw is
		// taken as that one and must be showing.
		page.findViewById(field).performClick();
		AppLauncher.runLooper(500);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog != null && dialog.isShowing());
		NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
		picker.setValue(index);
		// Fails when the picker does not hold exactly the requested index, so a wrong index shows
		// up here rather than as an odd device value.
		assertEquals(index, picker.getValue());
		dialog.findViewById(R.id.okButton).performClick();
		// Looper time lets the confirmed value reach the device before the next pick or read.
		AppLauncher.runLooper(1000);
	}
}
