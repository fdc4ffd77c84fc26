/*
 * Downloads, aborts or deletes the extra-content archives for a range of an issue's pages. Static
 * helpers pack the page range, issue id, app id and action into an intent. onHandleIntent reads
 * these back, looks up the issue, and then hands a runnable to IssueExtrasDownloadReferee, asks
 * the referee to abort, or deletes files. The runnable calls downloadExtraForPage, which queues
 * one download per page not yet recorded, broadcasts total progress, unzips archives into the
 * issue's extras directory and records their files. Results reach listeners as
 * ExtraPagesDownloadStatusReceiver states such as aborted, downloaded, error, deleted or
 * connection unavailable.
 */
package com.selsaria.viewerplus.core.data.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.receivers.ExtraPagesDownloadStatusReceiver;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.service.runnable.DownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.DownloadRunnableExecutor;
import com.selsaria.viewerplus.core.data.service.runnable.OnProgressUpdateCallback;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Silences the lint hint to use SparseArray for the HashMap<Integer, ...> maps built in this
 * class.
 */
@SuppressLint("UseSparseArrays")
public class IssueExtrasDownloadService extends IntentService {
    private static final Logger log = LoggerFactory.getLogger(IssueExtrasDownloadService.class);
    private IFileManager mFileManager;

    public static final String ACTION_DOWNLOAD = "download";
    public static final String ACTION_ABORT = "abort";
    public static final String ACTION_DELETE = "delete";
    /**
     * Extra key whose value picks one of the three actions handled in onHandleIntent.
     */
    public static final String EXTRA_DOWNLOAD_ACTION = "extraDownloadAction";

    /**
     * Sends the intent only when a connection is available. Otherwise no service starts, and
     * listeners for this range get CONNECTION_UNAVAILABLE at once.
     */
    public static void downloadExtrasForPages(final Context context, final String appId, final ICatalogItem issue, final int startPage, final int endPage) {
        if (VPUtilities.isConnectionAvailable()) {
            final Intent i = new Intent(context, IssueExtrasDownloadService.class);
            // These key strings must match the ones read back in onHandleIntent.
            i.putExtra("extraStartPagePosition", startPage);
            i.putExtra("extraEndPagePosition", endPage);
            i.putExtra("extraIssueId", issue.getId());
            i.putExtra("extraAppId", appId);
            i.putExtra(EXTRA_DOWNLOAD_ACTION, ACTION_DOWNLOAD);
            log.info("launch downloadExtrasForPages");
            context.startService(i);
        } else {
            ExtraPagesDownloadStatusReceiver.sendBroadcast(context, appId, issue.getId(), startPage, endPage, ExtraPagesDownloadStatusReceiver.STATE.CONNECTION_UNAVAILABLE);
        }
    }

    /**
     * Also needs a connection; without one the abort intent is not sent and CONNECTION_UNAVAILABLE
     * is broadcast instead. The range and issue travel along, but onHandleIntent does not use them
     * for abort.
     */
    public static void abortDownloadExtrasForPages(final Context context, final String appId, final ICatalogItem issue, final int startPage, final int endPage) {
        if (VPUtilities.isConnectionAvailable()) {
            final Intent i = new Intent(context, IssueExtrasDownloadService.class);
            i.putExtra("extraStartPagePosition", startPage);
            i.putExtra("extraEndPagePosition", endPage);
            i.putExtra("extraIssueId", issue.getId());
            i.putExtra("extraAppId", appId);
            i.putExtra(EXTRA_DOWNLOAD_ACTION, ACTION_ABORT);
            log.info("abort downloadExtrasForPages");
            context.startService(i);
        } else {
            ExtraPagesDownloadStatusReceiver.sendBroadcast(context, appId, issue.getId(), startPage, endPage, ExtraPagesDownloadStatusReceiver.STATE.CONNECTION_UNAVAILABLE);
        }
    }

