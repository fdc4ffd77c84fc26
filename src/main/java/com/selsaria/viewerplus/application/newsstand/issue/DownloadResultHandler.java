/*
 * Callback that receives the outcome of one issue download.
 */
package com.selsaria.viewerplus.application.newsstand.issue;

import com.selsaria.viewerplus.core.data.service.IssueDownloadService;

public interface DownloadResultHandler {
	void handleDownloadResult(IssueDownloadService.IssueDownloadResult result);
}
