/*
 * Builds a one-page PDF with PDFBox in a temporary folder, opens it with PDFRenderCore, and checks
 * the page count, page size and the colours of a rendered tile.
 */
package com.selsaria.viewerplus.core.pdfrender;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.selsaria.viewerplus.viewer.Size;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PDFRenderCoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A 200x100 point page whose left half is red; renders a tile across the middle at twice the size. */
    @Test
    public void rendersTileOfPage() throws Exception {
        File pdf = tmp.newFile("page.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(200, 100));
            doc.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                content.setNonStrokingColor(java.awt.Color.RED);
                content.addRect(0, 0, 100, 100);
                content.fill();
            }
            doc.save(pdf);
        }

        // PDFRenderCore is opened on the file path and released with destroy before the bitmap is
        // checked.
        PDFRenderCore core = new PDFRenderCore(pdf.getAbsolutePath());
        assertEquals(1, core.countPages());
        Size size = core.getPageSize(0);
        assertEquals(200f, size.width, 0.01f);
        assertEquals(100f, size.height, 0.01f);

        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // Read as a full size of 400x200, an offset of (150,50) and a 100x100 tile. The red
        // rectangle then covers x 0..199 of the scaled page, so tile pixel x=10 maps to 160 (red)
        // and x=90 maps to 240 (white).
        core.renderPage(0, bitmap, 400, 200, 150, 50, 100, 100);
        core.destroy();
        assertEquals(Color.RED, bitmap.getPixel(10, 10));
        assertEquals(Color.WHITE, bitmap.getPixel(90, 90));
    }
}
