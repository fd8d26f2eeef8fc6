/*
 * Schedules a festival photo-collage notification. When today falls within one of the known
 * festivals, it gathers gallery photos and hands each one to FaceDetectionService. Once scanning
 * reports back, it sets an alarm whose broadcast posts a notification that opens TemplateActivity
 * with the chosen photos. Control runs from the constructor to onLoadFinish or a 10-second
 * fallback, then startCalculate, onUpdateState, stopCalculate, setPromotionAlarm, onSend and
 * sendPromoteNotification. Progress between runs is kept in shared preferences as a resume time, a
 * newline-separated file record, a completion timestamp and a success timestamp, while a static
 * singleton keeps the object reachable across these callbacks.
 */
package com.teltario.collage.promotion;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.collage.R;
import com.teltario.collage.draft.recommand.Template.Magazine.MotherDayTemplate;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.gtm.GtmContainerCallBack;
import com.teltario.collage.gtm.GtmHelper;
import com.teltario.collage.template.FestivalTemplatesUtils;
import com.teltario.collage.template.MagazineContainer;
import com.teltario.collage.template.TemplateActivity;
import com.teltario.collage.util.Utils;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Receives three callbacks: GTM container loading, face-detection progress, and the alarm
 * broadcast that triggers the notification. Failure and completion paths call releaseInstance;
 * scheduling the alarm does not, so the singleton stays reachable for onSend.
 */
public class FestivalPromotion extends AbstractPromotion implements GtmContainerCallBack, FaceDetectionService.UpdateStateListener, NotifyBroadcast.SendPromotionListener {
    private static final String TAG = FestivalPromotion.class.getSimpleName();
    /**
     * Festival last examined by startCalculate and read by generateDraft; after a match it is the
     * matched festival, because the loop breaks right there.
     */
    private static FestivalPromotionUtils.Festival mMatchFestival;
    /**
     * Maps each festival to the number of photos wanted; the value travels as photo_num and bounds
     * how many files the alarm carries.
     */
    private static HashMap<FestivalPromotionUtils.Festival, Integer> mFestivals;
    private boolean mIsBack;
    /**
     * Paths from the latest getCandidatePhotos call; each entry gets its own FaceDetectionService
     * start, and the whole list is passed when stopping the service.
     */
    private ArrayList<String> mFileList;
    /**
     * Shared singleton returned by getInstance until releaseInstance clears it.
     */
    private static FestivalPromotion mInstance = null;
    /**
     * Festival objects rebuilt by initFestivalCandidate on each construction; they serve as the
     * keys of mFestivals.
     */
    private static FestivalPromotionUtils.LunarNewYear LUNAR_NEW_YEAR;
    private static FestivalPromotionUtils.Valentine VALENTINE;
    private static FestivalPromotionUtils.Color COLOR;
    private static FestivalPromotionUtils.Easter EASTER;
    private static FestivalPromotionUtils.MotherDay MOTHER_DAY;
    private static FestivalPromotionUtils.FathersDay FATHER_DAY;
    private static FestivalPromotionUtils.Halloween HALLOWEEN;
    private static FestivalPromotionUtils.ThanksGiving THANKSGIVING;
    private static FestivalPromotionUtils.Christmas CHRISTMAS;

