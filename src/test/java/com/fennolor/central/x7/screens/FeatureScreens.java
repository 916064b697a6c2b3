/*
 * Shared helpers for the feature screen tests. The constructor sets the screen size and pairs a
 * simulated Bluetooth audio device. phone or tablet then opens a feature the way a user reaches
 * it, and static helpers find views, drag a finger and read device state back. Every wait goes
 * through await, so views, pages and device answers share one limit. readBack adds a
 * HardwareControl listener, sends three queries and waits for all three answers, so tests can
 * check what the device holds rather than only what the screen shows.
 */
package com.fennolor.central.x7.screens;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennolor.central.x7.AppLauncher;
import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.device.HardwareControl;
import com.fennolor.lib.utility.CtUtilityIntent;
import com.fennolor.standin.SimulatedAudioDevice;
import com.fennolor.standin.StandInHost;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;

/**
 * Opens one of the feature screens below as a user reaches it, with the device stand-in: on a
 * phone the main screen's item, on a tablet the main screen started on the feature's page.
 */
final class FeatureScreens {
	/**
	 * Start-page masks, put into the tablet's start intent as the start-page extra; each is a
	 * single bit.
	 */
	static final int SCOUT_MODE = 4, CINEMATIC = 64, MIXER = 128, BATTERY = 256, REMOTE = 512;

	/**
	 * Kept per instance so phone, tablet and the tests call launch and then follow on the same
	 * launcher.
	 */
	final AppLauncher launcher = new AppLauncher(null);
	final SimulatedAudioDevice device;

	/** extraButtons: hardware buttons the device has besides the stand-in's own (bit n-1 for button n). */
	FeatureScreens(String screenSize, int extraButtons) {
		AppLauncher.screen(screenSize);
		device = StandInHost.install().pairBluetoothDevice();
		// For example, 0x2 adds button 2, 0x7F << 9 (bits 9 to 15) adds buttons 10 to 16, and 0
		// adds none.
		device.addButtons(extraButtons);
	}

	/** Phone: the main screen, then a tap on the feature's item. */
	FragmentActivity phone(String item, Class<? extends Activity> screen) {
		Activity main = launcher.launch(null, 15000, com.fennolor.central.x7.mobile.DeviceMainActivity.class);
		// featureButton returns null until the item is shown, so await keeps looking until the
		// main screen has laid the item out.
		await(item + " item", () -> featureButton(main.getWindow().getDecorView(), item)).performClick();
		Activity opened = launcher.follow(10000, screen);
		// If the tap opened some other screen, the error names that screen instead of failing
		// later on the cast.
		if (!screen.isInstance(opened)) {
			throw new AssertionError("reached " + opened.getClass().getName());
		}
		return (FragmentActivity) opened;
	}

	/** Tablet: the main screen started on the feature's page; returns the page in the right pane. */
	<T extends Fragment> T tablet(int mask, Class<T> page) {
		// The extra's key is made app-specific through CtUtilityIntent, and the mask goes under
		// that key.
		Intent start = new Intent().putExtra(CtUtilityIntent.getAppSpecificIntent(RuntimeEnvironment.getApplication(),
				"com.fennolor.central.EXTRA_START_PAGE"), mask);
		FragmentActivity main = (FragmentActivity) launcher.launch(start, 15000,
				com.fennolor.central.x7.tablet.DeviceMainActivity.class);
		return await(page.getSimpleName(), () -> {
			for (Fragment f : main.getSupportFragmentManager().getFragments()) {
				// Only a resumed page that already has a view counts. Returning null keeps await
				// polling while the page is still being set up.
				if (page.isInstance(f) && f.isResumed() && f.getView() != null) {
					return page.cast(f);
				}
			}
			return null;
		});
	}

