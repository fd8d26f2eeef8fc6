/*
 * Base entry activity that turns a launching intent's images into local file paths and hands them
 * to a subclass's launchActivity. onCreate first asks for read-storage permission on Android M and
 * later. It then runs the CheckCTAHelper check, whose pass runnable calls startParsingUri and
 * whose fail runnable finishes. A CollageStringPathArray extra goes straight to filtering.
 * Otherwise the URIs are collected, media-provider URIs are resolved to existing files, and the
 * rest go to AsyncUriConverter, which copies non-file URIs into the external cache's tmpdraft
 * folder. parsingUriDone then drops non-image and undecodable paths before launching.
 */
package com.teltario.collage.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.teltario.collage.util.CheckCTAHelper;
import com.teltario.collage.util.CheckPermissionHelper;
import com.teltario.collage.util.DebugUtils;
import com.teltario.collage.util.Utils;
import com.teltario.mediapicker.Tool;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public abstract class CollageEditEntry extends AppCompatActivity {

    /**
     * Cap on how many URIs startParsingUri keeps; any value of zero or below, like the default -1,
     * means no cap.
     */
    private int mMaxPhoto = -1;
    /**
     * Set from saved state; onSaveInstanceState writes RECREATE as true, so a restored instance
     * finishes in parsingUriDone instead of launching a second editor.
     */
    private boolean mIsRecreated = false;
    private boolean mSkipUriCheck = false;
    private boolean mSkipPermissionCheck = false;
    /**
     * Read from the FromThemeDiy extra in onCreate; subclasses use it to change their launch
     * extras and tracking.
     */
    protected boolean mFromThemeDiy = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);// hide
																			// status
																			// bar
		if (getActionBar() != null) {
			getActionBar().hide(); // remove action bar
		}

        mFromThemeDiy = getIntent().getBooleanExtra("FromThemeDiy", false);

        if (savedInstanceState != null) {
            mIsRecreated = savedInstanceState.getBoolean("RECREATE");
        }

        // Before Android M, storage permission is granted at install time, so readPermission stays
        // true and the runtime request is skipped.
        boolean readPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            readPermission = Utils.hasReadExternalStoragePermission(getApplicationContext());
        }
        if (!readPermission && !mSkipPermissionCheck) {
            // Request code 2 is matched in onRequestPermissionsResult, which resumes with
            // checkCtaAndGoOn on a grant or finishes on a denial.
            CheckPermissionHelper.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE,
                    2);
        } else {
            checkCtaAndGoOn();
        }
	}

    /**
     * Gives CheckCTAHelper one runnable that parses the launching intent and one that closes the
     * activity, under the preference key shown; which one runs is left to the helper.
     */
    private void checkCtaAndGoOn(){
        Runnable passRunnable = new Runnable() {
            @Override
            public void run() {
                startParsingUri(getIntent());
            }
        };

        Runnable failRunnable = new Runnable() {
            @Override
            public void run() {
                finish();
            }
        };

        CheckCTAHelper mCheckCTAHelper = new CheckCTAHelper();
        mCheckCTAHelper.checkCTA(this, "CTA-shareprefs-Templates", passRunnable, failRunnable);
    }

	/**
	 * Whatever the request code, the launched editor's return ends this activity; RESULT_OK is
	 * passed back to this activity's caller with its data, and any other result finishes without
	 * setting one.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
		}
		finish();
	}

	protected abstract void launchActivity(ArrayList<String> paths);

	/**
	 * Filters paths in place, then launches or finishes. Example: for [a, b, c] where b is not an
	 * image, the first loop leaves [a, c]; if c then fails to decode, only [a] reaches
	 * launchActivity. A null or emptied list shows a toast and finishes.
	 */
	private void parsingUriDone(ArrayList<String> paths) {
        if (mIsRecreated) {
            finish();
        } else {
            if (paths != null) {
                for (int i = 0; i < paths.size(); i++) {
                    if (checkNotPhotoFile(paths.get(i))) {
                        paths.remove(i);
                        // Stepping i back after a removal keeps the element that shifted into slot
                        // i from being skipped.
                        i--;
                    }
                }

                for (int i = 0; i < paths.size(); i++) {
                    if (checkImageBroken(paths.get(i))) {
                        paths.remove(i);
                        i--;
                    }
                }
            }

            if (paths == null || paths.size() == 0) {
                Toast.makeText(getApplicationContext(),
                        2131230903, Toast.LENGTH_SHORT)
                        .show();
                finish();
            } else {
                launchActivity(paths);
            }
        }
	}

    /**
     * Returns true when the path is not an image. It first uses the MIME type MediaStore holds for
     * a row whose DATA column equals the path. When no row matches, it falls back to
     * Utils.isFileImage on the file itself. Any exception also counts as not a photo.
     */
    private boolean checkNotPhotoFile(String path) {
        if (DebugUtils.isBETAApplication(getApplication()))
            Log.d("CollageEditEntry", "checkNotPhotoFile: " + path);

        boolean not_photo = true;
        Cursor c = null;
        try {
            c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.ImageColumns.MIME_TYPE},
                    MediaStore.Images.Media.DATA + "=?", new String[]{path}, null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                String fileType = c.getString(0);
                // A missing MIME type, or one without "image" in it such as video/mp4, marks the
                // file as not a photo.
                if (TextUtils.isEmpty(fileType) || !fileType.contains("image")) {
                    not_photo = true;
                } else {
                    not_photo = false;
                }
            } else { // check file not on media store
                Log.w("CollageEditEntry", "[checkNotPhotoFile] not match in MediaStore: " + path);
                File file = new File(path);
                not_photo = !Utils.isFileImage(file);
            }
        } catch (Exception e) {
            return true;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return not_photo;
    }

	/**
	 * Returns true when the file cannot be decoded. A bounds-only pass reads the size.
	 * inSampleSize then doubles while both sampled sides stay at least 64. A real decode at that
	 * rate must then yield a bitmap, and a zero or unknown size counts as broken.
	 */
	private boolean checkImageBroken(String path) {

		int max_size = 64;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		Tool.decodeFile(path, opts);
		int inSampleSize = 1;
		if (opts.outHeight > 0 && opts.outWidth > 0) {
			// Example for 1000x300: sample 1 gives 1000x300, 2 gives 500x150, 4 gives 250x75, and
			// 8 gives 125x37; 37 is below 64, so the test decode runs at 8.
			while ((opts.outWidth / inSampleSize) >= max_size && (opts.outHeight / inSampleSize) >= max_size) {
				inSampleSize *= 2;
			}
			opts.inSampleSize = inSampleSize;
			opts.inJustDecodeBounds = false;
			Bitmap bmCheck = Tool.decodeFile(path, opts);
			if (bmCheck == null) {
				return true;
			}
			// The bitmap is only a probe, so it is released at once.
			bmCheck.recycle();
		} else
			return true;
		return false;
	}

    protected void setSkipUriCheck(boolean skip) {
        mSkipUriCheck = skip;
    }

    /**
     * Subclasses call this before super.onCreate, so the cap is in place by the time
     * startParsingUri runs.
     */
    protected void setMaxPhoto(int num) {
        mMaxPhoto = num;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Any state that gets restored carries this flag, so the rebuilt instance finishes instead
        // of launching again.
        outState.putBoolean("RECREATE", true);
    }

    /**
     * Sources are tried in order: a CollageStringPathArray extra skips all URI work, then the data
     * URI, then the ACTION_SEND_MULTIPLE stream list, then a single EXTRA_STREAM. With none of
     * these the activity finishes.
     */
    private void startParsingUri(Intent intent) {
        if (intent.hasExtra("CollageStringPathArray")) {
            parsingUriDone(intent.getStringArrayListExtra("CollageStringPathArray"));
        } else {
            Uri[] data;
            if (intent.getData() != null) {
                data = new Uri[]{intent.getData()};
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                ArrayList<Uri> dataList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                data = dataList.toArray(new Uri[dataList.size()]);
            } else if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                data = new Uri[]{(Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM)};
            } else {
                finish();
                return;
            }

            // URIs from the media documents provider are rewritten to MediaStore content URIs
            // before the path lookup below.
            for (int i = 0; i < data.length; i++) {
                data[i] = correctUri(getApplicationContext(), data[i]);
            }

            // Example: with a cap of 5 and 7 incoming URIs, only the first 5 are kept and a toast
            // reports the cap.
            if (mMaxPhoto > 0 && mMaxPhoto < data.length) {
                Uri[] data_limited = Arrays.copyOfRange(data, 0, mMaxPhoto);
                data = data_limited;
                Toast.makeText(this, getString(2131231061, mMaxPhoto), Toast.LENGTH_SHORT).show();
            }

            // parsingData is the same array as data, so the file URIs written into it below are
            // what uriToFilePaths reads later.
            final Uri[] parsingData = data;

            final ArrayList<Uri> downloadList = new ArrayList<Uri>();
            final ArrayList<Integer> downloadIndex = new ArrayList<Integer>();

            // Each URI that maps to an existing file becomes a file URI in place; every other URI
            // is queued for the converter, with its slot recorded in downloadIndex.
            for (int i = 0; i < data.length; i++) {
                String imagePath = Utils.getMediaItemPathFromProvider(this, data[i].toString());
                if (imagePath != null) {
                    File f = new File(imagePath);
                    if (f.exists()) {
                        parsingData[i] = Uri.fromFile(f);
                    } else {
                        downloadList.add(data[i]);
                        downloadIndex.add(i);
                    }
                } else {
                    downloadList.add(data[i]);
                    downloadIndex.add(i);
                }
            }

            if (downloadList.size() == 0) {
                parsingUriDone(uriToFilePaths(data));
            } else {
                // The converter returns results in queue order, and downloadIndex puts each back
                // at its original slot. Example: with slots 0 and 2 queued, uriArray[1] lands in
                // parsingData[2].
                AsyncUriConverter uriConverter = new AsyncUriConverter(this, new AsyncUriConverter.CallBack() {
                    @Override
                    public void onConvertFinish(Uri[] uriArray) {
                        for (int i = 0; i < uriArray.length; i++) {
                            parsingData[downloadIndex.get(i)] = uriArray[i];
                        }
                        parsingUriDone(uriToFilePaths(parsingData));
                    }
                });
                uriConverter.execute(downloadList.toArray(new Uri[downloadList.size()]));
            }
        }
    }

    /**
     * For file URIs getPath() is the filesystem path, which is the form the checks in
     * parsingUriDone work on.
     */
    private ArrayList<String> uriToFilePaths(Uri[] uris) {
        ArrayList<String> string_list = new ArrayList<String>();
        for (Uri uri : uris) {
            string_list.add(uri.getPath());
        }
        return string_list;
    }

   /**
    * For request code 2, a result that CheckPermissionHelper.isGrantResultExist rejects, or a
    * first result other than granted, shows a toast and finishes. A grant continues into the same
    * check onCreate would have run.
    */
   @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                if (!CheckPermissionHelper.isGrantResultExist(grantResults)
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // Permission denied
                    Log.w("CollageEditEntry", "deny access grant");
                    Toast.makeText(getApplicationContext(),
                            2131231179, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                checkCtaAndGoOn();
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the helper's static flag and removes tmpdraft copies last modified more than an
        // hour ago.
        CheckCTAHelper.mCTA_permission = false;
        clearTmpDraft(this);
    }

    @Override
	protected void onStop() {
		super.onStop();
	}

    private boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

	/**
	 * For a media-documents URI whose id has the form type:number, builds the matching MediaStore
	 * content URI with that number appended. Example: id image:42 becomes the external images
	 * content URI with 42 appended. Other URIs, and unknown types, come back unchanged.
	 */
	private Uri correctUri(Context context, Uri uri) {
        final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        Uri contentUri = uri;

        if (isKitKat && DocumentsContract.isDocumentUri(context, uri)) {
            if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];

                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    Log.w("CollageEditEntry", "Don't know what type it belongs to");
                    return uri;
                }
                contentUri = ContentUris.withAppendedId(contentUri, Long.valueOf(split[1]));
            }
        }

        return contentUri;
    }

    /**
     * Static, so it runs with any Context. It returns early when the folder is absent or empty.
     */
    public static void clearTmpDraft(final Context context) {
		// delete drafts older than one hour
		File folder = new File(context.getExternalCacheDir() + "/tmpdraft/");
		if (!folder.exists()) return;
        File[] draftList = folder.listFiles();
        if (draftList == null || draftList.length < 1) return;
        for (File draft : draftList) {
			if (draft == null) continue;
            Calendar calNow = Calendar.getInstance();
            Calendar calFile = Calendar.getInstance();
            calFile.setTimeInMillis(draft.lastModified());
            // Example: a file last modified at 10:00 gets a limit of 11:00, so it is deleted on a
            // call at 11:01 but kept at 10:59.
            calFile.add(Calendar.HOUR_OF_DAY, 1);

            if (calFile.before(calNow)) {
                draft.delete();
            }
        }
    }

    /**
     * Copies non-file URIs into the tmpdraft cache on a background thread behind a cancelable
     * progress dialog. The resulting array keeps input order and goes to the CallBack on the main
     * thread. A failed copy shows a toast and finishes the activity; a cancel just finishes it.
     */
    private static class AsyncUriConverter extends AsyncTask<Uri, Void, Uri[]> {
        interface CallBack {
            public void onConvertFinish(Uri[] uris);
        }

        private Activity mContext;
        private ProgressDialog mProgressDialog;
        private AsyncUriConverter.CallBack mCallBack;
        /**
         * Added to each copy's name, so two copies started in the same millisecond get different
         * files.
         */
        private int mCopyCount = 0;

        public AsyncUriConverter(Activity ctx, AsyncUriConverter.CallBack callBack) {
            mContext = ctx;
            mCallBack = callBack;
            mProgressDialog = new ProgressDialog(mContext, AlertDialog.THEME_HOLO_LIGHT);
            mProgressDialog.setMessage(mContext.getString(2131231021));
            // Touching outside the dialog cancels it, which cancels the task through the listener
            // below.
            mProgressDialog.setCanceledOnTouchOutside(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Log.w("CollageEditEntry", "cancel download image");
                    // cancel(true) may interrupt the worker thread; onCancelled then runs instead
                    // of onPostExecute.
                    AsyncUriConverter.this.cancel(true);
                    dialog.dismiss();
                }
            });
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.show();
        }

        @Override
        protected Uri[] doInBackground(Uri... params) {
            // Works on a copy, so the array passed to execute is left as it was.
            Uri[] data = params.clone();

            for (int i = 0; i < data.length; i++) {
                String scheme = data[i].getScheme();
                // Only URIs with a non-empty scheme other than file are copied; file URIs and
                // scheme-less ones pass through unchanged.
                if (!TextUtils.isEmpty(scheme) && !scheme.equals("file")) {

                    if (isCancelled()) {
                        return null;
                    }

                    String path = copyByUri(data[i]);
                    // One failed or cancelled copy fails the whole batch: a null result leads to
                    // the failure toast, or to onCancelled after a cancel.
                    if (TextUtils.isEmpty(path)) {
                        return null;
                    }
                    data[i] = Uri.fromFile(new File(path));

                }

                if (isCancelled()) {
                    data = null;
                    break;
                }
            }
            return data;
        }

        /**
         * Creates the tmpdraft folder on demand and copies in 5 KB chunks. Returns an empty string
         * on any exception, and null when the task was cancelled, even mid-copy.
         */
        private String copyByUri(Uri srcUri) {
            // The file name is the current time in milliseconds, a per-task counter and ".jpg",
            // whatever the source format.
            String path = mContext.getExternalCacheDir() + "/tmpdraft/" + String.valueOf(System.currentTimeMillis()) + "_" + (mCopyCount++) + ".jpg";
            InputStream fis = null;
            FileOutputStream fos = null;
            try {
                fis = mContext.getContentResolver().openInputStream(srcUri);

                File temp = new File(mContext.getExternalCacheDir() + "/tmpdraft/");
                if (!temp.exists()) {
                    temp.mkdirs();
                }
                File desFile = new File(path);
                fos = new FileOutputStream(desFile);
                int byteRead = 0;
                byte[] buf = new byte[5 * 1024];

                while ((byteRead = fis.read(buf)) != -1) {
                    fos.write(buf, 0, byteRead);
                    if (isCancelled()) {
                        break;
                    }
                }
                fis.close();
                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            } finally {
                closeQuietly(fis);
                closeQuietly(fos);
            }
            return isCancelled() ? null : path;
        }

        /**
         * Closes a possibly null stream and only prints any exception, so cleanup in finally
         * cannot replace the method's return value.
         */
        private static void closeQuietly(Closeable c) {
            if (c == null) return;
            try {
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Finishes the entry activity without a toast, since the user chose to stop.
            mContext.finish();
        }

        @Override
        protected void onPostExecute(Uri[] uri) {
            super.onPostExecute(uri);

            // The dialog is dismissed only while the activity is not finishing and the dialog is
            // still shown.
            if (!mContext.isFinishing() && mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            // A null result from a failed copy shows the failure toast; a cancelled task finishes
            // quietly.
            if (uri == null || isCancelled()) {
                if (!isCancelled()) {
                    Toast.makeText(mContext, 2131230901, Toast.LENGTH_SHORT).show();
                }
                mContext.finish();
            } else {
                if (mCallBack != null) {
                    mCallBack.onConvertFinish(uri);
                }
            }
        }
    }
}
