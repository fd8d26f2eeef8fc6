/*
 * Runs content-zip extraction and reports outcomes on the main thread. get() lazily creates one
 * instance bound to the main looper. UnzipRunnable calls extractContentZip on its own thread and
 * posts the result back here. In handleMessage, what 0 passes the updated item to the callback,
 * what 1 removes the partial extract folder and reports an error, and what -1 (sent by release)
 * clears mUnzipItems. unzip() is the blocking path: it extracts, deletes the zip and returns the
 * minizip result code itself. mUnzipItems gets items only from unzip(), and both unzip() and the
 * result messages remove them.
 */
package com.teltario.lib.cv.minizip;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.cv.utils.CVUtils;
import com.teltario.lib.cv.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * The handler for minizip.
 */

public class UnzipHanlder extends Handler{

    final static String TAG = UnzipHanlder.class.getSimpleName();
    private final MinizipWrapper mMinizip = new MinizipWrapper();
    /**
     * UnzipRunnable reads this field directly to post results, so get() must have run before any
     * runnable finishes. It is assigned only inside the synchronized get().
     */
    volatile static UnzipHanlder mHandler;

    private UnzipHanlder(Looper looper) {
        super(looper);
    }

    public static synchronized UnzipHanlder get() {
        if(mHandler == null) {
            // Binding to the main looper makes handleMessage, and so every callback, run on the UI
            // thread whichever thread sent the message.
            mHandler = new UnzipHanlder(Looper.getMainLooper());
        }
        return mHandler;
    }

    private ArrayList<ContentDataItem> mUnzipItems = new ArrayList<>();

    @Override
    public void handleMessage(Message msg) {
        // Result messages (what 0 or 1) carry the callback in obj and are ignored without one. The
        // clear message (what -1) has no obj, so its code alone lets it through.
        if(msg != null && (msg.obj != null || msg.what == -1)) {
            Bundle result = msg.getData();
            // UnzipRunnable packs the item under this same key. For the -1 message the bundle is
            // empty and item is null, but that case never reads it.
            ContentDataItem item = result.getParcelable("key content item");

            switch (msg.what) {
                case 0:
                    ((ContentVendor.OnContentCallback) msg.obj).onUpdateContent(item);
                    mUnzipItems.remove(item);
                    break;
                case 1:
                    // The partly extracted folder is deleted before onError runs, so a failed item
                    // leaves no partial output behind.
                    CVUtils.removeFolder(item.getContentZip().getExtractFolder());
                    // The error text is looked up from msg.what and added to the same bundle that
                    // onError receives, under the key Fail.
                    result.putString("Fail", MinizipWrapper.getErrorMessageById(msg.what));
                    ((ContentVendor.OnContentCallback) msg.obj).onError(item, result);
                    mUnzipItems.remove(item);
                    break;
                case -1:// break all items
                    mUnzipItems.clear();
                    break;
            }
        }
        super.handleMessage(msg);
    }

    /**
     * Extract content with zip and it's detail information.
     * @param item unzip parameter.
     * @return the result code from minizip.
     */
    public int unzip(ContentDataItem item) {
        mUnzipItems.add(item);

        LogUtils.d(TAG, "unzip item id="+item.getID());
        // Runs on the calling thread and blocks until extraction ends. The zip is deleted
        // afterwards whatever the result code.
        int result = extractContentZip(item);
        LogUtils.i(TAG, "Extract content zip result code:"+result);

        removeContentZip(item);
        mUnzipItems.remove(item);
        return result;
    }


    /**
     * Extract the content zip to its extract folder.
     * @param item unzip parameter.
     * @return the result code from minizip.
     */
    public synchronized int extractContentZip(ContentDataItem item) {
        // Synchronized on the singleton, so extractions from unzip() and from any runnables run
        // one at a time. The item ID is passed to the extractor along with the two paths.
        String zipPath = item.getContentZip().getLocalZipPath();
        String dirname = item.getContentZip().getExtractFolder();
        LogUtils.d(TAG, "Extract zip path="+zipPath+" | direcion="+dirname);
        File dirFile = new File(dirname);
        // The target folder, with any missing parents, is created before the extractor writes into
        // it.
        if(!dirFile.exists()){
            dirFile.mkdirs();
        }
        return mMinizip.extractZip(zipPath, dirname, item.getID());
    }

    /**
     * Remove content zip after unzipping its content.
     * @param item unzip parameter.
     */
    final void removeContentZip(ContentDataItem item) {
        // Package-private so UnzipRunnable can delete the zip after posting its result. A zip that
        // is already gone is ignored.
        String zipPath = item.getContentZip().getLocalZipPath();
        LogUtils.d(TAG, "Remove zip path="+zipPath);
        File zipFile = new File(zipPath);
        if(zipFile.exists()) {
            zipFile.delete();
        }
    }

    public void release() {
        Message msg = new Message();
        msg.what = -1;
        // Sends through the static instance, not this one. The clear happens later on the main
        // thread, not by the time this returns.
        mHandler.sendMessage(msg);
    }
}
