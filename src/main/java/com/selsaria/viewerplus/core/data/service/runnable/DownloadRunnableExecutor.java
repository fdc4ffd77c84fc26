/*
 * Runs a set of named DownloadRunnables on a fixed thread pool and folds their progress into one
 * overall percentage. putDownloadRunnable wraps each runnable's callback with one that feeds
 * shared counters and listeners, then registers the runnable by name. head() sends every HEAD
 * request on a second pool to sum file sizes into totalLength, and run() submits all downloads and
 * blocks until they end. Each of these shuts its pool down, so each works once until clear()
 * builds new pools and resets the counters.
 */
package com.selsaria.viewerplus.core.data.service.runnable;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadRunnableExecutor {

    private static final Logger log = LoggerFactory.getLogger(DownloadRunnableExecutor.class);

    /**
     * Both pools have the same size: the first runs downloads and the second runs HEAD requests.
     */
    private ExecutorService mThreadPoolExecutor, mHeadThreadPoolExecutor;
    /**
     * Insertion-ordered, so downloads are submitted and logged in the order they were added; a
     * repeated name replaces the earlier entry.
     */
    private Map<String, DownloadRunnable> mDownloadRunnables;
    private Map<String, Boolean> mRequired;
    /**
     * totalLength sums the HEAD sizes. commonProgressSize holds the bytes received by downloads
     * that have not yet finished with SUCCESS.
     */
    AtomicLong totalLength = new AtomicLong(0), commonProgressSize = new AtomicLong(0);
    /**
     * Sum of the pre-transfer sizes of the downloads that finished with SUCCESS.
     */
    long downloadedBytes = 0;
    int mThreadPoolSize = 0;
    /**
     * Highest percentage sent to the listener so far, so reported values only ever rise.
     */
    int currentPercentage = 0;

    private OnTotalProgressChangedListener onProgressChanged;
    private OnDownloadFinishListener onDownloadFinishListener;
    private OnRequiredDownloadWasFailListener onRequiredDownloadWasFailListener;
    boolean mRequiredDownloadFail;

    public DownloadRunnableExecutor(int threadPoolSize) {
        this.mThreadPoolSize = threadPoolSize;
        mThreadPoolExecutor = Executors.newFixedThreadPool(threadPoolSize);
        mHeadThreadPoolExecutor = Executors.newFixedThreadPool(threadPoolSize);
        mDownloadRunnables = new LinkedHashMap<>();
        mRequired = new HashMap<>();
        mRequiredDownloadFail = false;
    }

    public void clear() {
        // shutdownNow interrupts running tasks. Fresh pools are created because a shut-down
        // executor rejects new tasks. Listeners are kept.
        mThreadPoolExecutor.shutdownNow();
        mThreadPoolExecutor = Executors.newFixedThreadPool(mThreadPoolSize);
        mHeadThreadPoolExecutor.shutdownNow();
        mHeadThreadPoolExecutor = Executors.newFixedThreadPool(mThreadPoolSize);
        mDownloadRunnables.clear();
        mRequired.clear();
        downloadedBytes = 0;
        currentPercentage = 0;
        totalLength.set(0);
        commonProgressSize.set(0);
        mRequiredDownloadFail = false;
    }

    public void setOnRequiredDownloadWasFailListener(OnRequiredDownloadWasFailListener onRequiredDownloadWasFailListener) {
        this.onRequiredDownloadWasFailListener = onRequiredDownloadWasFailListener;
    }

    public OnRequiredDownloadWasFailListener getOnRequiredDownloadWasFailListener() {
        return onRequiredDownloadWasFailListener;
    }

    public void setOnProgressUpdate(OnTotalProgressChangedListener onProgressUpdate) {
        onProgressChanged = onProgressUpdate;
    }

    public OnTotalProgressChangedListener getOnProgressUpdate() {
        return onProgressChanged;
    }

    public void setOnDownloadFinishListener(OnDownloadFinishListener onDownloadFinishListener) {
        this.onDownloadFinishListener = onDownloadFinishListener;
    }

    public OnDownloadFinishListener getOnDownloadFinishListener() {
        return onDownloadFinishListener;
    }

    public void putDownloadRunnable(DownloadRunnable runnable, boolean required) {
        log.info("putDownloadRunnable: " + runnable.getName() + " - required:" + required);
        mRequired.put(runnable.getName(), required);
        final OnProgressUpdateCallback runnableCallback = runnable.getCallback();
        // Replaces the runnable's callback with a wrapper that still forwards to the old one. Any
        // callback of the runnable's own must therefore be set before this call, because a later
        // setCallback would drop the wrapper.
        runnable.setCallback(new OnProgressUpdateCallback() {
            // Per-runnable state: the last progress value seen and the size reported before the
            // transfer starts.
            long prevProgressSize = 0, fileSize;
            @Override
            public void onProgressUpdate(int progressPercentage, long progressSize) {
                // Only increases are added. For example, updates of 300, 100 and 250 add 300, 0
                // and 150; a drop just lowers the base.
                if (progressSize > prevProgressSize) {
                    commonProgressSize.addAndGet(progressSize-prevProgressSize);
                }
                prevProgressSize = progressSize;
                int percentage = 0;
                if (totalLength.get() > 0) {
                    // For example, a total of 1000 with 400 finished and 150 in flight gives (150
                    // + 400) * 100 / 1000 = 55. The result stays 0 until head() has set a positive
                    // total.
                    percentage = (int)((commonProgressSize.get() + downloadedBytes) * 100 / totalLength.get());
                }
                if (runnableCallback != null) {
                    runnableCallback.onProgressUpdate(progressPercentage, progressSize);
                }
                // The listener fires only when the percentage rises above the last value sent.
                if (onProgressChanged != null && percentage > currentPercentage) {
                    currentPercentage = percentage;
                    onProgressChanged.onProgressChanged(percentage);
                }
            }

            @Override
            public void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File out) {
                if (DownloadResult.SUCCESS == result) {
                    // Moves the file's bytes from the in-flight counter to the finished total so
                    // they are not counted twice, using the size from onBeforeDownloadStart rather
                    // than the bytes seen.
                    downloadedBytes += fileSize;
                    commonProgressSize.getAndAdd(-fileSize);
                }
                log.info("onDownloadFinish %s - downloadedFile: %s - Result: %s", runnable.getName(), out, result);
                if (result.equals(DownloadResult.FAILED)) {
                    // A required failure is reported only when the status was not an accepted one;
                    // FAILED with an accepted status only deletes the file.
                    if (required && onRequiredDownloadWasFailListener != null && !runnable.isSuccessResultCode()) {
                        onRequiredDownloadWasFailListener.onRequiredDownloadWasFail(runnable);
                    }
                    // The partial file of a failed download is deleted before the runnable's own
                    // callback runs.
                    if (out != null && out.exists()) {
                        out.delete();
                    }
                }
                if (runnableCallback != null) {
                    runnableCallback.onDownloadFinish(result, isSuccessResultCode, out);
                }
                if (onDownloadFinishListener != null) {
                    onDownloadFinishListener.onDownloadFinish(runnable);
                }
            }

            @Override
            public void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String> headers) {
                this.fileSize = fileSize;
                if (runnableCallback != null) {
                    runnableCallback.onBeforeDownloadStart(fileSize, responseCode, headers);
                }
            }

            @Override
            public boolean isCancelledCallback() {
                return runnableCallback != null ? runnableCallback.isCancelledCallback() : false;
            }
        });
        // Registered after wrapping, so every stored runnable already reports into the shared
        // counters.
        mDownloadRunnables.put(runnable.getName(), runnable);
    }

    /**
     * Fetches every size in parallel and blocks until all HEAD tasks end. It must come before
     * run(), or the overall percentage stays 0.
     */
    public void head() {
        for (final DownloadRunnable runnable: mDownloadRunnables.values()) {
            mHeadThreadPoolExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Adds whatever getFileSize returns; a positive cached size avoids a network
                    // request.
                    totalLength.addAndGet(runnable.getFileSize());
                    // Every registered name has an mRequired entry, so this unboxing finds a
                    // value. The listener is called from pool threads.
                    if (!runnable.isSuccessResultCode() && mRequired.get(runnable.getName())
                            && onRequiredDownloadWasFailListener != null) {
                        onRequiredDownloadWasFailListener.onRequiredDownloadWasFail(runnable);
                    }
                }
            });
        }
        // shutdown lets queued tasks finish but accepts no more, so a second head() without
        // clear() would have its tasks rejected.
        mHeadThreadPoolExecutor.shutdown();
        try {
            log.debug("Thread pool (head) - waiting download tasks");
            // Long.MAX_VALUE nanoseconds is about 292 years, so this waits until every task ends.
            // An interrupt ends the wait early and is only logged.
            mHeadThreadPoolExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            log.debug("Thread pool (head) - download of all task completed");
        } catch (InterruptedException e) {
            log.warn("Thread pool (head) - interrupted exception");
        }
        for (DownloadRunnable r: mDownloadRunnables.values()) {
            log.info("(HEAD) %s - resultCode: %d - isSuccess: %s - required: %s", r.getName(), r.getResponseCode(), r.isSuccessResultCode(), mRequired.get(r.getName()));
        }
    }

    public void run() {
        // Skips everything when the flag is set; clear() resets it to false.
        if (mRequiredDownloadFail) {
            return;
        }
        for (DownloadRunnable runnable: mDownloadRunnables.values()) {
            // Tasks beyond the pool size wait in the queue and start as threads free up.
            mThreadPoolExecutor.execute(runnable);
        }
        mThreadPoolExecutor.shutdown();
        try {
            log.debug("Thread pool - waiting download tasks");
            // Same unbounded wait as head(): the caller blocks until every download task has ended
            // or the thread is interrupted.
            mThreadPoolExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            log.debug("Thread pool - download of all task completed");
        } catch (InterruptedException e) {
            log.warn("Thread pool - interrupted exception");
        }
        for (DownloadRunnable r: mDownloadRunnables.values()) {
            log.info("%s - resultCode: %d - isSuccess: %s - required: %s", r.getName(), r.getResponseCode(), r.isSuccessResultCode(), mRequired.get(r.getName()));
        }
    }

    DownloadRunnable getDownloadRunnable(String runnableName) {
        return mDownloadRunnables.get(runnableName);
    }

    public List<DownloadRunnable> getDownloadRunnables() {
        return new ArrayList<>(mDownloadRunnables.values());
    }

    public boolean isRequired(DownloadRunnable runnable) {
        // Names that were never registered count as not required.
        return mRequired.get(runnable.getName()) != null ? mRequired.get(runnable.getName()) : false;
    }

    /**
     * Counts runnables whose run() has not returned, including ones that have not started.
     */
    public boolean checkIfOnlyOneTaskIsRunning() {
        int running = 0;
        for (DownloadRunnable runnable: getDownloadRunnables()) {
            if (!runnable.isTerminated()) {
                ++running;
            }
        }
        return running == 1;
    }

    public AtomicLong getCommonProgressSize() {
        return commonProgressSize;
    }

    public AtomicLong getTotalLength() {
        return totalLength;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public void setCommonProgressSize(long commonProgressSize) {
        this.commonProgressSize.set(commonProgressSize);
    }

    public void setTotalLength(long totalLength) {
        this.totalLength.set(totalLength);
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public boolean isRequiredDownloadFail() {
        return mRequiredDownloadFail;
    }

    public interface OnRequiredDownloadWasFailListener {
        void onRequiredDownloadWasFail(DownloadRunnable runnable);
    }

    public interface OnTotalProgressChangedListener {
        void onProgressChanged(int percentage);
    }

    public interface OnDownloadFinishListener {
        void onDownloadFinish(DownloadRunnable runnable);
    }
}
