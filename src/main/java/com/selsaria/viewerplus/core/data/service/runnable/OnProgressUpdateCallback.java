/*
 * Event hooks that a download reports through: size and status before the transfer, progress
 * updates, the final result, and a cancellation poll.
 */
package com.selsaria.viewerplus.core.data.service.runnable;

import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;

import java.io.File;
import java.util.HashMap;

public interface OnProgressUpdateCallback {

    void onProgressUpdate(int progressPercentage, long progressSize);

    void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File out);

    void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String> headers);

    boolean isCancelledCallback();
}
