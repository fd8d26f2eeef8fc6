/*
 * Keeps a content catalogue for the app in step with a CDN and serves it to callers through
 * CVInnerCallback. The list path downloads the index JSON and compares it with the locally parsed
 * sets. It then downloads new or changed set JSON, or set JSON with missing locale data, and
 * rebuilds the list from the local cache, filtered by app version and region. The same downloader
 * also fetches per-item thumbnails, previews, samples, banners and content, each through a
 * DownloadCallback that wraps a listener. The region field is written by updateList and
 * getCacheList and read by the filter; on-sale regions pile up until deinit releases everything.
 */
package com.teltario.lib.cv;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.teltario.lib.cv.CVComponentManager.CVInnerCallback;
import com.teltario.lib.cv.download.DownloadCallback;
import com.teltario.lib.cv.download.DownloadCallback.DownloadListener;
import com.teltario.lib.cv.download.Downloader;
import com.teltario.lib.cv.minizip.UnzipHanlder;
import com.teltario.lib.cv.parse.ContentParser;
import com.teltario.lib.cv.parse.model.ContentDataBanner;
import com.teltario.lib.cv.parse.model.ContentDataCategory;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.cv.parse.model.ContentDataSet;
import com.teltario.lib.cv.parse.model.ContentSet;
import com.teltario.lib.cv.parse.model.ContentSetIndex;
import com.teltario.lib.cv.utils.CVUtils;
import com.teltario.lib.cv.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class CDNController {

    private static final String TAG = CDNController.class.getSimpleName();
    private final Context mContext;
    private final Downloader mDownloader;
    private final ContentParser mParser;
    /**
     * Fetched lazily from the TestModeVerifier singleton by the first list or content call that
     * checks an error code; the constructor only creates that singleton.
     */
    private TestModeVerifier mTestModeVerifier;
    /**
     * Read once together with the verifier and reused afterwards. A value of 12 makes list
     * requests fail with 12, and 20 makes content requests fail with 20.
     */
    private int mCustomErrorCode;
    /**
     * Region used by the country filter. Because updateList and getCacheList both overwrite it, a
     * list always sees the region stored by the latest of those calls.
     */
    private String mCurrentCountry = "";
    /**
     * On-sale regions gathered from every processed set, without duplicates. Entries pile up
     * across list builds and set types, and are cleared only in deinit.
     */
    private ArrayList<String> mOnsaleCountrys = new ArrayList<>();

    /**
     * Creating the TestModeVerifier instance here lets the later getInstance calls in the list and
     * content paths find it. The downloader and the parser come from static get calls with the
     * same context and dispatcher.
     */
    public CDNController(Context c, ContentVendor.ServerDispatcher dispatcher) {
        mContext = c;
        TestModeVerifier.createInstance(c);
        mDownloader = Downloader.get(c, dispatcher);
        mParser = ContentParser.get(c, dispatcher);

    }

    public void cancelContentDownload(ContentDataItem item) {
        mDownloader.cancelContentDownload(item);
    }

    /**
     * Builds the list result for one set type from the sets the parser holds in the local cache.
     * All four keys go into the bundle before any check, so an empty type or no cached sets still
     * yields a bundle with empty lists rather than missing keys.
     */
    private Bundle getCacheContentList(String setType) {
        Bundle cdnResult = new Bundle();
        ArrayList<String> setVersions = new ArrayList<>();
        ArrayList<ContentDataItem> finalItemsData = new ArrayList<>();
        ArrayList<ContentDataCategory> finalCategoriesData = new ArrayList<>();
        ArrayList<ContentDataBanner> finalBannersData = new ArrayList<>();
        // The lists are filled after being put, so the result relies on the bundle holding these
        // same list objects. The filter at the end also edits the items list in place.
        cdnResult.putStringArrayList("KEY_SETS_VERSION", setVersions);
        cdnResult.putParcelableArrayList("KEY_ITEMS_DATA", finalItemsData);
        cdnResult.putParcelableArrayList("KEY_BANNERS_DATA", finalBannersData);
        cdnResult.putParcelableArrayList("KEY_CATEGORIES_DATA", finalCategoriesData);

        if (TextUtils.isEmpty(setType)) {
            LogUtils.e(TAG, "process set type is null or empty.");
            return cdnResult;
        }


        ArrayList<ContentDataSet> dataSetsCache = mParser.getDataSets(setType);
        if (dataSetsCache == null || dataSetsCache.size() < 1) {
            LogUtils.e(TAG, "process set is null or empty.");
            return cdnResult;
        }

        // Sets are read in the parser's order, and the loop stops at the first set that is null or
        // has no items. Sets before it stay in the result. Example: sets A (3 items), B (empty), C
        // (2 items) give 3 items and only A's version.
        for (ContentDataSet set : dataSetsCache) {
            if (set != null && set.getItems() != null && !set.getItems().isEmpty()) {
                setVersions.add(set.getVersion());

                //items
                if (set.getItems() != null) {
                    finalItemsData.addAll(set.getItems());

                } else {
                    LogUtils.e(TAG, "The data set get empty items.");
                }

                //categories
                if (set.getCategories() != null) {
                    finalCategoriesData.addAll(set.getCategories());
                }

                //banners
                if (set.getBanners() != null) {
                    finalBannersData.addAll(set.getBanners());
                }

                //onsale regions
                ArrayList<String> onsales = set.getOnsaleRegions();
                // Adds each region once to the shared on-sale list, which also keeps regions from
                // earlier calls.
                for (String item : onsales) {

                    if (!mOnsaleCountrys.contains(item)) {
                        mOnsaleCountrys.add(item);
                    }
                }

            } else {
                LogUtils.e(TAG, "DataSet is null or empty, id=" + (set != null ? set.getID() : null));
                break;
            }
        }
        // Filtering runs after all sets are merged, so only items are dropped. Set versions,
        // categories and banners are returned unfiltered.
        filterAPPVersionAndCountry(finalItemsData);
        return cdnResult;
    }

    /**
     * Fetches the temporal index. The caller's listener gets the outcome directly, and no list
     * rebuild follows.
     */
    public void updateIndex(DownloadListener updateIndexCallback) {
        mDownloader.downloadTemporalIndex(new DownloadCallback(mContext, updateIndexCallback));
    }

    /**
     * Picks one of three paths. It downloads new or changed sets if any exist; otherwise it
     * downloads sets with lost locale data; otherwise it returns the cached list. The locale check
     * therefore runs only when no set needs a full download. A null index, or a custom error code
     * of 12, reports error 12 before any comparison.
     */
    public void updateListWithNewIndex(ContentSetIndex index, final String type, final String region, final CVInnerCallback callback, final boolean aForPurchase) {
        if (mTestModeVerifier == null) {
            mTestModeVerifier = TestModeVerifier.getInstance();
            mCustomErrorCode = mTestModeVerifier.getCustomErrorCode();
        }

        if (index == null || mCustomErrorCode == 12) {
            Bundle errorBundle = new Bundle();
            errorBundle.putInt("KEY_ERROR_CODE", 12);
            callback.onErrorOfList(type, errorBundle);
            return;
        }

        ArrayList<ContentSet> sets2Download = checkNeedUpdateSet(index, type);
        if (!sets2Download.isEmpty()) {
            downloadDataSets(type, sets2Download, region, callback, aForPurchase);
        } else {
            ArrayList<ContentSet> localeLost = checkLostLocaleSet(index, type);
            if (!localeLost.isEmpty()) {
                downloadDataLocaleSets(type, localeLost, region, callback, aForPurchase);
            } else {
                Bundle cdnResult = getCacheContentList(type);
                if (aForPurchase) {
                    callback.proccessPurchaseAndIAB(type, cdnResult, true);
                } else {
                    callback.returnList(type, cdnResult, true);
                }
            }
        }
    }


    /**
     * Stores the region before the asynchronous index download, so the filter sees it when the
     * list is built. On success the freshly parsed index is first reported through
     * onUpdateIndexFinish, then fed to updateListWithNewIndex. On failure the downloader's bundle
     * goes straight to onErrorOfList.
     */
    public void updateList(final String type, final String region, final CVInnerCallback callback, final boolean aForPurchase) {
        mCurrentCountry = region;

        DownloadListener listener = new DownloadListener() {
            @Override
            public void onSuccess(Bundle resultData) {

                ContentSetIndex index = mParser.getIndex();
                callback.onUpdateIndexFinish(index, aForPurchase);
                updateListWithNewIndex(index, type, region, callback, aForPurchase);
            }

            @Override
            public void onFail(Bundle responseData) {
                LogUtils.d(TAG, "OnVendorCallback error code=" + responseData.getInt("KEY_ERROR_CODE"));
                callback.onErrorOfList(type, responseData);
            }
        };
        DownloadCallback updateListCallback = new DownloadCallback(mContext, listener);
        mDownloader.downloadIndexJSON(updateListCallback);
    }

    /**
     * Matches index sets to local sets by ID. An index set with no local match is added as new. A
     * match with a different version marks the local set old through setOld and is added. A match
     * with the same version is skipped. Example: index {A v2, B v1} and local {A v1, B v1} return
     * only A, and local A is marked old.
     */
    private ArrayList<ContentSet> checkNeedUpdateSet(ContentSetIndex index, String type) {
        ArrayList<ContentSet> setListFromIndex = mParser.getSetsFromIndex(index, type);
        ArrayList<ContentDataSet> setsListFromLocal = mParser.getDataSetLite(type);
        ArrayList<ContentSet> sets2Download = new ArrayList<>();

        for (ContentSet setByIndex : setListFromIndex) {
            boolean isDownloadByID = true;
            for (ContentDataSet setByLocal : setsListFromLocal) {
                if (setByIndex.asSameID(setByLocal)) {
                    isDownloadByID = false;
                    if (!setByIndex.asSameVersion(setByLocal)) {
                        LogUtils.d(TAG, "Add set " + setByIndex.getID() + " to update.");
                        setByLocal.setOld(mContext);
                        sets2Download.add(setByIndex);
                    }
                    break;

                }
            }
            if (isDownloadByID) {
                LogUtils.d(TAG, "Add set:" + setByIndex.getID() + " to download.");
                sets2Download.add(setByIndex);
            }
        }
        return sets2Download;
    }

    /**
     * Returns the index sets of this type whose IDs appear among the local sets the parser reports
     * as missing locale data. The break adds each index set at most once.
     */
    private ArrayList<ContentSet> checkLostLocaleSet(ContentSetIndex index, String type) {
        ArrayList<ContentSet> setListFromIndex = mParser.getSetsFromIndex(index, type);
        ArrayList<ContentDataSet> setsListLost = mParser.getDataSetLostLocale(type);
        ArrayList<ContentSet> sets2Down = new ArrayList<>();
        LogUtils.w(TAG, "Lost locale size:" + setsListLost.size());

        for (ContentSet aSet : setListFromIndex) {
            for (ContentDataSet aLostSet : setsListLost) {
                if (aSet.getID().equals(aLostSet.getID())) {
                    LogUtils.d(TAG, "ContentSet:" + aSet.getID() + " to update locale json");
                    sets2Down.add(aSet);
                    break;
                }
            }
        }

        return sets2Down;
    }

    /**
     * Downloads the listed set JSON and, on success, rebuilds the list from cache. Unlike
     * downloadDataSets, it does not clean up old JSON or banners. An empty list or custom error 12
     * reports error 12.
     */
    private void downloadDataLocaleSets(final String type, ArrayList<ContentSet> setsParam, final String region, final CVInnerCallback callback, final boolean aForPurchase) {
        if (mTestModeVerifier == null) {
            mTestModeVerifier = TestModeVerifier.getInstance();
            mCustomErrorCode = mTestModeVerifier.getCustomErrorCode();
        }
        if (setsParam == null || setsParam.size() < 1 || mCustomErrorCode == 12) {
            LogUtils.w(TAG, "Download locale set is null or empty!");
            Bundle errorBundle = new Bundle();
            errorBundle.putInt("KEY_ERROR_CODE", 12);
            callback.onErrorOfList(type, errorBundle);
            return;
        }

        DownloadListener dataSetsDL = new DownloadListener() {
            @Override
            public void onSuccess(Bundle resultData) {
                Bundle cdnResult = getCacheContentList(type);
                if (aForPurchase) {
                    callback.proccessPurchaseAndIAB(type, cdnResult, true);
                } else {
                    callback.returnList(type, cdnResult, true);
                }
            }

            @Override
            public void onFail(Bundle responseData) {
                LogUtils.d(TAG, "OnVendorCallback onError : " + responseData.getInt("KEY_ERROR_CODE"));
                callback.onErrorOfList(type, responseData);
            }
        };

        mDownloader.downloadSetsJSON(setsParam, new DownloadCallback(mContext, dataSetsDL));

    }

    /**
     * Downloads the new or changed sets chosen by checkNeedUpdateSet. An empty list or custom
     * error 12 reports error 12 without downloading.
     */
    private void downloadDataSets(final String type, final ArrayList<ContentSet> setsParam, final String region, final CVInnerCallback callback, final boolean aForPurchase) {

        if (mTestModeVerifier == null) {
            mTestModeVerifier = TestModeVerifier.getInstance();
            mCustomErrorCode = mTestModeVerifier.getCustomErrorCode();
        }
        if (setsParam == null || setsParam.size() < 1 || mCustomErrorCode == 12) {
            LogUtils.w(TAG, "Download set is null or empty!");
            Bundle errorBundle = new Bundle();
            errorBundle.putInt("KEY_ERROR_CODE", 12);
            callback.onErrorOfList(type, errorBundle);
            return;
        }

        DownloadListener dataSetsDL = new DownloadListener() {
            @Override
            public void onSuccess(Bundle resultData) {
                // KEY_SUCCESS holds the sets that downloaded. For each one, the old JSON marked by
                // setOld is removed and banner folders no longer listed in the new set are
                // deleted, before the list is rebuilt. A missing list skips only the cleanup; the
                // list is still returned.
                ArrayList<ContentSet> results = resultData.getParcelableArrayList("KEY_SUCCESS");
                if (results != null) {
                    for (ContentSet set : results) {
                        cleanUselessData(set);
                        cleanUselessBanner(set.getDefualtPath(mContext));
                    }
                } else {
                    LogUtils.e(TAG, "The result of download sets is null.");
                }
                Bundle cdnResult = getCacheContentList(type);
                if (aForPurchase) {
                    callback.proccessPurchaseAndIAB(type, cdnResult, true);
                } else {
                    callback.returnList(type, cdnResult, true);
                }
            }

            @Override
            public void onFail(Bundle responseData) {
                LogUtils.d(TAG, "OnVendorCallback onError : " + responseData.getInt("KEY_ERROR_CODE"));
                callback.onErrorOfList(type, responseData);

            }
        };

        mDownloader.downloadSetsJSON(setsParam, new DownloadCallback(mContext, dataSetsDL));
    }


    /**
     * Serves the list from the local cache without network access. It passes false as the last
     * callback argument where the download paths pass true, and records the region for the filter.
     */
    public void getCacheList(String type, String region, CVInnerCallback cb, boolean aForPurchase) {
        //load content list from local cache
        LogUtils.d(TAG, "Get cache content list of " + type + " with " + region);
        mCurrentCountry = region;
        Bundle cdnResult = getCacheContentList(type);
        if (aForPurchase) {
            cb.proccessPurchaseAndIAB(type, cdnResult, false);
        } else {
            cb.returnList(type, cdnResult, false);
        }
    }

    /**
     * Reads the items from a list result bundle; if there are none, no folder is removed.
     */
    public void checkFileValid(String type, Bundle finalResult) {
        ArrayList<ContentDataItem> items = finalResult.getParcelableArrayList("KEY_ITEMS_DATA");
        if (items == null || items.isEmpty()) {
            LogUtils.d(TAG, "Check valid fail by items is empty.");
            return;
        }

        checkFileValid(type,items);
    }

    /**
     * For each item folder of the type, finds the item with the same ID and removes its content
     * folder if the item is priced but not purchased. Folders without a matching item are left
     * alone.
     */
    private void checkFileValid(String type, ArrayList<ContentDataItem> items) {
        ArrayList<File> folders = CVUtils.getItemFolderByType(mContext, type);
        for (File f : folders) {
            String folderName = f.getName();
            for (ContentDataItem i : items) {
                if (i.getID().equals(folderName)) {
                    if (i.getPrice() && !i.getIsPurchase()) {
                        CVUtils.removeContentFolder(i);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Removes items in place. An item is dropped when the app version code is below the item's
     * required version. Otherwise, a non-empty restrict list drops it if the list contains the
     * current country, and the available list is not consulted. With no restrict list, the item is
     * kept only if its available list is empty or contains the country. Example with version 30
     * and country X: an item needing 31 is dropped, restrict [X] is dropped, available [Y] is
     * dropped, available [] is kept.
     */
    private void filterAPPVersionAndCountry(ArrayList<ContentDataItem> items) {
        String country = mCurrentCountry;
        // Stays -1 if the package lookup fails, so every item requiring version 0 or higher is
        // then removed.
        int versionCode = -1;
        try {
            PackageInfo versionInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            versionCode = versionInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(TAG, "Get app version code fail, init version code: " + versionCode);
            e.printStackTrace();
        }

        Iterator<ContentDataItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            ContentDataItem item = iterator.next();
            if (versionCode < item.getAppVersion()) {
                iterator.remove();
            } else {
                ArrayList<String> restrict = item.getRestrictCountry();
                if (restrict == null || restrict.isEmpty()) {
                    ArrayList<String> available = item.getAvailableCountry();
                    if (available == null || available.isEmpty() || available.contains(country)) {
                        continue;
                    }
                    iterator.remove();
                    continue;
                }
                if (restrict != null && restrict.contains(country)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Starts a thumbnail download for each item with needUpdate false; a null list does nothing.
     */
    public void updateImage(ArrayList<ContentDataItem> items, final CVInnerCallback callback) {
        if (items != null) {
            for (ContentDataItem item : items) {
                downloadThumb(item, callback, false);
            }
        }
    }

    /**
     * Forwards needCallBack to the downloader as its update flag; a null item does nothing.
     */
    public void updateThumbnail(ContentDataItem item, final CVInnerCallback callback, boolean needCallBack) {
        if (item != null) {
            downloadThumb(item, callback, needCallBack);
        }

    }

    public void updatePreivew(ContentDataItem item, final CVInnerCallback callback) {
        if (item != null) {
            downloadPreview(item, callback);
        }

    }

    /**
     * The position is passed to the downloader and returned in the callbacks, so the caller can
     * tell which sample finished.
     */
    public void updateSample(ContentDataItem item, final CVInnerCallback callback, int position) {
        if (item != null) {
            downloadSample(item, callback, position);
        }

    }

    public void updateBanners(ArrayList<ContentDataBanner> banners, final CVInnerCallback callback) {
        if (banners != null && !banners.isEmpty()) {
            for (ContentDataBanner banner : banners) {
                downloadBanner(banner, callback);
            }
        }
    }

    /**
     * Parses the old JSON at the path the set reports. If it parses with items, the parsed set
     * deletes its old JSON.
     */
    private void cleanUselessData(ContentSet set) {
        LogUtils.d(TAG, "cleanUselessData");

        File old = new File(set.getOldJSONPath(mContext));

        if (old != null && old.exists()) {
            ContentDataSet oldOne = mParser.getDataSet(old);
            if (oldOne != null && oldOne.getItems() != null) {
                oldOne.removeOldJSON(mContext);
            }
        }
    }

    /**
     * Parses the new set JSON and lists the entries of its type's banner folder. Each entry whose
     * name matches no banner ID in the set is deleted. An empty or unreadable folder does nothing.
     */
    private void cleanUselessBanner(String setJsonPath) {

        LogUtils.d(TAG, "clean banner by set:" + setJsonPath);
        ContentDataSet set = mParser.getDataSet(setJsonPath);
        if (set != null) {
            String folderPath = CVUtils.getCachePath(mContext) + "/" + set.getType() + "/banner/";
            File file = new File(folderPath);
            String[] savedBanner = file.list();
            if (savedBanner != null && savedBanner.length > 0) {
                for (String id : savedBanner) {
                    ArrayList<ContentDataBanner> banners = set.getBanners();
                    boolean needClean = true;
                    for (ContentDataBanner banner : banners) {
                        if (id.equals(banner.getID())) {
                            needClean = false;
                            break;
                        }
                    }
                    if (needClean) {
                        LogUtils.d(TAG, "Remove useless banner id=" + id);
                        CVUtils.removeFolder(folderPath + "/" + id);
                    }
                }
            }
        }
    }

    /**
     * Items without a thumbnail or a thumbnail URL are skipped with no callback. On success, a
     * download_log_type in the result selects the onUpdateThumbnail overload that carries it.
     */
    private void downloadThumb(final ContentDataItem item, final CVInnerCallback callback, boolean needUpdate) {
        if (item != null && item.isHasThumbnail() && !TextUtils.isEmpty(item.getThumbnail().getUrl())) {

            DownloadCallback thumbnailCallback = new DownloadCallback(mContext, new DownloadListener() {
                @Override
                public void onSuccess(Bundle resultData) {
                    //send notification for new thumbnail
                    if (resultData.containsKey("download_log_type")) {
                        callback.onUpdateThumbnail(item, resultData.getInt("download_log_type"));
                    } else {
                        callback.onUpdateThumbnail(item);
                    }
                }

                @Override
                public void onFail(Bundle responseData) {
                    //send callback
                    callback.onErrorOfThumbnail(item, responseData);
                }
            });

            mDownloader.downloadThumbnail(item, thumbnailCallback, needUpdate);
        }
    }

    /**
     * Requires a preview with a non-empty URL; otherwise it returns silently.
     */
    private void downloadPreview(final ContentDataItem item, final CVInnerCallback callback) {
        if (item != null && item.isHasPreview() && !TextUtils.isEmpty(item.getPreview().getUrl())) {

            DownloadCallback previewCallback = new DownloadCallback(mContext, new DownloadListener() {
                @Override
                public void onSuccess(Bundle resultData) {
                    //send new preview callback
                    callback.onUpdatePreview(item);
                }

                @Override
                public void onFail(Bundle responseData) {
                    //send error callback
                    callback.onErrorOfPreview(item, responseData);

                }
            });

            mDownloader.downloadPreview(item, previewCallback);
        }
    }

    /**
     * Requires a non-empty sample URL on the banner; otherwise neither banner callback fires.
     */
    private void downloadBanner(final ContentDataBanner banner, final CVInnerCallback callback) {
        if (banner != null && !TextUtils.isEmpty(banner.getSampleUrl())) {

            DownloadCallback bannerCallback = new DownloadCallback(mContext, new DownloadListener() {
                @Override
                public void onSuccess(Bundle resultData) {
                    //send new banner callback
                    callback.onUpdateBanner(banner);
                }

                @Override
                public void onFail(Bundle responseData) {
                    //send error callback
                    callback.onErrorOfBanner(banner, responseData);

                }
            });

            mDownloader.downloadBanner(banner, bannerCallback);
        }
    }

    /**
     * Needs at least one sample; otherwise it only logs and fires no callback.
     */
    private void downloadSample(final ContentDataItem item,
                                final CVInnerCallback callback,
                                final int position) {
        if (item != null && item.getSamples() != null && !item.getSamples().isEmpty()) {

            DownloadCallback sampleCallback = new DownloadCallback(mContext, new DownloadListener() {

                @Override
                public void onSuccess(Bundle resultData) {
                    //send new sample callback
                    callback.onUpdateSample(item, position);
                }

                @Override
                public void onFail(Bundle responseData) {
                    //send error callback
                    callback.onErrorOfSample(item, responseData, position);

                }
            });

            mDownloader.downloadSample(item, sampleCallback, position);
        } else {
            LogUtils.d(TAG, "Item is null or sample is empty.");
        }
    }

    /**
     * A null item gets onError with a null bundle. An item that is priced but not purchased, or a
     * custom error code of 20, gets error 20 without any download. If the content files already
     * exist, onUpdateContent is called at once on the calling thread. Otherwise the download runs,
     * with progress forwarded per item.
     */
    public void getContent(final ContentDataItem item, final ContentVendor.OnContentCallback contentDownloadListener) {
        if (mTestModeVerifier == null) {
            mTestModeVerifier = TestModeVerifier.getInstance();
            mCustomErrorCode = mTestModeVerifier.getCustomErrorCode();
        }
        if (item == null) {
            contentDownloadListener.onError(item, null);
            return;
        }
        if ((item.getPrice() && !item.getIsPurchase()) ||
                mCustomErrorCode == 20) {

            Bundle errorData = new Bundle();
            errorData.putInt("KEY_ERROR_CODE", 20);
            contentDownloadListener.onError(item, errorData);
            return;
        }

        if (CVUtils.isContentFilesExist(item)) {
            contentDownloadListener.onUpdateContent(item);
        } else {
            LogUtils.i(TAG, "Download item:" + item.getID());
            DownloadCallback.DownloadProgressListener downloadListener = new DownloadCallback.DownloadProgressListener() {
                @Override
                public void onSuccess(Bundle resultData) {
                    contentDownloadListener.onUpdateContent(item);
                }

                @Override
                public void onFail(Bundle responseData) {
                    LogUtils.d(TAG, "OnContentCallback erro code=" + responseData.getInt("KEY_ERROR_CODE"));
                    contentDownloadListener.onError(item, responseData);
                }

                @Override
                public void onProgress(int progress) {
                    contentDownloadListener.onDownloadProgress(item, progress);
                }
            };
            mDownloader.downloadContent(item, new DownloadCallback(mContext, downloadListener));
        }
    }


    public boolean isContentDownloading(ContentDataItem item) {
        return mDownloader.isContentDownloading(item);
    }

    public boolean isContentWaiting(ContentDataItem item) {
        return mDownloader.isContentWaiting(item);
    }


    /**
     * True when the downloader reports its image download pool as empty.
     */
    public boolean isImagesDownloadFinish() {
        return mDownloader.isImageDownloadPoolEmpty();
    }

    /**
     * Releases the downloader, the parser and the unzip handler, and clears the on-sale regions.
     * The stored region and the cached verifier stay as they are.
     */
    public void deinit() {
        LogUtils.d(TAG, "deinit");
        mDownloader.release();
        mParser.releae();
        UnzipHanlder.get().release();
        mOnsaleCountrys.clear();
    }

    public ArrayList<ContentDataBanner> getBanners(String typeId) {
        return mParser.getBanner(typeId);
    }

    public String getCurrentRegion() {
        return mCurrentCountry;
    }

    /**
     * Returns the live list rather than a copy, so callers see later additions and the clear in
     * deinit.
     */
    public ArrayList<String> getOnsaleRegions() {
        LogUtils.d(TAG, "Onsale region size = " + mOnsaleCountrys.size());
        return mOnsaleCountrys;
    }

}
