package com.fennolor.central.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;

import com.fennolor.central.x7.R;

public class ThumbSeekBar extends SeekBar {
	//Thumb
	protected Drawable thumb;
	protected Rect hitRect = new Rect();
	protected int sliderX = 0, sliderY = 0;
	protected int scrollX = 0, scrollY = 0;
	public int currentProgress = 0;
	//Handle
	private boolean processSeekbar = false;
	//Extended
	private ThumbSeekBar instance = this;
	

	public ThumbSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		//Extensions
		setExtensions();
	}

	public ThumbSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		//Extensions
		setExtensions();
	}

	public ThumbSeekBar(Context context) {
		super(context);
		//Extensions
		setExtensions();
	}
	
	private void setExtensions() {
		//Reset current progress to be center
		currentProgress = getMax() / 2;
		
		//adding the small thumb to the seekbar
		thumb = this.getResources().getDrawable(R.drawable.slider_thumb_small);
		this.setThumb(thumb);
		
		//Adding listeners to the seekbar so we can track position of the thumb
		this.getViewTreeObserver();
		// This listener is never removed, so it runs on every global layout and keeps sliderX and
		// sliderY current.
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

			public boolean onTouch(View view, MotionEvent event) {
				//Handle slider touch event
				boolean flag = processSeekbar;
				int max = instance.getMax();
	             if (max > 0) {
            		 // Integer division comes first, so the padding is width/max times 3; for
            		 // example, a width of 500 and a max of 100 give 5*3=15, which is then raised
            		 // to 100. The minimum of 100 px keeps the grab zone usable on wide ranges.
            		 int padding = instance.getWidth() / max * 3;
            		 if (padding < 100)
            			 padding = 100;
		             scrollX = (int)event.getRawX();
		        	 scrollY = (int)event.getRawY();
		        	 	        	
		        	//Get slider X & Y
					final int location[] = new int[2];
		            // The position is read again on every touch, because the bar may have moved
		            // since the last layout pass.
		            instance.getLocationOnScreen(location);
		            sliderX = location[0];
		            sliderY = location[1];
		        	 
		        	//setup rectangle area to match the thumb's dimension
		        	final Rect copyBound = instance.thumb.copyBounds();
		            // Builds the touch area in screen coordinates around the thumb bounds, widened
		            // by padding on each side and by 60 px above and below, so it can be checked
		            // against raw touch points.
		            hitRect.set(sliderX + copyBound.left - padding, sliderY + copyBound.top - 60, sliderX + copyBound.right + padding, sliderY + copyBound.bottom + 60);
		            
		        	//if user press on the thumb, allow seekbar to process
		            if (hitRect.contains(scrollX, scrollY)) {
		            	processSeekbar = true;
		            	flag = false;
		            } else {
		            	processSeekbar = false;
		            	flag = true;
		            }
	             } else {
	            	 processSeekbar = false;
	            	 flag = true;
	             }
				
				return flag;
			}
		});	
		
		// Adds 6 px to the left and right padding on every construction, on top of any padding
		// from the layout.
		this.setPadding((this.getPaddingLeft() + 6), this.getPaddingTop(), (this.getPaddingRight() + 6), this.getPaddingBottom());
	}
	
	/**
	 * Only switches to the volume-off thumb. Passing false leaves the current thumb in place
	 * rather than restoring the small one.
	 */
	public void setVolumeThumb(boolean isVolumeOff) {
		if (isVolumeOff){
			thumb = this.getResources().getDrawable(R.drawable.i_vol_thumb_normal);
			this.setThumb(thumb);
		}
	}
	
	/**
	 * Register an extended callback to be invoked when the progress level changes.
	 * @param l The callback that will run
	 */
	public void setOnThumbSeekBarChangeListener(OnThumbSeekBarChangeListener l) {
		super.setOnSeekBarChangeListener(l);
    }
    
    /**
     * @see android.widget.SeekBar#setOnSeekBarChangeListener(android.widget.SeekBar.OnSeekBarChangeListener)
     */
    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener onSeekBarChangeListener) {
        super.setOnSeekBarChangeListener(onSeekBarChangeListener);
    }
    
    /**
     * This is true only when the last touch landed inside the thumb area and max was positive.
     */
    public boolean getProcessSeekbar() {
    	return instance.processSeekbar;
    }
}
