/*
 * Runs as one job on a loader thread. It chooses between an http download and a sampled file
 * decode by the url's prefix, and stores any non-null bitmap in a process-wide memory cache keyed
 * by that url. It then posts to the main thread to show the bitmap or the fallback and to tell the
 * listener. cancel only sets a flag, and that flag is read on the main thread. A cancelled job
 * therefore still loads and caches its image but leaves the view and the listener alone.
 * SmartImageView reads the same cache through cached before it queues a job.
 */
package com.teltario.mediapicker.imageutil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.teltario.mediapicker.Tool;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads one image off the UI thread, a local path or an http url (with a bearer token when
 * secure), and hands it to the view on the UI thread. Loaded images stay in a memory cache.
 */
public class SmartImageTask implements Runnable {

    public interface OnCompleteListener {
        void onComplete();
    }

    /**
     * The cache budget is in bytes: one eighth of the heap, capped at 32 << 20 = 33,554,432. A 128
     * MiB heap, for example, gives 16 MiB.
     */
    private static final LruCache<String, Bitmap> memoryCache =
            new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, 32 << 20)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Entries are sized in bytes to match the budget, so a 1000x1000 ARGB_8888
                    // bitmap counts as 4,000,000.
                    return value.getByteCount();
                }
            };
    /**
     * Results reach the view through this handler on the main looper, because views may only be
     * touched from the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final SmartImageView view;
    private final String url;
    private final String accessToken;
    private final Integer fallbackResource;
    private final OnCompleteListener listener;
    /**
     * It is volatile so that a cancel written on one thread is seen by the read inside the posted
     * runnable.
     */
    private volatile boolean cancelled;

    SmartImageTask(SmartImageView view, String url, String accessToken, Integer fallbackResource,
            OnCompleteListener listener) {
        this.view = view;
        this.url = url;
        this.accessToken = accessToken;
        this.fallbackResource = fallbackResource;
        this.listener = listener;
    }

    static Bitmap cached(String url) {
        return memoryCache.get(url);
    }

    static void clearCache() {
        memoryCache.evictAll();
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        Bitmap bitmap = null;
        try {
            // Any url starting with "http", https included, is downloaded. Anything else is
            // treated as a file path and decoded near the column width, which is kept at least 1
            // so the sampler never gets zero.
            bitmap = url.startsWith("http") ? download() : decodeFile(url, Math.max(Tool.getColumnWidth(), 1));
        } catch (Exception e) {
            // A failure leaves bitmap null, so the fallback is shown and the listener is still
            // called.
            Tool.log("Image load failed: " + url + " " + e);
        }
        if (bitmap != null) {
            memoryCache.put(url, bitmap);
        }
        final Bitmap result = bitmap;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The flag is checked on the main thread just before the view is touched. A view
                // that has since been given another url then keeps its new image, and the listener
                // is skipped too.
                if (cancelled) {
                    return;
                }
                if (result != null) {
                    view.setImageBitmap(result);
                } else if (fallbackResource != null) {
                    view.setImageResource(fallbackResource);
                }
                if (listener != null) {
                    listener.onComplete();
                }
            }
        });
    }

    private Bitmap download() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting may take 10 s and reading 20 s. A timeout throws and is caught in run.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        if (accessToken != null) {
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        }
        try (InputStream in = connection.getInputStream()) {
            // The image is decoded at full size. decodeStream returns null for data it cannot
            // decode, which run treats as a failure.
            return BitmapFactory.decodeStream(in);
        } finally {
            // The finally block disconnects even when the read or the decode throws.
            connection.disconnect();
        }
    }

    /** Decodes a file no smaller than size on its shorter side, to save memory. */
    static Bitmap decodeFile(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image's bounds into options and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The sample size comes from Tool.calculateInSampleSize for a size-by-size target, using
        // the bounds just read.
        options.inSampleSize = Tool.calculateInSampleSize(options, size, size);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
