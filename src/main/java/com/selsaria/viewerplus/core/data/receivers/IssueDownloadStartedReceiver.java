package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.selsaria.viewerplus.core.VPApplication;

/**
 * Base for listeners told that an issue download, full or preview, has just begun.
 */
public abstract class IssueDownloadStartedReceiver extends VPBroadcastReceiver {
    public static final String DOWNLOAD_STARTED_NOTIFICATIONS = "com.selsaria.viewerplus.DownloadManager.downloadStarted";

    public static final String EXTRA_APP_ID = "appId";
    public static final String EXTRA_ISSUE_ID = "issueId";
    public static final String EXTRA_PREVIEW = "preview";

    @Override
    public void registerReceiver(Context context) {
        super.registerReceiver(context);
        IntentFilter downloadProgressUpdateFilter = new IntentFilter(DOWNLOAD_STARTED_NOTIFICATIONS);
        // Registers the same receiver instance for the download-started action only.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, downloadProgressUpdateFilter);
    }

    /**
     * Broadcasts an intent to notify of the start of downloading of an issue.
     *
     * @param appId             id of the containing app
     * @param issueId           id of the Issue whose download has started
     * @param downloadingPreview true if the preview of an issue was in download
     */
    public static void sendBroadcast(Context context, String appId, Long issueId, boolean downloadingPreview) {
        Intent downloadStartedIntent = new Intent(DOWNLOAD_STARTED_NOTIFICATIONS);
        downloadStartedIntent.putExtra(EXTRA_APP_ID, appId);
        downloadStartedIntent.putExtra(EXTRA_ISSUE_ID, issueId);
        downloadStartedIntent.putExtra(EXTRA_PREVIEW, downloadingPreview);
        // Always uses the application's static context; the context parameter is ignored.
        LocalBroadcastManager.getInstance(VPApplication.staticContext).sendBroadcast(downloadStartedIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle b = intent.getExtras();

        String appId = b.getString(EXTRA_APP_ID);
        // A missing or null id reads back as 0, and a missing preview flag as false, so such a
        // broadcast looks like a full download of issue 0.
        Long issueId = b.getLong(EXTRA_ISSUE_ID);
        boolean downloadingPreview = b.getBoolean(EXTRA_PREVIEW);

        onIssueDownloadStarted(appId, issueId, downloadingPreview);
    }

    /**
     * Called when the download of an Issue starts.
     *
     * @param appId             appId of the containing app
     * @param issueId           download of issue with this id started
     * @param downloadingPreview true if the preview of an issue was in download
     */
    public abstract void onIssueDownloadStarted(String appId, Long issueId, boolean downloadingPreview);
}
