/*
 * Builds a two-row sticker picker: a horizontal row of sticker packs and a five-column grid
 * showing the images of the selected pack. The constructor inflates the layout, loads the bundled
 * packs from assets into mStickers, then asks the content vendor for the "sticker" list. The
 * vendor callback puts downloaded packs in front, and sortStickerOrder reorders the list and hands
 * it to the main adapter. Picking a pack fills the grid, while grid picks and store or settings
 * taps are passed to the outer StickerToolViewListener. restoreSticker reruns both loads, and
 * release hands the vendor back to ContentVendorHelper.deinit.
 */
package com.teltario.collage.vr.toolview.sticker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.teltario.collage.R;
import com.teltario.collage.cv.ContentVendorHelper;
import com.teltario.collage.store.settings.StickerOrderHelper;
import com.teltario.collage.util.Utils;
import com.teltario.collage.vr.VrUtils;
import com.teltario.collage.vr.cdn.OnStickerVendorCallback;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.parse.model.ContentDataItem;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

public class StickerToolView extends LinearLayout {

    private RecyclerView mStickerMainToolView;
    private StickerMainAdapter mStickerMainAdapter;

    private RecyclerView mStickerSubToolView;
    private StickerSubAdapter mStickerSubAdapter;

    private StickerToolViewListener mStickerToolViewListener;

    /**
     * Working list of packs, refilled from assets by initAssetStickers, with downloaded packs
     * added in front by the vendor callback; sortStickerOrder gives the adapter a copy, not this
     * list.
     */
    private ArrayList<StickerInfo> mStickers;

    private ContentVendor mContentVendor;

    /**
     * Preferences file holding the deleted flags for bundled packs; each key is
     * SHARE_PREF_KEY_STICKER_DELETED followed by the sticker id.
     */
    private final String SHARE_PREF_PRELOAD_STICKERS = "SHARE_PREF_PRELOAD_STICKERS";
    // sticker deleted
    private final String SHARE_PREF_KEY_STICKER_DELETED = "SHARE_PREF_KEY_STICKER_DELETED";
    /**
     * Both the list and the error path end the same way: sort and show, clear mIsLoading, then
     * notify whatever callback was last registered through isLoading.
     */
    private OnStickerVendorCallback mOnStickerVendorCallback = new OnStickerVendorCallback() {
        @Override
        public void onUpdateStickerList(ArrayList<ContentDataItem> dlCloudItemList) {
            if ((dlCloudItemList != null) && (dlCloudItemList.size() > 0)) {
                final ArrayList<StickerInfo> downloadStickers = new ArrayList<>();
                // When the vendor is live and its restore is done, purchase state counts: a priced
                // item that isn't purchased is skipped even if its file exists. Example: price
                // true and purchase false give bPurchaseOrPrice false, so the item is left out.
                // Otherwise only being in progress or on disk decides.
                if ((mContentVendor != null) && !mContentVendor.isDeinited() && mContentVendor.isRestoreDone()) {
                    for (final ContentDataItem item : dlCloudItemList) {
                        if (item != null) {
                            final boolean bPurchaseOrPrice;
                            if (!item.getIsPurchase() && (item.getPrice()==true)) {
                                bPurchaseOrPrice = false;
                            } else {
                                bPurchaseOrPrice = true;
                            }

                            final boolean bExist = ContentVendorHelper.isContentInProcessing(mContentVendor, item) || item.isContentFileExist();
                            if (bPurchaseOrPrice && bExist) {
                                downloadStickers.add(new StickerInfo(getContext(), item));
                            }
                        }
                    }
                } else {
                    for (ContentDataItem item : dlCloudItemList) {
                        if (item != null) {
                            final boolean bInProcessing = ContentVendorHelper.isContentInProcessing(mContentVendor, item);
                            final boolean bExist = item.isContentFileExist();
                            if (bInProcessing || bExist) {
                                downloadStickers.add(new StickerInfo(getContext(), item));
                            }
                        }
                    }
                }

                // Downloaded packs go ahead of the asset packs; sortStickerOrder then applies the
                // saved order.
                mStickers.addAll(0, downloadStickers);
            }

            sortStickerOrder();

            mIsLoading = false;

            if (mLoadingFinishedCallback != null) {
                mLoadingFinishedCallback.onLoadingFinished();
            }
        }

        @Override
        public void onUpdateSticker(ContentDataItem contentDataItem) {

        }

        @Override
        public void onError(Bundle bundle) {
            // On error the asset packs already in mStickers are still sorted and shown.
            sortStickerOrder();
            mIsLoading = false;

            if (mLoadingFinishedCallback != null) {
                mLoadingFinishedCallback.onLoadingFinished();
            }
        }
    };

