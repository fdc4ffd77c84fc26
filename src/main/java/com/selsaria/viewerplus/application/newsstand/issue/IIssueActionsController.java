package com.selsaria.viewerplus.application.newsstand.issue;

import android.content.Context;
import android.view.View;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.Map;

/**
 * Carries out the same issue actions as IIssueActions, but takes the Context explicitly, so one
 * controller can serve any host. Each method names the magazine and the catalog item, and most
 * also take the issue view that started the action.
 */
public interface IIssueActionsController {
    void previewIssue(Context context, View issueView, String magazineId,
                      ICatalogItem catalogItem);

    void purchaseIssue(Context context, View issueView,
                       String magazineId, ICatalogItem catalogItem);

    void resumeDownload(Context context, View issueView, String magazineId,
                        ICatalogItem catalogItem);

    void deleteIssue(Context context, View issueView, String magazineId,
                     ICatalogItem catalogItem);

    void readIssue(Context context, View issueView, String magazineId,
                   ICatalogItem catalogItem);

    void interruptDownload(Context context, View issueView,
                           String magazineId, ICatalogItem catalogItem);

    void downloadIssue(Context context, View issueView, String magazineId,
                       ICatalogItem catalogItem);

    /**
     * Unlike downloadIssue, this takes no issue view, so it can start a download without one on
     * screen.
     */
    void actionDownloadIssue(final Context context, String magazineId,
                             ICatalogItem item);

    void subscribe(Context context, View issueView, String magazineId, ICatalogItem item);

    void showSummary(Context context, View issueView, String magazineId, ICatalogItem item);

    void showMonohead(Context context, View issueView, String magazineId, ICatalogItem item,
                                 Map<String, String> additionalInfo);
}
