/*
 * Keeps one process-wide SQLiteOpenHelper and hands out its writable database. The first init call
 * builds the helper from the config's database path, or from "sugar.db" when that path is empty,
 * and from the config's version. getDatabase fails until that has happened. onCreate and onUpgrade
 * do nothing, so no schema is made when the file is opened.
 */
package com.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

/**
 * Opens the database that SugarRecord classes are stored in. Tables are made on first use of
 * each record class.
 */
public class SugarApp {
    private static final String DEFAULT_DATABASE_NAME = "sugar.db";
    private static SQLiteOpenHelper sHelper;

    public static synchronized void init(Context context, Config config) {
        // Later calls are ignored even when their config differs, so the first config decides the
        // name and version for the whole process.
        if (sHelper != null) {
            return;
        }
        String name = TextUtils.isEmpty(config.getCustomDatabasePath())
                ? DEFAULT_DATABASE_NAME : config.getCustomDatabasePath();
        // The helper keeps the application context rather than the context the caller passed.
        sHelper = new SQLiteOpenHelper(context.getApplicationContext(), name, null,
                config.getDatabaseVersion()) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    static SQLiteDatabase getDatabase() {
        if (sHelper == null) {
            throw new IllegalStateException("SugarApp.init was not called");
        }
        return sHelper.getWritableDatabase();
    }
}
