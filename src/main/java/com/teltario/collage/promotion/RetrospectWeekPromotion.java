/*
 * Runs a weekly photo-collage promotion on Sundays. A singleton waits for a remote config load, or
 * a ten-second timeout, then queries this week's photos from chosen folders. It starts
 * FaceDetectionService once per photo and listens for its state update. When enough selected files
 * remain, it arms an exact alarm that calls back through NotifyBroadcast, where a grid draft is
 * built and a notification is sent. SharedPreferences keys carry the scan checkpoint, the file
 * records and the last completion time between runs, and releaseInstance lets the next run build a
 * fresh object.
 */
package com.teltario.collage.promotion;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.provider.MediaStore.Images.Media;
import android.util.Log;

import com.teltario.collage.R;
import com.teltario.collage.draft.model.Interfaces;
import com.teltario.collage.draft.recommand.RecommendDatabaseHelper;
import com.teltario.collage.draft.recommand.Template.Grid.FivePhotoGridTemplate;
import com.teltario.collage.draft.recommand.Template.Grid.FourPhotoGridTemplate;
import com.teltario.collage.draft.recommand.Template.Grid.SevenPhotoGridTemplate;
import com.teltario.collage.draft.recommand.Template.Grid.SixPhotoGridTemplate;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.gtm.GtmContainerCallBack;
import com.teltario.collage.gtm.GtmHelper;
import com.teltario.lib.cv.parse.model.ContentDataItem;

import java.util.ArrayList;
import java.util.HashSet;

