/*
 * Taps a speaker profile other than the active one, waits until its view is selected and the
 * cached active profile changes, then checks that exactly one profile shows as selected.
 */
package com.fennolor.central.x7.mobile;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpkProfilePickPhoneTest extends SpkPhoneScreen {
	@Test
	public void pickingAProfileLoadsItAndMarksItCurrent() {
		View picked = pickOtherProfile();
		// Read before the click, so the wait can tell a real change from the value already cached.
		int before = mServices.profileSettings().getCachedActiveSpkProfile();
		picked.performClick();
		await("device reports the new profile", () -> picked.isSelected()
				&& mServices.profileSettings().getCachedActiveSpkProfile() != before);
		assertEquals(1, countSelected());
	}
}
