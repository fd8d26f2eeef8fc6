/*
 * Counts photos per calendar day from repeated broadcasts. When the first broadcast of a new day
 * arrives, it reports the previous day's total as an analytics event and then restarts the count.
 * The count and the time of the last broadcast live in the private SHARE_PREF preferences. Each
 * call rewrites that time so the next call can tell whether the day changed.
 */
package com.teltario.collage.promotion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.teltario.collage.ga.AsusTracker;

import java.util.HashMap;
import java.util.Map;

public class CameraBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = CameraBroadcastReceiver.class.getSimpleName();

    private SharedPreferences mSharePreference;
    private final String CAMERA_TAKEN_TIME = "camera_taken_time";
    private final String CAMERA_TAKEN_PHOTO_NUM = "camera_taken_photo_num";

    /**
     * Analytics labels keyed by photo total. Only keys 1 to 10 exist, so any total above 10 must
     * be mapped to key 10 before lookup.
     */
    private static final Map<Integer, String> events = new HashMap<>();
    static {
        events.put(1, "Camera: 1 Photo");
        events.put(2, "Camera: 2 Photo");
        events.put(3, "Camera: 3 Photo");
        events.put(4, "Camera: 4 Photo");
        events.put(5, "Camera: 5 Photo");
        events.put(6, "Camera: 6 Photo");
        events.put(7, "Camera: 7 Photo");
        events.put(8, "Camera: 8 Photo");
        events.put(9, "Camera: 9 Photo");
        events.put(10, "Camera: 10 Up Photo");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "CameraBroadcastReceiver onReceive");
        mSharePreference = context.getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE);

        long lastTakenPhotoTime = mSharePreference.getLong(CAMERA_TAKEN_TIME, 0);
        int count;
        if (PromotionUtils.isToday(lastTakenPhotoTime)) {
            count = mSharePreference.getInt(CAMERA_TAKEN_PHOTO_NUM, 0);
            count += 1;
            mSharePreference.edit().putInt(CAMERA_TAKEN_PHOTO_NUM, count).commit();
        } else {
            count = mSharePreference.getInt(CAMERA_TAKEN_PHOTO_NUM, 0);
            // Totals 1–9 map to their own label. A total of 10 or more uses the "10 Up" label, and
            // a stored 0 before anything was counted sends no event.
            if(count < 10 && count > 0){
                AsusTracker.sendEvents(context,"Camera2","Action Take Photo",events.get(count),null);
            }else if(count >= 10){
                AsusTracker.sendEvents(context,"Camera2","Action Take Photo",events.get(10),null);
            }
            // The count restarts at 1, not 0, because the broadcast being handled is the new day's
            // first photo.
            mSharePreference.edit().putInt(CAMERA_TAKEN_PHOTO_NUM, 1).commit();
        }
        // Stored on every call, in both branches, so the next isToday check compares against this
        // broadcast.
        mSharePreference.edit().putLong(CAMERA_TAKEN_TIME, System.currentTimeMillis()).commit();
    }
}
