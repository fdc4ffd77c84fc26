/*
 * Runs one extras download runnable at a time on AsyncTask's thread pool. execute refuses a new
 * runnable while the running flag is set. The inner task sets that flag when it is constructed and
 * clears it in onPostExecute. abort forwards to the runnable of the last task started.
 */
package com.selsaria.viewerplus.core.data.service;

import android.content.Context;
import android.os.AsyncTask;

import com.selsaria.viewerplus.core.VPApplication;

public class IssueExtrasDownloadReferee {
    private static IssueExtrasDownloadReferee mInstance = null;
    Context mContext;
    boolean running = false;

    private IssueExtrasDownloadAsyncTask mTask;

    public boolean isRunning() {
        return running;
    }

    public void getCurrentTaskStatus() {
    }

    private IssueExtrasDownloadReferee(final Context context) {
        mContext = context;
    }

    /**
     * Lazily creates the single instance with the application-wide static context rather than any
     * caller's context.
     */
    public static IssueExtrasDownloadReferee getInstance() {
        if (mInstance == null)
            mInstance = new IssueExtrasDownloadReferee(VPApplication.staticContext);
        return mInstance;
    }

    public boolean execute(final IssueExtrasDownloadService.IssueDownloadExtraRunnable runnable) {
        boolean res = false;
        // While a task is still running this returns false without queuing anything, so the
        // caller's runnable is never run.
        if (!running) {
            mTask = new IssueExtrasDownloadAsyncTask(runnable);
            mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            res = true;
        }
        return res;
    }

    public void abort() {
        // nothing to abort if no download has been started yet
        if (mTask == null) {
            return;
        }
        // Only flags the runnable; the download code reads that flag and decides when to stop, and
        // the AsyncTask itself is not cancelled.
        mTask.mRunnable.abort();
    }

    private class IssueExtrasDownloadAsyncTask extends AsyncTask<Void, Void, Void> {
        IssueExtrasDownloadService.IssueDownloadExtraRunnable mRunnable;

        public IssueExtrasDownloadAsyncTask(final IssueExtrasDownloadService.IssueDownloadExtraRunnable runnable) {
            mRunnable = runnable;
            running = true;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            mRunnable.run();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            running = false;
        }
    }
}
