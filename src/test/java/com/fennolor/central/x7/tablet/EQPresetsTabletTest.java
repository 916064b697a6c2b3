package com.fennolor.central.x7.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.fennolor.central.x7.AppLauncher;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.EqPresetBands;
import com.fennolor.central.x7.device.EqPresetItem;
import com.fennolor.central.x7.device.EqSettings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EQPresetsTabletTest extends SpkTabletScreen {
	@Test
	public void eqPresetsBandsAndUserPresets() {
		openSBXPage();
		view(R.id.tabButton2).performClick();
		await("EQ page", () -> shown(R.id.presetSpinner));
		EqSettings eq = mServices.eqSettings();
		await("EQ state from the device", () -> eq.getEqPresetIndex() >= 0);
		CheckBox enable = (CheckBox) view(R.id.EqCheckbox);
		if (!enable.isChecked()) {
			enable.performClick();
		}
		Spinner presets = (Spinner) view(R.id.presetSpinner);
		int preset = eq.getEqPresetIndex() == 1 ? 2 : 1;
		assertEquals(EqSettings.PresetType.FACTORY, eq.getEqPresetItem(preset).m_type);
		presets.setSelection(preset);
		List<String> flat = bandLabels();
		await("preset chosen", () -> eq.getEqPresetIndex() == preset && !bandLabels().equals(flat));
		AppLauncher.runLooper(300);
		List<String> shownBands = bandLabels();

		// The ten bands and the preamp as the device now holds them
		List<Object> fromDevice = listen(EqSettings.Listener.class, "updateEqBands");
		eq.getCurrentEqBands();
		await("device bands", () -> !fromDevice.isEmpty());
		EqPresetBands bands = (EqPresetBands) fromDevice.get(0);
		int[] values = {bands.m_preamp, bands.m_band0, bands.m_band1, bands.m_band2, bands.m_band3, bands.m_band4,
				bands.m_band5, bands.m_band6, bands.m_band7, bands.m_band8, bands.m_band9};
		for (int i = 0; i < values.length; i++) {
			assertEquals(shownBands.get(i), values[i] + "dB");
		}

		// A band moved by hand makes the preset custom, which can be saved
		ProgressBar band = (ProgressBar) view(R.id.eq_band_3);
		drag(band, band.getProgress() > band.getMax() / 2 ? 2 : band.getMax() - 2);
		await("custom preset", () -> eq.getEqPresetItem(eq.getEqPresetIndex()).m_type == EqSettings.PresetType.CUSTOM);
		assertTrue(view(R.id.saveButton).isEnabled());

		int count = eq.getEqPresetCount();
		savePreset("   ");
		assertEquals(count, eq.getEqPresetCount());
		assertEquals(EqSettings.PresetType.CUSTOM, eq.getEqPresetItem(eq.getEqPresetIndex()).m_type);

		savePreset("Evening");
		EqPresetItem saved = eq.getEqPresetItem(eq.getEqPresetIndex());
		assertEquals("Evening", saved.m_name);
		assertEquals(EqSettings.PresetType.USER, saved.m_type);
		boolean listed = false;
		for (int i = 0; i < presets.getCount(); i++) {
			EqPresetItem item = (EqPresetItem) presets.getItemAtPosition(i);
			listed |= item.m_name.equals("Evening") && item.m_type == EqSettings.PresetType.USER;
		}
		assertTrue(listed);
	}
}
