package com.selsaria.viewerplus.viewer;

/**
 * Width and height of a page, in floating values so that ratios between sizes are not truncated.
 */
public class Size {

    /**
     * The fields are public and mutable. toString prints them as "600.0x800.0" for log lines.
     */
    public float width;
    public float height;

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
