/*
 * Shared setup for tests of the phone's mic screens. It starts the app against a simulated paired
 * device, waits until mic profiles are known, taps the main screen's mic item and follows to the
 * activity the test expects. Subclasses adjust the device in prepare, and openSettings goes on
 * from the profile list to the settings page. listen attaches a proxy listener to the CrystalVoice
 * model so a test can collect what the model reports. The view helpers look only at shown views
 * and fail with the view's resource name.
 */
package com.fennolor.central.x7.mobile;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.fennolor.central.x7.AppLauncher;
import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.MainFeatureItem;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.CrystalVoice;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.standin.SimulatedAudioDevice;
import com.fennolor.standin.StandInHost;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone's mic screens, reached from the main screen's CrystalVoice item with the device
 * stand-in. One job a class: the app's services are singletons that outlive a test, so each start
 * of the app runs in its own test JVM (surefire reuseForks false).
 */
public abstract class MicPhoneScreen {

	/**
	 * These three fields are set by openCrystalVoice and stay null until a test calls it, so
	 * openSettings, listen and the tests' own lookups depend on that call coming first.
	 */
	protected AppLauncher mLauncher;
	protected SimulatedAudioDevice mDevice;
	protected DeviceServices mServices;

	/** Starts the app on a phone and taps the main screen's mic item (feature mask 2); returns the screen it opens. */
	protected Activity openCrystalVoice(Class<? extends Activity> expected) {
		AppLauncher.screen(AppLauncher.PHONE);
		mDevice = StandInHost.install().pairBluetoothDevice();
		// prepare runs after pairing and before launch, so the app's first queries see the
		// configured model.
		prepare(mDevice);
		mLauncher = new AppLauncher(null);
		Activity main = mLauncher.launch(null, 20000, DeviceMainActivity.class);
		mServices = AppServices.instance().deviceServices();
		// Waits for the profile count to be read from the device before it touches the main
		// screen.
		await("mic profiles", () -> mServices.profileSettings().getNumMicProfiles() > 0);
		String label = main.getString(MainFeatureItem.getItemLabelId(2));
		// await keeps polling while featureItem returns null and hands back the button once found,
		// so the click lands on the item matched by its label.
		await(label + " item", () -> featureItem(main, label)).performClick();
		Activity screen = mLauncher.follow(20000, expected);
		if (!expected.isInstance(screen)) {
			throw new AssertionError("reached " + screen.getClass().getName());
		}
		return screen;
	}

	/** The device model under test, set up before the app starts. */
	protected void prepare(SimulatedAudioDevice device) {
	}

	/** From the mic profiles, the edit button opens the CrystalVoice settings of the current profile. */
	protected Activity openSettings() {
		Activity profiles = openCrystalVoice(MicProfileSelectionActivity.class);
		// Waits until the edit button is enabled before clicking it.
		await("edit enabled", () -> view(profiles, R.id.editButton).isEnabled());
		view(profiles, R.id.editButton).performClick();
		Activity screen = mLauncher.follow(20000, MicSettingsPageActivity.class);
		if (!(screen instanceof MicSettingsPageActivity)) {
			throw new AssertionError("reached " + screen.getClass().getName());
		}
		// The fx checkbox being shown is what marks the CrystalVoice page as built.
		await("CrystalVoice page", () -> find(screen.getWindow().getDecorView(), R.id.fxEnable));
		return screen;
	}

	/** Records the first argument of each call of one CrystalVoice.Listener method, as the model makes it. */
	protected List<Object> listen(String method) {
		// The list is copy-on-write because the proxy adds to it from the model's callbacks while
		// a test's await condition reads it.
		List<Object> calls = new CopyOnWriteArrayList<Object>();
		mServices.crystalVoice().addListener((CrystalVoice.Listener) Proxy.newProxyInstance(
				CrystalVoice.Listener.class.getClassLoader(), new Class<?>[] {CrystalVoice.Listener.class}, (proxy, m, args) -> {
			// Object methods get their own answers so the model can compare, hash or print the
			// proxy; returning null for hashCode would fail when it is unboxed to int.
			if (m.getDeclaringClass() == Object.class) {
				return m.getName().equals("equals") ? proxy == args[0]
						: m.getName().equals("hashCode") ? System.identityHashCode(proxy) : "listener";
			}
			if (m.getName().equals(method)) {
				// Only the first argument is kept; calls to other methods are ignored and return
				// null, which suits void listener methods.
				calls.add(args[0]);
			}
			return null;
		}));
		return calls;
	}

	/** The main screen's item button whose label is the given text, or null while the screen does not list it. */
	private static View featureItem(Activity main, String label) {
		// Tries item_button_1 to item_button_6; a button matches when any shown text in its parent
		// view equals the label.
		for (int i = 1; i <= 6; i++) {
			int id = main.getResources().getIdentifier("item_button_" + i, "id", main.getPackageName());
			View button = find(main.getWindow().getDecorView(), id);
			if (button != null && AppLauncher.visibleTexts((View) button.getParent()).contains(label)) {
				return button;
			}
		}
		return null;
	}

	/**
	 * Like find, but fails with the id's resource name when no shown view has that id.
	 */
	protected static View view(Activity activity, int id) {
		View found = find(activity.getWindow().getDecorView(), id);
		if (found == null) {
			throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
		}
		return found;
	}

	/**
	 * The view must be a TextView, or the cast throws ClassCastException.
	 */
	protected static String text(Activity activity, int id) {
		return ((TextView) view(activity, id)).getText().toString();
	}

	/** The shown view with that id. */
	protected static View find(View root, int id) {
		return AppLauncher.findShown(root, id);
	}

	/**
	 * Waits up to 20 seconds.
	 */
	protected static <T> T await(String what, Callable<T> condition) {
		return AppLauncher.await(what, 20000, condition);
	}
}
