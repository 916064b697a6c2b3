/*
 * Subclasses still implement onProgressChanged and onStopTrackingTouch. This class only sets
 * process at the start of each touch, so process keeps the latest result until the next touch
 * begins.
 */
package com.fennolor.central.widget;

import android.widget.SeekBar;

/**
 * A seek bar listener that knows whether the touch which started tracking landed on the thumb of
 * a ThumbSeekBar. The screens act on user moves only while process is true and otherwise put the
 * bar back to its last accepted value.
 */
public abstract class OnThumbSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

	protected boolean process = false;

	/**
	 * Decides process from the bar's own thumb-hit test; a plain SeekBar is always processed.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		process = !(seekBar instanceof ThumbSeekBar) || ((ThumbSeekBar) seekBar).getProcessSeekbar();
	}
}
