/*
 * Drives the phone Crystal Voice settings screen through the MicPhoneScreen helpers and checks how
 * it follows the device. It turns the voice effect on, picks the third effect in the spinner and
 * waits for its name to show. It then writes the pitch modulation straight to the sound core
 * manager and asks for the effect settings again, expecting the label to read Custom and then the
 * preset's name once the value is put back. Last, it hands the page's listener selection indexes
 * one past each list and expects both labels to stay as they were.
 */
package com.fennolor.central.x7.mobile;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.TypedArray;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.fennolor.central.x7.AppLauncher;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.CrystalVoice;
import com.fennolor.central.x7.device.FxPresetItem;
import com.fennolor.lib.soundcoreMgr.CtSoundCoreManager;
import com.fennolor.lib.soundcoreMgr.etContext;
import com.fennolor.lib.soundcoreMgr.etFeature;
import com.fennolor.lib.soundcoreMgr.etParamVIP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CrystalVoiceFxPresetTest extends MicPhoneScreen {

	@Test
	public void chosenVoiceEffectIsSetOnTheDeviceAndAChangedParameterReadsBackAsCustomOrThePreset() {
		Activity screen = openSettings();
		CheckBox enable = (CheckBox) view(screen, R.id.fxEnable);
		// performClick toggles the box, so clicking only when unchecked keeps effects on rather
		// than turning them off.
		if (!enable.isChecked()) {
			enable.performClick();
		}
		Spinner presets = (Spinner) screen.findViewById(R.id.fxSpinner);
		// The spinner fills asynchronously, and position 2 must exist before getItemAtPosition(2)
		// reads it.
		await("presets", () -> presets.getCount() > 2);
		String maleToFemale = ((FxPresetItem) presets.getItemAtPosition(2)).m_name;
		presets.setSelection(2);
		await("preset shown", () -> text(screen, R.id.fxText).equals(maleToFemale));

		// The device now holds the preset's values: one changed reads back as Custom, put back as the preset
		TypedArray values = screen.getResources().obtainTypedArray(R.array.male_to_female);
		// getFloat falls back to 0f only if index 3 has no usable value; recycle releases the
		// TypedArray once the value is read.
		float pitch = values.getFloat(3, 0f);
		values.recycle();
		// Offsetting by 0.125 makes the device's value differ from the preset's, for example 2.0
		// becomes 2.125, so the read-back no longer equals the preset.
		setPitchModulation(pitch + 0.125f);
		await("custom", () -> text(screen, R.id.fxText).equals(screen.getString(R.string.custom)));
		// Restoring the exact value must bring back the preset name, so the screen finds the
		// preset by the device's values, not by a remembered selection.
		setPitchModulation(pitch);
		await("preset recognised", () -> text(screen, R.id.fxText).equals(maleToFemale));
		assertEquals(maleToFemale, ((FxPresetItem) presets.getSelectedItem()).m_name);

		// A preset index past the lists, as a report overtaken by a shorter list has, leaves the presets shown
		String micEq = text(screen, R.id.miceqText);
		// The controller sits in a private field and is read by reflection; fragments with no view
		// yet are skipped.
		for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
			if (f instanceof CrystalVoiceSettingsFragment && f.getView() != null) {
				CrystalVoice.Listener page = ReflectionHelpers.getField(f, "mCrystalVoiceSettingsFragmentController");
				// getCount is one past the last valid index, e.g. 5 for entries 0 to 4.
				page.updateFxSelection(presets.getCount());
				page.updateMicEQSelection(((Spinner) screen.findViewById(R.id.miceqSpinner)).getCount());
			}
		}
		// Posted UI updates run here, before the labels are compared.
		AppLauncher.runLooper(200);
		assertEquals(maleToFemale, text(screen, R.id.fxText));
		assertEquals(micEq, text(screen, R.id.miceqText));
	}

	/**
	 * Writes pitch modulation in the standard context, lets the looper run, then requests the
	 * voice effect settings so the screen's update comes from what the device reports.
	 */
	private void setPitchModulation(float value) {
		CtSoundCoreManager.instance().SetParamValue(etContext.eContext_Standard, etFeature.eFeature_Effects_VoiceFX,
				etParamVIP.eParamVIPVFX_PitchModulation, value);
		AppLauncher.runLooper(300);
		mServices.crystalVoice().getVoiceFxSettings();
	}
}