    /**
     * Unlike download and abort, delete is sent without a connectivity check because it only works
     * on local files.
     */
    public static void deleteDownloadExtrasForPages(final Context context, final String appId, final ICatalogItem issue, final int startPage, final int endPage) {
        final Intent i = new Intent(context, IssueExtrasDownloadService.class);
        i.putExtra("extraStartPagePosition", startPage);
        i.putExtra("extraEndPagePosition", endPage);
        i.putExtra("extraIssueId", issue.getId());
        i.putExtra("extraAppId", appId);
        i.putExtra(EXTRA_DOWNLOAD_ACTION, ACTION_DELETE);
        log.info("abort downloadExtrasForPages");
        context.startService(i);
    }

    /**
     * Takes the file manager from the application object here, so the application must be
     * initialised before the service is created.
     */
    public IssueExtrasDownloadService() {
        super("IssueExtrasDownloadService");
        mFileManager = VPApplication.getInstance().getFileManager();
    }

    /**
     * Carries one download request into the referee's background task. As an inner class it keeps
     * a reference to the service that created it, and downloadExtraForPage uses that service for
     * broadcasts and unzipping after onHandleIntent has returned. The aborted flag is set from the
     * service thread and is read by the download callbacks and after the queue finishes.
     */
    public class IssueDownloadExtraRunnable implements Runnable {
        ICatalogItem mIssue;
        String mAppId;
        int startPage;
        int endPage;
        boolean aborted = false;

        public IssueDownloadExtraRunnable(final String appId, final ICatalogItem issue, final int startPage, final int endPage) {
            mAppId = appId;
            mIssue = issue;
            this.startPage = startPage;
            this.endPage = endPage;
        }

        public void abort() {
            aborted = true;
        }

        public boolean isAborted() {
            return aborted;
        }

        @Override
        public void run() {
            // The issue id is passed on separately, but downloadExtraForPage uses it only to
            // record downloaded files; every other step reads mIssue.
            downloadExtraForPage(this, mIssue.getId());
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final Bundle extras = intent.getExtras();
        final String action = extras.getString(EXTRA_DOWNLOAD_ACTION);
        final long issueId = extras.getLong("extraIssueId");
        final String appId = extras.getString("extraAppId");
        final int start = extras.getInt("extraStartPagePosition");
        final int end = extras.getInt("extraEndPagePosition");
        // Only ids travel in the intent, so the catalog item is looked up again here for every
        // action.
        final ICatalogItem issue = VPApplication.getInstance().getCatalogManager().getCatalog().getIssue(appId, issueId, true);

        // An action value other than the three known ones falls through and does nothing.
        if (action.equals(ACTION_DOWNLOAD)) {
            log.info("actionDownload");
            // If a download is already running, execute returns false and this request is only
            // logged, not queued.
            final boolean launched = IssueExtrasDownloadReferee.getInstance().execute(new IssueDownloadExtraRunnable(appId, issue, start, end));
            log.info("launched %s", launched);
        } else if (action.equals(ACTION_ABORT)) {
            log.info("actionAbort");
            // Abort carries no identity: it flags whichever runnable the referee last started,
            // whatever its page range.
            IssueExtrasDownloadReferee.getInstance().abort();
        } else if (action.equals(ACTION_DELETE)) {
            log.info("actionDelete");
            deleteExtras(appId, issue, start, end);
        }
    }

