/*
 * Looks for bursts of recent camera photos and turns each burst into a seven-photo collage draft
 * plus a notification broadcast. onReceive requests the GtmHelper container and arms a 10-second
 * delayed task; whichever of onLoadFinish or that task comes first calls startCalculate.
 * startCalculate takes bursts from getCandidatePhotos, drops missing files and undersized bursts,
 * and hands each remaining burst to stopCalculate. stopCalculate picks seven random files, starts
 * a grid template and broadcasts to NotifyBroadcast. Results come back through onCreateSuccess,
 * which removes the draft row on failure, and onSend, which sends the analytics event and badge.
 */
package com.teltario.collage.promotion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.collage.app.MyApplication;
import com.teltario.collage.draft.model.Interfaces;
import com.teltario.collage.draft.recommand.RecommendDatabaseHelper;
import com.teltario.collage.draft.recommand.Template.Grid.FivePhotoGridTemplate;
import com.teltario.collage.draft.recommand.Template.Grid.FourPhotoGridTemplate;
import com.teltario.collage.draft.recommand.Template.Grid.SevenPhotoGridTemplate;
import com.teltario.collage.draft.recommand.Template.Grid.SixPhotoGridTemplate;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.gtm.GtmContainerCallBack;
import com.teltario.collage.gtm.GtmHelper;
import com.teltario.collage.util.Utils;
import com.teltario.lib.cv.parse.model.ContentDataItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class ContinuousShootingPromotion extends BroadcastReceiver
        implements Interfaces.CreateTemplateBackgroundCallBack, GtmContainerCallBack,
        NotifyBroadcast.SendPromotionListener{
    public static final String TAG = ContinuousShootingPromotion.class.getSimpleName();

    private final int DEFAULT_PROMOTION_PERCENTAGE = 100;
    /**
     * These three limits are plain instance fields because debug mode overwrites them. A burst
     * needs DEFAULT_IMAGE_COUNT photos within DEFAULT_TIME_RANGE milliseconds of its first photo,
     * and DEFAULT_CAPTURE_TIME is the gap handed to PromotionUtils.isNotSimilarPhoto.
     */
    private int DEFAULT_TIME_RANGE = 30 * 60 * 1000; // 30 min
    private int DEFAULT_IMAGE_COUNT = 15;
    private int DEFAULT_CAPTURE_TIME = 30 * 1000;
    /**
     * Hour of day to substitute into the current time, or -1 to use the real time.
     */
    private int mDebugTime = -1;
    private int mPromotionPercentage;
    private Context mContext;
    /**
     * Set by whichever of onLoadFinish or the delayed task runs first, so the other one does
     * nothing.
     */
    private boolean mIsBack;
    private boolean mDebug = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        if (!Utils.hasWriteExternalStoragePermission(context)) {
            Log.e(TAG, "no storage permission");
            return;
        }

        mContext = context;
        mDebug = intent.hasExtra("debug_promotion");
        mPromotionPercentage = DEFAULT_PROMOTION_PERCENTAGE;
        // Debug mode shrinks the limits to 7 photos within one minute and a 3-second gap. 7 equals
        // the number of photos stopCalculate picks, so a debug burst is just large enough.
        if (mDebug) {
            DEFAULT_TIME_RANGE = 1 * 60 * 1000;
            DEFAULT_IMAGE_COUNT = 7;
            DEFAULT_CAPTURE_TIME = 3 * 1000;
            mDebugTime = intent.getIntExtra("debug_hour", -1);
        }

        mIsBack = false;
        // The container load reports back through onLoadFinish. If that has not happened within 10
        // seconds, the delayed task runs the search anyway, and mIsBack lets only the first of the
        // two run the search.
        GtmHelper.getInstance(mContext, this);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!mIsBack){
                    mIsBack = true;
                    startCalculate();
                }
            }
        }, 10 * 1000);
    }

    private void startCalculate(){
        Log.d(TAG, "startCalculate");
        // get all candidates
        ArrayList<ArrayList<String>> candidates = getCandidatePhotos(mContext);
        for (int i = 0; i < candidates.size(); i++) {
            for (int j = 0; j < candidates.get(i).size(); j++) {
                // A path counts only if it is non-empty and the file exists. After index j is
                // removed, the next element shifts into j, so j steps back to examine it.
                if(!(!TextUtils.isEmpty(candidates.get(i).get(j)) && isFileExist(candidates.get(i).get(j)))){
                    // remove not exist file
                    Log.e(TAG, "remove photo");
                    candidates.get(i).remove(j);
                    j--;
                }

            }
            // remove not enough images
            if (candidates.get(i).size() < DEFAULT_IMAGE_COUNT) {
                Log.e(TAG, "remove candidate");
                candidates.remove(i);
                i--;
            }else {
                // A burst can fall below the limit here even after the MediaStore count passed.
                // Only bursts that still hold DEFAULT_IMAGE_COUNT existing files reach
                // stopCalculate, with one call per burst.
                stopCalculate(candidates.get(i));
            }
        }

    }

    private synchronized void stopCalculate(ArrayList<String> subList) {
        Log.d(TAG, "stopCalculate");

        int itemCount = 7;
        Intent sendBroadcast = new Intent(mContext, NotifyBroadcast.class);
        sendBroadcast.putExtra("effect_type", 0);
        sendBroadcast.putExtra("notify_id", 8);

        sendBroadcast.putStringArrayListExtra("file_list", subList);
        try {

            // Always seven slots, so generateDraft always takes its seven-photo case. Incoming
            // bursts hold at least DEFAULT_IMAGE_COUNT files (15, or 7 in debug), so the size
            // check passes and every slot is filled from random indexes in 0..files.length-1.
            String[] selectedFilePath = new String[itemCount];
            String[] filePathArray = new String[subList.size()];
            String[] files = subList.toArray(filePathArray);
            // get random number
            if(files.length >= itemCount){
                int[] randomIndexes = PromotionUtils.getRandomNumber(itemCount, 0, files.length-1);
                for (int k = 0; k < itemCount; k++) {
                    selectedFilePath[k] = files[randomIndexes[k]];
               }
            }
            Log.d(TAG, "size3 = " + selectedFilePath.length);
            // A draft id of -1 still goes to generateDraft. In that case the broadcast carries no
            // db_id and onCreateSuccess skips its delete.
            int id = PromotionUtils.getDraftId(mContext);
            generateDraft(selectedFilePath, id);
            if (id != -1) {
                sendBroadcast.putExtra("db_id", id);
            }
            // Registered before sending, so onSend can pick up this broadcast's notify_id of 8.
            NotifyBroadcast.addListener(this);
            mContext.sendBroadcast(sendBroadcast);
            if (MyApplication.isEnableInstant){
                PromotionUtils.setPromotionAlarm(mContext);
            }
        }catch (Exception e){
            Log.d(TAG, "checkFileListSize error = " + e.getMessage());
        }
    }

    private ArrayList<ArrayList<String>> getCandidatePhotos(Context context) {
        Log.d(TAG, "getCandidatePhotos");
        ArrayList<Long> dateTakenList = new ArrayList<>();
        ArrayList<String> fileList = new ArrayList<>();

        // filter photos
        String whereClause = " ( " + MediaStore.Images.Media.DATA + " like '%Camera%' or " +
                MediaStore.Images.Media.DATA + " like '%相機%' )";
        long timeNow = System.currentTimeMillis();
        // Only the hour is replaced and the minutes stay. At 14:37 with debug_hour 9, the window
        // ends at 9:37 the same day.
        if (mDebugTime != -1) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeNow);
            calendar.set(Calendar.HOUR_OF_DAY, mDebugTime);
            timeNow = calendar.getTimeInMillis();
        }
        // The lower bound is six hours back: 60 * 60 * 1000 * 6 = 21,600,000 ms, so photos taken
        // in [now - 6 h, now) qualify.
        whereClause += " and " + MediaStore.Images.Media.DATE_TAKEN + " >= " +
                (timeNow - 60 * 60 * 1000 * 6) + " and " + MediaStore.Images.Media.DATE_TAKEN + " < " + timeNow;

        // Sort by date taken
        String SortOrder = MediaStore.Images.Media.DATE_TAKEN + " ASC";
        // The burst scan below relies on this ascending order, since it compares later indexes
        // against earlier ones.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, whereClause, null, SortOrder);

        try {
            long lastTime = 0;
            // Fewer matching rows than DEFAULT_IMAGE_COUNT cannot form a burst, so the scan is
            // skipped and both lists stay empty.
            if (cursor != null && cursor.getCount() >= DEFAULT_IMAGE_COUNT && cursor.moveToFirst()) {
                Log.d(TAG, "candidate count = " + cursor.getCount());
                do {
                    long currentTime = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                    String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    boolean isNotSimilar = PromotionUtils.isNotSimilarPhoto(currentTime, lastTime, DEFAULT_CAPTURE_TIME);
                    // lastTime starts from the first row and afterwards moves only to photos
                    // judged not similar. Each photo is therefore compared with the last kept one,
                    // not with its direct predecessor.
                    if (lastTime == 0 || isNotSimilar) {
                        lastTime = currentTime;
                    }
                    if (isNotSimilar) {
                        // keep photos not similar to the previous one
                        dateTakenList.add(currentTime);
                        fileList.add(filePath);
                    }
                } while (cursor.moveToNext());
            }else {
                Log.d(TAG, "candidate count not enough ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        if (!AsusTracker.UserTracker) {
            for (int i = 0; i < dateTakenList.size(); i++) {
                Log.d(TAG, "i = " + i + ", " + String.valueOf(dateTakenList.get(i)));
                if (i != 0) {
                    Log.d(TAG, "diff = " + (dateTakenList.get(i) - dateTakenList.get(i - 1)));
                }
            }
        }
        Log.d(TAG, "fileList.size() = " + fileList.size());

        ArrayList<ArrayList<String>> list = new ArrayList<>();
        try {
            if (fileList.size() >= DEFAULT_IMAGE_COUNT) {
                // find continuous shooting photos
                int start = 0;
                int end;

                // The photo DEFAULT_IMAGE_COUNT - 1 places after start must fall within
                // DEFAULT_TIME_RANGE of the start photo, or start moves on by one. On success, end
                // grows while photos stay in range of the start photo, the burst is start..end-1,
                // and the search resumes at end, so bursts never overlap. Example with 15 and 30
                // minutes: 20 photos over 10 minutes give one burst of 20, and the loop stops when
                // end reaches the list size.
                while (start <= dateTakenList.size() - DEFAULT_IMAGE_COUNT) {
                    if (dateTakenList.get(start + DEFAULT_IMAGE_COUNT - 1) > (dateTakenList.get(start) + DEFAULT_TIME_RANGE)) {
                        // to next continuous
                        start++;
                    }else {
                        end = start + DEFAULT_IMAGE_COUNT - 1;
                        while (end < dateTakenList.size()) {
                            if (dateTakenList.get(end) <= (dateTakenList.get(start) + DEFAULT_TIME_RANGE)) {
                                end++;
                            }else {
                                break;
                            }
                        }

                        ArrayList<String> subList = new ArrayList<>();
                        for (int i = start; i < end; i++) {
                            subList.add(fileList.get(i));
                        }
                        Log.d(TAG,"tmpList size = " + subList.size() );
                        list.add(subList);
                        if (end == dateTakenList.size()) {
                            break;
                        }
                        start = end;
                    }
                }

                Log.d(TAG, "size = " + list.size());

            } else {
                Log.d(TAG, "not enough photo");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }
    
    private boolean isFileExist(String selectedFilePath){
        if (!TextUtils.isEmpty(selectedFilePath)) {
            File tempFile = new File(selectedFilePath);
            return tempFile != null && tempFile.exists();
        }
        return false;
    }

    /**
     * Picks the grid template by photo count, and passes this object as the template callback.
     * stopCalculate always passes seven paths, and any count outside 4 to 7 only logs an error.
     */
    private void generateDraft(String[] files,int id) {
        switch (files.length) {
            case 4:
                FourPhotoGridTemplate ftemplate4 = new FourPhotoGridTemplate(mContext, 102, this, id);
                ftemplate4.generateTemplate(files);
                break;
            case  5:
                FivePhotoGridTemplate ftemplate5 = new FivePhotoGridTemplate(mContext, 102, this, id);
                ftemplate5.generateTemplate(files);
                break;
            case 6:
                SixPhotoGridTemplate ftemplate6 = new SixPhotoGridTemplate(mContext, 102, this, id);
                ftemplate6.generateTemplate(files);
                break;
            case 7:
                SevenPhotoGridTemplate ftemplate7 = new SevenPhotoGridTemplate(mContext, 102, this, id);
                ftemplate7.generateTemplate(files);
                break;
            default:
                Log.e(TAG, "error file length");
                break;

        }
    }

    private void sendPromoteNotification(){
        AsusTracker.sendEvents(mContext, "Promotion", "Action Show Promotion", "Promotion: Show Continuous Promotion", null);
        Utils.updateBadge(mContext, 1);
    }

    @Override
    public void onCreateSuccess(boolean success, int id) {
        Log.d(TAG, "onCreateSuccess = " + success);
        // After a failed template, the draft row for that id is deleted by matching the first
        // column. With id -1 there is no row to remove.
        if(!success && id != -1){
            RecommendDatabaseHelper mDbHelper = RecommendDatabaseHelper.getInstance(mContext.getApplicationContext());
            int count = mDbHelper.delete(mDbHelper.getColumn()[0] + " = " + id, null);//remove draft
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
        // When the container loaded, the search runs only if the remote percentage check passes (0
        // falls back to 100) or debug is on. A failed load runs the search unconditionally.
        // mIsBack is already set in every case, so a declined check also cancels the delayed task.
        if(loadSuccess){
            int percentage = GtmHelper.getContinuousShootingPromotionPercentage();
            if(percentage == 0){
                percentage = DEFAULT_PROMOTION_PERCENTAGE;
            }
            mPromotionPercentage = percentage;
            Log.d(TAG, "percentage = " + mPromotionPercentage);
            if(PromotionUtils.isExecutePromotion(mContext, "CONTINUOUS_SHOOTING_RANDOM_NUMBER", mPromotionPercentage)||mDebug){
                startCalculate();
            }
        }else {
            startCalculate();
        }

    }

    @Override
    public void onSend(ArrayList<ContentDataItem> magazinesList, Intent intent) {
        Log.d(TAG, "send continuous shooting promotion");
        // Reacts only to the notify id this class sends, then unregisters itself before reporting.
        if (intent.getIntExtra("notify_id", -1) == 8) {
            NotifyBroadcast.removeListener(this);
            sendPromoteNotification();
        }
    }
}
