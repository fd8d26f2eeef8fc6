/*
 * Builds an on-this-day photo-grid promotion. It picks gallery photos whose month and day match
 * today's from earlier years, hands each path to FaceDetectionService, and once detection reports
 * back, schedules a NotifyBroadcast alarm whose onSend creates a draft grid and posts a
 * notification. Control starts in the constructor, which waits for GtmHelper's onLoadFinish or a
 * 10 s fallback before startCalculate. onUpdateState then drives stopCalculate, and onSend
 * completes the run. Progress between runs sits in shared preferences under time_record,
 * file_record, file_no_face_record, success_record and complete_record, and one static instance is
 * kept until releaseInstance drops it.
 */
package com.teltario.collage.promotion;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.provider.MediaStore;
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

public class RetrospectTodayPromotion extends AbstractPromotion implements Interfaces.CreateTemplateBackgroundCallBack, GtmContainerCallBack, FaceDetectionService.UpdateStateListener, NotifyBroadcast.SendPromotionListener {

    private static final String TAG = RetrospectTodayPromotion.class.getSimpleName();
    private static RetrospectTodayPromotion mInstance;
    /**
     * Used when GtmHelper reports 0; 100 means every stored roll from isExecutePromotion passes.
     */
    private final int DEFAULT_PROMOTION_PERCENTAGE = 100;
    private int mPromotionPercentage = DEFAULT_PROMOTION_PERCENTAGE;
    /**
     * Candidate paths from the latest startCalculate; stopCalculate type 1 passes them to
     * stopService.
     */
    private ArrayList<String> mFileList;
    /**
     * Set by whichever of onLoadFinish or the delayed fallback runs first. Both check it, so these
     * two paths start the calculation at most once per instance.
     */
    private boolean mIsBack;

