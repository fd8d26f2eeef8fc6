/*
 * Static helpers that decide whether and when a promotion runs. They offer calendar comparisons on
 * millisecond timestamps in the default time zone, an active-Wi-Fi check, a per-key random roll
 * kept in shared preferences, a picker of distinct random numbers, and the insertion of a draft
 * row whose id is returned. The methods share no state except the static DEBUG flag, and only
 * setDebugValue and getDebugValue touch it. The date checks that need a debug clock take their own
 * flag and time as arguments instead.
 */
package com.teltario.collage.promotion;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.teltario.collage.draft.recommand.RecommendDatabaseHelper;
import com.teltario.collage.ga.AsusTracker;

import java.util.Calendar;
import java.util.HashSet;

public class PromotionUtils {

    /**
     * Read and written only through the two accessors below; the DEBUG parameters of
     * isHistoryToday and isThisWeek shadow it and never read it.
     */
    private static boolean DEBUG = false;

    /**
     * Compares the year, month and day fields of now and of time, so any two instants on the same
     * local date match. A time of 0 is treated as nothing recorded and returns false.
     */
    public static boolean isToday(long time) {
        if (time == 0) {
            return false;
        }

        Calendar currentCal = Calendar.getInstance();
        int currentYear = currentCal.get(Calendar.YEAR);
        int currentMonth = currentCal.get(Calendar.MONTH);
        int currentDay = currentCal.get(Calendar.DAY_OF_MONTH);
        Calendar lastCal = Calendar.getInstance();
        lastCal.setTimeInMillis(time);
        int lastYear = lastCal.get(Calendar.YEAR);
        int lastMonth = lastCal.get(Calendar.MONTH);
        int lastDay = lastCal.get(Calendar.DAY_OF_MONTH);

        return (currentYear == lastYear) &&
                (currentMonth == lastMonth) &&
                (currentDay == lastDay);
    }

