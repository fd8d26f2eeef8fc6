/*
 * Owns the SQLite file "collage.db" at schema version 2, and creates the recommendation and draft
 * tables from column maps that the two table helpers supply. Construction opens the database at
 * once, which runs onCreate or onUpgrade first. It then patches the MyWorkList draft table so each
 * row carries a `type` id derived from its grid, magazine and fx flags. Upgrading from version 1
 * adds the draft table, and downgrading to version 1 drops it and reruns onCreate.
 */
package com.teltario.collage.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.teltario.collage.draft.mywork.MyWorkDatabaseHelper;
import com.teltario.collage.draft.mywork.MyWorkUtils;
import com.teltario.collage.draft.recommand.RecommendDatabaseHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class CollageDatabaseHelper extends SQLiteOpenHelper {


    public CollageDatabaseHelper(Context context) {
        super(context, "collage.db", null, 2);
        Log.d("CollageDatabaseHelper", "Version = 2");

        // This runs on every construction, not only after an upgrade, so the column check and the
        // four UPDATEs repeat each time. They only recompute `type` from the flags, so repeating
        // them gives the same result.
        calibrateMyWorkDb();
    }

    /**
     * a workaround to migrate the Draft box type data
     */
    private void calibrateMyWorkDb() {

        // getWritableDatabase runs onCreate or onUpgrade when needed, so the table exists before
        // the query below. Any failure, including a missing table, is caught at the end and only
        // printed.
        try (SQLiteDatabase db = this.getWritableDatabase()) {

            try (Cursor c = db.rawQuery("SELECT * FROM `MyWorkList` WHERE 1 LIMIT 1",
                    null)) {

                // Column names come from the shape of the result, so they are available even when
                // the table has no rows.
                final String[] columnNames = c.getColumnNames();
                boolean isTypeExist = false;
                for (String columnName : columnNames) {
                    if (columnName.equalsIgnoreCase("type")) {
                        isTypeExist = true;
                        break;
                    }
                }
                if (!isTypeExist) {
                    db.execSQL(String.format("ALTER TABLE `%s` ADD COLUMN `type` INTEGER", "MyWorkList"));
                }

                // Each flag combination maps to one draft type. Grid alone gives GRID and magazine
                // alone gives MAG. fx with grid 0 gives FX whatever magazine is, and all three at
                // 0 gives VR. Rows with grid=1 plus any other flag set match none of these and
                // keep their current type.
                db.execSQL(String.format(Locale.ROOT,
                        "UPDATE `%s` SET `type`=%d WHERE `grid`=1 AND `magazine`=0 AND `fx`=0",
                        "MyWorkList", MyWorkUtils.DraftType.DRAFT_TYPE_GRID.getTypeId()));

                db.execSQL(String.format(Locale.ROOT,
                        "UPDATE `%s` SET `type`=%d WHERE `grid`=0 AND `magazine`=1 AND `fx`=0",
                        "MyWorkList", MyWorkUtils.DraftType.DRAFT_TYPE_MAG.getTypeId()));

                db.execSQL(String.format(Locale.ROOT,
                        "UPDATE `%s` SET `type`=%d WHERE `grid`=0 AND `fx`=1",
                        "MyWorkList", MyWorkUtils.DraftType.DRAFT_TYPE_FX.getTypeId()));

                db.execSQL(String.format(Locale.ROOT,
                        "UPDATE `%s` SET `type`=%d WHERE `grid`=0 AND `magazine`=0 AND `fx`=0",
                        "MyWorkList", MyWorkUtils.DraftType.DRAFT_TYPE_VR.getTypeId()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.v("CollageDatabaseHelper", "onCreate");
        createTable(db, "RecommendList", RecommendDatabaseHelper.COLUMNS);
        createTable(db, "MyWorkList", MyWorkDatabaseHelper.COLUMNS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.v("CollageDatabaseHelper", "onUpgrade");
        // Only the step from 1 to 2 is handled; any other pair of versions leaves the schema
        // unchanged.
        if (newVersion == 2) {
            switch (oldVersion) {
                case 1:
                    if (newVersion > 1) {
                        createTable(db, "MyWorkList", MyWorkDatabaseHelper.COLUMNS);
                    }
                    break;
            }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.v("CollageDatabaseHelper", "onDowngrade");
        // Going down to version 1 drops MyWorkList and then calls onCreate, which recreates both
        // tables with create-if-not-exists. Any other target version does nothing.
        switch (newVersion) {
            case 1:
                dropTable(db, oldVersion, newVersion, "MyWorkList");
                break;
        }
    }

    @Override
    public synchronized void close() {
        super.close();
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    /**
     * Given a name-to-type map, this builds for example "create table if not exists MyWorkList ( a
     * TEXT, b INTEGER )". Column order follows the HashMap's iteration order, not the order the
     * entries were added.
     */
    private void createTable(SQLiteDatabase db, String tableName, HashMap<String, String> columns) {
        String strSQL = "create table if not exists " + tableName + " ( ";
        Iterator it = columns.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            strSQL += pair.getKey() + " " + pair.getValue();
            if (it.hasNext()) {
                strSQL += ", ";
            } else {
                strSQL += " ) ";
            }
        }
        db.execSQL(strSQL);
    }

    private void dropTable(SQLiteDatabase db, int oldVersion, int newVersion, String table) {
        // The guard makes this a no-op unless the version is actually going down.
        if (newVersion < oldVersion) {
            db.execSQL("drop table if exists " + table);
            onCreate(db);
        }
    }
}
