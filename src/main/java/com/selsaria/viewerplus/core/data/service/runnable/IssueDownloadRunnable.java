/*
 * Specializes DownloadRunnable for one part of an issue download. Every constructor installs a
 * callback that ties its events back to an IssueDownloadService and its IssueRunnable. Progress
 * and finish events persist the executor's total and finished byte counts for the issue. A finish
 * event also decides whether this part can be read, unzips successful downloads, and lets the
 * service send readable or pause notifications. Because the callback is set in the constructor,
 * the executor's putDownloadRunnable wraps it later rather than being replaced by it.
 */
package com.selsaria.viewerplus.core.data.service.runnable;

import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class IssueDownloadRunnable extends DownloadRunnable {

    private UnzipCallback mUnzipCallback = null;
    private boolean canRead = false;
    private String mTicket = null;

    public IssueDownloadRunnable(final IssueDownloadService serviceInstance, final IssueDownloadService.IssueRunnable mainRunnable, UnzipCallback unzipCallback, String runnableName, String url, File out) {
        super(runnableName, url, out);
        mUnzipCallback = unzipCallback;
        init(serviceInstance, mainRunnable);
    }

    public IssueDownloadRunnable(final IssueDownloadService serviceInstance, final IssueDownloadService.IssueRunnable mainRunnable, UnzipCallback unzipCallback, String runnableName, String url, File out, Map<String, String> headerParams){
        super(runnableName, url, out, null, headerParams);
        mUnzipCallback = unzipCallback;
        init(serviceInstance, mainRunnable);
    }

    public IssueDownloadRunnable(final IssueDownloadService serviceInstance, final IssueDownloadService.IssueRunnable mainRunnable, UnzipCallback unzipCallback, String runnableName, String url, File out, Map<String, String> headerParams, int[] successStatusCodes){
        super(runnableName, url, out, null, headerParams, successStatusCodes);
        mUnzipCallback = unzipCallback;
        init(serviceInstance, mainRunnable);
    }

    /**
     * The service and the issue runnable live only inside the anonymous callback built here.
     */
    private void init(final IssueDownloadService serviceInstance, final IssueDownloadService.IssueRunnable mainRunnable) {
        setCallback(new OnProgressUpdateCallback() {
            @Override
            public void onProgressUpdate(int progressPercentage, long progressSize) {
                // Stores the executor-wide totals, not this part's own bytes.
                serviceInstance.persistIssueDownloadData(mainRunnable.getIssueId(),
                        serviceInstance.getDownloadRunnableExecutor().getTotalLength().get(),
                        serviceInstance.getDownloadRunnableExecutor().getDownloadedBytes());
            }

            @Override
            public void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File out) {

                // Runs when the executor counts exactly one runnable whose run() has not yet
                // returned.
                if (serviceInstance.getDownloadRunnableExecutor().checkIfOnlyOneTaskIsRunning()) {
                    serviceInstance.sendDownloadPauseNotification(mainRunnable.getAppId(), mainRunnable.getIssue(), false);
                }
                // SUCCESS unzips the file before marking it readable. Any other result is still
                // readable, without unzipping, when its status is accepted and is not 200 (say
                // 304, if listed). Everything else is unreadable.
                if (result == DownloadResult.SUCCESS) {
                    mUnzipCallback.unzip(out);
                    canRead = true;
                } else if (isSuccessResultCode && getResponseCode() != 200) {
                    canRead = true;
                } else {
                    canRead = false;
                }

                // Runs after canRead is set, so the service's check sees this part's result.
                if (serviceInstance.canReadCheck(mainRunnable.getCanReadCheckCallback())) {
                    mainRunnable.getCanReadCheckCallback().onCanRead();
                    serviceInstance.sendIssueReadableNotification(mainRunnable.getAppId(), mainRunnable.getIssue(), mainRunnable.isPreview());
                }

                // Persisted last, after any unzip and notification.
                serviceInstance.persistIssueDownloadData(mainRunnable.getIssueId(),
                        serviceInstance.getDownloadRunnableExecutor().getTotalLength().get(),
                        serviceInstance.getDownloadRunnableExecutor().getDownloadedBytes());
            }

            @Override
            public void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String> headers) {
                // Only a present header overwrites the value, so the latest response that carried
                // a ticket wins.
                if (headers.get("ticket") != null) {
                    mTicket = headers.get("ticket");
                }
            }

            @Override
            public boolean isCancelledCallback() {
                return serviceInstance.checkCanceled(mainRunnable);
            }
        });
    }

    public boolean getCanRead() {
        return canRead;
    }

    public String getTicket() {
        return mTicket;
    }

    public interface UnzipCallback {
        void unzip(File downloadedFile);
    }
}
