/*
 * Stand-in for the phone's media scanner, which Robolectric leaves silent: each scanned file is put
 * into the phone's media store (when the launcher's MediaStoreProvider is there) and reported back at
 * once with its content Uri, else with its file Uri. Used by the launcher and by the tests.
 */
package com.teltario.phone;

import android.content.ContentProviderClient;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        if (paths == null) {
            return;
        }
        for (String path : paths) {
            Uri uri = Uri.fromFile(new File(path));
            ContentProviderClient store = context.getContentResolver().acquireContentProviderClient("media");
            if (store != null) {
                if (store.getLocalContentProvider() instanceof MediaStoreProvider) {
                    uri = MediaStoreProvider.add(context, new File(path), new File(path).lastModified());
                }
                store.close();
            }
            if (callback != null) {
                callback.onScanCompleted(path, uri);
            }
        }
    }
}
