/*
 * Decides whether today falls in one of twelve birthday windows and, if so, schedules and posts a
 * birthday notification that opens the template picker. The single instance built by getInstance
 * asks GTM for its config. It then calls startCalculate from onLoadFinish or from a 10-second
 * fallback, whichever runs first. A match sets an AlarmManager broadcast with notify_id 6 and
 * registers with NotifyBroadcast. onSend then checks Wi-Fi and consent, records success, posts the
 * notification and releases the instance. Success and completion times kept in SharedPreferences
 * are used to skip repeat runs.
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
import android.util.Log;

import com.teltario.collage.R;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.gtm.GtmContainerCallBack;
import com.teltario.collage.gtm.GtmHelper;
import com.teltario.collage.promotion.BirthdayPromotionUtils.Aquarius;
import com.teltario.collage.promotion.BirthdayPromotionUtils.Aries;
import com.teltario.collage.promotion.BirthdayPromotionUtils.Birthday;
import com.teltario.collage.promotion.BirthdayPromotionUtils.Cancer;
import com.teltario.collage.promotion.BirthdayPromotionUtils.Capricorn;
import com.teltario.collage.promotion.BirthdayPromotionUtils.Gemini;
import com.teltario.collage.promotion.BirthdayPromotionUtils.Leo;
import com.teltario.collage.promotion.BirthdayPromotionUtils.Libra;
import com.teltario.collage.promotion.BirthdayPromotionUtils.Pisces;
import com.teltario.collage.promotion.BirthdayPromotionUtils.Sagittarius;
import com.teltario.collage.promotion.BirthdayPromotionUtils.Scorpio;
import com.teltario.collage.promotion.BirthdayPromotionUtils.Taurus;
import com.teltario.collage.promotion.BirthdayPromotionUtils.Virgo;
import com.teltario.collage.template.TemplateMultiPickerActivity;
import com.teltario.collage.util.Utils;
import com.teltario.lib.cv.parse.model.ContentDataItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BirthdayPromotion extends AbstractPromotion implements GtmContainerCallBack, NotifyBroadcast.SendPromotionListener {

	private static final String TAG = BirthdayPromotion.class.getSimpleName();

	/**
	 * Cleared by releaseInstance, so the next getInstance builds a fresh object that repeats the
	 * GTM request and the timer.
	 */
	private static BirthdayPromotion mInstance = null;

	private boolean mIsBack;

	/**
	 * Rebuilt by every constructor. List order sets priority, since startCalculate stops at the
	 * first window that matches.
	 */
	private static List<Birthday> mBirthdays;
	private static Aries ARIES;
	private static Taurus TAURUS;
	private static Gemini GEMINI;
	private static Cancer CANCER;
	private static Leo LEO;
	private static Virgo VIRGO;
	private static Libra LIBRA;
	private static Scorpio SCORPIO;
	private static Sagittarius SAGITTARIUS;
	private static Capricorn CAPRICORN;
	private static Aquarius AQUARIUS;
	private static Pisces PISCES;

    /**
     * Synchronized so that concurrent first calls build only one instance. Later calls ignore
     * their arguments and return the existing object, which keeps its original intent.
     */
    public static synchronized BirthdayPromotion getInstance(Context context, Intent intent) {
    	Log.d(TAG, "instance = " + (mInstance == null));

    	if (mInstance == null) {
    		mInstance = new BirthdayPromotion(context, intent);
    	}

    	return mInstance;
    }    	

    /**
     * The constructor is public, so constructing directly bypasses the singleton and starts a
     * separate GTM request and timer.
     */
    public BirthdayPromotion(Context context, Intent intent) {
        super(context, intent);

		if (PromotionUtils.getDebugValue()) {
			// Defaults to 0 if the extra is absent, in which case debug mode makes startCalculate
			// use the epoch's date as today.
			mDebugTime = intent.getLongExtra("debug_time", 0);
		}

		// Must be false before the GTM request. Whichever of onLoadFinish and the 10 s fallback
		// below comes first sets it true, and the other then does nothing.
		mIsBack = false;
    	initBirthdayCandidate();
    	// Passes itself as the callback, so onLoadFinish ends the wait.
    	GtmHelper.getInstance(mContext, this);

    	//10 secs for gtm getinstance finish
    	new Handler().postDelayed(new Runnable() {
    		// new Handler() binds to the constructing thread's Looper, so the constructor must run
    		// on a thread that has one, and this runs later on that thread.
    		public void run() {
    			if (!mIsBack) {
    				mIsBack = true;
	    			startCalculate(mIntent);
    			}
    		}
    	}, 10000);
    }

    @Override
    //Call to start calculate if it is turn for birthday promotion
    public void startCalculate(Intent intent) {
    	// In debug mode the clock is replaced by mDebugTime, so the window test uses that date.
    	Calendar calendar = Calendar.getInstance();

    	if (mDebug) {
    		calendar.setTimeInMillis(mDebugTime);
    	}

   		int year = calendar.get(Calendar.YEAR);
    	// Calendar.MONTH is zero-based, so adding 1 gives 1 to 12 for Birthday.isNow; hasPromotion
    	// converts the same way.
    	int month = calendar.get(Calendar.MONTH) + 1;
    	int day = calendar.get(Calendar.DATE);
    	boolean startBirthday = false;

    	long completeTime = mSharePreference.getLong("birthday_complete_record", 0);

        for (Birthday birthday : mBirthdays) {
        	boolean check = birthday.isNow(month, day, year);

        	// && binds tighter than ||, so this reads check && ((no success in this window && not
        	// completed today) || mDebug). In debug mode, any matching window starts regardless of
        	// the records.
        	if (check && (!hasPromotion(birthday) && !PromotionUtils.isToday(completeTime) || mDebug)) {
        		startBirthday = true;
        		Intent valueIntent = new Intent();
        		valueIntent.putExtra("birthday_count", birthday.getBirthdayIndex());

        		//0 indicate that this candidate is duty and should stop for calculating
        		stopCalculate(0, valueIntent);
        		break;
        	}
        }

        //not your turn
        if (!startBirthday) {
        	// Any non-zero value gives the same result; stopCalculate treats them all alike.
        	stopCalculate(2, null);
        }
    }

    @Override
    //value 0 means it is your turn, anything else means it is not
    public void stopCalculate(int value, Intent intent) {
        // intent is only read when value is 0, so callers may pass null otherwise.
        if (value == 0) {
        	int count = intent.getIntExtra("birthday_count", 0);

    		//Set alarm for 10 PM today or 15 min after
     		setPromotionAlarm(count);
     	} else {
	    	if (mDebug) {
	    		sendDebugIntent(false);		
	    	}
	    	
	        // The scheduled path keeps the instance alive, because it stays registered with
	        // NotifyBroadcast until onSend releases it.
	        releaseInstance();
     	}

     	// Written on both paths using the real clock, even in debug mode; startCalculate passes it
     	// to PromotionUtils.isToday to skip a second run.
     	mSharePreference.edit().putLong("birthday_complete_record", System.currentTimeMillis()).commit();
    }
    
    @Override
    public void sendPromoteNotification(String title, String text, ArrayList<ContentDataItem> magazineList, Intent intent) {
		AsusTracker.sendEvents(mContext, "Promotion", "Action Show Promotion", "Promotion: Show Birthday Promotion", null);

    	// notify_id comes from the alarm intent built in setPromotionAlarm, so it is 6 and serves
    	// as both the request code and the notification id.
    	int notifyID = intent.getIntExtra("notify_id", -1);
    	int effectType = intent.getIntExtra("effect_type", -1);
    	Log.d(TAG, "notifyID = " + notifyID + ", effectType = " + effectType);

        Intent appIntent = new Intent(mContext.getApplicationContext(), TemplateMultiPickerActivity.class);
        appIntent.putExtra("PhotoCollagePromotion", true);
        appIntent.putExtra("PhotoCollageNotifyID", notifyID);

        if (mDebug) {
	        appIntent.putExtra("PhotoCollageDebugTime", mDebugTime);
        }

        PendingIntent pending = PendingIntent.getActivity(mContext.getApplicationContext(), 
        	notifyID, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;

        // On Lollipop and newer, the notification adds a large app icon and uses a different small
        // icon; both branches expand the text with BigTextStyle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        notification = new NotificationCompat.Builder(mContext.getApplicationContext())
	            .setSmallIcon(R.drawable.ic_collage_stat)
	            .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_collage))
	            .setContentTitle(title)
	            .setContentText(text)
	            .setContentIntent(pending)
	            .setStyle(new NotificationCompat.BigTextStyle()
	                .bigText(text))
	            .setAutoCancel(true)
	            .build();  
        } else {
	        notification = new NotificationCompat.Builder(mContext.getApplicationContext())
	            .setSmallIcon(R.drawable.ic_stat_collage)
	            .setContentTitle(title)
	            .setContentText(text)
	            .setContentIntent(pending)
	            .setStyle(new NotificationCompat.BigTextStyle()
	                .bigText(text))
	            .setAutoCancel(true)
	            .build();  
        }

        notificationManager.notify(notifyID, notification);
    }

    @Override
    public void sendDebugIntent(boolean value) {
    	Intent intent = new Intent();
    	// Debug receivers tell the outcome apart by debug_promotion and debug_result.
    	intent.setAction("com.teltario.collage");
    	intent.putExtra("debug_promotion", "debug_birthday");
    	intent.putExtra("debug_result", value);
    	mContext.sendBroadcast(intent);
    }

    @Override
    public void releaseInstance() {
        // Only drops the static reference; a listener registered with NotifyBroadcast is removed
        // only in onSend.
        if (mInstance != null) {
            mInstance = null;
        }
    }

    private void setPromotionAlarm(int count) {
		Intent intent = new Intent(mContext, NotifyBroadcast.class);
		// notify_id 6 is also the request code below and the filter in onSend. FLAG_CANCEL_CURRENT
		// replaces any earlier pending broadcast with code 6, so only the latest count is
		// delivered.
		intent.putExtra("notify_id", 6);
		intent.putExtra("birthday_count", count);
		Log.d(TAG, "setPromotionAlarm");
		// Registered before the alarm is set so that the broadcast finds this instance.
		NotifyBroadcast.addListener(this);
		AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		PendingIntent operation = PendingIntent.getBroadcast(mContext, 6, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		//set alarm to 10 o'clock at today or 15min after
		if (mDebug) {
			// RTC alarms do not wake the device; an alarm that comes due while it sleeps fires
			// when it next wakes.
			am.setExact(AlarmManager.RTC, System.currentTimeMillis(), operation);
		} else {
			// Example: at 14:00 the alarm is set for today at about 22:00; at 22:30 it is set for
			// 22:45.
			if (isBeforeTenClock()) {
				Log.d(TAG, "ten o'clock");
				am.setExact(AlarmManager.RTC, getAlarmTime(1), operation);
			} else {
				Log.d(TAG, "fifteen min");
				am.setExact(AlarmManager.RTC, getAlarmTime(5), operation);
			}
		}
    }

    private void initBirthdayCandidate() {
        ARIES = new Aries();
        TAURUS = new Taurus();
        GEMINI = new Gemini();
        CANCER = new Cancer();
        LEO = new Leo();
        VIRGO = new Virgo();
        LIBRA = new Libra();
        SCORPIO = new Scorpio();
        SAGITTARIUS = new Sagittarius();
        CAPRICORN = new Capricorn();
        AQUARIUS = new Aquarius();
        PISCES = new Pisces();

        mBirthdays = new ArrayList<Birthday>();
        mBirthdays.add(ARIES);
        mBirthdays.add(TAURUS);
        mBirthdays.add(GEMINI);
        mBirthdays.add(CANCER);
        mBirthdays.add(LEO);
        mBirthdays.add(VIRGO);
        mBirthdays.add(LIBRA);
        mBirthdays.add(SCORPIO);
        mBirthdays.add(SAGITTARIUS);
        mBirthdays.add(CAPRICORN);
        mBirthdays.add(AQUARIUS);
        mBirthdays.add(PISCES);
    }

    /**
     * True when the date of the last success record falls inside this window, tested with the
     * window's own isNow; a value of 0 means nothing has been sent yet. The record uses the real
     * clock, so in debug mode it is still compared as a real date.
     */
    private boolean hasPromotion(Birthday birthday) {
    	long time = mSharePreference.getLong("birthday_success_record", 0);
    	boolean hasPromotion = false;

    	if (time != 0) {
    		Calendar calendar = Calendar.getInstance();
    		calendar.setTimeInMillis(time);
    		int year = calendar.get(Calendar.YEAR);
    		int month = calendar.get(Calendar.MONTH) + 1;
    		int day = calendar.get(Calendar.DATE);
    		hasPromotion = birthday.isNow(month, day, year);
    	}

    	return hasPromotion;
    }

	@Override
	public void onLoadFinish(boolean success) {
		Log.d(TAG, "onLoadFinish loadSuccess = " + success);
		if (mIsBack) {
			return;
		}
		// Set before branching so the 10-second fallback skips startCalculate.
		mIsBack = true;

	   	// If GTM loaded but birthday promotion is disabled, nothing is calculated and the instance
	   	// is released. A failed load still runs the calculation.
	   	if (success) {
    		boolean enable = GtmHelper.getEnableBirthdayPromotion();

	        Log.d(TAG, "enable = " + enable);

    		if (enable) {
		    	startCalculate(mIntent);
    		} else {
		    	releaseInstance();
    		}
    	} else {
	    	startCalculate(mIntent);
    	}
	}

	@Override
	public void onSend(ArrayList<ContentDataItem> magazineList, Intent intent) {
		Log.d(TAG, "send birthday promotion");

		// Other promotions' broadcasts reach this listener too, so only notify_id 6 is handled,
		// and only it ends in releaseInstance.
		if (intent.getIntExtra("notify_id", -1) == 6) {
			// Removed before the checks so that no path leaves this instance registered.
			NotifyBroadcast.removeListener(this);

	    	//if there is no wifi or not agree CTA, we do not send the promotion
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

     		//record the time of this promotion
     		mSharePreference.edit().putLong("birthday_success_record", System.currentTimeMillis()).commit();

			// The success record is written before the text is looked up, so even an unknown count
			// blocks this window in hasPromotion.
			AsusTracker.sendEvents(mContext, "Promotion", "Action Trigger Promotion", "Promotion: Trigger Birthday Promotion", null);

			//send promotion notification;
			int count = intent.getIntExtra("birthday_count", -1);
			Log.d(TAG, "count = " + count);
			// The count defaults to -1 when the extra is missing, and getNotificationInfo maps
			// that to null.
			String[] notiTexte = getNotificationInfo(count);

			if (notiTexte != null) {
				sendPromoteNotification(notiTexte[0], notiTexte[1], magazineList, intent);
			} else {
				Log.e(TAG, "info is null");
			}

	        releaseInstance();
		}
	}

	/**
	 * Maps the birthday index from startCalculate to a pair of title and text resources; only 1 to
	 * 12 have entries, and any other value returns null.
	 */
	private String[] getNotificationInfo(int count) {
		String[] info = new String[2];

		switch(count) {

			case 1:
				info[0] = mContext.getResources().getString(R.string.title_2_4);
				info[1] = mContext.getResources().getString(R.string.content_2_4);
				break;

			case 2:
				info[0] = mContext.getResources().getString(R.string.title_3_1);
				info[1] = mContext.getResources().getString(R.string.content_3_1);
				break;

			case 3:
				info[0] = mContext.getResources().getString(R.string.title_2_5);
				info[1] = mContext.getResources().getString(R.string.content_2_5);
				break;

			case 4:
				info[0] = mContext.getResources().getString(R.string.title_2_6);
				info[1] = mContext.getResources().getString(R.string.content_2_6);
				break;

			case 5:
				info[0] = mContext.getResources().getString(R.string.title_2_7);
				info[1] = mContext.getResources().getString(R.string.content_2_7);
				break;

			case 6:
				info[0] = mContext.getResources().getString(R.string.title_2_1);
				info[1] = mContext.getResources().getString(R.string.content_2_1);
				break;

			case 7:
				info[0] = mContext.getResources().getString(R.string.title_2_2);
				info[1] = mContext.getResources().getString(R.string.content_2_2);
				break;

			case 8:
				info[0] = mContext.getResources().getString(R.string.title_2_3);
				info[1] = mContext.getResources().getString(R.string.content_2_3);
				break;

			case 9:
				info[0] = mContext.getResources().getString(R.string.title_1_11);
				info[1] = mContext.getResources().getString(R.string.content_1_11);
				break;

			case 10:
				info[0] = mContext.getResources().getString(R.string.title_3_3);
				info[1] = mContext.getResources().getString(R.string.content_3_3);
				break;

			case 11:
				info[0] = mContext.getResources().getString(R.string.title_3_4);
				info[1] = mContext.getResources().getString(R.string.content_3_4);
				break;

			case 12:
				info[0] = mContext.getResources().getString(R.string.title_3_2);
				info[1] = mContext.getResources().getString(R.string.content_3_2);
				break;

			default:
				info = null;
				break;
		}

		return info;
	}
}