    public FestivalPromotion(Context context, Intent intent) {
        super(context, intent);
        // In debug mode the clock is replaced by the debug_time extra (0 if absent), which
        // startCalculate, the lunar new year object and the template ordering all use.
        if(mDebug) {
            long time = intent.getLongExtra("debug_time", 0);
            mDebugTime = time;
        }
        // Set by whichever of onLoadFinish and the delayed fallback below comes first, so the
        // other does not start a second calculation.
        mIsBack = false;
        initFestivalCandidate();

        // Registers this object for the GTM callback; onLoadFinish may start the calculation
        // before the fallback below fires.
        GtmHelper.getInstance(mContext, this);

        // Fall back to calculating without GTM if its callback has not arrived in time
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!mIsBack) {
                    mIsBack = true;
                    startCalculate(mIntent);
                }
            }
        }, 10000);
    }

    /**
     * Returns the live instance if there is one; context and intent are used only when a new
     * instance is built, so a later call with another intent still gets the earlier intent's
     * settings.
     */
    public static synchronized FestivalPromotion getInstance(Context context, Intent intent) {
        Log.d(TAG, "instance = " + (mInstance == null));
        if(mInstance == null)
            mInstance = new FestivalPromotion(context, intent);

        return mInstance;
    }

    @Override
    protected void startCalculate(Intent intent) {
        // The month is converted to 1–12 before isNow sees it; for example Calendar.MONTH 11
        // becomes 12 for December.
        Calendar cal = Calendar.getInstance();
        if(mDebug)
            cal.setTimeInMillis(mDebugTime);

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        // Debug runs discard the saved file record so each test starts with no scanned files.
        if(mDebug)
            mSharePreference.edit().putString("festival_file_record", "").commit();

        // record is a DATE_TAKEN upper bound saved by an earlier unfinished run (0 means none), so
        // the photo query resumes among older photos; completeRecord is when the last run
        // finished.
        long record = mSharePreference.getLong("festival_time_record", 0L);
        long completeRecord = mSharePreference.getLong("festival_complete_record", 0L);
        // HashMap iteration does not follow insertion order, so if two festivals accepted the same
        // date, which one is chosen depends on hashing.
        Set<Map.Entry<FestivalPromotionUtils.Festival, Integer>> entries = mFestivals.entrySet();
        boolean isMatch = false;
        for(Map.Entry<FestivalPromotionUtils.Festival, Integer> entry : entries) {
            FestivalPromotionUtils.Festival festival = entry.getKey();
            boolean isNow = festival.isNow(month, day, year);
            // Assigned before the isNow test; on a match the loop breaks and this stays the
            // matched festival.
            mMatchFestival = festival;
            Log.d(TAG, "startCalculate isNow = " + isNow + ", name = " + festival.getName());
            if (!isNow)
                continue;

            // Skips a festival if the last successful promotion fell on one of its dates, or if a
            // run already completed today; debug mode bypasses both. If nothing else matches,
            // isMatch stays false and the run ends through stopCalculate(2, null).
            if((hasPromotion(festival) || PromotionUtils.isToday(completeRecord)) && !mDebug)
                continue;

            isMatch = true;
            // Candidates come newest first; each path is sent to its own FaceDetectionService
            // start under notify id 4.
            mFileList = getCandidatePhotos(mContext, record);
            Log.d(TAG, "getCandidatePhotos: fileList size = " + mFileList.size());
            if (mFileList.size() > 0) {
                // Registered before any service starts so that onUpdateState receives their
                // reports.
                FaceDetectionService.addListener(this);
                for (int i = 0; i < mFileList.size(); i++) {
                    Intent serviceIntent = new Intent();
                    serviceIntent.setClass(mContext, FaceDetectionService.class);
                    serviceIntent.putExtra("notify_id", 4);
                    serviceIntent.putExtra("file_list", mFileList.get(i));
                    serviceIntent.putExtra("festival_name", festival.getName());
                    serviceIntent.putExtra("festival_count", festival.getFestivalIndex());
                    // photo_num is 1 or 2 from mFestivals; finish_scan marks only the final path,
                    // e.g. with 5 files only index 4 carries true.
                    serviceIntent.putExtra("photo_num", mFestivals.get(festival));
                    serviceIntent.putExtra("finish_scan", i == (mFileList.size() - 1));
                    mContext.startService(serviceIntent);
                }
            } else
                stopCalculate(2, null);

            // Only the first eligible festival is processed per run.
            break;
        }

        if(!isMatch) {
            stopCalculate(2, null);
        }
    }

    @Override
    protected void stopCalculate(int type, Intent intent) {
        // Handles every outcome. Type 1 cancels scanning. For other types the saved file record is
        // read: with no intent the run is abandoned and reset; types other than 0 and 2 save a
        // resume point; types 0 and 2 either fail or schedule the alarm.
        FaceDetectionService.removeListener(this);
        // Type 1 stops the service and releases without touching preferences, so the saved time
        // and file records remain for the next run.
        if(type == 1) {
            Intent serviceIntent = new Intent();
            serviceIntent.setClass(mContext, FaceDetectionService.class);
            serviceIntent.putExtra("notify_id", 4);
            serviceIntent.putStringArrayListExtra("file_list", mFileList);
            mContext.stopService(serviceIntent);
            releaseInstance();
        } else {
            long record = mSharePreference.getLong("festival_time_record", 0L);
            String list = mSharePreference.getString("festival_file_record", "");
            // The record is newline-separated; an empty string splits into one empty element,
            // which is why the checks below also test list.equals("").
            String[] fileArray = list.split("\n");
            if(intent == null) {
                if(mDebug)
                    sendDebugIntent(false);

                // Only type 2 (no matching festival or no photos) notifies fail listeners; other
                // types with no intent just reset the records.
                if(type == 2)
                    notifyFail();

                mSharePreference.edit().putLong("festival_time_record", 0L).commit();
                mSharePreference.edit().putString("festival_file_record", "").commit();
                mSharePreference.edit().putLong("festival_complete_record", System.currentTimeMillis()).commit();
                releaseInstance();
            } else if (type != 0 && type != 2 && (type != 1 || list.equals("") || fileArray.length < intent.getIntExtra("photo_num", 0))) {
                // Looks up the last path in the file record and takes its DATE_TAKEN as the new
                // resume bound; if no row is found, the earlier record is written back unchanged.
                Cursor c = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media.DATA + " = ?", new String[] { fileArray[fileArray.length - 1] }, null);
                if (c != null && c.getCount() > 0 && c.moveToFirst())
                    record = c.getLong(c.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));

                if (c != null && !c.isClosed())
                    c.close();

                mSharePreference.edit().putLong("festival_time_record", record).commit();
                releaseInstance();
            } else {
                // Fails when there were no photos or the record holds fewer paths than photo_num;
                // e.g. photo_num 2 with record "a" (length 1) fails, while "a\nb\nc" (length 3)
                // passes.
                if(type == 2 || list.equals("") || fileArray.length < intent.getIntExtra("photo_num", 0)) {
                    if(mDebug)
                        sendDebugIntent(false);

                    notifyFail();
                    // The tracker event is sent only for the no-photo case.
                    if(type == 2)
                        AsusTracker.sendEvents(mContext, "Promotion",
                                "Action No Photo Promotion",
                                "Promotion: No Photo Festival Promotion",
                                null);
                    releaseInstance();
                } else {
                    // Trims the record to photo_num paths, e.g. the first 2 of 3; the instance is
                    // not released here, so onSend can still reach it.
                    String[] tmpArray = checkSize(type, fileArray, intent.getIntExtra("photo_num", 0));
                    setPromotionAlarm(tmpArray, intent.getIntExtra("festival_count", -1), intent.getStringExtra("festival_name"));
                }

                // Runs after both the fail and the alarm outcomes, clearing progress and stamping
                // completion, which makes startCalculate skip for the rest of the day outside
                // debug mode.
                mSharePreference.edit().putLong("festival_time_record", 0L).commit();
                mSharePreference.edit().putString("festival_file_record", "").commit();
                mSharePreference.edit().putLong("festival_complete_record", System.currentTimeMillis()).commit();
            }
        }
    }

    @Override
    protected ArrayList<String> getCandidatePhotos(Context appCon, long record) {
        ArrayList<String> fileList = new ArrayList<>();
        // SQL LIKE with % on both sides matches any path containing one of these folder names
        // anywhere in _data.
        String selection = " ( _data like '%LINE%' or _data like '%Facebook%' or _data like '%DCIM%' or _data like '%Camera%' or _data like '%相機%' or _data like '%Messenger%' or _data like '%Instagram%' )";

        // With a resume record, only photos taken at or before that time are returned.
        if(record != 0L)
            selection = selection + " and " + MediaStore.Images.Media.DATE_TAKEN + " <= " + record;

        // Sorted newest first; a null cursor or no rows gives an empty list.
        Cursor c = appCon.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, selection, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
        if (c != null && c.getCount() > 0 && c.moveToFirst())
            do {
                String filePath = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
                fileList.add(filePath);
            } while (c.moveToNext());

        if (c != null && !c.isClosed())
            c.close();

        return fileList;
    }

    @Override
    protected void sendPromoteNotification(String notiTitle, String notiText, ArrayList<ContentDataItem> magazines, Intent intent) {
        // Without Wi-Fi nothing is shown and only a log line is written.
        int notifyID = intent.getIntExtra("notify_id", -1);
        int effectType = intent.getIntExtra("effect_type", -1);
        ArrayList<String> fileList = intent.getStringArrayListExtra("file_list");
        Log.d(TAG, "notifyID = " + notifyID + ", effectType = " + effectType);
        if(PromotionUtils.hasWiFiNetwork(mContext)) { //do promotion
            AsusTracker.sendEvents(mContext, "Promotion",
                    "Action Show Promotion",
                    "Promotion: Show Festival Promotion",
                    null);

            Intent templateIntent = new Intent(mContext.getApplicationContext(), TemplateActivity.class);
            // MaxLimit equals the number of photos passed in.
            templateIntent.putExtra("MaxLimit", fileList.size());
            templateIntent.putStringArrayListExtra("CollageStringPathArray", fileList);

            // Keeps magazines whose imageCount equals the photo count; e.g. with 2 photos an
            // imageCount-3 magazine is dropped. Null entries, or entries with no JSON or no
            // imageCount, are dropped too.
            ArrayList<ContentDataItem> matchingMagazines = new ArrayList<>();
            if(magazines != null) {
                for(int i = 0; i < magazines.size(); i ++) {
                    if(magazines.get(i) != null) {
                        JsonObject json = magazines.get(i).getJSON();
                        if(json != null) {
                            JsonElement jsonElement = json.get("imageCount");
                            if(jsonElement != null) {
                                int imageNum = jsonElement.getAsInt();
                                if (imageNum == fileList.size())
                                    matchingMagazines.add(magazines.get(i));
                            }
                        }
                    }
                }
                Log.d(TAG, "size = " + matchingMagazines.size() + ", " + magazines.size());
            }

            // The filtered list is reordered using the photo count and debug time, then stored in
            // MagazineContainer for TemplateActivity to read.
            FestivalTemplatesUtils.getFestivalTemplatesWithCurrentOnTop(mContext, matchingMagazines, fileList.size(), mDebugTime);
            MagazineContainer.getInstance().setAllCdnMagazines(matchingMagazines);

            // Targets the first matching magazine whose festival field equals festival_name,
            // ignoring case; if none matches, EXTRA_TARGET_ID is not set.
            String festivalName = intent.getStringExtra("festival_name");
            for(int i = 0; i < matchingMagazines.size(); i ++) {
                if(matchingMagazines.get(i) != null) {
                    JsonObject json = matchingMagazines.get(i).getJSON();
                    if(json != null) {
                        JsonElement jsonElement = json.get("festival");
                        if(jsonElement != null) {
                            String name = jsonElement.getAsString();
                            if(name.equalsIgnoreCase(festivalName)) {
                                int id = json.get("id").getAsInt();
                                templateIntent.putExtra("EXTRA_TARGET_ID", id);
                                break;
                            }
                        }
                    }
                }
            }

            templateIntent.putExtra("PhotoCollagePromotion", true);
            templateIntent.putExtra("PhotoCollageNotifyID", notifyID);

            if(intent.hasExtra("db_id"))
                templateIntent.putExtra("db_id", intent.getIntExtra("db_id", -1));

            if(mDebug)
                templateIntent.putExtra("PhotoCollageDebugTime", mDebugTime);

            // Request code notifyID with FLAG_UPDATE_CURRENT reuses a pending intent for the same
            // id and replaces its extras, so the latest file list wins.
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext.getApplicationContext(), notifyID, templateIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notification;
            NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            // Lollipop and later use the status icon plus a large launcher bitmap; older versions
            // use the launcher icon as the small icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(mContext.getApplicationContext())
                                .setSmallIcon(R.drawable.ic_stat_notify_asus_64)
                                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher))
                                .setContentTitle(notiTitle)
                                .setContentText(notiText)
                                .setContentIntent(pendingIntent)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(notiText))
                                .setAutoCancel(true);
                notification = mBuilder.build();
            } else {
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(mContext.getApplicationContext())
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setContentTitle(notiTitle)
                                .setContentText(notiText)
                                .setContentIntent(pendingIntent)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(notiText))
                                .setAutoCancel(true);
                notification = mBuilder.build();
            }
            // Posting under notifyID replaces any earlier notification with that id; auto-cancel
            // removes it when tapped.
            mNotificationManager.notify(notifyID, notification);
        } else
            Log.d(TAG, "No Connect Wi-Fi");

    }

    @Override
    protected void sendDebugIntent(boolean success) {
        // Broadcast sent in debug mode to report whether a run reached the notification stage.
        Intent intent = new Intent();
        intent.setAction("com.teltario.collage");
        intent.putExtra("debug_promotion", "debug_festival");
        intent.putExtra("debug_result", success);
        mContext.sendBroadcast(intent);
    }

    @Override
    protected void generateDraft(String[] files, int notifyID) {
        // Dispatches on the name of the festival stored by startCalculate; only "MotherDay" builds
        // a draft from the given files and notifyID, and names not listed log an error.
        switch (mMatchFestival.getName()) {
            case "MotherDay":
                MotherDayTemplate template = new MotherDayTemplate(mContext, notifyID);
                template.generateTemplate(files);
                break;

            case "FatherDay":
                break;

            case "Halloween":
                break;

            case "ThanksGiving":
                break;

            case "Christmas":
                break;

            case "Lundar":
                break;

            case "Valentine":
                break;

            case "Color":
                break;

            case "Easter":
                break;

            default:
                Log.e(TAG, "error file length");
                break;
        }
    }

    @Override
    protected void releaseInstance() {
        // Drops the static reference so the next getInstance call builds a new promotion from its
        // own intent.
        if(mInstance != null)
            mInstance = null;
    }

    private void initFestivalCandidate() {
        // Only the lunar new year object takes a time argument; in debug mode it receives
        // mDebugTime.
        if(mDebug)
            LUNAR_NEW_YEAR = new FestivalPromotionUtils.LunarNewYear(mDebugTime);
        else
            LUNAR_NEW_YEAR = new FestivalPromotionUtils.LunarNewYear();

        VALENTINE = new FestivalPromotionUtils.Valentine();
        COLOR = new FestivalPromotionUtils.Color();
        EASTER = new FestivalPromotionUtils.Easter();
        MOTHER_DAY = new FestivalPromotionUtils.MotherDay();
        FATHER_DAY = new FestivalPromotionUtils.FathersDay();
        HALLOWEEN = new FestivalPromotionUtils.Halloween();
        THANKSGIVING = new FestivalPromotionUtils.ThanksGiving();
        CHRISTMAS = new FestivalPromotionUtils.Christmas();

        // Values are photo counts: 2 for lunar new year and 1 for all others.
        mFestivals = new HashMap<>();
        mFestivals.put(CHRISTMAS, 1);
        mFestivals.put(THANKSGIVING, 1);
        mFestivals.put(HALLOWEEN, 1);
        mFestivals.put(FATHER_DAY, 1);
        mFestivals.put(MOTHER_DAY, 1);
        mFestivals.put(EASTER, 1);
        mFestivals.put(COLOR, 1);
        mFestivals.put(VALENTINE, 1);
        mFestivals.put(LUNAR_NEW_YEAR, 2);
    }

    private boolean hasPromotion(FestivalPromotionUtils.Festival festival) {
        // Asks the festival's own isNow about the date of the last successful notification; a
        // stored 0 means none yet and gives false.
        long promotionTime = mSharePreference.getLong("festival_success_record", 0L);
        boolean isExist = false;
        if(promotionTime != 0L) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(promotionTime);
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);
            isExist = festival.isNow(month, day, year);
        }

        return isExist;
    }

    private void notifyFail() {
        Set<FailStateListener> set;
        // Copies the listener set under its lock and calls listeners outside it, so a listener can
        // unregister during its callback without disturbing the iteration; 4 identifies this
        // promotion.
        synchronized(mFailListeners) {
            set = (Set<FailStateListener>) mFailListeners.clone();
        }
        for (FailStateListener listener : set)
            listener.onFailState(4);
    }

    private String[] checkSize(int type, String[] fileArray, int photoNum) {
        Log.d(TAG, "stop type = " + type);
        // The caller first checks that fileArray.length is at least photoNum, since
        // System.arraycopy throws if the source is too short; type is only logged.
        String[] tmpArray = new String[photoNum];
        System.arraycopy(fileArray, 0, tmpArray, 0, photoNum);
        return tmpArray;
    }

    private void setPromotionAlarm(String[] files, int count, String festivalName) {
        ArrayList<String> list = new ArrayList<>();
        for(String file : files)
            list.add(file);

        // The alarm broadcast carries everything onSend needs: the file list, festival index and
        // name, and notify id 4.
        Intent intent = new Intent(mContext, NotifyBroadcast.class);
        intent.putExtra("effect_type", 1);
        intent.putExtra("notify_id", 4);
        intent.putStringArrayListExtra("file_list", list);
        intent.putExtra("festival_count", count);
        intent.putExtra("festival_name", festivalName);

        Log.d(TAG, "setPromotionAlarm");
        // Registered before scheduling so the broadcast's onSend reaches this instance.
        NotifyBroadcast.addListener(this);
        AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        // Request code 4 with FLAG_CANCEL_CURRENT cancels any existing pending intent for this
        // promotion before creating the new one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 4, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Debug fires immediately; otherwise the time comes from getAlarmTime with argument 1 or
        // 4, depending on isBeforeTenClock.
        if(mDebug) {
            am.setExact(AlarmManager.RTC, System.currentTimeMillis(), pendingIntent);
        } else {
            if (isBeforeTenClock()) {
                Log.d(TAG, "ten o'clock");
                am.setExact(AlarmManager.RTC, getAlarmTime(1), pendingIntent);
            } else {
                Log.d(TAG, "thirty o'clock");
                am.setExact(AlarmManager.RTC, getAlarmTime(4), pendingIntent);
            }
        }
    }

    @Override    //GTM Call back
    public void onLoadFinish(boolean hasContainer) {
        Log.d(TAG, "onLoadFinish loadSuccess = " + hasContainer);
        // Marks the callback as arrived for the 10-second fallback. With a container, the
        // calculation runs only if the festival promotion is enabled (or in debug mode). Without a
        // container, it runs unconditionally. A disabled promotion fails and releases the instance.
        if(mIsBack)
            return;
        mIsBack = true;
        if(hasContainer) {
            boolean isEnable = GtmHelper.getEnableFestivalPromotion();
            Log.d(TAG, "enable = " + isEnable);
            if(isEnable || mDebug)
                startCalculate(mIntent);
            else {
                notifyFail();
                releaseInstance();
            }
        } else {
            startCalculate(mIntent);
        }
    }

    @Override
    public void onSend(ArrayList<ContentDataItem> magazines, Intent intent) {
        Log.d(TAG, "send festival promotion");
        int notificationId = intent.getIntExtra("notify_id", -1);

        // Only broadcasts for notify id 4 are handled, and only they release the instance.
        if( notificationId == 4) {
            boolean isWiFiConnected;

            Log.d(TAG, "FESTIVAL_NOTIFY_ID");
            // Removed before the checks below, so every exit path leaves this object unregistered.
            NotifyBroadcast.removeListener(this);

            isWiFiConnected = intent.getBooleanExtra("has_wifi", false);
            // No Wi-Fi reported by the broadcast, or a failed CTA permission check, ends the run
            // without notifying fail listeners or recording success.
            if(!isWiFiConnected || !Utils.checkCTAPermission(mContext)) {
                if(mDebug)
                    sendDebugIntent(false);

                releaseInstance();
                return;
            }

            ArrayList<String> fileList = intent.getStringArrayListExtra("file_list");
            // If any listed photo has been deleted since scheduling, the notification is skipped.
            if(fileList != null && fileList.size() > 0 && !isAllEditImageExisted(fileList)) {
                Log.d(TAG, "some photos don't exist");
                releaseInstance();
                return;
            }

            if(mDebug)
                sendDebugIntent(true);

            // The success time is stored before the notification is attempted; hasPromotion reads
            // it to skip this festival later, even if sendPromoteNotification's own Wi-Fi check
            // then posts nothing.
            mSharePreference.edit().putLong("festival_success_record", System.currentTimeMillis()).commit();
            AsusTracker.sendEvents(mContext, "Promotion",
                                                                     "Action Trigger Promotion",
                                                                     "Promotion: Trigger Festival Promotion",
                                                                     null);

            int count = intent.getIntExtra("festival_count", -1);
            Log.d(TAG, "count = " + count);
            String title = mContext.getResources().getString(R.string.promotion_festival);
            // An unknown festival_count yields an empty string, so no notification is posted.
            String content = getNotificationText(count);

            if(!TextUtils.isEmpty(content))
                sendPromoteNotification(title, content, magazines, intent);
            else
                Log.e(TAG, "text is null");

            releaseInstance();
        }
    }

    @Override
    public void onUpdateState(int notifyID, Intent intent) {
        Log.d(TAG, "onUpdateState, from = " + notifyID);
        // Only notify id 4 belongs to this promotion; stopCalculate(0, intent) then chooses
        // between failure and the alarm based on the saved file record.
        if(notifyID == 4) {
            stopCalculate(0, intent);
        }
    }

    private String getNotificationText(int count) {
        String text = "";
        // Maps the festival index sent as festival_count to its description string; a missing
        // extra arrives as -1 and falls to the default, leaving the text empty.
        switch (count) {
            case FestivalPromotionUtils.INDEX_CHRISTMAS:
                text = mContext.getResources().getString(R.string.promotion_festival_christmas_description);
                break;

            case FestivalPromotionUtils.INDEX_THANKSGIVING:
                text = mContext.getResources().getString(R.string.promotion_festival_thanksgiving_description);
                break;

            case FestivalPromotionUtils.INDEX_HALLOWEEN:
                text = mContext.getResources().getString(R.string.promotion_festival_halloween_description);
                break;

            case FestivalPromotionUtils.INDEX_FATHER:
                text = mContext.getResources().getString(R.string.promotion_festival_fatherday_description);
                break;

            case FestivalPromotionUtils.INDEX_LUNDAR_NEWYEAR:
                text = mContext.getResources().getString(R.string.promotion_festival_lundar_new_year_description);
                break;

            case FestivalPromotionUtils.INDEX_EASTER:
                text = mContext.getResources().getString(R.string.promotion_festival_easter_description);
                break;

            case FestivalPromotionUtils.INDEX_COLOR:
                text = mContext.getResources().getString(R.string.promotion_festival_color_description);
                break;

            case FestivalPromotionUtils.INDEX_VALENTINE:
                text = mContext.getResources().getString(R.string.promotion_festival_valentineday_description);
                break;

            case FestivalPromotionUtils.INDEX_MOTHER:
                text = mContext.getResources().getString(R.string.promotion_festival_motherday_description);
                break;

            default:
                Log.e(TAG, "wrong festival index");
                break;
        }

        return text;
    }
}
