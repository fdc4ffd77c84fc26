/*
 * Base layout for one section of the tray; subclasses supply show and hide, which are
 * package-private, so only classes in this package can implement or call them.
 */
package com.selsaria.viewerplus.ui.tray.section;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class AbstractTraySectionView extends LinearLayout {
	
	public AbstractTraySectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AbstractTraySectionView(Context context) {
		super(context);
	}
	
	abstract void show();
	abstract void hide();
}
