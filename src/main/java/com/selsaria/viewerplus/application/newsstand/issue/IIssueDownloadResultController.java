package com.selsaria.viewerplus.application.newsstand.issue;

import android.content.Context;

import com.selsaria.viewerplus.core.data.service.IssueDownloadService;

/**
 * Turns the result of an issue download into feedback for the user, given a Context.
 */
public interface IIssueDownloadResultController {
    void onIssueDownloadResult(Context context,IssueDownloadService.IssueDownloadResult result);
}
