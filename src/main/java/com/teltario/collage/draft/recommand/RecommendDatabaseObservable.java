package com.teltario.collage.draft.recommand;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.teltario.collage.util.DebugUtils;
import com.teltario.collage.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Observable;

/**
 * A process-wide observable. It deletes moments older than one month and notifies observers after
 * deleting.
 */
public class RecommendDatabaseObservable extends Observable {

    private static RecommendDatabaseObservable recommendDatabaseObservable = null;
    private Context mContext;

    /**
     * Get the single existing observable
     * @return this observable
     */
    public static synchronized RecommendDatabaseObservable getInstance(Context context) {
        // The first context passed is kept, and later ones are ignored.
        if (recommendDatabaseObservable == null) {
            recommendDatabaseObservable = new RecommendDatabaseObservable(context);
        }
        return recommendDatabaseObservable;
    }

    public RecommendDatabaseObservable(Context context) {
        mContext = context;
    }

    /**
     * Notify listener that data has been changed
     * @param data 1 : items were deleted from the database; other values notify nobody
     */
    private void setData(int data) {
        if (data == 1) {
            Log.d("RecommendDatabaseObservable", "Notify RecommednList Refresh-cause DB being deleted");
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Delete moments which have exceeded 1 month.
     * @param isOverTime whether the deletion should run at all
     */
    public void deleteOverTimeMoments(Context context, boolean isOverTime) {

        if (isOverTime) {
            RecommendDatabaseHelper DbHelper = RecommendDatabaseHelper.getInstance(context);
            // delete moments those have existed more than one month
            Calendar cal = Calendar.getInstance();
            // One month back, with time of day unchanged. Calendar is lenient, so from January
            // this rolls to December of the previous year. For example, 20150415_103000 gives the
            // cutoff "20150315_103000".
            cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)-1, cal.get(Calendar.DATE));
            Date dateBeforeOneMonth = new Date(cal.getTimeInMillis());
            // Uses the same pattern as the date column, so the string comparison <= orders rows by
            // time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String timeToSelect = sdf.format(dateBeforeOneMonth);
            if (DebugUtils.isBETAApplication(context)) {
                Log.d("RecommendDatabaseObservable", "Times before : " + timeToSelect + " need to be deleted");
            }
            Cursor cursor = null;
            cursor = DbHelper.query(null ,DbHelper.getColumn()[2] + " <= '" + timeToSelect + "'", null, DbHelper.getColumn()[2] + " DESC");
            if (cursor.getCount() > 0) {
                ArrayList<String> deleteFileList = new ArrayList<String>();
                ArrayList<String> deleteThumbnailList = new ArrayList<String>();
                try {
                    if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                        // for each item in cursor
                        String[] column = DbHelper.getColumn();
                        // File names are collected before the rows are deleted, because the names
                        // can no longer be looked up afterwards.
                        do {
                            deleteFileList.add(cursor.getString(cursor.getColumnIndex(column[6])));
                            deleteThumbnailList.add(cursor.getString(cursor.getColumnIndex(column[3])));
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // delete DB item
                DbHelper.delete(DbHelper.getColumn()[2] + " <= '" + timeToSelect + "'", null);
                // Notify item has been changed which need to refresh RecommendListFragment UI
                setData(1);

                // delete all files
                Utils.deleteFiles(context,
                                  deleteFileList,
                                  deleteThumbnailList);
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

}
