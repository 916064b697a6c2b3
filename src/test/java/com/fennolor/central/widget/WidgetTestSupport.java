/*
 * Gives the widget tests a real window. show attaches the view to a fresh activity at the given
 * size and idles the main looper so layout has run. touch and drag deliver MotionEvents in the
 * view's own coordinates. drag sends a down, twenty evenly spaced moves and an up, so a widget
 * sees one continuous gesture.
 */
package com.fennolor.central.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.robolectric.Robolectric;

/** Puts a view on screen at a fixed size and sends it touches given in its own coordinates. */
final class WidgetTestSupport {

	private WidgetTestSupport() {
	}

	static <T extends View> T show(T view, int width, int height) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		root.addView(view, new FrameLayout.LayoutParams(width, height));
		activity.setContentView(root);
		// Idling runs the pending layout pass, so sizes and thumb bounds are set when show
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	static void touch(View view, int action, float x, float y) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		long now = SystemClock.uptimeMillis();
		// The event is built at the screen position, then shifted back by the view's screen
		// location. This leaves getX and getY in view coordinates while the raw position stays on
		// screen.
		MotionEvent event = MotionEvent.obtain(now, now, action, location[0] + x, location[1] + y, 0);
		event.offsetLocation(-location[0], -location[1]);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A finger that goes down at (x, fromY or fromX), moves in small steps and lifts. */
	static void drag(View view, float fromX, float fromY, float toX, float toY) {
		touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
		int steps = 20;
		for (int i = 1; i <= steps; i++) {
			// With 20 steps, a drag from y 212 to 0 moves about 10.6 pixels per event.
			touch(view, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / steps, fromY + (toY - fromY) * i / steps);
		}
		touch(view, MotionEvent.ACTION_UP, toX, toY);
	}
}
