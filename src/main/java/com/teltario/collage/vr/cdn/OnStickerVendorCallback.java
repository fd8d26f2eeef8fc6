/*
 * Adapts the content vendor's two callback interfaces into three sticker hooks for subclasses: a
 * new sticker list, a single updated sticker, and an error bundle. Download progress, index
 * completion, thumbnail, preview, banner and sample updates are ignored. Every error callback,
 * whatever item it concerns, forwards only its bundle to onError(Bundle).
 */
package com.teltario.collage.vr.cdn;

import android.os.Bundle;

import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.parse.model.ContentDataBanner;
import com.teltario.lib.cv.parse.model.ContentDataItem;

import java.util.ArrayList;

public abstract class OnStickerVendorCallback
        implements ContentVendor.OnContentCallback, ContentVendor.OnVendorCallback{

    @Override
    public void onDownloadProgress(ContentDataItem item, int percentage){}

    @Override
    public void onUpdateContent(ContentDataItem item) {
        onUpdateSticker(item);
    }

    @Override
    public void onError(ContentDataItem item, Bundle errorBundle) {
        onError(errorBundle);
    }

    @Override
    public void onUpdateIndexFinish(){}

    @Override
    public void onUpdateContentList(Bundle bundle) {
        // The list is read under "KEY_ITEMS_DATA"; if the bundle holds no such key, subclasses
        // receive null.
        ArrayList<ContentDataItem> stickers = bundle.getParcelableArrayList("KEY_ITEMS_DATA");
        onUpdateStickerList(stickers);
    }

    @Override
    public void onUpdateThumbnail(ContentDataItem contentDataItem) {}

    @Override
    public void onUpdatePreview(ContentDataItem contentDataItem) {}

    @Override
    public void onUpdateBanner(ContentDataBanner contentDataBanner) {}

    @Override
    public void onUpdateSample(ContentDataItem contentDataItem, int i) {}

    /**
     * The list, thumbnail, preview, banner and sample errors all drop their item argument and pass
     * just the bundle on.
     */
    @Override
    public void onErrorOfList(Bundle bundle) {
        onError(bundle);
    }

    @Override
    public void onErrorOfThumbnail(ContentDataItem contentDataItem, Bundle bundle) {
        onError(bundle);
    }

    @Override
    public void onErrorOfPreview(ContentDataItem contentDataItem, Bundle bundle) {
        onError(bundle);
    }

    @Override
    public void onErrorOfBanner(ContentDataBanner contentDataBanner, Bundle bundle) {
        onError(bundle);
    }

    @Override
    public void onErrorOfSample(ContentDataItem contentDataItem, Bundle bundle, int i) {
        onError(bundle);
    }

    public abstract void onUpdateStickerList(ArrayList<ContentDataItem> contentDatas);

    public abstract void onUpdateSticker(ContentDataItem contentData);

    public abstract void onError(Bundle bundle);
}
