/*
 * Extracts one item's zip on the thread that runs it, by calling UnzipHanlder.extractContentZip.
 * It posts the outcome to the main-thread handler as what 0 for result code 0 and what 1 for
 * anything else, then deletes the zip. All three fields must be set before run().
 */
package com.teltario.lib.cv.minizip;

import android.os.Bundle;
import android.os.Message;

import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.cv.utils.LogUtils;

class UnzipRunnable implements Runnable {

    UnzipHanlder unzipHanlder;
    ContentVendor.OnContentCallback callback;
    ContentDataItem item;

    @Override
    public void run(){
        LogUtils.d(UnzipHanlder.TAG, "unzip item id="+item.getID());
        int result = unzipHanlder.extractContentZip(item);
        LogUtils.i(UnzipHanlder.TAG, "Extract content zip result code:"+result);
        Bundle b = new Bundle();
        b.putParcelable("key content item", item);
        Message msg = new Message();
        if(result == 0)
            msg.what = 0;
        else
            msg.what = 1;

        msg.obj = callback;
        msg.setData(b);
        // Goes through the static handler, so UnzipHanlder.get() must have been called first.
        UnzipHanlder.mHandler.sendMessage(msg);
        unzipHanlder.removeContentZip(item);
    }
}
