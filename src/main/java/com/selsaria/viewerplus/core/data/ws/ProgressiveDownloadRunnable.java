/*
 * Downloads an issue's PDF one page at a time and reports progress for the whole issue, starting
 * with the pages nearest to where the reader is looking. The constructor asks the web service for
 * the issue's PDF size request, so the parent runnable's URL and header parameters come from that
 * call. run() skips pages whose files already exist and puts the rest into a position-keyed queue.
 * A goto-page receiver moves that queue's position while the download runs, and each page is
 * fetched by a separate page runnable whose callback updates the shared counters. The loop ends
 * when the queue is empty, the caller cancels, or failures reach the limit, and the result follows
 * from which of these ended it.
 */
package com.selsaria.viewerplus.core.data.ws;

import android.content.Context;
import android.util.SparseArray;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.receivers.GotoPageReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssuePageDownloadedReceiver;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.service.runnable.DownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.OnProgressUpdateCallback;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.ws.interfaces.IWebService;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

public class ProgressiveDownloadRunnable extends DownloadRunnable {

    private static final Logger       log                  = LoggerFactory.getLogger(ProgressiveDownloadRunnable.class);

    /**
     * Counts failures over the whole issue, not per page, and only FAILED results add to it, so
     * ten failed attempts on any mix of pages stop the download.
     */
    private static final int          FAIL_COUNT_LIMIT     = 10;

    /**
     * Read once when the class loads, so the application instance and its tracker must already
     * exist before this class is first used.
     */
    private static VPTrackerInterface2 mVPTracker          = VPApplication.getInstance().getVPTracker2();

    private Context                   context;
    private ICatalogItem                 issue;
    private OnProgressUpdateCallback  callback;
    /**
     * Holds the last "ticket" header seen by a page download, so that each later page request can
     * reuse it.
     */
    String                             mTicket              = null;

    long                               downloadedBytes      = 0;
    long                               fileSize             = 0;
    int                                percentage           = 0;
    int                                downloadedPages      = 0;
    int                                failCount            = 0;
    /**
     * Starts as FAILED and is overwritten by setResult at the end of run().
     */
    private DownloadResult               mResult              = DownloadResult.FAILED;
    boolean                            preview               = false;

    public ProgressiveDownloadRunnable(Context context, String appId, ICatalogItem issue, OnProgressUpdateCallback callback, boolean preview) {
        // Building the parent runnable requests the issue's PDF size route at construction time,
        // so getFileSize() and getHeaderParams() later refer to that request.
        super("PROGRESSIVE_DOWNLOAD_" + issue.getIssueCode(), VPApplication.getInstance().getWebservice().downloadIssuePdfsSize(issue, callback).getUrl(), null, callback, null);

        this.context = context;
        this.issue = issue;
        this.callback = callback;
        this.preview = preview;
    }

    /**
     * Created with the runnable, so a goto-page broadcast that arrives while run() still lists the
     * pages already moves its position.
     */
    ProgressiveDownloadQueue queue = new ProgressiveDownloadQueue();

