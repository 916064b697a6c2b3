/*
 * Checks that one click on the drawer's handle opens the closed drawer and a second click closes
 * it. The scroll, open and close listeners must fire in that order. InflatedDrawer builds the
 * drawer the way inflation would: attributes name the handle and content ids, the two children are
 * added, then onFinishInflate runs. Each click is followed by two seconds of looper time, so the
 * movement can finish before isOpened is read.
 */
package com.fennolor.central.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultiDirectionSlidingDrawerTest {

	/** Built as a layout would build it: children first, then onFinishInflate. */
	static class InflatedDrawer extends MultiDirectionSlidingDrawer {
		InflatedDrawer(Context context, AttributeSet attrs) {
			super(context, attrs);
			Button handle = new Button(context);
			// These ids match the handle and content attributes built in the test, and that is how
			// the drawer is expected to find its two children.
			handle.setId(android.R.id.button1);
			FrameLayout content = new FrameLayout(context);
			content.setId(android.R.id.button2);
			addView(handle);
			addView(content);
			// Called by hand because the drawer is created in code, not inflated from a layout.
			onFinishInflate();
		}
	}

	@Test
	public void handleClickOpensAndClosesTheDrawerAndCallsItsListeners() {
		Context context = RuntimeEnvironment.getApplication();
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.handle, "@android:id/button1")
				.addAttribute(android.R.attr.content, "@android:id/button2")
				.build();
		final MultiDirectionSlidingDrawer drawer = WidgetTestSupport.show(new InflatedDrawer(context, attrs), 300, 600);
		final List<String> calls = new ArrayList<String>();
		drawer.setOnDrawerOpenListener(new MultiDirectionSlidingDrawer.OnDrawerOpenListener() {
			public void onDrawerOpened() {
				calls.add("opened");
			}
		});
		drawer.setOnDrawerCloseListener(new MultiDirectionSlidingDrawer.OnDrawerCloseListener() {
			public void onDrawerClosed() {
				calls.add("closed");
			}
		});
		drawer.setOnDrawerScrollListener(new MultiDirectionSlidingDrawer.OnDrawerScrollListener() {
			public void onScrollStarted() {
				calls.add("scroll");
			}

			public void onScrollEnded() {
				calls.add("end");
			}
		});
		assertFalse(drawer.isOpened());

		drawer.getHandle().performClick();
		// Two seconds of looper time let the opening run to its end before the state is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(drawer.isOpened());

		drawer.getHandle().performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(drawer.isOpened());
		// Each click gives a scroll start and a scroll end before the opened or closed callback.
		assertEquals("[scroll, end, opened, scroll, end, closed]", calls.toString());
	}
}