public class RetrospectWeekPromotion extends AbstractPromotion implements Interfaces.CreateTemplateBackgroundCallBack,
                                                                          GtmContainerCallBack,
                                                                          FaceDetectionService.UpdateStateListener,
                                                                          NotifyBroadcast.SendPromotionListener {
    private final static String TAG = RetrospectWeekPromotion.class.getSimpleName();
    private static RetrospectWeekPromotion mInstance;
    /**
     * Set by whichever comes first, the config callback or the ten-second timer, so startCalculate
     * is started at most once from these two paths.
     */
    private boolean mIsBack;
    private int mPromotionPercentage;
    /**
     * Used when the remote config returns 0 for the percentage, so the promotion then always
     * passes the percentage check.
     */
    private final int DEFAULT_PROMOTION_PERCENTAGE = 100;

    /**
     * Candidate paths from the latest startCalculate; each one is sent to FaceDetectionService in
     * its own start request.
     */
    private ArrayList<String> mFileList;

    public RetrospectWeekPromotion(Context context, Intent intent) {
        super(context, intent);
        // debug_time replaces the current time in the Sunday and this-week checks so a debug run
        // can act as any day.
        if (mDebug) mDebugTime = intent.getLongExtra("debug_time", 0);
        mIsBack = false;
        // Registers this object as the config-load callback; onLoadFinish and the timer below both
        // test mIsBack, so only the first one to arrive starts the run.
        GtmHelper.getInstance(mContext, this);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Fallback that runs if the config never loads; it calls startCalculate directly,
                // without the percentage and same-day checks in onLoadFinish.
                if (!mIsBack) { mIsBack = true; startCalculate(mIntent); }
            }
        }, 10000);
    }

    /**
     * Returns the existing object if there is one, so the context and intent of later calls are
     * ignored until releaseInstance clears it.
     */
    public static RetrospectWeekPromotion getInstance(Context context, Intent intent) {
        Log.d(TAG, "instance = " + (mInstance == null));
        if (mInstance == null)
            mInstance = new RetrospectWeekPromotion(context, intent);

        return mInstance;
    }

    @Override
    protected void startCalculate(Intent intent) {
        // Does nothing unless it is Sunday. A nonzero weekly_time_record is a checkpoint written
        // by stopCalculate. If it is from another day, or in debug mode, the checkpoint and both
        // file records are cleared so the scan starts over.
        long calCurrentDay = (mDebug) ? mDebugTime : System.currentTimeMillis();
        if (PromotionUtils.isSunday(calCurrentDay)) {
            long recordTime = mSharePreference.getLong("weekly_time_record", 0);
            if ((recordTime != 0 && !PromotionUtils.isToday(recordTime)) || mDebug) {
                recordTime = 0;
                mSharePreference.edit().putLong("weekly_time_record", 0).commit();
                mSharePreference.edit().putString("weekly_file_record", "").commit();
                mSharePreference.edit().putString("weekly_file_no_face_record", "").commit();
            }
            // A recordTime of 0 puts no upper bound on DATE_TAKEN; otherwise only photos at or
            // before the checkpoint are queried.
            mFileList = getCandidatePhotos(mContext, recordTime);
            Log.d(TAG, "getCandidatePhotos fileList.size() = " + mFileList.size());
            if (mFileList.size() > 0) {
                FaceDetectionService.addListener(this);
                for (int i = 0; i < mFileList.size(); i++) {
                    Intent newIntent = new Intent();
                    newIntent.setClass(mContext, FaceDetectionService.class);
                    newIntent.putExtra("notify_id", 5);
                    newIntent.putExtra("file_list", mFileList.get(i));
                    // Progress per file as an integer percent; with 3 files this gives 33, 66 and
                    // 100, and finish_scan is true only for the last one.
                    newIntent.putExtra("percentage_scan", (i+1)*100/mFileList.size());
                    newIntent.putExtra("finish_scan", i == mFileList.size() - 1);
                    mContext.startService(newIntent);
                }
            } else {
                // Type 2 means no candidate photos, which stopCalculate treats as failure and
                // reports with the no-photo event.
                stopCalculate(2, null);
            }
        } else {
            sendDebugIntent(false, 0, null);
        }
    }

    @Override
    protected void stopCalculate(int type, Intent intent) {
        FaceDetectionService.removeListener(this);
        long recordTime = mSharePreference.getLong("weekly_time_record", 0);
        String recordFile = mSharePreference.getString("weekly_file_record", "");
        String recordNoFaceFile = mSharePreference.getString("weekly_file_no_face_record", "");
        // An empty record still splits to a one-element array holding "", so files.length is at
        // least 1 and files[files.length - 1] is always valid.
        String files[] = recordFile.split("\n");

        String filesTmp[] = null;

        String noFaceFile[] = recordNoFaceFile.split("\n");

        try {
            // If checkFileListSize throws, filesTmp stays null and the run is handled as having
            // fewer than 4 files.
            filesTmp = checkFileListSize(files, noFaceFile);
        } catch (Exception e) {
            Log.d(TAG, "checkFileListSize error = " + e.getMessage());
        }

        if (!AsusTracker.UserTracker) {
            Log.d(TAG, "mFile = " + recordFile + "\n stopCalculate type = " + type + ", files.length = " + files.length);
            Log.d(TAG, "noFaceFile = " + recordNoFaceFile + "\n files.length = " + files.length);
        }
        // Taken for any type other than 0 and 2, unless it is type 1 with at least 4 files. It
        // stores the DATE_TAKEN of the last recorded file as weekly_time_record. On the same
        // Sunday, startCalculate keeps this checkpoint and queries only photos taken at or before
        // it.
        if (type != 0 && type != 2 && (type != 1 || filesTmp == null || filesTmp.length < 4)) {
            Cursor cursor = mContext.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null, Media.DATA + " = ?", new String[]{files[files.length - 1]}, null);
            try {
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    recordTime = cursor.getLong(cursor.getColumnIndex(Media.DATE_TAKEN));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null && !cursor.isClosed()) cursor.close();
            }
            mSharePreference.edit().putLong("weekly_time_record", recordTime).commit();
            releaseInstance();
        } else {
            // Only 4 or more files arm the alarm; the draft is built later in onSend.
            if (type != 2 && filesTmp != null && filesTmp.length >= 4) { //has a draft and files count >= 4, trigger alarm
                if (mDebug) sendDebugIntent(true, files.length, files);
                AsusTracker.sendEvents(mContext, "Promotion", "Action Trigger Promotion", "Promotion: Trigger Retrospect Week Promotion", null);
                setPromotionAlarm(filesTmp);
            } else { //has no draft
                if (!recordFile.equals("") && mDebug) {
                    sendDebugIntent(false, files.length, files);
                } else if (mDebug) {
                    sendDebugIntent(false, 0, files);
                }
                notifyFail();
                if (type == 2) {
                    AsusTracker.sendEvents(mContext, "Promotion", "Action No Photo Promotion", "Promotion: No Photo Retrospect Week Promotion", null);
                }
                releaseInstance();
            }
            // Clearing the checkpoint and stamping weekly_complete_record makes onLoadFinish skip
            // another non-debug run on the same day.
            mSharePreference.edit().putLong("weekly_time_record", 0).commit();
            mSharePreference.edit().putString("weekly_file_record", "").commit();
            mSharePreference.edit().putLong("weekly_complete_record", System.currentTimeMillis()).commit();
        }
    }

    @Override
    protected ArrayList<String> getCandidatePhotos(Context context, long recordTime) {
        ArrayList<String> fileList = new ArrayList<>();
        String selection = Media.DATA + " like '%LINE%' or " + Media.DATA + " like '%Facebook%' or " +
                Media.DATA + " like '%DCIM%' or " +
                Media.DATA + " like '%Camera%' or " +
                Media.DATA + " like '%相機%' or " +
                Media.DATA + " like '%Messenger%' or " +
                Media.DATA + " like '%Instagram%' )";
        selection = " ( " + selection;
        if (recordTime != 0) {
            selection = selection + " and " + Media.DATE_TAKEN + " <= " + recordTime;
        }
        // Newest first, so each DCIM photo is compared with the time of the last DCIM photo kept
        // before it in this order.
        Cursor cursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null, selection, null, Media.DATE_TAKEN + " DESC");
        long lastTime = 0;
        try {
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    long time = cursor.getLong(cursor.getColumnIndex(Media.DATE_TAKEN));
                    String filePath = cursor.getString(cursor.getColumnIndex(Media.DATA));
                    boolean isNotSimilar = true;
                    // This reduces to paths with DCIM but no Facebook; only those go through the
                    // 30000 ms similarity check, and other paths are kept whenever they fall in
                    // this week.
                    if (filePath.contains("DCIM") && (!filePath.contains("DCIM") || !filePath.contains("Facebook"))) {
                        isNotSimilar = PromotionUtils.isNotSimilarPhoto(time, lastTime, 30000L);
                        // lastTime moves only on the first DCIM photo or a photo judged not
                        // similar, so a burst is compared against its first kept shot and not
                        // against each neighbour.
                        if (lastTime == 0 || isNotSimilar) {
                            lastTime = time;
                        }
                    }
                    if (isNotSimilar && PromotionUtils.isThisWeek(time, mDebug, mDebugTime)) {
                        fileList.add(filePath);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return fileList;
    }

    @Override
    protected void sendPromoteNotification(String notiTitle, String notiText, ArrayList<ContentDataItem> magazines, Intent intent) {
        // The magazine list is ignored; this promotion always sends the grid notification.
        sendGridNotification(notiTitle, notiText, intent);
    }

    @Override
    protected void sendDebugIntent(boolean success, int photoCounts, String[] photos) {
        Intent intent = new Intent();
        intent.setAction("com.teltario.collage");
        intent.putExtra("debug_promotion", "debug_respect_week");
        intent.putExtra("debug_result", success);
        intent.putExtra("debug_photo_counts", photoCounts);
        intent.putExtra("debug_photos", photos);
        mContext.sendBroadcast(intent);
    }

    @Override
    protected void generateDraft(String[] files, int id) {
        switch (files.length) {
            case 4:
                FourPhotoGridTemplate fourGridTemplate = new FourPhotoGridTemplate(mContext, 101, this, id);
                fourGridTemplate.generateTemplate(files);
                break;
            case 5:
                FivePhotoGridTemplate fiveGridTemplate = new FivePhotoGridTemplate(mContext, 101, this, id);
                fiveGridTemplate.generateTemplate(files);
                break;
            case 6:
                SixPhotoGridTemplate sixGridTemplate = new SixPhotoGridTemplate(mContext, 101, this, id);
                sixGridTemplate.generateTemplate(files);
                break;
            case 7:
                SevenPhotoGridTemplate sevenGridTemplate = new SevenPhotoGridTemplate(mContext, 101, this, id);
                sevenGridTemplate.generateTemplate(files);
                break;
            default:
                Log.e(TAG, "error file length");
                break;
        }
    }

    @Override
    protected void releaseInstance() {
        // Drops the static reference so the next getInstance call builds a new object with a new
        // config callback and timer.
        if (mInstance != null) mInstance = null;
    }

    private void setPromotionAlarm(String[] files) {
        ArrayList<String> fileList = new ArrayList<>();
        for (String file : files) {
            fileList.add(file);
        }
        Intent intent = new Intent(mContext, NotifyBroadcast.class);
        intent.putExtra("effect_type", 0);
        intent.putExtra("notify_id", 5);
        intent.putStringArrayListExtra("file_list", fileList);
        Log.d(TAG, "setPromotionAlarm");
        // Registered before the alarm is set so onSend can pick up the broadcast; onSend removes
        // the listener again.
        NotifyBroadcast.addListener(this);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT with request code 5 replaces any pending alarm of this promotion, so
        // only the latest file list is delivered.
        PendingIntent mAlarmSender = PendingIntent.getBroadcast(mContext, 5, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (mDebug) {
            alarmManager.setExact(AlarmManager.RTC, System.currentTimeMillis(), mAlarmSender);
        } else {
            // Debug mode fires at once; otherwise the time comes from getAlarmTime(3).
            alarmManager.setExact(AlarmManager.RTC, getAlarmTime(3), mAlarmSender);
        }
    }

    private void notifyFail() {
        HashSet<FailStateListener> listenersCopy;
        synchronized (mFailListeners) {
            // To avoid ConcurrentModificationException
            listenersCopy = (HashSet<FailStateListener>) mFailListeners.clone();
        }
        for (FailStateListener listener : listenersCopy) {
            // 5 is the same id this class uses as notify_id for FaceDetectionService and
            // NotifyBroadcast.
            listener.onFailState(5);
        }
    }

    @Override
    public void onCreateSuccess(boolean isSuccess, int id) {
        Log.d(TAG, "onCreateSuccess = " + isSuccess);
        // A failed template with a valid id removes the database row keyed by that id in the first
        // column, so no empty draft entry stays behind.
        if (!isSuccess && id != -1) {
            RecommendDatabaseHelper mDbHelper = RecommendDatabaseHelper.getInstance(mContext.getApplicationContext());
            int count = mDbHelper.delete(mDbHelper.getColumn()[0] + " = " + id, null);
            Log.d(TAG, "count = " + count);
        }
    }

    @Override
    public void onLoadFinish(boolean loadSuccess) {
        Log.d(TAG, "onLoadFinish loadSuccess = " + loadSuccess);
        // Returns at once if the ten-second timer has already started the run.
        if (mIsBack) return;
        mIsBack = true;
        if (loadSuccess) {
            int percentage = GtmHelper.getRetrospectWeekPromotionPercentage();
            if (percentage == 0) percentage = DEFAULT_PROMOTION_PERCENTAGE;
            mPromotionPercentage = percentage;
            Log.d(TAG, "percentage = " + mPromotionPercentage);
            // Runs if the stored random-number check passes for the percentage and no run finished
            // today; debug mode skips both checks.
            if ((PromotionUtils.isExecutePromotion(mContext, "RETROSPECT_WEEK_RANDOM_NUMBER", mPromotionPercentage) && !PromotionUtils.isToday(mSharePreference.getLong("weekly_complete_record", 0))) || mDebug) {
                startCalculate(mIntent);
            }
        } else {
            // If the config did not load, the percentage check is skipped and only the same-day
            // check applies.
            if (!PromotionUtils.isToday(mSharePreference.getLong("weekly_complete_record", 0)) || mDebug) {
                startCalculate(mIntent);
            }
        }
    }

    @Override
    public void onSend(ArrayList<ContentDataItem> magazineList, Intent intent) {
        // Broadcasts carrying other notify_id values are ignored, and this object stays registered
        // for them.
        if (intent.getIntExtra("notify_id", -1) == 5) {
            NotifyBroadcast.removeListener(this);
            ArrayList<String> fileList = intent.getStringArrayListExtra("file_list");
            if (fileList != null && fileList.size() > 0) {
                // If any photo is gone, this releases the instance and returns with no draft and
                // no notification.
                if(!isAllEditImageExisted(fileList)){
                    Log.d(TAG,"some photos don't exist");
                    releaseInstance();
                    return;
                }
                String[] files = new String[fileList.size()];
                files = fileList.toArray(files);
                // The id is passed to the template so a failed build can delete its row in
                // onCreateSuccess; it is also attached as db_id when it is not -1.
                int id = PromotionUtils.getDraftId(mContext);
                generateDraft(files, id);
                if (id != -1) intent.putExtra("db_id", id);
            }
            // Still sent when the file list is null or empty, just without a draft or db_id.
            sendPromoteNotification(mContext.getResources().getString(R.string.notify_title_retrospect_week),
                    mContext.getResources().getString(R.string.notify_content_retrospect_week),
                    null,
                    intent);
            releaseInstance();
        }
    }

    @Override
    public void onUpdateState(int from, Intent intent) {
        Log.d(TAG, "onUpdateState");
        // An update tagged 5 ends the run as type 0: the alarm is armed if at least 4 files
        // remain, and otherwise notifyFail is called.
        if (from == 5) stopCalculate(0, intent);
    }
}
