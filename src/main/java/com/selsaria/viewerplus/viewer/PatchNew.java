/*
 * Bundles a bitmap with a Rect area and a Size, all public and stored as given.
 */
package com.selsaria.viewerplus.viewer;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class PatchNew {

    public Bitmap bitmap;
    public Rect area;
    public Size size;

    public PatchNew(Bitmap bitmap, Rect area, Size size){
        this.bitmap = bitmap;
        this.area = area;
        this.size = size;
    }

    @Override
    public String toString(){

        return "";
    }
}
