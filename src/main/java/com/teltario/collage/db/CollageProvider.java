/*
 * Exposes the draft table MyWorkList and the recommendation table RecommendList as a content
 * provider under the authority "collage-draft", with each table reached by its own name as the URI
 * path. Query, insert, delete and update each match the URI to code 0 or 1. They use that code as
 * an index into TABLENAME and run on a database taken from the SQLiteOpenHelper passed to the
 * constructor. An unmatched URI throws IllegalArgumentException in every operation except getType.
 */
package com.teltario.collage.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

public class CollageProvider extends ContentProvider {

    /**
     * onCreate does not set this, so the constructor is the only place it is assigned.
     */
    private SQLiteOpenHelper mOpenHelper;
    /**
     * The array positions must match the codes registered below, because code 0 reads TABLENAME[0]
     * and code 1 reads TABLENAME[1].
     */
    private static final String[] TABLENAME = {
            "MyWorkList",  //0
            "RecommendList", //1
    };
    private static final UriMatcher sURLMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sURLMatcher.addURI("collage-draft", TABLENAME[0], 0); // my work
        sURLMatcher.addURI("collage-draft", TABLENAME[1], 1);
    }

    public CollageProvider(SQLiteOpenHelper helper){
        mOpenHelper = helper;
    }

    /**
     * Returns false and does no setup; all state comes from the constructor.
     */
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        int match = sURLMatcher.match(uri);
        Log.d("CollageProvider", "Query uri=" + uri
                + ", match=" + match
                + ", selection = " + selection);

        switch (match) {
            case 0:
                qb.setTables(TABLENAME[0]);

                break;
            case 1:
                qb.setTables(TABLENAME[1]);

                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // A SQLiteException while opening the database or running the query is logged, and null is
        // returned instead of a cursor, so callers must check for null.
        Cursor ret = null;
        try{
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();

            // There is no grouping or having. The projection, selection and sortOrder pass
            // straight through, and selectionArgs are bound to the ? placeholders in selection.
            ret = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        } catch (SQLiteException e){
            Log.e("CollageProvider", "returning null cursor, query: "
                    + uri, e);
            return ret;
        }
        return ret;
    }

    @Override
    public String getType(Uri uri) {
        // Both paths report the same MIME type, whatever the URI.
        return "vnd.android-dir/collage-draft";
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        long rowId = -1;
        switch (sURLMatcher.match(uri)) {
            case 0:
                SQLiteDatabase db0 = mOpenHelper.getWritableDatabase();
                rowId = db0.insert(TABLENAME[0], null, initialValues);
                Log.v("CollageProvider", "insert "+ TABLENAME[0] +" = " + rowId);
                break;

            case 1:
                SQLiteDatabase db1 = mOpenHelper.getWritableDatabase();
                rowId = db1.insert(TABLENAME[1], null, initialValues);
                Log.v("CollageProvider", "insert "+ TABLENAME[1] +" = " + rowId);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // The new row's URI is returned on success, and null if the insert failed (rowId -1).
        return rowId < 0 ? null : ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int delete(Uri uri, String userWhere, String[] whereArgs) {
        // A null userWhere deletes every row of the matched table, and the returned count is the
        // number of rows removed.
        long count = 0;
        switch (sURLMatcher.match(uri)) {
            case 0:
                SQLiteDatabase db0 = mOpenHelper.getWritableDatabase();
                count = db0.delete(TABLENAME[0], userWhere, whereArgs);
                Log.v("CollageProvider", "delete " + TABLENAME[0] +" = " + count);
                break;
            case 1:
                SQLiteDatabase db1 = mOpenHelper.getWritableDatabase();
                count = db1.delete(TABLENAME[1], userWhere, whereArgs);
                Log.v("CollageProvider", "delete " + TABLENAME[1] +" = " + count);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return (int) count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        // Returns the number of rows changed; a null where applies the values to every row of the
        // matched table.
        long count = 0;
        switch (sURLMatcher.match(uri)) {
            case 0:
                SQLiteDatabase db0 = mOpenHelper.getWritableDatabase();
                count = db0.update(TABLENAME[0], values, where, whereArgs);
                Log.v("CollageProvider", "update "+ TABLENAME[0] +" = " + count);
                break;
            case 1:
                SQLiteDatabase db1 = mOpenHelper.getWritableDatabase();
                count = db1.update(TABLENAME[1], values, where, whereArgs);
                Log.v("CollageProvider", "update "+ TABLENAME[1] +" = " + count);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return (int) count;
    }
}
