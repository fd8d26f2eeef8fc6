/*
 * Coordinates content catalog updates. It downloads an index and compares it with the locally
 * parsed data sets for the current locale. It then downloads the set JSON that is new or changed,
 * removes cached item folders the new sets no longer keep, and builds the item list, starting
 * thumbnail and preview downloads for each item. Results go to the per-call callback and to every
 * registered listener; when an IabManager exists and the list is not empty, the list is handed to
 * an IabProcessRunnable on a new thread instead of being reported directly. One shared instance
 * comes from get(), and deinit releases its helpers and drops that instance. Content packages are
 * downloaded on demand by getContent and then unzipped.
 */
package com.teltario.lib.cv;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.teltario.lib.cv.download.DownloadCallback;
import com.teltario.lib.cv.download.Downloader;
import com.teltario.lib.cv.iab.IabManager;
import com.teltario.lib.cv.iab.IabProcessRunnable;
import com.teltario.lib.cv.minizip.UnzipHanlder;
import com.teltario.lib.cv.parse.ContentParser;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.cv.parse.model.ContentDataSet;
import com.teltario.lib.cv.parse.model.ContentSet;
import com.teltario.lib.cv.utils.CVUtils;
import com.teltario.lib.cv.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

public class UpdateController {
    private static final String TAG = UpdateController.class.getSimpleName();
    private final Context mContext;
    private final Downloader mDownloader;
    private final ContentParser mParser;
    private IabManager mIabManager;
    /**
     * Guards adding and removing listeners. The register methods are also synchronized on the
     * instance, so both locks are held while the Vector changes.
     */
    private Object mListenerLock = new Object();
    /**
     * Registered listeners. Notification loops iterate an ArrayList copy of this Vector, so
     * registering or unregistering during delivery does not disturb a loop already running.
     */
    private Vector<ContentVendor.OnVendorCallback> mVendorCallbacks
                                                    = new Vector<>();
    /**
     * The single shared instance. It is created lazily in get and set back to null by deinit, so
     * the next get builds a fresh controller.
     */
    private volatile static UpdateController mController;

    /**
     * Synchronized on the class, so two threads cannot both construct an instance. Once an
     * instance exists, later calls return it and ignore the context, server and iabManager they
     * pass.
     */
    public static synchronized UpdateController get(Context context, ContentVendor.ServerDispatcher server,
                                                    IabManager iabManager) {
        if (mController == null) {
            mController = new UpdateController(context, server, iabManager);
        }
        return mController;
    }

    /**
     * The downloader and parser come from their own factories with the same context and server;
     * iabManager may be null, and every use of it checks for that.
     */
    private UpdateController(Context context, ContentVendor.ServerDispatcher server, IabManager iabManager) {
        mContext = context;
        mDownloader = Downloader.get(context, server);
        mParser = ContentParser.get(context, server);
        mIabManager = iabManager;
    }

    /**
     * Null callbacks and duplicates are ignored. indexOf compares with equals, so registering an
     * equal listener twice still leaves a single entry.
     */
    public synchronized void registerVendorListner(ContentVendor.OnVendorCallback callback) {
        synchronized (mListenerLock) {
            if (callback != null && mVendorCallbacks.indexOf(callback) == -1) {
                mVendorCallbacks.add(callback);
            }
        }
    }

    /**
     * Removes the first equal entry; an unknown or null callback leaves the list unchanged.
     */
    public synchronized void unregisterVendorListner(ContentVendor.OnVendorCallback callback) {
        synchronized (mListenerLock) {
            int index = mVendorCallbacks.indexOf(callback);
            if (index != -1) {
                mVendorCallbacks.remove(index);
            }
        }
    }

    /**
     * Delivery order used by every notify helper below: the per-call callback first (if not null),
     * then each registered listener from a snapshot copy.
     */
    private void callbackError(ContentVendor.OnVendorCallback callback,
                               Bundle result) {
        if (callback != null) {
            callback.onErrorOfList(result);
        }
        for (ContentVendor.OnVendorCallback l : new ArrayList<>(mVendorCallbacks)) {
            l.onErrorOfList(result);
        }
    }

