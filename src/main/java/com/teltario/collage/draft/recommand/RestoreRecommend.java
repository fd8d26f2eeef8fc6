/*
 * Rebuilds a saved draft from a map of string values into a Bundle and then reopens it. The
 * constructor does all the work: restoreDraft fills the Bundle and sets mId and mFromActivity,
 * then finishRestore chooses a path from mFromActivity. For 0 it starts CollageActivity right
 * away. For any other value it reports a first onLoadFinish(false, null, -1), asks the content
 * vendor for the "Magazine" list, and gives the final result from onUpdateContentList or
 * onErrorOfList. The Bundle is kept in a static field that every instance and any other caller of
 * setRestoreBundle share and overwrite.
 */
package com.teltario.collage.draft.recommand;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.teltario.collage.app.CollageActivity;
import com.teltario.collage.cv.ContentVendorHelper;
import com.teltario.collage.draft.model.Interfaces;
import com.teltario.collage.draft.model.RestoreDraft;
import com.teltario.collage.template.MagazineContainer;
import com.teltario.collage.util.Utils;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.parse.model.ContentDataBanner;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Of the vendor callbacks, only the two list callbacks do anything; thumbnail, preview, banner and
 * sample events are ignored.
 */
public class RestoreRecommend implements ContentVendor.OnVendorCallback {
    /**
     * Target id parsed from EXTRA_TARGET_ID; onUpdateContentList keeps the list item whose JSON
     * "id" equals it. It stays 0 when the key is absent.
     */
    private int mId;
    /**
     * One Bundle for the whole process: a later restore replaces the Bundle of an earlier one.
     */
    private static Bundle sRestoreBundle;
    private Context mContext;
    private ContentVendor mContentVendor;
    private Interfaces.ContentVendorCallBack mCallBack;
    private int mDb;
    private int mImageCount;
    private String mDraftTitle;
    /**
     * Parsed from the "activity" entry; 0 selects the direct CollageActivity start in
     * finishRestore.
     */
    private int mFromActivity;

    public RestoreRecommend(Context context, Interfaces.ContentVendorCallBack callBak, HashMap<String, Object> keys, int db, int imageCount, String title) {
        mContext = context;
        mCallBack = callBak;
        mDb = db;
        mImageCount = imageCount;
        mDraftTitle = title;
        // restoreDraft must run first, because it sets mFromActivity and mId, which finishRestore
        // and the list callback read.
        sRestoreBundle = restoreDraft(keys);
        finishRestore(sRestoreBundle);
    }

    public static void setRestoreBundle(Bundle bundle) {
        sRestoreBundle = bundle;
    }

    public static Bundle getRestoreBundle(){
        return sRestoreBundle;
    }

    /**
     * Each restore call copies one named entry from keys into the RestoreDraft, together with the
     * number that RestoreDraft takes for that key; the Bundle is read back at the end.
     */
    private Bundle restoreDraft(HashMap<String, java.lang.Object> keys) {
        RestoreDraft mDraft = new RestoreDraft(keys);
        mDraft.restore("DRAFT_CATEGORY", 1);
        mDraft.restore("returnid", 7);
        mDraft.restore("originalreturnid", 5);
        mDraft.restore("tapimageindex", 1);
        mDraft.restore("template_visible", 3);
        mDraft.restore("INTENT_TEMPLATE_INDEX", 1);
        mDraft.restore("USED_FX_LIST_KEY", 5);
        mDraft.restore("template_id", 1);
        mDraft.restore("ratio_type", 1);
        mDraft.restore("color_id", 1);
        mDraft.restore("corner", 1);
        mDraft.restore("grid", 1);
        mDraft.restore("corner_visible", 3);
        mDraft.restore("prev_container_width", 1);
        mDraft.restore("prev_container_height", 1);
        mDraft.restore("PREV_ORDERLIST_KEY", 8);
        mDraft.restore("image_layout", 9);
        // Per-image entries take the image index as a suffix, so mImageCount 2 restores
        // SAVE_SCALE0, SAVE_SCALE1, FILTER_TYPE0 and FILTER_TYPE1.
        for (int i = 0; i < mImageCount; i++)
        {
            mDraft.restore("SAVE_SCALE" + String.valueOf(i), 2);
            mDraft.restore("FILTER_TYPE" + String.valueOf(i), 1);
        }
        mDraft.restore("MaxLimit", 1);
        mDraft.restore("EXTRA_FX", 4);
        mDraft.restore("ISFXANDONBACKPRESSED", 3);
        mDraft.restore("EXTRA_PHOTO_BEFORE_FX", 4);
        mDraft.restore("EXTRA_TARGET_ID", 1);
        // Values in keys are strings, so the id is parsed to an int before it is kept for the
        // magazine match.
        if(keys.get("EXTRA_TARGET_ID") != null)
                    mId = Integer.valueOf((String)keys.get("EXTRA_TARGET_ID"));
        mDraft.restore("prev_container_width", 1);

        //if recommand Image
        if(keys.get("EXTRA_RESTORE_REAL_IMAGE_ID") != null) {
            int extrnalIdCount = Integer.valueOf((String)keys.get("EXTRA_RESTORE_REAL_IMAGE_ID"));
            mDraft.restore("EXTRA_RESTORE_REAL_IMAGE_ID", 1);
            if(extrnalIdCount > 0) {
                for(int i = 0, offset = 0; i < extrnalIdCount; i++) {
                    mDraft.restore("EXTRA_RESTORE_REAL_IMAGE_ID" +  String.valueOf(offset), 4);
                    offset++;
                }
            }
        }

        mDraft.restore("filter", 3);
        mFromActivity = Integer.valueOf((String)keys.get("activity"));
        mDraft.restore("activity", 1);
        Bundle bundle = mDraft.getBundle();
        // These two entries are added after all restored entries, so they replace any restored
        // values under the same names.
        bundle.putString("title", mDraftTitle);
        bundle.putBoolean("FROM_DRAFT_BUNDLE", true);
        return bundle;
    }

