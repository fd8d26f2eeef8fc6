package com.teltario.collage.util;

import android.os.AsyncTask;

/**
 * Runs AsyncTasks on the shared thread pool, so that several tasks load at once.
 */
public class AsyncTaskUtil {

    @SafeVarargs
    public static <Params, Progress, Result> AsyncTask<Params, Progress, Result> executeInParallel(
            AsyncTask<Params, Progress, Result> task, Params... params) {
        return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