    /**
     * Same delivery order as callbackError, for a failed thumbnail download of item; result is the
     * failure Bundle from the downloader.
     */
    private void callbackThumbnailError(ContentVendor.OnVendorCallback callback,
                               ContentDataItem item,
                               Bundle result) {
        if (callback != null) {
            callback.onErrorOfThumbnail(item, result);
        }
        for (ContentVendor.OnVendorCallback l : new ArrayList<>(mVendorCallbacks)) {
            l.onErrorOfThumbnail(item, result);
        }
    }

    private void callbackPreviewError(ContentVendor.OnVendorCallback callback, ContentDataItem item,
                                        Bundle result) {
        if (callback != null) {
            callback.onErrorOfPreview(item, result);
        }
        for (ContentVendor.OnVendorCallback l : new ArrayList<>(mVendorCallbacks)) {
            l.onErrorOfPreview(item, result);
        }
    }

    /**
     * Sent after the index JSON downloads successfully and before the list is rebuilt from it.
     */
    private void callbackUpdateIndex(ContentVendor.OnVendorCallback callback) {
        if (callback != null) {
            callback.onUpdateIndexFinish();
        }
        for (ContentVendor.OnVendorCallback l : new ArrayList<>(mVendorCallbacks)) {
            l.onUpdateIndexFinish();
        }
    }

    /**
     * The same list instance is passed to every receiver.
     */
    private void callbackUpdateList(ContentVendor.OnVendorCallback callback,
                                    ArrayList<ContentDataItem> list) {
        if (callback != null) {
            callback.onUpdateContentList(list);
        }
        for (ContentVendor.OnVendorCallback l : new ArrayList<>(mVendorCallbacks)) {
            l.onUpdateContentList(list);
        }
    }

    private void callbackThumbnail(ContentVendor.OnVendorCallback callback, ContentDataItem item) {
        if (callback != null) {
            callback.onUpdateThumbnail(item);
        }
        for (ContentVendor.OnVendorCallback l : new ArrayList<>(mVendorCallbacks)) {
            l.onUpdateThumbnail(item);
        }
    }

    private void callbackPreview(ContentVendor.OnVendorCallback callback, ContentDataItem item) {
        if (callback != null) {
            callback.onUpdatePreview(item);
        }
        for (ContentVendor.OnVendorCallback l : new ArrayList<>(mVendorCallbacks)) {
            l.onUpdatePreview(item);
        }
    }

    /**
     * Cancel download by content item
     * @param item
     */
    public void cancelContentDownload(ContentDataItem item) {
        mDownloader.cancelContentDownload(item);
    }

    /**
     * Collect the items of the local data sets of the given type for the current locale.
     * Stops at the first null or empty data set.
     * @param type
     */
    private ArrayList<ContentDataItem> getExistContentList(String type) {
        // An empty type yields a fresh empty list rather than null, so callers can call size()
        // without a check.
        if (TextUtils.isEmpty(type)) {
            LogUtils.e(TAG, "process set type is null or empty.");
            return new ArrayList<>();
        }
        // Locale.toString gives a form such as "en_US"; the parser is asked only for sets of that
        // locale.
        final String locale = Locale.getDefault().toString();
        ArrayList<ContentDataSet> sets = mParser.getDataSets(type, locale);
        if (sets == null || sets.size() < 1) {
            LogUtils.e(TAG, "process set is null or empty.");
            return new ArrayList<>();
        }
        ArrayList<ContentDataItem> result = new ArrayList<>();
        // Example: sets A (3 items), B (empty) and C (2 items) give A's 3 items only, because the
        // loop breaks at B and never reaches C.
        for (ContentDataSet set : sets) {
            if (set == null || set.getItems() == null || set.getItems().size() <= 0) {
                LogUtils.e(TAG, "DataSet is null or empty, id=" + (set == null ? null : set.getID()));
                break;
            }
            result.addAll(set.getItems());
        }
        return result;
    }

    /**
     * Uses the index already on disk. If any set needs downloading, the list is processed only
     * after that download succeeds; otherwise it is processed at once. Both paths end in
     * processDataSet, and a failed set download goes to callbackError instead.
     */
    public void updateListWithExistIndex(String type, ContentVendor.OnVendorCallback callback) {
        ArrayList<ContentSet> sets
                = getNeed2DonwloadSet(type);
        if (sets.size() > 0) {
            downloadDataSets(type, sets, callback);
        }
        else {
            processDataSet(type, callback);
        }
    }

