package com.selsaria.viewerplus.testrichtext;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

/**
 * Indents the first lines of a paragraph by a fixed margin, so that text flows around an image
 * placed at its top left.
 */
public class MyLeadingMarginSpan2 implements LeadingMarginSpan.LeadingMarginSpan2 {

	private final int lines;
	private final int margin;

	public MyLeadingMarginSpan2(int lines, int margin) {
		this.lines = lines;
		this.margin = margin;
	}

	/**
	 * The margin applies to the first {@link #getLeadingMarginLineCount()} lines only.
	 */
	@Override
	public int getLeadingMargin(boolean first) {
		// For a LeadingMarginSpan2, the layout passes first as true for each of the first
		// getLeadingMarginLineCount() lines, not only line one.
		return first ? margin : 0;
	}

	@Override
	public int getLeadingMarginLineCount() {
		return lines;
	}

	/**
	 * Nothing is drawn; the margin is left blank as space for the image.
	 */
	@Override
	public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline,
			int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
	}
}
