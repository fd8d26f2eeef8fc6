/*
 * Feeds a sticker store grid: it filters and orders ContentDataItem entries, binds each row's
 * name, author, price, download state and promotion badge, and loads thumbnails in AsyncTasks.
 * Thumbnail bitmaps live in one static LruCache shared by every adapter instance; a main-thread
 * Handler recycles bitmaps the cache drops. Each ImageView holds a transparent BitmapLoader
 * drawable that points weakly at its pending task, so checkLoader and checkAsyncTask can find,
 * reuse or cancel the task bound to a recycled row. Running tasks are tracked in mTaskPool under
 * mObject so destroy() can cancel them.
 */
package com.teltario.collage.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.collage.R;
import com.teltario.collage.cv.ContentVendorHelper;
import com.teltario.collage.stickerpicker.StickerJSONObject;
import com.teltario.collage.ui.BitmapRecycledProtectedImageViewForTemplatePicker;
import com.teltario.collage.ui.LinedTextView;
import com.teltario.collage.util.Utils;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The constructor must run before any static member is used, because it creates sMemoryCache and
 * sMainThreadHandler on first use.
 */
public class StickerStoreListAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Public and replaced wholesale by sortDataList; getView and startLoaderTask index into it
     * directly, so a position must be below its size.
     */
    public ArrayList<ContentDataItem> mDownloadItems;
    /**
     * Lock object for mTaskPool, which is touched by startLoaderTask, by task callbacks and by
     * destroy().
     */
    private Object mObject = new Object();
    /**
     * Guarded by mObject. Tasks are added after execute() and removed in onPostExecute or
     * onCancelled; destroy()
     * cancels what is still listed.
     */
    private ArrayList<AsyncTask<Integer, Void, Bitmap>> mTaskPool = new ArrayList();
    /**
     * Static so every adapter shares one cache keyed by the thumbnail local path; its size unit is
     * KB, matching MyLruCache.sizeOf.
     */
    public static LruCache<String, Bitmap> sMemoryCache;
    /**
     * Created together with sMemoryCache on the first constructor call, and used to move bitmap
     * recycling onto the main thread.
     */
    public static Handler sMainThreadHandler;
    /**
     * Filter flags read only by sortDataList; with several flags set, an item is kept if it
     * matches any of them.
     */
    private boolean mIsFeatured = false;
    private boolean mIsPaid = false;
    private boolean mIsFree = false;
    private ContentVendor.OnVendorCallback mOnVendorCallback;
    private ContentVendor mContentVendor;

    private AbsListView.LayoutParams mListParams = null;
    private RelativeLayout.LayoutParams mThumbnailContainerParams = null;
    /**
     * Column count from resources, used only to size the shared cache.
     */
    private int mNumOfColumn;

    /**
     * IDs whose last thumbnail request carried a redownload callback; startLoaderTask adds and
     * removes entries so the callback is attached on alternating requests for the same ID.
     */
    private ArrayList<String> mDownloadedListOfThumbnail = new ArrayList<String>();

    /**
     * Filters the list to enabled items that match the active flags and then orders them; a null
     * or empty list is left as it is. An item that is both paid and featured with mIsPaid and
     * mIsFeatured set is added once for each match, so it appears twice.
     */
    public void sortDataList() {
        if (mDownloadItems != null && mDownloadItems.isEmpty() == false) {
            ArrayList<ContentDataItem> temp = new ArrayList<ContentDataItem>();

            for (ContentDataItem contentDataItem : mDownloadItems) {
                if (contentDataItem == null) {
                    continue;
                }
                boolean isPaid = contentDataItem.getPrice();
                int isFeatured = contentDataItem.getFeatured();
                boolean isEnable = contentDataItem.getEnable();
                if (isEnable) {
                    if (isPaid && mIsPaid) {
                        temp.add(contentDataItem);
                    }
                    if (!isPaid && mIsFree) {
                        temp.add(contentDataItem);
                    }
                    if (isFeatured > 0 && mIsFeatured) {
                        temp.add(contentDataItem);
                    }
                }
            }
            // Sorts by featured value, highest first; for example, values 1, 5 and 3 come out as
            // 5, 3, 1. Collections.sort is stable, so ties keep their filter order.
            if (mIsFeatured) {
                Collections.sort(temp, new Comparator<ContentDataItem>() {
                    @Override
                    public int compare(ContentDataItem lhs, ContentDataItem rhs) {
                        return rhs.getFeatured() - lhs.getFeatured();
                    }
                });
            }

            // The filtered copy replaces the list reference, so callers holding the old list do
            // not see the change; notifyDataSetChanged is not called here.
            mDownloadItems = temp;
        }
    }

    /**
     * Drops every cached thumbnail; each removal goes through entryRemoved, so the bitmaps are
     * recycled on the main thread.
     */
    public static void evictAll() {
        if (sMemoryCache != null) {
            sMemoryCache.evictAll();
        }
    }

    /**
     * Builds the shared cache once, then stores the list and the filter flags; sortDataList is not
     * called here, so the list is used unfiltered until a caller sorts it.
     */
    public StickerStoreListAdapter(Context context,
                                   ArrayList<ContentDataItem> items, boolean isFeatured, boolean isPaid,
                                   boolean isFree, ContentVendor.OnVendorCallback onVendorCallback) {
        super();
        mNumOfColumn = context.getResources().getInteger(R.integer.store_main_content_column);
        initMemoryCache(context, mNumOfColumn);
        mContext = context;
        mDownloadItems = items;
        mIsFeatured = isFeatured;
        mIsPaid = isPaid;
        mIsFree = isFree;
        mContentVendor = ContentVendorHelper.getInstanceButNotCount(context, null);
        mOnVendorCallback = onVendorCallback;
    }

    private static void initMemoryCache(Context context, int columnNum) {
        if (sMemoryCache == null) {
            // Maximum heap size of this process in KB.
            final int memClass = ((int) Runtime.getRuntime().maxMemory()) / 1024;

            // Sizes are in KB. With a 64 MB heap (65536 KB) and 3 columns: defaultSize 18432
            // exceeds the eighth, 8192, so the size is max(18432, 32768) = 32768 KB. With a 256 MB
            // heap: 18432 is below the eighth, 32768, so the size is 3 * 9216 = 27648 KB.
            final int defaultSize = columnNum * 6144;
            final int eighthOfMaxMemory = memClass / 8;
            final int halfMaxMemory = memClass / 2;

            // Decide on an optimal cache size
            final int optimalCacheSizeKB = defaultSize > eighthOfMaxMemory ? Math.max(defaultSize, halfMaxMemory) : columnNum * 9216;

            // Bound to the main looper, so the recycle runnables in entryRemoved always run on the
            // UI thread, whatever thread caused the eviction.
            sMainThreadHandler = new Handler(context.getMainLooper());
            sMemoryCache = new MyLruCache(optimalCacheSizeKB);
        }
    }

    /**
     * LRU cache that weighs entries by bitmap byte size and recycles bitmaps after they leave the
     * cache.
     */
    private static final class MyLruCache extends LruCache<String, Bitmap> {
        public MyLruCache(int optimalCacheSizeKB) {
            super(optimalCacheSizeKB);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Returns KB so it matches the KB limit given to the constructor; a bitmap of 1023
            // bytes or less counts as 0.
            return value.getByteCount() / 1024;
        }

        /**
         * Called on eviction, removal and replacement. Recycling is posted to the main thread
         * rather than done here, so a view that is drawing the bitmap on this pass is not handed a
         * recycled bitmap mid-frame.
         */
        @Override
        protected void entryRemoved(boolean evicted, final String key, final Bitmap oldValue, final Bitmap newValue) {
            //recycle on UI thread
            sMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Skipping oldValue == newValue matters because doInBackground re-puts the
                    // same bitmap to refresh its LRU position; recycling it then would destroy a
                    // live cache entry.
                    if (null != oldValue && !oldValue.isRecycled() && oldValue != newValue) {
                        oldValue.recycle();
                    }
                }
            });
        }
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so getView is never called on it.
        return mDownloadItems == null ? 0 : mDownloadItems.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs change when sortDataList reorders the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Adapter-driven binds always force a thumbnail reload.
        return getView(position, convertView, parent, true);
    }

    /**
     * Inflates or reuses a row, binds text, price and badge from the item JSON and its price
     * getters, then starts or reuses a thumbnail load. needReloadBitmap set to false lets a row
     * that already has a task for the same path keep it.
     */
    public View getView(int position, View convertView, ViewGroup parent,
                        boolean needReloadBitmap) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.sticker_store_view_browse_item, parent, false);
        }

        ImageView iv_thumbnail = (ImageView) view.findViewById(R.id.sticker_store_view_browse_item_thumbnail);
        ImageView iv_promotion = ((ImageView) view.findViewById(R.id.sticker_store_view_browse_item_promotion));
        TextView tv_author = ((TextView) view.findViewById(R.id.sticker_store_view_browse_item_author));
        TextView tv_name = ((TextView) view.findViewById(R.id.sticker_store_view_browse_item_name));
        LinedTextView tv_price_before = ((LinedTextView) view.findViewById(R.id.sticker_store_view_browse_item_price_before));
        TextView tv_price_after = ((TextView) view.findViewById(R.id.sticker_store_view_browse_item_price_after));

        // Computes the shared layout params on first use; every row gets the same mListParams
        // instance.
        initLayoutParams();
        view.setLayoutParams(mListParams);
        BitmapRecycledProtectedImageViewForTemplatePicker iv = (BitmapRecycledProtectedImageViewForTemplatePicker) view
                .findViewById(R.id.sticker_store_view_browse_item_thumbnail);
        iv.setWaitingColor(mContext.getResources().getColor(R.color.mate_gray));

        // A null item skips all text and badge binding, so a reused row keeps its previous texts;
        // the thumbnail step below calls getThumbnail on the same entry.
        ContentDataItem contentDataItem = mDownloadItems.get(position);
        if (contentDataItem != null) {
            boolean isNew = false;
            boolean isOnSale = false;
            boolean isHot = false;
            boolean isLimitedFree = false;

            JsonObject jsonObject = contentDataItem.getJSON();
            // Missing or JSON-null name and author fields fall back to the literal strings "name"
            // and "author".
            if (jsonObject != null && !jsonObject.isJsonNull()) {
                // name
                JsonElement jsonElement = jsonObject.get("name");
                if (jsonElement != null && !jsonElement.isJsonNull()) {
                    String name = jsonElement.getAsString();
                    tv_name.setText(name);
                } else {
                    tv_name.setText("name");
                }

                // author
                jsonElement = jsonObject.get("author");
                if (jsonElement != null && !jsonElement.isJsonNull()) {
                    String author = jsonElement.getAsString();
                    tv_author.setText(author);
                } else {
                    tv_author.setText("author");
                }

                // price information
                boolean isHasPrice = contentDataItem.getPrice();
                // Three price layouts: not paid shows the free label; paid with
                // Utils.deviceHasGoogleAccount false shows the default price, or the free label
                // when that price is "free" in any case; paid with it true shows the original
                // price struck through plus the in-app price.
                if (isHasPrice) {
                    if (!Utils.deviceHasGoogleAccount(mContext)) {
                        String defaultPrice = contentDataItem.getDefaultPrice();
                        if (!TextUtils.isEmpty(defaultPrice)) {
                            if (defaultPrice.equalsIgnoreCase("free")) {
                                tv_price_before.setText("");
                                tv_price_before.setDrawLineFlag(false);
                                tv_price_before.setVisibility(View.GONE);
                                tv_price_after.setText(mContext.getResources().getString(
                                        R.string.sticker_store_view_browse_item_free));
                                tv_price_after.setVisibility(View.VISIBLE);
                            } else {
                                tv_price_before.setText(defaultPrice);
                                tv_price_before.setDrawLineFlag(false);
                                tv_price_before.setVisibility(View.VISIBLE);
                                tv_price_after.setText("");
                                tv_price_after.setVisibility(View.GONE);
                            }
                        } else {
                            tv_price_before.setText("");
                            tv_price_before.setDrawLineFlag(false);
                            tv_price_before.setVisibility(View.GONE);
                            tv_price_after.setText("");
                            tv_price_after.setVisibility(View.GONE);
                        }
                    } else {
                        // isOnSale is set only here, from a non-empty original price, and it
                        // selects the on-sale badge below.
                        String originalPrice = contentDataItem.getOriginalPrice();
                        if (!TextUtils.isEmpty(originalPrice)) {
                            isOnSale = true;
                            tv_price_before.setDrawLineFlag(true);
                            tv_price_before.setText(originalPrice);
                            tv_price_before.setVisibility(View.VISIBLE);
                        } else {
                            isOnSale = false;
                            tv_price_before.setText("");
                            tv_price_before.setDrawLineFlag(false);
                            tv_price_before.setVisibility(View.GONE);
                        }
                        String actualPrice = contentDataItem.getIABPrice();
                        if (!TextUtils.isEmpty(actualPrice)) {
                            tv_price_after.setText(actualPrice);
                            tv_price_after.setVisibility(View.VISIBLE);
                        } else {
                            tv_price_after.setText("");
                            tv_price_after.setVisibility(View.GONE);
                        }
                    }
                } else {
                    tv_price_after.setText(mContext.getResources().getString(
                            R.string.sticker_store_view_browse_item_free));
                    tv_price_after.setVisibility(View.VISIBLE);
                    tv_price_before.setText("");
                    tv_price_before.setDrawLineFlag(false);
                    tv_price_before.setVisibility(View.GONE);
                }

                SharedPreferences prepsSharedPreferences = mContext.getSharedPreferences("SHARE_PREF_PRELOAD_STICKERS",
                        Context.MODE_PRIVATE);
                // Deletion flags are stored per pack as a boolean under the key prefix followed by
                // the item ID; a missing key counts as not deleted.
                boolean isStickerBeDeleted = prepsSharedPreferences.getBoolean(
                        "SHARE_PREF_KEY_STICKER_DELETED" + contentDataItem.getID(), false);

                // downloaded information
                if (isPreload(contentDataItem.getID()) && !isStickerBeDeleted) {
                    // A listed preload pack that has not been deleted, or an item whose content
                    // file exists, replaces the price with the downloaded label; otherwise the
                    // price layout set above stays as it is.
                    tv_price_after.setText("");
                    tv_price_after.setVisibility(View.GONE);
                    tv_price_before.setText(mContext.getResources().getString(
                            R.string.sticker_store_view_browse_item_downloaded));

                    tv_price_before.setDrawLineFlag(false);
                    tv_price_before.setVisibility(View.VISIBLE);
                } else if (contentDataItem.isContentFileExist()) {
                    tv_price_after.setText("");
                    tv_price_after.setVisibility(View.GONE);
                    tv_price_before.setText(mContext.getResources().getString(
                            R.string.sticker_store_view_browse_item_downloaded));
                    tv_price_before.setDrawLineFlag(false);
                    tv_price_before.setVisibility(View.VISIBLE);
                } else {
                    tv_price_after.setVisibility(tv_price_after.getVisibility());
                    tv_price_before.setVisibility(tv_price_before.getVisibility());
                }

                // Promotion new
                boolean isNewSticker = contentDataItem.isNew();
                if (isNewSticker) {
                    isNew = true;
                }

                //Promotion hot
                boolean isHotLike = contentDataItem.getHotTag();
                if (isHotLike) {
                    isHot = true;
                }

                boolean isLimitedFreeSticker = contentDataItem.isLimitedFree();
                if (isLimitedFreeSticker) {
                    isLimitedFree = true;
                }
                // Badge and price are separate steps: the badge uses isOnSale from the price step,
                // and the limited-free step below then overrides the price texts.
                updateBadge(isLimitedFree, isOnSale, isNew, isHot, iv_promotion);
                // Limited-free items show downloaded when the file exists; otherwise they show the
                // first non-empty of in-app, original and default price struck through, next to
                // the free label.
                if (isLimitedFree) {
                    if (contentDataItem.isContentFileExist()) {
                        tv_price_before.setVisibility(View.VISIBLE);
                        tv_price_after.setVisibility(View.GONE);
                        tv_price_before.setDrawLineFlag(false);
                        tv_price_before.setText(mContext.getResources().getString(
                                R.string.sticker_store_view_browse_item_downloaded));
                        tv_price_after.setText("");
                    } else {
                        String originalPrice = contentDataItem.getOriginalPrice();
                        String defaultPrice = contentDataItem.getDefaultPrice();
                        String actualPrice = contentDataItem.getIABPrice();
                        tv_price_before.setDrawLineFlag(true);
                        tv_price_before.setVisibility(View.VISIBLE);
                        if (!TextUtils.isEmpty(actualPrice)) {
                            tv_price_before.setText(actualPrice);
                            tv_price_before.setDrawLineFlag(true);
                        } else if (!TextUtils.isEmpty(originalPrice)) {
                            tv_price_before.setText(originalPrice);
                            tv_price_before.setDrawLineFlag(true);
                        } else if (!TextUtils.isEmpty(defaultPrice)) {
                            tv_price_before.setText(defaultPrice);
                            tv_price_before.setDrawLineFlag(true);
                        } else {
                            tv_price_before.setText("");
                            tv_price_before.setDrawLineFlag(false);
                        }

                        tv_price_after.setText(mContext.getResources().getString(
                                R.string.sticker_store_view_browse_item_free));
                        tv_price_after.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // Then we'll start download the icon
        if (mDownloadItems.size() > position) {
            // Reads the position again rather than reusing contentDataItem, so a null entry here
            // would throw; an empty local path clears the thumbnail instead of loading.
            String thumb = mDownloadItems.get(position).getThumbnail().getLocalPath();
            if (!TextUtils.isEmpty(thumb)) {
                // checkLoader returns false only when the view already has a live task for this
                // same path and no reload is asked for.
                if (checkLoader(thumb, iv_thumbnail, needReloadBitmap)) {
                    startLoaderTask(iv_thumbnail, position, iv_thumbnail.getLayoutParams().width, iv_thumbnail.getLayoutParams().height, needReloadBitmap);
                }
            } else {
                iv_thumbnail.setImageBitmap(null);
            }
        }
        // The row's tag holds its position.
        view.setTag(position);
        return view;
    }

    /**
     * Case-insensitive match against a fixed set of pack IDs; an empty or null ID is never a
     * preload.
     */
    private boolean isPreload(String packId) {
        if (!TextUtils.isEmpty(packId)) {
            String[]preloadIds = {"st02092315010","st02092315009","st02092315005","st02092315007","st02092415001"};
            for (String preloadId:preloadIds) {
                if (packId.equalsIgnoreCase(preloadId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Picks one badge by priority, because each later flag overwrites the earlier choice: limited
     * free, then on sale, then new, then hot. With no flag set the badge view is hidden.
     */
    private void updateBadge(boolean isLimitedFree, boolean isOnSale, boolean isNew,
                             boolean isHot, ImageView view) {
        int cur_resource_id = -1;
        if (isHot) {
            cur_resource_id = R.drawable.promotion_hot;
        }

        if (isNew) {
            cur_resource_id = R.drawable.promotion_new;
        }

        if (isOnSale) {
            cur_resource_id = R.drawable.promotion_on_sale;
        }

        // 5566 marks the animated limited-free badge
        if (isLimitedFree) {
            cur_resource_id = 5566;
        }

        if (cur_resource_id != -1) {
            if (cur_resource_id == 5566) {
                // The limited-free drawable is cast to AnimationDrawable and started before it is
                // shown, so the resource must be an animation list.
                AnimationDrawable anim = (AnimationDrawable) mContext.getResources()
                        .getDrawable(R.drawable.promotion_limited_free);
                anim.start();
                view.setImageDrawable(anim);
                view.setVisibility(View.VISIBLE);
            } else {
                view.setImageResource(cur_resource_id);
                view.setVisibility(View.VISIBLE);
            }
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Transparent placeholder set on an ImageView while its thumbnail loads; it links the view to
     * its task.
     */
    public static class BitmapLoader extends ColorDrawable {
        private final WeakReference<AsyncImageLoder> mImageLoadTaskReference;

        public BitmapLoader(AsyncImageLoder loadImageTask) {
            super(Color.TRANSPARENT);
            // Held weakly, so the drawable does not keep a finished task reachable.
            mImageLoadTaskReference = new WeakReference<StickerStoreListAdapter.AsyncImageLoder>(loadImageTask);
        }

        public AsyncImageLoder getLoadImageTask() {
            return mImageLoadTaskReference.get();
        }
    }

    /**
     * Loads one thumbnail by path. Params are width, height and a reload flag at index 2; path and
     * resType must be set before execute().
     */
    protected class AsyncImageLoder extends AsyncTask<Integer, Void, Bitmap> {
        protected WeakReference<ImageView> imageViewReference;
        public String path;
        public String resType;
        public Runnable reDownloadCallback;

        public AsyncImageLoder(ImageView iv, Runnable callback) {
            this.imageViewReference = new WeakReference<ImageView>(iv);
            this.reDownloadCallback = callback;
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            // A task cancelled before it starts, or one without a path, returns null without
            // touching the cache.
            if (this.isCancelled() || path == null) {
                return null;
            }
            Context context = mContext;
            Bitmap bitmap = sMemoryCache.get(path);
            // A cached but already recycled bitmap counts as a miss and is not used as a decode
            // target.
            if (null != bitmap) {
                if (bitmap.isRecycled()) {
                    bitmap = null;
                } else {
                    // Putting the same bitmap again moves it to the most-recent end of the LRU;
                    // entryRemoved skips recycling because old and new values match.
                    sMemoryCache.put(path, bitmap);
                }
            }

            // Decodes on a cache miss, or when the reload flag in params[2] is 1 even if a cached
            // bitmap exists.
            if (null == bitmap || params[2] == 1) {
                if (context == null) {
                    return null;
                }
                // The first decode call fills only the options bounds; the second, with
                // inJustDecodeBounds cleared and full resolution, returns the bitmap.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inMutable = true;
                options.inJustDecodeBounds = true;
                StickerJSONObject.decode(context, resType, path, options);
                options.inSampleSize = 1;
                options.inJustDecodeBounds = false;
                // On reload, the cached bitmap is passed as inBitmap so the new pixels are decoded
                // into it.
                if (bitmap != null) {
                    options.inBitmap = bitmap;
                }
                try {
                    bitmap = StickerJSONObject.decode(context, resType, path, options);
                } catch (IllegalArgumentException e) {
                    // the cached bitmap can't be reused, decode into a new one
                    options.inBitmap = null;
                    // The retry runs with inBitmap cleared and allocates a new bitmap; an
                    // exception from this second call is not caught.
                    bitmap = StickerJSONObject.decode(context, resType, path, options);
                }

                //failed to decode a correct bitmap, try to download it again
                if (bitmap != null) {
                    // The put replaces the cache entry; when a new bitmap replaced a different
                    // cached one, entryRemoved recycles the old bitmap on the main thread.
                    sMemoryCache.put(path, bitmap);
                } else if (this.reDownloadCallback != null) {
                    // Runs on the background thread; only tasks created with a callback ask for a
                    // redownload.
                    this.reDownloadCallback.run();
                }
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A bitmap from a cancelled task is recycled and never shown.
            if (isCancelled()) {
                if (null != bitmap) {
                    bitmap.recycle();
                }
                bitmap = null;
            }

            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                // Sets the bitmap only if the view still holds this task's placeholder, so a row
                // rebound to another item keeps its own image; a cleared weak reference yields
                // null and fails the check.
                if (this == checkAsyncTask(imageView)) {
                    imageView.setImageBitmap(bitmap);
                    ((BitmapRecycledProtectedImageViewForTemplatePicker) imageView).startAnimation();
                }
            }
            // Either completion path removes the task from the pool, keeping the pool to
            // unfinished tasks.
            synchronized (mObject) {
                mTaskPool.remove(this);
            }
        }

        @Override
        protected void onCancelled() {
            synchronized (mObject) {
                mTaskPool.remove(this);
            }
        }
    }

    /**
     * Builds the row params once, at full screen width and store_main_height; the thumbnail
     * container is a square whose side is the smaller of width * primary / secondary and that
     * height.
     */
    private void initLayoutParams() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        Resources resources = mContext.getResources();

        int primary = resources.getInteger(R.integer.store_main_content_empty_fragment_in_grid_view_primary),
                secondary = resources.getInteger(R.integer.store_main_content_empty_fragment_in_grid_view_secondary);
        int width, height;
        if (mListParams == null) {
            mListParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            width = metrics.widthPixels;
            height = mContext.getResources().getDimensionPixelSize(R.dimen.store_main_height);
            mListParams.width = width;
            mListParams.height = height;
        }

        if (mThumbnailContainerParams == null) {
            mThumbnailContainerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            width = metrics.widthPixels * primary / secondary;
            height = mContext.getResources().getDimensionPixelSize(R.dimen.store_main_height);
            // For example, width 1080 with primary 1 and secondary 3 gives 360, and a height of
            // 400 keeps 360 as the square side.
            width = height < width ? height : width;
            mThumbnailContainerParams.width = mThumbnailContainerParams.height = width;
        }
    }

    /**
     * Loads without a forced reload, so a thumbnail that is already shown is kept.
     */
    public void startLoaderTask(View view, int position) {
        startLoaderTask(view, position, false);
    }

    /**
     * Finds the thumbnail view inside a row view and starts a load unless checkLoader reports a
     * matching live task.
     */
    public void startLoaderTask(View view, int position, boolean needReloadBitmap) {
        if (view != null) {
            String thumb = mDownloadItems.get(position).getThumbnail().getLocalPath();
            if (!TextUtils.isEmpty(thumb)) {
                ImageView iv_thumbnail = (ImageView) view.findViewById(R.id.sticker_store_view_browse_item_thumbnail);
                if (checkLoader(thumb, iv_thumbnail, needReloadBitmap)) {
                    // Without a reload, a live bitmap already on the view ends here; any other
                    // non-null drawable, including a BitmapLoader placeholder, also ends here.
                    if (!needReloadBitmap) {
                        Drawable drawable = iv_thumbnail.getDrawable();
                        if (drawable instanceof BitmapDrawable) {
                            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                            if (bitmap != null && !bitmap.isRecycled()) {
                                return;
                            }
                        } else if (drawable != null) {
                            return;
                        }
                    }
                    ViewGroup.LayoutParams params = view.findViewById(R.id.sticker_store_view_browse_item_thumbnail).getLayoutParams();
                    startLoaderTask(iv_thumbnail, position, params.width, params.height, needReloadBitmap);
                }
            }
        }
    }

    /**
     * Shows the cached bitmap directly when it is usable and no reload is asked for; otherwise it
     * sets a placeholder and starts a new AsyncImageLoder on the view.
     */
    protected void startLoaderTask(ImageView iv_thumbnail, int position,
                                   int width, int height, boolean needReloadBitmap) {
        Bitmap bitmap = sMemoryCache.get(mDownloadItems.get(position).getThumbnail().getLocalPath());
        if (needReloadBitmap || bitmap == null || bitmap.isRecycled()) {
            final ContentDataItem contentDataItem = mDownloadItems.get(position);

            // The list holds IDs, so indexOf compares the ID string.
            int findIndex = mDownloadedListOfThumbnail.indexOf(contentDataItem.getID());

            AsyncImageLoder task = null;
            // First request for an ID, when StickerStoreMainActivity.sCanDownloadThumbnail is
            // true, records the ID and attaches a redownload callback; the next request removes it
            // and gets no callback. For example, requests A, A, A give callback, none, callback.
            if (findIndex < 0 && StickerStoreMainActivity.sCanDownloadThumbnail) {
                mDownloadedListOfThumbnail.add(contentDataItem.getID());
                task = new AsyncImageLoder(iv_thumbnail, contentDataItem == null ? null : new Runnable() {
                    // Asks the content vendor to download the thumbnail again when it can't be decoded
                    @Override
                    public void run() {
                        if (mOnVendorCallback != null && !mContentVendor.isDeinited() && Utils.hasNetwork(mContext)) {
                            mContentVendor.updateThumbnail(contentDataItem, mOnVendorCallback);
                        }
                    }
                });
            } else {
                if (findIndex >= 0) {
                    mDownloadedListOfThumbnail.remove(findIndex);
                }
                task = new AsyncImageLoder(iv_thumbnail, null);
            }
            // The placeholder is set before execute(), so checkAsyncTask already finds this task
            // on the view while it runs.
            BitmapLoader bitmapLoader = new BitmapLoader(task);
            iv_thumbnail.setImageDrawable(bitmapLoader);
            task.path = mDownloadItems.get(position).getThumbnail().getLocalPath();
            task.resType = mDownloadItems.get(position) != null ? "download" : "asset";
            // (1) int width, (2) int height, (3) reload flag
            task.execute(width, height, needReloadBitmap ? 1 : 0);
            // Added after execute(); onPostExecute and onCancelled run on the main thread, which
            // is where this method is expected to be called, so the removal cannot come before
            // this add.
            synchronized (mObject) {
                mTaskPool.add(task);
            }
        } else {
            // Cache hit without reload: the bitmap is shown directly and no task is created.
            iv_thumbnail.setImageBitmap(bitmap);
        }
    }

    /**
     * With no pending task on the view, it returns true; a pending task for another path, or any
     * task when a reload is asked for, is cancelled and it returns true.
     */
    public boolean checkLoader(String path, ImageView iv_thumbnail, boolean needReloadBitmap) {
        boolean needStartLoader = true;
        AsyncImageLoder loadImageTask = checkAsyncTask(iv_thumbnail);
        if (loadImageTask != null) {
            if (loadImageTask.path != null
                    && loadImageTask.path.equals(path)
                    && !needReloadBitmap) {
                needStartLoader = false;
            } else {
                loadImageTask.cancel(true);
            }
        }
        return needStartLoader;
    }


    /**
     * Returns the task behind the view's BitmapLoader, or null for a null view, for any other
     * drawable, or when the task has been collected.
     */
    protected AsyncImageLoder checkAsyncTask(ImageView imageview) {
        if (imageview != null) {
            Drawable drawable = imageview.getDrawable();
            if (drawable instanceof BitmapLoader) {
                BitmapLoader loadedDrawable = (BitmapLoader) drawable;
                return loadedDrawable.getLoadImageTask();
            }
        }
        return null;
    }


    /**
     * Cancels every pool task that is still not cancelled, under the lock; their onCancelled
     * callbacks remove them later on the main thread.
     */
    public void destroy() {
        synchronized (mObject) {
            for (int i = 0; i < mTaskPool.size(); i++) {
                if (!mTaskPool.get(i).isCancelled()) {
                    mTaskPool.get(i).cancel(true);
                }
            }
        }
        // Clearing the IDs means the next request for any item again gets a redownload callback.
        mDownloadedListOfThumbnail.clear();
    }
}
