package com.selsaria.viewerplus.core.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;

/**
 * Image cache over the Universal-Image-Loader singleton initialised by VPApplication. Images are
 * kept in its memory and disk caches; every method loads synchronously, so callers run it on a
 * background thread.
 */
public class ImageCache implements IImageCache {
    private static final Logger log = LoggerFactory.getLogger(ImageCache.class);

    /** The blur works on a copy scaled down by this factor, which also softens the image. */
    private static final int BLUR_DOWNSCALE = 4;
    private static final int BLUR_RADIUS = 6;
    private static final int BLUR_PASSES = 3;

    private final Context mContext;
    private final DisplayImageOptions mOptions;

    public ImageCache(Context context) {
        mContext = context;
        mOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    /**
     * Returns the image at the url, from the caches when present, or null when it cannot be loaded.
     */
    @Override
    public Bitmap getImage(String name) {
        if (name == null) {
            return null;
        }
        try {
            // Blocks until the image is loaded; any exception is logged and turned into null.
            return ImageLoader.getInstance().loadImageSync(name, mOptions);
        } catch (Exception e) {
            log.error("getImage failed for " + name + ": " + e);
            return null;
        }
    }

    @Override
    public Bitmap getBlurImage(String name) {
        return blur(getImage(name));
    }

    @Override
    public Bitmap getBlurImageResource(int id) {
        return blur(BitmapFactory.decodeResource(mContext.getResources(), id));
    }

    /**
     * Black text on a light blurred image, white text on a dark one.
     */
    @Override
    public int getTextColorForBlurImage(String name) {
        Bitmap blurred = getBlurImage(name);
        if (blurred == null) {
            return Color.WHITE;
        }
        int w = blurred.getWidth();
        int h = blurred.getHeight();
        // The loop below reads pixels, so a 0x0 bitmap leaves the array empty and is caught by the
        // length check.
        int[] pixels = new int[w * h];
        blurred.getPixels(pixels, 0, w, 0, 0, w, h);
        long luminance = 0;
        for (int p : pixels) {
            // The weights sum to 1000, so each pixel adds 0 to 255, e.g. pure red adds 76. The sum
            // is a long because an int overflows past about 8.4 million white pixels.
            luminance += (299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p)) / 1000;
        }
        // An average of exactly 128 counts as dark and gives white text; the length check avoids a
        // division by zero.
        return pixels.length > 0 && luminance / pixels.length > 128 ? Color.BLACK : Color.WHITE;
    }

    @Override
    public boolean isImageCached(String name) {
        if (name == null) {
            return false;
        }
        ImageLoader loader = ImageLoader.getInstance();
        // Memory is checked first; a bitmap found only on disk still counts as cached.
        if (!MemoryCacheUtils.findCachedBitmapsForImageUri(name, loader.getMemoryCache()).isEmpty()) {
            return true;
        }
        return DiskCacheUtils.findInCache(name, loader.getDiskCache()) != null;
    }

    /**
     * Drops every cached copy of the url, so the next getImage downloads it again.
     */
    @Override
    public boolean invalidateImageCached(String issueName) {
        if (issueName == null) {
            return false;
        }
        try {
            ImageLoader loader = ImageLoader.getInstance();
            // Both caches are cleared, and true is returned even when the url was never cached.
            MemoryCacheUtils.removeFromCache(issueName, loader.getMemoryCache());
            DiskCacheUtils.removeFromCache(issueName, loader.getDiskCache());
            return true;
        } catch (Exception e) {
            log.error("invalidateImageCached failed for " + issueName + ": " + e);
            return false;
        }
    }

    /**
     * Scales the image down and runs a few horizontal and vertical box-blur passes over it.
     */
    private static Bitmap blur(Bitmap source) {
        if (source == null) {
            return null;
        }
        // Math.max keeps an image narrower or shorter than 4 px from scaling to 0, which
        // createScaledBitmap rejects. Example: 1000x600 becomes 250x150.
        int w = Math.max(1, source.getWidth() / BLUR_DOWNSCALE);
        int h = Math.max(1, source.getHeight() / BLUR_DOWNSCALE);
        Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] buffer = new int[w * h];
        // Each pass blurs rows into buffer, then columns back into pixels, so after the loop the
        // result is always in pixels.
        for (int i = 0; i < BLUR_PASSES; i++) {
            boxBlur(pixels, buffer, w, h, BLUR_RADIUS, true);
            boxBlur(buffer, pixels, w, h, BLUR_RADIUS, false);
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * One box-blur pass along rows (horizontal) or columns, from src into dst, with a running sum
     * over a window of 2*radius+1 pixels clamped at the edges.
     */
    private static void boxBlur(int[] src, int[] dst, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        // Example: radius 6 gives a 13-pixel window; a channel sum stays at most 13 * 255 = 3315.
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int a = 0, r = 0, g = 0, b = 0;
            // Primes the sums for position 0; the indices before the line start are clamped, so
            // its first pixel is counted radius + 1 times.
            for (int k = -radius; k <= radius; k++) {
                int p = src[index(line, clamp(k, length), w, horizontal)];
                // The unsigned shift keeps alpha in 0 to 255; a signed shift would make opaque
                // pixels negative.
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int pos = 0; pos < length; pos++) {
                // Integer division truncates, so each channel may lose up to one step per pass.
                dst[index(line, pos, w, horizontal)] =
                        ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                // Slides the window by one: the pixel leaving on the left is subtracted, the one
                // entering on the right is added, both clamped at the line ends.
                int out = src[index(line, clamp(pos - radius, length), w, horizontal)];
                int in = src[index(line, clamp(pos + radius + 1, length), w, horizontal)];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int index(int line, int pos, int w, boolean horizontal) {
        // In the vertical pass a line is a column and pos is the row.
        return horizontal ? line * w + pos : pos * w + line;
    }

    private static int clamp(int pos, int length) {
        return pos < 0 ? 0 : (pos >= length ? length - 1 : pos);
    }
}
