package com.selsaria.viewerplus.viewer.marker;

import android.content.Context;
import android.util.AttributeSet;

import com.selsaria.viewerplus.ui.toolbar.ToolbarImageButton;

/**
 * A tool button of the marker toolbar; it behaves as a ToolbarImageButton.
 */
public class VPMarkerWidget extends ToolbarImageButton {

    /**
     * Passes the style attribute through unchanged; everything else comes from ToolbarImageButton.
     */
    public VPMarkerWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
