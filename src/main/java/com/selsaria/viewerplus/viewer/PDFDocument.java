/*
 * Wraps a document's pages in an int-keyed SparseArray that callers read directly.
 */
package com.selsaria.viewerplus.viewer;

import android.util.SparseArray;

public class PDFDocument {
    public final SparseArray<PDFPage> pdfPages;

    public PDFDocument(SparseArray<PDFPage> pdfPages){
        this.pdfPages = pdfPages;
    }
}
