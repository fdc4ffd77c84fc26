package com.selsaria.viewerplus.core.cache;

import android.graphics.Bitmap;

/**
 * Interface used to define Image Cache functionality required by activities/fragments of the application.
 */
public interface IImageCache {
    /**
     * Load the bitmap corresponding to the resource name
     *
     * @param name resource name
     * @return bitmap to bind to image view
     */
    public Bitmap getImage(String name);

    /**
     * Load the bitmap corresponding to the resource name, and return the blurred version.
     *
     * @param name resource name of original picture
     * @return blurred bitmap to bind to background image view
     */
    public Bitmap getBlurImage(String name);

	/**
	 * Load the bitmap corresponding to the resource id, and return the blurred
	 * version.
	 * 
	 * @param id
	 *            resource id of original picture
	 * @return blurred bitmap to bind to background image view
	 */
	public Bitmap getBlurImageResource(int id);

	/**
	 * Return the suggested text color (on white or on black) for the text to
	 * put above the blurred image.
	 * 
	 * @param name
	 *            resource name
	 * @return color suggested
	 */
	public int getTextColorForBlurImage(String name);

    /**
     * Checks if the image resource is cached in storage.
     *
     * @param name resource name
     * @return true if Image Cache already contains it, false if not saved in Image Cache
     */
    public boolean isImageCached(String name);

    /**
     * Used to invalidate cache about single issue
     *
     * @param issueName name of the issue whose cached image is invalidated
     * @return true if invalidation successful
     */
    public boolean invalidateImageCached(String issueName);
}
