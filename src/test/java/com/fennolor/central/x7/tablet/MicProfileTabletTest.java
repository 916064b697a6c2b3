/*
 * Switches the tablet mic profile and checks that both the cached active profile and the info
 * dialog follow the change. It presses whichever of the first two profile buttons is not selected,
 * so it works from either starting profile. It then opens that profile's info dialog and compares
 * the text with the description ProfileSettings gives for the new profile id. Last, it opens the
 * dialog for category 1 and expects empty text.
 */
package com.fennolor.central.x7.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.fennolor.central.x7.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MicProfileTabletTest extends MicTabletScreen {

	@Test
	public void pickedMicProfileIsLoadedOnTheDeviceAndItsInfoShowsIt() {
		openMicProfiles();
		boolean firstActive = view(R.id.profile_button_1).isSelected();
		int before = mServices.profileSettings().getCachedActiveMicProfile();
		View other = view(firstActive ? R.id.profile_button_2 : R.id.profile_button_1);
		other.performClick();
		// Selection follows asynchronously, so the test waits before reading the cached profile.
		await("other profile active", other::isSelected);
		int now = mServices.profileSettings().getCachedActiveMicProfile();
		assertNotEquals(before, now);

		// The info button chosen is the one paired with the profile just pressed.
		view(firstActive ? R.id.profile_info_button_2 : R.id.profile_info_button_1).performClick();
		DialogFragment info = await("info dialog", () -> dialog("dialogFragmentMicProfileInfo"));
		String text = ((TextView) info.getView().findViewById(R.id.profile_info)).getText().toString();
		// The expected text comes from the new id, so a dialog showing the old profile fails here.
		assertEquals(mMain.getString(mServices.profileSettings().getMicProfileResource(now,
				com.fennolor.central.x7.device.ProfileSettings.ProfileResource.DESCRIPTION)), text);

		// All mic profiles are in category 0: the dialog for category 1 opens with no profile info
		info.dismiss();
		// The "noCategory" tag given here is the one the following await looks up.
		DialogFragmentMicProfileInfo.newInstance(1).show(mMain.getSupportFragmentManager(), "noCategory");
		DialogFragment empty = await("dialog with no category", () -> dialog("noCategory"));
		assertEquals("", ((TextView) empty.getView().findViewById(R.id.profile_info)).getText().toString());
	}
}
