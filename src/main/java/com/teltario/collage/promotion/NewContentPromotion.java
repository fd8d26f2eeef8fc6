/*
 * Schedules a notification about new magazine or sticker content. onLoadFinish stores whether
 * content promotion is enabled and then starts the calculation in every case. startCalculate
 * snapshots the stored old magazine and sticker versions, calls the ContentVendor's isNew, and
 * compares the snapshots with the latest versions in the callback. If either is newer,
 * stopCalculate sets an alarm with notify_id 1 and saves the current versions as old. onSend later
 * updates the badge, posts the notification only when promotion is enabled, and clears the
 * singleton.
 */
package com.teltario.collage.promotion;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.teltario.collage.GoogleAnalytics.AsusTracker;
import com.teltario.collage.cv.ContentVendorHelper;
import com.teltario.collage.gtm.GtmContainerCallBack;
import com.teltario.collage.gtm.GtmHelper;
import com.teltario.collage.util.Utils;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.parse.model.ContentDataItem;

import java.util.ArrayList;
import java.util.Map;

public class NewContentPromotion extends AbstractPromotion implements GtmContainerCallBack,
        NotifyBroadcast.SendPromotionListener {

    private static NewContentPromotion mInstance;
    private ContentVendor mContentVendor;
    /**
     * Set in the isNew callback and read by setPromotionAlarm to choose the new_content value.
     */
    private boolean mIsMagazineNew = false;
    private boolean mIsStickerNew = false;
    private int mOldMagazineVersion;
    private long mOldStickerVersion;
    /**
     * Gates only the notification in onSend. The alarm, the stored versions and the badge update
     * happen either way.
     */
    private boolean mEnablePromotion = false;

    public NewContentPromotion(Context context, Intent intent) {
        super(context, intent);
        GtmHelper.getInstance(mContext, this);
    }

    public static NewContentPromotion getInstance(Context context, Intent intent) {
        if (mInstance == null) {
            mInstance = new NewContentPromotion(context, intent);
        }
        return mInstance;
    }

    @Override
    public void startCalculate() {
        // The old versions are snapshotted before the vendor call, and the callback compares these
        // saved values.
        mOldMagazineVersion = ContentVendorHelper.getOldMagazineVersion(mContext);
        mOldStickerVersion = ContentVendorHelper.getOldStickerVersion(mContext);
        Log.d("NewContentPromotion", "mOldMagazineVersion = " + mOldMagazineVersion + ", mOldStickerVersion = " + mOldStickerVersion);
        mContentVendor = ContentVendorHelper.getInstance(mContext, null);
        mContentVendor.isNew(new ContentVendor.NewArrivalCallback() {
            @Override
            public void onResult(Map<String, Boolean> isTypesNew) {
                mIsMagazineNew = !ContentVendorHelper.isLatestMagazineVersion(mContext, mOldMagazineVersion);
                mIsStickerNew = !ContentVendorHelper.isLatestStickerVersion(mContext, mOldStickerVersion);
                Log.d("NewContentPromotion", "mIsMagazineNew = " + mIsMagazineNew + ", mIsStickerNew = " + mIsStickerNew);

                if (mIsMagazineNew || mIsStickerNew) {
                    // Result 0 schedules the alarm, while result 2 leaves everything unchanged.
                    stopCalculate(0, null);
                    AsusTracker.sendEvents(mContext, "Promotion", "Action Trigger Promotion",
                            "Promotion: Trigger NewContent Promotion", null);
                }else{
                    stopCalculate(2, null);
                }
            }
        });
    }

    @Override
    public void stopCalculate(int result, Intent intent) {
        if (result == 0) {
            setPromotionAlarm();
            // Saved only after scheduling, so the same content does not trigger another promotion
            // on the next calculation.
            ContentVendorHelper.setOldMagazineVersion(mContext);
            ContentVendorHelper.setOldStickerVersion(mContext);
        }
    }

    private void setPromotionAlarm() {
        Intent serviceIntent = new Intent(mContext, NotifyBroadcast.class);
        serviceIntent.putExtra("notify_id", 1);
        // 0: new magazine, 1: new sticker
        serviceIntent.putExtra("new_content", mIsMagazineNew ? 0 : 1);
        Log.d("NewContentPromotion", "setPromotionAlarm");
        NotifyBroadcast.addListener(this);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(mContext,
                1, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // DEBUG fires immediately. Otherwise the alarm fires at the time from getAlarmTime(5).
        if (DEBUG) {
            am.set(AlarmManager.RTC, System.currentTimeMillis(), pi);
        } else {
            am.set(AlarmManager.RTC, getAlarmTime(5), pi);
        }
    }

    @Override
    public void onSend(ArrayList<ContentDataItem> magazineList, Intent intent) {
        Log.d("NewContentPromotion", "onSend");
        // Id 1 separates this alarm from NewApkPromotion's id 3.
        if (intent.getIntExtra("notify_id", -1) == 1) {
            NotifyBroadcast.removeListener(this);
            // The badge is updated whenever this alarm arrives, even with promotion disabled.
            Utils.updateBadge(mContext, 1);

            if (mEnablePromotion) {
                // A missing extra reads as -1, which matches neither branch, so nothing is posted.
                int whatContent = intent.getIntExtra("new_content", -1);
                if (whatContent == 0) {
                    sendPromoteNotification(mContext.getResources().getString(2131230933),
                            mContext.getResources().getString(2131230932), null, intent);
                } else if (whatContent == 1) {
                    sendPromoteNotification(mContext.getResources().getString(2131230935),
                            mContext.getResources().getString(2131230934), null, intent);
                }
            }
            if (mInstance != null) {
                mInstance = null;
            }
        }
    }

    @Override
    public void onLoadFinish(boolean isSuccess) {
        Log.d("NewContentPromotion", "onLoadFinish loadSuccess = " + isSuccess);
        if (isSuccess) {
            mEnablePromotion = GtmHelper.getEnableContentPromotion();
        } else {
            mEnablePromotion = false;
        }
        Log.d("NewContentPromotion", "enable = " + mEnablePromotion);
        // Runs even after a failed load, so versions are still tracked with promotion disabled.
        startCalculate();
    }

}
