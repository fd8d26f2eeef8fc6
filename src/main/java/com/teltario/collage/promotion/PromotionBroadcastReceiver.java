/*
 * Starts and stops photo promotions in response to power and debug broadcasts, keeping completion
 * state in the "SHARE_PREF" preferences. On power connect it calls
 * PromotionUtils.setPromotionAlarm, clears a daily completion record left from an earlier day, and
 * starts the daily retrospect promotion if today is not yet marked complete. On power disconnect
 * it asks the promotions held by this object to stop. A debug action starts one promotion chosen
 * by an extra. When the daily retrospect promotion reports a failure through onFailState, the
 * weekly one may be started in its place.
 */
package com.teltario.collage.promotion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.teltario.collage.app.MyApplication;
import com.teltario.collage.util.Utils;

import java.util.Calendar;

public class PromotionBroadcastReceiver extends BroadcastReceiver implements AbstractPromotion.FailStateListener
{
    /**
     * Context and intent of the latest broadcast, kept so onFailState can start the weekly
     * promotion later with the same ones.
     */
    private Context mContext;
    private Intent mIntent;
    /**
     * Promotion instances started by this receiver object; the disconnect branch acts only on
     * those that are non-null here.
     */
    private RetrospectTodayPromotion mRetrospectTodayPromotion;
    private FestivalPromotion mFestivalPromotion;
    private BirthdayPromotion mBirthdayPromotion;
    private FestivalNoFacePromotion mFestivalNoFacePromotion;
    private RetrospectWeekPromotion mRetrospectWeekPromotion;

    private static final String TAG = PromotionBroadcastReceiver.class.getSimpleName();

    private SharedPreferences mSharePreference;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(TAG, "MyApplication.isEnableInstant = " + MyApplication.isEnableInstant);
        Log.d(TAG, "hasWriteExternalStoragePermission = " + Utils.hasWriteExternalStoragePermission(context));
        Log.d(TAG, "getAction = " + intent.getAction());

        mContext = context;
        mIntent = intent;

