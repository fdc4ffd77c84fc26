/*
 * A LinearLayout base for carousel covers that draws itself scaled about its center by a factor
 * the adapter sets while paging. Subclasses build their content in init, which runs from the
 * superclass constructor before subclass field initializers, and bind data in setItem.
 */
package com.selsaria.viewerplus.ui.carousel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;

public abstract class VPCarouselItemView<T> extends LinearLayout {
	private static Logger log = LoggerFactory.getLogger(
			VPCarouselAdapter.class, LogcatWrapper.LogcatWrapperMode.FORCE_DISABLED);

	int position;

	private float scale = VPCarouselAdapter.SMALL_SCALE; 
	

	public VPCarouselItemView(final Context context) {
		super(context);
		init(context);
	}

	public VPCarouselItemView(final Context context, final AttributeSet attributeSet) {
		super(context, attributeSet);
		init(context);
	}

	protected abstract void init(Context context);

	public abstract void setItem(T item, float scale);
	
	public void setScaleBoth(final float scale) {
		this.scale = scale;
		log.debug("setScaleBoth scale:" + scale);
		requestLayout();
		// A transparent background still gives the layout a drawable, which lets onDraw run for
		// this layout.
		this.setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		final int w = this.getWidth();
		final int h = this.getHeight();
		log.debug("onDraw scale:" + scale);
		// A 300 x 400 view at 0.8 is drawn as 240 x 320 around its center point.
		canvas.scale(scale, scale, w / 2, h / 2);
		super.onDraw(canvas);
	}

	public int getPosition() {
		return position;
	}

	
	
}
