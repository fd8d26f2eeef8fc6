/*
 * Turns content-download failures into user-facing toasts. Each public onError* entry point logs
 * in BETA builds and then hands the result Bundle to defaultHandle, which reads an integer error
 * code and picks a message for it. Once a Bundle is given, defaultHandle handles every code and
 * returns true, so only a null Bundle falls through to the caller's own fallback. Every entry
 * point returns true, and one shared instance is created lazily through getInstance.
 */
package com.teltario.collage.cv;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.teltario.collage.R;
import com.teltario.collage.util.DebugUtils;
import com.teltario.collage.util.Utils;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.parse.model.ContentDataBanner;
import com.teltario.lib.cv.parse.model.ContentDataItem;

import java.util.ArrayList;

public class ContentDownloadErrorHelper {
    private final String TAG = "CDNErrorHelper";
    private final boolean ENABLE_RETRY = false;

    private static ContentDownloadErrorHelper sContentDownloadErrorHelper;
    private static final Object LOCK = new Object();

    private ArrayList<String> mErrorOfListTypes;
    private ArrayList<String> mErrorOfThumbnailItems;
    private ArrayList<String> mErrorOfPreviewItems;
    private ArrayList<String> mErrorOfBannerItems;
    private ArrayList<String> mErrorOfSampleItems;
    private ArrayList<String> mErrorItems;

    /**
     * Double-checked lazy creation: the unlocked read returns an existing instance without
     * locking, and the second null check under LOCK keeps two racing first callers from each
     * constructing one.
     */
    public static ContentDownloadErrorHelper getInstance() {
        if (sContentDownloadErrorHelper != null) {
            return sContentDownloadErrorHelper;
        } else {
            synchronized (LOCK) {
                if (sContentDownloadErrorHelper == null) {
                    sContentDownloadErrorHelper = new ContentDownloadErrorHelper();
                }
                return sContentDownloadErrorHelper;
            }
        }
    }

    private ContentDownloadErrorHelper() {
        mErrorOfListTypes = new ArrayList<>();
        mErrorOfThumbnailItems = new ArrayList<>();
        mErrorOfPreviewItems = new ArrayList<>();
        mErrorOfBannerItems = new ArrayList<>();
        mErrorOfSampleItems = new ArrayList<>();
        mErrorItems = new ArrayList<>();
    }

