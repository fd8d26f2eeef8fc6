/*
 * Downloads a banner image from its sample URL to its local path and reports one result through
 * the runnable's callback. The sample URL doubles as the task ID, and isNeedEncrypto returns
 * false.
 */
package com.teltario.lib.cv.download.option;

import android.os.Bundle;

import com.teltario.lib.cv.download.DownloadResult;
import com.teltario.lib.cv.download.DownloadRunnable;
import com.teltario.lib.cv.parse.model.ContentDataBanner;

public class BannerOption implements DownloadRunnable.DownloadOption {
    
    private ContentDataBanner mBanner;
    private DownloadRunnable mRunnable;
    
    public BannerOption(ContentDataBanner banner, DownloadRunnable runnable) {
        mBanner = banner;
        mRunnable = runnable;
    }

    @Override
    public void runOption() {
        Bundle bundle = mRunnable.download(mBanner.getSampleUrl(), mBanner.getLocalPath());
        // A KEY_NONE result is turned into a success for the local path, so the banner callback
        // never receives KEY_NONE; other results pass through unchanged.
        if(bundle.containsKey("KEY_NONE"))
            bundle = new DownloadResult().setSuccess(mBanner.getLocalPath()).getResult();
        mRunnable.callback(bundle);
    }

    @Override
    public String getTag() {
        return BannerOption.class.getSimpleName();
    }
    
    @Override
    public String getID() {
        return mBanner.getSampleUrl();
    }

    @Override
    public Bundle getSuccessResult(DownloadRunnable runnable) {
        return new DownloadResult().setSuccess(mBanner.getLocalPath()).getResult();
    }

    @Override
    public boolean isNeedEncrypto() {
        return false;
    }

}