        try
        {
            if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED))
            {
                if (MyApplication.isEnableInstant)
                {
                    PromotionUtils.setPromotionAlarm(mContext);
                    if (Utils.hasWriteExternalStoragePermission(context))
                    {
                        // Registers before the promotion starts, so a failure it reports reaches
                        // onFailState.
                        AbstractPromotion.addListener(this);
                        mSharePreference = context.getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE);
                        // Resetting comes first: a completion time from an earlier day is set back
                        // to 0, so the check below lets today's run start.
                        resetCompleteRecord(2);
                        if (isNotCompleteRecord(2))
                        {
                            mRetrospectTodayPromotion = RetrospectTodayPromotion.getInstance(context, intent);
                        }
                    }
                }
            }
            else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED))
            {
                if (MyApplication.isEnableInstant)
                {
                    PromotionUtils.setPromotionAlarm(mContext);
                }
                if (mRetrospectTodayPromotion != null)
                {
                    mRetrospectTodayPromotion.stopCalculate(1, null);
                }
                if (mFestivalPromotion != null)
                {
                    mFestivalPromotion.stopCalculate(1, null);
                }
                if (mRetrospectWeekPromotion != null)
                {
                    mRetrospectWeekPromotion.stopCalculate(1, null);
                }
            }
            else if (intent.getAction().equals("com.example.photocollagedemo"))
            {
                // Debug runs need the debug_promotion extra and storage permission; the debug flag
                // is set in PromotionUtils, and debug_time (default 0) is kept for the date checks
                // in onFailState.
                if (intent.hasExtra("debug_promotion") && Utils.hasWriteExternalStoragePermission(context))
                {
                    String debug_promotion = intent.getStringExtra("debug_promotion");
                    AbstractPromotion.addListener(this);
                    PromotionUtils.setDebugValue(true);
                    mDebugTime = intent.getLongExtra("debug_time", 0);
                    // A debug_promotion value matching none of the cases below starts nothing.
                    if (MyApplication.isEnableInstant && debug_promotion != null)
                    {
                        if (debug_promotion.equals("debug_respect"))
                        {
                            mRetrospectTodayPromotion = RetrospectTodayPromotion.getInstance(context, intent);
                        }
                        else if (debug_promotion.equals("debug_festival"))
                        {
                            mFestivalPromotion = FestivalPromotion.getInstance(context, intent);
                        }
                        else if (debug_promotion.equals("debug_festival_noface"))
                        {
                            mFestivalNoFacePromotion = FestivalNoFacePromotion.getInstance(context, intent);
                        }
                        else if (debug_promotion.equals("debug_respect_week"))
                        {
                            mRetrospectWeekPromotion = RetrospectWeekPromotion.getInstance(context, intent);
                        }
                        else if (debug_promotion.equals("debug_birthday"))
                        {
                            mBirthdayPromotion = BirthdayPromotion.getInstance(context, intent);
                        }
                        else if (debug_promotion.equals("debug_precious_promotion"))
                        {
                            // Copies every extra of this broadcast into an explicit broadcast
                            // addressed to the ContinuousShootingPromotion component.
                            Intent msgIntent = new Intent(mContext, ContinuousShootingPromotion.class);
                            msgIntent.putExtras(intent);
                            mContext.sendBroadcast(msgIntent);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Catches anything thrown while dispatching, including a NullPointerException for an
            // intent with no action, so the receiver only logs it.
            Log.e(TAG, "promotion error = " + e.toString());
        }
    }

    /**
     * Clears the completion time, file lists and time record of one promotion type (daily keys for
     * 2, weekly keys for 5; other types are ignored) when the stored completion date is before
     * today's year, month and day. A stored 0 leaves nothing to clear, and a completion time later
     * than now is kept. Example: completed on the 14th, now the 15th of the same month, so all
     * four entries are reset; completed earlier today, nothing changes.
     */
    private void resetCompleteRecord(int type)
    {
        String complete_record = null;
        String file_record = null;
        String time_record = null;
        String file_no_face_record = null;
        if (type == 2)
        {
            complete_record = "complete_record";
            file_record = "file_record";
            time_record = "time_record";
            file_no_face_record = "file_no_face_record";
        }
        else if (type == 5)
        {
            complete_record = "weekly_complete_record";
            file_record = "weekly_file_record";
            time_record = "weekly_time_record";
            file_no_face_record = "weekly_file_no_face_record";
        }
        else
        {
            return;
        }
        long last_complete_time = mSharePreference.getLong(complete_record, 0);
        if (last_complete_time != 0)
        {
            Calendar lastSuccCal = Calendar.getInstance();
            lastSuccCal.setTimeInMillis(last_complete_time);
            int last_success_year = lastSuccCal.get(Calendar.YEAR);
            int last_success_month = lastSuccCal.get(Calendar.MONTH) + 1;
            int last_success_day = lastSuccCal.get(Calendar.DAY_OF_MONTH);

            Calendar currentCal = Calendar.getInstance();
            int current_year = currentCal.get(Calendar.YEAR);
            int current_month = currentCal.get(Calendar.MONTH) + 1;
            int current_day = currentCal.get(Calendar.DAY_OF_MONTH);

            if (last_success_year < current_year || last_success_year == current_year && last_success_month < current_month) // if current month != last success month, delete the completion record
            {
                // Each entry is written with its own synchronous commit rather than one combined
                // edit.
                mSharePreference.edit().putLong(complete_record, 0).commit();
                mSharePreference.edit().putString(file_record, "").commit();
                mSharePreference.edit().putLong(time_record, 0).commit();
                mSharePreference.edit().putString(file_no_face_record, "").commit();
            }
            else if (last_success_year == current_year && last_success_month == current_month && last_success_day < current_day) // if current day != last success day, delete the completion record
            {
                mSharePreference.edit().putLong(complete_record, 0).commit();
                mSharePreference.edit().putString(file_record, "").commit();
                mSharePreference.edit().putLong(time_record, 0).commit();
                mSharePreference.edit().putString(file_no_face_record, "").commit();
            }
        }
    }

    /**
     * True only when the type's completion time reads 0, meaning never set or reset by
     * resetCompleteRecord; types other than 2 and 5 give false.
     */
    private boolean isNotCompleteRecord(int type)
    {
        boolean isNotCompleteRecord = false;
        String complete_record = null;
        if (type == 2)
        {
            complete_record = "complete_record";
        }
        else if (type == 5)
        {
            complete_record = "weekly_complete_record";
        }
        else
        {
            return isNotCompleteRecord;
        }
        long last_complete_time = mSharePreference.getLong(complete_record, 0);
        if (last_complete_time == 0)
        {
            isNotCompleteRecord = true;
        }
        return isNotCompleteRecord;
    }

    /**
     * Time taken from the debug broadcast's debug_time extra; in debug mode onFailState and
     * hasOtherPromotion use it in place of the clock.
     */
    private long mDebugTime;

    /**
     * True when either the general or the festival success time falls in the current week
     * according to PromotionUtils.isThisWeek; mSharePreference must be set first, which
     * onFailState does.
     */
    private boolean hasOtherPromotion()
    {
        long success_record = mSharePreference.getLong("success_record", 0);
        long festival_success_record = mSharePreference.getLong("festival_success_record", 0);
        return PromotionUtils.isThisWeek(success_record, PromotionUtils.getDebugValue(), mDebugTime) || PromotionUtils.isThisWeek(festival_success_record, PromotionUtils.getDebugValue(), mDebugTime);
    }

    @Override
    public void onFailState(int type)
    {
        Log.d(TAG, "onFailState from = " + type);
        // Unregisters first, then registers again only for a type 2 failure, so a failure of the
        // weekly promotion started below also reaches this method.
        AbstractPromotion.removeListener(this);
        if (MyApplication.isEnableInstant)
        {
            mSharePreference = mContext.getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE);
            if (type == 2)
            {
                AbstractPromotion.addListener(this);
                // Weekly keys are cleared by the same rule as the daily ones, whenever their
                // completion time is from an earlier day.
                resetCompleteRecord(5);
                long currentTime = PromotionUtils.getDebugValue() ? mDebugTime : System.currentTimeMillis();
                // && binds tighter than ||, so this reads: Sunday and (debug mode or (weekly not
                // yet complete and no other promotion this week)); in debug mode the stored
                // records are skipped, but Sunday, judged from mDebugTime, is still required.
                if (PromotionUtils.isSunday(currentTime) && (PromotionUtils.getDebugValue() || isNotCompleteRecord(5) && ! hasOtherPromotion()))
                {
                    mRetrospectWeekPromotion = RetrospectWeekPromotion.getInstance(mContext, mIntent);
                }
            }
        }
    }
}
