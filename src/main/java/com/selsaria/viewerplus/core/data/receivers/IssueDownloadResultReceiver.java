package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService;

/**
 * Base for listeners of the final outcome of an issue download, carrying an
 * IssueDownloadService.IssueDownloadResult.
 */
public abstract class IssueDownloadResultReceiver extends VPBroadcastReceiver {
    public static final String DOWNLOAD_RESULT_NOTIFICATIONS = "com.selsaria.viewerplus.DownloadManager.downloadcomplete";

    public static final String EXTRA_APP_ID = "appId";
    public static final String EXTRA_ISSUE_ID = "issueId";
    public static final String EXTRA_PREVIEW = "preview";
    public static final String EXTRA_RESULT = "result";

    @Override
    public void registerReceiver(Context context) {
        super.registerReceiver(context);
        IntentFilter downloadResultFilter = new IntentFilter(DOWNLOAD_RESULT_NOTIFICATIONS);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, downloadResultFilter);
    }

    /**
     * Broadcasts an intent with the result from completing the download of an Issue.
     *
     * @param appId             id of the containing app
     * @param issueId           id of the downloaded Issue
     * @param result            result from completing the download of the Issue
     * @param downloadingPreview true if the preview of an issue was in download
     */
    public static void sendBroadcast(Context context, String appId, Long issueId, IssueDownloadService.IssueDownloadResult result, boolean downloadingPreview) {
        Intent downloadCompleteIntent = new Intent(DOWNLOAD_RESULT_NOTIFICATIONS);
        downloadCompleteIntent.putExtra(EXTRA_APP_ID, appId);
        downloadCompleteIntent.putExtra(EXTRA_ISSUE_ID, issueId);
        downloadCompleteIntent.putExtra(EXTRA_PREVIEW, downloadingPreview);
        // The result is put as a Serializable, so it must stay serializable for the putExtra
        // overload to accept it.
        downloadCompleteIntent.putExtra(EXTRA_RESULT, result);
        // Sends through the application-wide static context; the context argument is not used.
        LocalBroadcastManager.getInstance(VPApplication.staticContext).sendBroadcast(downloadCompleteIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle b = intent.getExtras();

        String appId = b.getString(EXTRA_APP_ID);
        // A null issue id is not preserved and reads back as 0.
        Long issueId = b.getLong(EXTRA_ISSUE_ID);
        // A missing result extra yields null here, so onIssueDownloadResult implementations must
        // handle a null result.
        IssueDownloadService.IssueDownloadResult result = (IssueDownloadService.IssueDownloadResult) b.getSerializable(EXTRA_RESULT);
        boolean downloadingPreview = b.getBoolean(EXTRA_PREVIEW);

        onIssueDownloadResult(appId, issueId, result, downloadingPreview);
    }

    /**
     * Called when the download of an Issue completes.
     *
     * @param appId             appId of the containing app
     * @param issueId           result refers to the download of the Issue with this id
     * @param result            result from completing the download
     * @param downloadingPreview true if the preview of an issue was in download
     */
    public abstract void onIssueDownloadResult(String appId, Long issueId, IssueDownloadService.IssueDownloadResult result, boolean downloadingPreview);
}
