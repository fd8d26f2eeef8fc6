package com.teltario.lib.cv.download;

import com.teltario.lib.cv.Constants;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.cv.utils.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class is an abstract class to manage all downloading thread. Be
 * different to other thread pool, this class provide a run queue to record all
 * running items so you can check whether an item is downloading or waiting.
 */
public abstract class DownloadExecutor extends ThreadPoolExecutor {

    /**
     * Content downloader is used to download all content data in asynchronously
     * way. Client can call cancel() to cancel task.
     */
    public static class ContentDownloader extends DownloadExecutor {

        /**
         * Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
         * past the pool size. Extra tasks wait in the queue instead of being rejected.
         */
        private ContentDownloader() {
            super(Constants.Download.CONTENT_POOL_SIZE, Constants.Download.CONTENT_POOL_SIZE,
                    0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                    new DownloadThreadFactory(Constants.Download.CONTENT_POOL_NAME));
        }

        /**
         * Get a new ContentDownloader for download content data.
         * 
         * @return ThreadPool for content
         */
        public static ContentDownloader getNew() {
            // Each call builds an independent pool with its own run list. Duplicate detection and
            // cancel only see tasks submitted to this same instance.
            return new ContentDownloader();
        }

        /**
         * Cancel downloading task.
         * 
         * @param item
         *            ContentDataItem you want to cancel.
         */
        public void cancel(ContentDataItem item) {

            ArrayList<DownloadRunnable> queue;

            LogUtils.i(TAG, "Cancel download item:" + item.getID());

            String id = item.getID();
            DownloadRunnable run;
            Runnable work;

            // Only signals the running task. The task stays in the run list until afterExecute
            // removes it.
            synchronized (getRunLock()) {
                queue = getRunQueue();
                Iterator<DownloadRunnable> runItr = queue.iterator();

                while (runItr.hasNext()) {
                    run = runItr.next();
                    if (run != null && run.getID() != null) {
                        if (run.getID().equals(item.getID())) {
                            run.cancel();
                            break;
                        }
                    } else {
                        LogUtils.d(TAG, "run or id is null...");
                    }
                }
            }

            // A task removed from the queue never runs, so its callback never fires. Every queued
            // task is assumed to be a DownloadRunnable.
            synchronized (getWaitLock()) {
                Iterator<Runnable> wItr = getQueue().iterator();
                while (wItr.hasNext()) {
                    work = wItr.next();
                    if (((DownloadRunnable) work).getID() == null) {
                        LogUtils.d(TAG, "wait getID() is null...");
                        continue;
                    }
                    if (((DownloadRunnable) work).getID().equals(id)) {
                        LogUtils.d(TAG, "Remove queue item:" + item.getID());
                        // The loop stops after the first match, so only one waiting task per ID is
                        // removed.
                        getQueue().remove(work);
                        break;
                    }
                }
            }

        }
    }

    /**
     * Image downloader is used to download all image in asynchronously way.
     */
    public static class ImageDownloader extends DownloadExecutor {

        private ImageDownloader() {
            super(Constants.Download.IMAGE_POOL_SIZE, Constants.Download.IMAGE_POOL_SIZE, 0L,
                    TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                    new DownloadThreadFactory(Constants.Download.IMAGE_POOL_NAME));
        }

        /**
         * Get a new ImageDownloader for download image data.
         * 
         * @return ThreadPool for image
         */
        public static ImageDownloader getNew() {
            return new ImageDownloader();
        }
    }

    /**
     * Banner downloader is used to download all banner info in asynchronously
     * way.
     */
    public static class BannerDownloader extends DownloadExecutor {

        private BannerDownloader() {
            super(Constants.Download.BANNER_POOL_SIZE, Constants.Download.BANNER_POOL_SIZE, 0L,
                    TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                    new DownloadThreadFactory(Constants.Download.BANNER_POOL_NAME));
        }

        /**
         * Get a new BannerDownloader for download banner info.
         * 
         * @return ThreadPool for banner data
         */
        public static BannerDownloader getNew() {
            return new BannerDownloader();
        }

    }

    /**
     * JSON downloader is used to download all JSON data in asynchronously
     * way.
     */
    public static class JSONDownloader extends DownloadExecutor {

        private JSONDownloader() {
            super(Constants.Download.JSON_POOL_SIZE, Constants.Download.JSON_POOL_SIZE, 0L,
                    TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                    new DownloadThreadFactory(Constants.Download.JSON_POOL_NAME));
        }

        /**
         * Get a new JSONDownloader for download JSON data.
         * 
         * @return ThreadPool for JSON data
         */
        public static JSONDownloader getNew() {
            return new JSONDownloader();
        }
    }

    private static final String TAG = DownloadExecutor.class.getSimpleName();

    /**
     * RUN_LOCK guards mRunQueue. WAIT_LOCK only orders this class's own scans of the work queue;
     * pool threads take from that queue without it.
     */
    private final Object RUN_LOCK = new Object();

    private final Object WAIT_LOCK = new Object();

