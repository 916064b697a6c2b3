/*
 * Derives the thumb position in one place, updateThumbPos, from the progress scale and the view's
 * size and padding. It recomputes the position whenever one of these changes: a new thumb, a new
 * max, a new size or new progress. Touches flow from onTouchEvent to trackTouchEvent to
 * setProgressFromUser, which calls onProgressRefresh only when the stored progress really changed.
 * setProgress from code takes the same path with fromUser false.
 */
package com.fennolor.central.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ProgressBar;

/**
 * A ProgressBar that draws a thumb and moves its progress vertically on touch: the bottom is 0 and
 * the top is getMax(). Subclasses hear of changes through onProgressRefresh, onStartTrackingTouch
 * and onStopTrackingTouch.
 */
public abstract class AbsVerticalSeekBar extends ProgressBar {

	/**
	 * The drawable drawn over the bar; while it is null nothing is drawn and touches map over the
	 * full padded height.
	 */
	private Drawable mThumb;

	public AbsVerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setThumb(Drawable thumb) {
		// The old thumb's callback is cleared so it stops invalidating this view; setting the same
		// drawable again keeps its callback.
		if (mThumb != null && mThumb != thumb) {
			mThumb.setCallback(null);
		}
		if (thumb != null) {
			thumb.setCallback(this);
			if (thumb.isStateful()) {
				thumb.setState(getDrawableState());
			}
		}
		mThumb = thumb;
		updateThumbPos();
		// A layout pass is requested because onMeasure widens the view to fit the thumb.
		requestLayout();
		invalidate();
	}

	/** Called after the progress has changed; scale is progress / max. */
	void onProgressRefresh(float scale, boolean fromUser) {
		updateThumbPos();
		invalidate();
	}

	/** Called when a touch starts moving the thumb. */
	void onStartTrackingTouch() {
	}

	/** Called when that touch ends. */
	void onStopTrackingTouch() {
	}

	@Override
	public synchronized void setProgress(int progress) {
		setProgressFromUser(progress, false);
	}

	@Override
	public synchronized void setMax(int max) {
		super.setMax(max);
		updateThumbPos();
	}

	private void setProgressFromUser(int progress, boolean fromUser) {
		int old = getProgress();
		super.setProgress(progress);
		// ProgressBar keeps progress within 0..max, so a request that leaves the stored value
		// unchanged causes no refresh.
		if (getProgress() != old) {
			onProgressRefresh(getScale(), fromUser);
		}
	}

	private float getScale() {
		int max = getMax();
		// A max of 0 or less gives scale 0, which places the thumb at the bottom instead of
		// dividing by zero.
		return max > 0 ? (float) getProgress() / max : 0;
	}

	private void updateThumbPos() {
		if (mThumb == null) {
			return;
		}
		int thumbWidth = mThumb.getIntrinsicWidth();
		int thumbHeight = mThumb.getIntrinsicHeight();
		// Example: height 200, padding 10 at top and bottom and a thumb 20 high leave 160 px of
		// travel. At scale 0.25 the top is 10 + 0.75 × 160 = 130. A view shorter than the thumb
		// gets 0, which pins the thumb to the top padding.
		int available = Math.max(getHeight() - getPaddingTop() - getPaddingBottom() - thumbHeight, 0);
		int top = getPaddingTop() + (int) ((1 - getScale()) * available);
		// The thumb is centred across the full width; left and right padding are not taken into
		// account.
		int left = (getWidth() - thumbWidth) / 2;
		mThumb.setBounds(left, top, left + thumbWidth, top + thumbHeight);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mThumb != null) {
			int width = resolveSize(mThumb.getIntrinsicWidth() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
			// The measured width can only grow to fit the thumb, never drop below what ProgressBar
			// measured.
			setMeasuredDimension(Math.max(getMeasuredWidth(), width), getMeasuredHeight());
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateThumbPos();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mThumb != null) {
			mThumb.draw(canvas);
		}
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Without this, invalidation and scheduling requests from the thumb would be ignored by
		// the view.
		return who == mThumb || super.verifyDrawable(who);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (mThumb != null && mThumb.isStateful()) {
			mThumb.setState(getDrawableState());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			onStartTrackingTouch();
			trackTouchEvent(event);
			ViewParent parent = getParent();
			if (parent != null) {
				// Keeps a scrolling parent from taking over the gesture while the thumb is being
				// dragged.
				parent.requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			trackTouchEvent(event);
			break;
		case MotionEvent.ACTION_UP:
			// The up position is applied before tracking stops, so the final value still arrives
			// with fromUser true.
			trackTouchEvent(event);
			onStopTrackingTouch();
			setPressed(false);
			invalidate();
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancel keeps the last tracked value instead of applying the cancel position.
			onStopTrackingTouch();
			setPressed(false);
			invalidate();
			break;
		}
		return true;
	}

	/** Turns the touch height into progress, with the thumb's centre following the finger. */
	private void trackTouchEvent(MotionEvent event) {
		int thumbHeight = mThumb != null ? mThumb.getIntrinsicHeight() : 0;
		int available = getHeight() - getPaddingTop() - getPaddingBottom() - thumbHeight;
		// With no room to travel, as before layout or when the view is no taller than the thumb,
		// progress is left unchanged.
		if (available <= 0) {
			return;
		}
		float y = event.getY() - getPaddingTop() - thumbHeight / 2f;
		// Example: top padding 10, thumb 20 and available 160. A touch at y 100 gives (100 − 10 −
		// 10) / 160 = 0.5, so scale 0.5. Touches above or below the track clamp to max or to 0.
		float scale = 1 - Math.min(Math.max(y / available, 0), 1);
		setProgressFromUser(Math.round(scale * getMax()), true);
	}
}
