package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.selsaria.viewerplus.R;

/**
 * Edit text whose typeface is set from the "font" attribute, like TypefacedTextView. Every
 * constructor calls {@link #init(Context, AttributeSet)}, which subclasses extend.
 */
public class TypefacedEditText extends EditText {

	public TypefacedEditText(Context context) {
		super(context);
		init(context, null);
	}

	public TypefacedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * init reads the font from attrs and the theme; defStyle is passed only to the superclass.
	 */
	public TypefacedEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * Called from each constructor, so in a subclass an override runs before the subclass's own
	 * field initialisers.
	 */
	protected void init(Context context, AttributeSet attrs) {
		String fontFamily = null;

		// With null attrs, as from the one-argument constructor, the font can come only from the
		// theme.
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
