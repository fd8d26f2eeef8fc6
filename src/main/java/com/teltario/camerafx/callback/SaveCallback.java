/*
 * Save outcome listener: success with URI and path, error code, or cancel.
 */
package com.teltario.camerafx.callback;

import android.net.Uri;

public interface SaveCallback {
    void onSaveSuccess(Uri mUri, String strPath);
    void onSaveFail(int error, String msg);
    void onSaveCancel();
}
