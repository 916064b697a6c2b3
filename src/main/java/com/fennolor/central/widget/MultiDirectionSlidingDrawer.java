/*
 * Adds no behaviour: both constructors pass straight to SlidingDrawer, so opening, closing,
 * animation and the handle and content lookup are the platform's. The deprecation warning is
 * suppressed because SlidingDrawer itself is deprecated.
 */
package com.fennolor.central.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/**
 * The master-volume drawer of the phone main screen. The platform's SlidingDrawer does the work
 * (its layout needs android:handle and android:content); its nested OnDrawerOpenListener,
 * OnDrawerCloseListener and OnDrawerScrollListener are the ones the callers name through this
 * class.
 */
@SuppressWarnings("deprecation")
public class MultiDirectionSlidingDrawer extends SlidingDrawer {

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
