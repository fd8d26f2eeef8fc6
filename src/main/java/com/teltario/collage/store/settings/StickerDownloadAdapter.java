/*
 * Shows purchased sticker packs in a list and drives their downloads through a ContentVendor, with
 * this adapter as the vendor's callback. onUpdateContentList rebuilds the rows from the vendor's
 * item bundle, records which packs still lack files, and resumes any download the vendor is still
 * processing. getView and downloadAll start downloads. onDownloadProgress, onUpdateContent and
 * onError find the matching row by its id tag and update its button and progress bar. Row
 * positions go through mMappingPositionList, so getCount, getView and startDetailActivity all work
 * on mapped rows. The number of packs still to download is reported through a callback whenever
 * that set may have changed.
 */
package com.teltario.collage.store.settings;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.collage.R;
import com.teltario.collage.cv.ContentDownloadErrorHelper;
import com.teltario.collage.cv.ContentVendorHelper;
import com.teltario.collage.util.Utils;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.purchase.PurchaseManager;
import com.teltario.lib.purchase.iab.IabResult;

import java.io.File;
import java.util.ArrayList;

public class StickerDownloadAdapter extends StickerSettingsAdapter implements ContentVendor.OnContentCallback {
    // =========================================================
    // Fields
    // =========================================================
    private Runnable mDownloadableCountUpdateCallback;

    /**
     * Maps each shown row to an index in the parent's per-item lists; its size is the row count
     * returned by getCount.
     */
    private ArrayList<Integer> mMappingPositionList = new ArrayList<>();
    /**
     * Ids of purchased packs whose content file did not exist when the list was built;
     * onUpdateContent removes an id once its download finishes.
     */
    private ArrayList<String> mDownloadableIdList = new ArrayList<>();


    // =========================================================
    // Constructors
    // =========================================================
    public StickerDownloadAdapter(Activity context, Runnable downloadableCountUpdateCallback,
                                  Runnable listUpdateCallback, ListView listView,
                                  SwipeRefreshLayout refreshLayout) {
        super(context, listUpdateCallback, listView);
        // The parent constructor does not set mSwipeRefreshLayout, so it is set here;
        // onUpdateContentList turns its spinner off after a rebuild.
        mSwipeRefreshLayout = refreshLayout;
        mDownloadableCountUpdateCallback = downloadableCountUpdateCallback;
    }

    // =========================================================
    // Getter & Setter
    // =========================================================
    public int getDownloadableCount() {
        return mDownloadableIdList.size();
    }


    // =========================================================
    // Methods from SuperClass/Interfaces
    // =========================================================

    // @see android.widget.Adapter#getView(int, android.view.View,
    // android.view.ViewGroup)
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Translates the list position into the index shared by the parent's lists, such as
        // mTitleList and mContentDataItemList.
        final int realPosition = mMappingPositionList.get(position);

        if (convertView == null) {
            final LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            convertView = layoutInflater.inflate(R.layout.item_download_pack, parent, false);
        }

        // Title and author
        ((TextView) convertView.findViewById(2131755104)).setText(mTitleList.get(realPosition));
        ((TextView) convertView.findViewById(2131755801)).setText(mAuthorList.get(realPosition));

        // These two row views are always hidden in this adapter.
        convertView.findViewById(2131755802).setVisibility(View.GONE);
        convertView.findViewById(2131755800).setVisibility(View.GONE);

        final View downloadItemView = convertView.findViewById(R.id.download);
        final View progressContainer = convertView.findViewById(R.id.download_progress_wrapper);

