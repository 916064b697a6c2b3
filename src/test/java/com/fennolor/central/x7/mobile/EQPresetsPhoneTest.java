/*
 * Runs the inherited check of equalizer presets, bands and user presets on the phone, passing the
 * equalizer tab's view id.
 */
package com.fennolor.central.x7.mobile;

import com.fennolor.central.x7.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EQPresetsPhoneTest extends SpkPhoneScreen {
	@Test
	public void eqPresetsBandsAndUserPresets() {
		checkEqPresetsBandsAndUserPresets(R.id.settingsTabEqualizer);
	}
}
