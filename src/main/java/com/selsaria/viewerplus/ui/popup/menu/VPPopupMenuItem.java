/*
 * Inflates one popup-menu row showing the item's title and icon, and swaps between the normal and
 * selected icon resource as the view's selected state changes. An icon id of -1 hides the icon at
 * creation and, on later state changes, leaves the current image as it is.
 */
package com.selsaria.viewerplus.ui.popup.menu;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.viewerplus.R;

public class VPPopupMenuItem extends LinearLayout {

    VPMenuItem item;
    private ImageView icon;
    private TextView title;
    private Context context;

    public VPPopupMenuItem(Context context, VPMenuItem item) {
        super(context);
        this.item = item;
        this.context = context;
        init();
    }

    private void init() {
        // Passing this as root attaches the inflated views under this LinearLayout, so the lookups
        // below find them.
        inflate(context, R.layout.view_popup_menu_item, this);
        icon = (ImageView) findViewById(R.id.view_popup_item_icon);
        title = (TextView) findViewById(R.id.view_popup_item_title);


        int imageResourceId = item.getIcon();

        if (imageResourceId != -1)
            icon.setImageResource(imageResourceId);
        else
            icon.setVisibility(View.GONE);


        title.setText(item.getTitle());
    }

    @Override
    public void setSelected(boolean selected) {
        // Calling super first makes isSelected() below report the new state.
        super.setSelected(selected);
        int imageResourceId;
        if (isSelected()) {
            imageResourceId = item.getIconSelected();
            if (imageResourceId != -1)
                icon.setImageResource(imageResourceId);
        } else {
            imageResourceId = item.getIcon();
            if (imageResourceId != -1)
                icon.setImageResource(imageResourceId);
        }
    }
}
