/*
 * Checks on the tablet that tapping a non-current speaker profile makes it active on the device
 * and leaves exactly one profile button selected.
 */
package com.fennolor.central.x7.tablet;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpkProfilePickTabletTest extends SpkTabletScreen {
	@Test
	public void pickingAProfileLoadsItAndMarksItCurrent() {
		View picked = pickOtherProfile();
		// Taken before the tap so the change reported by the device can be detected.
		int before = mServices.profileSettings().getCachedActiveSpkProfile();
		picked.performClick();
		await("device reports the new profile", () -> picked.isSelected()
				&& mServices.profileSettings().getCachedActiveSpkProfile() != before);
		assertEquals(1, countSelected());
	}
}
