/*
 * Wraps a native PDF renderer loaded from a library: a constructor opens a file path or an
 * in-memory buffer, then callers ask for page sizes and render page tiles into bitmaps. The native
 * side keeps one current page, so getPageSize and renderPage each move to the requested page
 * first, and their synchronized locks keep another thread from switching pages between the move
 * and the read or render.
 */
package com.selsaria.viewerplus.core.pdfrender;

import android.graphics.Bitmap;

import com.selsaria.viewerplus.viewer.Size;

public class PDFRenderCore {
	static {
		System.loadLibrary("pdf_rendering");
	}

	/**
	 * Handle from the native open call; zero means the open failed or destroy has run.
	 */
	private long globals;
	/**
	 * Set before nativeOpenPDFBuffer, which takes no arguments, is called.
	 */
	private byte[] fileBuffer;
	private float currentPageWidth;
	private float currentPageHeight;
	/**
	 * Minus one means not yet counted; countPages fills it once and returns the cached value
	 * afterwards.
	 */
	private int pageCount = -1;

	public PDFRenderCore(String pdfFilepath) throws Exception {
		globals = nativeOpenPDFFile(pdfFilepath);
		if (globals != 0) {
			countPages();
		} else {
			throw new Exception("Cannot open PDF file: " + pdfFilepath);
		}
	}

	public PDFRenderCore(byte[] buffer) throws Exception {
		this.fileBuffer = buffer;
		globals = nativeOpenPDFBuffer();
		if (globals != 0) {
			countPages();
		} else {
			throw new Exception("Cannot open file buffer");
		}
	}

	public synchronized int countPages() {
		if (pageCount < 0) {
			pageCount = nativeCountPages();
		}
		return pageCount;
	}

	/**
	 * Clamps the index into range before moving, e.g. with 10 pages, 12 becomes 9 and -3 becomes
	 * 0, then caches the new page's size.
	 */
	public void openPage(int pagePosition) {
		if (pagePosition > pageCount - 1) {
			pagePosition = pageCount - 1;
		} else if (pagePosition < 0) {
			pagePosition = 0;
		}
		nativeGotoPage(pagePosition);
		currentPageWidth = nativeGetCurrentPageWidth();
		currentPageHeight = nativeGetCurrentPageHeight();
	}

	public synchronized Size getPageSize(int pagePosition) {
		openPage(pagePosition);
		return new Size(currentPageWidth, currentPageHeight);
	}

	public synchronized void renderPage(int pagePosition, Bitmap bitmap, int pageWidth, int pageHeight, int tileX, int tileY,
			int tileWidth, int tileHeight) {
		openPage(pagePosition);
		nativeRenderCurrentPage(bitmap, pageWidth, pageHeight, tileX, tileY, tileWidth, tileHeight);
	}

	public synchronized void destroy() {
		nativeDestroy();
		globals = 0;
	}

	/** Count pages of the opened file. */
	private native int nativeCountPages();

	/** Free the native file descriptor. */
	private native void nativeDestroy();

	/** Get the height of the current page. */
	private native float nativeGetCurrentPageHeight();

	/** Get the width of the current page. */
	private native float nativeGetCurrentPageWidth();

	/** Go to the given page. */
	private native void nativeGotoPage(int pageIndex);

	/** Open the file using buffer. */
	private native long nativeOpenPDFBuffer();

	/** Open the file. */
	private native long nativeOpenPDFFile(String filePath);

	/** Render the current page at the bitmap. */
	private native void nativeRenderCurrentPage(Bitmap bitmap,
			int pageWidth,
			int pageHeight,
			int tileX,
			int tileY,
			int tileWidth,
			int tileHeight);
}
