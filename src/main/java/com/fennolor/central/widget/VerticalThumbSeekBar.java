package com.fennolor.central.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.fennolor.central.x7.R;

public class VerticalThumbSeekBar extends VerticalSeekBar {
	
	//Thumb
	protected Drawable thumb;
	protected Rect hitRect = new Rect();
	protected int sliderX = 0, sliderY = 0;
	protected int scrollX = 0, scrollY = 0;
	public int currentProgress = 0;

	/**
	 * A bar built from code alone always gets the small slider thumb.
	 */
	public VerticalThumbSeekBar(Context context) {
		super(context);
		//Extensions
		setExtensions(R.drawable.slider_thumb_small);
	}
	
	public VerticalThumbSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		//Extensions
		setExtensions(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "thumb", R.drawable.eq_thumb));
	}
	
	public VerticalThumbSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		//Extensions
		setExtensions(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "thumb", R.drawable.eq_thumb));
	}

	private void setExtensions(int drawable) {
		//Disable focus and set seekbar only can move by touch
		this.setFocusableInTouchMode(false);
		
		//Reset current progress to be center
		currentProgress = getMax() / 2;
		
		//adding the small thumb to the seekbar
		thumb = this.getResources().getDrawable(drawable);
		this.setThumb(thumb);
		
		//Adding listeners to the seekbar so we can track position of the thumb
		this.getViewTreeObserver();
		// Keeps the screen position current after each layout, because touch coordinates are
		// compared in screen space.
		this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			public void onGlobalLayout()
            { 		
				//Get slider X & Y
				final int location[] = new int[2];
	            getLocationOnScreen(location);
	            sliderX = location[0];
	            sliderY = location[1];
            }
        });
		
		//Additional touch listener
		this.setOnTouchListener(new OnTouchListener() {

			// This records the raw touch point and the bar's screen position for subclasses, then
			// returns false, so normal seek handling always goes ahead.
			public boolean onTouch(View view, MotionEvent event) {
				//Handle slider touch event
	             scrollX = (int)event.getRawX();
	        	 scrollY = (int)event.getRawY();
	        	 	        	
	        	//Get slider X & Y
				final int location[] = new int[2];
	            getLocationOnScreen(location);
	            sliderX = location[0];
	            sliderY = location[1];
	            
				return false;
			}
		});	
	}
	
	/**
	 * Register an extended callback to be invoked when the progress level changes.
	 * @param l The callback that will run
	 */
	public void setOnSeekBarChangeListener(OnVerticalThumbSeekBarChangeListener l) {
		// This overload takes the extended listener and registers it through VerticalSeekBar's
		// single listener slot.
		super.setOnSeekBarChangeListener(l);
    }

}
