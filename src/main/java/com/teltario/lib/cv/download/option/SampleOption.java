/*
 * Downloads one sample image to its local path and reports the result, tagging failures with that
 * path. The image URL is the task ID.
 */
package com.teltario.lib.cv.download.option;

import android.os.Bundle;

import com.teltario.lib.cv.download.DownloadResult;
import com.teltario.lib.cv.download.DownloadRunnable;
import com.teltario.lib.cv.parse.model.ContentDataImage;

public class SampleOption implements DownloadRunnable.DownloadOption {

    private ContentDataImage mImage;
    private DownloadRunnable mRunnable;
    
    public SampleOption(ContentDataImage image, DownloadRunnable runnable) {
    	mImage = image;
        mRunnable = runnable;
    }

    @Override
    public String getTag() {
        return SampleOption.class.getSimpleName();
    }

    @Override
    public String getID() {
        return mImage.getUrl();
    }

    @Override
    public void runOption() {
    	Bundle bundle = mRunnable.download(mImage.getUrl(), mImage.getLocalPath());
    	// Any result without KEY_SUCCESS gets the local path under KEY_SMAPLE_DATA, so the
    	// receiver can tell which sample failed.
    	if(!bundle.containsKey("KEY_SUCCESS"))
    		bundle.putString("KEY_SMAPLE_DATA", mImage.getLocalPath());
    	// KEY_NONE results produce no callback, even though they were tagged above.
    	if(!bundle.containsKey("KEY_NONE"))
            mRunnable.callback(bundle);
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
