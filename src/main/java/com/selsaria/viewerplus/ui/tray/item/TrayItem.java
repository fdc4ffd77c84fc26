package com.selsaria.viewerplus.ui.tray.item;

import com.selsaria.viewerplus.core.data.catalog.interfaces.ISectionItem;

/**
 * Implementation of the 'ISectionItem' interface for the tray module.<br/><br/>
 * 
 * A 'Tray' is composed by different tray sections ('TraySection').<br/>
 * Each tray section is in turn composed by one or more 'TrayItem's.<br/><br/>
 * 
 * At the beginning of each section a header is displayed, whose information is provided by the section it belongs to.<br/>
 * From the user's standpoint a tray item is represented by a label and an icon.<br/><br/>
 * 
 * Each item can also carry an identifier.
 * 
 *
 */
public class TrayItem implements ISectionItem {

	/**
	 * Drawable resource id handed to ImageView.setImageResource by TrayItemView.
	 */
	private int icon;
	private String label;
	/**
	 * Action name passed with args and argsTypes to VPUtilities.reflectAction when the item is
	 * clicked.
	 */
	private String action;
	private Class<?> trayItemClass;
	/**
	 * Kept parallel to argsTypes: entry i of args is paired with entry i of argsTypes.
	 */
	private Object[] args;
	private Class<?>[] argsTypes;
	private boolean allowSelection;
	/**
	 * Not set by the constructor, so getIdentifier returns null until setIdenfitifier is called.
	 */
	private String mIdenfitifier;
	
	/**
	 * The identifier is left out here and must be set afterwards through setIdenfitifier.
	 */
	public TrayItem(int icon, String label, String action, Class<?> itemClass, Object[] args, Class<?>[] argsTypes, boolean allowSelection) {
		
		this.icon = icon;
		this.label = label;
		this.action = action;
		this.trayItemClass = itemClass;
		// The arrays are stored as given and returned by the getters, so a caller that changes one
		// later changes this item too.
		this.args = args;
		this.argsTypes = argsTypes;
		this.allowSelection = allowSelection;
	}

	/**
	 * @see com.selsaria.viewerplus.core.data.catalog.interfaces.ISectionItem#getIcon()
	 */
	@Override
	public int getIcon() {
		return icon;
	}

	/**
	 * @see com.selsaria.viewerplus.core.data.catalog.interfaces.ISectionItem#getLabel()
	 */
	@Override
	public String getLabel() {
		return label;
	}

	/**
	 * @see com.selsaria.viewerplus.core.data.catalog.interfaces.ISectionItem#getAction()
	 */
	@Override
	public String getAction() {
		return action;
	}

	/**
	 * @see com.selsaria.viewerplus.core.data.catalog.interfaces.ISectionItem#getActionArgs()
	 */
	@Override
	public Object[] getActionArgs() {

		return args;
	}

	/**
	 * @see com.selsaria.viewerplus.core.data.catalog.interfaces.ISectionItem#getActionArgsTypes()
	 */
	@Override
	public Class<?>[] getActionArgsTypes() {

		return argsTypes;
	}

	/**
	 * @see com.selsaria.viewerplus.core.data.catalog.interfaces.ISectionItem#allowSelection()
	 */
	@Override
	public boolean allowSelection() {

		return allowSelection;
	}

	/**
	 * @see com.selsaria.viewerplus.core.data.catalog.interfaces.ISectionItem#getItemClass()
	 */
	@Override
	public Class<?> getItemClass() {

		return trayItemClass;
	}

	/**
	 * @see com.selsaria.viewerplus.core.data.catalog.interfaces.ISectionItem#getIdentifier()
	 */
	@Override
	public String getIdentifier() {

		return mIdenfitifier;
	}

	/**
	 * A setter method for the identifier associated to a tray item.
	 * 
	 * @param idenfitifier The unique identifier of the tray item.
	 */
	public void setIdenfitifier(String idenfitifier) {
		this.mIdenfitifier = idenfitifier;
	}
}
