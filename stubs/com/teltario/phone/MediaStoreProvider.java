/*
 * Stand-in for the phone's media store (authority "media"), which Robolectric does not have: a plain
 * ContentProvider over one SQLite table of images with the usual MediaStore columns. The launcher (and
 * a test) puts image files into it, so that the app's own picker lists them as it would on a phone,
 * and it opens the file of each row it lists (content://media/external/images/media/N).
 */
package com.teltario.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import org.robolectric.Robolectric;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    /** Registers the provider for the authority "media" (Robolectric forgets it after each test). */
    public static void install() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** Puts an image file into the phone's media store, taken at the given time; returns its row. */
    public static Uri add(Context context, File file, long taken) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), o);
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DATA, file.getPath());
        v.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        v.put(MediaStore.Images.Media.MIME_TYPE, o.outMimeType);
        v.put(MediaStore.Images.Media.SIZE, file.length());
        v.put(MediaStore.Images.Media.WIDTH, o.outWidth);
        v.put(MediaStore.Images.Media.HEIGHT, o.outHeight);
        v.put(MediaStore.Images.Media.DATE_TAKEN, taken);
        v.put(MediaStore.Images.Media.DATE_ADDED, taken / 1000);
        v.put(MediaStore.Images.Media.DATE_MODIFIED, taken / 1000);
        v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        v.put(MediaStore.Images.Media.BUCKET_ID, file.getParentFile().getPath().toLowerCase().hashCode());
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " title TEXT, mime_type TEXT, _size INTEGER, width INTEGER, height INTEGER, datetaken INTEGER,"
                + " date_added INTEGER, date_modified INTEGER, bucket_id TEXT, bucket_display_name TEXT,"
                + " orientation INTEGER DEFAULT 0, latitude REAL, longitude REAL, description TEXT,"
                + " media_type INTEGER DEFAULT 1, duration INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String where = selection;
        if (isItem(uri)) {
            where = "_id=?" + (selection != null ? " AND (" + selection + ")" : "");
            args = withId(uri, args);
        }
        Cursor c = db.query("images", projection, where, args, null, null, sort);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (values.containsKey("_data") && values.get("mime_type") == null) {
            values.put("mime_type", java.net.URLConnection.guessContentTypeFromName(values.getAsString("_data")));
        }
        long id = db.insert("images", "_data", values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return isItem(uri) ? db.delete("images", "_id=?", withId(uri, null)) : db.delete("images", selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return isItem(uri) ? db.update("images", values, "_id=?", withId(uri, null))
                : db.update("images", values, selection, args);
    }

    /** The image file of a row (content://media/external/images/media/N), opened as a phone's store opens it. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = null;
        if (isItem(uri)) {
            try (Cursor c = db.query("images", new String[] {"_data"}, "_id=?", withId(uri, null), null, null, null)) {
                path = c.moveToFirst() ? c.getString(0) : null;
            }
        }
        if (path == null && isItem(uri) && mode.contains("w")) {
            // A new row (a camera's output) gets its file in the shared Pictures folder.
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    "IMG_" + ContentUris.parseId(uri) + ".jpg");
            file.getParentFile().mkdirs();
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.DATA, file.getPath());
            v.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
            v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            v.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
            update(uri, v, null, null);
            path = file.getPath();
        }
        if (path == null) {
            throw new FileNotFoundException("no media " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return isItem(uri) ? "image/jpeg" : "vnd.android.cursor.dir/image";
    }

    /** The row's id as the first parameter, before the caller's. */
    private static String[] withId(Uri uri, String[] args) {
        String[] all = new String[1 + (args != null ? args.length : 0)];
        all[0] = String.valueOf(ContentUris.parseId(uri));
        if (args != null) {
            System.arraycopy(args, 0, all, 1, args.length);
        }
        return all;
    }

    private static boolean isItem(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+");
    }
}
