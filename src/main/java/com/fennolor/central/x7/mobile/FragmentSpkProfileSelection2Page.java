/*
 * Phone page that reuses the tablet profile-selection page with the phone layout and sets, in its
 * constructor, a listener that opens activities. Edit opens the speaker settings screen, and info
 * opens the profile info screen with the profile index, its category and a limit of one profile
 * per category.
 */
package com.fennolor.central.x7.mobile;

import android.content.Intent;
import android.os.Bundle;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.R;

/**
 * Phone page of SpkProfileSelection2Activity: the tablet page of three profiles in its phone
 * layout. Edit opens SpkSettingsPageActivity and info opens SpeakerProfileInfoActivity.
 */
public class FragmentSpkProfileSelection2Page extends com.fennolor.central.x7.tablet.FragmentSpkProfileSelection2Page {

	public FragmentSpkProfileSelection2Page() {
		// Setting the listener in the constructor means every instance has it, including ones the
		// framework rebuilds through the no-argument constructor.
		setListener(new Listener() {
			@Override
			public void editSpkProfile(int index) {
				Intent intent = new Intent(getActivity().getApplicationContext(), SpkSettingsPageActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				startActivity(intent);
			}

			@Override
			public void showSpkProfileInfo(int index) {
				Intent intent = new Intent(getActivity().getApplicationContext(), SpeakerProfileInfoActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("profileInfoIndex", index);
				// The info screen receives the index under "profileInfoIndex", the same key the
				// info pages read, along with the category of this profile.
				bundle.putInt("PARAM_PROFILE_INFO_CURRENT_CATEGORY",
						AppServices.instance().deviceServices().profileSettings().getSpkProfileCategory(index));
				// One profile per category on this page.
				bundle.putInt("PARAM_MAX_PROFILE_PER_CATEGORY", 1);
				intent.putExtras(bundle);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				startActivity(intent);
			}
		});
	}

	public static FragmentSpkProfileSelection2Page newInstance(int positionInPager) {
		FragmentSpkProfileSelection2Page fragment = new FragmentSpkProfileSelection2Page();
		// Uses the phone layout in place of the tablet layout of the parent page.
		initNewInstance(fragment, positionInPager, R.layout.fragment_profile_selection2_mobile);
		return fragment;
	}
}
