package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView drawn on ruled lines: one line under each text line, continued down to the bottom of the
 * view so that empty space looks like a ruled sheet.
 */
public class UnderlinedTextView extends TextView {

	private final Rect mRect = new Rect();
	private final Paint mPaint = new Paint();

	public UnderlinedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The rule colour follows the text colour at low opacity, so it suits light and dark
		// backgrounds.
		mPaint.setColor((getCurrentTextColor() & 0x00ffffff) | 0x40000000);

		if (getLayout() != null) {
			// This returns the first line's baseline and fills mRect with that line's bounds; its
			// left and right give the rule span.
			int baseline = getLineBounds(0, mRect);
			int lineHeight = getLineHeight();
			// The canvas is already scrolled, so the visible bottom is scrollY + height.
			int bottom = Math.max(getScrollY() + getHeight(), getLayout().getHeight() + getTotalPaddingTop());
			// Each rule lies one pixel below a baseline. The lineHeight check keeps the loop from
			// never ending.
			for (int y = baseline + 1; lineHeight > 0 && y < bottom; y += lineHeight) {
				canvas.drawLine(mRect.left, y, mRect.right, y, mPaint);
			}
		}

		// The rules are drawn first, so the text paints over them.
		super.onDraw(canvas);
	}
}
