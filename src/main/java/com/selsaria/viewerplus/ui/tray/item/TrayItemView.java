package com.selsaria.viewerplus.ui.tray.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ISectionItem;
import com.selsaria.viewerplus.core.utils.VPUtilities;

/**
 * Implementation of the 'TrayItem' graphic component for the tray module.<br/><br/>
 * 
 * A graphic tray item is composed by an icon and a label which provide immediate feedback to the user.<br/><br/>
 * 
 * The correspondent tray section header is set together with the 'ISectionItem' object
 * in {@link #setFeature(ISectionItem, String)}.<br/><br/>
 * 
 * The tray item gives visual feedback to the user about whether it is selected or not.
 * 
 *
 */
public class TrayItemView extends AbstractTrayItemView {

	/** ISectionItem element of the tray section item */
	private ISectionItem feature;
	/** {@link TextView} containing the tray section name */
	private TextView header;
	/** {@link ImageView} showing the icon associated to the item */
	private ImageView icon;
	/** {@link TextView} showing the tray item label */
	public TextView label;
	/** Section name */
	String section;
	
	public TrayItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public TrayItemView(Context context) {
		super(context);
		init();
	}
	
	protected void init() {
		
		// Inflating with this view as root puts the layout's children inside this LinearLayout, so
		// the findViewById calls below look them up among those children.
		inflate(getContext(), R.layout.view_tray_item, this);
		
		// Each lookup gives null if the layout lacks that id, which is why every later use checks
		// for null.
		header = (TextView) findViewById(R.id.tray_item_header);
		icon = (ImageView) findViewById(R.id.tray_item_icon);
		label = (TextView) findViewById(R.id.tray_item_label);
	}

	/**
	 * @see com.selsaria.viewerplus.ui.tray.item.AbstractTrayItemView#setFeature(com.selsaria.viewerplus.core.data.catalog.interfaces.ISectionItem, java.lang.String)
	 */
	@Override
	public void setFeature(ISectionItem feature, String section) {
		
		// The feature is kept for handleClick, so a click before setFeature fails on a null
		// feature.
		this.feature = feature;
		this.section = section;

		if (icon != null)
			icon.setImageResource(feature.getIcon());
		
		if (label != null)
			label.setText(feature.getLabel());
		
		if (header != null)
			header.setText(section);
	}

	/**
	 * @see com.selsaria.viewerplus.ui.tray.item.AbstractTrayItemView#handleClick(android.view.View)
	 */
	@Override
	public void handleClick(View v) {

		// Arguments and their types are forwarded together, so they must line up index by index.
		VPUtilities.reflectAction(getContext(), feature.getAction(), feature.getActionArgs(), feature.getActionArgsTypes());
	}

	/**
	 * Shows the tray section name.
	 * 
	 * @see com.selsaria.viewerplus.ui.tray.item.AbstractTrayItemView#showHeader()
	 */
	@Override
	public void showHeader() {
		
		if (header != null)
			header.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the tray section name.
	 * 
	 * @see com.selsaria.viewerplus.ui.tray.item.AbstractTrayItemView#hideHeader()
	 */
	@Override
	public void hideHeader() {
		
		if (header != null)
			header.setVisibility(View.GONE);
	}

	/**
	 * Changes the color of the tray item to a highlighted color.
	 * 
	 * @see com.selsaria.viewerplus.ui.tray.item.AbstractTrayItemView#setSelected()
	 */
	@Override
	public void setSelected() {

		// Only label is tested, but the colour goes on this whole view, not on the label.
		if (label != null) {
			
			// Resources.getColor(int) without a theme is deprecated on newer API levels but still
			// returns the colour.
			setBackgroundColor(getContext().getResources().getColor(R.color.tray_item_selected));
		}
	}

	/**
	 * Changes the color of the tray item to a normal (not selected) color.
	 * 
	 * @see com.selsaria.viewerplus.ui.tray.item.AbstractTrayItemView#setUnselected()
	 */
	@Override
	public void setUnselected() {

		if (label != null) {
			
			setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
		}
	}
}
