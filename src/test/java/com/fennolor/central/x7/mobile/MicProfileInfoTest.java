/*
 * Opens the mic profile list, taps the info button of the current profile and checks that its info
 * page shows that profile's description with the set-current button disabled. Paging right to the
 * other profile enables the button; pressing it must change the cached active mic profile and
 * disable the button again.
 */
package com.fennolor.central.x7.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.fennolor.central.x7.AppLauncher;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.ProfileSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MicProfileInfoTest extends MicPhoneScreen {

	@Test
	public void infoPagesDescribeTheProfilesAndTheirButtonMakesOneCurrent() {
		Activity profiles = openCrystalVoice(MicProfileSelectionActivity.class);
		View decor = profiles.getWindow().getDecorView();
		// Whichever of profile 1 or 2 shows an info button is taken; find runs twice because the
		// lambda must return the found view, not a boolean.
		View info = await("info button of the current profile", () -> find(decor, R.id.profile_1_info) != null
				? find(decor, R.id.profile_1_info) : find(decor, R.id.profile_2_info));
		// Read after the info button appears, so the active profile has already been shown on
		// screen.
		int current = mServices.profileSettings().getCachedActiveMicProfile();
		// The info button shows on the current profile; a tap on it opens that profile's info page
		info.performClick();
		Activity screen = mLauncher.follow(20000, MicProfileInfoActivity.class);
		assertTrue(screen instanceof MicProfileInfoActivity);
		String description = screen.getString(mServices.profileSettings().getMicProfileResource(current, ProfileSettings.ProfileResource.DESCRIPTION));
		await("its description", () -> AppLauncher.visibleTexts(screen.getWindow().getDecorView()).contains(description));
		assertFalse(view(screen, R.id.set_current_profile).isEnabled());

		// The other profile's page: its button loads it on the device
		view(screen, R.id.rightButton).performClick();
		await("other page", () -> view(screen, R.id.set_current_profile).isEnabled());
		view(screen, R.id.set_current_profile).performClick();
		// The cached active profile is compared with the one read before paging, so any other
		// profile counts.
		await("other profile current", () -> mServices.profileSettings().getCachedActiveMicProfile() != current);
		await("button follows", () -> !view(screen, R.id.set_current_profile).isEnabled());
	}
}
