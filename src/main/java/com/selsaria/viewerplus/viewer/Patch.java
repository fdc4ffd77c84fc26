/*
 * Bundles a bitmap with a Point size and a Rect area, all public and stored as given.
 */
package com.selsaria.viewerplus.viewer;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

public class Patch {
    public Bitmap bitmap;
    public Point patchViewSize;
    public Rect patchArea;

    public Patch(Bitmap bitmap, Point patchViewSize, Rect patchArea){
        this.bitmap = bitmap;
        this.patchViewSize = patchViewSize;
        this.patchArea = patchArea;
    }
}