    /**
     * Runs on the referee's pool thread. It queues a download for each page in range that has
     * extras and is not yet recorded, then runs the queue. After the queue ends it either cleans
     * up after an abort, or unzips and records the files, or reports an error. Each ending sends
     * exactly one final state broadcast.
     */
    private void downloadExtraForPage(final IssueDownloadExtraRunnable runnable, final long issueId) {
        final DownloadRunnableExecutor downloadRunnableExecutor = new DownloadRunnableExecutor(4);

        final List<IPage> pages = VPApplication.getInstance().getIssueManager().getIssue().getPages(runnable.mIssue.getId());
        // Maps each page position to the size of its extras archive; a page missing from this map
        // has no extras and is skipped.
        final Map<Integer, Long> mPages = VPApplication.getInstance().getIssueManager().getIssue().getDownloadableExtraPages(runnable.mIssue.getId());

        final SparseArray<IPage> pagesArray = new SparseArray<>();
        for (final IPage page : pages) {
            pagesArray.put(page.getPosition(), page);
        }

        // represents save locations of already downloaded extra files for issue. eliminate request duplication
        final Map<Integer, List<String>> mDownloadedFiles = VPApplication.getInstance().getIssueManager().getIssue().getDownloadedExtrasFiles(runnable.mIssue.getId());
        // archives successfully downloaded during this run
        final List<File> zipFiles = new ArrayList<>();

        long totalProgress = 0;
        long downloadedProgress = 0;
        // Progress is counted in the sizes from getDownloadableExtraPages. Pages already recorded
        // count as downloaded from the start, e.g. pages of 100, 200 and 300 with the first
        // recorded give 100 of 600.
        for (int i = runnable.startPage; i <= runnable.endPage; i++) {
            // The range is inclusive at both ends; for example, pages 3 to 5 check positions 3, 4
            // and 5.
            if (mPages.containsKey(i)) {
                if (!mDownloadedFiles.containsKey(i)) {
                    // Each page gets its own callback. Only downloads reporting both a success
                    // code and SUCCESS add their file to zipFiles.
                    final DownloadRunnable downloadExtraPageRunnable = VPApplication.getInstance().getWebservice().downloadIssueExtrasPage(runnable.mIssue, i, new OnProgressUpdateCallback() {
                        @Override
                        public void onProgressUpdate(final int progressPercentage, final long progressSize) {
                        }

                        @Override
                        public void onDownloadFinish(final DownloadResult result, final boolean isSuccessResultCode, final File out) {
                            if (isSuccessResultCode && result.equals(DownloadResult.SUCCESS)) {
                                // Only archives fetched in this run are kept for unzipping or
                                // abort cleanup; an archive left on disk by an earlier run is
                                // removed before the page is fetched again.
                                zipFiles.add(out);
                            }
                        }

                        @Override
                        public void onBeforeDownloadStart(final long fileSize, final int responseCode, final HashMap<String, String> headers) {

                        }

                        @Override
                        public boolean isCancelledCallback() {
                            // Lets an in-flight download see the abort flag and stop early.
                            return runnable.aborted;
                        }
                    });
                    if (downloadExtraPageRunnable.getDownloadedFile().exists()) {
                        // left by an earlier run that did not complete; fetch it again
                        downloadExtraPageRunnable.getDownloadedFile().delete();
                    }
                    downloadRunnableExecutor.putDownloadRunnable(downloadExtraPageRunnable, true);
                } else {
                    downloadedProgress += mPages.get(i);
                }
                totalProgress += mPages.get(i);
            }
        }

        // Seeding the total and the already-downloaded bytes makes progress start from recorded
        // pages. With the earlier example it begins at 100 of 600 rather than 0.
        downloadRunnableExecutor.setTotalLength(totalProgress);
        downloadRunnableExecutor.setDownloadedBytes(downloadedProgress);
        downloadRunnableExecutor.setOnRequiredDownloadWasFailListener(new DownloadRunnableExecutor.OnRequiredDownloadWasFailListener() {
            @Override
            public void onRequiredDownloadWasFail(final DownloadRunnable runnable) {
            }
        });
        // Every progress change is broadcast with the whole requested range, not per page.
        downloadRunnableExecutor.setOnProgressUpdate(new DownloadRunnableExecutor.OnTotalProgressChangedListener() {
            @Override
            public void onProgressChanged(final int progress) {
                ExtraPagesDownloadStatusReceiver.sendBroadcast(IssueExtrasDownloadService.this, runnable.mAppId, runnable.mIssue.getId(), runnable.startPage, runnable.endPage, progress);
            }
        });
        downloadRunnableExecutor.setOnDownloadFinishListener(new DownloadRunnableExecutor.OnDownloadFinishListener() {
            @Override
            public void onDownloadFinish(DownloadRunnable runnable) {
            }
        });

        downloadRunnableExecutor.run();

        // After an abort, archives fetched in this run are deleted and nothing is unzipped or
        // recorded, so a later run requests these pages again.
        if (runnable.aborted) {
            ExtraPagesDownloadStatusReceiver.sendBroadcast(this, runnable.mAppId, runnable.mIssue.getId(), runnable.startPage, runnable.endPage, ExtraPagesDownloadStatusReceiver.STATE.DOWNLOAD_ABORTED);
            for (final File zipFile : zipFiles) {
                if (zipFile.exists()) zipFile.delete();
            }
            return;
        }

        // Unzipping and recording happen only when the executor reports no required download
        // failure.
        if (!downloadRunnableExecutor.isRequiredDownloadFail()) {
            // распаковка
            for (final File zipFile : zipFiles) {
                mFileManager.unzip(zipFile, mFileManager.getIssueExtrasDir(runnable.mIssue.getId()), true);
            }

            // represents save locations of downloading and successfully downloaded files. key - page
            final Map<Integer, List<String>> downloadExtras = new HashMap<>();

            // represents save locations of files the need to download. key - page
            final Map<Integer, List<String>> mDownloadableExtras = VPApplication.getInstance().getIssueManager().getIssue().getDownloadableExtrasFiles(runnable.mIssue.getId());

            // Records the declared file lists for every page in range that has them. This uses the
            // declared lists, not the archive contents, and pages recorded earlier are included
            // again.
            for (int i = runnable.startPage; i <= runnable.endPage; i++) {
                if (mDownloadableExtras.containsKey(i))
                    downloadExtras.put(i, mDownloadableExtras.get(i));
            }

            log.debug("downloadableExtras: " + mDownloadableExtras);
            log.debug("downloadExtras: " + downloadExtras);

            // Uses the issueId argument passed in from run, which is the id of mIssue.
            VPApplication.getInstance().getIssueManager().getIssue().addDownloadedExtrasFiles(issueId, downloadExtras);

            ExtraPagesDownloadStatusReceiver.sendBroadcast(this, runnable.mAppId, runnable.mIssue.getId(),
                    runnable.startPage, runnable.endPage, ExtraPagesDownloadStatusReceiver.STATE.DOWNLOADED);
        } else {
            // On failure nothing is recorded, so a later run requests every page still unrecorded.
            // Any archive left on disk is deleted before that page is fetched again.
            ExtraPagesDownloadStatusReceiver.sendBroadcast(this, runnable.mAppId, runnable.mIssue.getId(),
                    runnable.startPage, runnable.endPage, ExtraPagesDownloadStatusReceiver.STATE.DOWNLOAD_ERROR);
        }
    }

    /**
     * Collects the expected file lists of every page in range that declares extras, whether
     * downloaded or not. It hands them to deleteDownloadedExtrasFiles and then broadcasts DELETED
     * for the range.
     */
    private void deleteExtras(final String mAppId, final ICatalogItem issue, final int startPage, final int endPage) {
        // represents paths of extra pages files to delete
        final Map<Integer, List<String>> deleteExtras = new HashMap<>();

        // represents save locations of extra pages files by key - page
        final Map<Integer, List<String>> mDownloadableExtras = VPApplication.getInstance().getIssueManager().getIssue().getDownloadableExtrasFiles(issue.getId());

        for (int i = startPage; i <= endPage; i++) {
            if (mDownloadableExtras.containsKey(i))
                deleteExtras.put(i, mDownloadableExtras.get(i));
        }

        log.debug("deleteExtras: " + deleteExtras);

        final long issueId = issue.getId();
        VPApplication.getInstance().getIssueManager().getIssue().deleteDownloadedExtrasFiles(issueId, deleteExtras);

        ExtraPagesDownloadStatusReceiver.sendBroadcast(this, mAppId, issueId, startPage, endPage, ExtraPagesDownloadStatusReceiver.STATE.DELETED);
    }
}
