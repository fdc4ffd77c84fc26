/*
 * Signals within the process that an issue descriptor has finished downloading. sendBroadcast
 * posts an intent holding the issue id, and a registered subclass receives it in onReceive, which
 * passes the id on to onIssueDescriptorDownloaded.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.selsaria.viewerplus.core.VPApplication;

public abstract class IssueDescriptorDownloadedReceiver extends VPBroadcastReceiver {
    public static final String DOWNLOAD_RESULT_NOTIFICATIONS = "com.selsaria.viewerplus.CatalogManager.downloadDescriptor";

    public static final String EXTRA_ISSUE_ID = "issueId";

    @Override
    public void registerReceiver(Context context) {
        super.registerReceiver(context);
        IntentFilter downloadResultFilter = new IntentFilter(DOWNLOAD_RESULT_NOTIFICATIONS);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, downloadResultFilter);
    }

    /**
     * Broadcast an intent when an issueDescriptor download successfully completes.
     *
     * @param issueId id of the downloaded IssueDescriptor
     */
    public static void sendBroadcast(Context context, Long issueId) {
        Intent downloadCompleteIntent = new Intent(DOWNLOAD_RESULT_NOTIFICATIONS);
        downloadCompleteIntent.putExtra(EXTRA_ISSUE_ID, issueId);
        // Posts through the manager for VPApplication.staticContext rather than the context
        // argument, so that static must be set before this is called.
        LocalBroadcastManager.getInstance(VPApplication.staticContext).sendBroadcast(downloadCompleteIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle b = intent.getExtras();

        // getLong returns 0 when the extra is missing, so an absent id reaches the callback as 0,
        // not null.
        Long issueId = b.getLong(EXTRA_ISSUE_ID);

        onIssueDescriptorDownloaded(issueId);
    }

    /**
     * Called when the download of an IssueDescriptor completes.
     *
     * @param issueId id of the downloaded IssueDescriptor
     */
    public abstract void onIssueDescriptorDownloaded(Long issueId);
}
