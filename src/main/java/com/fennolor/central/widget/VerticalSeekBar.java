/*
 * Adapts the hook methods of AbsVerticalSeekBar to a listener interface that reports this
 * VerticalSeekBar as the source. Progress refreshes and the start and end of touch tracking are
 * forwarded to a single stored listener, and only when one is set. It also holds an extended
 * amount, which is only stored and returned here.
 */
package com.fennolor.central.widget;

import android.content.Context;
import android.util.AttributeSet;

public class VerticalSeekBar extends AbsVerticalSeekBar {

	private int mVerticalExtendedAmount = 0;
	private OnSeekBarChangeListener mOnSeekBarChangeListener;
	
	public VerticalSeekBar(Context context) {
        this(context, null);
    }

    /**
     * Falls back to the platform seekBarStyle attribute, so the bar is themed like a standard
     * SeekBar.
     */
    public VerticalSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    void onProgressRefresh(float scale, boolean fromUser) {
        // The base refresh runs first, so getProgress() already holds the new value when the
        // listener is told; the listener gets that int, not the scale.
        super.onProgressRefresh(scale, fromUser);

        if (mOnSeekBarChangeListener != null) {
        	mOnSeekBarChangeListener.onProgressChanged(this, getProgress(), fromUser);
        }
    }

    /**
     * Holds one listener only: a new call replaces the old one, and null stops all callbacks.
     */
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
    	mOnSeekBarChangeListener = l;
    }
    
    public interface OnSeekBarChangeListener {
        void onProgressChanged(VerticalSeekBar verticalSeekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(VerticalSeekBar verticalSeekBar);

        void onStopTrackingTouch(VerticalSeekBar verticalSeekBar);
    }
    
    @Override
    void onStartTrackingTouch() {
    	if (mOnSeekBarChangeListener != null) {
        	mOnSeekBarChangeListener.onStartTrackingTouch(this);
        }
    }

    @Override
    void onStopTrackingTouch() {
    	if (mOnSeekBarChangeListener != null) {
        	mOnSeekBarChangeListener.onStopTrackingTouch(this);
        }
    }
    
    public void setVerticalExtendedAmount(int exAmount) {
    	mVerticalExtendedAmount = exAmount;
    }
    
    public int getVerticalExtendedAmount() {
    	return mVerticalExtendedAmount;
    }
}
