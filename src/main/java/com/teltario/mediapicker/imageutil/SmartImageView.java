package com.teltario.mediapicker.imageutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.teltario.mediapicker.Tool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An ImageView that loads its image from a local path or an http url in the background. All views
 * share one pool of loader threads, which cancelAllTasks drops.
 */
public class SmartImageView extends ImageView {
    private static ExecutorService threadPool = newPool();

    private SmartImageTask currentTask;
    private String accessToken;

    public SmartImageView(Context context) {
        super(context);
    }

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private static ExecutorService newPool() {
        return Executors.newFixedThreadPool(Math.max(Tool.getNumberOfCore(), 1));
    }

    /** A secure view sends the access token with its http requests (Drive). */
    public void setSecure(boolean secure, String token) {
        accessToken = secure ? token : null;
    }

    public void setImageUrl(String url, SmartImageTask.OnCompleteListener listener) {
        setImageUrl(url, null, null, listener);
    }

    /** Shows loadingResource until the image is there, fallbackResource when it can't be had. */
    public void setImageUrl(String url, Integer fallbackResource, Integer loadingResource,
            SmartImageTask.OnCompleteListener listener) {
        cancelLoading();
        Bitmap cached = url == null ? null : SmartImageTask.cached(url);
        if (cached != null) {
            setImageBitmap(cached);
            if (listener != null) {
                listener.onComplete();
            }
            return;
        }
        if (loadingResource != null) {
            setImageResource(loadingResource);
        }
        if (url == null) {
            return;
        }
        currentTask = new SmartImageTask(this, url, accessToken, fallbackResource, listener);
        threadPool.execute(currentTask);
    }

    protected void cancelLoading() {
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }
    }

    /** Drops every queued and running load and the memory cache. */
    public static void cancelAllTasks() {
        cancelAllTasksButNotGC();
        SmartImageTask.clearCache();
        System.gc();
    }

    /** Drops every queued and running load; loaded images stay cached. */
    public static void cancelAllTasksButNotGC() {
        threadPool.shutdownNow();
        threadPool = newPool();
    }
}
