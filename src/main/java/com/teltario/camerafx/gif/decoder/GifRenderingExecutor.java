package com.teltario.camerafx.gif.decoder;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * A single-threaded executor for GIF rendering.
 */
final class GifRenderingExecutor extends ScheduledThreadPoolExecutor {

    static GifRenderingExecutor getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private GifRenderingExecutor() {
        // Uses a single core thread. Tasks rejected after shutdown are silently dropped instead of
        // throwing RejectedExecutionException.
        super(1, new ThreadPoolExecutor.DiscardPolicy());
    }

    /**
     * Holder class accommodating lazy instantiation (avoiding data race)
     */
    private static final class InstanceHolder {

        private static final GifRenderingExecutor INSTANCE = new GifRenderingExecutor();

    }

}
