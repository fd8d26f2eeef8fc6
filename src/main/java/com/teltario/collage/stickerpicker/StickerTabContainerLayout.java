/*
 * A horizontal strip of sticker-category tabs. The constructor inflates one tab per slot, sizes
 * it, and starts a background task that gathers downloaded and bundled stickers, sorts them, and
 * saves their order. Back on the UI thread, setTemplateImages fills the per-slot
 * id/path/type/item/colour arrays and starts a parallel LoadBitmapTask per sticker tab to decode
 * its thumbnail. Slot 0 is the store button, slot 1 is the DIY button when Utils.hasStickerDIY is
 * true, and the last slot is the settings button. Clicks map a view id back to a slot index and go
 * to OnClickStickerTabListener with that slot's sticker id.
 */
package com.teltario.collage.stickerpicker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.teltario.collage.R;
import com.teltario.collage.app.AbstractCollageActivity;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.store.settings.StickerOrderHelper;
import com.teltario.collage.util.AsyncTaskUtil;
import com.teltario.collage.util.Utils;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.google.gson.JsonElement;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Slot indices are shared by all the per-slot arrays. With DIY enabled and five slots, slot 0 is
 * the store, 1 is DIY, 2 and 3 show stickerInfos[0] and [1], and 4 is settings.
 */
