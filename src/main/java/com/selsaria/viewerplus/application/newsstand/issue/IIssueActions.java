package com.selsaria.viewerplus.application.newsstand.issue;

import android.view.View;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.Map;

/**
 * User actions that an issue view hands to its host; AbstractIssueView casts its Context to this
 * type. Every method gets the view that raised the action, the magazine id and the catalog item,
 * so the host can find both the issue and the view on screen.
 */
public interface IIssueActions {
    public void purchaseIssue(final View issueView, String magazineId, ICatalogItem item);

    public void resumeDownload(View issueView, String magazineId, ICatalogItem item);

    public void deleteIssue(View issueView, String magazineId, ICatalogItem item);

    public void previewIssue(View issueView, String magazineId, ICatalogItem item);

    public void readIssue(View issueView, String magazineId, ICatalogItem item);

    public void interruptDownload(View issueView, String magazineId, ICatalogItem item);

    public void downloadIssue(View issueView, String magazineId, ICatalogItem item);

    public void subscribe(View issueView, String magazineId, ICatalogItem item);

    public void showSummary(View issueView, String magazineId, ICatalogItem item);

    /**
     * Only showMonohead takes extra string pairs, passed through as additionalInfo.
     */
    public void showMonohead(View issueView, String magazineId, ICatalogItem item,
                             Map<String, String> additionalInfo);
}