    /**
     * Update content list with new content index set json(download)
     * @param type
     * @param callback
     */
    public void updateContentList(final String type, final ContentVendor.OnVendorCallback callback) {
        // The download is asynchronous. On success, onUpdateIndexFinish reaches the callbacks
        // before the list rebuild starts.
        mDownloader.downloadIndexJSON(new DownloadCallback(mContext,
                new DownloadCallback.DownloadListener() {

                    @Override
                    public void onSuccess(final Bundle successResult) {
                        callbackUpdateIndex(callback);
                        updateListWithExistIndex(type, callback);
                    }

                    @Override
                    public void onFail(final Bundle result) {
                        LogUtils.d(TAG, "OnVendorCallback error code=" + result.getInt("error code"));
                        callbackError(callback, result);
                    }
                }));
    }

    /**Get sets from new index not in current cache or newer than the cached ones
     *
     * @param type
     * @return Sets list not in cache
     */
    private ArrayList<ContentSet> getNeed2DonwloadSet(String type) {
        // Example: index {A v2, B v1, C v1} and cache {A v1, B v1}, with A v2 reported newer: the
        // result is [A, C]. The cached A is marked old, and B is skipped because it matched and is
        // not newer.
        ArrayList<ContentSet> newSets = mParser.getSetsFromIndex(type);
        ArrayList<ContentDataSet> oldSets = mParser.getDataSetLiteLimitLocale(type);
        ArrayList<ContentSet> need2DownloadSets = new ArrayList<>();

        for (ContentSet news : newSets) {
            boolean isNew = true;
            for (ContentDataSet olds : oldSets) {
                // A match ends the inner search whether or not the set is newer, so a matched set
                // is never also queued as new.
                if (news.equals(olds)) {
                    isNew = false;
                    if (news.isNewerThen(olds)) {
                        LogUtils.d(TAG, "Add set " + news.getID() + " to update.");
                        // The cached set is marked old before its replacement is queued;
                        // cleanUselessData later reads the file at the set's old path to decide
                        // which item folders to remove.
                        olds.setOld(mContext);
                        need2DownloadSets.add(news);
                    }
                    break;
                }
            }
            if (isNew) {
                LogUtils.d(TAG, "Add set:" + news.getID() + " to download.");
                need2DownloadSets.add(news);
            }
        }
        return need2DownloadSets;
    }

    /**
     * Download new content set json from vendor server
     * @param type
     * @param sets
     * @param callback
     */
    private void downloadDataSets(final String type,
                                  final ArrayList<ContentSet> sets,
                                  final ContentVendor.OnVendorCallback callback) {
        LogUtils.w(TAG, "Download data sets.");
        // An empty request reports an empty list rather than an error. updateListWithExistIndex
        // only calls this with a non-empty list.
        if (sets == null || sets.size() < 1) {
            LogUtils.w(TAG, "Download set is null or empty!");
            callbackUpdateList(callback, new ArrayList<ContentDataItem>());
            return;
        }
        mDownloader.downloadSetsJSON(sets, new DownloadCallback(mContext,
                new DownloadCallback.DownloadListener() {

                    @Override
                    public void onSuccess(final Bundle successResult) {
                        // The "success" entry holds the sets that were downloaded. Each one is
                        // compared with its old copy so stale item folders can be removed before
                        // the list is rebuilt.
                        ArrayList<ContentSet> sets
                            = successResult.getParcelableArrayList("success");
                        if (sets != null) {
                            for (ContentSet set : sets) {
                                cleanUselessData(set);
                            }
                        }
                        else {
                            LogUtils.e(TAG, "The result of download sets is null.");
                        }
                        // Runs even when the success list is null, so callers still receive a
                        // content list built from whatever is on disk.
                        processDataSet(type, callback);
                    }

                    @Override
                    public void onFail(final Bundle result) {
                        LogUtils.d(TAG, "OnVendorCallback onError : "
                            + result.getString("error code"));
                        callbackError(callback, result);
                    }
                }));
    }

