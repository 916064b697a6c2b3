package com.fennolor.central.x7.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolor.central.x7.AppLauncher;
import com.fennolor.central.x7.FragmentBluetoothPage;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.mobile.BluetoothActivity;
import com.fennolor.standin.StandInHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Bluetooth page with the stand-in device paired over ShadowBluetoothAdapter: the list, connect and
 * disconnect, rename, the off state, quick pair.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothJobs.class)
public class BluetoothPageTest {

	/**
	 * Differs from StandInHost.BT_ADDRESS, so it is a second device.
	 */
	static final String FOUND_ADDRESS = "00:11:22:33:44:66";

	/**
	 * Checks the list's sections, then disconnects, reconnects and starts a pairing, waiting for
	 * each as a status text in the row.
	 */
	@Test
	@Config(instrumentedPackages = "com.fennolor.central.x7.sandbox.btlist")
	public void listsPairedAndFoundDevicesAndConnectsDisconnectsAndPairs() {
		FeatureScreens screens = new FeatureScreens(AppLauncher.PHONE, 0);
		FragmentActivity activity = screens.phone("Bluetooth", BluetoothActivity.class);
		ListView list = (ListView) FeatureScreens.view(activity.getWindow().getDecorView(), R.id.deviceList);
		View paired = row(list, StandInHost.DEVICE_NAME);
		// Child 0 is the paired devices heading.
		assertEquals("Paired devices", text(list.getChildAt(0), R.id.separator_label));

		found(FOUND_ADDRESS, "Kitchen radio");
		View other = row(list, "Kitchen radio");
		assertEquals("Not paired", text(other, R.id.connectionStatus));
		// Found devices are listed below the Found devices heading, hence the higher child index.
		assertTrue(list.indexOfChild(other) > list.indexOfChild(row(list, "Found devices")));

		// A tap on the connected device asks first; OK disconnects it
		list.performItemClick(paired, list.indexOfChild(paired), 0);
		DialogFragment confirm = dialog(activity, "DialogFragmentBluetoothDisconnect");
		View dialogView = confirm.getView();
		assertEquals("Disconnect from " + StandInHost.DEVICE_NAME + "?", text(dialogView, R.id.label_disconnect_message));
		dialogView.findViewById(R.id.okButton).performClick();
		FeatureScreens.await("disconnect asked", () -> BluetoothJobs.WORK.size() >= 2); // the request and its state
		BluetoothDevice speaker = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(StandInHost.BT_ADDRESS);
		shadowOf(a2dp()).removeDevice(speaker); // the speaker drops the media link as asked
		// jobs() runs first in the && and always returns true, so every poll dispatches pending
		// work before it checks the status.
		FeatureScreens.await("not connected shown", () -> jobs() &&
				"Not connected".equals(text(row(list, StandInHost.DEVICE_NAME), R.id.connectionStatus)));

		// A tap on the paired device connects it
		View again = row(list, StandInHost.DEVICE_NAME);
		list.performItemClick(again, list.indexOfChild(again), 0);
		FeatureScreens.await("connect asked", () -> BluetoothJobs.WORK.size() >= 2);
		shadowOf(a2dp()).addDevice(speaker, BluetoothProfile.STATE_CONNECTED);
		FeatureScreens.await("connected shown", () -> jobs() &&
				"Connected (media)".equals(text(row(list, StandInHost.DEVICE_NAME), R.id.connectionStatus)));

		// A tap on a device not paired pairs it
		shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(FOUND_ADDRESS)).setCreatedBond(true);
		other = row(list, "Kitchen radio");
		list.performItemClick(other, list.indexOfChild(other), 0);
		FeatureScreens.await("pairing asked", () -> BluetoothJobs.WORK.size() >= 2); // the request and its state
		FeatureScreens.await("pairing shown", () -> jobs() &&
				"Pairing…".equals(text(row(list, "Kitchen radio"), R.id.connectionStatus)));
	}

	/**
	 * Renames through the page's dialog, then sends a blank name, which must leave Living room in
	 * place; then the adapter turns off.
	 */
	@Test
	@Config(instrumentedPackages = "com.fennolor.central.x7.sandbox.btrename")
	public void renamesWithANewNameRefusesABlankOneAndShowsBluetoothOff() {
		FeatureScreens screens = new FeatureScreens(AppLauncher.PHONE, 0);
		FragmentActivity activity = screens.phone("Bluetooth", BluetoothActivity.class);
		ListView list = (ListView) FeatureScreens.view(activity.getWindow().getDecorView(), R.id.deviceList);
		// Waits for the paired row before acting on the page.
		row(list, StandInHost.DEVICE_NAME);
		FragmentBluetoothPage page = page(activity);

		rename(activity, page, "Living room");
		row(list, "Living room");
		rename(activity, page, "   ");
		// After a blank name there is nothing new to wait for, so the looper runs 300 before the
		// old name is checked.
		AppLauncher.runLooper(300);
		assertNotNull(row(list, "Living room"));

		// The system turns Bluetooth off
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		View root = page.getView();
		// view() throws unless the off description is present.
		FeatureScreens.view(root, R.id.desc_bluetooth_off);
		assertFalse(((CompoundButton) root.findViewById(R.id.btn_bluetooth_enable)).isChecked());
		assertFalse(root.findViewById(R.id.btn_scan).isEnabled());
	}

	@Test
	@Config(instrumentedPackages = "com.fennolor.central.x7.sandbox.btquick")
	public void quickPairPairsAndConnectsASupportedFoundDevice() {
		FeatureScreens screens = new FeatureScreens(AppLauncher.PHONE, 0);
		FragmentActivity activity = screens.phone("Bluetooth", BluetoothActivity.class);
		ListView list = (ListView) FeatureScreens.view(activity.getWindow().getDecorView(), R.id.deviceList);
		row(list, StandInHost.DEVICE_NAME);

		activity.findViewById(R.id.btn_sbx_connect).performClick();
		DialogFragment quick = dialog(activity, "DialogFragmentQuickPair");
		// The system scans and finds a second supported speaker, which accepts pairing
		FeatureScreens.await("scan asked", () -> jobs() && BluetoothAdapter.getDefaultAdapter().isDiscovering());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		AppLauncher.runLooper(200);
		BluetoothDevice second = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(FOUND_ADDRESS);
		// Bond creation is accepted before the device is found, so the quick pair's bond request
		// succeeds.
		shadowOf(second).setCreatedBond(true);
		found(FOUND_ADDRESS, "SB X7 Second");
		FeatureScreens.await("pairing status", () -> jobs()
				&& "Pairing…".equals(text(quick.getView(), R.id.statusText)));

		// Bonded, then the media link comes up
		shadowOf(second).setBondState(BluetoothDevice.BOND_BONDED);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, second).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
		FeatureScreens.await("connecting status", () -> jobs()
				&& "Connecting…".equals(text(quick.getView(), R.id.statusText)));
		shadowOf(a2dp()).addDevice(second, BluetoothProfile.STATE_CONNECTED);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, second)
				.putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED));
		// !isAdded: the quick pair dialog has been removed once the link is up.
		FeatureScreens.await("quick pair closed", () -> jobs() && !quick.isAdded());
		FeatureScreens.await("second speaker connected", () -> jobs()
				&& text(row(list, "SB X7 Second"), R.id.connectionStatus).startsWith("Connected"));
	}

	@Test
	@Config(instrumentedPackages = "com.fennolor.central.x7.sandbox.bttablet")
	public void tabletPaneListsThePairedDevice() {
		FeatureScreens screens = new FeatureScreens(AppLauncher.TABLET, 0);
		FragmentBluetoothPage page = screens.tablet(4096, FragmentBluetoothPage.class);
		ListView list = (ListView) FeatureScreens.view(page.getView(), R.id.deviceList);
		assertTrue(text(row(list, StandInHost.DEVICE_NAME), R.id.connectionStatus).startsWith("Connected"));
	}

	/**
	 * Resolves CENTRAL_BLUETOOTH through the package manager to prove it maps to
	 * BluetoothActivity, then launches with that intent and checks that the bottom buttons are
	 * hidden.
	 */
	@Test
	@Config(instrumentedPackages = "com.fennolor.central.x7.sandbox.btaction")
	public void centralBluetoothActionOpensThePageWithoutTheBottomBar() {
		AppLauncher.screen(AppLauncher.PHONE);
		StandInHost.install().pairBluetoothDevice();
		Intent action = new Intent("android.intent.action.CENTRAL_BLUETOOTH");
		android.content.pm.ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(action, 0);
		assertEquals(BluetoothActivity.class.getName(), found.activityInfo.name);
		FragmentActivity activity = Robolectric.buildActivity(BluetoothActivity.class,
				action.setClassName(RuntimeEnvironment.getApplication(), found.activityInfo.name)).setup().get();
		// INVISIBLE, not GONE: the bar keeps its space.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.bottomButtons).getVisibility());
		ListView list = (ListView) FeatureScreens.view(activity.getWindow().getDecorView(), R.id.deviceList);
		row(list, StandInHost.DEVICE_NAME);
	}

	/**
	 * Returns the first FragmentBluetoothPage among the activity's fragments, and fails if there
	 * is none.
	 */
	static FragmentBluetoothPage page(FragmentActivity activity) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof FragmentBluetoothPage) {
				return (FragmentBluetoothPage) f;
			}
		}
		throw new AssertionError("no Bluetooth page");
	}

	static void rename(FragmentActivity activity, FragmentBluetoothPage page, String name) {
		page.renameDevice(StandInHost.BT_ADDRESS);
		View dialog = dialog(activity, "DialogFragmentRename").getView();
		((EditText) dialog.findViewById(R.id.renameDialogLabel)).setText(name);
		dialog.findViewById(R.id.okButton).performClick();
		FeatureScreens.await("rename closed", () -> activity.getSupportFragmentManager().findFragmentByTag("DialogFragmentRename") == null);
	}

	/**
	 * Always true, so it can head an && chain in a wait and dispatch queued Bluetooth work on
	 * every poll.
	 */
	private static boolean jobs() {
		BluetoothJobs.run();
		return true;
	}

	/**
	 * Reads the static mA2dpProxy of CtBluetoothA2dpHelper by name, with the class loaded through
	 * the test's class loader, so it is the class the app runs.
	 */
	static BluetoothA2dp a2dp() {
		return ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(
				BluetoothPageTest.class.getClassLoader(), "com.fennolor.ossrv.bluetooth.CtBluetoothA2dpHelper"), "mA2dpProxy");
	}

	/** The system finds a device while scanning. */
	static void found(String address, String name) {
		// getRemoteDevice hands back the adapter's device for this address, and the shadow
		// settings below apply to it.
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		// a loudspeaker, which the list shows (its filter keeps audio devices)
		shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
				ClassParameter.from(int.class, 0x240414)));
		// RSSI goes in as a short, the type that extra carries.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50));
	}

	static DialogFragment dialog(FragmentActivity activity, String tag) {
		// Returns the fragment only once its view exists, because callers read views from
		// getView() straight away.
		return FeatureScreens.await(tag, () -> {
			Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
			return (f != null && f.getView() != null) ? (DialogFragment) f : null;
		});
	}

	/** The list's row that shows the text (a device name or a heading). */
	static View row(ListView list, String shown) {
		// Searches only the list's current children, so a row scrolled out of view is not found.
		return FeatureScreens.await(shown, () -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				if (has(list.getChildAt(i), shown)) {
					return list.getChildAt(i);
				}
			}
			return null;
		});
	}

	/**
	 * Depth-first: a TextView matches on exact text through contentEquals, and a group matches if
	 * any descendant does.
	 */
	private static boolean has(View v, String shown) {
		if (v instanceof TextView) {
			return shown.contentEquals(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (has(((ViewGroup) v).getChildAt(i), shown)) {
					return true;
				}
			}
		}
		return false;
	}

	static String text(View root, int id) {
		TextView t = (TextView) root.findViewById(id);
		// Returns null when the id is not in the subtree, so an equals check against a constant
		// fails and the wait keeps polling.
		return t == null ? null : t.getText().toString();
	}
}