    @Override
    public void run() {
        log.debug("starting progressive download!");

        // Created per run so each poll of the queue sees the latest page the reader moved to.
        GotoPageReceiver mGotoPageReceiver = new GotoPageReceiver() {

            @Override
            public void onGotoPage(String appId, Long issueId, Long pageId, int pagePosition, boolean selfGenerated) {
                log.info("received onGotoPage, position %d", pagePosition);
                queue.setPosition(pagePosition);
            }

        };
        mGotoPageReceiver.registerReceiver(context);

        IWebService ws = VPApplication.getInstance().getWebservice();
        IFileManager fm = VPApplication.getInstance().getFileManager();
        // In preview mode the list is cut down to preview pages, unless the issue belongs to the
        // configured preview magazine, which keeps every page.
        List<IPage> issuePagesUnfiltered = VPApplication.getInstance().getIssueManager().getIssue().getPages(issue.getId());
        List<IPage> issuePages;
        if(preview){
            if(!issue.getMagazineId().equals(VPApplication.getInstance().getVPConfiguration().getPreviewMagazineId())){
                issuePages = new ArrayList<>();
                for(IPage p : issuePagesUnfiltered){
                    if(p.isPreview()){
                        issuePages.add(p);
                    }
                }
            }else{
                issuePages = issuePagesUnfiltered;
            }
        }else{
            issuePages = issuePagesUnfiltered;
        }
        List<IPage> notDownloadedPages = new ArrayList<IPage>();

        // A page counts as done when its file exists on disk, so a restarted download resumes
        // without fetching those pages again.
        for (IPage page : issuePages) {
            File pageFile = fm.getIssuePdfPage(issue.getId(), page.getPosition());
            if (!pageFile.exists())
                notDownloadedPages.add(page);
            else
                downloadedPages++;
        }

        // Cleared first so pages left over from an earlier run of this object are not fetched
        // twice.
        queue.clear();
        queue.addAll(notDownloadedPages);

        final int numPages = issuePages.size();

        // The size is fetched only when it is still 0; getFileSize() also stores it in the field.
        if (this.fileSize == 0)
            this.fileSize = getFileSize();

        // Bytes are estimated per page by integer division, for example 1,000,000 bytes over 8
        // pages gives 125,000 per page, so 3 pages already on disk give 375,000. The guard avoids
        // dividing by zero for an issue with no pages.
        if (numPages > 0)
            this.downloadedBytes = (this.fileSize / numPages) * downloadedPages;

        log.debug("Downlaoded pages: " + downloadedPages + " of " + numPages + " " + downloadedBytes + " bytes of " + fileSize);
        callback.onBeforeDownloadStart(fileSize, getResponseCode(), new HashMap<String, String>());

        // Each pass downloads one page, the one nearest the current reading position.
        while (!queue.isEmpty() && !callback.isCancelledCallback() && failCount < FAIL_COUNT_LIMIT) {

            final IPage p = queue.poll();
            DownloadRunnable downloadPageRunnable = ws.downloadIssuePagePdf(issue, p, new OnProgressUpdateCallback() {

                @Override
                public void onProgressUpdate(int progressPercentage, long progressSize) {
                }

                @Override
                public boolean isCancelledCallback() {
                    return callback.isCancelledCallback();
                }

                @Override
                public void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File out) {

                    VPTrackerEvent2.VPTrackerEventResult trackerResult = VPTrackerEvent2.VPTrackerEventResult.FAIL;

                    switch (result) {
                        case FAILED: {

                            log.debug("download of page: " + out + " " + DownloadResult.FAILED);

                            // The page goes back under its own position, so unless the reader has
                            // moved, it is again the nearest page and is retried at once.
                            failCount++;
                            queue.add(p); // puts the page back into the queue

                            // Deletes the partial file so the existence check in a later run does
                            // not take it for a finished page.
                            if (out.exists()) out.delete();

                            trackerResult = VPTrackerEvent2.VPTrackerEventResult.FAIL;
                            
                            break;
                        }
                        case INTERRUPTED: {

                            log.debug("download of page: " + out + " " + DownloadResult.INTERRUPTED);

                            // An interrupted page is queued again without adding to failCount, so
                            // interruptions never trigger the failure limit.
                            queue.add(p); // puts the page back into the queue

                            if (out.exists()) out.delete();

                            mResult = DownloadResult.INTERRUPTED;
                            
                            trackerResult = VPTrackerEvent2.VPTrackerEventResult.CANCEL;
                            
                            break;
                        }
                        case SUCCESS: {
                            log.debug("download of page: " + out + " " + DownloadResult.SUCCESS);

                            downloadedPages++;
                            // Gives a whole-number percentage, for example 3 of 8 pages gives 300
                            // / 8 = 37.
                            percentage = (downloadedPages * 100) / numPages;

                            callback.onProgressUpdate(percentage, (fileSize / numPages) * downloadedPages);
                            downloadedBytes += (fileSize / numPages);

                            IssuePageDownloadedReceiver.sendPageDownloadedNotification(p, downloadedPages, numPages, percentage);
                            
                            trackerResult = VPTrackerEvent2.VPTrackerEventResult.SUCCESS;
                            
                            break;
                        }
                        default:
                            break;
                    }
                    
                    // Sends the END tracker event for this page whatever the outcome, matching the
                    // START event sent in onBeforeDownloadStart.
                    mVPTracker.trackIssuePageDownload(issue, p, trackerResult, VPTrackerInterface2.EventState.END);
                    
                }

                @Override
                public void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String> headers) {
                    log.debug("download of page " + p.getPosition() + " starting...");

                    // Keeps any ticket the server returns so the next page request can send it.
                    String ticket = headers.get("ticket");
                    if (ticket != null) {
                        mTicket = ticket;
                    }
                    mVPTracker.trackIssuePageDownload(issue, p, null, VPTrackerInterface2.EventState.START);
                    
                }
            });

