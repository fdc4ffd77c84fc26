package com.selsaria.viewerplus.ui.tray.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.selsaria.viewerplus.core.data.catalog.interfaces.ISectionItem;

/**
 * Abstract class that defines the shape of the 'TrayItem' GUI component.<br/><br/>
 * 
 * A TrayItem is an element within the tray that needs to be represented from a graphic point of view as well as
 * functionally correspond to the selection / interaction of tray options by the user.
 *
 */
public abstract class AbstractTrayItemView extends LinearLayout {

	/**
	 * The attribute constructor is the one the layout inflater calls when the view is declared in
	 * XML; the single-argument one serves creation from code.
	 */
	public AbstractTrayItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Subclasses must call one of these two constructors, as LinearLayout has no default one.
	 */
	public AbstractTrayItemView(Context context) {
		super(context);
	}

	// ====================================================================================================
	// ABSTRACT METHODS
	// ====================================================================================================	

	/**
	 * A tray item may be divided into different tray sections which should then show a descriptive header.<br/>
	 * Because within a tray section the header is shown only once each tray item must know when its header needs to be
	 * shown.<br/><br/>
	 * 
	 * The implementation of this method decides whether the view for a given item should be shown or hidden.<br/><br/>
	 * 
	 */
	public abstract void showHeader();

	/**
	 * A tray item may be divided into different tray sections which should then show a descriptive header.<br/>
	 * Because within a tray section the header is shown only once each tray item must know when its header needs to be
	 * shown.<br/><br/>
	 * 
	 * The implementation of this method decides whether the view for a given item should be shown or hidden.<br/><br/>
	 * 
	 */
	public abstract void hideHeader();

	/**
	 * Provide feedback to the user that this item that has been selected in the tray.
	 * 
	 */
	public abstract void setSelected();

	/**
	 * Provides feedback to the user that this item is no longer selected in the tray.
	 * 
	 */
	public abstract void setUnselected();

	/**
	 * Binds the item data and the name of the section it belongs to.
	 * 
	 * @param feature
	 * @param section
	 */
	public abstract void setFeature(ISectionItem feature, String section);

	/**
	 * Performs the action bound to this item.
	 * 
	 * @param view
	 */
	public abstract void handleClick(View view);
}
