package com.teltario.lib.cv.download;

import android.os.Bundle;

import com.teltario.lib.cv.parse.model.ContentSet;
import com.teltario.lib.cv.utils.LogUtils;

import java.util.ArrayList;

/**
 * This class used to pass download result or code through return. Client use
 * setError(code) to set error code, use setSuccess() to set successful result
 * and call getResult() to get this bundle data.
 */
public class DownloadResult {

    private static final String TAG = DownloadResult.class.getSimpleName();

    /**
     * One bundle is shared by all setters and returned as-is by getResult. Setter calls made after
     * getResult change what the caller already holds.
     */
    private final Bundle mResult = new Bundle();

    /**
     * Set fail code server returned when request failed.
     * 
     * @param code
     *            Server return code
     * @return An instance itself.
     */
    public DownloadResult setServerStatus(int code) {
        LogUtils.e(TAG, "Error code=" + code);
        // The server code and the error code use separate keys, so both can be present at once.
        mResult.putInt("KEY_SERVER_CODE", code);
        return this;
    }

    /**
     * Set fail code when error occurs.
     * 
     * @param code
     *            Error code
     * @return An instance itself.
     */
    public DownloadResult setError(int code) {
        LogUtils.e(TAG, "Error code=" + code);
        mResult.putInt("KEY_ERROR_CODE", code);
        return this;
    }

    /**
     * Set success result to Bundle. This function require an string result of
     * server's return.
     * 
     * @param result
     *            String result of server's return.
     * @return An instance itself.
     */
    public DownloadResult setSuccess(String result) {
        LogUtils.d(TAG, "SUCCESS");

        // Both setSuccess overloads write "KEY_SUCCESS", so the last call wins. Readers must know
        // whether the value is a String or a list.
        mResult.putString("KEY_SUCCESS", result);

        return this;
    }

    /**
     * Set success result to Bundle. This function require an list of
     * ContentSet.
     * 
     * @param result
     *            ArrayList of ContentSet.
     * @return An instance itself.
     */
    public DownloadResult setSuccess(ArrayList<ContentSet> result) {
        // A null list throws here, before anything is stored.
        for (ContentSet set : result) {
            LogUtils.d(TAG, "SUCCESS set ID:" + set.getID());
        }

        mResult.putParcelableArrayList("KEY_SUCCESS", result);

        return this;
    }

    /**
     * Get result from DownloadResult as a bundle.
     * 
     * @return Bundle generated from DownloadResult, include error code or
     *         success result.
     */
    public Bundle getResult() {
        return mResult;
    }
}
