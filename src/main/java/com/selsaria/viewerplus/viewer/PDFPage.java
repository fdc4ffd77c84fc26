package com.selsaria.viewerplus.viewer;

import android.graphics.BitmapFactory;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.io.File;

/**
 * One page of the reader: the page data, its single-page PDF file and its 1-based position.
 */
public class PDFPage {

    /** Raster used as the thumbnail shown until the PDF is rendered. */
    private static final String THUMB_RASTER = "30";
    /** Size used when neither the page data nor the thumbnail give one. */
    private static final float DEFAULT_WIDTH = 768f;
    private static final float DEFAULT_HEIGHT = 1024f;

    public IPage pageData;
    public File file;
    /** 1-based position of the page in its issue */
    public int numPage;

    public PDFPage(IPage pageData) {
        this.pageData = pageData;
        // Pages are named by this position, both the PDF file and the thumbnail raster.
        this.numPage = pageData.getPosition();
        this.file = VPApplication.getInstance().getFileManager().getIssuePdfPage(pageData.getIssueId(), numPage);
    }

    public int getNumPage() {
        return numPage;
    }

    public File getFile() {
        return file;
    }

    public File getThumbFile() {
        return VPApplication.getInstance().getFileManager().getIssuePageRaster(pageData.getIssueId(), THUMB_RASTER, numPage);
    }

    /**
     * Never zero, since callers divide by it: a page without a size takes the thumbnail's size.
     */
    public Size getSize() {
        // Both sides must be positive; one zero side is as good as none.
        if (pageData.getWidth() > 0 && pageData.getHeight() > 0) {
            return new Size(pageData.getWidth(), pageData.getHeight());
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are read; no bitmap is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(getThumbFile().getAbsolutePath(), options);
        // A missing or unreadable thumbnail leaves no positive size, so the default is used.
        if (options.outWidth > 0 && options.outHeight > 0) {
            return new Size(options.outWidth, options.outHeight);
        }
        // A 3:4 portrait page.
        return new Size(DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }
}
