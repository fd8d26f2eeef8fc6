/*
 * Stand-in for the phone's media store (authority "media"), which Robolectric does not have: a plain
 * ContentProvider over one SQLite table of images with the usual MediaStore columns. The launcher (and
 * a test) puts image files into it, so that the app's own picker lists them as it would on a phone.
 */
package com.teltario.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import org.robolectric.Robolectric;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    /** Registers the provider for the authority "media" (Robolectric forgets it after each test). */
    public static void install() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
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
            where = "_id=" + ContentUris.parseId(uri) + (selection != null ? " AND (" + selection + ")" : "");
        }
        Cursor c = db.query("images", projection, where, args, null, null, sort);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert("images", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String where = isItem(uri) ? "_id=" + ContentUris.parseId(uri) : selection;
        return db.delete("images", where, isItem(uri) ? null : args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String where = isItem(uri) ? "_id=" + ContentUris.parseId(uri) : selection;
        return db.update("images", values, where, isItem(uri) ? null : args);
    }

    @Override
    public String getType(Uri uri) {
        return isItem(uri) ? "image/jpeg" : "vnd.android.cursor.dir/image";
    }

    private static boolean isItem(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+");
    }
}
