package com.uservoice.uservoicesdk.util;

import android.os.AsyncTask;

public class AsyncTaskUtil {
    private AsyncTaskUtil() {
    }

    /**
     * Runs the task on the thread pool, so it does not wait behind other tasks.
     */
    @SafeVarargs
    public static <P> void executeInParallel(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
