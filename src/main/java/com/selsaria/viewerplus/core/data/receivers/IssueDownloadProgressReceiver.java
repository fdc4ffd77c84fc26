package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base for listeners of issue download progress; each broadcast carries the percentage plus which
 * app, issue and preview-or-full download it belongs to.
 */
public abstract class IssueDownloadProgressReceiver extends VPBroadcastReceiver {
    public static final String UPDATE_PROGRESS_NOTIFICATIONS = "com.selsaria.viewerplus.DownloadManager.progress";

    public static final String EXTRA_PROGRESS = "progress";
    public static final String EXTRA_APP_ID = "appId";
    public static final String EXTRA_ISSUE_ID = "issueId";
    public static final String EXTRA_PREVIEW = "preview";

    @Override
    public void registerReceiver(Context context) {
        super.registerReceiver(context);
        IntentFilter downloadProgressFilter = new IntentFilter(UPDATE_PROGRESS_NOTIFICATIONS);
        // Only progress broadcasts match this filter; start, pause, result and readable events use
        // separate actions and receivers.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, downloadProgressFilter);
    }

    /**
     * Broadcasts an intent to notify of progress in Issue downloading.
     *
     * @param percentage progress expressed as a percentage value.
     * @param appId             id of the containing app
     * @param issueId           id of the Issue
     * @param downloadingPreview true if the preview of an issue was in download
     */
    public static void sendBroadcast(Context context, int percentage, String appId, Long issueId, boolean downloadingPreview) {

        Intent updateIntent = new Intent(UPDATE_PROGRESS_NOTIFICATIONS);
        // The percentage is forwarded as given; nothing here clamps it to 0..100.
        updateIntent.putExtra(EXTRA_PROGRESS, percentage);
        updateIntent.putExtra(EXTRA_APP_ID, appId);
        updateIntent.putExtra(EXTRA_ISSUE_ID, issueId);
        updateIntent.putExtra(EXTRA_PREVIEW, downloadingPreview);

        // Unlike several sibling receivers, this send uses the caller's context for the local
        // manager.
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle b = intent.getExtras();

        // A missing percentage reads as 0, the same as a download that has not started, and a null
        // issue id reads back as 0.
        int percentage = b.getInt(EXTRA_PROGRESS);
        String appId = b.getString(EXTRA_APP_ID);
        Long issueId = b.getLong(EXTRA_ISSUE_ID);
        boolean downloadingPreview = b.getBoolean(EXTRA_PREVIEW);

        onIssueDownloadProgress(percentage, appId, issueId, downloadingPreview);
    }

    /**
     * Called when the download of an Issue updates.
     *
     * @param percentage progress expressed as a percentage value
     * @param appId             appId of the containing app
     * @param issueId           progress refers to the download of the Issue with this id
     * @param downloadingPreview true if the preview of an issue was in download
     */
    public abstract void onIssueDownloadProgress(int percentage, String appId, Long issueId, boolean downloadingPreview);
}
