/*
 * Holds the shared machinery for photo promotions. Subclasses implement the calculate, notify and
 * release hooks. This base supplies a private SharedPreferences store, alarm-time presets and a
 * grid notification that opens the collage editor. It also does the photo selection in
 * checkFileListSize: that method queries MediaStore for each path's capture year, finds the first
 * run of adjacent same-year photos, picks up to seven from it, and tops the result up to four from
 * a second list using the same year. A static, synchronized set of fail-state listeners is shared
 * by every instance.
 */
package com.teltario.collage.promotion;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.collage.R;
import com.teltario.collage.app.CollageActivity;
import com.teltario.collage.util.Utils;
import com.teltario.lib.cv.parse.model.ContentDataItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractPromotion{

    public interface FailStateListener {
        void onFailState(int failType);
    }

    /**
     * Shared by all promotions. Add and remove lock on the set itself, so code that iterates it
     * should hold the same lock.
     */
    public static final HashSet<FailStateListener> mFailListeners = new HashSet<FailStateListener>();
    public static void addListener(FailStateListener listener) {
        synchronized (mFailListeners) {
            mFailListeners.add(listener);
        }
    }

    public static void removeListener(FailStateListener listener) {
        synchronized (mFailListeners) {
            mFailListeners.remove(listener);
        }
    }

	protected Context mContext;
	protected SharedPreferences mSharePreference;
	protected Intent mIntent;
	/**
	 * Read once when the instance is built, so a later change to the debug setting only affects
	 * new instances.
	 */
	protected boolean mDebug = PromotionUtils.getDebugValue();
	/**
	 * Zero unless a subclass sets it; it is only passed on when mDebug is true.
	 */
	protected long mDebugTime;

    public AbstractPromotion(Context context, Intent intent) {
    	mContext = context;
    	mIntent = intent;
        // Every promotion opens the same private "SHARE_PREF" file, so record keys must stay
        // distinct across subclasses.
        mSharePreference = mContext.getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE);
    }

    protected abstract void startCalculate(Intent intent);
    protected abstract void stopCalculate(int value, Intent intent);
    protected abstract void sendPromoteNotification(String title, String text, ArrayList<ContentDataItem> magazineList, Intent intent);
    protected abstract void releaseInstance();

    /**
     * Posts the notification of a photo-grid promotion. Tapping it opens the grid editor with the
     * promotion's photos ("file_list") and its moment draft ("db_id").
     */
    protected void sendGridNotification(String title, String text, Intent intent) {
        // Defaults to -1 when the extra is missing. The same id serves as the PendingIntent
        // request code and the notification id, so a later post with that id replaces the
        // notification and, through FLAG_UPDATE_CURRENT, the pending intent's extras.
        int notifyID = intent.getIntExtra("notify_id", -1);
        Intent collageIntent = new Intent(mContext.getApplicationContext(), CollageActivity.class);
        collageIntent.putExtra("PhotoCollagePromotion", true);
        collageIntent.putExtra("PhotoCollageNotifyID", notifyID);
        collageIntent.putStringArrayListExtra("CollageStringPathArray", intent.getStringArrayListExtra("file_list"));
        if (intent.hasExtra("db_id")) {
            collageIntent.putExtra("db_id", intent.getIntExtra("db_id", -1));
        }
        if (mDebug) {
            collageIntent.putExtra("PhotoCollageDebugTime", mDebugTime);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext.getApplicationContext(), notifyID,
                collageIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(mContext.getApplicationContext())
                .setSmallIcon(R.drawable.ic_stat_collage)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notifyID, notification);
    }
	/**
	 * Default no-op hooks for subclasses to override; getCandidatePhotos returns null unless
	 * overridden.
	 */
	protected void sendDebugIntent(boolean value) {};

    protected ArrayList<String> getCandidatePhotos(Context context, long queryTime) {return null;};

    protected void sendDebugIntent(boolean result, int value, String[] candidate) {};
	protected void generateDraft(String[] file, int id) {};
    
    /**
     * Maps a type code to an epoch time in ms. Codes 1, 6, 7, 8 and 9 give today at 22, 0, 6, 12
     * and 18 o'clock. Codes 2, 4 and 5 give now plus 60, 30 and 15 minutes. Code 3 gives now, and
     * any other code gives 0. The fixed-hour times stay on today's date, so they may already be
     * past.
     */
    protected long getAlarmTime(int type) {
    	long time = 0;
    	if (type == 1) {
    		time = getSpecificMilliSeconds(22); //22 => 10 PM
    	} else if (type == 2) {
    		time = System.currentTimeMillis() + 3600000L; // one hour
    	} else if (type == 3) {
    		time = System.currentTimeMillis();
    	} else if (type == 4) {
    		time = System.currentTimeMillis() + 1800000L; // thirty minutes
    	} else if (type == 5) {
    		time = System.currentTimeMillis() + 900000L; // fifteen minutes
    	}  else if (type == 6) {
    		time = getSpecificMilliSeconds(0);
    	} else if (type == 7) {
    		time = getSpecificMilliSeconds(6);
    	} else if (type == 8) {
    		time = getSpecificMilliSeconds(12);
    	} else if (type == 9) {
    		time = getSpecificMilliSeconds(18);
    	}

    	return time;
    }  
	
    private long getSpecificMilliSeconds(int hour) {
    	Calendar calendar = Calendar.getInstance();
    	int year = calendar.get(Calendar.YEAR);
    	int month = calendar.get(Calendar.MONTH);
    	int day = calendar.get(Calendar.DATE);
    	Calendar cal = Calendar.getInstance();
		// Only fields down to the minute are set, so seconds and milliseconds keep the current
		// clock's values; at 21:40:15, hour 22 gives today at 22:00:15.
		cal.set(year, month, day, hour, 0);
		return cal.getTimeInMillis();
    }

	/**
	 * Returns null or an array of 4 to 7 paths. For example, a run of 3 same-year photos gives
	 * count 3 and checkCount 4, so one slot is filled from rawPhotoUri with a photo of that year.
	 * A run of 9 is capped at 7 picks drawn from the whole run. Only photoUri[0] is tested for
	 * emptiness.
	 */
	protected String[] checkFileListSize(String[] photoUri, String[] rawPhotoUri) {
		if (photoUri == null || photoUri[0].equals("")) {
			return null;
		}

		Integer[] years = getPhotoYears(photoUri);
		int[] getResult = choosePhotosYear(years);
		int count = getResult[0], tag_begin = getResult[1], tag_end = getResult[2], year = getResult[3];

		if (count < 2) {
			return null;
		} 
		

		if (count > 7) count = 7;
		int checkCount = count;

		if (count < 4) checkCount = 4;
		
		String[] tempUri = new String[checkCount];
		// The indices are drawn from tag_begin..tag_end, which still span the whole run when count
		// was capped at 7.
		int[] pref = PromotionUtils.getRandomNumber(count, tag_begin, tag_end);
		for (int i = 0; i < count; i++) 
			tempUri[i] = photoUri[pref[i]];			

		if (count < 4) {
			if (rawPhotoUri == null || TextUtils.isEmpty(rawPhotoUri[0])) return null;
			Integer[] rawYears = getPhotoYears(rawPhotoUri);
			// rawGetResult[0] is the span from the first to the last raw entry of that year, not
			// the number of entries of that year, so entries of other years lying between them can
			// be picked.
			int[] rawGetResult = getPhotosTags(rawYears, year);

			if (rawGetResult == null || rawGetResult[0] < 4 - count) return null;

			// An exact fit copies the span in order; for example, count 2 with a span of 5..6
			// fills slots 2 and 3 from raw entries 5 and 6.
			if (rawGetResult[0] == 4 - count) {
				for (int i = count; i < checkCount; i++) {
					tempUri[i] = rawPhotoUri[rawGetResult[1] + i - count];
				}
			} else {
				int[] rawPref = PromotionUtils.getRandomNumber(4 - count, rawGetResult[1], rawGetResult[2]);

				for (int i = 0, j = count; j < checkCount; i++, j++) 
					tempUri[j] = rawPhotoUri[rawPref[i]];
			}
		} 

		return tempUri;
	}

	/**
	 * Makes one MediaStore query per path, matched on the DATA column. A path with no row leaves a
	 * null entry. A failed query copies the previous entry (which may itself be null), or 0 for
	 * the first path.
	 */
	private Integer[] getPhotoYears(String[] photoUri) {
		Integer[] yearArray = new Integer[photoUri.length];

		for (int i = 0; i < photoUri.length; i++) {
			String selection = MediaStore.Images.Media.DATA + " = ?";
			Cursor photoCursor = this.mContext.getContentResolver()
				.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,null, selection, new String[] { photoUri[i] }, null);

			try {
				if (photoCursor != null && photoCursor.getCount() > 0 && photoCursor.moveToFirst()) {
					long time = photoCursor.getLong(photoCursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
					yearArray[i] = getYear(time);
				}
			} catch (SQLiteException e) {
				Log.e("AbstractPromotion", "checkFileListSize, SQLiteException = " + e.toString());
				yearArray[i] = (i == 0) ? 0 : yearArray[i - 1];
			} catch (Exception e) {
				Log.e("AbstractPromotion", "checkFileListSize, Exception = " + e.toString());
				yearArray[i] = (i == 0) ? 0 : yearArray[i - 1];
			} finally {
				// Closed in finally so the cursor is released even when reading the row throws.
				if (photoCursor != null && !photoCursor.isClosed()) {
					photoCursor.close();
				}
			}
		}

		return yearArray;
	}

	/**
	 * result[1] is the start of the first run of two or more adjacent photos of one year, in list
	 * order. result[2] is that start plus the count minus one. All zero when no such run exists.
	 */
	private int[] choosePhotosYear(Integer[] yearArray) {
		int[] result = new int[4]; // 0 => count; 1 => tag_begin; 2 => tag_end; 3 => year
		List<Integer> photoYears = Arrays.asList(yearArray);
		Set<Integer> set = new HashSet<>(photoYears);
		HashMap<Integer, Integer> map = new HashMap<>();
		for (Integer i : set) {
			map.put(i, Collections.frequency(photoYears, i));
		}

		for (int i = 0; i < photoYears.size(); i++) {
			Integer y = photoYears.get(i);
			// Paths without a year never start a run, and they never extend one because equals
			// against a null entry is false.
			if (y == null) continue;
			int end = i;
			while (end + 1 < photoYears.size() && y.equals(photoYears.get(end + 1))) end++;
			if (end > i) { // should have at least two photo
				result[0] = end - i + 1;
				result[1] = i;
				result[2] = end;
				result[3] = y;
				break;
			}
			i = end;
		}

		int tag_begin = result[1], tag_end = result[2], year = result[3];
		Log.d("AbstractPromotion", "tag_begin = " + tag_begin + ", tag_end = " + tag_end + ", year = " + year);

		return result;
	}

	/**
	 * Returns {span, first index, last index} for the year in rawYears, or null if the year is
	 * absent; null entries are skipped.
	 */
	private int[] getPhotosTags(Integer[] rawYears, int year) {
		int[] result = new int[3];

		for (int i = 0; i < result.length; i++) {
			result[i] = -1;
		}

		for (int i = 0; i < rawYears.length; i++) {
			if (rawYears[i] != null && year == rawYears[i]) {
				result[1] = i;
				break;
			}
		}

		for (int i = rawYears.length - 1; i > -1; i--) {
			if (rawYears[i] != null && year == rawYears[i]) {
				result[2] = i;
				break;
			}
		}

		if (result[1] == -1 || result[2] == -1 || result[2] < result[1]) return null;

		result[0] = result[2] - result[1] + 1;

		int tag_begin = result[1], tag_end = result[2], count = result[0];
		Log.d("AbstractPromotion", "tag_begin = " + tag_begin + ", tag_end = " + tag_end + ", count = " + count);

		return result;
	}

	/**
	 * Uses the device's default time zone, so a photo taken near New Year can count toward either
	 * year.
	 */
	protected int getYear(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		return cal.get(Calendar.YEAR);
	}

	/**
	 * True for hours 0 to 21, so from 22:00 on it returns false.
	 */
	protected boolean isBeforeTenClock() {
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		boolean beforeTenClock = false;

		if (hour < 22) {
			beforeTenClock = true;
		}

		return beforeTenClock;
	}

	/**
	 * Returns true without checking any file when storage permission is missing or the list is
	 * null or empty; otherwise it returns false at the first path that does not exist.
	 */
	protected boolean isAllEditImageExisted(ArrayList<String> editImage) {
		boolean allExisted = true;

		if (Utils.hasReadExternalStoragePermission(mContext) 
			&& editImage != null && editImage.size() > 0) {
			for (String image: editImage) {
				File file = new File(image);

				if (!file.exists()) {
					allExisted = false;
					break;
				}
			}
		}

		return allExisted;
	}
}
