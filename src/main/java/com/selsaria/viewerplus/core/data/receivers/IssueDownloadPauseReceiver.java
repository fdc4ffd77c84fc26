package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.selsaria.viewerplus.core.VPApplication;

/**
 * Base for listeners told that an issue download, full or preview, has left the downloading state.
 */
public abstract class IssueDownloadPauseReceiver extends VPBroadcastReceiver {
    public static final String DOWNLOAD_PAUSE_NOTIFICATIONS = "com.selsaria.viewerplus.DownloadManager.pause";

    public static final String EXTRA_APP_ID = "appId";
    public static final String EXTRA_ISSUE_ID = "issueId";
    public static final String EXTRA_PREVIEW = "preview";

    @Override
    public void registerReceiver(Context context) {
        super.registerReceiver(context);
        IntentFilter downloadProgressUpdateFilter = new IntentFilter(DOWNLOAD_PAUSE_NOTIFICATIONS);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, downloadProgressUpdateFilter);
    }

    /**
     * Broadcasts an intent to notify the exit from the Issue-downloading state.
     *
     * @param appId             id of the app to pause the Download from
     * @param issueId           id of the Issue to pause the Download from
     * @param downloadingPreview true if the preview of an issue was in download
     */
    public static void sendBroadcast(Context context, String appId, Long issueId, boolean downloadingPreview) {
        Intent i = new Intent(DOWNLOAD_PAUSE_NOTIFICATIONS);
        i.putExtra(EXTRA_APP_ID, appId);
        i.putExtra(EXTRA_ISSUE_ID, issueId);
        i.putExtra(EXTRA_PREVIEW, downloadingPreview);
        // Sends through the application's static context; the context parameter is ignored, so
        // this works from callers without a live context.
        LocalBroadcastManager.getInstance(VPApplication.staticContext).sendBroadcast(i);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle b = intent.getExtras();

        String appId = b.getString(EXTRA_APP_ID);
        // A missing or null issue id arrives as 0, and a missing preview flag as false.
        Long issueId = b.getLong(EXTRA_ISSUE_ID);
        boolean downloadingPreview = b.getBoolean(EXTRA_PREVIEW);

        // The preview flag is passed on so listeners can tell a paused preview download from a
        // paused full download of the same issue.
        onIssueDownloadPaused(appId, issueId, downloadingPreview);
    }

    /**
     * Called when the download of an Issue gets paused.
     *
     * @param appId             appId of the containing app
     * @param issueId           pauses the download of the Issue with this id
     * @param downloadingPreview true if the preview of an issue was in download
     */
    public abstract void onIssueDownloadPaused(String appId, Long issueId, boolean downloadingPreview);
}
