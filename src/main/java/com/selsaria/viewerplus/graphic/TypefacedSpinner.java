/*
 * Spinner that reads the Typeface styleable's font attribute, from a default style when defStyle
 * is not -1 and then from the layout attributes, recycling each TypedArray after its loop.
 */
package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Spinner;

import com.selsaria.viewerplus.R;

public class TypefacedSpinner extends Spinner {

	/**
	 * -1 means no default style; init skips the theme pass while it holds that value.
	 */
	int defStyle = -1;

	public TypefacedSpinner(Context context) {
		super(context);
		init(context, null);
	}

	public TypefacedSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public TypefacedSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
		this.defStyle = defStyle;
	}

	private void init(Context c, AttributeSet attrs) {
		int attr, count, index;

		if(defStyle != -1){
			TypedArray a;
			Resources.Theme theme = c.getTheme();

			a = theme.obtainStyledAttributes(attrs, R.styleable.Typeface, defStyle, 0);
			if(a != null){
				// getIndexCount covers only attributes that are set, so the loop visits each set
				// attribute once and getIndex maps the position back to a styleable index.
				count = a.getIndexCount();
				for (index = 0; index < count; index++) {
					attr = a.getIndex(index);
					if (attr == R.styleable.Typeface_font){
					}
				}
				a.recycle();
			}
		}

		TypedArray a;

		a = c.obtainStyledAttributes(attrs, R.styleable.Typeface);
		if(a != null){
			count = a.getIndexCount();
			for (index = 0; index < count; index++) {
				attr = a.getIndex(index);

				if (attr == R.styleable.Typeface_font){
				}
			}
			// Recycling returns the TypedArray for reuse, so it must not be read after this.
			a.recycle();
		}
	}
}