	/** What the device holds, read back through the app's own queries: [button states, level, mute]. */
	static Object[] readBack(byte index, byte channel) {
		HardwareControl hardware = AppServices.instance().deviceServices().hardwareControl();
		List<Object> seen = new CopyOnWriteArrayList<Object>();
		// Slots: 0 holds the button bits as a Long, 1 the level as an Integer, 2 the mute as a
		// Boolean; each stays null until its answer comes.
		Object[] state = new Object[3];
		HardwareControl.Listener listener = new HardwareControl.Listener() {
			// Button state is not tied to an audio index, so any update fills slot 0.
			public void updateButtonState(long buttonState) { state[0] = buttonState; }
			// Level and mute updates for other audio indexes are ignored; only the index is
			// matched here.
			public void updateAudioLevel(byte i, short value, byte c) { if (i == index) state[1] = (int) value; }
			public void updateAudioMute(byte i, boolean mute) { if (i == index) state[2] = mute; }
			public void hardwareSubFeatureSupportReady() { }
		};
		// The listener goes on before the three queries, so no answer can arrive before it is
		// heard.
		hardware.addListener(listener);
		hardware.getButtonState();
		hardware.getAudioLevel(index, channel);
		hardware.getAudioMute(index);
		// All three slots must fill before the listener is removed and the array returned; a query
		// that never gets an answer makes this wait fail.
		await("device state", () -> state[0] != null && state[1] != null && state[2] != null);
		hardware.removeListener(listener);
		return state;
	}

	static View view(View root, int id) {
		// The id's resource entry name labels the wait, so a failure says which view never showed.
		return await(root.getResources().getResourceEntryName(id), () -> find(root, id));
	}

	static View find(View root, int id) {
		return AppLauncher.findShown(root, id);
	}

	/** The main screen's feature button under a shown name (item_name_N labels item_button_N). */
	static View featureButton(View root, String name) {
		// A hidden view and everything under it is skipped, so a matching label on a hidden page
		// is never returned.
		if (!root.isShown()) {
			return null;
		}
		if (root instanceof TextView && name.contentEquals(((TextView) root).getText()) && root.getId() != View.NO_ID) {
			String label = root.getResources().getResourceEntryName(root.getId());
			if (label.startsWith("item_name_")) {
				// A label with the entry name item_name_3 maps to item_button_3, which is looked
				// up under the label's parent.
				return ((View) root.getParent()).findViewById(root.getResources().getIdentifier(
						label.replace("name", "button"), "id", root.getContext().getPackageName()));
			}
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = featureButton(((ViewGroup) root).getChildAt(i), name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A finger put down at (fromX, fromY), moved to (toX, toY) and lifted. */
	static void drag(View view, float fromX, float fromY, float toX, float toY) {
		touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
		for (int i = 1; i <= 5; i++) {
			// The finger moves in five equal steps; dragging x from 100 to 200 passes through 120,
			// 140, 160, 180 and 200.
			touch(view, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, fromY + (toY - fromY) * i / 5);
		}
		touch(view, MotionEvent.ACTION_UP, toX, toY);
		// The looper runs after the lift, so work the gesture posted is done before the caller
		// checks the result.
		AppLauncher.runLooper(300);
	}

	/** A touch at (x, y) in the view, whose raw (screen) point is where the view is shown. */
	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		int[] at = new int[2];
		// x and y are relative to the view, and the raw point adds the view's screen offset: (10,
		// 5) in a view placed at (40, 100) is raw (50, 105).
		view.getLocationOnScreen(at);
		MotionEvent event = MotionEvent.obtain(now, now, action, x + at[0], y + at[1], 0);
		// obtain set both points to the raw position; setLocation moves the local point back to
		// (x, y) and leaves the raw point unchanged.
		event.setLocation(x, y);
		view.dispatchTouchEvent(event);
		// The event is recycled after dispatch because obtain takes it from MotionEvent's pool.
		event.recycle();
	}

	static <T> T await(String what, Callable<T> condition) {
		return AppLauncher.await(what, 20000, condition);
	}
}
