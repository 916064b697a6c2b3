package com.fennolor.central.x7.mobile;

import static com.fennolor.central.x7.mobile.SettingsActivityTest.await;
import static com.fennolor.central.x7.mobile.SettingsActivityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.fennolor.central.x7.AppLauncher;
import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.UserProfileItem;
import com.fennolor.central.x7.device.UserProfileSettings;
import com.fennolor.central.x7.device.XfiSettings;
import com.fennolor.standin.StandInHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The phone's user profile screen, opened from the main screen, with the device stand-in; the
 * device's own settings changed first, so they match no stored profile. Each test has its own
 * sandbox (the packages named hold no class): a fresh app process.
 */
@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {

	private FragmentActivity mScreen;
	/**
	 * The app's profile model, fetched once the screen is open; tests compare its current index
	 * and name lookups against the grid.
	 */
	private UserProfileSettings mProfiles;

	@Before
	public void openUserProfiles() {
		AppLauncher.screen(AppLauncher.PHONE);
		StandInHost.install().pairBluetoothDevice();
		AppLauncher launcher = new AppLauncher(null);
		Activity main = launcher.launch(null, 15000, DeviceMainActivity.class);
		AppLauncher.runLooper(2000);
		// 37 is reused later: after a factory profile and then the saved one are loaded,
		// deviceSurround() must read 37 again, which shows the saved profile kept this level.
		AppServices.instance().deviceServices().xfiSettings().setSurroundLevel(37);
		// The stand-in has several speaker profiles, so the main screen lists no user profile item
		// (MainFeatureItemAdapter); its pages' listener is handed that item's mask as a tap would.
		mainPageListener((FragmentActivity) main).onItemSelected(0, 0, 1024);
		mScreen = (FragmentActivity) launcher.follow(10000, UserProfileActivity.class);
		// Confirms that follow() landed on the profile screen and not on some other activity.
		assertEquals(UserProfileActivity.class, mScreen.getClass());
		mProfiles = AppServices.instance().deviceServices().userProfileSettings();
		await("profiles shown", () -> shown(R.id.button_Save) && grid().getCount() > 0);
	}

	/**
	 * Saves the device's unmatched settings under a name and checks that a blank name is refused.
	 * It then loads a factory profile and the saved one onto the device, and finally deletes the
	 * saved one through the confirmation dialog.
	 */
	@Test
	@Config(instrumentedPackages = "com.fennolor.central.x7.sandbox.userprofile.save")
	public void profileSavedFromTheDeviceIsListedLoadedBackAndDeleted() {
		// Setup changed surround, so no stored profile matches: the current entry is CUSTOM and
		// Save is enabled.
		assertEquals(UserProfileSettings.ProfileType.CUSTOM, current().mType);
		assertTrue(view(R.id.button_Save).isEnabled());
		int count = grid().getCount();

		// Three spaces: the grid count must stay the same, so a name made only of whitespace
		// counts as empty.
		enterName(R.id.button_Save, "   ");
		assertEquals("an empty name is refused", count, grid().getCount());

		enterName(R.id.button_Save, "Evening");
		await("saved", () -> "Evening".equals(current().mName));
		// Captured after the wait, because the saved profile's index is known only once it is
		// current; the later click and load check reuse it.
		int saved = mProfiles.getCurrentProfileIndex();
		assertEquals(UserProfileSettings.ProfileType.USER, current().mType);
		assertEquals("Evening", ((UserProfileItem) grid().getItemAtPosition(saved)).mName);
		assertEquals("Evening", ((TextView) view(R.id.textView_User_Profile_Setting)).getText().toString());
		assertTrue(view(R.id.button_Delete).isEnabled());

		// A factory profile (surround 0.75), then the saved one, loaded onto the device and read back from it
		grid().performItemClick(null, 0, 0);
		// Index 0 is a factory profile; reading 75 back from the device shows the load reached the
		// hardware, not just the model.
		await("factory profile loaded", () -> mProfiles.getCurrentProfileIndex() == 0);
		assertEquals(75, deviceSurround());
		grid().performItemClick(null, saved, saved);
		await("saved profile loaded", () -> mProfiles.getCurrentProfileIndex() == saved);
		// 37 again: the saved profile carried the level that setup put on the device.
		assertEquals(37, deviceSurround());

		view(R.id.button_Delete).performClick();
		DialogFragment confirm = await("confirmation", () -> dialog("DialogFragmentConfirmation"));
		confirm.getView().findViewById(R.id.okButton).performClick();
		// getUserProfileIndex is negative when the name is absent; the loop then checks that the
		// grid no longer shows it either.
		await("deleted", () -> mProfiles.getUserProfileIndex("Evening") < 0);
		for (int i = 0; i < grid().getCount(); i++) {
			assertFalse("Evening".equals(((UserProfileItem) grid().getItemAtPosition(i)).mName));
		}
	}

	/**
	 * Export opens the name dialog, then an options list with two entries, and entry 1 shares. The
	 * chooser wraps an ACTION_SEND whose stream is a content URI for export/Late.xml under the
	 * cache directory. The written file must contain the name. Fed back through the import
	 * picker's result, the file must add a USER profile named Late.
	 */
	@Test
	@Config(instrumentedPackages = "com.fennolor.central.x7.sandbox.userprofile.export")
	public void exportedProfileIsSharedThroughTheFileProviderAndImportsAgain() throws Exception {
		enterName(R.id.button_Export, "Late");
		// Only an AlertDialog that is still showing counts, so an earlier dismissed dialog is not
		// taken for the options.
		AlertDialog options = (AlertDialog) await("export options", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null);
		assertEquals(2, options.getListView().getAdapter().getCount());
		options.getListView().performItemClick(null, 1, 1);

		// peek returns null, which keeps the wait polling, until an activity has been started for
		// a result; get then takes that request off the queue.
		Intent chooser = await("share chooser", () -> shadowOf(mScreen).peekNextStartedActivityForResult() == null ? null
				: shadowOf(mScreen).getNextStartedActivityForResult().intent);
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://com.fennolor.central.x7.fileprovider/export/Late.xml", shared.toString());
		File exported = new File(mScreen.getCacheDir(), "export/Late.xml");
		String content = new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8);
		assertTrue(content, content.contains("Late"));

		// The file, picked from storage, imports as a new profile
		File picked = new File(mScreen.getFilesDir(), "picked.xml");
		Files.copy(exported.toPath(), picked.toPath());
		// Late must be absent before the import, otherwise the wait below would pass at once.
		assertTrue(mProfiles.getUserProfileIndex("Late") < 0);
		view(R.id.button_Import).performClick();
		Intent importChooser = shadowOf(mScreen).getNextStartedActivityForResult().intent;
		// Plays the picker returning OK with a file URI for the copy.
		shadowOf(mScreen).receiveResult(importChooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		await("imported", () -> mProfiles.getUserProfileIndex("Late") >= 0);
		UserProfileItem imported = (UserProfileItem) grid().getItemAtPosition(mProfiles.getUserProfileIndex("Late"));
		assertEquals(UserProfileSettings.ProfileType.USER, imported.mType);
		// It holds the device's settings that were exported, so it is now the current profile
		await("matches the device", () -> "Late".equals(current().mName));
	}

	/**
	 * A RESULT_OK with a null Intent must not finish the screen, change the grid or disable
	 * Import.
	 */
	@Test
	@Config(instrumentedPackages = "com.fennolor.central.x7.sandbox.userprofile.importnodata")
	public void importPickerReturningOkWithoutDataLeavesTheScreenUsable() {
		int count = grid().getCount();
		view(R.id.button_Import).performClick();
		Intent importChooser = shadowOf(mScreen).getNextStartedActivityForResult().intent;
		shadowOf(mScreen).receiveResult(importChooser, Activity.RESULT_OK, null);
		// There is no state to wait for, so the looper runs a fixed 300 to let any handling happen
		// before the checks.
		AppLauncher.runLooper(300);
		assertFalse(mScreen.isFinishing());
		assertEquals("nothing imported", count, grid().getCount());
		assertTrue(view(R.id.button_Import).isEnabled());
	}

	// ---------------------------------------------------------------- moves and looking

	private static FragmentMainPage.Listener mainPageListener(FragmentActivity main) {
		// Returns the listener of the first FragmentMainPage among main's fragments, read from the
		// private m_listener field. A missing field or a missing page becomes an AssertionError,
		// so setup fails with a clear cause.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof FragmentMainPage) {
				try {
					java.lang.reflect.Field listener = FragmentMainPage.class.getDeclaredField("m_listener");
					listener.setAccessible(true);
					return (FragmentMainPage.Listener) listener.get(f);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError("no main page");
	}

	/** Opens the name dialog with the button and answers it. */
	private void enterName(int button, String name) {
		view(button).performClick();
		// dialog() returns the fragment only once its dialog is showing, so the field below is
		// there to be filled.
		DialogFragment dialog = await("name dialog", () -> dialog("DialogFragmentRename"));
		((EditText) dialog.getView().findViewById(R.id.renameDialogLabel)).setText(name);
		dialog.getView().findViewById(R.id.okButton).performClick();
		// Lets the dialog's handling run; callers that need the outcome still wait for it.
		AppLauncher.runLooper(300);
	}

	/** The surround level the device holds, read back through the app's model. */
	private int deviceSurround() {
		// The listener writes the list and the wait reads it, so a concurrent list is used.
		List<Object> seen = new CopyOnWriteArrayList<Object>();
		// The proxy records the first argument of every updateSurroundLevel call. equals is
		// identity and hashCode is 0, so addListener and removeListener can find the proxy; every
		// other method returns null.
		XfiSettings.Listener l = (XfiSettings.Listener) Proxy.newProxyInstance(XfiSettings.Listener.class.getClassLoader(),
				new Class<?>[] {XfiSettings.Listener.class}, (proxy, m, args) -> {
					if (m.getName().equals("updateSurroundLevel")) {
						seen.add(args[0]);
					}
					return m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("hashCode") ? 0 : null;
				});
		XfiSettings xfi = AppServices.instance().deviceServices().xfiSettings();
		xfi.addListener(l);
		// Asks the device for its settings; the answer comes back through the listener.
		xfi.getXfiSettings();
		await("surround read", () -> !seen.isEmpty());
		// Removed so repeated reads don't pile up listeners on the shared XfiSettings.
		xfi.removeListener(l);
		// Uses the first report, even if more arrived before the wait saw the list.
		return ((Number) seen.get(0)).intValue();
	}

	private UserProfileItem current() {
		// The entry at the model's current index; get throws if that index is outside the list.
		return mProfiles.getUserProfileItemList().get(mProfiles.getCurrentProfileIndex());
	}

	private GridView grid() {
		// The grid is looked up each time, so callers always see the view that is in the window
		// now.
		return (GridView) view(R.id.user_profiles_view);
	}

	private DialogFragment dialog(String tag) {
		// Returns null, which keeps await polling, until the tagged fragment is a DialogFragment
		// whose dialog exists and is showing.
		Fragment f = mScreen.getSupportFragmentManager().findFragmentByTag(tag);
		return f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
				&& ((DialogFragment) f).getDialog().isShowing() ? (DialogFragment) f : null;
	}

	private View view(int id) {
		// Searches the whole window; the error names the id's resource entry, so a failure says
		// which view is missing.
		View found = find(mScreen.getWindow().getDecorView(), id);
		if (found == null) {
			throw new AssertionError("no view " + mScreen.getResources().getResourceEntryName(id));
		}
		return found;
	}

	private boolean shown(int id) {
		// Same search as view(), but it returns false instead of throwing, so it can sit inside a
		// wait.
		return find(mScreen.getWindow().getDecorView(), id) != null;
	}
}
