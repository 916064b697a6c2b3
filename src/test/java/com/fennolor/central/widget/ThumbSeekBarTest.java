/*
 * Checks seek bars that follow a drag only when it begins on their thumb. Each listener acts like
 * a screen: process, a field of the base listener, decides whether a user move counts, and any
 * other user move is undone by setting the last accepted progress back. The horizontal test drags
 * once far from the thumb and once from it. The vertical test drags the thumb to the top, then
 * drags near the bottom.
 */
package com.fennolor.central.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThumbSeekBarTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** Like the screens: a user move counts only while process is set, else the bar snaps back. */
	static class ScreenListener extends OnThumbSeekBarChangeListener {
		/**
		 * The last progress a user move was allowed to set; it starts equal to the bar's initial
		 * 50.
		 */
		int accepted = 50;
		int starts = 0;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Writing back accepted calls this method again with fromUser false, so that second
			// call falls through both branches.
			if (fromUser && process) {
				accepted = progress;
			} else if (fromUser) {
				seekBar.setProgress(accepted);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Calls super so the base listener's handling still runs. starts counts only the
			// touches that reach this method.
			super.onStartTrackingTouch(seekBar);
			starts++;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	@Test
	public void thumbSeekBar_movesOnlyWhenTheTouchStartsOnTheThumb() {
		ThumbSeekBar bar = new ThumbSeekBar(context);
		bar.setMax(100);
		bar.setProgress(50);
		ScreenListener listener = new ScreenListener();
		bar.setOnThumbSeekBarChangeListener(listener);
		WidgetTestSupport.show(bar, 1000, 60);
		// Read after show, when the bar is laid out and the thumb bounds hold its position at the
		// middle.
		float thumbX = bar.thumb.getBounds().centerX();

		// 950 to 990 is far from the thumb at the middle of the 1000-pixel bar, so no tracking
		// starts and the progress stays at 50.
		WidgetTestSupport.drag(bar, 950, 30, 990, 30);
		assertEquals(50, bar.getProgress());
		assertEquals(0, listener.starts);

		WidgetTestSupport.drag(bar, thumbX, 30, thumbX + 200, 30);
		assertEquals(1, listener.starts);
		// A 200-pixel drag on a bar about 1000 pixels wide moves about 20 of 100 steps up from 50.
		// The bound of 65 leaves room for the bar's padding.
		assertTrue("progress " + bar.getProgress(), bar.getProgress() > 65);
		// These two are equal only if every move passed the listener's process check.
		assertEquals(bar.getProgress(), listener.accepted);
	}

	@Test
	public void verticalSeekBar_dragSetsProgressAndReportsStartChangedStop() {
		final List<String> calls = new ArrayList<String>();
		VerticalThumbSeekBar bar = new VerticalThumbSeekBar(context);
		bar.setMax(100);
		bar.setProgress(50);
		bar.setOnSeekBarChangeListener(new OnVerticalThumbSeekBarChangeListener() {
			@Override
			public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && !process) {
					// Undoes the move by restoring currentProgress, the last progress this
					// listener accepted.
					seekBar.setProgress(((VerticalThumbSeekBar) seekBar).currentProgress);
					calls.add("undone");
				} else {
					((VerticalThumbSeekBar) seekBar).currentProgress = progress;
					// fromUser is checked first, so calls.get runs only for user moves, which come
					// after start was added. The test adds one "changed" per run of moves.
					if (fromUser && !calls.get(calls.size() - 1).equals("changed")) {
						calls.add("changed");
					}
				}
			}

			@Override
			public void onStartTrackingTouch(VerticalSeekBar seekBar) {
				super.onStartTrackingTouch(seekBar);
				calls.add("start");
			}

			@Override
			public void onStopTrackingTouch(VerticalSeekBar seekBar) {
				calls.add("stop");
			}
		});
		// Sets the field the listener restores from, so it matches the bar's initial progress.
		bar.currentProgress = 50;
		WidgetTestSupport.show(bar, 60, 424);
		float thumbY = bar.thumb.getBounds().centerY();
		// Progress 50 of 100 puts the thumb at half of the 424-pixel height, 212, within 2 pixels.
		assertEquals(212f, thumbY, 2f);

		// Dragging from the thumb to y 0 gives the maximum, so this bar grows upward.
		WidgetTestSupport.drag(bar, 30, thumbY, 30, 0);
		assertEquals(100, bar.getProgress());
		assertEquals("[start, changed, stop]", calls.toString());

		// Thumb now at the top: a touch at the bottom is away from it and changes nothing.
		calls.clear();
		// Tracking still starts, but each move arrives without process and is undone, so the
		// progress stays at 100.
		WidgetTestSupport.drag(bar, 30, 420, 30, 410);
		assertEquals(100, bar.getProgress());
		assertEquals("start", calls.get(0));
		assertTrue(calls.toString(), calls.contains("undone") && !calls.contains("changed"));
	}
}