public class StickerTabContainerLayout extends LinearLayout implements
        View.OnClickListener{

    private final static String TAG = StickerTabContainerLayout.class.getSimpleName();

    protected OnClickStickerTabListener mOnClickStickerTabListener;
    protected int mTotalStickerCount;
    protected RelativeLayout[] mItemLayout;
    protected AppCompatImageView[] mImages;
    protected ProgressBar[] mProgressBars;
    protected View[] mFocus;
    protected AbstractCollageActivity mActivity;

    /**
     * These arrays are indexed by slot and are only filled for sticker slots, so entries for the
     * store, DIY and settings slots stay null or 0.
     */
    public String[] mStickerIds;
    public String[] mStickerPaths;
    public String[] mStickerTypes;
    public ContentDataItem[] mStickerItems;
    public int[] mStickerBgColor;

    public ArrayList<ContentDataItem> mDownloadStickers;

    /**
     * Holds only the tasks started by setTemplateImages; tasks from updateTumbnail are not added
     * here.
     */
    private ArrayList<LoadBitmapTask> mLoadBitmapTasks = new ArrayList<LoadBitmapTask>();

    public StickerTabContainerLayout(final AbstractCollageActivity activity, int totalStickersCount,
                                      ArrayList<ContentDataItem> downloadStickers,
                                      OnClickStickerTabListener onClickTemplateListener, final Runnable callback) {
        super(activity);

        mActivity = activity;
        mTotalStickerCount = totalStickersCount;
        mDownloadStickers = downloadStickers;
        mOnClickStickerTabListener = onClickTemplateListener;

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOrientation(HORIZONTAL);

        mItemLayout = new RelativeLayout[mTotalStickerCount];
        mImages = new AppCompatImageView[mTotalStickerCount];
        mProgressBars = new ProgressBar[mTotalStickerCount];
        mFocus = new View[mTotalStickerCount];

        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each inflate with attachToRoot true appends one child, so getChildAt(i) is the tab just
        // inflated. This assumes the strip has no other children and the layout root is a single
        // view.
        for (int i = 0; i < mTotalStickerCount; i++) {
            layoutInflater.inflate(R.layout.sticker_tab_layout, this, true);

            mItemLayout[i] = (RelativeLayout) this.getChildAt(i).findViewById(R.id.sticker_tab_item_layout);
            mImages[i] = (AppCompatImageView) this.getChildAt(i).findViewById(android.R.id.icon);
            mProgressBars[i] = (ProgressBar) this.getChildAt(i).findViewById(R.id.sticker_thumbnail_progressbar);
            mFocus[i] = this.getChildAt(i).findViewById(R.id.sticker_tab_focus);

            // The 10000 offset lets onClick recover the slot index from the view id by subtracting
            // it back.
            mImages[i].setId(i + 10000);
            mImages[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
            mImages[i].setOnClickListener(this);
        }

        // Runs before the sticker arrays are allocated below, which works only because
        // updateImages touches just the view arrays.
        updateImages();

        mStickerIds = new String[mImages.length];
        mStickerPaths = new String[mImages.length];
        mStickerTypes = new String[mImages.length];
        mStickerItems = new ContentDataItem[mImages.length];
        mStickerBgColor = new int[mImages.length];

        // Reading assets, downloaded items and SharedPreferences happens off the UI thread. The
        // views are filled in onPostExecute, so the sticker arrays stay empty until then.
        AsyncTask<Void, Void, StickerInfo[]> asyncTask =  new AsyncTask<Void, Void, StickerInfo[]>() {

            @Override
            protected StickerInfo[] doInBackground(Void... params) {
                Log.d(TAG, "StickerTemplatesContainerLayout doInBackground");
                StickerInfo[] stickerInfos = getStickerInfo(activity);
                // Sorting happens after the list is built, so the download-then-asset order from
                // getStickerInfo is not necessarily the order shown. The sorted order is then
                // persisted.
                StickerOrderHelper.sortById(mActivity, stickerInfos);
                StickerOrderHelper.saveOrder(mActivity, stickerInfos);
                return stickerInfos;
            }

            @Override
            protected void onPostExecute(StickerInfo[] result) {
                Log.d(TAG, "StickerTemplatesContainerLayout onPostExecute");
                setTemplateImages(result);

                // A supplied callback replaces the activity's default updateStickerTab refresh;
                // only one of the two runs.
                if(callback == null) {
                    mActivity.updateStickerTab();
                } else {
                    callback.run();
                }
            }
        };
        asyncTask.execute();
    }

    public void showStickerDiy(boolean show) {
        // Without the DIY feature, slot 1 is an ordinary sticker tab and must not be hidden, so
        // nothing is done.
        if(Utils.hasStickerDIY(mActivity)) {
            // The current visibility is checked first, so repeated calls with the same flag post
            // no extra runnables. The change itself is posted to the view's queue.
            if (show && mItemLayout[1].getVisibility() != View.VISIBLE) {
                mItemLayout[1].post(new Runnable() {
                    @Override
                    public void run() {
                        mItemLayout[1].setVisibility(View.VISIBLE);
                    }
                });
            } else if (!show && mItemLayout[1].getVisibility() != View.GONE) {
                mItemLayout[1].post(new Runnable() {
                    @Override
                    public void run() {
                        mItemLayout[1].setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    public boolean clickNextStickerTab() {
        // nextIndex is the first sticker slot: 1 without DIY, 2 with it.
        int diyButton = Utils.hasStickerDIY(mActivity)?1:0;
        final int nextIndex = diyButton + 1;
        // Requiring length > nextIndex + 1 keeps the target off the settings slot. For example,
        // without DIY there must be at least three slots (store, one sticker, settings) before
        // slot 1 is clicked.
        if(mImages.length > nextIndex + 1 && mImages[nextIndex] != null) {
            // callOnClick goes through onClick, so this fires the same analytics and listener path
            // as a real tap.
            mImages[nextIndex].post(new Runnable() {
                @Override
                public void run() {
                    mImages[nextIndex].callOnClick();
                }
            });
            return true;
        }
        return false;
    }

    public void updateImages() {
        int width = getResources().getDimensionPixelSize(R.dimen.sticker_tab_container_item_width);
        int height = getResources().getDimensionPixelSize(R.dimen.sticker_tab_container_item_height);
        for (int i = 0; i < mTotalStickerCount; i++) {
            // The tab container keeps the full item width; only the icon inside shrinks.
            setLayoutSize(mItemLayout[i], width);
            ImageView imageView = mImages[i];
            if (i == mActivity.getCurrentSelectStickerTabIndex()) {
                // The selected icon is 0.8 × 0.85 = 0.68 of the item size, versus 0.8 for the
                // others. For a 100 px item width that is 68 px against 80 px, with the focus view
                // shown and no tint.
                setLayoutSize(imageView, (int) (width* 0.8f* 0.85f), (int) (height* 0.8f* 0.85f));
                mFocus[i].setVisibility(VISIBLE);
                mImages[i].clearColorFilter();
            } else {
                setLayoutSize(imageView, (int) (width* 0.8f), (int) (height*0.8f));
                mFocus[i].setVisibility(GONE);
                // Unselected icons are multiplied by gray, which darkens them relative to the
                // untinted selected one.
                ColorFilter cf = new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                mImages[i].setColorFilter(cf);
            }
        }
    }

    public void setTemplateImages(StickerInfo[] stickerInfos) {
        boolean hasStickerDIYBtn = Utils.hasStickerDIY(mActivity);
        // This offset, plus one for the store slot, converts a slot index into a stickerInfos
        // index.
        int stickerDIYBtnIndex = 0;
        if(hasStickerDIYBtn) {
            stickerDIYBtnIndex = 1;
        }
        for (int i = 0; i < mImages.length; i++) {
            if (i == 0) {//0 is download sticker button. so add this button
                mImages[i].setBackgroundResource(R.drawable.sticker_store_btn_bg);
                // The theme-aware getColorStateList overload is used only above API 22; older
                // devices use the single-argument form.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    mImages[i].setBackgroundTintList(getResources().getColorStateList(R.color.color_font_black, getContext().getTheme()));
                } else {
                    mImages[i].setBackgroundTintList(getResources().getColorStateList(R.color.color_font_black));
                }
                mImages[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else if (hasStickerDIYBtn && i == 1){//1 is sticker diy button. so add this button
                mImages[i].setBackgroundResource(R.drawable.sticker_diy_btn_bg);
            } else if (i == mImages.length-1) {
                mImages[i].setBackgroundResource(R.drawable.sticker_setting_btn_bg);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    mImages[i].setBackgroundTintList(getResources().getColorStateList(R.color.color_font_black, getContext().getTheme()));
                } else {
                    mImages[i].setBackgroundTintList(getResources().getColorStateList(R.color.color_font_black));
                }
            } else {
                // For example, with DIY enabled, slot 3 reads stickerInfos[3-1-1] =
                // stickerInfos[1]. This assumes mTotalStickerCount equals stickerInfos.length plus
                // the store, settings and optional DIY slots. A larger count would index past the
                // array.
                String thumbnailPath = stickerInfos[i-1-stickerDIYBtnIndex].thumbnailPath;
                String resType = stickerInfos[i - 1 - stickerDIYBtnIndex].resType;
                mStickerTypes[i] = resType;
                mStickerIds[i] = stickerInfos[i - 1 - stickerDIYBtnIndex].getStickerId();
                mStickerPaths[i] = stickerInfos[i - 1 - stickerDIYBtnIndex].path;
                mStickerItems[i] = stickerInfos[i - 1 - stickerDIYBtnIndex].contentDataItem;
                mStickerBgColor[i] = stickerInfos[i - 1 - stickerDIYBtnIndex].backgroundColor;
                // The sticker id doubles as the content description, so each tab's view carries
                // its id.
                mImages[i].setContentDescription(String.valueOf(mStickerIds[i]));

                LoadBitmapTask task = new LoadBitmapTask(i, thumbnailPath, resType);
                mLoadBitmapTasks.add(task);
                // Thumbnails decode in parallel and can finish in any order. Each task writes only
                // to its own slot.
                AsyncTaskUtil.executeInParallel(task);
            }
        }
    }

    /**
     * Downloaded stickers are added first, then bundled asset stickers. Downloaded entries keep
     * their ContentDataItem; asset entries get null for it and for category.
     */
    private StickerInfo[] getStickerInfo(Context context) { //get the preloaded asset stickers and download stickers
        ArrayList<StickerInfo> stickerInfosList =  new ArrayList<>();

        AssetManager assetManager = context.getAssets();

        JSONArray stickerJSONObjectsA = StickerJSONParser.readAssetFile(assetManager, StickerJSONParser.getStickerFilePath());
        JSONObject stickerJSONObject;

        if(mDownloadStickers != null && !mDownloadStickers.isEmpty()){
            for (ContentDataItem contentDataItem : mDownloadStickers) {
                String id = contentDataItem.getID();
                String name = contentDataItem.getName();
                ArrayList<Integer> category = contentDataItem.getCategory();
                String resType = "download";
                // Downloaded thumbnails and folders come from local paths on the ContentDataItem,
                // and resType "download" later tells the decoder where to read.
                String thumbnail = contentDataItem.getThumbnail().getLocalPath();
                String preview = "";
                String path = contentDataItem.getFileFolder();
                int bgColor = mActivity.getResources().getColor(R.color.sticker_default_background_color);
                // The optional "bgcolor" JSON field overrides the default colour only when present
                // and not JSON null.
                JsonElement bgColorElement = contentDataItem.getJSON().get("bgcolor");
                if (bgColorElement != null && !bgColorElement.isJsonNull()) {
                    bgColor = Color.parseColor(bgColorElement.getAsString());
                }

                // Only the RGB of the chosen colour is kept, and the alpha always comes from the
                // default background colour. For example, parsed 0xFF112233 with default alpha
                // 0x80 becomes 0x80112233.
                int alpha = Color.alpha(getResources().getColor(R.color.sticker_default_background_color));
                int r = Color.red(bgColor);
                int g = Color.green(bgColor);
                int b = Color.blue(bgColor);
                bgColor = Color.argb(alpha, r, g, b);

                StickerInfo stickerInfo = new StickerInfo(id, name, category, resType, thumbnail, preview, path, contentDataItem, bgColor);
                stickerInfosList.add(stickerInfo);
            }
        }

        // A null result from readAssetFile skips bundled stickers entirely, leaving only
        // downloads.
        if(stickerJSONObjectsA != null) {
            try {
                for (int i = 0; i < stickerJSONObjectsA.length(); i++) {
                    stickerJSONObject = stickerJSONObjectsA.getJSONObject(i);
                    String id = stickerJSONObject.optString("id");
                    SharedPreferences sharedPref = mActivity.getSharedPreferences("SHARE_PREF_PRELOAD_STICKERS", Context.MODE_PRIVATE);
                    // Bundled stickers the user deleted are recorded per id in SharedPreferences
                    // and are left out of the strip.
                    boolean bDeleted = sharedPref.getBoolean("SHARE_PREF_KEY_STICKER_DELETED"+id,false);
                    if(bDeleted) continue;
                    String name = stickerJSONObject.optString("name");
                    ArrayList<Integer> category = null;
                    String resType = "asset";
                    String thumbnail = stickerJSONObject.optString("thumbnail");
                    String preview = "";
                    String path = stickerJSONObject.optString("path");
                    int bgColor = mActivity.getResources().getColor(R.color.sticker_default_background_color);
                    String bgColorString = stickerJSONObject.optString("backgroundColor");
                    ContentDataItem contentDataItem = null;
                    // optString returns an empty string for a missing key, so the isEmpty test is
                    // what keeps the default colour.
                    if (bgColorString != null && !bgColorString.isEmpty()) {
                        bgColor = Color.parseColor(bgColorString);
                    }
                    int alpha = Color.alpha(getResources().getColor(R.color.sticker_default_background_color));
                    int r = Color.red(bgColor);
                    int g = Color.green(bgColor);
                    int b = Color.blue(bgColor);
                    bgColor = Color.argb(alpha, r, g, b);

                    StickerInfo stickerInfo = new StickerInfo(id, name, category, resType, thumbnail, preview, path, contentDataItem, bgColor);
                    stickerInfosList.add(stickerInfo);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        StickerInfo[] stickerInfos = new StickerInfo[stickerInfosList.size()];
        stickerInfosList.toArray(stickerInfos);
        return stickerInfos;
    }

    public String getClickedStickerTabId(int imageViewIndex) {
        // Returns null for non-sticker slots and for any slot before the background load has
        // filled the array.
        return mStickerIds[imageViewIndex];
    }

    @Override
    public void onClick(View v) {
        // Reverses the id offset set in the constructor, so a view with id 10002 reports slot 2.
        int clickedButton = v.getId() - 10000;
        if(clickedButton == 0) {
            AsusTracker.sendEvents(getContext(), "Sticker Table", "Action Select",
                    "Sticker Table: Download",null);
        } else if(clickedButton == 1 && Utils.hasStickerDIY(mActivity)) {
            AsusTracker.sendEvents(getContext(), "Sticker Table", "Action Select",
                    "Sticker Table: Sticker DIY Sticker", null);
        }

        if (mOnClickStickerTabListener != null) {
            // The listener also receives clicks on the store, DIY and settings slots, each with a
            // null sticker id.
            mOnClickStickerTabListener.onClickStickerTab(clickedButton,
                    getClickedStickerTabId(clickedButton));
        }
    }

    public int getChildPositionX() {
        // Assumes the activity's selected index lies within the children of this strip.
        return getChildAt(mActivity.getCurrentSelectStickerTabIndex()).getLeft();
    }
    public interface OnClickStickerTabListener {
        public void onClickStickerTab(int index, String stickerId);
    }

    public boolean needToNew(int totalTemplateCount) {
        // When the sticker count changes, the caller must build a new strip, because every array
        // here is sized once in the constructor.
        return mTotalStickerCount != totalTemplateCount;
    }

    public ProgressBar getProgressBar(int position) {
        return mProgressBars[position];
    }

    private void setLayoutSize(View view, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        view.setLayoutParams(params);
    }

    private void setLayoutSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    public void updateTumbnail(ContentDataItem contentDataItem) {
        String id = contentDataItem.getID();
        int index = -1;
        // A linear scan by id. id.equals tolerates null entries for non-sticker slots, and an
        // unknown id leaves index at -1 so nothing is reloaded.
        for(int i = 0; i < mStickerIds.length ; i++) {
            if(id.equals(mStickerIds[i])) {
                index = i;
                break;
            }
        }
        if(index != -1) {
            // The source is forced to "download", since only downloaded items supply a
            // ContentDataItem thumbnail.
            LoadBitmapTask task = new LoadBitmapTask(index, contentDataItem.getThumbnail().getLocalPath(), "download");
            AsyncTaskUtil.executeInParallel(task);
        }
    }

    public final class LoadBitmapTask extends AsyncTask<Object, Void, Bitmap> {

        private int index;
        private String thumbnailPath;
        private String resType;

        public LoadBitmapTask(int index, String thumbnailPath, String resType) {

            this.index = index;
            this.thumbnailPath = thumbnailPath;
            this.resType = resType;
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            // A cancelled task skips decoding; onPostExecute is not called for cancelled tasks.
            if (isCancelled()) return null;

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // The first decode reads only the image bounds. Those bounds, with the icon's layout
            // size set by updateImages, determine inSampleSize before the real decode.
            options.inJustDecodeBounds = true;

            StickerJSONObject.decode(mActivity, resType, thumbnailPath, options);

            ViewGroup.LayoutParams layoutParams =
                    mImages[index].getLayoutParams();
            options.inSampleSize = Utils.calculateInSampleSize(
                    options, layoutParams.width, layoutParams.height);

            options.inJustDecodeBounds = false;
            // The second decode, with bounds-only turned off, produces the actual subsampled
            // bitmap that is returned.
            return StickerJSONObject.decode(mActivity, resType, thumbnailPath, options);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if(bitmap == null) {
                // A failed decode matters only for sticker slots. The store, settings and DIY
                // slots show background drawables, so their null result is ignored.
                if (index != 0 &&
                        index != mImages.length - 1 &&
                        !(Utils.hasStickerDIY(mActivity) && index == 1)) {
                    // Only downloaded stickers carry a ContentDataItem, so a missing bundled
                    // thumbnail only logs a warning instead of asking the activity for a refresh.
                    if (mStickerItems[index] != null) {
                        mActivity.requestUpdateStickerThumbnail(mStickerItems[index]);
                    } else {
                        Log.w(TAG, "requestUpdateStickerThumbnail mStickerItems["+index+"] is null");
                    }
                } else {
                    Log.d(TAG, "LoadBitmapTask no need to update thumbnail");
                }
            } else {
                // The previous bitmap is released through Utils before the new one replaces it, so
                // reloads via updateTumbnail do not stack bitmaps on the same view.
                Utils.recycleBitmapFromImageView(mImages[index]);
                mImages[index].setImageBitmap(bitmap);
                mImages[index].invalidate();
            }
        }
    }
}
