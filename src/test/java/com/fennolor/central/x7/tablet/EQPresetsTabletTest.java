package com.fennolor.central.x7.tablet;

import com.fennolor.central.x7.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EQPresetsTabletTest extends SpkTabletScreen {
	@Test
	public void eqPresetsBandsAndUserPresets() {
		checkEqPresetsBandsAndUserPresets(R.id.tabButton2);
	}
}