    /**
     * Matches an anniversary. Outside debug, lastTime must have the same MONTH and DAY_OF_MONTH as
     * today but a smaller YEAR, so a photo from three years back on today's month and day matches
     * while one taken earlier today does not.
     */
    public static boolean isHistoryToday(long lastTime, boolean DEBUG, long debugTime) {
        if (lastTime == 0) {
            return false;
        }

        Calendar currentCal = Calendar.getInstance();
        // In debug the clock is moved to debugTime, so any day can be tested as today.
        if (DEBUG) {
            currentCal.setTimeInMillis(debugTime);
        }
        int currentYear = currentCal.get(Calendar.YEAR);
        int currentMonth = currentCal.get(Calendar.MONTH);
        int currentDay = currentCal.get(Calendar.DAY_OF_MONTH);
        Calendar lastCal = Calendar.getInstance();
        lastCal.setTimeInMillis(lastTime);
        int lastYear = lastCal.get(Calendar.YEAR);
        int lastMonth = lastCal.get(Calendar.MONTH);
        int lastDay = lastCal.get(Calendar.DAY_OF_MONTH);

        // Field values are logged only while the tracker's UserTracker flag is false.
        if (!AsusTracker.UserTracker) {
            Log.d("PromotionUtils", "currentYear = " + currentYear + ", currentMonth = " + currentMonth + ", currentDay = " + currentDay);
            Log.d("PromotionUtils", "lastYear = " + lastYear + ", lastMonth = " + lastMonth + ", lastDay = " + lastDay);
        }

        // Debug drops the earlier-year rule, so timestamps from the debug day itself also match.
        if (DEBUG) {
            if ((lastMonth == currentMonth) && (lastDay == currentDay)) {
                return true;
            }
        } else {
            if (lastYear < currentYear) {
                if ((lastMonth == currentMonth) && (lastDay == currentDay)) {
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * Months are shifted to 1 to 12 before comparing. There are three accepted cases: the next day
     * in the same month; the 1st of the next month when today is the month's last day; and day 1
     * of month 1 next year when today is day 31 of month 12.
     */
    public static boolean isTomorrow(long time) {
        Calendar currentCalendar = Calendar.getInstance();
        int currentYear = currentCalendar.get(Calendar.YEAR);
        int currentMonth = currentCalendar.get(Calendar.MONTH) + 1;
        int currentDate = currentCalendar.get(Calendar.DATE);

        Calendar lastCalendar = Calendar.getInstance();
        lastCalendar.setTimeInMillis(time);
        int lastYear = lastCalendar.get(Calendar.YEAR);
        int lastMonth = lastCalendar.get(Calendar.MONTH) + 1;
        int lastDate = lastCalendar.get(Calendar.DATE);

        if (lastYear == currentYear && lastMonth == currentMonth && lastDate == currentDate + 1) {
            return true;
        } else if (lastYear == currentYear && lastMonth == currentMonth + 1 && lastDate == 1
                && currentDate == currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            return true;
        } else if (lastYear == currentYear + 1 && lastMonth == 1 && currentMonth == 12 && lastDate == 1
                && currentDate == 31) {
            return true;
        }
        return false;
    }

    /**
     * True when lastTime is less than 604800000 ms before the reference time, which is debugTime
     * in debug. A lastTime later than the reference gives a negative difference and also returns
     * true, while 0 returns false.
     */
    public static boolean isThisWeek(long lastTime, boolean DEBUG, long debugTime) {
        if (lastTime == 0) {
            return false;
        }
        long currentTime;
        Calendar currentCal = Calendar.getInstance();

        if (DEBUG) {
            currentTime = debugTime;
        } else {
            currentTime = currentCal.getTimeInMillis();
        }

        if ((currentTime - lastTime) < 604800000) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isSunday(long time) {
        Calendar currentCal = Calendar.getInstance();
        currentCal.setTimeInMillis(time);
        return currentCal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
    }

    /**
     * Only the active network counts. A null active network, an unavailable one, or one of another
     * type yields false.
     */
    public static boolean hasWiFiNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null
                && networkInfo.isAvailable()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }

    public static void setDebugValue(boolean value) {
        DEBUG = value;
    }

    public static boolean getDebugValue() {
        return DEBUG;
    }

    /**
     * The gap is taken in either direction: with defaultTime 30000, timestamps 20000 ms apart
     * count as similar and 40000 ms apart do not.
     */
    public static boolean isNotSimilarPhoto(long curTime, long lastTime, long defaultTime) {
        return Math.abs(curTime - lastTime) > defaultTime;
    }

    /**
     * The roll is drawn once per preference key. The first call stores a value in 1..100
     * (Math.random() is below 1, so the cast tops out at 100), and later calls reuse it. With
     * percentage 30, a stored 25 always passes and a stored 31 always fails until the key changes.
     */
    public static boolean isExecutePromotion(Context context, String preference, int percentage) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE);
        int number = sharedPreferences.getInt(preference, 0);
        if (number == 0) {
            number = (int) ((Math.random() * 100) + 1);
        }
        // commit() writes synchronously, so the stored roll is in place before this returns.
        sharedPreferences.edit().putInt(preference, number).commit();
        if (number > 0 && number <= percentage) {
            return true;
        }

        return false;
    }

    /**
     * Fills count distinct values from 0..99 that lie within tag_begin..tag_end, redrawing on
     * duplicates or out-of-range draws. The range must hold at least count values inside 0..99 for
     * the loop to end.
     */
    public static int[] getRandomNumber(int count, int tag_begin, int tag_end) {
        int rnd;
        int[] random = new int[count];
        HashSet<Integer> rndSet = new HashSet<>(count);
        for (int i = 0; i < count; i++) {
            rnd = (int) (Math.random() * 100);
            while (!rndSet.add(rnd) || (rnd < tag_begin || rnd > tag_end)) {
                rnd = (int) (Math.random() * 100);
            }
            random[i] = rnd;
            Log.d("PromotionUtils", "rndSet[i] = " + i + ", " + rnd);
        }
        return random;
    }

    /**
     * Inserts a row with its last column set to true, then reads the first column of the first row
     * when sorted by that column in descending order. A null or closed cursor, or an exception
     * while reading, leaves -1. An empty result gives 0.
     */
    public static int getDraftId(Context context) {
        Cursor cursor = null;
        RecommendDatabaseHelper mDbHelper = RecommendDatabaseHelper.getInstance(context.getApplicationContext());
        String[] COLUMNS = mDbHelper.getColumn();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMNS[COLUMNS.length - 1], true);
        int id = -1;

        mDbHelper.insert(contentValues);
        cursor = mDbHelper.query(null, null, null, mDbHelper.getColumn()[0] + " DESC");
        try {
            if (cursor != null && !cursor.isClosed()) {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    id = cursor.getInt(cursor.getColumnIndex(mDbHelper.getColumn()[0]));
                } else {
                    id = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        if (!AsusTracker.UserTracker)
            Log.d("PromotionUtils", "id = " + id);
        return id;
    }

    /**
     * Exceptions from setAlarm are only logged, so callers never see them.
     */
    public static void setPromotionAlarm(Context context) {
        try {
            setAlarm(context);
        } catch (Exception e) {
            Log.e("PromotionUtils", "alarm error, " + e.toString());
        }
    }

    private static void setAlarm(Context context) {
    }

}
