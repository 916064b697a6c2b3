/*
 * Fits the tablet speaker screen tests to the phone, where each screen is its own activity. Before
 * each test it launches the app against a simulated paired device, waits for more than one speaker
 * profile, finds the Speaker Profiles label on the main screen and clicks the nearest view with a
 * click listener, then follows to the profile selection activity. next moves mMain to each new
 * activity, so the tests' lookups on mMain see the screen now shown.
 */
package com.fennolor.central.x7.mobile;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennolor.central.x7.AppLauncher;
import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.tablet.SpkTabletScreen;
import com.fennolor.standin.StandInHost;

import org.junit.Before;

/**
 * The speaker profile, SBX and EQ screens of the phone, reached from the main screen's feature
 * grid with the device stand-in; the moves and looks are the tablet's, the screens are activities.
 */
public abstract class SpkPhoneScreen extends SpkTabletScreen {

	protected AppLauncher mLauncher;

	@Before
	@Override
	public void openSpeakerProfiles() {
		AppLauncher.screen(AppLauncher.PHONE);
		StandInHost host = StandInHost.install();
		host.pairBluetoothDevice();
		mLauncher = new AppLauncher(null);
		mMain = (FragmentActivity) mLauncher.launch(null, 20000, DeviceMainActivity.class);
		mServices = AppServices.instance().deviceServices();
		// More than one profile is needed because openSBXPage may have to switch to another one.
		await("speaker profiles", () -> mServices.profileSettings().getNumSpkProfiles() > 1);
		View label = await("feature item", () -> labelled(mMain.getWindow().getDecorView(), "Speaker Profiles"));
		// The item's button sits beside its label
		View button = clickable(label);
		// Climbs from the label through its ancestors until one contains a view with a click
		// listener; the first found in depth-first order is clicked.
		while (button == null) {
			label = (View) label.getParent();
			button = clickable(label);
		}
		button.performClick();
		next(SpkProfileSelection3Activity.class);
		await("profile page", () -> shown(R.id.profile_button_1));
	}

	@Override
	protected void openSBXPage() {
		// A disabled edit button means the current profile is not customizable, so another profile
		// is selected first.
		if (!view(R.id.editButton).isEnabled()) {
			View other = pickOtherProfile();
			other.performClick();
			await("customizable profile", other::isSelected);
		}
		view(R.id.editButton).performClick();
		next(SpkSettingsPageActivity.class);
		await("SBX page", () -> shown(R.id.surroundLevel));
	}

	/** Follows the app to its next screen, which must be of that class. */
	protected void next(Class<?> screen) {
		// The new activity must be of the given class, or the test fails with the one actually
		// reached.
		Activity now = mLauncher.follow(20000, screen);
		if (!screen.isInstance(now)) {
			throw new AssertionError("on " + now + " instead of " + screen.getSimpleName());
		}
		mMain = (FragmentActivity) now;
	}

	/**
	 * Depth-first search for the first view with a click listener, starting with the root itself.
	 */
	private static View clickable(View root) {
		if (root.hasOnClickListeners()) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = clickable(((ViewGroup) root).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Depth-first search for a shown TextView whose text is exactly the given string.
	 */
	private static View labelled(View root, String text) {
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = labelled(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
