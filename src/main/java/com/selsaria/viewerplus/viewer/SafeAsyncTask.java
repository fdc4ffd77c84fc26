package com.selsaria.viewerplus.viewer;

import android.os.AsyncTask;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;

import java.util.concurrent.RejectedExecutionException;

/**
 * An AsyncTask that can be started with safeExecute: when the executor rejects the task, it runs
 * inline on the calling thread instead of being lost.
 */
public abstract class SafeAsyncTask<P, Q, R> extends AsyncTask<P, Q, R> {

    private static final Logger log = LoggerFactory.getLogger(SafeAsyncTask.class);

    @SafeVarargs
    public final void safeExecute(P... params) {
        try {
            // When the executor refuses the task, execute throws RejectedExecutionException, and
            // the task then runs inline below.
            execute(params);
        } catch (RejectedExecutionException e) {
            log.warn("task rejected by the executor, running it inline");
            // The callbacks are called directly, so onPostExecute runs on the thread that called
            // safeExecute, whichever thread that is.
            onPreExecute();
            R result = doInBackground(params);
            // cancel may have been called while doInBackground ran, so the result goes to
            // onCancelled instead.
            if (isCancelled()) {
                onCancelled(result);
            } else {
                onPostExecute(result);
            }
        }
    }
}
