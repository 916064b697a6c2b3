/*
 * Base for tablet mic page tests. openMicProfiles starts the app, opens the mic profile page and
 * fills mMain and mServices, which every other helper reads, so it must be called first in each
 * test. prepare runs before launch so a subclass can configure the simulated device. The helpers
 * look up shown views, showing dialogs and listener calls, polling through await until the app's
 * asynchronous work arrives.
 */
package com.fennolor.central.x7.tablet;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.fennolor.central.x7.AppLauncher;
import com.fennolor.central.x7.AppServices;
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
 * The tablet's mic pages, reached from the main screen's left menu (feature mask 2) with the
 * device stand-in. One job a class: each start of the app runs in its own test JVM.
 */
public abstract class MicTabletScreen {

	protected FragmentActivity mMain;
	protected DeviceServices mServices;

	/** Starts the app on a tablet and picks the mic feature in the left menu. */
	protected void openMicProfiles() {
		AppLauncher.screen(AppLauncher.TABLET);
		SimulatedAudioDevice device = StandInHost.install().pairBluetoothDevice();
		// prepare is called after pairing but before the launch, so what it sets on the device is
		// already in place when the app starts.
		prepare(device);
		mMain = (FragmentActivity) new AppLauncher(null).launch(null, 20000, DeviceMainActivity.class);
		mServices = AppServices.instance().deviceServices();
		// Waits until the device reports more than one mic profile, so both profile buttons have
		// something to show.
		await("mic profiles", () -> mServices.profileSettings().getNumMicProfiles() > 1);
		// The menu lists the feature only once the main screen's handler has filled it, and the
		// speaker profile page it opens on has the same buttons, so the feature is picked until its own page shows.
		await("mic profile page", () -> {
			for (Fragment f : mMain.getSupportFragmentManager().getFragments()) {
				if (f instanceof FragmentMicProfileSelectionPage && f.isResumed() && f.getView() != null) {
					// Returns profile_button_2 only from a resumed mic profile page with a view;
					// any other outcome returns null, so await retries.
					return find(f.getView(), R.id.profile_button_2);
				}
			}
			// The feature is selected again on every poll while the page is missing, because a
			// selection made before the menu was filled has no effect.
			for (Fragment f : mMain.getSupportFragmentManager().getFragments()) {
				if (f instanceof FragmentLeftMenu) {
					((FragmentLeftMenu) f).selectFeature(2);
				}
			}
			return null;
		});
		// The page must mark one of the first two profiles as active before a test reads which one
		// it is.
		await("active profile shown", () -> view(R.id.profile_button_1).isSelected() || view(R.id.profile_button_2).isSelected());
	}

	/** The device model under test, set up before the app starts. */
	protected void prepare(SimulatedAudioDevice device) {
	}

	/** A second tap on the current profile opens its CrystalVoice settings. */
	protected void openCrystalVoice() {
		View current = view(R.id.profile_button_1).isSelected() ? view(R.id.profile_button_1) : view(R.id.profile_button_2);
		// A tap on the already selected profile opens its CrystalVoice page, awaited through a
		// view only that page has.
		current.performClick();
		await("CrystalVoice page", () -> find(mMain.getWindow().getDecorView(), R.id.noiseReductionEnable));
	}

	/** Records the first argument of each call of one CrystalVoice.Listener method, as the model makes it. */
	protected List<Object> listen(String method) {
		List<Object> calls = new CopyOnWriteArrayList<Object>();
		mServices.crystalVoice().addListener((CrystalVoice.Listener) Proxy.newProxyInstance(
				CrystalVoice.Listener.class.getClassLoader(), new Class<?>[] {CrystalVoice.Listener.class}, (proxy, m, args) -> {
			// Object methods on the proxy are answered directly: equals by identity, hashCode by
			// identity hash, anything else with the text "listener". Without this, adding or
			// removing the listener in a collection would go through the handler.
			if (m.getDeclaringClass() == Object.class) {
				return m.getName().equals("equals") ? proxy == args[0]
						: m.getName().equals("hashCode") ? System.identityHashCode(proxy) : "listener";
			}
			if (m.getName().equals(method)) {
				// Only the first argument of the named method is kept. The list is copy-on-write,
				// so it can be read during polls while calls are appended.
				calls.add(args[0]);
			}
			return null;
		}));
		return calls;
	}

	protected DialogFragment dialog(String tag) {
		Fragment f = mMain.getSupportFragmentManager().findFragmentByTag(tag);
		// Returns the fragment only while its dialog exists and shows; null otherwise, so await
		// keeps polling.
		return f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
				&& ((DialogFragment) f).getDialog().isShowing() ? (DialogFragment) f : null;
	}

	/** The shown view with that id, over the main screen and its pages. */
	protected View view(int id) {
		View found = find(mMain.getWindow().getDecorView(), id);
		if (found == null) {
			// Fails with the id's resource entry name, which makes a missing view easy to spot in
			// the test output.
			throw new AssertionError("no view " + mMain.getResources().getResourceEntryName(id));
		}
		return found;
	}

	protected static View find(View root, int id) {
		return AppLauncher.findShown(root, id);
	}

	protected static <T> T await(String what, Callable<T> condition) {
		// Every wait in mic tests shares the 20000 value given here.
		return AppLauncher.await(what, 20000, condition);
	}
}
