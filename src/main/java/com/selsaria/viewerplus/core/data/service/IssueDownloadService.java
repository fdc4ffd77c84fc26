/*
 * Runs issue downloads, cancellations, deletions and preview downloads on an `IntentService`
 * worker thread. The static helpers build an intent carrying an `Action`, issue id and app id, and
 * `onHandleIntent` sends it to the matching handler. Download and preview requests wrap the work
 * in an `IssueRunnable` handed to `IssueDownloadReferee`. When it runs, it chooses either a full
 * multi-part download or a resume of the progressive pages-only download, depending on the issue's
 * catalog state. Both paths fetch a ticket synchronously first, then attach it as a header to
 * every part. Progress, status and byte counts flow back through broadcasts, referee status
 * updates and `IssueData` records that live in instance fields shared by every run of this
 * service.
 */
package com.selsaria.viewerplus.core.data.service;

import android.app.AlertDialog;
import android.app.IntentService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfigurationElement;
import com.selsaria.viewerplus.core.data.catalog.IssueData;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadPauseReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadProgressReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadResultReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadStartedReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueReadableReceiver;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.service.runnable.DownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.DownloadRunnableExecutor;
import com.selsaria.viewerplus.core.data.service.runnable.IssueDownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.OnProgressUpdateCallback;
import com.selsaria.viewerplus.core.data.service.timer.DownloadTimer;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.ws.ProgressiveDownloadRunnable;
import com.selsaria.viewerplus.core.data.ws.interfaces.IWebService;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class IssueDownloadService extends IntentService {
    /**
     * Joined with `CONFIG_ENABLE_PROGRESSIVE_DOWNLOAD` to form the configuration key
     * "downloadManager.enableProgressiveDownload", which each handler reads.
     */
    public static final String VP_CONFIGURATION_KEY = "downloadManager";
    public static final String CONFIG_ENABLE_PROGRESSIVE_DOWNLOAD = "." + "enableProgressiveDownload";
    private static final Logger log = LoggerFactory.getLogger(IssueDownloadService.class);
    private static final String SERVICE_NAME = "IssueDownloadService";
    /**
     * Intent and broadcast extra keys. `EXTRA_ACTION` carries an `Action` enum as a
     * `Serializable`, which `onHandleIntent` reads back with `getSerializable`.
     */
    public static final String EXTRA_ISSUE_ID = "issueId";
    public static final String EXTRA_APP_ID = "appId";
    public static final String EXTRA_PROGRESS = "progress";
    public static final String EXTRA_RESULT = "result";
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_ACTION = "action";
    /**
     * Passed to the `DownloadTimer` built in the constructor, together with 1000.
     */
    private static final int CONNECTION_TIMEOUT = 15000;
    /**
     * Read once when the class is initialised, so `checkExtrasRequired` does not see configuration
     * changes made after that point.
     */
    private static final boolean extrasEnabled = VPApplication.getInstance().getVPConfiguration().areExtrasEnabled();
    /**
     * Reset at the start of each `IssueRunnable.run` and set by `sendIssueReadableNotification`.
     * While it is true, `INTERRUPTED` results are no longer tracked as a cancel.
     */
    protected boolean mCanReadIssueNotificationSent = false;
    /**
     * Replaced by each `downloadIssue` or `progressiveDownloadIssue` call. `canReadCheck` and
     * `getDownloadRunnableExecutor` see only the executor of the most recent run.
     */
    private DownloadRunnableExecutor mDownloadIssueExecutor;
    /**
     * Last ticket seen. It is overwritten by any "ticket" response header and by finished
     * `IssueDownloadRunnable`s, and read when building the header map for the executor's
     * runnables.
     */
    protected String mTicket;
    /**
     * Re-read from configuration at the start of every handler. A missing key counts as false.
     * `downloadIssueBuild` uses it to choose between the zip and the progressive pages download.
     */
    protected boolean isProgressiveDownloadEnabled = false;

    /**
     * Last percentage broadcast. Repeated equal values are dropped by
     * `sendDownloadProgressUpdateNotification`, and the value is shared across all issues.
     */
    long lastProgress = 0L;
    /**
     * Fallback preview flag for `previewFor`, used when no `IssueRunnable` for the issue is
     * currently running.
     */
    boolean downloadingPreview = false;
    /**
     * Preview flag of each issue whose `IssueRunnable` is in `run()`, keyed by issue id. It is a
     * concurrent map because the broadcast helpers read it from download callbacks.
     */
    private final Map<Long, Boolean> runningPreviews = new ConcurrentHashMap<>();
    /**
     * Created fresh before each executor runs and set by the executor's required-failure listener.
     * `checkCanceled` treats it as a cancellation of the current run.
     */
    protected AtomicBoolean requiredDownloadWasFail;

    //PROGRESSIVE DOWNLOAD VARIABLES
    protected long pagesLength = 0;
    /**
     * Together with `pagesLength`, tracks the pages part of a progressive download. Both values
     * are written into every `IssueData` that `persistIssueDownloadData` stores, and restored from
     * it when a download resumes.
     */
    protected long pagesDownloadedBytes = 0;

    /**
     * Starts a full download only when a connection is available; otherwise it shows a toast and
     * sends nothing. The start event is tracked only when the context implements
     * `VPTrackerSectionInterface`. Any other context is logged as an error, but the service is
     * still started.
     */
    public static void downloadIssue(final Context context, final String appId, final ICatalogItem item) {
        if (VPUtilities.isConnectionAvailable()) {
            // The target class comes from the application's class loader helper rather than this
            // class literal, so the intent reaches whichever service class that helper returns.
            Intent intent = new Intent(context, VPApplication.getInstance().getVPClassLoader().getIssueDownloadServiceClass());
            intent.putExtra(EXTRA_ACTION, Action.ISSUE_DOWNLOAD);
            intent.putExtra(EXTRA_ISSUE_ID, item.getId());
            intent.putExtra(EXTRA_APP_ID, appId);

            log.debug("starting DownloadManager Service");
            if (context instanceof VPTrackerSectionInterface) {
                VPTrackerSectionInterface tracker = (VPTrackerSectionInterface) context;
                VPAppSection section = tracker.getSectionName();
                log.debug("context is instanceof VPTrackerSectionInterface: %s", context.getClass()
                        .getSimpleName());
                VPApplication.getInstance().getVPTracker2()
                        .trackIssueBaseDownload(section, item, null, VPTrackerInterface2.EventState.START);
            } else {
                log.error("context is not instanceof VPTrackerSectionInterface: %s. Cannot Track IssueBaseDownload",
                        context.getClass().getSimpleName());
            }
            context.startService(intent);
        } else {
            VPToastUtils.showToast(R.string.connection_not_available);
        }

    }

    /**
     * Asks for confirmation first. Only the OK button sends the `ISSUE_DOWNLOAD_CANCEL` intent,
     * while Cancel or dismissing the dialog leaves the download running.
     */
    public static void cancelDownloadIssue(final Context context, final String appId, final ICatalogItem item) {

        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent(context, VPApplication.getInstance().getVPClassLoader().getIssueDownloadServiceClass());
                intent.putExtra(EXTRA_ACTION, Action.ISSUE_DOWNLOAD_CANCEL);
                intent.putExtra(EXTRA_ISSUE_ID, item.getId());
                intent.putExtra(EXTRA_APP_ID, appId);

                log.debug("starting DownloadManager Service");
                context.startService(intent);
            }
        });

        alert.setNegativeButton(context.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alert.setCancelable(true);

        // The label is wrapped in double quotes before it replaces the placeholder in the
        // localised message.
        String issueLabel = "\"" + item.getLabel() + "\"";
        String alertMessage = String.format(context.getString(R.string.interrupt_downloading_issue_msg), issueLabel);
        alert.setMessage(alertMessage);
        alert.show();
    }

    /**
     * Same connectivity check as `downloadIssue`, but no tracking event is recorded for previews.
     */
    public static void downloadIssuePreview(final Context context, final String appId, final ICatalogItem item) {
        if (VPUtilities.isConnectionAvailable()) {
            Intent intent = new Intent(context, VPApplication.getInstance().getVPClassLoader().getIssueDownloadServiceClass());
            intent.putExtra(EXTRA_ACTION, Action.ISSUE_DOWNLOAD_PREVIEW);
            intent.putExtra(EXTRA_ISSUE_ID, item.getId());
            intent.putExtra(EXTRA_APP_ID, appId);

            log.debug("starting DownloadManager Service");
            context.startService(intent);
        } else {
            VPToastUtils.showToast(R.string.connection_not_available);
        }

    }

    /**
     * Unlike the download helpers, this does not check connectivity. The deletion is tracked after
     * the intent is sent, and only for contexts that implement `VPTrackerSectionInterface`.
     */
    public static void deleteIssue(final Context context, final String appId, final ICatalogItem item) {

        Intent intent = new Intent(context, VPApplication.getInstance().getVPClassLoader().getIssueDownloadServiceClass());
        intent.putExtra(EXTRA_ACTION, Action.ISSUE_DELETE);
        intent.putExtra(EXTRA_ISSUE_ID, item.getId());
        intent.putExtra(EXTRA_APP_ID, appId);

        log.debug("starting DownloadManager Service");
        context.startService(intent);

        if (context instanceof VPTrackerSectionInterface) {
            VPTrackerSectionInterface tracker = (VPTrackerSectionInterface) context;
            VPAppSection section = tracker.getSectionName();
            log.debug("context is instanceof VPTrackerSectionInterface: %s", context.getClass().getSimpleName());
            VPApplication.getInstance().getVPTracker2().trackIssueDeletion(section, item);
        }
    }

    /**
     * The name is given to `IntentService`, whose single worker thread runs `onHandleIntent` for
     * one intent at a time.
     */
    public IssueDownloadService() {
        super(SERVICE_NAME);
        log.info("create " + SERVICE_NAME + " service: " + this);
        timer = new DownloadTimer(CONNECTION_TIMEOUT, 1000);
    }

    /**
     * Returns `null` until the first download on this instance has built an executor.
     */
    public DownloadRunnableExecutor getDownloadRunnableExecutor() {
        return mDownloadIssueExecutor;
    }

    public void onDestroy() {
        log.info("stop service " + SERVICE_NAME + " service: " + this);
        super.onDestroy();
    }

    /**
     * Runs on the `IntentService` worker thread, so a download handled here blocks later intents
     * only for as long as the handler itself blocks.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        log.info("handle Intent");

        Bundle extras = intent.getExtras();
        Action action = (Action) extras.getSerializable(EXTRA_ACTION);

        switch (action) {
            case ISSUE_DOWNLOAD:
                handleDownload(intent);
                break;
            case ISSUE_DOWNLOAD_CANCEL:
                handleDownloadCancel(intent);
                break;
            case ISSUE_DELETE:
                handleDelete(intent);
                break;
            case ISSUE_DOWNLOAD_PREVIEW:
                handlePreview(intent);
                break;
        }

    }

    private void handleDownload(Intent intent) {

        // A `null` configuration element means progressive download is off.
        VPConfigurationElement progressiveConfiguration = VPApplication.getInstance().getVPConfiguration().getValueForKey(VP_CONFIGURATION_KEY + CONFIG_ENABLE_PROGRESSIVE_DOWNLOAD);
        isProgressiveDownloadEnabled = (progressiveConfiguration == null) ? false : progressiveConfiguration.boolValue();

        // Getting data from the intent
        Bundle extras = intent.getExtras();
        long issueId = extras.getLong(EXTRA_ISSUE_ID);
        String appId = extras.getString(EXTRA_APP_ID);

        // Clears any preview flag left by an earlier `handlePreview` on this instance before the
        // runnable is queued.
        downloadingPreview = false;
        log.info("Launching download - issueId:" + issueId + " appId:" + appId);
        // Getting the singleton catalog and issue
        ICatalog catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
        ICatalogItem issue = catalog.getIssue(appId, issueId, true);

        // Creating and submitting the IssueRunnable
        IssueRunnable issueRunnable = new IssueRunnable(appId, catalog, issue, false);
        // The referee answers whether the runnable was accepted, is already running for this
        // issue, or the queue is full.
        IssueDownloadReferee.RefereeResponse refereeResponse = IssueDownloadReferee.getInstance().runIssueDownloadTask(issueId, issueRunnable);

        //Call callback methods based on referee response
        switch (refereeResponse) {
            // On acceptance, a pause broadcast and `DOWNLOADING` status are sent. Refusals only
            // broadcast a result, and no system notification is shown in any of the three cases.
            case SUCCESS:
                //notify
                sendDownloadPauseNotification(appId, issue, true);
                updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.DOWNLOADING);
                break;
            case ALREADY_RUNNING:
                //notify
                sendDownloadResultNotification(appId, issue, IssueDownloadResult.ALREADY_RUNNING, true);
                break;
            case FULL_QUEUE:
                //notify
                sendDownloadResultNotification(appId, issue, IssueDownloadResult.FULL_QUEUE, true);
                break;
        }
    }

    private void handleDownloadCancel(Intent intent) {

        VPConfigurationElement progressiveConfiguration = VPApplication.getInstance().getVPConfiguration().getValueForKey(VP_CONFIGURATION_KEY + CONFIG_ENABLE_PROGRESSIVE_DOWNLOAD);
        isProgressiveDownloadEnabled = (progressiveConfiguration == null) ? false : progressiveConfiguration.boolValue();

        // Getting data from the intent
        Bundle extras = intent.getExtras();
        long issueId = extras.getLong(EXTRA_ISSUE_ID);
        String appId = extras.getString(EXTRA_APP_ID);

        log.info("Cancel download - issueId:" + issueId + " appId:" + appId);

        // Getting the singleton catalog and issue
        ICatalog catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
        ICatalogItem issue = catalog.getIssue(appId, issueId, true);

        //call IssueDownloadReferee
        IssueDownloadReferee.RefereeResponse refereeResponse = IssueDownloadReferee.getInstance().cancelIssueDownloadTask(issueId);

        //Call callback methods based on referee response
        switch (refereeResponse) {
            // The running `IssueRunnable`'s own path sends the result once it stops, either in
            // `downloadIssue`'s cancel branch or in the progressive finish listener.
            case CANCELED:
                //Task was already running, only need to wait for task to be finished
                log.info("handleDownloadCancel() canceled download: " + issueId);
                break;
            case REMOVED_FROM_QUEUE:
                //Task was waiting in queue, so it can be removed and must be notified by this service
                updateIssueDownloadStatus(issueId, IssueDownloadStatus.NOT_DOWNLOADED);
                sendDownloadResultNotification(appId, issue, IssueDownloadResult.INTERRUPTED, true);
                log.info("handleDownloadCancel() removed from queue: " + issueId);
                break;
            case ALREADY_CANCELED:
                //Task download was already canceled.
                log.info("handleDownloadCancel() already canceled: " + issueId);
                break;
        }
    }

    private void handleDelete(Intent intent) {

        VPConfigurationElement progressiveConfiguration = VPApplication.getInstance().getVPConfiguration().getValueForKey(VP_CONFIGURATION_KEY + CONFIG_ENABLE_PROGRESSIVE_DOWNLOAD);
        isProgressiveDownloadEnabled = (progressiveConfiguration == null) ? false : progressiveConfiguration.boolValue();

        // Getting data from the intent
        Bundle extras = intent.getExtras();
        long issueId = extras.getLong(EXTRA_ISSUE_ID);
        String appId = extras.getString(EXTRA_APP_ID);

        log.info("Cancel download - issueId:" + issueId + " appId:" + appId);
        // Getting the singleton catalog and issue
        ICatalog catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
        final ICatalogItem issue = catalog.getIssue(appId, issueId, true);
        // Never changed after this line, so the `IssueData` stored after deletion has a total
        // length of 0.
        AtomicLong totalLength = new AtomicLong(0);

        // Cleared before the task so the record persisted in `onPostExecute` also carries zero
        // page sizes, unless another run changes them meanwhile.
        pagesLength = 0;
        pagesDownloadedBytes = 0;

        // `onPreExecute` runs synchronously on the calling worker thread, the file deletion runs
        // on the shared thread pool, and `onPostExecute` runs on the main thread. `onHandleIntent`
        // therefore returns before the files are gone.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.DELETING);
                sendDownloadPauseNotification(appId, issue, true);
            }

            @Override
            protected Void doInBackground(Void... params) {
                VPApplication.getInstance().getFileManager().deleteIssue(issue.getId());
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Order: zeroed byte counts are persisted, then the status becomes
                // `NOT_DOWNLOADED`, then `DELETED` is broadcast. Listeners reacting to `DELETED`
                // therefore find both already updated.
                persistIssueDownloadData(issue.getId(), totalLength.get(), 0L);
                updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.NOT_DOWNLOADED);
                sendDownloadResultNotification(appId, issue, IssueDownloadResult.DELETED, true);
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The referee's response is not examined here, so a refused preview produces no result
     * broadcast.
     */
    private void handlePreview(Intent intent) {

        VPConfigurationElement progressiveConfiguration = VPApplication.getInstance().getVPConfiguration().getValueForKey(VP_CONFIGURATION_KEY + CONFIG_ENABLE_PROGRESSIVE_DOWNLOAD);
        isProgressiveDownloadEnabled = (progressiveConfiguration == null) ? false : progressiveConfiguration.boolValue();

        // Getting data from the intent
        Bundle extras = intent.getExtras();
        long issueId = extras.getLong(EXTRA_ISSUE_ID);
        String appId = extras.getString(EXTRA_APP_ID);

        // The flag is set on the service instance; handleDownload sets it back to false.
        downloadingPreview = true;
        log.info("Launching download - issueId:" + issueId + " appId:" + appId);

        ICatalog catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
        ICatalogItem issue = catalog.getIssue(appId, issueId, true);

        IssueRunnable issueRunnable = new IssueRunnable(appId, catalog, issue, true);
        IssueDownloadReferee.getInstance().runIssueDownloadTask(issueId, issueRunnable);
    }

    /**
     * SENT BROADCASTS METHODS *
     */

    public void sendDownloadProgressUpdateNotification(String appId, ICatalogItem issue, int percentage, boolean hideSystemNotification) {
        // Drops repeated percentages. For example, calls with 42, 42 and 43 give broadcasts for 42
        // and 43 only. `lastProgress` is shared across issues, so a new issue starting at the same
        // value as the last one is also skipped.
        if (percentage != lastProgress) {
            log.info("Sending update progress for : " + appId + " - issueId: " + issue.getId() + " - " + percentage);
            IssueDownloadProgressReceiver.sendBroadcast(VPApplication.staticContext, percentage, appId, issue.getId(), previewFor(issue));
            lastProgress = percentage;

            // Callers in the download paths pass the preview flag here, so system notifications
            // are shown only for non-preview downloads.
            if (!hideSystemNotification) {
                IssueDownloadReferee.getInstance().displayDownloadUpdateNotification(issue, percentage);
            }
        }
    }

    public void sendDownloadStartedNotification(String appId, ICatalogItem issue, boolean hideSystemNotification) {
        log.info("Sending download started : " + appId + " - issueId: " + issue.getId());
        IssueDownloadStartedReceiver.sendBroadcast(VPApplication.staticContext, appId, issue.getId(), previewFor(issue));

        if (!hideSystemNotification) {
            IssueDownloadReferee.getInstance().displayDownloadStartedNotification(issue);
        }
    }

    /**
     * Broadcasts a pause event. The optional system notification reuses the "started" notification
     * from the referee.
     */
    public void sendDownloadPauseNotification(String appId, ICatalogItem issue, boolean hideSystemNotification) {
        log.info("Sending download pause : " + appId + " - issueId: " + issue.getId());
        IssueDownloadPauseReceiver.sendBroadcast(VPApplication.staticContext, appId, issue.getId(), previewFor(issue));

        if (!hideSystemNotification) {
            IssueDownloadReferee.getInstance().displayDownloadStartedNotification(issue);
        }
    }

    public void sendDownloadResultNotification(String appId, ICatalogItem issue, IssueDownloadResult result, boolean hideSystemNotification) {
        log.info("Sending download result : " + appId + " - issueId: " + issue.getId() + " result:" + result);
        IssueDownloadResultReceiver.sendBroadcast(VPApplication.staticContext, appId, issue.getId(), result, previewFor(issue));

        // A cancellation is tracked as the end of the download only while the issue has not yet
        // been reported readable in this run.
        if (result == IssueDownloadResult.INTERRUPTED && !mCanReadIssueNotificationSent) {
            VPApplication.getInstance().getVPTracker2().trackIssueBaseDownload(null, issue, VPTrackerEvent2.VPTrackerEventResult.CANCEL,
                    VPTrackerInterface2.EventState.END);
        }

        if (!hideSystemNotification) {
            IssueDownloadReferee.getInstance().displayDownloadResultNotification(issue, result);
        }
    }

    /**
     * Synchronized and guarded by mCanReadIssueNotificationSent, so only the first caller sets the
     * can-read flag, broadcasts and tracks success. Later calls in the same run do nothing.
     */
    public synchronized void sendIssueReadableNotification(String appId, ICatalogItem issue, boolean preview) {
        if (!mCanReadIssueNotificationSent) {
            // The can-read flag is written before the broadcast, so a receiver that checks the
            // file manager already finds it set.
            VPApplication.getInstance().getFileManager().setCanReadFlag(issue.getId());
            IssueReadableReceiver.sendBroadcast(appId, issue.getId(), preview);
            mCanReadIssueNotificationSent = true;
            VPApplication.getInstance().getVPTracker2()
                    .trackIssueBaseDownload(null, issue, VPTrackerEvent2.VPTrackerEventResult.SUCCESS, VPTrackerInterface2.EventState.END);
        }
    }

    /**
     * The flag of the issue's running `IssueRunnable` wins. For example, if issue 7 is running as
     * a preview, it reports true even when `downloadingPreview` was reset to false by a later
     * `handleDownload`. Without an entry, the instance flag is returned.
     */
    private boolean previewFor(ICatalogItem issue) {
        Boolean preview = runningPreviews.get(issue.getId());
        return preview != null ? preview : downloadingPreview;
    }

    /**
     * Status is kept by the referee; this service only forwards it.
     */
    public void updateIssueDownloadStatus(long issueId, IssueDownloadStatus status) {
        IssueDownloadReferee.getInstance().updateIssueDownloadStatus(issueId, status);
    }

    /**
     * Synchronized because it is called from download progress callbacks and from the main thread.
     * The two arguments are combined with the instance's current `pagesLength` and
     * `pagesDownloadedBytes`.
     */
    public synchronized void persistIssueDownloadData(long issueId, long totalLength, long downloadedBytes) {
        IssueData data = new IssueData();
        data.issueId = issueId;
        data.totalLength = totalLength;
        data.pagesLength = pagesLength;
        data.downloadedBytes = downloadedBytes;
        data.pagesDownloadedBytes = pagesDownloadedBytes;

        VPApplication.getInstance().getCatalogManager().getCatalog().setIssueData(data);
    }

    /**
     * Stores an all-zero record for the issue, ignoring the instance's page counters.
     */
    public synchronized void resetIssueDownloadData(long issueId) {
        IssueData data = new IssueData();
        data.issueId = issueId;
        data.totalLength = 0;
        data.pagesLength = 0;
        data.downloadedBytes = 0;
        data.pagesDownloadedBytes = 0;

        VPApplication.getInstance().getCatalogManager().getCatalog().setIssueData(data);
    }

    /**
     * Runs the download of an issue; can be canceled by the user or by the referee. *
     */
    public class IssueRunnable implements Runnable {
        /**
         * A queued unit of work for one issue. The referee can reorder it by `priority` and stop
         * it through the two cancel flags, and `run()` performs the whole download on the thread
         * that executes it.
         */
        String appId;
        ICatalog catalog;
        ICatalogItem issue;
        Long issueId;
        /**
         * Stays `null` unless `setCanReadCheckCallback` is called. The full download's pages
         * finish handler invokes it after the readable notification.
         */
        CanReadCheckCallback canReadCheckCallback;
        private int priority = 0;
        /**
         * Set by `cancelByUser` and `cancelByReferee`. They decide whether a stopped download ends
         * as `INTERRUPTED`/`NOT_DOWNLOADED` (user) or as a pause with `DOWNLOADING` status
         * (referee).
         */
        boolean canceled = false;
        boolean canceledByReferee = false;
        boolean preview = false;

        public IssueRunnable(String appId, ICatalog catalog, ICatalogItem issue, boolean preview) {
            this.appId = appId;
            // The id is cached as a `Long` so it can be used as the key into `runningPreviews` and
            // be returned without touching the catalog item.
            this.issueId = issue.getId();
            this.issue = issue;
            this.preview = preview;
        }

        public ICatalogItem getIssue() {
            return issue;
        }

        public Long getIssueId() {
            return issueId;
        }

        public String getAppId() {
            return appId;
        }

        public int getPriority() {
            return priority;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        /**
         * Delegates to the service, so a required part failing in the current executor also
         * reports this runnable as canceled.
         */
        public boolean isCanceled() {
            return checkCanceled(this);
        }

        public void cancelByUser() {
            canceled = true;
        }

        public void cancelByReferee() {
            canceledByReferee = true;
        }

        @Override
        public void run() {
            // Reset here rather than per issue, so the readable notification can be sent once per
            // run of this runnable.
            mCanReadIssueNotificationSent = false;
            runningPreviews.put(issueId, preview);
            // Previews of issues already `DOWNLOADED`, `READABLE` or `INCOMPLETE` resume
            // progressively. Other previews use the full download only when the issue's magazine
            // id equals the configured preview magazine id, and the progressive path otherwise.
            if (preview) {
                IssueState state = getIssueState();

                switch (state) {
                    case DOWNLOADED:
                    case READABLE:
                    case INCOMPLETE:
                        progressiveDownloadIssue(appId, issue, this, preview);
                        break;
                    default:
                        String previewMagazineId = VPApplication.getInstance().getVPConfiguration().getPreviewMagazineId();
                        if (issue.getMagazineId().equals(previewMagazineId)) {
                            downloadIssue(appId, issue, this, preview);
                        } else {
                            progressiveDownloadIssue(appId, issue, this, preview);
                        }
                        break;
                }
            } else {
                // Non-preview downloads resume progressively for the same three states and start a
                // full download in every other state.
                IssueState state = getIssueState();

                switch (state) {
                    case DOWNLOADED:
                    case READABLE:
                    case INCOMPLETE:
                        progressiveDownloadIssue(appId, issue, this, preview);
                        break;
                    default:
                        downloadIssue(appId, issue, this, preview);
                        break;
                }
            }
            // Removed once the chosen download method returns, after which `previewFor` falls back
            // to `downloadingPreview` for this issue.
            runningPreviews.remove(issueId);
        }

        /**
         * Read from the catalog on each call, so it reflects changes made by earlier runs.
         */
        public IssueState getIssueState() {
            return VPApplication.getInstance().getCatalogManager().getCatalog().getIssueState(appId, issue);
        }

        public CanReadCheckCallback getCanReadCheckCallback() {
            return canReadCheckCallback;
        }

        public void setCanReadCheckCallback(CanReadCheckCallback canReadCheckCallback) {
            this.canReadCheckCallback = canReadCheckCallback;
        }

        public void setPreview(boolean preview) {
            this.preview = preview;
        }

        public boolean isPreview() {
            return preview;
        }
    }

    /**
     * True when the user or the referee canceled the runnable, or when any required part of the
     * current executor has failed.
     */
    public boolean checkCanceled(IssueRunnable issueRunnable) {
        return issueRunnable.canceled || issueRunnable.canceledByReferee || requiredDownloadWasFail.get();
    }

    /**
     * Articles are marked required only when the issue has at least one article.
     */
    public boolean checkArticlesRequired(ICatalogItem issue) {
        return (VPApplication.getInstance().getIssueManager().getIssue().getArticles(issue.getId()).size() > 0);
    }

    /**
     * Extras are required only when extras are enabled and at least one extra of the issue is
     * embedded. An empty list gives false.
     */
    public boolean checkExtrasRequired(ICatalogItem issue) {
        if (!extrasEnabled)
            return false;

        List<IExtra> extras = VPApplication.getInstance().getIssueManager().getIssue().getAllExtras(issue.getId());

        for (IExtra extra : extras) {
            if (extra.isEmbedded()) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when every `IssueDownloadRunnable` in the current executor reports it can be read.
     * Other runnable types are skipped, and an executor with no such runnable gives true.
     */
    public boolean canReadCheck(CanReadCheckCallback canReadCheckCallback) {
        for (DownloadRunnable runnable : mDownloadIssueExecutor.getDownloadRunnables()) {
            if (runnable instanceof IssueDownloadRunnable) {
                IssueDownloadRunnable downloadRunnable = (IssueDownloadRunnable) runnable;
                if (!downloadRunnable.getCanRead()) {
                    return false;
                }
            }
        }

        return true;
    }

    public interface CanReadCheckCallback {
        void onCanRead();
    }

    /**
     * Full download, run on the thread executing the `IssueRunnable`. Order: build executor, reset
     * stored sizes, set status, fetch ticket, attach headers, run executor, then report. Each
     * outcome ends in exactly one result broadcast or, for a referee cancel, a pause broadcast.
     */
    public void downloadIssue(final String appId, final ICatalogItem issue, final IssueRunnable runnable, final boolean preview) {
        final IFileManager fileManager = VPApplication.getInstance().getFileManager();
        mDownloadIssueExecutor = downloadIssueBuild(appId, issue, runnable, preview);
        // Must be assigned before `run()`, because both the executor's failure listener and
        // `checkCanceled` read this field.
        requiredDownloadWasFail = new AtomicBoolean(false);

        resetIssueDownloadData(issue.getId());
        updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.DOWNLOADING);

        // Only `onBeforeDownloadStart` does work: it takes the "ticket" response header. If the
        // header is absent, `mTicket` keeps its previous value.
        DownloadRunnable downloadRunnable = VPApplication.getInstance().getWebservice().getTicket(issue, new OnProgressUpdateCallback() {
            @Override
            public void onProgressUpdate(int progressPercentage, long progressSize) {

            }

            @Override
            public void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File out) {

            }

            @Override
            public void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String> headers) {
                String newTicket = headers.get("ticket");

                if (newTicket != null) {
                    mTicket = newTicket;
                }
            }

            @Override
            public boolean isCancelledCallback() {
                return false;
            }
        });

        //Ticket must be get synchronously
        downloadRunnable.run();

        // Built after the synchronous ticket request, so the header carries the ticket just
        // fetched, or the previous one when the response had none.
        HashMap<String, String> header = new HashMap<>();
        header.put("ticket", mTicket);

        // The same map instance is added to every part.
        for (final DownloadRunnable runnable1 : mDownloadIssueExecutor.getDownloadRunnables()) {
            runnable1.addHeaderParams(header);
        }

        // `head()` is called before the start and pause broadcasts. The code after `run()` reads
        // each part's result, so it relies on `run()` returning once the parts are done.
        mDownloadIssueExecutor.head();
        // The preview flag is also used as `hideSystemNotification`, so previews send broadcasts
        // only.
        sendDownloadStartedNotification(appId, issue, preview);
        sendDownloadPauseNotification(appId, issue, preview);
        mDownloadIssueExecutor.run();
        // Resets `lastProgress` to 0 after the run. For example, a download that ended at 100
        // sends 0 here, so the next download's first percentage is not mistaken for a repeat.
        sendDownloadProgressUpdateNotification(appId, issue, 0, preview);

        // A failed required part ends the download. If any part got HTTP 403, the result is
        // `AUTHENTICATION_ERROR`; otherwise it is `FAILED`. Both show a system notification.
        if (requiredDownloadWasFail.get()) {
            updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.NOT_DOWNLOADED);
            fileManager.resetCanReadFlag(issue.getId());
            boolean authenticationError = false;
            for (final DownloadRunnable runnable1 : mDownloadIssueExecutor.getDownloadRunnables()) {
                if (runnable1.getResponseCode() == 403) {
                    authenticationError = true;
                    break;
                }
            }
            sendDownloadResultNotification(appId, issue, authenticationError ? IssueDownloadResult.AUTHENTICATION_ERROR : IssueDownloadResult.FAILED, false);
            return;
        }

        // Only parts with a success result code, response 200 and a result other than `SUCCESS`
        // count as failed. A failed progressive pages part only clears
        // `downloadExceptProgressiveSuccess`, while any other failed part clears `downloadSuccess`
        // and stops the scan.
        if (!runnable.isCanceled()) {
            boolean downloadSuccess = true;
            boolean downloadExceptProgressiveSuccess = true;
            for (final DownloadRunnable runnable1 : mDownloadIssueExecutor.getDownloadRunnables()) {
                if (runnable1.isSuccessResultCode() && runnable1.getResponseCode() == 200 &&
                        runnable1.getResult() != DownloadResult.SUCCESS) {
                    log.info("%s - responseCode %d - DownloadResult %s", runnable1.getName(), runnable1.getResponseCode(),
                            runnable1.getResult());
                    if (runnable1 instanceof ProgressiveDownloadRunnable) {
                        downloadExceptProgressiveSuccess = false;
                    } else {
                        downloadSuccess = false;
                        break;
                    }
                }
            }

            // Pages failing alone gives `NOT_DOWNLOADED` with `INTERRUPTED`, and no downloaded
            // flag. Everything succeeding sets the downloaded flag, `DOWNLOADED` and `SUCCESS`.
            if (downloadSuccess) {
                if (downloadExceptProgressiveSuccess) {
                    fileManager.setDownloadedFlag(issue.getId());
                }
                updateIssueDownloadStatus(issue.getId(), downloadExceptProgressiveSuccess ? IssueDownloadStatus.DOWNLOADED : IssueDownloadStatus.NOT_DOWNLOADED);
                sendDownloadResultNotification(appId, issue, downloadExceptProgressiveSuccess ? IssueDownloadResult.SUCCESS : IssueDownloadResult.INTERRUPTED, false);
            } else {
                fileManager.resetCanReadFlag(issue.getId());
                updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.NOT_DOWNLOADED);
                sendDownloadResultNotification(appId, issue, IssueDownloadResult.FAILED, false);
            }
        } else {
            log.info("CANCELED");
            // A user cancel keeps partial data only if the issue is already readable. Otherwise
            // the stored sizes and the can-read flag are reset.
            if (!runnable.canceledByReferee) {
                log.debug("canceledByUser");
                updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.NOT_DOWNLOADED);
                sendDownloadResultNotification(appId, issue, IssueDownloadResult.INTERRUPTED, preview);
                log.debug("canReadCheck:%s", canReadCheck(runnable.getCanReadCheckCallback()));
                if (!canReadCheck(runnable.getCanReadCheckCallback())) {
                    resetIssueDownloadData(issue.getId());
                    fileManager.resetCanReadFlag(issue.getId());
                }
            } else {
                // A referee cancel keeps the `DOWNLOADING` status and sends only a pause, so the
                // issue is shown as paused rather than stopped.
                log.debug("canceledByReferee");
                updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.DOWNLOADING);
                sendDownloadPauseNotification(appId, issue, preview);
            }
        }
    }

    /**
     * Created in the constructor with `CONNECTION_TIMEOUT` and 1000.
     */
    DownloadTimer timer;

    /**
     * Each value is handled by one `handle...` method through `onHandleIntent`.
     */
    public enum Action {
        ISSUE_DOWNLOAD,
        ISSUE_DOWNLOAD_CANCEL,
        ISSUE_DELETE,
        ISSUE_DOWNLOAD_PREVIEW
    }

    /**
     * Sent to receivers via `IssueDownloadResultReceiver` and, when shown, to the referee's result
     * notification.
     */
    public enum IssueDownloadResult {
        SUCCESS,
        FAILED,
        AUTHENTICATION_ERROR,
        INTERRUPTED,
        FULL_QUEUE,
        ALREADY_RUNNING,
        ISSUE_DOWNLOAD_INQUEUE,
        DELETED
    }

    /**
     * Status values stored through `IssueDownloadReferee.updateIssueDownloadStatus`.
     */
    public enum IssueDownloadStatus {
        DELETING,
        DOWNLOADING,
        DOWNLOADED,
        NOT_DOWNLOADED
    }

    /**
     * Builds the full-download executor from seven parts. Tools, descriptor, rasters, search data
     * and pages are always required; articles and extras are required only when
     * `checkArticlesRequired` or `checkExtrasRequired` says so. The listeners attached here feed
     * progress, failure and ticket updates back into the service's shared fields.
     */
    protected DownloadRunnableExecutor downloadIssueBuild(final String appId, final ICatalogItem issue, final IssueRunnable issueRunnable, final boolean preview) {
        IWebService webservice = VPApplication.getInstance().getWebservice();
        final DownloadRunnableExecutor downloadIssueExecutor = new DownloadRunnableExecutor(1);

        DownloadRunnable tools = webservice.downloadIssueTools(issue, this, issueRunnable);
        DownloadRunnable descriptor = webservice.downloadIssueDescriptor(issue, this, issueRunnable);
        DownloadRunnable rasters = webservice.downloadIssueRaster(issue, "30", this, issueRunnable);
        DownloadRunnable articles = webservice.downloadIssueArticles(issue, this, issueRunnable);
        DownloadRunnable searchData = webservice.downloadIssueSearchData(issue, this, issueRunnable);
        DownloadRunnable extras = webservice.downloadIssueExtras(issue, this, issueRunnable);

        DownloadRunnable pages;

        // With progressive download off, pages come as one zip. With it on, a
        // `ProgressiveDownloadRunnable` reports page bytes so the download can later be resumed by
        // `progressiveDownloadIssue`.
        if (!isProgressiveDownloadEnabled) {
            pages = webservice.downloadIssuePagesZip(issue, this, issueRunnable);
        } else {
            pages = new ProgressiveDownloadRunnable(this, appId, issue, new OnProgressUpdateCallback() {
                @Override
                public void onProgressUpdate(int progressPercentage, long progressSize) {
                    log.info("progressiveDownloadProgressSize: " + progressSize);
                    // Every progress tick stores the pages byte count and persists the executor's
                    // totals, so a later resume can restore them from `IssueData`.
                    pagesDownloadedBytes = progressSize;
                    persistIssueDownloadData(issue.getId(), downloadIssueExecutor.getTotalLength().get(), downloadIssueExecutor.getDownloadedBytes());
                }

                @Override
                public void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File out) {
                    // When pages finish successfully while this is the only task still running, a
                    // pause broadcast is sent. The readable check then runs after every finish,
                    // whatever the result.
                    if (result.equals(DownloadResult.SUCCESS) && downloadIssueExecutor.checkIfOnlyOneTaskIsRunning()) {
                        sendDownloadPauseNotification(appId, issue, preview);
                    }

                    // If every `IssueDownloadRunnable` can now be read, the issue is reported
                    // readable (only once per run) and the runnable's callback is invoked.
                    if (canReadCheck(issueRunnable.getCanReadCheckCallback())) {
                        sendIssueReadableNotification(appId, issue, preview);
                        issueRunnable.getCanReadCheckCallback().onCanRead();
                    }
                }

                @Override
                public void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String> headers) {
                    String newTicket = headers.get("ticket");

                    if (newTicket != null) {
                        mTicket = newTicket;
                    }

                    log.info("pagesLength " + fileSize);
                    // The pages size is known only once the response starts, so it is recorded and
                    // persisted here before any progress arrives.
                    pagesLength = fileSize;
                    persistIssueDownloadData(issue.getId(), downloadIssueExecutor.getTotalLength().get(), downloadIssueExecutor.getDownloadedBytes());
                }

                @Override
                public boolean isCancelledCallback() {
                    // Lets the pages runnable stop on a user or referee cancel, or on another
                    // required part failing.
                    return checkCanceled(issueRunnable);
                }
            }, preview);
        }

        downloadIssueExecutor.putDownloadRunnable(tools, true);
        downloadIssueExecutor.putDownloadRunnable(descriptor, true);
        downloadIssueExecutor.putDownloadRunnable(rasters, true);
        downloadIssueExecutor.putDownloadRunnable(searchData, true);
        downloadIssueExecutor.putDownloadRunnable(articles, checkArticlesRequired(issue));
        downloadIssueExecutor.putDownloadRunnable(extras, checkExtrasRequired(issue));
        downloadIssueExecutor.putDownloadRunnable(pages, true);

        downloadIssueExecutor.setOnProgressUpdate(new DownloadRunnableExecutor.OnTotalProgressChangedListener() {
            @Override
            public void onProgressChanged(int progress) {
                log.info("-----------------DOWNLOAD STATUS------------------------");
                for (DownloadRunnable runnable : downloadIssueExecutor.getDownloadRunnables()) {
                    runnable.printDownloadStatus();
                }
                log.info("-----------------TOTAL DOWNLOAD STATUS------------------");
                // Sizes are logged in megabytes as bytes / 1024 / 1024. For example, a total of
                // 52428800 bytes prints as 50.00Mb. The downloaded figure adds the executor's
                // common progress size.
                log.info(String.format("Total Size: %.2fMb Downloaded: %.2fMb",
                        downloadIssueExecutor.getTotalLength().get() / 1024f / 1024f,
                        (downloadIssueExecutor.getDownloadedBytes() + downloadIssueExecutor.getCommonProgressSize().get()) / 1024f / 1024f));
                log.info("-----------------EOF DOWNLOAD STATUS--------------------");
                sendDownloadProgressUpdateNotification(appId, issue, progress, preview);
            }
        });

        downloadIssueExecutor.setOnRequiredDownloadWasFailListener(new DownloadRunnableExecutor.OnRequiredDownloadWasFailListener() {
            @Override
            public void onRequiredDownloadWasFail(DownloadRunnable runnable) {
                // Setting the flag makes `checkCanceled` true for this run, which also stops the
                // progressive pages part through its `isCancelledCallback`.
                requiredDownloadWasFail.set(true);
            }
        });

        downloadIssueExecutor.setOnDownloadFinishListener(new DownloadRunnableExecutor.OnDownloadFinishListener() {
            @Override
            public void onDownloadFinish(DownloadRunnable runnable) {
                log.info("reset need update flag");
                // Runs after each part finishes, not only the last, clearing the catalog's
                // need-update flag for the issue.
                VPApplication.getInstance().getCatalogManager().getCatalog().setNeedUpdateForIssue(appId, issue.getId(), false);

                if (runnable instanceof IssueDownloadRunnable) {
                    mTicket = ((IssueDownloadRunnable) runnable).getTicket();
                }
            }
        });

        return downloadIssueExecutor;
    }

    /**
     * Resumes a pages-only progressive download. It restores stored sizes, builds a one-part
     * executor, fetches the ticket and runs. The outcome is reported only from the finish listener
     * below, so there is no start broadcast and no result scan after `run()`.
     */
    public void progressiveDownloadIssue(final String appId, final ICatalogItem issue, final IssueRunnable runnable, final boolean preview) {
        final Long issueId = issue.getId();
        sendDownloadPauseNotification(appId, issue, preview);

        ICatalog catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
        log.info("restoring progress for issue:" + issueId);
        IssueData issueData = catalog.getIssueData(issueId);
        mDownloadIssueExecutor = buildProgressiveDownloadExecutor(appId, issue, runnable, preview);
        log.info("restored data:" + issueData);

        // Resume values come from the last persisted `IssueData`. For example, a record with
        // `pagesLength` 80000000 and `pagesDownloadedBytes` 30000000 continues from those counts.
        // With no record, both counters start at 0.
        if (issueData != null) {
            mDownloadIssueExecutor.setTotalLength(issueData.totalLength);
            mDownloadIssueExecutor.setDownloadedBytes(issueData.downloadedBytes);
            pagesLength = issueData.pagesLength;
            pagesDownloadedBytes = issueData.pagesDownloadedBytes;
        } else {
            pagesLength = 0;
            pagesDownloadedBytes = 0;
        }

        requiredDownloadWasFail = new AtomicBoolean(false);

        // Previews leave the issue's status unchanged, here and in the finish listener.
        if (!preview) {
            updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.DOWNLOADING);
        }
        mDownloadIssueExecutor.setOnDownloadFinishListener(new DownloadRunnableExecutor.OnDownloadFinishListener() {
            @Override
            public void onDownloadFinish(DownloadRunnable downloadRunnable) {
                // Only the progressive pages part is handled, which is the only part
                // `buildProgressiveDownloadExecutor` adds.
                if (downloadRunnable instanceof ProgressiveDownloadRunnable) {
                    ProgressiveDownloadRunnable progressiveRunnable = (ProgressiveDownloadRunnable) downloadRunnable;
                    log.info("downloadFinish " + downloadRunnable + " result " + progressiveRunnable.getResult());
                    IFileManager fileManager = VPApplication.getInstance().getFileManager();
                    if (!preview) {
                        switch (progressiveRunnable.getResult()) {
                            case SUCCESS:
                                fileManager.setDownloadedFlag(issue.getId());
                                updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.DOWNLOADED);
                                sendDownloadResultNotification(appId, issue, IssueDownloadResult.SUCCESS, preview);
                                break;
                            case FAILED:
                                //for progressive download failed has the same behaviour as interrupted
                                updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.NOT_DOWNLOADED);
                                sendDownloadResultNotification(appId, issue, IssueDownloadResult.INTERRUPTED, preview);
                                break;
                            // An interruption with no cancel recorded changes neither status nor
                            // broadcasts. A user cancel ends as `INTERRUPTED`, and a referee
                            // cancel as a pause with `DOWNLOADING`.
                            case INTERRUPTED:
                                if (runnable.isCanceled()) {
                                    if (!runnable.canceledByReferee) {
                                        updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.NOT_DOWNLOADED);
                                        sendDownloadResultNotification(appId, issue, IssueDownloadResult.INTERRUPTED, preview);
                                    } else {
                                        updateIssueDownloadStatus(issue.getId(), IssueDownloadStatus.DOWNLOADING);
                                        sendDownloadPauseNotification(appId, issue, preview);
                                    }
                                }
                                break;
                        }
                    }
                    // Persists the final byte counts after the result so a later resume starts
                    // from them.
                    if (!preview) {
                        persistIssueDownloadData(issue.getId(), mDownloadIssueExecutor.getTotalLength().get(), mDownloadIssueExecutor.getDownloadedBytes());
                    }
                }
            }
        });

        // Same synchronous ticket fetch as in `downloadIssue`. The header map below is built after
        // it, so it carries the newest ticket.
        DownloadRunnable downloadRunnable = VPApplication.getInstance().getWebservice().getTicket(issue, new OnProgressUpdateCallback() {
            @Override
            public void onProgressUpdate(int progressPercentage, long progressSize) {

            }

            @Override
            public void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File out) {

            }

            @Override
            public void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String> headers) {
                String newTicket = headers.get("ticket");

                if (newTicket != null) {
                    mTicket = newTicket;
                }
            }

            @Override
            public boolean isCancelledCallback() {
                return false;
            }
        });

        //Ticket must be get synchronously
        downloadRunnable.run();

        HashMap<String, String> header = new HashMap<>();
        header.put("ticket", mTicket);

        for (final DownloadRunnable runnable1 : mDownloadIssueExecutor.getDownloadRunnables()) {
            runnable1.addHeaderParams(header);
        }
        // Unlike `downloadIssue`, no `head()` call, started broadcast or failure check follows.
        mDownloadIssueExecutor.run();
    }

    /**
     * Creates an executor holding only the progressive pages part, marked required. Progress is
     * broadcast for all runs but persisted only for non-previews, so previews never overwrite
     * stored `IssueData`.
     */
    protected DownloadRunnableExecutor buildProgressiveDownloadExecutor(final String appId, final ICatalogItem issue, final IssueRunnable issueRunnable, final boolean preview) {
        final DownloadRunnableExecutor downloadRunnableExecutor = new DownloadRunnableExecutor(1);
        DownloadRunnable pages = new ProgressiveDownloadRunnable(this, appId, issue, new OnProgressUpdateCallback() {
            @Override
            public void onProgressUpdate(int progressPercentage, long progressSize) {
                log.info("on progress update: " + progressSize);
                if (!preview) {
                    log.info("progressiveDownloadProgressSize: " + progressSize);
                    pagesDownloadedBytes = progressSize;
                    // Integer division, so the logged figure is truncated. For example, 5500000
                    // bytes / 1024 / 1024 logs 5.
                    log.info("onProgressUpdate - persistIssueDownloadData - downloadedBytes: %sMb", downloadRunnableExecutor.getDownloadedBytes() / 1024 / 1024);
                    persistIssueDownloadData(issue.getId(), downloadRunnableExecutor.getTotalLength().get(), downloadRunnableExecutor.getDownloadedBytes());
                }
            }

            @Override
            public void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File out) {
                log.debug("download of " + out + " finish with result " + result);
            }

            @Override
            public void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String> headers) {
                String newTicket = headers.get("ticket");

                if (newTicket != null) {
                    mTicket = newTicket;
                }
            }

            @Override
            public boolean isCancelledCallback() {
                // Shares the run's cancel rules, including a failed required part through
                // `requiredDownloadWasFail`.
                return checkCanceled(issueRunnable);
            }
        }, preview);

        downloadRunnableExecutor.setOnProgressUpdate(new DownloadRunnableExecutor.OnTotalProgressChangedListener() {
            @Override
            public void onProgressChanged(int progress) {
                sendDownloadProgressUpdateNotification(appId, issue, progress, preview);
            }
        });
        downloadRunnableExecutor.setOnRequiredDownloadWasFailListener(new DownloadRunnableExecutor.OnRequiredDownloadWasFailListener() {
            @Override
            public void onRequiredDownloadWasFail(DownloadRunnable runnable) {
                // Marks the current run as failed, which `checkCanceled` then reports to the pages
                // runnable.
                requiredDownloadWasFail.set(true);
            }
        });
        downloadRunnableExecutor.putDownloadRunnable(pages, true);
        return downloadRunnableExecutor;
    }
}
