/*
 * Drives the phone's settings screen against a simulated device. Before each test the app is
 * launched, auto standby, LED control and jack selector must all be reported supported, the
 * Settings feature button is tapped and the three device sections must be shown. The tests flip
 * switches, pick the jack input and mic boost, confirm a restore of defaults and open the about
 * box, checking each change either in the app's own state or on the device. Device values are read
 * back by attaching a temporary listener, asking the model for a fresh value and taking the first
 * answer.
 */
package com.fennolor.central.x7.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennolor.central.x7.AppLauncher;
import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.AutoStandby;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.JackSelectorControl;
import com.fennolor.central.x7.device.LEDControl;
import com.fennolor.logic.bluetoothcontrol.CtBluetoothControlAppLogic;
import com.fennolor.standin.StandInHost;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The phone's settings screen, opened from the main screen, with the device stand-in. Each test
 * has its own sandbox (the packages named hold no class): a fresh app process.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private AppLauncher mLauncher;
	private FragmentActivity mScreen;
	private DeviceServices mServices;

	@Before
	public void openSettings() {
		AppLauncher.screen(AppLauncher.PHONE);
		StandInHost.install().pairBluetoothDevice();
		mLauncher = new AppLauncher(null);
		Activity main = mLauncher.launch(null, 15000, DeviceMainActivity.class);
		mServices = AppServices.instance().deviceServices();
		await("device features known", () -> mServices.autoStandby().isSupported() && mServices.ledControl().isSupported()
				&& mServices.jackSelectorControl().isSupported());
		// featureButton finds the button through its label's id name, e.g. a label item_name_3
		// with the text Settings gives item_button_3.
		View item = await("settings item", () -> featureButton(main.getWindow().getDecorView(), "Settings"));
		item.performClick();
		mScreen = (FragmentActivity) mLauncher.follow(10000, SettingsActivity.class);
		assertEquals(SettingsActivity.class, mScreen.getClass());
		await("device sections", () -> shown(R.id.section_led_control) && shown(R.id.section_jack_selector_control)
				&& shown(R.id.section_auto_standby));
	}

	@Test
	@Config(instrumentedPackages = "com.fennolor.central.x7.sandbox.settings.switches")
	public void switchesReachTheDeviceOrTheAppAndShowTheDeviceOnReturn() {
		// The welcome message switch is checked against the app logic's own state, with no device
		// read.
		boolean welcome = CtBluetoothControlAppLogic.instance().getWelcomeMessageState();
		((CompoundButton) view(R.id.switch_welcome_message)).performClick();
		assertEquals(!welcome, CtBluetoothControlAppLogic.instance().getWelcomeMessageState());

		CompoundButton quick = (CompoundButton) view(R.id.switch_quick_control);
		boolean quickOn = quick.isChecked();
		quick.performClick();
		assertEquals(!quickOn, AppServices.instance().quickControl().isEnabled());
		Spinner interval = (Spinner) view(R.id.quickControlInterval);
		// Position 2 of the interval spinner must give five minutes, 5 * 60 * 1000 = 300000 ms,
		// both in the polling interval and in the label; the looper run lets the selection take
		// effect first.
		interval.setSelection(2);
		AppLauncher.runLooper(200);
		assertEquals(5 * 60 * 1000, AppServices.instance().quickControl().getPollingInterval());
		assertEquals("5 minutes", ((TextView) view(R.id.quickControlIntervalText)).getText().toString());

		CompoundButton standby = (CompoundButton) view(R.id.switch_auto_standby);
		CompoundButton led = (CompoundButton) view(R.id.switch_led_control);
		boolean standbyOn = standby.isChecked();
		boolean ledOn = led.isChecked();
		// Both switches are clicked before either read-back, and each read-back queries the device
		// and waits for its answer.
		standby.performClick();
		led.performClick();
		assertEquals(!standbyOn, deviceAutoStandby());
		assertEquals(!ledOn, deviceLed());

		// Changed on the device while the screen is away: coming back shows the device's state
		@SuppressWarnings("unchecked")
		ActivityController<Activity> controller = (ActivityController<Activity>) mLauncher.current();
		controller.pause();
		// The device is set back to the original values through the models, not through the
		// switches.
		mServices.autoStandby().setAutoStandby(standbyOn);
		mServices.ledControl().setLEDControlOnOff(ledOn);
		AppLauncher.runLooper(300);
		// While paused, the switch still shows the earlier toggle; only the resume must bring the
		// device's value onto the page.
		assertEquals(!ledOn, led.isChecked());
		controller.resume();
		await("device state shown", () -> standby.isChecked() == standbyOn && led.isChecked() == ledOn);
	}

	@Test
	@Config(instrumentedPackages = "com.fennolor.central.x7.sandbox.settings.jack")
	public void jackSelectorAndMicBoostReachTheDevice() {
		// Choosing mic in must enable the boost bar; choosing line in below must disable it again.
		view(R.id.radio_jack_selector_mic_in).performClick();
		SeekBar boost = (SeekBar) view(R.id.micInBoostLevel);
		assertTrue(boost.isEnabled());
		// the device's answer to the page's own query is in before the drag
		assertEquals(JackSelectorControl.JACK_SELECTOR_CONFIGURATION.MIC_IN, deviceJack()[0]);
		// Step 2 of the boost bar must show as 20dB and reach the device as 20.
		drag(boost, 2);
		assertEquals("20dB", ((TextView) view(R.id.micInBoostValue)).getText().toString());
		Object[] jack = deviceJack();
		assertEquals(JackSelectorControl.JACK_SELECTOR_CONFIGURATION.MIC_IN, jack[0]);
		assertEquals(20, jack[1]);

		view(R.id.radio_jack_selector_line_in).performClick();
		assertFalse(boost.isEnabled());
		assertEquals(JackSelectorControl.JACK_SELECTOR_CONFIGURATION.LINE_IN, deviceJack()[0]);
	}

	@Test
	@Config(instrumentedPackages = "com.fennolor.central.x7.sandbox.settings.restore")
	public void restoreDefaultsAsksFirstThenRestoresTheDevice() {
		CompoundButton led = (CompoundButton) view(R.id.switch_led_control);
		// The LED is forced on first, so the restore has a change to make; the test expects the
		// restored state to be off.
		if (!led.isChecked()) {
			led.performClick();
		}
		assertTrue(deviceLed());
		view(R.id.btn_restore_default).performClick();
		// The confirmation is found by its fragment tag; dialog returns null until its dialog
		// exists and is showing, so await keeps waiting.
		DialogFragment confirm = await("confirmation", () -> dialog("DialogFragmentConfirmation"));
		// The LED must still be on while the confirmation waits for an answer.
		assertTrue("asks before restoring", deviceLed());
		confirm.getView().findViewById(R.id.okButton).performClick();
		await("device restored", () -> !deviceLed());
	}

	@Test
	@Config(instrumentedPackages = "com.fennolor.central.x7.sandbox.settings.about")
	public void aboutBoxShowsTheVersion() throws Exception {
		view(R.id.item_about).performClick();
		// Lets the click create the dialog before ShadowDialog is asked for the latest one.
		AppLauncher.runLooper(100);
		Dialog about = ShadowDialog.getLatestDialog();
		assertNotNull(about);
		// The version name comes from the package manager, so the check holds for whatever version
		// the build has.
		String version = mScreen.getPackageManager().getPackageInfo(mScreen.getPackageName(), 0).versionName;
		TextView shown = (TextView) about.findViewById(R.id.version);
		assertEquals(mScreen.getString(R.string.version, version), shown.getText().toString());
		assertTrue(shown.getText().toString().contains(String.valueOf(version)));
	}

	// ---------------------------------------------------------------- the device, read back through the app's models

	private boolean deviceAutoStandby() {
		// Reads the device's auto standby state: the listener is added, the looper runs 100 ms so
		// answers already queued reach it and are cleared, then a fresh get is sent and the first
		// value after it is returned. The list is copy-on-write because callbacks and the await
		// condition both touch it.
		List<Boolean> seen = new CopyOnWriteArrayList<Boolean>();
		AutoStandby.Listener l = new AutoStandby.Listener() {
			public void updateAutoStandbyEnable(boolean enabled) { seen.add(enabled); }
			public void updateAutoStandbyAvailable(boolean available) { }
		};
		mServices.autoStandby().addListener(l);
		AppLauncher.runLooper(100);
		seen.clear();
		mServices.autoStandby().getAutoStandby();
		await("auto standby read", () -> !seen.isEmpty());
		mServices.autoStandby().removeListener(l);
		AppLauncher.runLooper(200); // the page's own copy of the answer lands too
		return seen.get(0);
	}

	/**
	 * Same read pattern for the LED on/off state; LEDControl.Listener is used as a lambda, so it
	 * has a single method to implement.
	 */
	private boolean deviceLed() {
		List<Boolean> seen = new CopyOnWriteArrayList<Boolean>();
		LEDControl.Listener l = enabled -> seen.add(enabled);
		mServices.ledControl().addListener(l);
		AppLauncher.runLooper(100);
		seen.clear();
		mServices.ledControl().getLEDControlOnOff();
		await("LED read", () -> !seen.isEmpty());
		mServices.ledControl().removeListener(l);
		AppLauncher.runLooper(200); // the page's own copy of the answer lands too
		return seen.get(0);
	}

	/**
	 * Same read pattern for jack 0; answers for other jack indices are dropped, and the result is
	 * the pair {configuration, boost}.
	 */
	private Object[] deviceJack() {
		List<Object[]> seen = new CopyOnWriteArrayList<Object[]>();
		JackSelectorControl.Listener l = (index, conf, boost) -> {
			if (index == 0) {
				seen.add(new Object[] {conf, boost});
			}
		};
		mServices.jackSelectorControl().addListener(l);
		AppLauncher.runLooper(100);
		seen.clear();
		mServices.jackSelectorControl().getJackSelectorConfiguration(0);
		await("jack read", () -> !seen.isEmpty());
		mServices.jackSelectorControl().removeListener(l);
		AppLauncher.runLooper(200); // the page's own copy of the answer lands too
		return seen.get(0);
	}

	// ---------------------------------------------------------------- the user's moves and looking

	/** A finger on the bar's thumb, moved to the given step. */
	static void drag(SeekBar bar, int progress) {
		// The finger starts at the thumb's current center and ends where the step sits on the
		// track, e.g. left padding 16, track width 400 and max 4 put step 2 at 16 + 400 * 2 / 4 =
		// 216.
		int left = bar.getPaddingLeft();
		int width = bar.getWidth() - left - bar.getPaddingRight();
		float fromX = left + bar.getThumb().getBounds().centerX() - bar.getThumbOffset();
		float toX = left + width * progress / (float) bar.getMax();
		float y = bar.getHeight() / 2f;
		touch(bar, MotionEvent.ACTION_DOWN, fromX, y);
		// Ten moves walk the finger from start to end in equal steps between the down and the up.
		for (int i = 1; i <= 10; i++) {
			touch(bar, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y);
		}
		touch(bar, MotionEvent.ACTION_UP, toX, y);
		// Runs the looper so listeners and the value label update before the caller reads them.
		AppLauncher.runLooper(200);
	}

	private static void touch(View view, int action, float x, float y) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		long now = SystemClock.uptimeMillis();
		// raw (screen) coordinates, which the thumb's hit test reads, and view coordinates
		MotionEvent event = MotionEvent.obtain(now, now, action, location[0] + x, location[1] + y, 0);
		event.offsetLocation(-location[0], -location[1]);
		view.dispatchTouchEvent(event);
		// The event came from MotionEvent.obtain, so it is recycled once dispatched.
		event.recycle();
	}

	/** The main screen's feature button under a shown name (item_name_N labels item_button_N). */
	static View featureButton(View root, String name) {
		// Hidden subtrees are skipped entirely, so a matching label inside a hidden group is never
		// returned.
		if (!root.isShown()) {
			return null;
		}
		// A match needs the exact text and a view id; labels without the item_name_ prefix fall
		// through to the search of children below.
		if (root instanceof TextView && name.contentEquals(((TextView) root).getText()) && root.getId() != View.NO_ID) {
			String label = root.getResources().getResourceEntryName(root.getId());
			if (label.startsWith("item_name_")) {
				// The button id comes from the label's entry name with name replaced by button,
				// and is looked up under the label's parent.
				int button = root.getResources().getIdentifier(label.replace("name", "button"), "id",
						root.getContext().getPackageName());
				return ((View) root.getParent()).findViewById(button);
			}
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = featureButton(group.getChildAt(i), name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the fragment only once its dialog exists and is showing, so a caller's await waits
	 * through its creation.
	 */
	private DialogFragment dialog(String tag) {
		Fragment f = mScreen.getSupportFragmentManager().findFragmentByTag(tag);
		return f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
				&& ((DialogFragment) f).getDialog().isShowing() ? (DialogFragment) f : null;
	}

	private View view(int id) {
		View found = find(mScreen.getWindow().getDecorView(), id);
		if (found == null) {
			throw new AssertionError("no view " + mScreen.getResources().getResourceEntryName(id));
		}
		return found;
	}

	/**
	 * True when a shown view has that id.
	 */
	private boolean shown(int id) {
		return find(mScreen.getWindow().getDecorView(), id) != null;
	}

	static View find(View root, int id) {
		return AppLauncher.findShown(root, id);
	}

	/**
	 * Waits up to 40 seconds, twice the limit the mic screen tests use.
	 */
	static <T> T await(String what, Callable<T> condition) {
		return AppLauncher.await(what, 40000, condition);
	}
}
