/*
 * Reads the bar's thumb, slider offset and touch-point fields directly. It writes the computed
 * grab zone back into the bar's own hitRect before testing the recorded touch point against it.
 */
package com.fennolor.central.widget;

import android.graphics.Rect;

/**
 * The vertical counterpart of OnThumbSeekBarChangeListener. A VerticalThumbSeekBar lets every
 * touch through and only records where it landed, so the thumb-hit test is made here when
 * tracking starts: process is true when the touch was on the thumb (widened into a grab zone).
 */
public abstract class OnVerticalThumbSeekBarChangeListener implements VerticalSeekBar.OnSeekBarChangeListener {

	protected boolean process = false;

	@Override
	public void onStartTrackingTouch(VerticalSeekBar seekBar) {
		if (!(seekBar instanceof VerticalThumbSeekBar)) {
			process = true;
			return;
		}
		VerticalThumbSeekBar bar = (VerticalThumbSeekBar) seekBar;
		int max = bar.getMax();
		// With no steps or no thumb there is nothing to grab, so the touch is not processed.
		if (max <= 0 || bar.thumb == null) {
			process = false;
			return;
		}
		// Same grab zone as ThumbSeekBar, turned upright: three steps (at least 100 px) along
		// the bar and 60 px across it.
		int padding = Math.max(bar.getHeight() / max * 3, 100);
		// The thumb's bounds are shifted by sliderX and sliderY before the test. Example: height
		// 300 and max 10 give 300 / 10 × 3 = 90 (integer division), which is raised to 100 px.
		final Rect copyBound = bar.thumb.copyBounds();
		bar.hitRect.set(bar.sliderX + copyBound.left - 60, bar.sliderY + copyBound.top - padding,
				bar.sliderX + copyBound.right + 60, bar.sliderY + copyBound.bottom + padding);
		process = bar.hitRect.contains(bar.scrollX, bar.scrollY);
	}
}
