/*
 * Backs a list of sticker packs with six parallel lists, filled from downloaded content items or
 * from bundled asset JSON, and loads each row's thumbnail off the UI thread. refreshThumbnail
 * first checks a small bitmap LRU cache. On a miss it starts an AsyncImageLoder and gives the
 * ImageView a transparent BitmapLoader placeholder that points back to that task, so later calls
 * can find the task, reuse it or cancel it. When a downloaded item's thumbnail cannot be decoded,
 * the loader asks the content vendor to fetch it again. The vendor's onUpdateThumbnail callback
 * then finds the row by tag and reloads it. Tapping a row opens the detail screen, or a no-network
 * screen when offline.
 */
package com.teltario.collage.store.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.LruCache;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.teltario.collage.R;
import com.teltario.collage.cv.ContentDownloadErrorHelper;
import com.teltario.collage.cv.ContentVendorHelper;
import com.teltario.collage.stickerpicker.StickerJSONObject;
import com.teltario.collage.store.NoNetworkAlertActivity;
import com.teltario.collage.store.StickerStoreDetailPageActivity;
import com.teltario.collage.ui.BitmapRecycledProtectedImageViewForTemplatePicker;
import com.teltario.collage.util.Utils;
import com.teltario.collage.util.WeakReferenceHandler;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.parse.model.ContentDataBanner;
import com.teltario.lib.cv.parse.model.ContentDataImage;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.purchase.PurchaseManager;
import com.teltario.lib.purchase.iab.IabResult;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Abstract, so subclasses supply the row views. This class acts as the callback target for content
 * vendor list, thumbnail and error events and for purchase restore.
 */
