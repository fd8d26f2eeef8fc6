/*
 * Gives code one shared access point to the RecommendList table through a CollageProvider built
 * over a CollageDatabaseHelper. Its four methods add the table URI and pass on only the selection,
 * arguments and values. The ordered column names come from getColumn, and COLUMNS maps each name
 * to its SQL type.
 */
package com.teltario.collage.draft.recommand;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.teltario.collage.db.CollageDatabaseHelper;
import com.teltario.collage.db.CollageProvider;

import java.util.HashMap;

public class RecommendDatabaseHelper {

    /**
     * Callers index this array by position (0 _id, 2 date, 3 thumbnail, 6 draft, 7 new), so
     * reordering it changes what every caller reads or deletes.
     */
    private static final String[] COLUMN = {
        "_id",
        "name",
        "date",
        "thumbnail",
        "style",
        "imageCount",
        "draft",
        "new"
    };

    private static final Uri RECOMMEND_URI = Uri.parse("content://collage-draft/RecommendList");

    public static final HashMap<String, String> COLUMNS;

    static{
        COLUMNS = new HashMap<String, String>();

        COLUMNS.put(COLUMN[0], "INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL");
        COLUMNS.put(COLUMN[1], "VARCHAR(50)");
        COLUMNS.put(COLUMN[2], "VARCHAR(50)");
        COLUMNS.put(COLUMN[3], "VARCHAR(50)");
        COLUMNS.put(COLUMN[4], "INTEGER");
        COLUMNS.put(COLUMN[5], "INTEGER");
        COLUMNS.put(COLUMN[6], "VARCHAR(50)");
        COLUMNS.put(COLUMN[7], "BOOLEAN");
    }

    private static RecommendDatabaseHelper mInstance = null;

    private CollageDatabaseHelper mDbHelper;
    private CollageProvider mProvider;

    private RecommendDatabaseHelper(Context context){

        mDbHelper = new CollageDatabaseHelper(context);
        mProvider = new CollageProvider(mDbHelper);
    }

    /**
     * The first call's context builds the instance; contexts passed to later calls are ignored.
     */
    public static RecommendDatabaseHelper getInstance(Context context){
        Log.d("RecommendDatabaseHelper", "null = " + (mInstance == null));
        if(mInstance == null){
            mInstance = new RecommendDatabaseHelper(context);
        }
        return mInstance;
    }

    // delegate the actual method of provider
    public Cursor query(String[] COLUMN, String selection, String[] selection_num, String order){
        // Each delegate targets the fixed RecommendList URI; selection_num holds the selection
        // arguments and is handed to the provider as given.
        return mProvider.query(RECOMMEND_URI, COLUMN, selection, selection_num, order);
    }

    public Uri insert(ContentValues values){
        return mProvider.insert(RECOMMEND_URI, values);
    }

    public int delete(String selection, String[] selection_num){
        return mProvider.delete(RECOMMEND_URI, selection, selection_num);
    }

    public int update(ContentValues values, String selection, String[] selection_num){
        return mProvider.update(RECOMMEND_URI, values, selection, selection_num);
    }

    public String[] getColumn(){
        return COLUMN;
    }
}
