package com.selsaria.viewerplus.viewer;

import android.graphics.PointF;

/**
 * Implemented by elements that have an anchor position relative to a page.
 */
public interface IPageViewItem {
	
	/**
	 * The position is relative to the page, not to screen pixels.
	 */
	public PointF getRelativePositionInPage();
	
}
