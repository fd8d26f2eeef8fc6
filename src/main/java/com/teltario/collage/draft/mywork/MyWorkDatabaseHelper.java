/*
 * Gives access to the MyWorkList table. A lazily created shared instance builds a
 * CollageDatabaseHelper and a CollageProvider on it. query, insert, delete and update pass a fixed
 * content URI to the provider, while rawQuery and execSQL work on the SQLite database directly.
 * COLUMN names the columns by index, and COLUMNS maps each name to its SQL type.
 */
package com.teltario.collage.draft.mywork;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.teltario.collage.db.CollageDatabaseHelper;
import com.teltario.collage.db.CollageProvider;

import java.util.HashMap;

public class MyWorkDatabaseHelper {

    private static final Uri MYWORK_URI = Uri.parse("content://collage-draft/MyWorkList");

    /**
     * Callers address columns by index, e.g. 0 for "_id", 3 for "thumbnail" and 10 for "draft" in
     * the adapter, so changing the order changes which column they read.
     */
    private static final String[] COLUMN = { "_id", "name", "date", "thumbnail", "grid", "magazine",
            "fx", "magazine_name", "fx_name", "imageCount", "draft", "description", "type" };

    /**
     * A HashMap, so iterating over it does not follow COLUMN's order.
     */
    public static final HashMap<String, String> COLUMNS;

    static {
        COLUMNS = new HashMap<String, String>();
        COLUMNS.put(COLUMN[0], "INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL");
        COLUMNS.put(COLUMN[1], "VARCHAR(50)");
        COLUMNS.put(COLUMN[2], "VARCHAR(50)");
        COLUMNS.put(COLUMN[3], "VARCHAR(50)");
        COLUMNS.put(COLUMN[4], "BOOLEAN");
        COLUMNS.put(COLUMN[5], "BOOLEAN");
        COLUMNS.put(COLUMN[6], "BOOLEAN");
        COLUMNS.put(COLUMN[7], "INTEGER");
        COLUMNS.put(COLUMN[8], "VARCHAR(50)");
        COLUMNS.put(COLUMN[9], "INTEGER");
        COLUMNS.put(COLUMN[10], "VARCHAR(50)");
        COLUMNS.put(COLUMN[11], "VARCHAR(500)");
        COLUMNS.put(COLUMN[12], "INTEGER");
    }

    private static MyWorkDatabaseHelper sInstance = null;

    private CollageDatabaseHelper mDbHelper;

    private CollageProvider mProvider;

    private MyWorkDatabaseHelper(Context context) {
        Log.d("MyWorkDatabaseHelper", "MyWorkDatabaseHelper");
        mDbHelper = new CollageDatabaseHelper(context);
        mProvider = new CollageProvider(mDbHelper);
    }

    /**
     * The context from the first call is kept for the life of the instance, and later contexts are
     * ignored.
     */
    public static MyWorkDatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance =  new MyWorkDatabaseHelper(context);
        }
        return sInstance;
    }

    public Cursor query(String[] projection, String where,
            String[] whereArgs, String orderBy) {
        return mProvider.query(MYWORK_URI, projection, where, whereArgs,
                orderBy);
    }

    public Uri insert(ContentValues item) {
        return mProvider.insert(MYWORK_URI, item);
    }

    public int delete(String where, String[] whereArgs) {
        return mProvider.delete(MYWORK_URI, where, whereArgs);
    }

    public int update(ContentValues values, String where, String[] whereArgs) {
        return mProvider.update(MYWORK_URI, values, where, whereArgs);
    }

    /**
     * The shared array itself is returned, so a write by any caller changes it for all.
     */
    public String[] getColumn() {
        return COLUMN;
    }

    /**
     * Runs the SQL as given, without bind arguments, on a readable database.
     */
    public Cursor rawQuery(String sql) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        return db.rawQuery(sql, null);
    }

    public void execSQL(String sql) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.execSQL(sql);
    }
}