    /**
     * Builds the list from local sets and requests both image downloads for every item before the
     * list itself is reported. The IabProcessRunnable gets the callback and the live listener
     * Vector, not a copy.
     */
    private void processDataSet(String type, ContentVendor.OnVendorCallback callback) {
        LogUtils.d(TAG, "process all set json");
        ArrayList<ContentDataItem> result = getExistContentList(type);
        updateImage(result, callback);
        if (mIabManager != null && result.size() > 0) {
            Thread process = new Thread(new IabProcessRunnable(mIabManager,
                    callback, mVendorCallbacks).setup(result, 6834));
            process.start();
        }
        else {
            callbackUpdateList(callback, result);
        }
    }

    /**
     * Get content list from local content set, then callback onUpdateContentList.
     *
     * @param type
     */
    public void getExistContentList(String type, ContentVendor.OnVendorCallback callback) {
        LogUtils.d(TAG, "get exist content list set");
        ArrayList<ContentDataItem> result = getExistContentList(type);
        if (mIabManager != null && result.size() > 0) {
            Thread process = new Thread(new IabProcessRunnable(mIabManager,
                    callback, mVendorCallbacks).setup(result, 6834));
            process.start();
        }
        else {
            callback.onUpdateContentList(result);
        }
    }

    /**
     * Get Thumbnail and Preview images of list from cache or url
     *
     * @param list : ArrayList of ContentDataItem
     */
    public void updateImage(ArrayList<ContentDataItem> list, ContentVendor.OnVendorCallback callback) {
        // A null list is ignored. Each item then skips either download on its own if it has no
        // usable url.
        if (list != null) {
            for (ContentDataItem item : list) {
                downloadThumb(item, callback);
                downloadPreview(item, callback);
            }
        }
    }

    /**
     * Get Thumbnail image of data item from cache or url
     *
     * @param item : ContentDataItem
     * @param callback
     */
    public void updateThumbnail(ContentDataItem item, ContentVendor.OnVendorCallback callback) {
        if (item != null) {
            downloadThumb(item, callback);
        }
    }

    /**
     * Get Preview image of data item from cache or url
     *
     * @param item : ContentDataItem
     */
    public void updatePreivew(ContentDataItem item, ContentVendor.OnVendorCallback callback) {
        if (item != null) {
            downloadPreview(item, callback);
        }
    }

    /**
     * Clean useless content and folder which is not
     * in source data set json or low release number.
     *
     * @param set
     */
    private void cleanUselessData(ContentSet set) {
        // With no file at the old path there is nothing to compare against, so nothing is removed.
        File oldFile = new File(set.getOldPath(mContext));
        if (oldFile == null || !oldFile.exists()) {
            //Has not old json, so doesn't need to clean.
            return;
        }
        ContentDataSet oldDataSet = mParser.getDataSet(oldFile);
        if (oldDataSet == null || oldDataSet.getItems() == null) {
            //Failed to parse old json.
            return;
        }
        LogUtils.d(TAG, "clean useless file in cache.");
        ArrayList<ContentDataItem> oldData = oldDataSet.getItems();
        // If the new set cannot be parsed, newData becomes empty, and every old item's storage and
        // cache folders are removed.
        ContentDataSet newDataSet = mParser.getDataSet(set.getPath(mContext, "default"));
        ArrayList<ContentDataItem> newData = null;
        if (newDataSet != null) {
            newData = newDataSet.getItems();
        }
        if (newData == null) {
            newData = new ArrayList<>();
        }

        // Reset for each old item: an item is kept only when some new item equals it and
        // oldI.asNewAs(newI) is true. Example: old {X, Y} and new {X} where X passes asNewAs
        // removes Y's folders only.
        boolean isNeedDelete = true;
        for (ContentDataItem oldI : oldData) {
            isNeedDelete = true;
            for (ContentDataItem newI : newData) {
                //Keep it if the new set has the same content at least as new
                if (oldI.equals(newI) && oldI.asNewAs(newI)) {
                    isNeedDelete = false;
                    break;
                }
            }
            if (isNeedDelete) {
                LogUtils.d(TAG, "Remove useless file id=" + oldI.getID());
                //Not found, remove storage and cache folder
                CVUtils.removeFolder(oldI.getStorageFolder());
                CVUtils.removeFolder(oldI.getCacheFolder());
            }
        }
    }

