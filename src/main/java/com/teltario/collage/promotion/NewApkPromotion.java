/*
 * Schedules a one-time notification that a newer app version exists. The constructor passes this
 * instance to GtmHelper as its callback. When onLoadFinish reports success and the apk promotion
 * flag is on, startCalculate checks on a background thread whether a promotion is due.
 * stopCalculate always records the latest version in preferences. On result 0, it also sets an
 * alarm that fires NotifyBroadcast with notify_id 3. onSend then posts the notification and clears
 * the singleton.
 */
package com.teltario.collage.promotion;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.teltario.collage.GoogleAnalytics.AsusTracker;
import com.teltario.collage.gtm.GtmContainerCallBack;
import com.teltario.collage.gtm.GtmHelper;
import com.teltario.collage.util.GeoInfo;
import com.teltario.collage.util.Utils;
import com.teltario.lib.cv.parse.model.ContentDataItem;

import java.util.ArrayList;

public class NewApkPromotion extends AbstractPromotion implements GtmContainerCallBack,
        NotifyBroadcast.SendPromotionListener {

    /**
     * Cleared in onSend after notifying, so the next getInstance builds a fresh instance.
     */
    private static NewApkPromotion mInstance;

    public NewApkPromotion(Context context, Intent intent) {
        super(context, intent);
        GtmHelper.getInstance(mContext, this);
    }

    public static NewApkPromotion getInstance(Context context, Intent intent) {
        if (mInstance == null) {
            mInstance = new NewApkPromotion(context, intent);
        }
        return mInstance;
    }

    @Override
    public void startCalculate() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // a newer apk exists and has not been promoted yet
                if (!GeoInfo.isCNSku() && !isCheckLatestApkVersion(mContext, mContext.getPackageName())
                        && !Utils.isLatestApkVersion(mContext, mContext.getPackageName())) {
                    stopCalculate(0, null);
                }else{
                    stopCalculate(2, null);
                }
            }
        });
    }

    @Override
    public void stopCalculate(int result, Intent intent) {
        // This write happens before the result check, so result 2 also records the version.
        // isCheckLatestApkVersion then returns true for that version, and no promotion follows
        // until a newer version appears.
        mSharePreference.edit().putInt("NEW_APK_PROMOTION", Utils.getLatestApkVersion(mContext, mContext.getPackageName())).commit();
        if (result == 0) {
            setPromotionAlarm();
            AsusTracker.sendEvents(mContext, "Promotion", "Action Trigger Promotion",
                    "Promotion: Trigger NewApk Promotion", null);
        }
    }

    private void setPromotionAlarm() {
        Intent serviceIntent = new Intent(mContext, NotifyBroadcast.class);
        serviceIntent.putExtra("notify_id", 3);
        Log.d("NewApkPromotion", "setPromotionAlarm");
        NotifyBroadcast.addListener(this);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(mContext,
                3, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // DEBUG fires immediately. Otherwise the alarm fires at the time from getAlarmTime(2). RTC
        // does not wake the device.
        if (DEBUG) {
            am.set(AlarmManager.RTC, System.currentTimeMillis(), pi);
        } else {
            am.set(AlarmManager.RTC, getAlarmTime(2), pi);
        }
    }

    private boolean isCheckLatestApkVersion(Context context, String appPackageName) {
        int latestVersion = Utils.getLatestApkVersion(context, appPackageName);
        // Defaults to 0 when nothing has been recorded yet.
        int CheckedVersion = mSharePreference.getInt("NEW_APK_PROMOTION", 0);
        return latestVersion == CheckedVersion;
    }

    @Override
    public void onSend(ArrayList<ContentDataItem> magazineList, Intent intent) {
        Log.d("NewApkPromotion", "onSend");
        // Broadcasts with other ids, such as 1 from NewContentPromotion, are ignored here.
        if (intent.getIntExtra("notify_id", -1) == 3) {
            // Unregistering before posting means one alarm produces one notification from this
            // listener.
            NotifyBroadcast.removeListener(this);
            sendPromoteNotification(mContext.getResources().getString(2131231098),
		    mContext.getResources().getString(2131231096), null, intent);
            if (mInstance != null) {
                mInstance = null;
            }
        }
    }

    @Override
    public void onLoadFinish(boolean isSuccess) {
        Log.d("NewApkPromotion", "onLoadFinish loadSuccess = " + isSuccess);
        // A failed load or a disabled flag schedules nothing and leaves the stored version
        // unchanged.
        if (isSuccess) {
            boolean enable = GtmHelper.getEnableApkPromotion();
            Log.d("NewApkPromotion", "enable = " + enable);
            if (enable) {
                startCalculate();
            }
        }
    }
}