    public boolean onErrorOfList(Bundle bundle, Context context, ContentVendor cv, String type, ContentVendor.OnVendorCallback callback) {
        if (DebugUtils.isBETAApplication(context))Log.e(TAG, "[onErrorOfList] type: " + type);
        // defaultHandle returns false only for a null bundle, so the generic list-failure toast
        // appears only when no error details were supplied.
        if(!defaultHandle(bundle, context, cv, type, callback)) {
            Toast.makeText(context, context.getString(R.string.list_load_fail), Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    public boolean onErrorOfThumbnail(ContentDataItem item, Bundle bundle, Context context, ContentVendor cv, String type, ContentVendor.OnVendorCallback callback) {
        if (DebugUtils.isBETAApplication(context)) Log.e(TAG, "[onErrorOfThumbnail] item: " + item.getID());
        // Whether or not defaultHandle shows a message, the thumbnail error is reported as
        // handled.
        if(defaultHandle(bundle, context, cv, type, callback))return true;
        return true;
    }

    public boolean onErrorOfPreview(ContentDataItem item,Bundle bundle, Context context, ContentVendor cv, String type, ContentVendor.OnVendorCallback callback) {
        if (DebugUtils.isBETAApplication(context)) Log.e(TAG, "[onErrorOfPreview] item: " + item.getID());
        if(defaultHandle(bundle, context, cv, type, callback))return true;
        return true;
    }

    public boolean onErrorOfBanner(ContentDataBanner banner, Bundle bundle, Context context, ContentVendor cv, String type, ContentVendor.OnVendorCallback callback) {
        if (DebugUtils.isBETAApplication(context)) Log.e(TAG, "[onErrorOfBanner] banner: " + banner.getID());
        if(defaultHandle(bundle, context, cv, type, callback))return true;
        return true;
    }

    public boolean onErrorOfSample(ContentDataItem item, Bundle bundle, Context context, ContentVendor cv, String type, ContentVendor.OnVendorCallback callback, int index) {
        if (DebugUtils.isBETAApplication(context)) Log.e(TAG, "[onErrorOfSample] item: " + item.getID());
        if(defaultHandle(bundle, context, cv, type, callback))return true;
        return true;
    }

    public boolean onError(ContentDataItem item, Bundle bundle, Context context, ContentVendor cv, String type, ContentVendor.OnVendorCallback callback, ContentVendor.OnContentCallback contentCb) {
        // Delegates to the full overload with cancel set to false.
        return onError(item, bundle, false, context, cv, type, callback, contentCb);
    }

    public boolean onError(ContentDataItem item, Bundle bundle, boolean cancel, Context context, ContentVendor cv, String type, ContentVendor.OnVendorCallback callback, ContentVendor.OnContentCallback contentCb) {
        if (DebugUtils.isBETAApplication(context)) Log.e(TAG, "[onError] item: " + item.getID() +", cancelling: " + cancel);
        if(defaultHandle(bundle, context, cv, type, callback))return true;
        if (cancel == true) {

        }

        return true;
    }

    /**
     * Returns true whenever bundle is non-null, because every switch branch, including default,
     * ends with return true; false means no message was shown.
     */
    private boolean defaultHandle(Bundle bundle, Context context, ContentVendor cv, String type, ContentVendor.OnVendorCallback callback) {
        if (bundle != null) {
            // Bundle.getInt yields 0 when the key is absent, and 0 matches no case, so a bundle
            // without a code reaches the default branch.
            int errorCode = bundle.getInt("KEY_ERROR_CODE");
            Log.e(TAG, "[defaultHandle] errorCode: " + errorCode);
            switch (errorCode) {
                case 1:
                case 2:
                case 18:
                    // Codes 1, 2 and 18 share one message taken from a string resource referenced
                    // by its numeric id.
                    Toast.makeText(context, context.getString(2131231085), Toast.LENGTH_SHORT).show();
                    return true;
                case 6:
                case 14: {
                    // keep 1 MB in reserve before comparing with the 10 MB minimum
                    long availableSpace = Utils.getAvailableSpace() - 1048576L;
                    Log.e(TAG, "error code: " + errorCode +", availableSpaceBytes: " + availableSpace);
                    // Worked example: a raw figure of 11,534,336 leaves exactly 10,485,760 after
                    // the reserve, which is not below the limit, so the network-problem message
                    // with the code is shown; one less gives the not-enough-space toast.
                    if (availableSpace < 10 * 1024 * 1024) {
                        Log.e(TAG,"No enough space for CDN download!");
                        Toast.makeText(context, context.getString(R.string.msg_no_enough_space), Toast.LENGTH_SHORT).show();
                    } else {
                        String message = "Error: " + errorCode + ", " + context.getString(R.string.prob_cd_net_msg);
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                }
                // Sits after the braced block so both space outcomes end here as handled.
                return true;
                case 7:
                case 8:
                    // Codes 7 and 8 count as handled without any toast.
                    return true;
                case 10:
                case 11:
                    // Codes 10 and 11 share a message from a string resource referenced by its
                    // numeric id.
                    Toast.makeText(context, context.getString(2131231083), Toast.LENGTH_SHORT).show();
                    return true;
                case 21:
                    Toast.makeText(context, context.getString(2131230968), Toast.LENGTH_SHORT).show();
                    return true;
                case 22:
                    Toast.makeText(context, context.getString(R.string.list_load_fail), Toast.LENGTH_SHORT).show();
                    return true;
                default:
                    // Unrecognised codes are split by connectivity: offline shows the network
                    // message alone, online shows the code followed by the generic content
                    // message.
                    if (!Utils.checkNetworkConnected(context)) {
                        Toast.makeText(context, context.getString(R.string.prob_cd_net_msg), Toast.LENGTH_SHORT).show();
                    } else {
                        String message = "Error: " + errorCode + ", " + context.getString(R.string.prob_cd_msg);
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                return true;
            }
        }

        return false;
    }

}
