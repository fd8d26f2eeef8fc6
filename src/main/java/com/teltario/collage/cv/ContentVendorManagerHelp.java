/*
 * Fans out thumbnail updates to callbacks grouped by content type. Callbacks are registered and
 * unregistered per type string in a map of vectors guarded by mListenerLock, and callbackThumbnail
 * looks up the list for the item's type, copies it under the lock and invokes onUpdateThumbnail on
 * each copied callback outside the lock. getInstance lazily creates one shared object, though the
 * public constructor also allows separate ones.
 */
package com.teltario.collage.cv;

import android.text.TextUtils;
import android.util.Log;

import com.teltario.lib.cv.ContentVendor.OnVendorCallback;
import com.teltario.lib.cv.parse.model.ContentDataItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class ContentVendorManagerHelp {
    private final String TAG = "CVManagerHelp";
    /**
     * Maps a type string to its callbacks; unregisterVendorListner removes an entry once its list
     * empties.
     */
    private Map<String, Vector<OnVendorCallback>> mTypeCallbackMap;
    private static ContentVendorManagerHelp mContentVendorManagerHelp;
    private Object mListenerLock ;

    public ContentVendorManagerHelp() {
        super();
        mTypeCallbackMap = new HashMap<String, Vector<OnVendorCallback>>();
        mListenerLock = new Object();
    }

    public static ContentVendorManagerHelp getInstance() {
        if (mContentVendorManagerHelp == null)
            mContentVendorManagerHelp = new ContentVendorManagerHelp();
        return mContentVendorManagerHelp;
    }

    public synchronized void registerVendorListner(String type, OnVendorCallback callback) {
        Log.d(TAG, "register vendor listner for " + type);

        synchronized (mListenerLock) {
            Vector<OnVendorCallback> typeCallbacks = mTypeCallbackMap.get(type);
            // The list for a new type is created before the callback is checked, so a null or
            // duplicate callback for an unseen type still leaves an empty list behind.
            if (typeCallbacks == null) {
                typeCallbacks = new Vector<OnVendorCallback>();
                mTypeCallbackMap.put(type, typeCallbacks);
            }
            // indexOf compares with equals, so a callback already present is rejected rather than
            // added twice.
            if (callback != null && typeCallbacks.indexOf(callback) == -1) {
                typeCallbacks.add(callback);
            } else {
                Log.e(TAG, "Register callback fail.");
            }
        }
    }

    public synchronized void unregisterVendorListner(String type, OnVendorCallback callback) {
        Log.d(TAG, "unregister vendor listner for " + type);

        synchronized (mListenerLock) {
            Vector<OnVendorCallback> typeCallbacks = mTypeCallbackMap.get(type);
            if (typeCallbacks == null) {
                Log.e(TAG, "Unregister callback fail.");
            } else {
                int callbackIndex = typeCallbacks.indexOf(callback);
                if (callbackIndex == -1) {
                    Log.e(TAG, "Unregister callback fail with not found.");
                } else {
                    typeCallbacks.remove(callbackIndex);
                    // Dropping empty lists means callbackThumbnail finds no entry for a type
                    // without listeners.
                    if (typeCallbacks.isEmpty()) {
                        mTypeCallbackMap.remove(type);
                    }
                }
            }
        }
    }

    public void callbackThumbnail(ContentDataItem item) {
        Log.d(TAG, "Callback update thumb. " + item.getID());
        String itemType = item.getType();

        // Items without a type cannot be matched to any registration, so nothing is notified.
        if (TextUtils.isEmpty(itemType)) {
            Log.e(TAG, "Miss the type of item.");
            return;
        }

        Vector<OnVendorCallback> registered;
        Vector<OnVendorCallback> typeCallbacks = null;
        synchronized (mListenerLock) {
            registered = mTypeCallbackMap.get(itemType);
            if (registered != null) {
                // Copying under the lock lets callbacks run without holding it and lets them
                // register or unregister during the loop without disturbing this iteration.
                typeCallbacks = new Vector<OnVendorCallback>(registered);
            }
        }

        if (typeCallbacks != null && !typeCallbacks.isEmpty()) {
            Iterator<OnVendorCallback> iterator = typeCallbacks.iterator();
            while (iterator.hasNext()) {
                OnVendorCallback onVendorCallback = iterator.next();
                if (onVendorCallback != null) {
                    onVendorCallback.onUpdateThumbnail(item);
                } else {
                    // A null entry is removed from the copy and, under the lock, from the
                    // registered list itself.
                    iterator.remove();
                    synchronized (mListenerLock) {
                        registered.remove(null);
                    }
                }
            }
        } else {
            Log.e(TAG, "callbackThumbnail no other callback");

        }


    }
}
