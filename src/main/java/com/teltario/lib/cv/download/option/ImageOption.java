/*
 * Downloads one image from its URL to its local path and forwards the result, with the enable flag
 * chosen by the caller, to the runnable's two-argument callback. The image URL serves as the task
 * ID.
 */
package com.teltario.lib.cv.download.option;

import android.os.Bundle;

import com.teltario.lib.cv.download.DownloadResult;
import com.teltario.lib.cv.download.DownloadRunnable;
import com.teltario.lib.cv.parse.model.ContentDataImage;

public class ImageOption implements DownloadRunnable.DownloadOption {

    private ContentDataImage mImage;
    private DownloadRunnable mRunnable;
    private boolean mEnableDownloadCallback;
    
    public ImageOption(ContentDataImage image, DownloadRunnable runnable, boolean enableDownloadCallback) {
        mImage = image;
        mRunnable = runnable;
        mEnableDownloadCallback = enableDownloadCallback;
    }

    @Override
    public void runOption() {
        Bundle bundle = mRunnable.download(mImage.getUrl(), mImage.getLocalPath());
        // KEY_NONE results are dropped, so no callback runs for them; unlike BannerOption, they
        // are not turned into a success.
        if(!bundle.containsKey("KEY_NONE"))
            mRunnable.callback(bundle, mEnableDownloadCallback);
    }

    @Override
    public String getTag() {
        return ImageOption.class.getSimpleName();
    }

    @Override
    public String getID() {
        return mImage.getUrl();
    }
    
    @Override
    public Bundle getSuccessResult(DownloadRunnable runnable) {
        return new DownloadResult().setSuccess(mImage.getLocalPath()).getResult();
    }

    @Override
    public boolean isNeedEncrypto() {
        return false;
    }
}