    /**
     * Holds each task from beforeExecute until afterExecute, which is the span during which
     * isDownloading reports it.
     */
    private final ArrayList<DownloadRunnable> mRunQueue = new ArrayList<DownloadRunnable>();

    protected DownloadExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
            TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory factory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, factory);
    }

    /**
     * Returns the live list. Callers must hold getRunLock() while iterating it; the method's own
     * synchronization covers only the return.
     */
    protected synchronized ArrayList<DownloadRunnable> getRunQueue() {
        return mRunQueue;
    }

    protected synchronized Object getRunLock() {
        return RUN_LOCK;
    }

    protected synchronized Object getWaitLock() {
        return WAIT_LOCK;
    }

    /**
     * Does this executor is downloading some target item?
     * 
     * @param item
     *            ContentDataItem that want to get its downloading or not.
     * @return true if the item is downloading. Otherwise false is returned.
     */
    public boolean isDownloading(ContentDataItem item) {
        if (item != null) {
            synchronized (RUN_LOCK) {
                Iterator<DownloadRunnable> itr = mRunQueue.iterator();
                while (itr.hasNext()) {
                    DownloadRunnable run = itr.next();
                    if (run == null || run.getID() == null) {
                        LogUtils.d(TAG, "Runable or it's id is null, continue search...");
                        continue;
                    }
                    if (run.getID().equals(item.getID())) {
                        LogUtils.d(TAG, "Item is downloading...");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Does this executor contains some target item need to download in the
     * future?
     * 
     * @param item
     *            ContentDataItem that want to get its waiting or not.
     * @return true if the item is waiting for download. Otherwise false is
     *         returned.
     */
    public boolean isWaiting(ContentDataItem item) {
        if (item != null) {
            synchronized (WAIT_LOCK) {
                Runnable work;
                Iterator<Runnable> freeItr = this.getQueue().iterator();
                while (freeItr.hasNext()) {
                    work = freeItr.next();
                    LogUtils.i(TAG, "[Queue list] item id:" + ((DownloadRunnable) work).getID());

                    if (((DownloadRunnable) work).getID().equals(item.getID())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Does this executor is empty?
     * 
     * @return true if this executor not do any work.
     *         Otherwise false is returned.
     */
    public boolean isEmpty() {
        boolean isEmpty = true;

        synchronized (WAIT_LOCK) {
            if (!this.getQueue().isEmpty()) {
                isEmpty = false;
            }
        }

        synchronized (RUN_LOCK) {
            if (!mRunQueue.isEmpty()) {
                isEmpty = false;
            }
        }

        return isEmpty;
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {

        synchronized (RUN_LOCK) {
            // Every submitted Runnable must be a DownloadRunnable, or this cast throws on the
            // worker thread. The task is recorded before it starts running.
            mRunQueue.add((DownloadRunnable) r);
        }

        super.beforeExecute(t, r);
    }

    @Override
    public void execute(Runnable runnable) {

        // A request matching a running or waiting task is not queued a second time. The existing
        // task receives the new request's callback instead.
        synchronized (WAIT_LOCK) {
            if (!checkExist(runnable)) {
                super.execute(runnable);
            }
        }
    }

    private boolean checkExist(Runnable requestRunnable) {
        boolean ret = false;

        synchronized (RUN_LOCK) {
            // Running tasks are matched with DownloadRunnable.equals, while waiting tasks are
            // matched by getID below.
            int index = mRunQueue.indexOf((DownloadRunnable) requestRunnable);
            if (index != -1) {
                DownloadRunnable running = mRunQueue.get(index);
                running.setCallback(((DownloadRunnable) requestRunnable).getCallback());
                ret = true;
            }
        }

        // The waiting queue is scanned only when no running task matched.
        if (!ret) {
            synchronized (WAIT_LOCK) {
                String requestID = ((DownloadRunnable) requestRunnable).getID();
                Iterator<Runnable> freeItr = this.getQueue().iterator();
                while (freeItr.hasNext()) {
                    Runnable wait = freeItr.next();
                    String waitID = ((DownloadRunnable) wait).getID();
                    if (waitID.equals(requestID)) {
                        DownloadRunnable waitting = (DownloadRunnable) wait;
                        waitting.setCallback(((DownloadRunnable) requestRunnable).getCallback());
                        ret = true;
                        break;
                    }
                }
            }
        }

        return ret;
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        synchronized (RUN_LOCK) {
            // Removal uses the same equals as indexOf in checkExist.
            mRunQueue.remove((DownloadRunnable) r);
        }
        super.afterExecute(r, t);
    }

    /**
     * Release downloading when you don't want to download anything.
     */
    public void release() {

        // Waiting tasks are discarded without any callback. Running tasks keep running with their
        // callbacks removed. The pool is not shut down and still accepts new work.
        synchronized (WAIT_LOCK) {
            this.getQueue().clear();
        }

        synchronized (RUN_LOCK) {
            for (DownloadRunnable r : mRunQueue) {
                if (r != null) {
                    LogUtils.d(TAG, "Remove task id:" + r.getID());
                    r.removeCallback();
                }
            }
        }
    }

}
