/*
 * Downloads the index file to the given save path and passes the runnable's result straight to its
 * callback, with no checks or rewriting. Unlike the image options, it reports needing encryption.
 */
package com.teltario.lib.cv.download.option;

import android.os.Bundle;

import com.teltario.lib.cv.download.DownloadResult;
import com.teltario.lib.cv.download.DownloadRunnable;
import com.teltario.lib.cv.utils.LogUtils;

public class IndexOption implements DownloadRunnable.DownloadOption {

    private static final String TAG = IndexOption.class.getSimpleName();

    private DownloadRunnable mRunnable;
    private String mSavePath;
    private String mUrl;

    public IndexOption(String url, String savePath, DownloadRunnable runnable) {
        mUrl = url;
        mSavePath = savePath;
        mRunnable = runnable;
    }

    @Override
    public void runOption() {
    	Bundle bundle = mRunnable.download(mUrl, mSavePath);
        mRunnable.callback(bundle);
    }

    @Override
    public String getTag() {
        return IndexOption.class.getSimpleName();
    }

    @Override
    public String getID() {
    	// A fixed ID, so every index task shares the same identity whatever its URL.
    	return "index";
    }
    
    @Override
    public Bundle getSuccessResult(DownloadRunnable runnable) {
        // Without a runnable there is no content info to read, so an empty result is returned;
        // otherwise the success value is the runnable's content info rather than the saved path.
        if (null == runnable) {
            LogUtils.e(TAG, "Download runnable is null. Can't get content info.");
            return new DownloadResult().getResult();
        } else
            return new DownloadResult().setSuccess(runnable.getContentInfo()).getResult();
    }

    @Override
    public boolean isNeedEncrypto() {
        return true;
    }
}