public abstract class StickerSettingsAdapter extends BaseAdapter
        implements WeakReferenceHandler.MessageHandler, ContentVendor.OnVendorCallback,
        PurchaseManager.OnIabRestore, PurchaseManager.OnIabSetupListener {

    /**
     * Index i of every list describes the same sticker, so all six must grow and shrink together.
     * addJsonData, deleteData and clear keep that rule.
     */
    protected ArrayList<String> mIdList = new ArrayList<>();
    protected ArrayList<String> mTitleList = new ArrayList<>();
    protected ArrayList<String> mAuthorList = new ArrayList<>();
    protected ArrayList<String> mThumbnailList = new ArrayList<>();
    /**
     * Holds "download" or "asset" for each entry. It is passed to StickerJSONObject.decode so the
     * loader reads from the matching source.
     */
    protected ArrayList<String> mResTypeList = new ArrayList<>();
    /**
     * Holds null for asset entries. That null is what stops thumbnail re-downloads and makes
     * startDetailActivity pass an id instead of an item.
     */
    protected ArrayList<ContentDataItem> mContentDataItemList = new ArrayList<>();
    /**
     * Each loader is added when started and removes itself in onPostExecute or onCancelled.
     */
    protected ArrayList<AsyncTask<Integer, Void, Bitmap>> mTaskPool = new ArrayList<>();
    protected boolean mFirstTimeUpdateList = true;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Held weakly so the adapter does not keep the ListView alive. It is used only to look up rows
     * by tag.
     */
    protected WeakReference<ListView> mParentView;
    protected LruCache<String, Bitmap> mThumbnailCache;
    protected Activity mContext;
    protected WeakReferenceHandler mHandler;
    protected ContentVendor mContentVendor;
    protected Runnable mListUpdateCallback;



    public StickerSettingsAdapter(Activity context, Runnable listUpdateCallback, ListView parentView) {
        mContext = context;
        mListUpdateCallback = listUpdateCallback;
        mHandler = new WeakReferenceHandler(this);
        // sizeOf is not overridden, so each entry counts as 1. The cache therefore holds at most
        // 30 bitmaps, whatever their byte size.
        mThumbnailCache = new LruCache<String, Bitmap>(30) {
            @Override
            protected void entryRemoved(boolean evicted, String key, final Bitmap oldValue, final Bitmap newValue) {
                // Recycle the removed bitmap on the handler's thread
                mHandler.post(new Runnable(){
                    public void run() {
                        // Putting the same bitmap again under its key reports it as both old and
                        // new value. The identity check stops the bitmap that was just stored from
                        // being recycled.
                        if (oldValue != null && !oldValue.isRecycled() && oldValue != newValue) {
                            oldValue.recycle();
                        }
                    }

                });
            }
        };
        mParentView = new WeakReference<ListView>(parentView);
        mContentVendor = ContentVendorHelper.getInstanceButNotCount(context, null);
    }

    /**
     * A missing id, name or author key, or a null author, is stored as an empty string, so every
     * list gets an entry for each item with a JSON body.
     */
    protected void addJsonData(ContentDataItem contentDataItem) {
        if (contentDataItem != null) {
            JsonObject stickerJsonObject = contentDataItem.getJSON();
            if (stickerJsonObject != null) {
                JsonElement jsonElement = stickerJsonObject.get("id");
                mIdList.add(jsonElement != null ? jsonElement.getAsString() : "");
                jsonElement = stickerJsonObject.get("name");
                mTitleList.add(jsonElement != null ? jsonElement.getAsString() : "");
                jsonElement = stickerJsonObject.get("author");
                mAuthorList.add(jsonElement != null && !jsonElement.isJsonNull() ? jsonElement.getAsString() : "");
                ContentDataImage img = contentDataItem.getThumbnail();
                // Null when the item has no thumbnail. refreshThumbnail then skips the cache, and
                // the loader returns null at once.
                mThumbnailList.add(img != null ? img.getLocalPath() : null);
                mResTypeList.add("download");
                mContentDataItemList.add(contentDataItem);
            }
        }
    }

    /**
     * optString gives an empty string for a missing key, so an asset entry always adds one value
     * to each list. An empty author is replaced by a fixed default name.
     */
    protected void addJsonData(JSONObject stickerJSONObject) {
        if (stickerJSONObject != null) {
            mIdList.add(stickerJSONObject.optString("id"));
            mTitleList.add(stickerJSONObject.optString("name"));
            String author = stickerJSONObject.optString("author");
            if (author == null || author.length() <= 0) {
                author = "ASUS";
            }
            mAuthorList.add(author);
            mThumbnailList.add(stickerJSONObject.optString("thumbnail"));
            mResTypeList.add("asset");
            // Null marks this as an asset entry with no vendor item behind it.
            mContentDataItemList.add(null);
        }
    }

    /**
     * Removes the same index from all six lists to keep them aligned. An out-of-range position
     * throws before any list is changed. Cached bitmaps and running loaders are left in place.
     */
    protected void deleteData(int position) {
        mIdList.remove(position);
        mTitleList.remove(position);
        mAuthorList.remove(position);
        mThumbnailList.remove(position);
        mResTypeList.remove(position);
        mContentDataItemList.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Returns no item. Callers read an entry by position from the parallel lists instead.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return -1;
    }

    /**
     * The row's sticker_image must be a BitmapRecycledProtectedImageViewForTemplatePicker, because
     * it is cast to that type for the waiting color and for the animation in onPostExecute.
     */
    protected void refreshThumbnail(
            View convertView, int position) {
        String path = mThumbnailList.get(position);
        // A null path skips the cache lookup and leads to a loader that returns null.
        Bitmap bitmap = path != null ? mThumbnailCache.get(path) : null;
        final ImageView imageView = (ImageView) convertView.findViewById(R.id.sticker_image);
        final ContentDataItem contentDataItem;
        // A recycled cached bitmap counts as a miss and is loaded again.
        if (bitmap == null || bitmap.isRecycled()) {
            if (!this.checkLoader(path, (ImageView) convertView.findViewById(R.id.sticker_image))) {
                // A loader for this path is already running
            }
            else {
                contentDataItem = mContentDataItemList.get(position);
                // Only downloaded entries get a re-download callback. Asset entries have no vendor
                // item to fetch again.
                AsyncImageLoder loader = new AsyncImageLoder(imageView, (contentDataItem == null)? null :
                        new Runnable() {

                            public void run() {
                                // Does nothing once the vendor is deinited, so late failures do
                                // not reach a shut-down vendor.
                                if (!mContentVendor.isDeinited()) {
                                    mContentVendor.updateThumbnail(contentDataItem, StickerSettingsAdapter.this);
                                }
                            }
                        }
                );
                BitmapLoader downloadedDrawableLoader = new BitmapLoader(loader);
                // The placeholder must be set before execute so that checkAsyncTask and
                // onPostExecute can match this view to this loader.
                imageView.setImageDrawable(downloadedDrawableLoader);
                // path and resType are read by doInBackground, so they must be assigned before
                // execute.
                loader.path = path;
                loader.resType = mResTypeList.get(position);
                loader.execute();
                mTaskPool.add(loader);
            }
        } else {
            imageView.setImageBitmap(bitmap);
        }
        ((BitmapRecycledProtectedImageViewForTemplatePicker) imageView).setWaitingColor(
                mContext.getResources().getColor(R.color.base_blue_color)
        );
    }

    /**
     * Returns false only when the view already has a live loader for the same path, so that path
     * is not loaded twice. For example, a row reused for path B while loading path A cancels A and
     * returns true.
     */
    protected boolean checkLoader(String path, ImageView imageView) {
        boolean flag = true;
        AsyncImageLoder loadImageTask = checkAsyncTask(imageView);
        if (loadImageTask != null) {
            if (loadImageTask.path != null && loadImageTask.path.equals(path)) {
                flag = false;
            }
            else {
                loadImageTask.cancel(true);
            }
        }
        return flag;
    }

    /**
     * Returns null when the view is null, its drawable is not a BitmapLoader, or the weakly held
     * loader has been collected.
     */
    protected AsyncImageLoder checkAsyncTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof BitmapLoader) {
                BitmapLoader loadedDrawable = (BitmapLoader) drawable;
                return loadedDrawable.getLoadImageTask();
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        // The id list stands in for all six, since they share one length.
        return mIdList.size();
    }

    @Override
    public void handleMessage(Message msg) {
    }

    @Override
    public void onUpdateIndexFinish() {
        // Empty implement.
    }

    @Override
    public void onUpdateContentList(Bundle result) {
        if (mFirstTimeUpdateList) {
            mFirstTimeUpdateList = false;
        }
    }



    @Override
    public void onUpdateThumbnail(ContentDataItem contentDataItem) {
        // Rows are found by a tag equal to the item's ID. A row that is not currently in the
        // ListView gets no refresh here.
        if (mParentView != null) {
            ListView parentView = mParentView.get();
            if (parentView != null) {
                View view = parentView.findViewWithTag(contentDataItem.getID());
                if (view != null) {
                    refreshThumbnail(view, mContentDataItemList.indexOf(contentDataItem));
                }
            }
        }
    }

    @Override
    public void onUpdatePreview(ContentDataItem contentDataItem) {

    }

    @Override
    public void onUpdateBanner(ContentDataBanner contentDataBanner) {

    }


    @Override
    public void onErrorOfList(Bundle extra) {
        // Errors are passed on with the "sticker" category and this adapter as the listener.
        ContentDownloadErrorHelper.getInstance().
                onErrorOfList(extra, mContext, mContentVendor, "sticker", this);
    }

    @Override
    public void onErrorOfThumbnail(ContentDataItem item, Bundle extra) {
        ContentDownloadErrorHelper.getInstance().
                onErrorOfThumbnail(item, extra, mContext, mContentVendor, "sticker", this);

    }

    @Override
    public void onErrorOfPreview(ContentDataItem item, Bundle extra) {

    }

    @Override
    public void onErrorOfBanner(ContentDataBanner banner, Bundle extra) {

    }


    /**
     * Clearing the pool does not cancel loaders. evictAll calls entryRemoved with a null new
     * value, so each cached bitmap is recycled on the handler's thread.
     */
    public void clear() {
        mIdList.clear();
        mTitleList.clear();
        mAuthorList.clear();
        mThumbnailList.clear();
        mResTypeList.clear();
        mContentDataItemList.clear();
        mTaskPool.clear();
        mThumbnailCache.evictAll();
    }

    @Override
    public void onUpdateSample(ContentDataItem contentDataItem, int index) {

    }

    @Override
    public void onErrorOfSample(ContentDataItem item, Bundle extra, int index) {

    }


    /**
     * Decodes one thumbnail on a worker thread. It holds the target view weakly so a finished task
     * does not keep a discarded row alive.
     */
    protected class AsyncImageLoder extends AsyncTask<Integer, Void, Bitmap> {

        protected WeakReference<ImageView> imageViewReference;
        public String path;
        public Runnable reDownloadCallback;
        public String resType;

        public AsyncImageLoder(ImageView imageView, Runnable reDownloadCallback) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.reDownloadCallback = reDownloadCallback;
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            // A task cancelled before it starts, or with no path, returns null without touching
            // the cache.
            if (isCancelled() || path == null) {
                return null;
            }

            Bitmap bitmap = null;
            Context context = mContext;
            bitmap = mThumbnailCache.get(path);
            if (bitmap != null) {
                if (!bitmap.isRecycled()) {
                    // Putting the bitmap again marks it as most recently used. The identity check
                    // in entryRemoved keeps this re-put from recycling it.
                    mThumbnailCache.put(path, bitmap);
                } else {
                    bitmap = null;
                }
            }

            if (bitmap == null) {
                if (context == null) {
                    return  null;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the image size. calculateInSampleSize then picks a
                // downscale factor against sticker_preview_height for both sides, and the second
                // pass decodes at that scale.
                options.inJustDecodeBounds = true;
                StickerJSONObject.decode(context, resType, path, options);

                int minSize = mContext.getResources().getDimensionPixelSize(R.dimen.sticker_preview_height);
                options.inSampleSize = Utils.calculateInSampleSize(options, minSize, minSize);
                options.inJustDecodeBounds = false;
                bitmap = StickerJSONObject.decode(context, resType, path, options);

                if (bitmap != null) {
                    mThumbnailCache.put(path, bitmap);
                } else {
                    // A failed decode of a downloaded item asks the vendor, from this worker
                    // thread, to fetch the thumbnail again. The vendor answers through
                    // onUpdateThumbnail or onErrorOfThumbnail.
                    if (reDownloadCallback != null) {
                        reDownloadCallback.run();
                    }
                }
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A cancelled task's bitmap is recycled and null is shown instead.
            if (isCancelled()) {
                if (result != null) {
                    result.recycle();
                }
                result = null;
            }
            // The result is applied only if the view still carries this task's placeholder. A row
            // reused for another path holds a different loader and is left alone, and a collected
            // view gives null, which never matches.
            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                AsyncImageLoder subBitmapLoadTask = StickerSettingsAdapter.this.checkAsyncTask(imageView);
                if (this == subBitmapLoadTask) {
                    imageView.setImageBitmap(result);
                    ((BitmapRecycledProtectedImageViewForTemplatePicker) imageView).startAnimation();
                }
            }
            // Removes the task from the pool whether or not its result was shown.
            mTaskPool.remove(this);
        }

        @Override
        protected void onCancelled() {
            mTaskPool.remove(this);
        }

    }

    /**
     * Transparent placeholder that ties an ImageView to its loading task. It holds the task
     * weakly, so the drawable alone does not keep the task alive.
     */
    public static class BitmapLoader extends ColorDrawable {
        public BitmapLoader(AsyncImageLoder loadImageTask) {
            super(Color.TRANSPARENT);
            mImageLoadTaskReference =
                    new WeakReference<AsyncImageLoder>(loadImageTask);
        }

        private final WeakReference<AsyncImageLoder> mImageLoadTaskReference;

        public AsyncImageLoder getLoadImageTask() {
            return mImageLoadTaskReference.get();
        }
    }

    /**
     * Downloaded entries pass the whole item as a parcelable, while asset entries pass only their
     * id. The activity is started for result with request code 1.
     */
    public void startDetailActivity(int position) {
        final ContentDataItem contentDataItem = mContentDataItemList.get(position);
        Bundle arguments = new Bundle();
        arguments.putBoolean("fromhome", true);
        if (contentDataItem != null) {
            arguments.putParcelable("StickerDetailPageContentDataItem", contentDataItem);
        } else {
            arguments.putString("StickerDetailPageId", mIdList.get(position));
        }
        Intent intent = new Intent();
        intent.putExtras(arguments);
        ConnectivityManager connectivityManager =
                (ConnectivityManager)mContext.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as online.
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            intent.setClass(mContext, StickerStoreDetailPageActivity.class);
        } else {
            intent.setClass(mContext, NoNetworkAlertActivity.class);
        }

        mContext.startActivityForResult(intent, 1);
    }

    @Override
    public void OnIabSetup(IabResult result) {

    }

    /**
     * Asks the vendor for the sticker list with the flag false. Results arrive through
     * onUpdateContentList or onErrorOfList.
     */
    public void refreshContentData() {
        mContentVendor.getList("sticker", this, false);
    }

    @Override
    public void OnIabRestoreDone(boolean isPurchased) {
        // Once a purchase restore finishes, whatever its outcome, the sticker list is requested
        // again with the flag true.
        mContentVendor.getList("sticker", this, true);
    }
}