            // A ticket captured from an earlier page takes priority over one in this runnable's
            // own header parameters, which come from the size request.
            String ticket = (String) this.getHeaderParams().get("ticket");
            if (mTicket != null) {
                // here we assume we have obtained the ticket in the onBeforeDownloadStart() callback
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ticket", mTicket);
                downloadPageRunnable.addHeaderParams(map);
            } else if (ticket != null) {
                // we may happen to get here if the pdf size checking obtained a ticket
                downloadPageRunnable.addHeaderParams(this.getHeaderParams());
            }

            // Called on the current thread, so pages are fetched one after another inside this
            // run().
            downloadPageRunnable.run();
        }

        // Checked in this order: cancellation wins even if failures also reached the limit. The
        // last branch means the queue emptied, because only that condition is left to end the
        // loop.
        this.setTerminated(true);

        if(callback.isCancelledCallback()) {
            setResult(DownloadResult.INTERRUPTED);
            callback.onDownloadFinish(DownloadResult.INTERRUPTED, isSuccessResultCode(), null);
        } else if(failCount >= FAIL_COUNT_LIMIT) {
            setResult(DownloadResult.FAILED);
            callback.onDownloadFinish(DownloadResult.FAILED, isSuccessResultCode(), null);
        } else {
            setResult(DownloadResult.SUCCESS);
            callback.onDownloadFinish(DownloadResult.SUCCESS, isSuccessResultCode(), null);
        }

        log.info("RESULT " + this.getResult());

        // Unregistered only after the final callback, so goto-page broadcasts are received for the
        // whole download.
        mGotoPageReceiver.unregisterReceiver(context);
    }

    @Override
    public long getFileSize() {
        // Stores the parent's value so the progress and byte estimates in run() use the same size.
        this.fileSize = super.getFileSize();
        return this.fileSize;
    }

    @Override
    protected void setResult(DownloadResult result) {
        this.mResult = result;
    }

    @Override
    public DownloadResult getResult() {
        return this.mResult;
    }

    @Override
    public void printDownloadStatus() {
        // Converts bytes to megabytes by dividing by 1024 twice, for example 375,000 bytes shows
        // as 0.36Mb.
        log.info(String.format("Download status of %s\t\t - Downloaded %.2fMb\t of\t %.2fMb -\t %d", this.getName(), (float)downloadedBytes/1024f/1024f, (float)fileSize/1024f/1024f, percentage));
    }

    @Override
    public void setCallback(OnProgressUpdateCallback callback) {
        this.callback = callback;
    }

    @Override
    public OnProgressUpdateCallback getCallback() {
        return this.callback;
    }

    /**
     * A queue of pages keyed by page position. One can set a position and then poll returns the page closest
     * to that position.
     * 
     */
    private class ProgressiveDownloadQueue implements Queue<IPage> {
        /**
         * Starts at 0, so until a goto-page broadcast arrives, poll hands out pages from the
         * lowest position upward.
         */
        private int     position = 0;
        /**
         * Keyed by page position, so adding a page at an existing position replaces the earlier
         * entry rather than adding a duplicate.
         */
        SparseArray<IPage> pages    = new SparseArray<IPage>();

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public boolean addAll(Collection<? extends IPage> pages) {
            for (IPage page : pages) {
                this.pages.put(page.getPosition(), page);
            }
            return true;
        }

        @Override
        public void clear() {
            pages.clear();
        }

        @Override
        public boolean contains(Object object) {
            if (object instanceof IPage) {
                IPage p = (IPage) object;
                if (pages.get(p.getPosition()) != null) return true;
            }
            return false;
        }

        @Override
        public boolean containsAll(Collection<?> collection) {

            // False as soon as any element is not a page or its position has no entry, and true
            // for an empty collection.
            Iterator<?> i = collection.iterator();
            while (i.hasNext()) {
                Object o = i.next();
                if (!(o instanceof IPage)) return false;

                IPage p = (IPage) o;

                if (pages.get(p.getPosition()) == null) return false;
            }

            return true;
        }

        @Override
        public boolean isEmpty() {
            return pages.size() == 0;
        }

        @Override
        public Iterator<IPage> iterator() {
            // Returns a snapshot copy in SparseArray key order, that is ascending position, so
            // later changes to the queue do not affect it.
            List<IPage> list = new ArrayList<IPage>();
            for (int i = 0; i < pages.size(); i++) {
                int pos = pages.keyAt(i);
                list.add(pages.get(pos));
            }
            return list.iterator();
        }

        @Override
        public boolean remove(Object object) {
            if (object instanceof IPage) {
                IPage p = (IPage) object;
                pages.remove(p.getPosition());
            }
            return false;
        }

        @Override
        public boolean removeAll(Collection<?> collection) {
            // Stops at the first element that is not a page or not present and returns false, and
            // pages removed before that point stay removed.
            Iterator<?> i = collection.iterator();
            while (i.hasNext()) {
                Object o = i.next();
                if (!(o instanceof IPage)) return false;

                IPage p = (IPage) o;

                if (pages.get(p.getPosition()) == null) return false;

                pages.remove(p.getPosition());
            }

            return true;
        }

        @Override
        public boolean retainAll(Collection<?> collection) {
            return false;
        }

        @Override
        public int size() {
            return pages.size();
        }

        @Override
        public Object[] toArray() {
            return null;
        }

        @Override
        public <T> T[] toArray(T[] array) {
            return null;
        }

        @Override
        public boolean add(IPage p) {
            pages.put(p.getPosition(), p);
            return true;
        }

        @Override
        public IPage element() {
            return null;
        }

        @Override
        public boolean offer(IPage e) {
            return false;
        }

        @Override
        public IPage peek() {
            return null;
        }

        @Override
        public IPage poll() {
            // Makes a linear scan for the smallest distance to the position. Because the
            // comparison is strict and SparseArray keys are in ascending order, a tie goes to the
            // lower position. For example, with pages 2, 4 and 7 and position 5, the distances are
            // 3, 1 and 2, so page 4 is returned. With position 3, pages 2 and 4 are equally close
            // and page 2 wins.
            int distance = Integer.MAX_VALUE;
            int key = Integer.MAX_VALUE;

            if (pages.size() > 0) {
                for (int i = 0; i < pages.size(); i++) {
                    IPage p = pages.get(pages.keyAt(i));

                    int diff = Math.abs(p.getPosition() - position);

                    if (diff < distance) {
                        distance = diff;
                        key = p.getPosition();
                    }
                }

                // The chosen page is taken out of the queue, so the same entry is returned only
                // once unless it is added back.
                IPage page = pages.get(key);
                pages.remove(key);
                return page;
            } else {
                return null;
            }
        }

        @Override
        public IPage remove() {
            return null;
        }

    }
}