        // Packs of type asset show neither the download button nor the progress bar.
        if ("asset".equals(mResTypeList.get(realPosition))) {
            downloadItemView.setVisibility(View.GONE);
            progressContainer.setVisibility(View.GONE);
        } else {
            // Sticker package
            final ContentDataItem contentDataItem = mContentDataItemList.get(realPosition);

            final boolean isContentExist = contentDataItem.isContentFileExist();

            if (isContentExist) {
                downloadItemView.setVisibility(View.GONE);
                progressContainer.setVisibility(View.GONE);
            } else {
                // For a pack the vendor is already processing, the row shows progress at once, and
                // getContent is called again with this adapter as the callback so that updates
                // reach the rebuilt row.
                if (ContentVendorHelper.isContentInProcessing(mContentVendor, contentDataItem)) {
                    readyForDownload(progressContainer, downloadItemView);
                    mContentVendor.getContent(contentDataItem, StickerDownloadAdapter.this);
                } else {
                    downloadItemView.setVisibility(View.VISIBLE);
                    progressContainer.setVisibility(View.GONE);

                    // A click starts the download for this pack and runs the list update callback
                    // so the owner can react.
                    downloadItemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            readyForDownload(progressContainer, downloadItemView);
                            mContentVendor.getContent(contentDataItem, StickerDownloadAdapter.this);
                            if (mListUpdateCallback != null) {
                                mListUpdateCallback.run();
                            }
                        }
                    });
                }
            }
        }

        // The id tag lets onDownloadProgress, onUpdateContent, onError and downloadAll find this
        // row later through findViewWithTag; a row that is not currently in the list is not found,
        // and those updates skip it.
        convertView.setTag(mIdList.get(realPosition));

        refreshThumbnail(convertView, realPosition);

        return convertView;
    }

    /**
     * Puts a row into its starting download state: hides the button, shows the progress container,
     * and resets the bar to the theme's start value and the text to the loading message.
     */
    private void readyForDownload(final View progressContainer, final View downloadItemView) {
        downloadItemView.setVisibility(View.GONE);
        progressContainer.setVisibility(View.VISIBLE);

        ProgressBar progressBar = (ProgressBar) progressContainer.findViewById(R.id.download_progress);
        progressBar.setProgress(mContext.getResources().getInteger(R.integer.theme_progress_start_value));
        TextView percentage = (TextView) progressContainer.findViewById(R.id.download_percentage);
        percentage.setText(mContext.getString(R.string.loading_sticker_progress));
    }

    // =========================================================
    // Methods from SuperClass/Interfaces
    // =========================================================

    @Override
    public void onDownloadProgress(ContentDataItem item, int percentage) {
        // mParentView may be null or its referent may be gone, so each lookup checks both the
        // reference and its result before touching the row.
        if (mParentView != null) {
            ListView listView = mParentView.get();
            if (listView != null) {
                View targetView = listView.findViewWithTag(item.getID());
                if (targetView != null) {
                    targetView.findViewById(R.id.download).setVisibility(View.GONE);
                    View progressContainer = targetView.findViewById(R.id.download_progress_wrapper);
                    progressContainer.setVisibility(View.VISIBLE);
                    // A report at or below the theme's start value leaves the bar and loading text
                    // set by readyForDownload; only a larger value replaces them with a number
                    // such as 40%.
                    if (percentage > mContext.getResources().getInteger(R.integer.theme_progress_start_value)) {
                        ProgressBar progressBar = (ProgressBar) progressContainer.findViewById(R.id.download_progress);
                        progressBar.setProgress(percentage);
                        TextView textView = (TextView) progressContainer.findViewById(R.id.download_percentage);
                        textView.setText(percentage + "%");
                    }
                }
            }
        }
    }

    @Override
    public void onUpdateContent(ContentDataItem item) {
        if (mParentView != null) {
            ListView listView = mParentView.get();
            if (listView != null) {
                View targetView = listView.findViewWithTag(item.getID());
                if (targetView != null) {
                    targetView.findViewById(R.id.download_progress_wrapper).setVisibility(View.GONE);
                }
            }
        }
        // Removing the id takes the pack out of getDownloadableCount before the callback reads it;
        // an id that is not in the list leaves the list unchanged.
        mDownloadableIdList.remove(item.getID());
        if (mDownloadableCountUpdateCallback != null) {
            mDownloadableCountUpdateCallback.run();
        }
        Utils.setUpdateStickerTabFlag(mContext);
    }

    @Override
    public void onError(ContentDataItem contentDataItem, Bundle bundle) {
        // The row goes back to showing its download button only when the error helper returns
        // true.
        if (ContentDownloadErrorHelper.getInstance().onError(contentDataItem, bundle,
                mContext, mContentVendor, "sticker",
                this, this)) {

            if (mParentView != null) {
                ListView listView = mParentView.get();
                if (listView != null) {
                    View targetView = listView.findViewWithTag(contentDataItem.getID());
                    if (targetView != null) {
                        targetView.findViewById(R.id.download).setVisibility(View.VISIBLE);
                        targetView.findViewById(R.id.download_progress_wrapper).setVisibility(View.GONE);
                    }
                }
            }

            // if there has error, update the downloadable count
            final boolean isContentExist = contentDataItem.isContentFileExist();
            final boolean isDownloading = ContentVendorHelper.isContentInProcessing(mContentVendor, contentDataItem);
            // The count callback runs only if the pack is neither on disk nor still being
            // processed, meaning the error has left it downloadable again.
            if (!isContentExist && !isDownloading) {
                if (mDownloadableCountUpdateCallback != null) {
                    mDownloadableCountUpdateCallback.run();
                }
            }
        }
    }

    /**
     * Starts every download-type pack that is not already in progress and whose file folder is
     * missing or empty. A pack whose folder already holds files, but whose row still shows the
     * button, is completed through onUpdateContent instead.
     */
    public void downloadAll() {
        int count = getCount();
        for (int i = 0; i < count; ++i) {
            if ("download".equals(mResTypeList.get(i))) {
                ContentDataItem contentDataItem = mContentDataItemList.get(i);
                boolean isDownloading = ContentVendorHelper.isContentInProcessing(mContentVendor, contentDataItem);
                if (!isDownloading) {
                    String fileFolderPath = contentDataItem.getFileFolder();
                    String[] contentList = new File(fileFolderPath).list();
                    // File.list returns null when the folder does not exist, so both null and
                    // empty mean nothing has been downloaded yet.
                    if (contentList == null || contentList.length == 0) {
                        if (mParentView != null) {
                            ListView listView = mParentView.get();
                            if (listView != null) {
                                View convertView = listView.findViewWithTag(mIdList.get(i));
                                if (convertView != null) {
                                    final View downloadBtn = convertView.findViewById(R.id.download);
                                    final View progressContainer = convertView.findViewById(R.id.download_progress_wrapper);
                                    readyForDownload(progressContainer, downloadBtn);
                                }
                            }
                        }
                        // The download starts even when the row is not found; only the visual
                        // setup above needs a visible row.
                        mContentVendor.getContent(contentDataItem, StickerDownloadAdapter.this);
                        if (mListUpdateCallback != null) {
                            mListUpdateCallback.run();
                        }
                    } else {
                        if (mParentView != null) {
                            ListView listView = mParentView.get();
                            if (listView != null) {
                                View convertView = listView.findViewWithTag(mIdList.get(i));
                                if (convertView != null) {
                                    final View downloadBtn = convertView.findViewById(R.id.download);
                                    if (downloadBtn.getVisibility() == View.VISIBLE) {
                                        downloadBtn.setVisibility(View.GONE);
                                        onUpdateContent(contentDataItem);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onUpdateContentList(Bundle bundle) {

        ArrayList<ContentDataItem> contentDataItemArrayList = bundle.getParcelableArrayList("KEY_ITEMS_DATA");
        // An empty result must not replace a list that already holds downloadable items
        if (contentDataItemArrayList == null || contentDataItemArrayList.size() == 0) {
            // completeData stays true only if no current row is of type download, so an empty
            // result replaces the list only when no downloadable row would be lost.
            boolean completeData = true;
            for (String restype: mResTypeList) {
                if ("download".equals(restype)) {
                    completeData = false;
                    break;
                }
            }
            if (!completeData) {
                return;
            }
        }

        // Both counts are taken before clearing so the check below can tell whether rows or
        // downloadable packs changed.
        final int oldCount = getCount();
        final int oldDownCount = mDownloadableIdList.size();

        clear();
        mDownloadableIdList.clear();
        if (contentDataItemArrayList != null) {
            int position = 0;
            for (ContentDataItem item : contentDataItemArrayList) {
                // Only purchased items become rows; position counts them, so the mapping runs 0,
                // 1, 2 and so on over the purchased items.
                if (item.getIsPurchase()) {
                    addJsonData(item);
                    mMappingPositionList.add(position++);
                    if (!item.isContentFileExist()) {
                        mDownloadableIdList.add(item.getID());
                    }
                    // Resume packages that are still downloading
                    if (ContentVendorHelper.isContentInProcessing(mContentVendor, item)) {
                        mContentVendor.getContent(item, this);
                    }
                }
            }
            // start to sort
            ArrayList<StickerOrderHelper.StickerOrderObject> list = new ArrayList<>(position);
            // Pairs each row id with its mapping position and hands the pairs to
            // StickerOrderHelper, which reorders this local list by the saved sticker order.
            for (int i = 0; i < position; ++i) {
                list.add(new StickerOrderHelper.StickerOrderObject(mIdList.get(i), mMappingPositionList.get(i)));
            }
            StickerOrderHelper.sortById(mContext, list);
        }

        if (mDownloadableCountUpdateCallback != null) {
            mDownloadableCountUpdateCallback.run();
        }
        notifyDataSetChanged();


        // The change callback is skipped on the first list update. After that it runs only when
        // the row count or the downloadable count differs; for example, 8 rows with 3 downloadable
        // becoming 8 rows with 2 triggers it.
        if (!mFirstTimeUpdateList) {
            final int newCount = getCount();
            final int newDownCount = mDownloadableIdList.size();

            if ((oldCount != newCount || oldDownCount != newDownCount) && mListUpdateCallback != null) {
                mListUpdateCallback.run();
            }
        }

        // Stops the pull-to-refresh spinner once the rows have been rebuilt.
        mSwipeRefreshLayout.setRefreshing(false);
        super.onUpdateContentList(bundle);
    }

    @Override
    public void clear() {
        // The mapping is cleared along with the parent's lists; otherwise getCount would report
        // rows whose data is gone.
        super.clear();
        mMappingPositionList.clear();
    }

    // =========================================================
    // Methods
    // =========================================================

    @Override
    public void OnIabSetup(IabResult iabResult) {
        // Once IAB setup reports back, the sticker list is requested, and the last argument is
        // true only when the network is connected.
        if (Utils.checkNetworkConnected(mContext)) {
            mContentVendor.getList("sticker", this, true);
        } else {
            mContentVendor.getList("sticker", this, false);
        }
    }

    @Override
    public int getCount() {
        return mMappingPositionList.size();
    }

    @Override
    public void startDetailActivity(int position) {
        // Converts the list position to the parent's index before opening the detail screen.
        super.startDetailActivity(mMappingPositionList.get(position));
    }

    @Override
    public void refreshContentData() {
        // When online, the path depends on vendor state: fetch the list if purchases were
        // restored, restore them if IAB is ready, or set IAB up first and restore in its callback.
        // When offline, the list is requested with false and a download-failed toast is shown.
        if (Utils.checkNetworkConnected(mContext)) {
            // Depend on isRestoreDone() to decide how to get the list
            if (mContentVendor.isRestoreDone()) {
                ContentVendorHelper.checkIabAndGetListBeforeSetup(mContext, mContentVendor, "sticker", this, true, this);
            } else if (mContentVendor.checkIabState()) {
                mContentVendor.restorePurchase(this);
            } else {
                mContentVendor.setupIab(new PurchaseManager.OnIabSetupListener() {
                    @Override
                    public void OnIabSetup(IabResult iabResult) {
                        // Restore purchases once IAB is set up
                        StickerDownloadAdapter.this.mContentVendor.restorePurchase(StickerDownloadAdapter.this);
                    }
                });
            }
        } else {
            mContentVendor.getList("sticker", this, false);
            Toast.makeText(mContext, mContext.getString(R.string.download_failed_toast), Toast.LENGTH_SHORT).show();
        }
    }
}