    /**
     * Download Thumbnail image of item from url
     *
     * @param item
     * @param callback
     */
    private void downloadThumb(final ContentDataItem item, final ContentVendor.OnVendorCallback callback) {
        // Short-circuit order matters: getThumbnail() is called only after isHasThumbnail() is
        // true. Items that are skipped produce no callback at all.
        if (item == null || !item.isHasThumbnail() || TextUtils.isEmpty(item.getThumbnail().getUrl())) {
            LogUtils.d(TAG, "Item is null or Thumbanil url is empty.");
            return;
        }
        mDownloader.downloadThumbnail(item, new DownloadCallback(mContext,
                new DownloadCallback.DownloadListener() {

                    @Override
                    public void onSuccess(final Bundle result) {
                        callbackThumbnail(callback, item);
                    }

                    @Override
                    public void onFail(final Bundle result) {
                        callbackThumbnailError(callback, item, result);
                    }
                }));
    }

    /**
     * Download Preview image of item from url
     *
     * @param item
     * @param callback
     */
    private void downloadPreview(final ContentDataItem item, final ContentVendor.OnVendorCallback callback) {
        // Same guard as downloadThumb for the preview: getPreview() is reached only when
        // isHasPreview() is true, and a skipped item gets no callback.
        if (item == null || !item.isHasPreview() || TextUtils.isEmpty(item.getPreview().getUrl())) {
            LogUtils.d(TAG, "Item is null or Preview url is empty.");
            return;
        }
        mDownloader.downloadPreview(item, new DownloadCallback(mContext,
                new DownloadCallback.DownloadListener() {

                    @Override
                    public void onSuccess(final Bundle result) {
                        callbackPreview(callback, item);
                    }

                    @Override
                    public void onFail(final Bundle result) {
                        callbackPreviewError(callback, item, result);
                    }
                }));
    }

    /**
     * Reports only to the given callback, never to the registered listeners. When the files
     * already exist, onUpdateContent runs at once on the caller's thread. Otherwise the flow is
     * download, then onStartUnzip, then the shared UnzipHanlder takes over item and callback.
     */
    public void getContent(final ContentDataItem item, final ContentVendor.OnContentCallback callback) {
        if (CVUtils.isContentFilesExist(item)) {
            callback.onUpdateContent(item);
        }
        else {
            LogUtils.i(TAG, "Download item:" + item.getID());
            mDownloader.downloadContent(item, new DownloadCallback(mContext,
                    new DownloadCallback.DownloadProgressListener() {

                        @Override
                        public void onSuccess(Bundle result) {
                            callback.onStartUnzip(item);
                            UnzipHanlder handler = UnzipHanlder.get();
                            handler.unzip(item, callback);
                        }

                        @Override
                        public void onFail(final Bundle result) {
                            // The error code is read as a String here; the list-index failure
                            // handler reads the same key with getInt.
                            LogUtils.d(TAG, "OnContentCallback erro code="
                                + result.getString("error code"));
                            callback.onError(item, result);
                        }

                        @Override
                        public void onProgress(int percentage) {
                            callback.onDownloadProgress(item, percentage);
                        }
                    }));
        }
    }

    public boolean isContentDownloading(ContentDataItem item) {
        return mDownloader.isContentDownloading(item);
    }

    /**
     * True when the downloader's image pool is empty, meaning no thumbnail or preview downloads
     * are queued there.
     */
    public boolean isImagesDownloadFinish() {
        return mDownloader.isImageDownloadPoolEmpty();
    }

    /**
     * Clears listeners, releases the downloader, parser and optional IabManager, then resets the
     * shared instance. A caller that keeps this object still holds the released downloader and
     * parser, because those fields are final.
     */
    public void deinit() {
        mVendorCallbacks.clear();
        mDownloader.release();
        mParser.releae();
        if (mIabManager != null) {
            mIabManager.release();
        }
        mController = null;
    }
}
