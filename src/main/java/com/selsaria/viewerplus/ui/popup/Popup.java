package com.selsaria.viewerplus.ui.popup;

import android.content.Context;
import android.widget.LinearLayout;

import com.selsaria.viewerplus.ui.toolbar.ToolbarImageButtonSelectable;

/**
 * A vertical panel shown by a PopupContainer, opened from a selectable toolbar button. Its id
 * tells the reader which popup it is.
 */
public class Popup extends LinearLayout {

    /** The toolbar button that opened this popup. */
    protected final ToolbarImageButtonSelectable mAnchor;

    public Popup(Context context, ToolbarImageButtonSelectable anchor) {
        super(context);
        mAnchor = anchor;
        setOrientation(VERTICAL);
        // Clickable so taps on the panel are consumed and don't reach the reader below.
        setClickable(true);
    }
}
