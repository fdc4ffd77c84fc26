package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.selsaria.viewerplus.R;

/**
 * Button whose typeface is set from the "font" attribute, like TypefacedTextView. The value is the
 * name of a file in the vpfonts assets without ".ttf".
 */
public class TypefacedButton extends Button {

	/**
	 * A button created in code has no attribute set, so the font can come only from the theme.
	 */
	public TypefacedButton(Context context) {
		super(context);
		init(context, null);
	}

	public TypefacedButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		String fontFamily = null;

		// With null attrs, the values are read from the theme alone.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Typeface);
		if (a != null) {
			fontFamily = a.getString(R.styleable.Typeface_font);
			// The array must not be used after recycle, so the string is read first.
			a.recycle();
		}

		// An absent, empty or unknown name keeps the default typeface; the layout editor skips
		// the lookup.
		if (fontFamily != null && !fontFamily.equals("") && !isInEditMode()) {
			Typeface tf = VPFontManager.getInstance(context).getTypeFace(fontFamily);
			if (tf != null) {
				setTypeface(tf);
			}
		}
	}
}
