/*
 * Two existence checks for an image. One looks in MediaStore's external images table for a row
 * whose DATA column equals the path; the other checks the file system. Both log their result under
 * TAG.
 */
package com.teltario.collage.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public class FileUtil {

    private static final String TAG = "FileUtil";

    public static boolean isFileExistInDB(Context ctx, String filePath) {
        boolean exist;

        // Exact string match on the path, so a different spelling of the same file's path finds no
        // row.
        Cursor cursor = ctx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media.DATA + " = ?", new String[]{filePath}, null);
        // A null or already closed cursor is reported as not found.
        if (cursor != null && !cursor.isClosed()) {
            exist = cursor.getCount() > 0;
            cursor.close();
        } else {
            exist = false;
        }
        Log.d(TAG, "file: " + filePath + " exist in db = " + exist);
        return exist;
    }

    public static boolean isFileExistInStorage(File file) {
        // A null file counts as not existing.
        if (file != null && file.exists()) {
            Log.d(TAG, "exist in storage");
            return true;
        } else {
            Log.d(TAG, "not exist in storage");
            return false;
        }
    }
}
