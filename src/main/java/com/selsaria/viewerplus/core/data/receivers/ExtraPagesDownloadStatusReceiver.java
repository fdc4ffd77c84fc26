/*
 * Carries status and progress updates for a range of extra pages of an issue over the in-process
 * LocalBroadcastManager. Both sendBroadcast overloads build an intent with the same action and the
 * same page-range, issue and app extras. One overload adds a STATE ordinal and the other adds a
 * progress int. A registered subclass decodes these intents in onReceive and gets one of the two
 * abstract callbacks.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public abstract class ExtraPagesDownloadStatusReceiver extends VPBroadcastReceiver {
    /**
     * Both senders use this action, and so does the filter in registerReceiver, so one
     * registration receives both kinds of update.
     */
    public static final String EXTRA_PAGES_DOWNLOAD_STATUS_NOTIFICATION = "com.selsaria.viewerplus.viewer.extraPagesDownloadStatus";

    public static final String EXTRA_START_PAGE_POSITION = "extraStartPagePosition";
    public static final String EXTRA_END_PAGE_POSITION = "extraEndPagePosition";
    public static final String EXTRA_PAGES_DOWNLOAD_NEW_STATUS = "pagesDownloadNewStatus";
    public static final String EXTRA_DOWNLOAD_PROGRESS = "extraDownloadProgress";
    public static final String EXTRA_ISSUE_ID = "extraIssueId";
    public static final String EXTRA_APP_ID = "extraAppId";

    /**
     * A state is sent as its ordinal and rebuilt with values(), so sender and receiver depend on
     * this declaration order; for example, DOWNLOAD_ERROR travels as 3.
     */
    public enum STATE {DOWNLOADED, DELETED, DOWNLOAD_ABORTED, DOWNLOAD_ERROR, CONNECTION_UNAVAILABLE}

    @Override
    public void registerReceiver(Context context) {
        // The superclass registration runs first, and the filter below then limits this receiver
        // to intents whose action is EXTRA_PAGES_DOWNLOAD_STATUS_NOTIFICATION.
        super.registerReceiver(context);
        IntentFilter filter = new IntentFilter(EXTRA_PAGES_DOWNLOAD_STATUS_NOTIFICATION);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }


    public static void sendBroadcast(Context context, String appId, long issueId, int startPagePosition, int endPagePosition, STATE state){
        Intent i = new Intent(EXTRA_PAGES_DOWNLOAD_STATUS_NOTIFICATION);
        i.putExtra(EXTRA_START_PAGE_POSITION, startPagePosition);
        i.putExtra(EXTRA_END_PAGE_POSITION, endPagePosition);
        i.putExtra(EXTRA_PAGES_DOWNLOAD_NEW_STATUS, state.ordinal());
        i.putExtra(EXTRA_ISSUE_ID, issueId);
        i.putExtra(EXTRA_APP_ID, appId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    public static void sendBroadcast(Context context, String appId, long issueId, int startPagePosition, int endPagePosition, int progress){
        Intent i = new Intent(EXTRA_PAGES_DOWNLOAD_STATUS_NOTIFICATION);
        i.putExtra(EXTRA_START_PAGE_POSITION, startPagePosition);
        i.putExtra(EXTRA_END_PAGE_POSITION, endPagePosition);
        i.putExtra(EXTRA_DOWNLOAD_PROGRESS, progress);
        i.putExtra(EXTRA_ISSUE_ID, issueId);
        i.putExtra(EXTRA_APP_ID, appId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle data = intent.getExtras();

        int startPosition = data.getInt(EXTRA_START_PAGE_POSITION);
        int endPosition = data.getInt(EXTRA_END_PAGE_POSITION);
        String appId = data.getString(EXTRA_APP_ID);
        long issueId = data.getLong(EXTRA_ISSUE_ID);
            // A status intent has no progress key and a progress intent has no status key, so
            // whichever key is present picks the callback. An intent with neither key calls
            // nothing, and missing start or end positions read as 0.
            if(data.containsKey(EXTRA_PAGES_DOWNLOAD_NEW_STATUS)){
                // An int outside 0..4 makes values()[...] throw ArrayIndexOutOfBoundsException.
                STATE state = STATE.values()[data.getInt(EXTRA_PAGES_DOWNLOAD_NEW_STATUS)];
                onExtraPagesDownloadStatusChanged(appId, issueId, startPosition, endPosition, state);
            } else if(data.containsKey(EXTRA_DOWNLOAD_PROGRESS)){
                int progress = data.getInt(EXTRA_DOWNLOAD_PROGRESS);
                onExtraPagesDownloadProgressChanged(appId, issueId, startPosition, endPosition, progress);
            }
    }

    public abstract void onExtraPagesDownloadProgressChanged(String appId, long issueId, int startPagePosition, int endPagePosition, int progress);
    public abstract void onExtraPagesDownloadStatusChanged(String appId, long issueId, int startPagePosition, int endPagePosition, STATE state);

}
