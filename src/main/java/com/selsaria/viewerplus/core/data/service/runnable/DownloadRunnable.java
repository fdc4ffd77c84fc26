/*
 * Wraps one HTTP download of a URL into a file as a Runnable. The transfer itself is done by
 * DownloadUtils.download, and this class keeps the response code, size, byte count and percentage
 * that it reports. run() passes DownloadUtils an inner callback that records those values and then
 * forwards each event to whatever callback is set at that moment. A wrapper installed later
 * through setCallback, as the executor does, therefore still receives the events. getFileSize can
 * fetch the size beforehand with a HEAD request, and isSuccessResultCode compares the stored
 * response code with the configured list of accepted statuses.
 */
package com.selsaria.viewerplus.core.data.service.runnable;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.downloader.DownloadUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class DownloadRunnable implements Runnable {

    private Logger log = LoggerFactory.getLogger(DownloadRunnable.class);
    private String url, name;
    private File out;

    private boolean terminated = false;
    /**
     * Starts as FAILED, so a runnable that was never run reports failure.
     */
    DownloadResult result = DownloadResult.FAILED;
    private OnProgressUpdateCallback callback;
    /**
     * Stays 0 until a HEAD request or the download reports a status, so isSuccessResultCode is
     * false before then unless 0 is listed.
     */
    private int responseCode = 0;
    private int[] successStatusCodes = {HttpURLConnection.HTTP_OK};

    /**
     * These progress fields are written from the thread running run(). fileSize stays 0 when the
     * size is unknown, which pins percentage at 100 from the first update.
     */
    protected long fileSize = 0;
    protected long downloadedBytes = 0;
    protected long remainingBytes = 0;
    protected int percentage = 0;
    private Map<String, String> mHeaderParams;

    /**
     * The shorter constructors chain down, defaulting the callback and the headers to null and the
     * accepted statuses to 200 alone.
     */
    public DownloadRunnable(String runnableName, String url, File out) {
        this(runnableName, url, out, null);
    }

    public DownloadRunnable(String runnableName, String url, File out, OnProgressUpdateCallback callback) {
        this(runnableName, url, out, callback, null);
    }

    public DownloadRunnable(String runnableName, String url, File out, OnProgressUpdateCallback callback, Map<String, String> headerParams) {
        this(runnableName, url, out, callback, headerParams, new int[]{HttpURLConnection.HTTP_OK});
    }

    public DownloadRunnable(String runnableName, String url, File out, OnProgressUpdateCallback callback, Map<String, String> headerParams, int[] successStatusCodes) {
        this.name = runnableName;
        this.url = url;
        this.out = out;
        this.callback = callback;
        this.mHeaderParams = headerParams;
        this.successStatusCodes = successStatusCodes;
        // A null header map is replaced by an empty one so that the debug log in run() can call
        // toString on it.
        if (mHeaderParams == null) {
            mHeaderParams = new HashMap<>();
        }
    }

    @Override
    public void run() {
        // Blocks until DownloadUtils.download returns. The inner callback reads this.callback at
        // each event instead of capturing it once, so the executor's wrapper is the one that gets
        // called.
        result = DownloadUtils.download(url, out, successStatusCodes, new OnProgressUpdateCallback() {
            @Override
            public void onProgressUpdate(int progressPercentage, long progressSize) {
                percentage = progressPercentage;
                downloadedBytes = progressSize;
                // With fileSize 0, remaining goes negative (0 - 500 = -500) and percentage is
                // forced to 100. With size 1000 and 400 bytes received, remaining is 600 and the
                // reported percentage is kept.
                remainingBytes = fileSize - progressSize;
                if (remainingBytes <= 0) {
                    percentage = 100;
                }
                if (callback != null) {
                    // The forwarded percentage is the one DownloadUtils reported, not the value
                    // overridden above.
                    callback.onProgressUpdate(progressPercentage, progressSize);
                }
            }

            @Override
            public void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File out) {
                percentage = 100;
                if (callback != null) {
                    callback.onDownloadFinish(result, isSuccessResultCode, out);
                }
            }

            @Override
            public void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String> headersResponse) {
                // A non-positive size leaves any size cached by an earlier HEAD request in place
                // and marks progress as complete.
                if (fileSize > 0) {
                    DownloadRunnable.this.fileSize = fileSize;
                } else {
                    percentage = 100;
                }
                DownloadRunnable.this.responseCode = responseCode;
                log.debug("Downloading " + url + " responseCode=" + responseCode);
                log.debug("Headers: " + mHeaderParams.toString());
                if (callback != null) {
                    callback.onBeforeDownloadStart(fileSize, responseCode, headersResponse);
                }
            }

            @Override
            public boolean isCancelledCallback() {
                // Without a callback, the download is never reported as cancelled.
                return callback != null ? callback.isCancelledCallback() : false;
            }
        }, mHeaderParams);
        // Set only after download returns, whatever the result; the executor counts the runnables
        // that are still running by this flag.
        terminated = true;
    }

    public File getDownloadedFile() {
        return out;
    }

    public boolean isTerminated() {
        return terminated;
    }

    protected void setTerminated(boolean terminated) {
        this.terminated = terminated;
    }

    public DownloadResult getResult() {
        return result;
    }

    protected void setResult(DownloadResult result) {
        this.result = result;
    }

    public void setCallback(OnProgressUpdateCallback callback) {
        this.callback = callback;
    }

    public OnProgressUpdateCallback getCallback() {
        return callback;
    }

    public long getFileSize() {
        // A positive size is cached and returned without a request; otherwise each call sends a
        // fresh HEAD request.
        if (this.fileSize > 0) {
            return this.fileSize;
        } else {
            HttpURLConnection connection = null;
            URL url = null;
            try {
                url = new URL(this.url);
                log.info("head request: " + url);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("HEAD");
                // Both connecting and reading time out after 20000 ms.
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);
                if (mHeaderParams != null) {
                    for (String key: mHeaderParams.keySet()) {
                        connection.setRequestProperty(key, mHeaderParams.get(key));
                    }
                }
                connection.connect();
                this.responseCode = connection.getResponseCode();
                // getContentLength yields -1 when the length is unknown or exceeds
                // Integer.MAX_VALUE. That value is cached, so a later call will send a HEAD
                // request again.
                this.fileSize = connection.getContentLength();
                connection.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return this.fileSize;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getUrl() {
        return url;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public void printDownloadStatus() {
        // Sizes are divided by 1024 twice to print megabytes; for example, 1572864 bytes shows as
        // 1.50.
        log.info(String.format("Download status of %s\t\t\t - Downloaded %.2fMb\t of\t %.2fMb -\t %d", name, downloadedBytes / 1024f / 1024f , fileSize / 1024f / 1024f , percentage));
    }

    public String getName() {
        return name;
    }

    public void setHeaderParams(HashMap<String, String> headerParams) {
        mHeaderParams = headerParams;
    }

    public Map<String, String> getHeaderParams() {
        return mHeaderParams;
    }

    /**
     * With no map yet, the caller's map itself is adopted, so later changes to it show here.
     * Otherwise its entries are copied in and override equal keys.
     */
    public void addHeaderParams(Map<String, String> headerParams) {
        if (mHeaderParams == null) {
            mHeaderParams = headerParams;
        } else {
            mHeaderParams.putAll(headerParams);
        }
    }

    public void setSuccessStatusCodes(int[] successStatusCodes) {
        this.successStatusCodes = successStatusCodes;
    }

    public boolean isSuccessResultCode() {
        boolean success = false;
        // Linear scan of the accepted statuses; for example, with {200, 206} a stored 206 matches.
        for (int i = 0; i < this.successStatusCodes.length; i++) {
            if (this.responseCode == this.successStatusCodes[i]) {
                success = true;
                break;
            }
        }

        return success;
    }
}
