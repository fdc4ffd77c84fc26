/*
 * Check box that picks its typeface from the Typeface styleable font attribute, read first from
 * the default style when one is passed and then from the layout attributes, which overwrite it. A
 * non-empty font name is looked up through VPFontManager and applied if found; in the layout
 * editor nothing is applied.
 */
package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.selsaria.viewerplus.R;

public class TypefacedCheckBox extends CheckBox {


	private String fontFamily;
	
	/**
	 * -1 means no default style; only the three-argument constructor changes it, and it does so
	 * before init reads it.
	 */
	int defStyle = -1;
	
	
	public TypefacedCheckBox(Context context) {
		super(context);
		
		init(context, null);
	}

	public TypefacedCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context, attrs);
	}
	
	public TypefacedCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		this.defStyle = defStyle;
		
		init(context, attrs);
		
	}

	
	private void init(Context context, AttributeSet attrs) {
		TypedArray a;

		// Check if we are created from a style.
		if (defStyle != -1) {
			final Resources.Theme theme = context.getTheme();
			a = theme.obtainStyledAttributes(attrs, R.styleable.Typeface, defStyle, 0);
			if (a != null) {
				final int N = a.getIndexCount();
				for (int i = 0; i < N; i++) {
					int attr = a.getIndex(i);
					if (attr == R.styleable.Typeface_font) {
						fontFamily = a.getString(R.styleable.Typeface_font);

					}
				}
				a.recycle();
			}
		}
		
		// Read after the style pass, so a font given directly in the layout overwrites one from
		// the style.
		a = context.obtainStyledAttributes(attrs, R.styleable.Typeface);
		if (a != null) {
			final int N = a.getIndexCount();
			for (int i = 0; i < N; i++) {
				int attr = a.getIndex(i);
				if (attr == R.styleable.Typeface_font) {
					fontFamily = a.getString(R.styleable.Typeface_font);

				}
			}
			a.recycle();
		}

		// An empty name, edit mode or an unknown font all keep the check box's default typeface.
		if (fontFamily != null && !fontFamily.equals("") && !isInEditMode()) {
			VPFontManager fontManager = VPFontManager.getInstance(context);
			Typeface tf = fontManager.getTypeFace(fontFamily);
			if (tf != null) {
				setTypeface(tf);
			}
		}
		
	}
	
	
}
