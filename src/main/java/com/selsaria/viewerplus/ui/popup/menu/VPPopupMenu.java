/*
 * Builds a dropdown popup whose content is a vertical LinearLayout holding one VPPopupMenuItem row
 * per VPMenuItem, sized to the layout's measured size. Each row's click listener first notifies
 * the registered OnPopupItemSelected callback, if one is set, then clears every row's selection
 * and selects the clicked row, so after a click only that row shows its selected icon. The
 * callback is read at click time, so it may be set after construction.
 */
package com.selsaria.viewerplus.ui.popup.menu;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.util.List;

public class VPPopupMenu extends PopupWindow {

    LinearLayout contentView;

    OnPopupItemSelected onPopupItemSelected;

    public VPPopupMenu(Context context, List<VPMenuItem> data) {
        super(context);

        contentView = new LinearLayout(context);
        contentView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setPadding(0, 0, 0, VPUtilities.dpToPx(context, 5));

        for (final VPMenuItem item : data) {
            VPPopupMenuItem it = new VPPopupMenuItem(context, item);
            it.setOnClickListener(getOnItemClickListener(data.get(data.indexOf(item))));
            it.setSelected(item.defaultSelected());
            contentView.addView(it);
        }

        contentView.setBackgroundResource(R.drawable.popup_background);
        // Both specs of 0 mean UNSPECIFIED, so the measured size is the content's natural size,
        // which the popup then takes as its own width and height.
        contentView.measure(0, 0);
        this.setWidth(contentView.getMeasuredWidth());
        this.setHeight(contentView.getMeasuredHeight());
        this.setFocusable(true);
        this.setContentView(contentView);
    }

    View.OnClickListener getOnItemClickListener(final VPMenuItem item) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onPopupItemSelected != null)
                    onPopupItemSelected.onItemSelected(item);
                // Clearing after the callback means the callback runs while the old selection is
                // still shown.
                unselectAll();
                ((VPPopupMenuItem) view).setSelected(true);
            }
        };
    }

    public void setOnPopupItemSelected(OnPopupItemSelected o) {
        onPopupItemSelected = o;
    }

    public interface OnPopupItemSelected {
        void onItemSelected(VPMenuItem item);
    }

    public void show(View anchor) {
        this.showAsDropDown(anchor);
    }

    private void unselectAll() {

        // Casts every child, so contentView must hold only VPPopupMenuItem rows, as the
        // constructor ensures.
        for(int i = 0; i <contentView.getChildCount(); i++)
        {
            ((VPPopupMenuItem) contentView.getChildAt(i)).setSelected(false);
        }
    }
}
