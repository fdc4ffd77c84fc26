package com.selsaria.viewerplus.application.newsstand.issue;

import android.content.Context;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.core.utils.VPToastUtils;

/**
 * Shows a toast message for each unsuccessful or blocked download result. Any result not tested
 * below gets no message, and the Context argument is not used.
 */
public class IssueDownloadResultController implements IIssueDownloadResultController {
    @Override
    public void onIssueDownloadResult(Context context,IssueDownloadService.IssueDownloadResult result) {
        // The result is the receiver of equals, so a null result throws NullPointerException
        // before any branch runs.
        if (result.equals(IssueDownloadService.IssueDownloadResult.FAILED)) {
            VPToastUtils
                    .showToast(
                        R.string.download_issue_failed_msg);
        }
        else if (result.equals(IssueDownloadService.IssueDownloadResult.AUTHENTICATION_ERROR)) {
            VPToastUtils.showToast(R.string.download_issue_authentication_error_msg);
        }
        else if (result.equals(IssueDownloadService.IssueDownloadResult.INTERRUPTED)) {
            VPToastUtils
                    .showToast(
                        R.string.download_issue_interrupted_msg);
        } else if (result.equals(IssueDownloadService.IssueDownloadResult.ALREADY_RUNNING)) {
            // ALREADY_RUNNING reuses the general downloading text instead of an error message.
            VPToastUtils.showToast(
                    R.string.downloading);
        } else if (result.equals(IssueDownloadService.IssueDownloadResult.FULL_QUEUE)) {
            VPToastUtils
                    .showToast(
                        R.string.download_multiple);
        }
    }

}
