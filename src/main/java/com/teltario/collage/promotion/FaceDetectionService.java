/*
 * Records which image files contain faces, one promotion at a time, and reports to registered
 * listeners when a scan is finished. Each intent names a promotion (`notify_id`), one file path
 * and whether the scan is done. The file is decoded at reduced size and passed to the platform
 * FaceDetector. The path is then appended to a newline-separated record in the "SHARE_PREF"
 * preferences: the face record for IDs 2, 4 and 5, or the no-face record for IDs 2 and 5. The
 * listener set is static, so it is shared by every service instance and by the code that registers
 * with it.
 */
package com.teltario.collage.promotion;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.FaceDetector;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.collage.ga.AsusTracker;

import java.util.HashSet;

public class FaceDetectionService extends IntentService {
    private static final String TAG = FaceDetectionService.class.getSimpleName();

    /**
     * Assigned again at the start of each onHandleIntent; the get/write helpers below read it, so
     * they only work after that assignment.
     */
    private SharedPreferences mSharePreference;

    public interface UpdateStateListener {
        public void onUpdateState(int notifyID, Intent intent);
    }

    /**
     * Guarded by its own monitor in add, remove and the snapshot in notifyPromotion. As a HashSet,
     * it ignores a listener that is added twice.
     */
    private static final HashSet<UpdateStateListener> mUpdateListeners = new HashSet<UpdateStateListener>();

    public static void addListener(UpdateStateListener updateListener) {
        synchronized(mUpdateListeners) {
            mUpdateListeners.add(updateListener);
        }
    }

    public static void removeListener(UpdateStateListener updateListener) {
        synchronized(mUpdateListeners) {
            mUpdateListeners.remove(updateListener);
        }
    }

    public FaceDetectionService() {
        super("FaceDetectionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent start");
        try {
            mSharePreference = getSharedPreferences("SHARE_PREF", MODE_PRIVATE);
            // Only IDs 2, 4 and 5 map to stored records. Any other ID reads "" and writes nothing,
            // although the face check below still runs.
            int notifyID = intent.getIntExtra("notify_id", -1);
            int photoNum = intent.getIntExtra("photo_num", 0);
            boolean finishScan = intent.getBooleanExtra("finish_scan", false);
            String fileName = intent.getStringExtra("file_list");

            String fileRecord = getFaceFile(notifyID);
            // "".split("\n") yields one empty element, so an empty record has a length of 1; the
            // condition below therefore tests for "" separately.
            String[] filePaths = fileRecord.split("\n");

            if (!TextUtils.isEmpty(fileName)) {
                // The festival record is only filled until it holds enough photos
                if (notifyID != 4 || (fileRecord.equals("") || filePaths.length < photoNum)) {
                    if (hasFace(fileName)) {
                        if (!AsusTracker.UserTracker) {
                            Log.d(TAG, "fileName = " + fileName + ", hasFace = true");
                        }
                        if (fileRecord.equals("")) {
                            fileRecord = fileName;
                        } else {
                            fileRecord += "\n" + fileName;
                        }
                        writeFaceFile(notifyID, fileRecord);
                    } else {
                        if (!AsusTracker.UserTracker) {
                            Log.d(TAG, "fileName = " + fileName + ", hasFace = false");
                        }
                        // The festival promotion keeps no no-face list, so a festival file without
                        // a face is simply dropped.
                        if (notifyID != 4) {
                            String noRespectRecord = getNoFaceFile(notifyID);
                            if (noRespectRecord.equals("")) {
                                noRespectRecord = fileName;
                            } else {
                                noRespectRecord += "\n" + fileName;
                            }
                            writeNoFaceFile(notifyID, noRespectRecord);
                        }
                    }
                    // In debug mode, scan progress for IDs 2 and 5 is broadcast along with the
                    // label the receiver uses to tell the two apart.
                    if (PromotionUtils.getDebugValue() && (notifyID == 2 || notifyID == 5)) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.teltario.collage");
                        broadcastIntent.putExtra("debug_promotion", notifyID == 2 ? "debug_respect" : "debug_respect_week");
                        broadcastIntent.putExtra("debug_progress", intent.getIntExtra("percentage_scan", 0));
                        getApplicationContext().sendBroadcast(broadcastIntent);
                    }
                }
            }

            // This runs even when file_list is missing, so a final intent may carry only the
            // finish flag. An exception thrown earlier in the try skips it, and listeners are then
            // not told.
            if (finishScan) {
                notifyPromotion(notifyID, intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "onHandleIntent error = " + e.toString());
        }
    }

    private void notifyPromotion(int notifyID, Intent intent) {
        HashSet<UpdateStateListener> updateListeners;
        synchronized(mUpdateListeners) {
            // Copies the set under the lock and calls the listeners outside it, so a listener can
            // add or remove itself during its callback without a ConcurrentModificationException.
            updateListeners = (HashSet<UpdateStateListener>) mUpdateListeners.clone();
        }

        for (UpdateStateListener listener : updateListeners) {
            listener.onUpdateState(notifyID, intent);
        }
        Log.d(TAG, "onHandleIntent finish");
    }

    private boolean hasFace(String path) {
        try {
            android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
            // Decodes at about 1/4 of the width and height (1/16 of the pixels), which keeps
            // memory use and detection time down.
            options.inSampleSize = 4;
            // FaceDetector only accepts RGB_565 bitmaps.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // decodeFile returns null for an unreadable file. getWidth then throws, and the catch
            // reports false.
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // FaceDetector needs an even width, so drop the last column when it is odd.
            if (width % 2 != 0) {
                width -= 1;
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
            }

            // At most 5 faces are searched for; only whether the count is above zero is used.
            FaceDetector.Face[] face = new FaceDetector.Face[5];
            FaceDetector faceDetector = new FaceDetector(width, height, 5);
            int number_of_faces = faceDetector.findFaces(bitmap, face);

            if (number_of_faces > 0) {
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "hasFace error = " + e.toString());
            return false;
        }
        return false;
    }

    private String getFaceFile(int notifyID) {
        String faceFile = "";
        if (notifyID == 2) {
            faceFile = mSharePreference.getString("file_record", "");
        } else if (notifyID == 4) {
            faceFile = mSharePreference.getString("festival_file_record", "");
        } else if (notifyID == 5) {
            faceFile = mSharePreference.getString("weekly_file_record", "");
        }
        return faceFile;
    }

    private void writeFaceFile(int notifyID, String fileRecord) {
        if (notifyID == 2) {
            // commit writes synchronously, so the record is stored before the next intent reads
            // it.
            mSharePreference.edit().putString("file_record", fileRecord).commit();
        } else if (notifyID == 4) {
            mSharePreference.edit().putString("festival_file_record", fileRecord).commit();
        } else if (notifyID == 5) {
            mSharePreference.edit().putString("weekly_file_record", fileRecord).commit();
        }
    }

    private String getNoFaceFile(int notifyID) {
        String noRespectRecord = "";
        if (notifyID == 2) {
            noRespectRecord = mSharePreference.getString("file_no_face_record", "");
        } else if (notifyID == 5) {
            noRespectRecord = mSharePreference.getString("weekly_file_no_face_record", "");
        }
        return noRespectRecord;
    }

    private void writeNoFaceFile(int notifyID, String recordNoRespect) {
        if (notifyID == 2) {
            mSharePreference.edit().putString("file_no_face_record", recordNoRespect).commit();
        } else if (notifyID == 5) {
            mSharePreference.edit().putString("weekly_file_no_face_record", recordNoRespect).commit();
        }
    }
}
