/*
 * Text view that takes a font name from the Typeface styleable's font attribute and sets the
 * matching Typeface loaded by VPFontManager. When the three-argument constructor supplied a
 * default style, init reads it first and then the layout attributes, so a font set in the layout
 * wins. fontFamily keeps the chosen name, and setTypeface(String) can replace it later.
 */
package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.selsaria.viewerplus.R;

public class TypefacedTextView extends TextView {

	private String fontFamily;
	int defStyle = -1;

	public TypefacedTextView(Context context) {
		super(context);
		init(context, null);
	}

	public TypefacedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public TypefacedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.defStyle = defStyle;
		init(context, attrs);
	}

	private void init(Context c, AttributeSet attrs) {
		int attr, count, index;

		if(defStyle != -1){
			TypedArray a;
			Resources.Theme theme = c.getTheme();

			a = theme.obtainStyledAttributes(attrs, R.styleable.Typeface, defStyle, 0);
			if(a != null){
				count = a.getIndexCount();
				for (index = 0; index < count; index++) {
					attr = a.getIndex(index);
					if (attr == R.styleable.Typeface_font){
						fontFamily = a.getString(R.styleable.Typeface_font);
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
					fontFamily = a.getString(R.styleable.Typeface_font);
				}
			}
			a.recycle();
		}
		
		// Font loading is skipped in edit mode, so the layout editor shows the default typeface.
		if(fontFamily != null && !fontFamily.equals("") && !isInEditMode()) {
			Typeface typeFace = VPFontManager.getInstance(c).getTypeFace(fontFamily);
			if(typeFace != null) {
				setTypeface(typeFace);
			}
		}
	}

	/**
	 * Unlike init, this has no empty-name or edit-mode check. An unknown name keeps the current
	 * typeface, yet fontFamily still holds the new name.
	 */
	public void setTypeface(String fontName) {
		this.fontFamily = fontName;
		Typeface typeFace = VPFontManager.getInstance(this.getContext()).getTypeFace(fontFamily);
		if(typeFace != null) {
			// Calls the Typeface overload inherited from TextView, not this method.
			setTypeface(typeFace);
		}
	}
}
