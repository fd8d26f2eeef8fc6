/*
 * Adapts content-vendor callbacks for this package: a delivered item list is filtered down to
 * wallpaper items and handed on, and thumbnail results plus list and thumbnail errors are
 * forwarded to the one listener given to the constructor. Preview, banner, sample and
 * index-finished events are ignored.
 */
package com.teltario.collage.template;

import android.os.Bundle;
import android.text.TextUtils;

import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.parse.model.ContentDataBanner;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class ThemeDiyCallback implements ContentVendor.OnVendorCallback {
    @Override
    public void onUpdateIndexFinish() {

    }

    @Override
    public void onUpdateContentList(Bundle bundle) {
        // The list is filtered in place, so the object read from the bundle is the one forwarded.
        ArrayList<ContentDataItem> itemlist = bundle.getParcelableArrayList("KEY_ITEMS_DATA");
        // Keep only the items whose topic is "wallpaper"
        for (int i=0; i<itemlist.size(); i++) {
            JsonObject json = itemlist.get(i).getJSON();
            JsonElement topic = json.get("topic");
            if (topic == null || topic.isJsonNull()) {
                // After a removal the next item shifts into slot i, so stepping i back makes the
                // loop check that slot again; for example, removing index 2 of 5 moves the old
                // index 3 to 2, which is visited next.
                itemlist.remove(i);
                i--;
            } else {
                String valueTopic = topic.getAsString();
                // The match ignores case, so "Wallpaper" or "WALLPAPER" is kept, while an empty
                // topic is dropped.
                if (TextUtils.isEmpty(valueTopic) || !valueTopic.equalsIgnoreCase("wallpaper")) {
                    itemlist.remove(i);
                    i--;
                }
            }
        }
        // With a null listener the filtered list is simply discarded, as are all forwarded events
        // below.
        if (mThemeDiyCallbackListener != null) {
            mThemeDiyCallbackListener.onListSuccess(itemlist);
        }
    }

    @Override
    public void onUpdateThumbnail(ContentDataItem contentDataItem) {
        if (mThemeDiyCallbackListener != null) {
            mThemeDiyCallbackListener.onThumbnailSuccess(contentDataItem);
        }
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

    @Override
    public void onErrorOfList(Bundle bundle) {
        if (mThemeDiyCallbackListener != null) {
            mThemeDiyCallbackListener.onListFail(bundle);
        }
    }

    @Override
    public void onErrorOfThumbnail(ContentDataItem contentDataItem, Bundle bundle) {
        if (mThemeDiyCallbackListener != null) {
            mThemeDiyCallbackListener.onThumbnailFail(contentDataItem, bundle);
        }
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

    public interface ThemeDiyCallbackListener {
        void onListSuccess(ArrayList<ContentDataItem> list);
        void onListFail(Bundle bundle);
        void onThumbnailSuccess(ContentDataItem contentDataItem);
        void onThumbnailFail(ContentDataItem contentDataItem, Bundle bundle);
    }

    /**
     * Assigned only in the constructor; there is no setter, so the receiver is fixed for this
     * callback's lifetime.
     */
    private ThemeDiyCallbackListener mThemeDiyCallbackListener;

    public ThemeDiyCallback(ThemeDiyCallbackListener listener) {
        mThemeDiyCallbackListener = listener;
    }

}
