/*
 * Decides whether a no-face festival notification (dog day or cat day) should be shown today, and
 * if so schedules and posts it through one shared instance. Construction asks the tag-manager
 * container for settings and also starts a 10-second fallback; whichever answers first triggers
 * startCalculate. A positive result sets an alarm to NotifyBroadcast with ID 7 and registers this
 * object as its listener. The broadcast then comes back through onSend, which checks for Wi-Fi and
 * permission, records the success time, posts the notification and drops the instance. A negative
 * result, or a disabled container setting, reports failure code 7 to the fail listeners and drops
 * the instance at once.
 */
package com.teltario.collage.promotion;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.collage.R;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.gtm.GtmContainerCallBack;
import com.teltario.collage.gtm.GtmHelper;
import com.teltario.collage.template.TemplateMultiPickerActivity;
import com.teltario.collage.util.Utils;
import com.teltario.lib.cv.parse.model.ContentDataItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

public class FestivalNoFacePromotion extends AbstractPromotion implements GtmContainerCallBack,
NotifyBroadcast.SendPromotionListener{
    private static final String TAG = FestivalNoFacePromotion.class.getSimpleName();

    /**
     * Kept from getInstance until releaseInstance. While it is set, later getInstance calls reuse
     * it and ignore their new intent.
     */
    private static FestivalNoFacePromotion mInstance;

    /**
     * Set by whichever of onLoadFinish and the timeout runs first. The other one then returns, so
     * a single instance starts calculating only once.
     */
    private boolean mIsBack;

    private static FestivalPromotionUtils.DogDay DOG_DAY;
    private static FestivalPromotionUtils.CatDay CAT_DAY;
    /**
     * Static but rebuilt by each constructor. Its order (dog day, then cat day) decides which
     * festival wins when both match, because the loop stops at the first match.
     */
    private static List<FestivalPromotionUtils.Festival> mFestivals;

    public FestivalNoFacePromotion(Context context, Intent notifyIntent) {
        super(context, notifyIntent);

        if (mDebug) {
            mDebugTime = notifyIntent.getLongExtra("debug_time", 0);
        }

        this.mIsBack = false;
        initFestivalCandidate();
        // Passes this object as the callback, so the container answer arrives in onLoadFinish.
        GtmHelper.getInstance(mContext, this);

        // Fall back to calculating without the container if it has not answered in time
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mIsBack) {
                    mIsBack = true;
                    startCalculate(mIntent);
                }
            }
        }, 10000);
    }

    public static synchronized FestivalNoFacePromotion getInstance(Context context, Intent notifyIntent) {
        Log.d(TAG, "instance = " + (mInstance == null));
        if (mInstance == null) {
            mInstance = new FestivalNoFacePromotion(context, notifyIntent);
        }
        return mInstance;
    }

    @Override
    protected void startCalculate(Intent intent) {
        // In debug mode, the date is taken from the debug_time extra instead of the clock.
        Calendar calendar = Calendar.getInstance();
        if (mDebug) {
            calendar.setTimeInMillis(mDebugTime);
        }
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        boolean hasNoFaceFestival = false;
        // Written by every stopCalculate, whether it succeeds or fails, so it marks the last day a
        // calculation ran.
        long completeTime = mSharePreference.getLong("festival_noface_complete_record", 0);
        for (FestivalPromotionUtils.Festival festival : mFestivals) {
            boolean isToday = festival.isNow(month, day, year);
            Log.d(TAG, "startCalculate isNow = " + isToday + ", name = " + festival.getName());
            // Outside debug mode, a festival qualifies only if today is within it, no success was
            // recorded within it, and no calculation already ran today. For example, a second
            // trigger on the same dog day fails because completeTime is today, even if the first
            // one failed.
            if (isToday && (!(hasPromotion(festival) || PromotionUtils.isToday(completeTime)) || mDebug)) {
                hasNoFaceFestival = true;
                Intent calculateResult = new Intent();
                calculateResult.putExtra("festival_count", festival.getFestivalIndex());
                stopCalculate(0, calculateResult);
                break;
            }
        }

        if (!hasNoFaceFestival) {
            // Any nonzero result is treated as failure; 2 is the value used here.
            this.stopCalculate(2, null);
        }
    }

    @Override
    protected void stopCalculate(int result, Intent intent) {
        // On success the instance is not released; it stays registered until onSend handles the
        // alarm broadcast.
        if (result == 0) {
            setPromotionAlarm(intent.getIntExtra("festival_count", 0));
        } else {
            if (mDebug) {
                this.sendDebugIntent(false);
            }
            notifyFail();
            releaseInstance();
        }
        // Stored after both branches, which is what blocks a second calculation on the same day.
        mSharePreference.edit().putLong("festival_noface_complete_record", System.currentTimeMillis()).commit();
    }

    @Override
    protected void sendPromoteNotification(String notiTitle, String notiText, ArrayList<ContentDataItem> magazines, Intent intent) {
        int notifyID = intent.getIntExtra("notify_id", -1);
        int effectType = intent.getIntExtra("effect_type", -1);
        Log.d(TAG, "notifyID = " + notifyID + ", effectType = " + effectType);

        Intent intentMagazine = new Intent(mContext.getApplicationContext(), TemplateMultiPickerActivity.class);
        intentMagazine.putExtra("PhotoCollagePromotion", true);
        intentMagazine.putExtra("PhotoCollageNotifyID", notifyID);
        if (mDebug) {
            intentMagazine.putExtra("PhotoCollageDebugTime", mDebugTime);
        }

        // Using notifyID as the request code together with FLAG_UPDATE_CURRENT refreshes the
        // extras of an existing pending intent for the same ID instead of creating another.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext.getApplicationContext(), notifyID, intentMagazine, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;
        // From Lollipop on, the notification gets a separate small icon and a large app icon;
        // earlier versions use the app icon as the small icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notification = new NotificationCompat.Builder(mContext.getApplicationContext())
                    .setSmallIcon(R.drawable.noti_icon)
                    .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.collage32))
                    .setContentTitle(notiTitle)
                    .setContentText(notiText)
                    .setContentIntent(pendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(notiText))
                    .setAutoCancel(true)
                    .build();
        } else {
            notification = new NotificationCompat.Builder(mContext.getApplicationContext())
                    .setSmallIcon(R.drawable.collage32)
                    .setContentTitle(notiTitle)
                    .setContentText(notiText)
                    .setContentIntent(pendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(notiText))
                    .setAutoCancel(true)
                    .build();
        }
        // Posting again with the same ID replaces an earlier notification rather than stacking
        // them.
        nm.notify(notifyID, notification);
    }

    @Override
    protected void sendDebugIntent(boolean sendNotification) {
        Intent intent = new Intent();
        intent.setAction("com.teltario.collage");
        intent.putExtra("debug_promotion", "debug_festival_noface");
        intent.putExtra("debug_result", sendNotification);
        mContext.sendBroadcast(intent);
    }

    @Override
    protected void releaseInstance() {
        // Dropping the static reference makes the next getInstance build a fresh object, which
        // again loads the container and starts a new timeout.
        if (mInstance != null) {
            mInstance = null;
        }
    }

    private void setPromotionAlarm(int count) {
        Intent broadcastIntent = new Intent(mContext, NotifyBroadcast.class);
        broadcastIntent.putExtra("notify_id", 7);
        broadcastIntent.putExtra("festival_count", count);
        Log.d(TAG, "setPromotionAlarm");

        // Registered before the alarm is set so that the broadcast it triggers reaches onSend.
        NotifyBroadcast.addListener(this);

        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Request code 7 with FLAG_CANCEL_CURRENT replaces any alarm intent still pending from an
        // earlier run.
        PendingIntent intent = PendingIntent.getBroadcast(mContext, 7, broadcastIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (mDebug) {
            // Debug mode fires the alarm immediately.
            am.setExact(AlarmManager.RTC, System.currentTimeMillis(), intent);
        } else {
            // Otherwise isBeforeTenClock picks between the two getAlarmTime variants from the base
            // class.
            if (isBeforeTenClock()) {
                Log.d(TAG, "ten o'clock");
                am.setExact(AlarmManager.RTC, getAlarmTime(1), intent);
            } else {
                Log.d(TAG, "thirty min");
                am.setExact(AlarmManager.RTC, getAlarmTime(4), intent);
            }
        }
    }

    private void initFestivalCandidate() {
        DOG_DAY = new FestivalPromotionUtils.DogDay();
        CAT_DAY = new FestivalPromotionUtils.CatDay();

        mFestivals = new ArrayList<FestivalPromotionUtils.Festival>();
        mFestivals.add(DOG_DAY);
        mFestivals.add(CAT_DAY);
    }

    private boolean hasPromotion(FestivalPromotionUtils.Festival festival) {
        // Returns false when no success was ever stored (0). Otherwise it asks the festival
        // whether the date of the last success falls within it.
        long lastFestivalTime = mSharePreference.getLong("festival_noface_success_record", 0);
        boolean isToday = false;
        if (lastFestivalTime != 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(lastFestivalTime);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            isToday = festival.isNow(month, day, year);
        }
        return isToday;
    }

    private void notifyFail() {
        HashSet<FailStateListener> failListeners;
        synchronized(mFailListeners) {
            // Snapshot under the lock, then calls outside it, as with the update listeners of the
            // face detection service.
            failListeners = (HashSet<FailStateListener>) mFailListeners.clone();
        }

        for (FailStateListener listener : failListeners) {
            // 7 is the same ID this promotion uses for its alarm and notification.
            listener.onFailState(7);
        }
    }

    @Override
    public void onLoadFinish(boolean loadSuccess) {
        Log.d(TAG, "onLoadFinish loadSuccess = " + loadSuccess);

        // The timeout already started the calculation, so a late container answer is ignored.
        if (mIsBack) {
            return;
        }
        mIsBack = true;
        if (loadSuccess) {
            // When the container loads and turns the feature off, no calculation happens; the
            // promotion fails and releases itself.
            boolean enable = GtmHelper.getEnableFestivalPromotion();
            Log.d(TAG, "enable = " + enable);
            if (enable) {
                startCalculate(mIntent);
            } else {
                notifyFail();
                releaseInstance();
            }
        } else {
            // A failed container load does not block the promotion; it calculates as though the
            // feature were enabled.
            startCalculate(mIntent);
        }
    }

    @Override
    public void onSend(ArrayList<ContentDataItem> magazineList, Intent intent) {
        Log.d(TAG, "send noface festival promotion");

        int notifyID = intent.getIntExtra("notify_id", -1);
        // Broadcasts for other IDs are ignored.
        if (notifyID == 7) {
            // Unregisters as soon as its own broadcast arrives, so later ID 7 broadcasts do not
            // reach this object, which is about to be released.
            NotifyBroadcast.removeListener(this);

            // Without Wi-Fi or the permission, the instance is released without a notification, a
            // success record or a fail report.
            if (!PromotionUtils.hasWiFiNetwork(mContext) || !Utils.checkCTAPermission(mContext)) {
                if (mDebug) {
                    sendDebugIntent(false);
                }
                releaseInstance();
                return;
            }
            if (mDebug) {
                sendDebugIntent(true);
            }
            // The success time is stored before the text is checked, so a count with no text still
            // counts as this festival's promotion.
            mSharePreference.edit().putLong("festival_noface_success_record", System.currentTimeMillis()).commit();
            AsusTracker.sendEvents(mContext, "Promotion", "Action Trigger Promotion", "Promotion: Trigger Festival Promotion", null);
            int count = intent.getIntExtra("festival_count", -1);
            Log.d(TAG, "count = " + count);
            String text = getNotificationText(count);
            String notiTitle = mContext.getResources().getString(R.string.app_name);
            if (!TextUtils.isEmpty(text)) {
                sendPromoteNotification(notiTitle, text, magazineList, intent);
            } else {
                Log.e(TAG, "text is null");
            }
            // Released on every path through the ID 7 branch, including when no text was found.
            releaseInstance();
        }
    }

    private String getNotificationText(int count) {
        String text = null;
        // The counts come from getFestivalIndex. Any value other than cat or dog day gives null and
        // no notification is posted.
        switch (count) {
            case FestivalPromotionUtils.INDEX_CAT:
                text = mContext.getResources().getString(R.string.festival_noti_text_cat_day);
                break;
            case FestivalPromotionUtils.INDEX_DOG:
                text = mContext.getResources().getString(R.string.festival_noti_text_dog_day);
                break;
        }
        return text;
    }
}
