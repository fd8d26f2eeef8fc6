/*
 * Runs one of two inventory updates against an IabManager, chosen by a task type, and reports list
 * results to one callback plus a vector of observers. A caller builds it with the manager and
 * listeners, calls setup() with the items and task type, then runs it; run() sends 6833 to a
 * single-item update of mItem and 6834 to a list update. Only the list path reports back, posting
 * success or an error bundle to the main looper.
 */
package com.teltario.lib.cv.iab;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.parse.model.ContentDataItem;

import java.util.ArrayList;
import java.util.Vector;

public class IabProcessRunnable implements Runnable {
    private IabManager mIabManager = null;
    public ContentVendor.OnVendorCallback mCallback = null;
    public Vector<ContentVendor.OnVendorCallback> mObersers = null;

    public ContentDataItem mItem = null;
    public ArrayList<ContentDataItem> mItems = null;

    /**
     * Stays -1 until setup() is called, in which case run() matches no case and does nothing.
     */
    private int mTaskType = -1;

    public IabProcessRunnable setup(ArrayList<ContentDataItem> items, int taskType) {
        this.mItems = items;
        this.mTaskType = taskType;
        return this;
    }

    public IabProcessRunnable(IabManager iabManager, ContentVendor.OnVendorCallback callback, Vector<ContentVendor.OnVendorCallback> obs) {
        this.mIabManager = iabManager;
        this.mCallback = callback;
        this.mObersers = obs;
    }

    /**
     * mItem is a public field that setup() does not set, so it must be assigned directly before a
     * 6833 task; errors here are only printed and no callback fires.
     */
    private void updateIABData() {
        if(mIabManager != null && mItem != null) {
            try {
                mIabManager.updateIABInfo(mItem);
            } catch (IabException e) {
                e.printStackTrace();
            }
        }
    }

    private void updateIABDatas() {
        if(mIabManager != null && mItems != null) {
            try {
                ArrayList<ContentDataItem> items = mIabManager.updateIABInfos(mItems);
                // updateIABInfos returns its argument, so listeners get the same list they passed
                // in, now updated in place.
                if(items != null) {
                    invokeCallback(true, mItems, null);
                }
            } catch (IabException e) {
                Bundle bd = new Bundle();
                bd.putInt("error code", 9);
                invokeCallback(false, mItems, bd);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        switch (mTaskType) {
            case 6833:
                updateIABData();
                break;
            case 6834:
                updateIABDatas();
                break;
			default:
				break;
        }
    }

    /**
     * Posting to a main-looper Handler runs the callbacks on the main thread, after run() has
     * returned.
     */
    private void invokeCallback(final boolean isSuccess, final ArrayList<ContentDataItem> items, final Bundle bd) {
        // Deliver the callbacks on the main thread
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (isSuccess) {
                    if (mCallback != null) {
                        mCallback.onUpdateContentList(items);
                    }

                    // A snapshot copy is iterated so observers can change the vector during a
                    // callback without breaking the loop.
                    for (ContentVendor.OnVendorCallback o : new ArrayList<>(mObersers)) {
                        o.onUpdateContentList(items);
                    }
                } else
				{
                    if (mCallback != null) {
                        mCallback.onErrorOfList(bd);
                    }

                    for (ContentVendor.OnVendorCallback o : new ArrayList<>(mObersers)) {
                        o.onErrorOfList(bd);
                    }
                }
            }
        });
    }
}
