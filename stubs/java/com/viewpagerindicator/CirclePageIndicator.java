/*
 * Stand-in for the ViewPagerIndicator library's CirclePageIndicator: the served 2.4.1 lacks
 * setGrouping(int), which the app calls, so this small indicator is written from the app's
 * callers. It draws one dot per page of its ViewPager, the current one in another colour, with a
 * wider gap after every "grouping" dots, and hands the pager's page events on to the listener
 * set with setOnPageChangeListener.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

	private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintCurrent = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mRadius;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mCurrentPage;
	private int mGrouping = 1;

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The radius is fixed at 4 dp and both colours are fixed, so layout attributes and styles
		// are ignored, unlike the library's indicator, which reads radius, colours and other
		// settings from its CirclePageIndicator styleable.
		mRadius = 4 * getResources().getDisplayMetrics().density;
		mPaintPage.setColor(0xFFBDBDBD);
		mPaintCurrent.setColor(0xFF2196F3);
	}

	public void setViewPager(ViewPager view) {
		if (mViewPager != null) {
			mViewPager.removeOnPageChangeListener(this);
		}
		mViewPager = view;
		// A pager without an adapter is accepted here and simply draws no dots, because getCount
		// gives 0, unlike the library, which throws IllegalStateException.
		mViewPager.addOnPageChangeListener(this);
		mCurrentPage = mViewPager.getCurrentItem();
		requestLayout();
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	/** Groups the dots by the given count: a wider gap follows every count dots. */
	public void setGrouping(int count) {
		mGrouping = Math.max(count, 1);
		requestLayout();
		invalidate();
	}

	private int getCount() {
		PagerAdapter adapter = mViewPager != null ? mViewPager.getAdapter() : null;
		return adapter != null ? adapter.getCount() : 0;
	}

	/** Distance from the first dot's centre to the centre of dot index. */
	private float offsetOf(int index) {
		return index * mRadius * 3 + (mGrouping > 1 ? (index / mGrouping) * mRadius * 3 : 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		if (count == 0) {
			return;
		}
		float inner = getWidth() - getPaddingLeft() - getPaddingRight();
		float left = getPaddingLeft() + (inner - offsetOf(count - 1)) / 2;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + offsetOf(i), cy, mRadius, i == mCurrentPage ? mPaintCurrent : mPaintPage);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getCount();
		int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + 2 * mRadius + (count > 0 ? offsetOf(count - 1) : 0));
		int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * mRadius);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// The current dot is not moved while the pager scrolls; it jumps only in onPageSelected,
		// unlike the library, which follows the scroll offset and redraws.
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		mCurrentPage = position;
		invalidate();
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
