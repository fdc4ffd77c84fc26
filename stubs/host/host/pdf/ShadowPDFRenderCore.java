// Stand-in for the native pdf_rendering library that PDFRenderCore loads: a Robolectric shadow that
// implements PDFRenderCore's native methods with Apache PDFBox, rendering on the JVM.
package host.pdf;

import android.graphics.Bitmap;

import com.selsaria.viewerplus.core.pdfrender.PDFRenderCore;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One shadow per PDFRenderCore holds the open document and the current page, as the native globals
 * do; the handle returned by the opens is only a non-zero token, zero meaning the open failed.
 */
@Implements(PDFRenderCore.class)
public class ShadowPDFRenderCore {

    private static final AtomicLong nextHandle = new AtomicLong(1);

    @RealObject
    private PDFRenderCore realCore;

    private PDDocument document;
    private PDFRenderer renderer;
    private int currentPage;

    @Implementation
    protected long nativeOpenPDFFile(String filePath) {
        try {
            return open(Loader.loadPDF(new File(filePath)));
        } catch (IOException e) {
            return 0;
        }
    }

    /** Reads the buffer that the constructor stored in the fileBuffer field. */
    @Implementation
    protected long nativeOpenPDFBuffer() {
        byte[] buffer = ReflectionHelpers.getField(realCore, "fileBuffer");
        try {
            return open(Loader.loadPDF(buffer));
        } catch (IOException e) {
            return 0;
        }
    }

    private long open(PDDocument doc) {
        document = doc;
        renderer = new PDFRenderer(doc);
        currentPage = 0;
        return nextHandle.getAndIncrement();
    }

    @Implementation
    protected int nativeCountPages() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected void nativeGotoPage(int pageIndex) {
        currentPage = pageIndex;
    }

    /** Width in points of the page as shown: the crop box, turned by the page rotation. */
    @Implementation
    protected float nativeGetCurrentPageWidth() {
        PDPage page = document.getPage(currentPage);
        PDRectangle box = page.getCropBox();
        return isTurned(page) ? box.getHeight() : box.getWidth();
    }

    @Implementation
    protected float nativeGetCurrentPageHeight() {
        PDPage page = document.getPage(currentPage);
        PDRectangle box = page.getCropBox();
        return isTurned(page) ? box.getWidth() : box.getHeight();
    }

    private static boolean isTurned(PDPage page) {
        return page.getRotation() % 180 != 0;
    }

    /**
     * Draws into the bitmap, from its top-left corner, the tileWidth x tileHeight part at
     * (tileX, tileY) of the current page scaled to pageWidth x pageHeight pixels, on white.
     */
    @Implementation
    protected void nativeRenderCurrentPage(Bitmap bitmap, int pageWidth, int pageHeight, int tileX, int tileY,
            int tileWidth, int tileHeight) {
        float scaleX = pageWidth / nativeGetCurrentPageWidth();
        float scaleY = pageHeight / nativeGetCurrentPageHeight();
        BufferedImage image = new BufferedImage(tileWidth, tileHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setBackground(Color.WHITE);
            graphics.clearRect(0, 0, tileWidth, tileHeight);
            graphics.translate(-tileX, -tileY);
            renderer.renderPageToGraphics(currentPage, graphics, scaleX, scaleY);
        } catch (IOException e) {
            throw new RuntimeException("cannot render page " + currentPage, e);
        } finally {
            graphics.dispose();
        }
        int[] pixels = image.getRGB(0, 0, tileWidth, tileHeight, null, 0, tileWidth);
        bitmap.setPixels(pixels, 0, tileWidth, 0, 0, tileWidth, tileHeight);
    }

    @Implementation
    protected void nativeDestroy() {
        try {
            document.close();
        } catch (IOException e) {
            // nothing is left to free
        }
        document = null;
        renderer = null;
    }
}
