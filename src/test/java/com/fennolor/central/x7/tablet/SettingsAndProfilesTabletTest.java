/*
 * Tablet tests for the settings page and the user profile page. Each test starts the app in
 * @Before, reaches its page through the left menu or a direct message to the main screen, and acts
 * on the page. It then checks the device through the services' listeners and getters. Helpers look
 * up shown views and showing dialogs, and polls wait up to the 40000 value given to
 * AppLauncher.await.
 */
package com.fennolor.central.x7.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.fennolor.central.x7.AppLauncher;
import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.LEDControl;
import com.fennolor.central.x7.device.UserProfileSettings;
import com.fennolor.standin.StandInHost;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The tablet's settings and user profile pages, shown beside the main screen's left menu, with the
 * device stand-in. Each test has its own sandbox (the packages named hold no class).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndProfilesTabletTest {

	private DeviceMainActivity mMain;
	private DeviceServices mServices;

	@Before
	public void openMainScreen() {
		AppLauncher.screen(AppLauncher.TABLET);
		StandInHost.install().pairBluetoothDevice();
		mMain = (DeviceMainActivity) new AppLauncher(null).launch(null, 20000, DeviceMainActivity.class);
		mServices = AppServices.instance().deviceServices();
		// Both tests depend on the device's supported features being known; LED support is used as
		// the sign that they are.
		await("device features known", () -> mServices.ledControl().isSupported());
	}

	@Test
	@Config(instrumentedPackages = "com.fennolor.central.x7.sandbox.tablet.settings")
	public void settingsPageFromTheLeftMenuReachesTheDeviceAndShowsTheVersion() throws Exception {
		// The menu lists the feature only once the main screen's handler has filled it, so it is picked until its page shows.
		CompoundButton led = (CompoundButton) await("settings page", () -> {
			View page = find(R.id.switch_led_control);
			if (page == null) {
				// While the LED switch is not shown, the settings feature is selected again and
				// null is returned, so the poll retries until the page appears.
				leftMenu().selectFeature(8192);
			}
			return page;
		});
		boolean on = led.isChecked();
		led.performClick();
		// deviceLed reads the state from the device, so this checks the stored value rather than
		// the switch's own look.
		assertEquals(!on, deviceLed());

		find(R.id.item_about).performClick();
		AppLauncher.runLooper(100);
		Dialog about = ShadowDialog.getLatestDialog();
		// The expected about text is built from the version name the package manager reports for
		// the app.
		String version = mMain.getPackageManager().getPackageInfo(mMain.getPackageName(), 0).versionName;
		assertEquals(mMain.getString(R.string.version, version),
				((TextView) about.findViewById(R.id.version)).getText().toString());
	}

	@Test
	@Config(instrumentedPackages = "com.fennolor.central.x7.sandbox.tablet.profiles")
	public void userProfilePageSavesTheDevicesSettingsAsAProfile() {
		// A device setting changed before the page shows; the page is then expected to report a
		// CUSTOM current profile.
		mServices.xfiSettings().setSurroundLevel(37);
		// The stand-in has several speaker profiles, so the left menu lists no user profile item
		// (MainFeatureItemAdapter); the main screen is asked for that item's page as the menu would.
		mMain.sendMessageloadRightFragment(1024, true);
		// The grid is returned only once the Save button is shown too, so the page is fully in
		// place.
		GridView grid = (GridView) await("profiles shown", () -> find(R.id.button_Save) == null ? null
				: find(R.id.user_profiles_view));
		// The tablet grid lays profiles out four to a row.
		assertEquals(4, grid.getNumColumns());
		UserProfileSettings profiles = mServices.userProfileSettings();
		// Saving is done only when the current profile is custom, which is what a new named
		// profile is made from.
		await("custom", () -> profiles.getCurrentProfileIndex() >= 0
				&& profiles.getUserProfileItemList().get(profiles.getCurrentProfileIndex()).mType == UserProfileSettings.ProfileType.CUSTOM);

		find(R.id.button_Save).performClick();
		DialogFragment name = await("name dialog", () -> dialog("DialogFragmentRename"));
		((EditText) name.getView().findViewById(R.id.renameDialogLabel)).setText("Evening");
		name.getView().findViewById(R.id.okButton).performClick();
		// The new profile must exist and also be the current one.
		await("saved", () -> profiles.getUserProfileIndex("Evening") >= 0
				&& profiles.getCurrentProfileIndex() == profiles.getUserProfileIndex("Evening"));
		await("shown as current", () -> "Evening".contentEquals(((TextView) find(R.id.textView_User_Profile_Setting)).getText()));
		assertTrue(find(R.id.button_Delete).isEnabled());
	}

	// ---------------------------------------------------------------- looking

	private FragmentLeftMenu leftMenu() {
		// Returns the first left-menu fragment; a layout without one fails at once.
		for (Fragment f : mMain.getSupportFragmentManager().getFragments()) {
			if (f instanceof FragmentLeftMenu) {
				return (FragmentLeftMenu) f;
			}
		}
		throw new AssertionError("no left menu");
	}

	private boolean deviceLed() {
		List<Boolean> seen = new CopyOnWriteArrayList<Boolean>();
		LEDControl.Listener l = enabled -> seen.add(enabled);
		mServices.ledControl().addListener(l);
		// Running the looper and then clearing drops notifications already on their way, so only
		// the answer to the read below is seen.
		AppLauncher.runLooper(100);
		seen.clear();
		mServices.ledControl().getLEDControlOnOff();
		await("LED read", () -> !seen.isEmpty());
		mServices.ledControl().removeListener(l);
		// The listener is removed first so later tests in this method get no extra calls; the
		// first value received is the device's state.
		return seen.get(0);
	}

	private DialogFragment dialog(String tag) {
		Fragment f = mMain.getSupportFragmentManager().findFragmentByTag(tag);
		return f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
				&& ((DialogFragment) f).getDialog().isShowing() ? (DialogFragment) f : null;
	}

	private View find(int id) {
		return find(mMain.getWindow().getDecorView(), id);
	}

	private static View find(View root, int id) {
		return AppLauncher.findShown(root, id);
	}

	private static <T> T await(String what, Callable<T> condition) {
		// Waits here use 40000, longer than in the other tablet helpers.
		return AppLauncher.await(what, 40000, condition);
	}
}
