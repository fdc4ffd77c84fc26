/*
 * Radio button that takes a font name from the Typeface styleable's font attribute and, outside
 * the layout editor, sets the matching Typeface from VPFontManager. Only the three-argument
 * constructor records defStyle before init, so only it reads the default style first. The layout
 * attributes are read second and override that value.
 */
package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.selsaria.viewerplus.R;

public class TypefacedRadioButton extends RadioButton {

	private String fontFamily;
	/**
	 * Stays -1 unless the three-argument constructor sets it; init treats -1 as meaning no default
	 * style.
	 */
	int defStyle = -1;

	public TypefacedRadioButton(Context context) {
		super(context);
		init(context, null);
	}

	public TypefacedRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public TypefacedRadioButton(Context context, AttributeSet attrs, int defStyle) {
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
				// getIndexCount covers only attributes that are set, so getIndex maps each
				// position back to a styleable index.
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
		
		// An empty name, or a name VPFontManager does not know, leaves the default typeface in
		// place.
		if(fontFamily != null && !fontFamily.equals("") && !isInEditMode()) {
			Typeface typeFace = VPFontManager.getInstance(c).getTypeFace(fontFamily);
			if(typeFace != null) {
				setTypeface(typeFace);
			}
		}
	}
}
