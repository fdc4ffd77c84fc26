package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base for listeners asked to flip the viewer to a page; all fields are passed through unchanged
 * to onGotoPage.
 */
public abstract class GotoPageReceiver extends VPBroadcastReceiver {
    public static final String GOTO_PAGE_NOTIFICATIONS = "com.selsaria.viewerplus.issue.gotopage";

    public static final String EXTRA_APP_ID = "appId";
    public static final String EXTRA_ISSUE_ID = "issueId";
    public static final String EXTRA_PAGE_ID = "pageId";
    public static final String EXTRA_PAGE_POSITION = "position";
    public  static final String EXTRA_SELF_GENERATED = "selfGenerated";

    @Override
    public void registerReceiver(Context context) {
        super.registerReceiver(context);
        IntentFilter downloadProgressUpdateFilter = new IntentFilter(GOTO_PAGE_NOTIFICATIONS);
        // Listens only for the goto-page action on the local, in-process broadcast manager.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, downloadProgressUpdateFilter);
    }

    /**
     * Broadcasts a goto-page intent.
     *
     * @param appId    id of the containing app
     * @param issueId  id of the relative issue
     * @param pageId   id of the destination page
     * @param position position of the destination page
     */
    public static void sendBroadcast(Context context, String appId, Long issueId, Long pageId, int position) {
        Intent updateIntent = new Intent(GOTO_PAGE_NOTIFICATIONS);
        updateIntent.putExtra(EXTRA_PAGE_POSITION, position);
        updateIntent.putExtra(EXTRA_APP_ID, appId);
        updateIntent.putExtra(EXTRA_ISSUE_ID, issueId);
        updateIntent.putExtra(EXTRA_PAGE_ID, pageId);
        // Callers of this overload always mark the request as not self-generated; the other
        // overload lets the sender set the flag.
        updateIntent.putExtra(EXTRA_SELF_GENERATED, false);
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);
    }

    /**
     * Broadcasts a goto-page intent.
     *
     * @param appId         id of the containing app
     * @param issueId       id of the relative issue
     * @param pageId        id of the destination page
     * @param position      position of the destination page
     * @param selfGenerated true if the intent is already self-generated
     */
    public static void sendBroadcast(Context context, String appId, Long issueId, Long pageId, int position, boolean selfGenerated) {
        Intent updateIntent = new Intent(GOTO_PAGE_NOTIFICATIONS);
        updateIntent.putExtra(EXTRA_PAGE_POSITION, position);
        updateIntent.putExtra(EXTRA_APP_ID, appId);
        updateIntent.putExtra(EXTRA_ISSUE_ID, issueId);
        updateIntent.putExtra(EXTRA_PAGE_ID, pageId);
        // Receivers read this flag to tell requests they caused themselves from external ones, for
        // example to avoid re-broadcasting a page change they just made.
        updateIntent.putExtra(EXTRA_SELF_GENERATED, selfGenerated);
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle b = intent.getExtras();

        int flipToPagePosition = b.getInt(EXTRA_PAGE_POSITION);
        String appId = b.getString(EXTRA_APP_ID);
        // The ids are sent as boxed Longs; a null id puts no usable long in the bundle and reads
        // back as 0, never as null.
        Long issueId = b.getLong(EXTRA_ISSUE_ID);
        Long pageId = b.getLong(EXTRA_PAGE_ID);
        // An absent flag reads as false, matching the default of the shorter overload.
        Boolean selfGenerated = b.getBoolean(EXTRA_SELF_GENERATED);

        onGotoPage(appId, issueId, pageId, flipToPagePosition, selfGenerated);
    }

    public abstract void onGotoPage(String appId, Long issueId, Long pageId, int position, boolean selfGenerated);

}
