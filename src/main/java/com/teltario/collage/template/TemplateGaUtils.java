/*
 * Counts magazine thumbnail downloads and download errors in private SharedPreferences and, about
 * once a week, sends grouped summaries of them as analytics events. Counts arrive through
 * accumulateDownloadMagazineThumbnailCount, either directly or through the download callback built
 * here, and are stored under keys of the form kind:code:magazineId. executeThumbnailGa starts the
 * weekly window on first use. Once the window has run past seven days it uploads four summaries,
 * resets the counts and restarts the window, all on a background thread. Both public entry points
 * do nothing unless the current calendar year is the one checkYearIn2016 tests.
 */
package com.teltario.collage.template;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.teltario.collage.ga.AsusTracker;
import com.teltario.lib.cv.Constants;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.parse.model.ContentDataItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

public class TemplateGaUtils {
  /**
   * Builds a download callback that counts a thumbnail only when the item's type is Magazine,
   * ignoring case, and the thumbnail came from the network. Such hits are stored as update entries
   * with code 1, so item ID 42 gives the key U:1:42.
   */
  public static ContentVendor.OnDownloadCallback createNewCallbackInstance(final Context context) {
    return new ContentVendor.OnDownloadCallback() {
      @Override
      public void onUpdateThumbnail(ContentDataItem contentItem, int results) {
        if (contentItem.getType().equalsIgnoreCase("Magazine") &&
                results == Constants.DOWNLOAD_TYPE.FROM_NETWORK) {
          accumulateDownloadMagazineThumbnailCount(context, contentItem.getID(), false, 1);
        }
      }
    };
  }

  public static void executeThumbnailGa(final Context context) {
    if (!checkYearIn2016()) {
      return;
    }

    // Runs on its own thread because the upload sleeps ten seconds between events.
    new Thread(new Runnable() {
      @Override
      public void run() {
        SharedPreferences preference =
                context.getSharedPreferences("CountingDownloadingThumbnail", Context.MODE_PRIVATE);
        long startRecordTime = preference.getLong("StartRecordTime", 0);

        // A zero start time means no window has begun, so this call only opens one; a later call
        // uploads once more than 604,800,000 ms (seven days) have passed.
        if (startRecordTime == 0) {
          preference.edit().putLong("StartRecordTime", System.currentTimeMillis()).apply();
        } else if (System.currentTimeMillis() - startRecordTime > 7*24*60*60*1000) {
          // The upload has to come before the reset, because the reset overwrites the counts the
          // upload reads; the new start time then opens the next window.
          uploadDownloadMagazineThumbnailCount(context, preference);
          resetDownloadMagazineThumbnailCount(preference);
          preference.edit().putLong("StartRecordTime", System.currentTimeMillis()).apply();
        }
      }
    }).start();
  }

  /**
   * Increments the counter for one outcome under a key made of E or U (from isError), then
   * errorCode, then magazineId, such as E:404:17 for an error. It also opens the weekly window if
   * none exists, so the first count starts it.
   */
  public static void accumulateDownloadMagazineThumbnailCount(Context context,
                                                              String magazineId, boolean isError,
                                                              int errorCode) {
    if (!checkYearIn2016()) {
      return;
    }

    SharedPreferences preference =
            context.getSharedPreferences("CountingDownloadingThumbnail", Context.MODE_PRIVATE);

    long startRecordTime = preference.getLong("StartRecordTime", 0);
    if (startRecordTime == 0) {
      preference.edit().putLong("StartRecordTime", System.currentTimeMillis()).apply();
    }

    String id = String.format("%s:%d:%s", isError?"E":"U", errorCode, magazineId);
    // A missing key reads as 0, so the first hit stores 1.
    preference.edit()
      .putInt(id, preference.getInt(id, 0) +1)
      .apply();
  }

  /**
   * Error counters drop to 0, while update counters drop to 1 instead of being removed. Because
   * the update summaries keep only counts above 1, a reset update entry is reported again only
   * after another hit. Matching uses contains, and E: is tested first.
   */
  private static void resetDownloadMagazineThumbnailCount(SharedPreferences preference) {
    Set<String> keys = preference.getAll().keySet();

    for (String data: keys) {
      if (data.contains("E:")) {
        preference.edit().putInt(data, 0).apply();
      } else if (data.contains("U:")) {
        preference.edit().putInt(data, 1).apply();
      }
    }
  }

  /**
   * Sends up to four events in a fixed order: error totals per magazine, error totals per code,
   * then update entries with code 0 and with code 1. An event is sent only when its label is
   * non-empty, and each of the first three is followed by a ten-second sleep when it is sent.
   */
  private static void uploadDownloadMagazineThumbnailCount(Context context,
                                                           SharedPreferences preference) {
    ArrayList<int[]> filterRecords;
    ArrayList<int[]> records;

    long[] totalCount = new long[]{0};
    String eventLabel;

    // get [errorCode, magazineId, count] records of the error entries
    records = extractRecords(preference, true);

    // Grouping by index 1 sums error counts per magazine ID across all error codes; the grouping
    // by index 0 below sums them per error code instead.
    filterRecords = groupRecord(records, 1);
    eventLabel = buildLabel(filterRecords, totalCount);
    if (eventLabel.length()>0) {
      AsusTracker.sendEvents(context, "CountDownloadingThumbnail", "ErrorRetry", eventLabel, totalCount[0]);
      sleep(10*1000);
    }

    filterRecords = groupRecord(records, 0);
    totalCount[0] = 0;
    eventLabel = buildLabel(filterRecords, totalCount);
    if (eventLabel.length()>0) {
      AsusTracker.sendEvents(context, "CountDownloadingThumbnail", "ErrorCodeCount", eventLabel, totalCount[0]);
      sleep(10*1000);
    }

    // get [code, magazineId, count] records of the update entries
    records = extractRecords(preference, false);

    // Update entries are not grouped: each code-0 entry with a count above 1 becomes its own
    // magazineId:count pair.
    filterRecords = filterByUpdateThumbnail(records, 0);
    totalCount[0] = 0;
    eventLabel = buildLabel(filterRecords, totalCount);
    if (eventLabel.length()>0) {
      AsusTracker.sendEvents(context, "CountDownloadingThumbnail", "UpdateThumbnail", eventLabel, totalCount[0]);
      sleep(10*1000);
    }

    filterRecords = filterByUpdateThumbnail(records, 1);
    totalCount[0] = 0;
    eventLabel = buildLabel(filterRecords, totalCount);
    if (eventLabel.length()>0) {
      AsusTracker.sendEvents(context, "CountDownloadingThumbnail", "UpdateThumbnailCallback", eventLabel, totalCount[0]);
    }
  }

