/*
 * Text view that adds scrolling to TypefacedTextView: each constructor lets the parent apply its
 * font first, then init installs the shared ScrollingMovementMethod so text longer than the view
 * can scroll.
 */
package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;

public class TypefacedScrollableTextView extends TypefacedTextView {

	
	public TypefacedScrollableTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public TypefacedScrollableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TypefacedScrollableTextView(Context c) {
		super(c);
		init(c);
	}

	private void init(Context c) {
		setMovementMethod(ScrollingMovementMethod.getInstance()); 
	}
}
