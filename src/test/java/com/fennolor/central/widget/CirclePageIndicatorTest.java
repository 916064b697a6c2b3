/*
 * Checks a CirclePageIndicator bound to a five-page ViewPager. The indicator must pass page
 * selections on to its own listener and draw one dot per page. The current dot must be in another
 * colour, and the dots must be spaced into groups. DotCanvas records drawCircle calls instead of
 * drawing, so the test can read each dot's x and paint colour in call order. The pager and
 * indicator are shown at fixed sizes first, so the page change and the drawing happen on laid-out
 * views.
 */
package com.fennolor.central.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CirclePageIndicatorTest {

	/** Keeps the dots drawn: x and colour of each. */
	static class DotCanvas extends Canvas {
		/**
		 * Entries are added per drawCircle call, so index i is the i-th dot drawn.
		 */
		final List<Float> xs = new ArrayList<Float>();
		final List<Integer> colours = new ArrayList<Integer>();

		@Override
		public void drawCircle(float cx, float cy, float radius, Paint paint) {
			xs.add(cx);
			colours.add(paint.getColor());
		}
	}

	@Test
	public void indicatorFollowsThePagerAndGroupsItsDots() {
		Context context = RuntimeEnvironment.getApplication();
		ViewPager pager = new ViewPager(context);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return 5;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = new View(container.getContext());
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		CirclePageIndicator indicator = new CirclePageIndicator(context);
		final List<Integer> selected = new ArrayList<Integer>();
		// The listener is set after setViewPager, and the indicator is expected to forward the
		// pager's selections to it.
		indicator.setViewPager(pager);
		indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selected.add(position);
			}
		});
		FrameLayout root = new FrameLayout(context);
		root.addView(pager, new FrameLayout.LayoutParams(300, 300));
		root.addView(indicator, new FrameLayout.LayoutParams(300, 20));
		WidgetTestSupport.show(root, 300, 320);

		// Passing false skips the smooth scroll, so the selection is reported without running the
		// looper.
		pager.setCurrentItem(3, false);
		assertEquals("[3]", selected.toString());

		// With grouping 3, dots 0 to 2 form one group and dots 3 to 4 the next, so the gap before
		// dot 3 must be wider than the spacing inside the first group.
		indicator.setGrouping(3);
		DotCanvas canvas = new DotCanvas();
		indicator.draw(canvas);
		assertEquals(5, canvas.xs.size());
		// Dot 3 is the selected page, so every other dot must be drawn in a different colour.
		int current = canvas.colours.get(3);
		for (int i = 0; i < 5; i++) {
			if (i != 3) {
				assertNotEquals(current, (int) canvas.colours.get(i));
			}
		}
		float inGroup = canvas.xs.get(1) - canvas.xs.get(0);
		// The 0.01 tolerance allows for float rounding between the two in-group spacings.
		assertEquals(inGroup, canvas.xs.get(2) - canvas.xs.get(1), 0.01f);
		assertTrue(canvas.xs.get(3) - canvas.xs.get(2) > inGroup);
	}
}
