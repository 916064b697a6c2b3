/*
 * Opens the CrystalVoice settings screen with the shared phone screen setup and turns voice focus
 * on. It drags the angle slider with synthetic touch events and checks the angle label. It then
 * asks the device for its settings and waits until the device reports the slider's value.
 */
package com.fennolor.central.x7.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.fennolor.central.x7.AppLauncher;
import com.fennolor.central.x7.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrystalVoiceAngleTest extends MicPhoneScreen {

	@Test
	public void voiceFocusAngleLabelFollowsTheSliderAndTheDeviceGetsTheAngle() {
		Activity screen = openSettings();
		CheckBox enable = (CheckBox) view(screen, R.id.voiceFocusEnable);
		// The click toggles, so it is only made when voice focus is off.
		if (!enable.isChecked()) {
			enable.performClick();
		}
		SeekBar angle = (SeekBar) view(screen, R.id.voiceFocusAngle);
		await("slider enabled", angle::isEnabled);
		// The target lies at least 40 steps from where the slider starts: 79 goes to 120, and 80
		// goes to 40.
		int target = angle.getProgress() < 80 ? 120 : 40;
		drag(angle, target);
		int moved = angle.getProgress();
		// A touch drag lands near, not exactly on, the target, so up to 8 steps either way are
		// accepted.
		assertTrue("moved to " + moved, Math.abs(moved - target) <= 8);
		// The label shows the progress plus 20 in degrees, so a progress of 100 reads 120°.
		assertEquals((moved + 20) + "°", text(screen, R.id.voiceFocusAngleValue));

		// Listening starts before the request, so the device's reply cannot arrive unseen.
		List<Object> fromDevice = listen("updateVoiceFocusAngle");
		mServices.crystalVoice().getCrystalVoiceSettings();
		// The device reports the slider's progress value, not the angle shown in the label.
		await("device angle", () -> fromDevice.contains(moved));
	}

	/** A finger put on the slider's thumb and moved to the given progress. */
	private static void drag(SeekBar bar, int progress) {
		float y = bar.getHeight() / 2f;
		// The drag starts on the thumb's centre, so the seek bar takes it as a thumb drag.
		float fromX = bar.getPaddingLeft() + bar.getThumb().getBounds().centerX() - bar.getThumbOffset();
		// The end point is the padded track width scaled by progress over max. With width 400,
		// padding 16 on each side, max 160 and progress 120, it is 16 + 368 × 0.75 = 292.
		float toX = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
		touch(bar, MotionEvent.ACTION_DOWN, fromX, y);
		// Ten moves between down and up give the seek bar a drag rather than a jump.
		for (int i = 1; i <= 10; i++) {
			touch(bar, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y);
		}
		touch(bar, MotionEvent.ACTION_UP, toX, y);
		// The looper runs after the drag, so the progress and label are read once the drag's work
		// has run.
		AppLauncher.runLooper(200);
	}

	private static void touch(View view, int action, float x, float y) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		long now = SystemClock.uptimeMillis();
		// The event is made at screen coordinates and then shifted back. getX is then view-local,
		// as dispatchTouchEvent expects, while getRawX keeps the screen position.
		MotionEvent event = MotionEvent.obtain(now, now, action, location[0] + x, location[1] + y, 0);
		event.offsetLocation(-location[0], -location[1]);
		view.dispatchTouchEvent(event);
		// Recycling returns the event to MotionEvent's pool once it has been dispatched.
		event.recycle();
	}
}