    /**
     * Set only by a network-forced refresh; the constructor and restoreSticker pass false, so on
     * those paths it is never set to true.
     */
    private boolean mIsLoading = false;

    private LoadingFinishedCallback mLoadingFinishedCallback;

    /**
     * Id of the pack to preselect; when it is empty or not found, sortStickerOrder selects
     * position 0.
     */
    private String mDefaultStickerId = "";

    public StickerToolView(Context context) {
        this(context, null);
    }

    public StickerToolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_sticker_tool, this);

        // Both adapters must exist before loading starts, because the vendor callback ends in
        // mStickerMainAdapter.setStickers.
        initStickerMainToolView();
        initStickerSubToolView();

        initAssetStickers();

        initDownloadStickers(false);
    }

    public void setStickerToolViewListener(StickerToolViewListener l) {
        this.mStickerToolViewListener = l;
    }

    private void initStickerMainToolView() {
        this.mStickerMainToolView = (RecyclerView) findViewById(R.id.StickerMainToolView);

        this.mStickerMainAdapter = new StickerMainAdapter(getContext());
        final LinearLayoutManager linearManager = new LinearLayoutManager(getContext());
        linearManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mStickerMainToolView.setLayoutManager(linearManager);
        mStickerMainToolView.setAdapter(mStickerMainAdapter);
        mStickerMainAdapter.setStickerMainListener(new StickerMainAdapter.StickerMainListener() {
            @Override
            public void onStickerSelected(StickerInfo sticker) {
                // A null selection skips the colour and default-id update but is still passed to
                // the grid adapter.
                if (sticker != null) {
                    mStickerSubToolView.setBackgroundColor(sticker.getBackColor());
                    mDefaultStickerId = sticker.getStickerId();
                }

                mStickerSubAdapter.setSticker(sticker);
            }

            @Override
            public void onStoreSelected() {
                if (mStickerToolViewListener != null) {
                    mStickerToolViewListener.onStoreSelected();
                }
            }

            @Override
            public void onSettingSelected() {
                if (mStickerToolViewListener != null) {
                    mStickerToolViewListener.onSettingSelected();
                }
            }
        });
    }

    private void initStickerSubToolView() {
        this.mStickerSubToolView = (RecyclerView) findViewById(R.id.StickerSubToolView);

        this.mStickerSubAdapter = new StickerSubAdapter(getContext());
        final GridLayoutManager gridManager = new GridLayoutManager(getContext(), 5);
        mStickerSubToolView.setLayoutManager(gridManager);
        mStickerSubToolView.setAdapter(mStickerSubAdapter);
        mStickerSubAdapter.setStickerSubListener(new StickerSubAdapter.StickerSubListener() {
            @Override
            public void onStickerSubSelected(int resType, String path) {
                if (mStickerToolViewListener != null) {
                    mStickerToolViewListener.onStickerSubSelected(resType, path);
                }
            }

            @Override
            public void onStickerDiyEmpty() {
                // When the DIY grid reports it is empty, the list is rebuilt with an empty default
                // id, so selection falls back to the first pack.
                restoreSticker(true);
            }
        });
    }

    private void initAssetStickers() {
        try {
            // On a restore the same list instance is cleared and refilled.
            if (mStickers == null) {
                mStickers = new ArrayList<>();
            } else {
                mStickers.clear();
            }

            final JSONArray jStickers = VrUtils.loadAssetSticker(getContext());
            final int size = jStickers.length();
            for (int i = 0; i < size; i++) {
                mStickers.add(new StickerInfo(getContext(), jStickers.getJSONObject(i)));
            }
            removeDeletedAsset();
        } catch (JSONException e) {
            // A malformed entry ends loading there; packs already added stay in the list, and
            // removeDeletedAsset is skipped.
            e.printStackTrace();
        }
    }

    private void initDownloadStickers(boolean forceUpdateFromNetwork) {
        if (forceUpdateFromNetwork) {
            this.mIsLoading = true;
        }

        // The vendor is fetched again on every call; the result arrives later through
        // mOnStickerVendorCallback.
        this.mContentVendor = ContentVendorHelper.getInstance(getContext(), null);
        this.mContentVendor.getList("sticker", this.mOnStickerVendorCallback, forceUpdateFromNetwork);
    }

    public void release() {
        ContentVendorHelper.deinit(getContext(), this.mContentVendor);
    }

    /**
     * Registers the callback as well as reporting state; it replaces any earlier callback and
     * fires after each later list or error result, even when this returns false.
     */
    public boolean isLoading(LoadingFinishedCallback callback) {
        this.mLoadingFinishedCallback = callback;

        return mIsLoading;
    }

    @SuppressWarnings("all")
    public interface LoadingFinishedCallback {
        void onLoadingFinished();
    }

    public interface StickerToolViewListener {
        void onStickerSubSelected(int resType, String path);

        void onStoreSelected();

        void onSettingSelected();
    }

    public void restoreSticker(String iDefaultStickerId) {
        this.mDefaultStickerId = iDefaultStickerId;

        initAssetStickers();
        initDownloadStickers(false);
    }

    public void restoreSticker(boolean isFromDiy) {
        restoreSticker((isFromDiy ? "" : mDefaultStickerId));
    }

    private void sortStickerOrder() {
        // The saved order is applied to an array copy and written back through saveOrder before
        // the default position is searched.
        final StickerInfo[] sortStickers = mStickers.toArray(new StickerInfo[0]);
        StickerOrderHelper.sortById(getContext(), sortStickers);
        StickerOrderHelper.saveOrder(getContext(), sortStickers);

        final ArrayList<StickerInfo> stickers = new ArrayList<>(Arrays.asList(sortStickers));
        int defaultPos = -1;
        if (!TextUtils.isEmpty(mDefaultStickerId)) {
            for (int i = 0, size = stickers.size(); i < size; i++) {
                if (mDefaultStickerId.equalsIgnoreCase(stickers.get(i).getId())) {
                    defaultPos = i;
                    break;
                }
            }
        }

        // When a DIY pack with images exists it goes in at index 0, shifting a found default by
        // one, e.g. 2 becomes 3. If a default id was set but not found, -1 becomes 0, which
        // selects the DIY pack.
        if (Utils.hasStickerDIY(getContext()) ) {
            final StickerInfo stickerDiy = new StickerInfo(getContext());
            if (stickerDiy.getImageCount() > 0) {
                stickers.add(0, stickerDiy);
                defaultPos = !TextUtils.isEmpty(mDefaultStickerId) ? defaultPos + 1 : defaultPos;
            }
        }
        // fall back to the first sticker when no default was found
        defaultPos = defaultPos >= 0 ? defaultPos : 0;

        mStickerMainAdapter.setStickers(stickers, defaultPos);
        try {
            LinearLayoutManager llm = (LinearLayoutManager) this.mStickerMainToolView.getLayoutManager();
            // The offset centres a child of the first child's width in the row, e.g. row 1080 and
            // child 200 give 440. If no child is laid out yet, getChildAt(0) returns null and the
            // catch does a plain scroll instead.
            int distanceToLeftSide = (this.mStickerMainToolView.getWidth() - this.mStickerMainToolView.getChildAt(0).getWidth()) / 2;
            llm.scrollToPositionWithOffset(defaultPos + 1, distanceToLeftSide);
        } catch (Exception e) {
            this.mStickerMainToolView.scrollToPosition(defaultPos);
        }

        Utils.clearUpdateStickerTabFlag(getContext());
    }

    private void removeDeletedAsset() {
        // Only these bundled ids can be hidden; for each one flagged as deleted, the first
        // case-insensitive match is removed.
        final String[] defaultStickerIds = {"st02092315010", "st02092315009", "st02092315005", "st02092315007", "st02092415001"};

        for (String stickerId : defaultStickerIds) {
            final SharedPreferences sp = getContext().getSharedPreferences(SHARE_PREF_PRELOAD_STICKERS, Context.MODE_PRIVATE);
            final boolean isAssetDeleted = sp.getBoolean(SHARE_PREF_KEY_STICKER_DELETED + stickerId, false);
            if (isAssetDeleted) {
                for (int i = 0, size = mStickers.size(); i < size; i++) {
                    final StickerInfo sticker = mStickers.get(i);
                    if (sticker.getStickerId().equalsIgnoreCase(stickerId)) {
                        mStickers.remove(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Back is consumed only to leave DIY delete mode, returning true in that case.
     */
    public boolean onBackPressed() {
        boolean ret = false;
        if (mStickerSubAdapter.isDiyDeletable()) {
            ret = true;
            mStickerSubAdapter.disableDiyDetetable();
        }

        return ret;
    }
}
