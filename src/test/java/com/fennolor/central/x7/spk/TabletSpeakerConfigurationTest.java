/*
 * Checks on the tablet that the speaker model picked in a spinner and the crossover dragged on a
 * seek bar are stored by the device, and that the subwoofer info opens as a dialog. The page is
 * changed through its widgets first. A listener is attached only afterwards, and explicit reads
 * are awaited as name[argument] calls.
 */
package com.fennolor.central.x7.spk;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.fennolor.central.x7.AppLauncher;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.Calls;
import com.fennolor.central.x7.device.SpkConfigurationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Tablet: the speaker configuration page beside the menu; model and crossover reach the device. */
@RunWith(RobolectricTestRunner.class)
public class TabletSpeakerConfigurationTest {

	@Test
	public void modelAndCrossoverChosenOnThePageComeBackFromTheDevice() {
		SpkScreens screens = new SpkScreens(true);
		screens.openOnTablet("Speaker Configuration");
		View page = screens.main.getWindow().getDecorView();

		Spinner models = (Spinner) page.findViewById(R.id.spinner_Speaker_Model_Setting);
		// Spinner position 1 is later matched against speakerModelList().get(1), so the spinner
		// must list the models in that list's order.
		models.setSelection(1);
		CheckBox bassManagement = (CheckBox) page.findViewById(R.id.bassManagementEnable);
		if (!bassManagement.isChecked()) {
			bassManagement.performClick();
		}
		SeekBar crossover = (SeekBar) page.findViewById(R.id.bassManagementCrossover);
		AppLauncher.await("crossover bar enabled with bass management", 30000, crossover::isEnabled);
		// A 120 px drag to the right from the thumb, made only once the bar is enabled, because a
		// disabled bar ignores touches.
		SpkScreens.dragThumb(crossover, 120);
		// The frequency is the progress plus 10: progress 70 means 80. A value above 10 shows the
		// bar moved off its lowest position.
		int frequency = crossover.getProgress() + 10;
		assertTrue("crossover " + frequency, frequency > 10);
		AppLauncher.runLooper(500);

		SpkConfigurationSettings settings = screens.device().spkConfigurationSettings();
		Calls calls = new Calls();
		// Listening starts after the changes, so the awaited calls are the device's answers to the
		// two reads below.
		settings.addListener(calls.listener(SpkConfigurationSettings.Listener.class));
		settings.getSpeakerModel();
		settings.getBassManagementSettings();
		calls.await("updateSpeakerModel[" + settings.speakerModelList().get(1).getIndex() + "]");
		calls.await("updateBassManagementCrossoverFreq[" + frequency + "]");

		// On a tablet the subwoofer info shows as a dialog over the page.
		page.findViewById(R.id.spkConfigSubwooferInfo).performClick();
		AppLauncher.runLooper(500);
		// The newest dialog is taken as the info dialog; its visible texts must include the
		// subwoofer info string.
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info != null && info.isShowing());
		assertTrue(AppLauncher.visibleTexts(info.getWindow().getDecorView()).contains(
				screens.main.getString(R.string.speaker_configuration_subwoofer_info)));
	}
}
