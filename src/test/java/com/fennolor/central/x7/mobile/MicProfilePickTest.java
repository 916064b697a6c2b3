/*
 * Picks whichever of the two mic profiles is not selected and checks that its button becomes
 * selected and that the cached active mic profile changed.
 */
package com.fennolor.central.x7.mobile;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.fennolor.central.x7.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MicProfilePickTest extends MicPhoneScreen {

	@Test
	public void pickedMicProfileIsLoadedOnTheDevice() {
		Activity screen = openCrystalVoice(MicProfileSelectionActivity.class);
		View first = await("profile buttons", () -> find(screen.getWindow().getDecorView(), R.id.profile_button_1));
		// Waits until one of the two buttons is selected, so the active profile is already shown
		// when it is read.
		await("active profile shown", () -> first.isSelected() || view(screen, R.id.profile_button_2).isSelected());
		int before = mServices.profileSettings().getCachedActiveMicProfile();
		View other = first.isSelected() ? view(screen, R.id.profile_button_2) : first;
		other.performClick();
		await("other profile active", other::isSelected);
		assertTrue(mServices.profileSettings().getCachedActiveMicProfile() != before);
	}
}
