package com.selsaria.viewerplus.viewer;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.pdfrender.PDFRenderCore;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Renders the single-page PDF files of the reader through PDFRenderCore.
 * <p>
 * Requests are queued and rendered one at a time on a single background thread; each result is
 * posted to the UI thread and handed to the listener registered under the request id at that
 * moment, so a listener removed meanwhile gets nothing. Every use of PDFRenderCore, including the
 * synchronous tile renders, holds one lock, so only one document is open at a time.
 * <p>
 * When the native rendering library cannot be loaded, rendering is switched off for good: page
 * requests answer a null bitmap (the raster thumbnail stays) and tiles stay blank.
 */
public class RenderCore {

    private static final Logger log = LoggerFactory.getLogger(RenderCore.class);

    /** Single-page files: the page to render is always the first one. */
    private static final int PDF_PAGE = 0;

    private static RenderCore instance;

    private final SparseArray<OnPageRenderedListener> mListeners = new SparseArray<OnPageRenderedListener>();
    private final LinkedList<RenderingRequest> mQueue = new LinkedList<RenderingRequest>();
    /**
     * A single worker thread means queued requests are rendered strictly one after another. It is
     * a daemon thread so it never keeps the process alive.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "RenderCore");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Object mRenderLock = new Object();
    /**
     * This flag only goes from true to false, and nothing sets it back. After the first
     * LinkageError, every later open returns null without touching PDFRenderCore.
     */
    private volatile boolean mRenderingAvailable = true;

    public interface OnPageRenderedListener {
        void onPageRendered(RenderingRequest renderingRequest, Bitmap bitmap);
    }

    private RenderCore() {
    }

    public static synchronized RenderCore getInstance() {
        if (instance == null) {
            instance = new RenderCore();
        }
        return instance;
    }

    public void addOnPageRenderedListener(int id, OnPageRenderedListener listener) {
        synchronized (mListeners) {
            mListeners.put(id, listener);
        }
    }

    public void removeOnPageRenderedListener(int id) {
        synchronized (mListeners) {
            mListeners.remove(id);
        }
    }

    /**
     * Queues the request; a request already waiting is not queued twice.
     */
    public void requestRendering(RenderingRequest renderingRequest) {
        if (renderingRequest == null) {
            return;
        }
        synchronized (mQueue) {
            // RenderingRequest does not override equals, so this check only catches the very same
            // object queued twice. A new request for the same file and id is queued again.
            if (mQueue.contains(renderingRequest)) {
                return;
            }
            mQueue.add(renderingRequest);
        }
        // There is one task per queued request, and each task takes one request. A request removed
        // before its task runs leaves that task to find the queue empty or to take the next
        // request.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                renderNext();
            }
        });
    }

    /**
     * Drops the request if it is still waiting; a render already running completes, and its
     * result reaches only a listener still registered under the id.
     */
    public void removeRenderingRequest(RenderingRequest renderingRequest) {
        synchronized (mQueue) {
            mQueue.remove(renderingRequest);
        }
    }

    /**
     * Renders, on the calling thread, the part of the page at (tileX, tileY) of size tileW x tileH
     * into the bitmap, with the page scaled to pageW x pageH.
     */
    public void renderPageTile(String pdfPath, Bitmap bitmap, int pageW, int pageH, int tileX, int tileY, int tileW, int tileH) {
        synchronized (mRenderLock) {
            // This runs on the caller's thread and waits on the render lock. A tile render
            // therefore blocks while a queued page render is running.
            PDFRenderCore core = open(pdfPath);
            if (core == null) {
                return;
            }
            try {
                core.renderPage(PDF_PAGE, bitmap, pageW, pageH, tileX, tileY, tileW, tileH);
            } catch (LinkageError e) {
                disableRendering(e);
            } catch (RuntimeException e) {
                log.error("cannot render a tile of " + pdfPath + ": " + e);
            } finally {
                // Each call opens the document and destroys it before the lock is released, so no
                // document stays open between calls.
                core.destroy();
            }
        }
    }

    /** One queued request per call, taken in arrival order; removed requests leave nothing. */
    private void renderNext() {
        final RenderingRequest request;
        synchronized (mQueue) {
            // The head of the list is taken, which gives arrival order.
            request = mQueue.poll();
        }
        if (request == null) {
            return;
        }
        // Rendering happens outside the queue lock, so requests can be added or removed while a
        // page renders.
        final Bitmap bitmap = renderFitted(request);
        // The listener is looked up on the UI thread at delivery time, not at request time. The
        // bitmap passed on may be null.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnPageRenderedListener listener;
                synchronized (mListeners) {
                    listener = mListeners.get(request.getId());
                }
                if (listener != null) {
                    listener.onPageRendered(request, bitmap);
                }
            }
        });
    }

    /** Renders the whole page as large as fits in the request's area; null on failure. */
    private Bitmap renderFitted(RenderingRequest request) {
        synchronized (mRenderLock) {
            PDFRenderCore core = open(request.getPdf().getAbsolutePath());
            if (core == null) {
                return null;
            }
            try {
                Size pageSize = core.getPageSize(PDF_PAGE);
                Point area = request.getAvailableArea();
                // Page 600x800 in area 300x300: min(0.5, 0.375) = 0.375, giving 225x300. The
                // division is float because the page size is float.
                float scale = Math.min(area.x / pageSize.width, area.y / pageSize.height);
                int width = (int) (pageSize.width * scale);
                int height = (int) (pageSize.height * scale);
                // Truncation can give 0 for a tiny area, and a zero area or page dimension gives
                // NaN or 0. Both are refused here instead of reaching createBitmap.
                if (width <= 0 || height <= 0) {
                    log.warn("cannot render " + request.getPdf() + " with size " + pageSize + " in " + area);
                    return null;
                }
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                core.renderPage(PDF_PAGE, bitmap, width, height, 0, 0, width, height);
                return bitmap;
            } catch (LinkageError e) {
                disableRendering(e);
                return null;
            } catch (RuntimeException e) {
                log.error("cannot render " + request.getPdf() + ": " + e);
                return null;
            } finally {
                core.destroy();
            }
        }
    }

    /**
     * The first use of PDFRenderCore runs its static initialiser, which loads the native library:
     * without it an UnsatisfiedLinkError, and later a NoClassDefFoundError, is thrown here.
     */
    private PDFRenderCore open(String pdfPath) {
        if (!mRenderingAvailable) {
            return null;
        }
        try {
            return new PDFRenderCore(pdfPath);
        } catch (LinkageError e) {
            disableRendering(e);
        } catch (Exception e) {
            log.error("cannot open " + pdfPath + ": " + e);
        }
        return null;
    }

    private void disableRendering(LinkageError e) {
        log.error("PDF rendering not available: " + e);
        mRenderingAvailable = false;
    }
}