  /**
   * Keeps records whose code equals filterIdx and whose count exceeds 1, as [magazineId, count]
   * pairs. They are sorted by count descending, then by ID ascending, so [5,3], [2,7], [9,3]
   * becomes [2,7], [5,3], [9,3].
   */
  private static ArrayList<int[]> filterByUpdateThumbnail(ArrayList<int[]> records, int filterIdx) {
    ArrayList<int[]> retval = new ArrayList();
    for (int[] record: records) {
      if (record[0] == filterIdx && record[2] > 1) {
        retval.add(new int[]{record[1], record[2]});
      }
    }

    Collections.sort(retval, new Comparator<int[]>() {
      @Override
      public int compare(int[] rhs, int[] lhs) {
        // Returning 1 when the first argument's count is smaller puts larger counts first.
        if (rhs[1] < lhs[1]) {
          return 1;
        } else if (rhs[1] > lhs[1]) {
          return -1;
        } else {
          if (rhs[0] > lhs[0]) {
            return 1;
          } else if (rhs[0] < lhs[0]) {
            return -1;
          }
        }

        return 0;
      }
    });
    return retval;
  }

  /**
   * Sums the counts of records that share the value at indexOfCategory into [key, total] pairs.
   * For example, records [404,7,2] and [500,7,3] grouped by index 1 give [7,5].
   */
  private static ArrayList<int[]> groupRecord(ArrayList<int[]> records, int indexOfCategory) {
    ArrayList<int[]> retval = new ArrayList();
    SparseArray<Integer> accArray = new SparseArray<>();
    int key;
    int count;

    for (int[] record: records) {
      key = record[indexOfCategory];
      accArray.put(key, accArray.get(key, 0) + record[2]);
    }

    for (int i=0; i<accArray.size(); i++) {
      key = accArray.keyAt(i);
      count = accArray.get(key, 0);
      retval.add(new int[]{key,count});
    }

    // Same ordering as in filterByUpdateThumbnail: larger totals first, ties broken by ascending
    // key.
    Collections.sort(retval, new Comparator<int[]>() {
      @Override
      public int compare(int[] rhs, int[] lhs) {
        if (rhs[1] < lhs[1]) {
          return 1;
        } else if (rhs[1] > lhs[1]) {
          return -1;
        } else {
          if (rhs[0] > lhs[0]) {
            return 1;
          } else if (rhs[0] < lhs[0]) {
            return -1;
          }
        }

        return 0;
      }
    });
    return retval;
  }

  /**
   * Formats pairs as key:count with a trailing comma, so [[2,7],[5,3]] gives "2:7,5:3," and a
   * total of 10. The total, returned through the one-element array, sums the count of every pair,
   * including pairs left out of the label.
   */
  private static String buildLabel(ArrayList<int[]> records, long[] totalCount) {
    StringBuilder sb = new StringBuilder();
    int recCounter = 30;

    totalCount[0] = 0L;
    for(int[] rec: records) {
      totalCount[0] += rec[1];
      // Zero counts are skipped. At most 30 pairs are written, and none once the text reaches 450
      // characters; since the length is checked before appending, the label can run slightly past
      // 450.
      if (rec[1] > 0 && sb.length() < 450 && recCounter > 0) {
        sb.append(String.format("%d:%d,", rec[0], rec[1]));
        recCounter--;
      }
    }

    return sb.toString();
  }

  /**
   * Splits each key on colons and keeps those whose first part is E (when isError) or U
   * (otherwise), ignoring case, as [code, magazineId, count]. E:404:17 with count 3 gives
   * [404,17,3].
   */
  private static ArrayList<int[]> extractRecords(SharedPreferences preference, boolean isError) {
    Set<String> keys = preference.getAll().keySet();
    String[] keyId;
    int cnt = 0;
    ArrayList<int[]> records = new ArrayList();

    for (String data: keys) {
      try {
        keyId = data.split(":");
        // The StartRecordTime key has neither E nor U as its first part, so it is skipped here.
        if (isError && keyId[0].equalsIgnoreCase("E") || !isError && keyId[0].equalsIgnoreCase("U")) {
          cnt = preference.getInt(data, 0);

          // Counts are capped at 99999 before they are summed.
          if (cnt > 99999) {
            cnt = 99999;
          }

          records.add(new int[]{Integer.parseInt(keyId[1]), Integer.parseInt(keyId[2]), cnt});
        }
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
    }

    return records;
  }

  /**
   * True only when the current year, in the default time zone, is the year tested here.
   */
  private static boolean checkYearIn2016() {
    Calendar calendar = Calendar.getInstance();
    return calendar.get(Calendar.YEAR) == 2016;
  }

  private static void sleep(long time) {
    try {
      Thread.sleep(time);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }
}
