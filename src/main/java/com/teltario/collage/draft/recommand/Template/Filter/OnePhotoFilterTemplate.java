/*
 * Builds a one-photo filter recommendation: it picks a random filter from FILTER_CANDIDATE and a
 * random gallery image, then hands the resulting list item and detail item either to a callback or
 * to RecommendInfoActivity. When no image is found, the user is offered the camera, and the
 * captured file's path is kept in mCreateFile for later retrieval. Once a draft is chosen,
 * generateBundle supplies the editor extras, and saveDraft writes the same keys to a draft file on
 * a background thread. If requested, saveDraft then inserts a row into the recommend database and
 * notifies listeners.
 */
package com.teltario.collage.draft.recommand.Template.Filter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.collage.R;
import com.teltario.collage.draft.model.Interfaces;
import com.teltario.collage.draft.model.SaveDraft;
import com.teltario.collage.draft.recommand.RecommendDatabaseHelper;
import com.teltario.collage.draft.recommand.RecommendInfoActivity;
import com.teltario.collage.draft.recommand.RecommendInfoItem;
import com.teltario.collage.draft.recommand.RecommendItem;
import com.teltario.collage.draft.recommand.Template.AbstractTemplate;
import com.teltario.collage.popmenu.filter.PopMenuFilter;
import com.teltario.collage.util.CheckPermissionHelper;
import com.teltario.collage.util.Utils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class OnePhotoFilterTemplate extends AbstractTemplate {
    /**
     * Switched off by callers after the first run; while it is true, getFilterType leaves the last
     * FILTER_CANDIDATE entry out of the draw.
     */
    private boolean mIsFirstTimeGenerate = true;

    /**
     * Absolute path of the file most recently created for a camera capture; it keeps its previous
     * value if file creation fails.
     */
    private String mCreateFile;

    private Activity mActivity;
    private Interfaces.CreateTemplateCallBack mCallBack;

    public OnePhotoFilterTemplate(Activity activity, Interfaces.CreateTemplateCallBack callBack) {
        super(activity);
        mActivity = activity;
        mCallBack = callBack;
    }

    /**
     * A null array does nothing. Otherwise the list item and the detail item share one
     * timestamp-based name, so the thumbnail is name.jpg under mRootPath and the draft is
     * name.txt. The list item uses id 0 and an image count of 1. Every style and description
     * lookup uses the same getIndex of the chosen filter's ordinal.
     */
    public void generateTemplate(String[] fileName) {

        if (fileName != null) {
            PopMenuFilter.FILTERTYPE type = getFilterType();

            String name = "filter_" + System.currentTimeMillis();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            String date = formatter.format(new Date());

            RecommendItem item = new RecommendItem(0, name, date, mRootPath + "/" + name + ".jpg",
                    getIndex(type.ordinal()), 1, name + ".txt");
            RecommendInfoItem info = new RecommendInfoItem(fileName, name,
                    getStyle(mContext, getIndex(type.ordinal())), getDateText(date), mRootPath + "/" + name + ".jpg",
                    getIndex(type.ordinal()), getStyleDescription(getIndex(type.ordinal()), 1),
                    getBlockDescription(getIndex(type.ordinal()), 1));

            // Without a callback, the items and the filter ordinal are passed as extras to
            // RecommendInfoActivity. With one, they are delivered through onCreateFinish with
            // success set to true.
            if (mCallBack == null) {
                Intent intent = new Intent();
                intent.setClass(mContext, RecommendInfoActivity.class);
                intent.putExtra("FILTER_TYPE", type.ordinal());
                intent.putExtra("DB_ITEM", item);
                intent.putExtra("INFO_ITEM", info);
                mContext.startActivity(intent);
            } else {
                mCallBack.onCreateFinish(true, item, info, type.ordinal());
            }
        }
    }

    private PopMenuFilter.FILTERTYPE getFilterType() {
        // On the first generation the bound passed to getRandomNumber is one less than the
        // candidate count. The result is used as a list position, and the value stored there is
        // mapped to a FILTERTYPE.
        int num = getRandomNumber(
                getIsFirstTimeGenerate() ? FILTER_CANDIDATE.size() - 1 : FILTER_CANDIDATE.size());
        int index = FILTER_CANDIDATE.get(num);
        PopMenuFilter.FILTERTYPE type;

        Log.d("OnePhotoFilterTemplate", "num = " + num + ", index = " + index);
        type = PopMenuFilter.FILTERTYPE.getFilterType(index);

        return type;
    }

    /**
     * Returns null when read permission is missing or no matching image exists. In both cases the
     * caller gets null at once, while the permission request or the dialog runs asynchronously.
     */
    public String[] getPhotos() {
        String[] photos = null;
        if (Utils.hasReadExternalStoragePermission(mContext)) {
            photos = getOneRandomPhoto();
            if (photos == null) {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(mContext, android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                builder.setTitle(R.string.no_photos).setMessage(
                        R.string.what_do_u_want)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // With camera permission the capture starts directly.
                                        // Otherwise only the permission request is made, and the
                                        // capture must be started again once the result comes
                                        // back.
                                        if (Utils.hasCameraPermission(mContext)) {
                                            takePicture();
                                        } else {
                                            CheckPermissionHelper.checkPermission(mActivity,
                                                    Manifest.permission.CAMERA, 5);
                                        }
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .show();
            }
        } else {
            CheckPermissionHelper.checkPermission(mActivity,
                    Manifest.permission.READ_EXTERNAL_STORAGE, 2);
        }
        return photos;
    }

    /**
     * Does nothing when no activity can handle image capture. mCreateFile is set before the
     * capture is launched, so the result handler for request code 101 can read it through
     * getCreateFile.
     */
    public void takePicture() {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(mActivity.getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
                mCreateFile = photoFile.getAbsolutePath();
            } catch (IOException ex) {
                Log.e("OnePhotoFilterTemplate", ex.getMessage());
            }
            if (photoFile != null) {
                // The file URI is passed through Utils.grantFileUriPermission before being given
                // to the camera as EXTRA_OUTPUT.
                Uri photoURI = Utils.grantFileUriPermission(mActivity, Uri.fromFile(photoFile));
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                mActivity.startActivityForResult(takePictureIntent, 101);
            }
        }

    }

    /**
     * Makes sure DCIM and then DCIM/Camera exist, one level at a time, because mkdir only creates
     * the last directory in a path. It then creates a uniquely named Collage_<timestamp> .jpg file
     * there.
     */
    private File createImageFile() throws IOException {
        File storageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "DCIM");
        if (!storageDir.exists() && !storageDir.isDirectory()) {
            storageDir.mkdir();
        }
        storageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "DCIM" + File.separator
                + "Camera");
        if (!storageDir.exists() && !storageDir.isDirectory()) {
            storageDir.mkdir();
        }
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File image = File.createTempFile(
                "Collage_" + timeStamp, /* prefix */
                ".jpg", /* suffix */
                storageDir /* directory */
                );

        return image;
    }

    public String getCreateFile() {
        return mCreateFile;
    }

    private String[] getOneRandomPhoto() {
        String[] photos = null;
        String[] projection = null;
        // Keeps images whose path contains any of the listed folder substrings, and drops names
        // containing .gif in either case. A null projection returns all columns, which includes
        // DATA.
        String sSelection = " ( _data like '%LINE%' or _data like '%Facebook%' or _data like '%DCIM%' or _data like '%Camera%' or _data like '%相機%' or _data like '%Messenger%' or _data like '%Instagram%' )";
        sSelection += " and _display_name not like '%.gif%'";
        sSelection += " and _display_name not like '%.GIF%'";
        String sSortBy = null;
        Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                sSelection, null, sSortBy);
        String file = null;
        try {
            if (cursor != null && !cursor.isClosed()) {
                // A query with no rows leaves file null, so the method returns null.
                if (cursor.getCount() == 0) {
                    Log.d("OnePhotoFilterTemplate", "no photo");
                } else {
                    // Walk to a randomly chosen row
                    int num = getRandomNumber(cursor.getCount());
                    Log.d("OnePhotoFilterTemplate", "num = " + num);
                    // The cursor is stepped forward from the first row until the counter equals
                    // the random index. For example, with 5 rows and num 3, the fourth row's DATA
                    // path is read. If the loop runs out of rows first, file stays null.
                    if (cursor.moveToFirst()) {
                        int count = 0;
                        do {
                            if (count == num) {
                                Log.d("OnePhotoFilterTemplate", "count = " + count);
                                file = (cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
                                break;
                            }
                            count++;
                        } while (cursor.moveToNext());
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // The cursor is always closed here, including when reading a column throws.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }

        // Wraps a single path in a one-element array to match the String[] shape that
        // generateTemplate expects.
        if(!TextUtils.isEmpty(file)){
            photos = new String[]{file};
        }
        return photos;
    }

    /**
     * Expects a yyyyMMdd_HHmmss string. Characters 0–4, 4–6 and 6–8 before the underscore give the
     * year, month and day. The month is reduced by one because Calendar months start at zero. The
     * result is the default locale's date format, with no time shown.
     */
    private String getDateText(String date) {
        String[] subString = date.split("_");
        String temp = subString[0];
        int year = Integer.valueOf(temp.substring(0, 4));
        int month = Integer.valueOf(temp.substring(4, 6));
        int day = Integer.valueOf(temp.substring(6, 8));
        Calendar cal = Calendar.getInstance();
        cal.set(year, month - 1, day);
        Date d = new Date(cal.getTimeInMillis());
        DateFormat dateFormat = DateFormat.getDateInstance();
        return dateFormat.format(d);
    }

    /**
     * Puts the same keys and values into the bundle that saveDraft writes to the draft file, so an
     * editor opened straight from a bundle matches one reopened from the saved draft. Any key
     * changed here must also be changed there.
     */
    public static Bundle generateBundle(String fileName, int filterType) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("FROM_DRAFT_BUNDLE", true);
        bundle.putInt("template_id", 101);
        bundle.putInt("ratio_type", 0);
        bundle.putInt("color_id", 0);
        bundle.putInt("corner", 20);
        bundle.putInt("grid", 25);
        bundle.putBoolean("corner_visible", false);
        bundle.putInt("PREV_ORDERLIST_KEY", 0);
        bundle.putIntegerArrayList("image_layout", new ArrayList<Integer>());
        bundle.putInt("activity", 0);
        bundle.putFloat("SAVE_SCALE0", 0);
        bundle.putInt("FILTER_TYPE0", filterType);

        bundle.putBoolean("filter", true);
        // The single file name is stored twice: as a list under originalreturnid and as an array
        // under returnid.
        bundle.putStringArrayList("originalreturnid", new ArrayList<String>(Arrays.asList(fileName)));
        bundle.putStringArray("returnid", new String[]{fileName});
        bundle.putInt("tapimageindex", 0);
        bundle.putBoolean("template_visible", true);
        bundle.putInt("INTENT_TEMPLATE_INDEX", 1);
        return bundle;
    }

    /**
     * Returns immediately, with all file and database work done on a new thread. Callers cannot
     * tell when the draft file or the database row is ready.
     */
    public static void saveDraft(final Context context, final String fileName, final String[] oriFileName,
            final String thumbnailPath, final int filterType, final boolean recommend) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                SaveDraft sd = new SaveDraft(context, fileName + ".txt");
                sd.saveDraft("template_id", 101);
                sd.saveDraft("ratio_type", 0);
                sd.saveDraft("color_id", 0);
                sd.saveDraft("corner", 20);
                sd.saveDraft("grid", 25);
                sd.saveDraft("corner_visible", false);
                sd.saveDraft("PREV_ORDERLIST_KEY", 0);
                sd.saveDraft("image_layout", new ArrayList<Integer>(), 0);
                sd.saveDraft("activity", 0);
                sd.saveDraft("SAVE_SCALE0", 0f);
                sd.saveDraft("FILTER_TYPE0", filterType);

                sd.saveDraft("filter", true);
                sd.saveDraft("originalreturnid", new ArrayList<String>(Arrays.asList(oriFileName)));
                sd.saveDraft("returnid", oriFileName);
                sd.saveDraft("tapimageindex", 0);
                sd.saveDraft("template_visible", true);
                sd.saveDraft("INTENT_TEMPLATE_INDEX", 1);
                // The draft file stream is closed before the database row is added, so the row
                // never points to a file that is still being written.
                sd.closeFileStream();
                if (recommend) {
                    generateDraft(context, fileName, thumbnailPath, 1, filterType);
                }
            }
        });
        thread.start();
    }

    /**
     * Fills columns 1 through 7 in order: name, timestamp, thumbnail path, filter index, image
     * count, draft file name, and false. It then looks the draft up by name. The item and the
     * notification are only produced when that lookup gives something other than -1.
     */
    private static void generateDraft(Context context, String fileName, String path, int imageCount, int filterType) {
        RecommendDatabaseHelper helper = RecommendDatabaseHelper.getInstance(context.getApplicationContext());
        String[] column = helper.getColumn();

        ContentValues values = new ContentValues();
        values.put(column[1], fileName);
        // The row gets its own timestamp, taken when the insert happens, not the one made in
        // generateTemplate.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String date = formatter.format(new Date());
        values.put(column[2], date);
        values.put(column[3], path);
        values.put(column[4], getIndex(filterType));
        values.put(column[5], imageCount);
        values.put(column[6], fileName + ".txt");
        values.put(column[7], false);

        helper.insert(values);

        int id = getDraftId(context, fileName);
        if (id != -1) {
            RecommendItem recommendItem = new RecommendItem(id, fileName, date, path, getIndex(filterType), imageCount,
                    fileName + ".txt");
            notifyUpdate(recommendItem);
        }
    }

    public void setIsFirstTimeGenerate(boolean first) {
        mIsFirstTimeGenerate = first;
    }

    public boolean getIsFirstTimeGenerate() {
        return mIsFirstTimeGenerate;
    }
}