    public RetrospectTodayPromotion(Context context, Intent intent) {
        super(context, intent);
        // debug_time replaces the current clock in the date checks only when debug is on.
        if (mDebug) {
            mDebugTime = intent.getLongExtra("debug_time", 0);
        }
        mIsBack = false;
        // Passes this instance to GtmHelper as its GtmContainerCallBack, whose onLoadFinish may
        // start the run.
        GtmHelper.getInstance(mContext, this);

        // Fallback start after 10000 ms (10 s) in case the GTM load callback has not arrived yet.
        // Whichever of onLoadFinish and this run comes first sets mIsBack, which suppresses the
        // other.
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

    /**
     * A call made while an instance exists ignores its context and intent, so a new debug_time is
     * not applied until releaseInstance has run.
     */
    public static RetrospectTodayPromotion getInstance(Context context, Intent intent) {
        Log.d(TAG, "instance = " + (mInstance == null));
        if (mInstance == null) {
            mInstance = new RetrospectTodayPromotion(context, intent);
        }
        return mInstance;
    }

    @Override
    protected void startCalculate(Intent intent) {
        // time_record holds the DATE_TAKEN of the last photo reached by an unfinished earlier run,
        // and serves as the point to resume the scan.
        long recordTime = mSharePreference.getLong("time_record", 0);

        // A saved resume point is kept only when isTomorrow(recordTime) holds. Otherwise, or in
        // debug, the scan restarts from the newest photo and the saved path lists are emptied.
        if ((recordTime != 0 && !PromotionUtils.isTomorrow(recordTime)) || mDebug) {
            recordTime = 0;
            mSharePreference.edit().putLong("time_record", 0).commit();
            mSharePreference.edit().putString("file_record", "").commit();
            mSharePreference.edit().putString("file_no_face_record", "").commit();
        }

        mFileList = getCandidatePhotos(mContext, recordTime);
        Log.d(TAG, "getCandidatePhotos fileList.size() = " + mFileList.size());

        // One service start per candidate. percentage_scan is (i + 1) * 100 / size, so with 4
        // files it is 25, 50, 75 and 100, and finish_scan is true only for the last.
        if (mFileList.size() > 0) {
            FaceDetectionService.addListener(this);

            for (int i = 0; i < mFileList.size(); i++) {
                Intent newIntent = new Intent();
                newIntent.setClass(mContext, FaceDetectionService.class);
                newIntent.putExtra("notify_id", 2);
                newIntent.putExtra("file_list", mFileList.get(i));
                newIntent.putExtra("percentage_scan", ((i + 1) * 100) / mFileList.size());
                newIntent.putExtra("finish_scan", (i == (mFileList.size() - 1)));
                mContext.startService(newIntent);
            }
        } else {
            // Type 2 marks a run with no candidates; it ends in notifyFail and a no-photo event.
            stopCalculate(2, null);
        }
    }

    @Override
    protected void stopCalculate(int type, Intent intent) {
        // Removed first so that no further detection updates reach this instance, whichever branch
        // runs.
        FaceDetectionService.removeListener(this);
        // Type 1 stops the detection service for the recorded paths and drops the instance without
        // touching the saved records.
        if (type == 1) {
            Intent i = new Intent();
            i.setClass(mContext, FaceDetectionService.class);
            i.putExtra("notify_id", 2);
            i.putStringArrayListExtra("file_list", mFileList);
            mContext.stopService(i);
            releaseInstance();
        } else {
            long recordTime = mSharePreference.getLong("time_record", 0);
            String recordFile = mSharePreference.getString("file_record", "");
            String recordNoFaceFile = mSharePreference.getString("file_no_face_record", "");
            // Both records are newline-separated path lists. An empty record splits into one empty
            // string, so files.length is 1, not 0.
            String[] files = recordFile.split("\n");
            String[] noFaceFiles = recordNoFaceFile.split("\n");
            String[] filesTmp = null;
            try {
                // If this throws, filesTmp stays null, which the checks below treat like too few
                // photos.
                filesTmp = checkFileListSize(files, noFaceFiles);
            } catch (Exception e) {
                Log.d(TAG, "checkFileListSize error = " + e.getMessage());
            }

            if (!AsusTracker.UserTracker) {
                Log.d(TAG, "mFile = " + recordFile + "\n stopCalculate type = " + type + ", files.length = " + files.length);
                Log.d(TAG, "noFaceFile = " + recordNoFaceFile + "\n files.length = " + noFaceFiles.length);
            }

            // Types 0 and 2 finish the run here; any other type saves a resume point in the else
            // branch.
            if (type == 0 || type == 2 || (type == 1 && filesTmp != null && filesTmp.length >= 4)) {

                // generateDraft only builds grids of four to seven photos, so fewer than four, or
                // a missing list, counts as a failed run.
                if (type == 2 || filesTmp == null || filesTmp.length < 4) {
                    if (!recordFile.equals("") && mDebug) {
                        sendDebugIntent(false, files.length, files);
                    } else if (mDebug) {
                        sendDebugIntent(false, 0, files);
                    }
                    notifyFail();
                    if (type == 2) {
                        AsusTracker.sendEvents(mContext, "Promotion",
                                "Action No Photo Promotion",
                                "Promotion: No Photo Retrospect Promotion", null);
                    }
                    releaseInstance();
                } else {
                    if (mDebug) {
                        sendDebugIntent(true, files.length, files);
                    }
                    // success_record stamps the moment a promotion was scheduled.
                    mSharePreference.edit().putLong("success_record", System.currentTimeMillis()).commit();
                    AsusTracker.sendEvents(mContext, "Promotion",
                            "Action Trigger Promotion", "Promotion: Trigger Retrospect Promotion", null);
                    setPromotionAlarm(filesTmp);
                }
                // Clearing the resume point and setting complete_record makes onLoadFinish's
                // isToday check skip further runs the same day.
                mSharePreference.edit().putLong("time_record", 0).commit();
                mSharePreference.edit().putString("file_record", "").commit();
                mSharePreference.edit().putLong("complete_record", System.currentTimeMillis()).commit();
            } else {
                // Looks up the DATE_TAKEN of the last recorded path so that the next
                // startCalculate queries only photos taken at or before it.
                Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        null, MediaStore.Images.Media.DATA + " = ?", new String[]{files[files.length - 1]}, null);
                try {
                    if (cursor != null && !cursor.isClosed()) {
                        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                            // If no row matches, recordTime keeps the value read from preferences
                            // above.
                            recordTime = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
                mSharePreference.edit().putLong("time_record", recordTime).commit();
                releaseInstance();
            }
        }
    }

    @Override
    protected ArrayList<String> getCandidatePhotos(Context context, long recordTime) {
        ArrayList<String> fileList = new ArrayList<>();
        String selection = " ( _data like '%LINE%' or " +
                "_data like '%Facebook%' or " +
                "_data like '%DCIM%' or " +
                "_data like '%Camera%' or " +
                "_data like '%相機%' or " +
                "_data like '%Messenger%' or " +
                "_data like '%Instagram%' )";

        // recordTime is appended as a number, and 0 means no upper limit.
        if (recordTime != 0) {
            selection = selection + " and " + MediaStore.Images.Media.DATE_TAKEN + " <= " + recordTime;
        }

        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, selection, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");

        try {
            if (cursor != null && !cursor.isClosed()) {
                long lastTime = 0;

                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        long time = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                        String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        boolean isNotSimilar = true;

                        // Burst filtering applies only to DCIM paths that do not also contain
                        // Facebook, and lastTime moves only to kept photos. With DATE_TAKEN values
                        // of 100000, 80000 and 60000 ms, 80000 is 20000 ms from 100000 and is
                        // dropped, while 60000 is 40000 ms away and is kept.
                        if (filePath.contains("DCIM")) {
                            if (!(filePath.contains("DCIM") && filePath.contains("Facebook"))) {
                                isNotSimilar = PromotionUtils.isNotSimilarPhoto(time, lastTime, 30 * 1000);
                                if (lastTime == 0 || isNotSimilar) {
                                    lastTime = time;
                                }
                            }
                        }

                        // Other paths are never filtered for similarity and only need the date
                        // match.
                        if (isNotSimilar) {
                            if (PromotionUtils.isHistoryToday(time, mDebug, mDebugTime)) {
                                fileList.add(filePath);
                            }
                        }

                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return fileList;
    }

    @Override
    protected void sendPromoteNotification(String notiTitle, String notiText, ArrayList<ContentDataItem> magazines, Intent intent) {
        sendGridNotification(notiTitle, notiText, intent);
    }

    @Override
    protected void sendDebugIntent(boolean success, int photoCounts, String[] photos) {
        Intent intent = new Intent();
        intent.setAction("com.teltario.collage");
        intent.putExtra("debug_promotion", "debug_respect");
        intent.putExtra("debug_result", success);
        intent.putExtra("debug_photo_counts", photoCounts);
        intent.putExtra("debug_photos", photos);
        mContext.sendBroadcast(intent);
    }

    @Override
    protected void generateDraft(String[] files, int id) {
        switch (files.length) {
            case 4:
                FourPhotoGridTemplate fourGridTemplate = new FourPhotoGridTemplate(mContext, 100, this, id);
                fourGridTemplate.generateTemplate(files);
                break;
            case 5:
                FivePhotoGridTemplate fiveGridTemplate = new FivePhotoGridTemplate(mContext, 100, this, id);
                fiveGridTemplate.generateTemplate(files);
                break;
            case 6:
                SixPhotoGridTemplate sixGridTemplate = new SixPhotoGridTemplate(mContext, 100, this, id);
                sixGridTemplate.generateTemplate(files);
                break;
            case 7:
                SevenPhotoGridTemplate sevenGridTemplate = new SevenPhotoGridTemplate(mContext, 100, this, id);
                sevenGridTemplate.generateTemplate(files);
                break;
            default:
                Log.e(TAG, "error file length");
                break;
        }
    }

    @Override
    protected void releaseInstance() {
        if (mInstance != null) {
            mInstance = null;
        }
    }

    /**
     * Request code 2 with FLAG_CANCEL_CURRENT replaces any pending alarm for this promotion. The
     * listener is added before the alarm is set so that onSend is registered before the broadcast
     * can arrive.
     */
    private void setPromotionAlarm(String[] files) {
        ArrayList<String> fileList = new ArrayList<>();
        for (String file : files) {
            fileList.add(file);
        }

        Intent intent = new Intent(mContext, NotifyBroadcast.class);
        intent.putExtra("effect_type", 0);
        intent.putExtra("notify_id", 2);
        intent.putStringArrayListExtra("file_list", fileList);
        Log.d(TAG, "setPromotionAlarm");

        NotifyBroadcast.addListener(this);

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 2, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Debug fires at once; otherwise the time comes from getAlarmTime, with the argument
        // chosen by isBeforeTenClock.
        if (mDebug) {
            alarmManager.setExact(AlarmManager.RTC, System.currentTimeMillis(), pendingIntent);
        } else {
            if (isBeforeTenClock()) {
                Log.d(TAG, "ten o'clock");
                alarmManager.setExact(AlarmManager.RTC, getAlarmTime(1), pendingIntent);
            } else {
                Log.d(TAG, "thirty min");
                alarmManager.setExact(AlarmManager.RTC, getAlarmTime(4), pendingIntent);
            }
        }
    }

    /**
     * Copies the listener set under its lock and notifies outside it, so a listener can add or
     * remove itself inside onFailState(2) without a concurrent modification.
     */
    private void notifyFail() {
        HashSet<FailStateListener> iterator;
        synchronized (mFailListeners) {
            iterator = (HashSet<FailStateListener>) mFailListeners.clone();
        }

        for (FailStateListener listener : iterator) {
            listener.onFailState(2);
        }
    }

    @Override
    public void onCreateSuccess(boolean success, int id) {
        Log.d(TAG, "onCreateSuccess = " + success);
        if (!success && id != -1) {
            RecommendDatabaseHelper mDbHelper = RecommendDatabaseHelper.getInstance(mContext.getApplicationContext());
            int count = mDbHelper.delete(mDbHelper.getColumn()[0] + " = " + id, null);
            Log.d(TAG, "count = " + count);
        }
    }

    @Override
    public void onLoadFinish(boolean loadSuccess) {
        Log.d(TAG, "onLoadFinish loadSuccess = " + loadSuccess);
        if (mIsBack) {
            return;
        }
        mIsBack = true;

        if (loadSuccess) {
            int percentage = GtmHelper.getRetrospectTodayPromotionPercentage();
            // A percentage of 0 from GtmHelper falls back to 100.
            mPromotionPercentage = percentage == 0 ? DEFAULT_PROMOTION_PERCENTAGE : percentage;
            Log.d(TAG, "percentage = " + mPromotionPercentage);
            if ((PromotionUtils.isExecutePromotion(mContext, "RETROSPECT_TODAY_RANDOM_NUMBER", mPromotionPercentage)
                    && !PromotionUtils.isToday(mSharePreference.getLong("complete_record", 0))) || mDebug) {
                startCalculate(mIntent);
            }
        } else {
            if (!PromotionUtils.isToday(mSharePreference.getLong("complete_record", 0)) || mDebug) {
                startCalculate(mIntent);
            }
        }
    }

    @Override
    public void onSend(ArrayList<ContentDataItem> magazineList, Intent intent) {
        Log.d(TAG, "send retrospect today promotion");

        // Only broadcasts for notify_id 2 are handled; for others the listener stays registered.
        if (intent.getIntExtra("notify_id", -1) == 2) {
            NotifyBroadcast.removeListener(this);

            ArrayList<String> fileList = intent.getStringArrayListExtra("file_list");
            if (fileList != null && fileList.size() > 0) {

                // If any scheduled photo no longer exists, the run ends with no draft and no
                // notification.
                if (!isAllEditImageExisted(fileList)) {
                    Log.d(TAG, "some photos don't exist");
                    releaseInstance();
                    return;
                }

                String[] files = new String[fileList.size()];
                files = fileList.toArray(files);
                // The draft row is inserted before generation, so onCreateSuccess can delete it if
                // building the grid fails.
                int id = PromotionUtils.getDraftId(mContext);
                generateDraft(files, id);
                if (id != -1) {
                    // db_id is added only when a row id was read, and travels with the intent into
                    // sendGridNotification.
                    intent.putExtra("db_id", id);
                }
            }

            // Sent even when file_list is missing or empty, in which case the intent carries no
            // db_id.
            sendPromoteNotification(mContext.getResources().getString(R.string.asus_photo_grid_title_format),
                    mContext.getResources().getString(R.string.default_photo_grid_description_format), null, intent);
            releaseInstance();
        }
    }

    @Override
    public void onUpdateState(int from, Intent intent) {
        Log.d(TAG, "onUpdateState");
        // Only updates with from equal to 2, this promotion's notify id, finish the scan as type
        // 0.
        if (from == 2) {
            stopCalculate(0, intent);
        }
    }
}
