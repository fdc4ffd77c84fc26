package com.selsaria.viewerplus.viewer;

import android.content.Context;
import android.widget.ImageView;

/**
 * An ImageView that tells the framework it is opaque, so nothing behind it is drawn.
 */
public class OpaqueImageView extends ImageView {

    public OpaqueImageView(Context context) {
        super(context);
    }

    @Override
    public boolean isOpaque() {
        // Holds only while the image covers the whole view with opaque pixels; anything uncovered
        // is not redrawn.
        return true;
    }
}
