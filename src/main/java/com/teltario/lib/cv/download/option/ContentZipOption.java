/*
 * Downloads an item's content zip to its local zip path, unzips it and reports one bundle through
 * the runnable's callback. Test-mode codes from TestModeVerifier can force either failure: 12
 * skips the download, and 19 forces the unzip step and a failed result.
 */
package com.teltario.lib.cv.download.option;

import android.os.Bundle;
import android.text.TextUtils;

import com.teltario.lib.cv.TestModeVerifier;
import com.teltario.lib.cv.download.DownloadResult;
import com.teltario.lib.cv.download.DownloadRunnable;
import com.teltario.lib.cv.minizip.UnzipHanlder;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.cv.utils.LogUtils;

public class ContentZipOption implements DownloadRunnable.DownloadOption {

    private ContentDataItem mItem;
    private DownloadRunnable mRunnable;
    private TestModeVerifier testModeVerifier;
    private int custom_error_code;

    public ContentZipOption(ContentDataItem item, DownloadRunnable runnable) {
        mItem = item;
        mRunnable = runnable;
    }

    @Override
    public void runOption() {
        // The test code is read on each run, so a change in test mode applies from the next run
        // on.
        testModeVerifier = TestModeVerifier.getInstance();
        custom_error_code = testModeVerifier.getCustomErrorCode();
        Bundle bundle;
        String downloadUrl = mItem.getContentZip().getUrl();
        // 12: empty content url, 19: unzip failure
        if (TextUtils.isEmpty(downloadUrl) || custom_error_code == 12) {
            LogUtils.d(getTag(), "Content url is empty.");
            bundle = new DownloadResult().setError(12).getResult();
        } else {
            bundle = mRunnable.download(downloadUrl,
                    mItem.getContentZip().getLocalZipPath());
        }
        
        // Unzip runs only after a successful download, or under test code 19 even when the
        // download failed.
        if(bundle.containsKey("KEY_SUCCESS") || custom_error_code == 19) {
        	int unzip_ret = UnzipHanlder.get().unzip(mItem);
        	// A nonzero unzip return, or test code 19, drops KEY_SUCCESS and sets error 19,
        	// overwriting any download error code already in the bundle.
        	if(unzip_ret != 0 || custom_error_code == 19) {
        		LogUtils.e(getTag(), "content unzip fail, error code = " + unzip_ret);
        		bundle.remove("KEY_SUCCESS");
        		bundle.putInt("KEY_ERROR_CODE", 19);
        	}
        }

        mRunnable.callback(bundle);
    }

    @Override
    public String getTag() {
        return ContentZipOption.class.getSimpleName();
    }

    @Override
    public String getID() {
        return mItem.getID();
    }

    /**
     * The success result points at the zip path, not at the unzipped files.
     */
    @Override
    public Bundle getSuccessResult(DownloadRunnable runnable) {
        return new DownloadResult().setSuccess(mItem.getContentZip().getLocalZipPath())
                .getResult();
    }

    @Override
    public boolean isNeedEncrypto() {
        return false;
    }
}