    public void finishRestore(Bundle bundle) {
        Log.d("RestoreRecommend", "finishRestore, " + mFromActivity);
        Intent intent = new Intent();
        // The Bundle is not put into the intent. Only the "recommend" marker and the draft id
        // travel with it, so the Bundle must be in the static field before the activity starts.
        if(mFromActivity == 0) {
            intent.setClass(mContext, CollageActivity.class);
            intent.putExtra("draft", 1);
            setRestoreBundle(bundle);
            intent.putExtra("draft_bundle", "recommend");
            intent.putExtra("draft_id", mDb);
            mContext.startActivity(intent);
        }
        else {
            // This first callback signals that loading has begun, with no Bundle yet; the call
            // with true comes later from a list callback.
            mCallBack.onLoadFinish(false, null, -1);
            setRestoreBundle(bundle);
            mContentVendor = ContentVendorHelper.getInstance(mContext, null);
            // Registers this object for the asynchronous list result and passes whether the device
            // currently has a network.
            mContentVendor.getList("Magazine", this, Utils.hasNetwork(mContext));
        }
    }

    @Override
    public void onUpdateIndexFinish() {
    }

    @Override
    public void onUpdateContentList(Bundle result) {
        ArrayList<ContentDataItem> items = result.getParcelableArrayList("KEY_ITEMS_DATA");
        // With no item list, only a toast is shown; the container and the callback are left
        // untouched.
        if(items == null) {
            Toast.makeText(mContext, "load magazine fail", Toast.LENGTH_SHORT).show();
            return;
        }
        // Holds at most one item: the labelled break stops at the first match. It stays empty when
        // no id matches.
        ArrayList<ContentDataItem> searchMagazineItem = new ArrayList<>();
        if(items != null) {
            inin:
            for (int count = 0; count < items.size(); count++) {
                if(items.get(count) != null) {
                    JsonObject object = items.get(count).getJSON();
                    if(object != null) {
                        JsonElement element = object.get("id");
                        if(element != null) {
                            if(element.getAsInt() == mId) {
                                searchMagazineItem.add(items.get(count));
                                break inin;
                            }
                        }
                    }
                }
            }
        }
        // Replaces the container's magazine list with this result, even when the result is empty.
        // The restore then completes with the static Bundle and the draft id.
        MagazineContainer.getInstance().setAllCdnMagazines(searchMagazineItem);
        mCallBack.onLoadFinish(true, sRestoreBundle, mDb);
    }

    @Override
    public void onUpdateThumbnail(ContentDataItem contentDataItem) {

    }

    @Override
    public void onUpdatePreview(ContentDataItem contentDataItem) {

    }

    @Override
    public void onUpdateBanner(ContentDataBanner contentDataBanner) {

    }

    @Override
    public void onUpdateSample(ContentDataItem contentDataItem, int i) {

    }

    /**
     * A list error restores with no magazine, as a list without a match does.
     */
    @Override
    public void onErrorOfList(Bundle bundle) {
        Toast.makeText(mContext, "load magazine fail", Toast.LENGTH_SHORT).show();
        // Clears any magazines left in the container from before, so the restored draft sees an
        // empty list.
        MagazineContainer.getInstance().setAllCdnMagazines(new ArrayList<ContentDataItem>());
        mCallBack.onLoadFinish(true, sRestoreBundle, mDb);
    }

    @Override
    public void onErrorOfThumbnail(ContentDataItem contentDataItem, Bundle bundle) {

    }

    @Override
    public void onErrorOfPreview(ContentDataItem contentDataItem, Bundle bundle) {

    }

    @Override
    public void onErrorOfBanner(ContentDataBanner contentDataBanner, Bundle bundle) {

    }

    @Override
    public void onErrorOfSample(ContentDataItem contentDataItem, Bundle bundle, int i) {

    }
}
