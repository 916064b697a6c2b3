/*
 * Takes the app to a speaker feature screen on a phone or tablet layout and gives the tests in
 * this package touch and text-lookup helpers. The constructor must run first. It sets the screen
 * kind, pairs the device through StandInHost and launches the main activity, and every other
 * method reads that activity instance. openOnPhone taps a row's button and follows the activity it
 * starts, while openOnTablet clicks a row of the main screen's feature list. Both first poll the
 * view tree with awaitText until the feature's label is shown. dragThumb and touch build real
 * MotionEvent sequences, so a bar reacts as it does to a finger.
 */
package com.fennolor.central.x7.spk;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolor.central.x7.AppLauncher;
import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.standin.StandInHost;

/**
 * The way to the speaker screens as a user takes it: the app started with the stand-in device
 * on a phone or a tablet, then the feature picked on the device main screen.
 */
final class SpkScreens {
	/**
	 * Kept as a field because openOnPhone asks this same launcher to follow the activity that a
	 * tapped button starts.
	 */
	final AppLauncher launcher = new AppLauncher(null);
	final Activity main;

	SpkScreens(boolean tablet) {
		// The screen kind and the paired device are both set up before the launch, so the main
		// activity starts with them in place.
		AppLauncher.screen(tablet ? AppLauncher.TABLET : AppLauncher.PHONE);
		StandInHost.install().pairBluetoothDevice();
		Class<?> mainClass = tablet ? com.fennolor.central.x7.tablet.DeviceMainActivity.class
				: com.fennolor.central.x7.mobile.DeviceMainActivity.class;
		main = launcher.launch(null, 15000, mainClass);
		// Running the looper lets the launched screen work through its queued messages before any
		// test looks at it.
		AppLauncher.runLooper(2500);
	}

	DeviceServices device() {
		return AppServices.instance().deviceServices();
	}

	/** Phone: taps the feature's button on the main screen and returns the screen it opens. */
	Activity openOnPhone(String feature, Class<? extends Activity> screen) {
		TextView name = awaitText(feature);
		// The button's id comes from the label's resource entry name: an entry item_name_X becomes
		// item_button_X. It is looked up only inside the label's parent, so the button taken
		// belongs to the same row.
		String idName = main.getResources().getResourceEntryName(name.getId()).replace("item_name_", "item_button_");
		View button = ((View) name.getParent()).findViewById(main.getResources().getIdentifier(idName, "id", main.getPackageName()));
		button.performClick();
		// The tapped button starts a new activity, which follow returns; the looper then runs so
		// that screen settles before the caller uses it.
		Activity opened = launcher.follow(10000, screen);
		AppLauncher.runLooper(1500);
		return opened;
	}

	/** Tablet: picks the feature in the left menu; its page shows on the right of the main screen. */
	void openOnTablet(String feature) {
		awaitText(feature);
		ListView list = (ListView) main.findViewById(R.id.list_main_feature);
		// Only rows laid out at this moment are children, so child index i is offset by the first
		// visible position to give the adapter position. A feature scrolled out of view is not
		// found, and the test fails listing the visible texts.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (feature.equals(((TextView) row.findViewById(R.id.item_name)).getText().toString())) {
				list.performItemClick(row, list.getFirstVisiblePosition() + i, row.getId());
				AppLauncher.runLooper(2500);
				return;
			}
		}
		throw new AssertionError(feature + " not in " + AppLauncher.visibleTexts(list));
	}

	/** A finger that goes down on the bar's thumb and moves it by dx pixels. */
	static void dragThumb(SeekBar bar, float dx) {
		// Thumb bounds are relative to the padded track, so the left padding is added and the
		// thumb offset subtracted to get the thumb's centre in the bar's own coordinates.
		float x = bar.getThumb().getBounds().centerX() + bar.getPaddingLeft() - bar.getThumbOffset();
		float y = bar.getHeight() / 2f;
		touch(bar, MotionEvent.ACTION_DOWN, x, y);
		// Twenty moves of dx/20 each make the bar see a drag rather than a jump; for example, dx
		// 120 moves 6 px per step, and the UP then lands on x + 120.
		for (int i = 1; i <= 20; i++) {
			touch(bar, MotionEvent.ACTION_MOVE, x + dx * i / 20, y);
		}
		touch(bar, MotionEvent.ACTION_UP, x + dx, y);
		AppLauncher.runLooper(100);
	}

	private static void touch(View view, int action, float x, float y) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		long now = SystemClock.uptimeMillis();
		// The event is created at the screen point and shifted back by the view's screen location,
		// so its x and y are relative to the view when dispatched. recycle hands it back to the
		// pool, so it must not be touched afterwards.
		MotionEvent event = MotionEvent.obtain(now, now, action, location[0] + x, location[1] + y, 0);
		event.offsetLocation(-location[0], -location[1]);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Waits until the device's features show on the main screen. */
	private TextView awaitText(String text) {
		// Polls in 200 ms rounds of looper time until the text is shown or 20 s of wall-clock time
		// have passed, then fails listing every visible text.
		long end = System.currentTimeMillis() + 20000;
		TextView found;
		while ((found = findText(main.getWindow().getDecorView(), text)) == null && System.currentTimeMillis() < end) {
			AppLauncher.runLooper(200);
		}
		if (found == null) {
			throw new AssertionError(text + " not in " + AppLauncher.visibleTexts(main.getWindow().getDecorView()));
		}
		return found;
	}

	static TextView findText(View view, String text) {
		// Depth-first search in child order, where the first match wins. The whole text must be
		// equal, and isShown excludes a view hidden itself or through any ancestor. Returns null
		// when nothing matches.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
