package com.selsaria.viewerplus.application.viewer.vocalnotes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circle drawn behind the microphone while recording. Its radius follows the input level: at
 * level 0 it fills half of the view's smaller side, at level 1 all of it.
 */
public class VocalNoteCircleView extends View {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private float mLevel = 0f;

	public VocalNoteCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0x80ff4444);
	}

	/**
	 * @param level the microphone amplitude as a fraction of the maximum, 0 to 1; values outside
	 *        are clamped.
	 */
	public void setDimension(float level) {
		// Clamping keeps the radius between half and all of maxRadius, so the circle never leaves
		// the view.
		mLevel = Math.max(0f, Math.min(1f, level));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Example: a 200x120 view gives maxRadius 60, so the radius is 30 at level 0, 45 at 0.5
		// and 60 at 1.
		float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
		float radius = maxRadius * (0.5f + 0.5f * mLevel);
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mPaint);
	}
}
