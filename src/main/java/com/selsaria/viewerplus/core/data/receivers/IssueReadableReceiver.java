package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.selsaria.viewerplus.core.VPApplication;

/**
 * Base for listeners told that enough pages of an issue are downloaded to start reading it, before
 * the whole download completes.
 */
public abstract class IssueReadableReceiver extends VPBroadcastReceiver {
    public static final String EXTRA_APP_ID = "app_id";
    public static final String EXTRA_ISSUE_ID = "issue_id";
    public static final String EXTRA_PREVIEW = "preview";

    public static final String ISSUE_READABLE_NOTIFICATIONS = "com.selsaria.viewerplus.DownloadManager.issueReadable";

    @Override
    public void registerReceiver(Context context) {
        super.registerReceiver(context);
        IntentFilter issueReadableFilter = new IntentFilter(ISSUE_READABLE_NOTIFICATIONS);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, issueReadableFilter);
    }

    /**
     * Broadcasts an intent to notify that there are enough pages downloaded of an issue to begin reading it.
     *
     * @param appId             appId of the issue's containing app
     * @param issueId           issueId of the issue which is now readable
     * @param downloadingPreview true if the preview of an issue was in download
     */
    public static void sendBroadcast(String appId, Long issueId, boolean downloadingPreview) {
        // Sends through the application's static context, so it needs no caller context.
        Intent i = new Intent(ISSUE_READABLE_NOTIFICATIONS);
        i.putExtra(EXTRA_APP_ID, appId);
        i.putExtra(EXTRA_ISSUE_ID, issueId);
        i.putExtra(EXTRA_PREVIEW, downloadingPreview);
        LocalBroadcastManager.getInstance(VPApplication.staticContext).sendBroadcast(i);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle b = intent.getExtras();

        String appId = b.getString(EXTRA_APP_ID);
        // A null or missing id reads back as 0.
        Long issueId = b.getLong(EXTRA_ISSUE_ID);
        // The value sent as downloadingPreview reaches the callback in this position, so listeners
        // can ignore readiness of a preview when waiting for the full issue.
        boolean preview = b.getBoolean(EXTRA_PREVIEW);

        onIssueReadable(appId, issueId, preview);
    }

    public abstract void onIssueReadable(String appId, Long issueId, boolean downloadingPreview);
}
