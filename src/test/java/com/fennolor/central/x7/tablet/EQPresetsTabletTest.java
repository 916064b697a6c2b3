/*
 * Tablet EQ tests built on SpkTabletScreen: the shared preset flow on the EQ tab, then a deletion
 * check. The deletion check saves three user presets, deletes two by name through the spinner and
 * the confirmation dialog, and checks which one is left.
 */
package com.fennolor.central.x7.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;
import android.widget.Spinner;

import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.EqPresetItem;
import com.fennolor.central.x7.device.EqSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class EQPresetsTabletTest extends SpkTabletScreen {
	@Test
	public void eqPresetsBandsAndUserPresets() {
		checkEqPresetsBandsAndUserPresets(R.id.tabButton2);
	}

	/**
	 * Runs in its own instrumented package setting, so this test's app start does not share a
	 * sandbox with the other test.
	 */
	@Test
	@Config(instrumentedPackages = "com.fennolor.central.x7.sandbox.tablet.eqdelete")
	public void eachDeleteRemovesThePresetShownWhenItIsConfirmed() {
		checkEqPresetsBandsAndUserPresets(R.id.tabButton2); // saves "Evening"
		EqSettings eq = mServices.eqSettings();
		for (String name : new String[] {"Night", "Morning"}) {
			ProgressBar band = (ProgressBar) view(R.id.eq_band_5);
			// Moves band 5 toward the end opposite its current side, so the preset always changes.
			// For max 24 and progress 12, 12 is not above 12, so the target is 22.
			drag(band, band.getProgress() > band.getMax() / 2 ? 2 : band.getMax() - 2);
			await("custom preset", () -> eq.getEqPresetItem(eq.getEqPresetIndex()).m_type == EqSettings.PresetType.CUSTOM);
			savePreset(name);
		}
		// After the first delete the list shifts, so "Morning" is no longer at the index "Evening" had
		deletePreset("Evening");
		deletePreset("Morning");
		assertEquals("Morning deleted", -1, presetIndex("Morning"));
		assertTrue("Night kept", presetIndex("Night") >= 0);
	}

	/** Shows the preset in the spinner, presses Delete and confirms. */
	private void deletePreset(String name) {
		EqSettings eq = mServices.eqSettings();
		// Looked up fresh on every call, so the index reflects the list as it is after earlier
		// deletes.
		int index = presetIndex(name);
		((Spinner) view(R.id.presetSpinner)).setSelection(index);
		// Waits until the device reports this preset as current and the page allows deleting it,
		// so the Delete tap applies to the right preset.
		await(name + " shown", () -> eq.getEqPresetIndex() == index && view(R.id.deleteButton).isEnabled());
		view(R.id.deleteButton).performClick();
		// The confirmation dialog's OK is pressed only once that dialog is showing.
		await("confirmation", () -> dialog("DialogFragmentConfirmation")).getView().findViewById(R.id.okButton).performClick();
		// The current preset turning custom marks the delete as done.
		await("deleted", () -> eq.getEqPresetItem(eq.getEqPresetIndex()).m_type == EqSettings.PresetType.CUSTOM);
	}

	private int presetIndex(String name) {
		EqSettings eq = mServices.eqSettings();
		for (int i = 0; i < eq.getEqPresetCount(); i++) {
			EqPresetItem item = eq.getEqPresetItem(i);
			// Only USER presets are matched, the first with an equal name wins, and -1 means none.
			if (item.m_type == EqSettings.PresetType.USER && item.m_name.equals(name)) {
				return i;
			}
		}
		return -1;
	}
}
