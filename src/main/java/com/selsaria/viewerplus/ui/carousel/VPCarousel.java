/*
 * A ViewPager that keeps up to 8 pages on each side of the current one alive and centers each page
 * by shifting both its drawing and incoming touch X by half the difference between pager width and
 * page width. The width from each measure pass is kept for the adapter, which reads it to size
 * pages, and a width change makes the adapter rebuild its pages. The measured flag tells the
 * adapter whether that width can be used yet.
 */
package com.selsaria.viewerplus.ui.carousel;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;

public class VPCarousel extends ViewPager {

	private static final Logger log = LoggerFactory.getLogger(
			VPCarousel.class, LogcatWrapper.LogcatWrapperMode.FORCE_DISABLED);
	public static final int OFFSCREEN_PAGE_LIMIT = 8;
	int mWidth = 0;
	boolean measured = false;
	boolean alreadyCalled = false;


	public interface OnConfigurationChangedListener {
		void onConfigurationChanged(Configuration newConfig);		
	}
	
	
	public VPCarousel(Context context) {
		super(context);
		setOffscreenPageLimit(OFFSCREEN_PAGE_LIMIT);
	}

	public VPCarousel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOffscreenPageLimit(OFFSCREEN_PAGE_LIMIT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The adapter is notified only when the width changes, so repeated measure passes at one
		// width do not rebuild pages.
		int oldmWidth = mWidth;
		mWidth = MeasureSpec.getSize(widthMeasureSpec);		
		measured = true;

		if (mWidth != oldmWidth && getAdapter() != null) {
			log.debug("notifyDatasetChanged");
			getAdapter().notifyDataSetChanged();			
		}					
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		canvas.save();
		// For example, a 1080 px pager and a 300 px child give 540 - 150 = 390, so the child is
		// drawn 390 px to the right.
		canvas.translate(getXOffset(child), 0);

		final boolean r = super.drawChild(canvas, child, drawingTime);
		canvas.restore();
		return r;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (getChildCount() > 0) {
			// The offset of the first child is applied to every touch so hits line up with the
			// shifted drawing; this matches only while all children share that width.
			ev.setLocation(ev.getX() - getXOffset(getChildAt(0)), ev.getY());
		}
		return super.dispatchTouchEvent(ev);
	}

	private int getXOffset(final View v) {
		final int pagerWidth = getWidth();
		final int viewWidth = v.getWidth();
		final int widthDiff = pagerWidth / 2 - viewWidth / 2;

		return widthDiff;
	}

	public boolean isMeasured() {
		return measured;
	}

	public int getmWidth() {
		return mWidth;
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
		// Until the next measure, getPageWidth in the adapter falls back to its fixed default.
		measured=false;
	}
	
	
}
