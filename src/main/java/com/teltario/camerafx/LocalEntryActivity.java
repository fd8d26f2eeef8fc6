/*
 * Pushes default images, then opens one of three screens: the local ImagePickerActivity under a
 * monkey test run, a tutorial when asked for and the preferences allow, or the external
 * PickerActivity limited to one image. onActivityResult dispatches on the request code. A
 * successful tutorial relaunches the picker choice, and a chosen image's id is handed to the
 * editor. Every picker result ends by finishing this activity.
 */
package com.teltario.camerafx;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.teltario.camerafx.utils.FxUtility;
import com.teltario.mediapicker.PickerActivity;

import java.util.ArrayList;

/**
 * Entry point: opens a tutorial or an image picker, then starts FxEditorActivityV15 with the chosen
 * "imageid".
 */
public class LocalEntryActivity extends Activity {
	private final String TAG = "LocalEntryActivity";

	private final boolean mLaunchByMe = true;
	private boolean mShowToturial = false;
	private Uri mPreviosImage = null;

	protected void onCreate(Bundle savedInstanceState) {
		// Lifecycle logging is skipped on "user" builds.
		if (!Build.TYPE.equalsIgnoreCase("user"))
			Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN
				);

		FxUtility.pushDefaultImages(getApplicationContext());

		Intent intent = getIntent();

		if (intent != null) {
			mShowToturial = intent.getBooleanExtra("showtoturial", false);
			// The previously edited image's URI, used to preselect it in the external picker.
			mPreviosImage = intent.getData();
		}

		checkLaunch(mShowToturial, mPreviosImage);
	}

	protected void onResume() {
		if (!Build.TYPE.equalsIgnoreCase("user"))
			Log.d(TAG, "onResume");
		super.onResume();
	}

	protected void onPause() {
		if (!Build.TYPE.equalsIgnoreCase("user"))
			Log.d(TAG, "onPause");
		super.onPause();

	}

	protected void onStop() {
		if (!Build.TYPE.equalsIgnoreCase("user"))
			Log.d(TAG, "onStop");
		super.onStop();

	}

	protected void onDestroy() {
		if (!Build.TYPE.equalsIgnoreCase("user"))
			Log.d(TAG, "onDestroy");
		super.onDestroy();

	}

	private void checkLaunch(boolean showtoturial, Uri previousimage) {
		SharedPreferences mSharedPreferences = getSharedPreferences(
				"fx_settings", MODE_PRIVATE);
		// Request codes: REQUEST_LOCAL_IMAGE_PICKER for ImagePickerActivity, REQUEST_IMAGE_PICKER
		// for PickerActivity, REQUEST_SHOW_TUTORIAL for TutorialActivity. onActivityResult
		// dispatches on these same values.
		int requestCode = FxConstants.REQUEST_IMAGE_PICKER;

		Intent pickerIntent = null;

		// Checked first, so automated monkey runs never reach the tutorial or the external picker.
		if(ActivityManager.isUserAMonkey()){
			pickerIntent = new Intent(this, ImagePickerActivity.class);
			requestCode = FxConstants.REQUEST_LOCAL_IMAGE_PICKER;
		} 
		else if (showtoturial
				&& (mSharedPreferences.getBoolean("firsttime",
						true) || mSharedPreferences.getBoolean(
						"showagain", true))) {

			pickerIntent = new Intent(this, TutorialActivity.class);
			requestCode = FxConstants.REQUEST_SHOW_TUTORIAL;
			// Save this parm to settings.
			if (mSharedPreferences.getBoolean("firsttime",
					true))
				mSharedPreferences.edit()
						.putBoolean("firsttime", false)
						.commit();
		} else {
			pickerIntent = new Intent(this, PickerActivity.class);  // Create image picker intent
			pickerIntent.putExtra("MaxLimit", 1);
			pickerIntent.putExtra("AllowMultiSelect", false);
			// An empty result, for example from a null URI, adds no FilePath extra and opens the
			// picker with nothing preselected.
			String filePath = FxUtility.findImagePathByUri(
					getApplicationContext(), previousimage);
			if (!TextUtils.isEmpty(filePath)) {
				ArrayList<String> mFilePathList = new ArrayList<String>();
				mFilePathList.add(filePath);
				pickerIntent.putExtra("FilePath", mFilePathList);
			}
		}
		startActivityForResult(pickerIntent, requestCode);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult requestCode: " + requestCode
				+ ",  resultCode: " + resultCode + ", mLaunchByMe: "
				+ mLaunchByMe);
		if (requestCode == FxConstants.REQUEST_SHOW_TUTORIAL) {
			if (resultCode == RESULT_OK) {
				// Relaunching with false and null skips the tutorial branch and drops the
				// preselected image.
				checkLaunch(false, null);
			} else {
				// finish this activity;
				finish();
			}
		} else if (requestCode == FxConstants.REQUEST_LOCAL_IMAGE_PICKER) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					// This is the picked image's _id, or the id of the row for a new camera photo.
					String imageId = data.getStringExtra("imageid");

					if (imageId != null) {

						Intent intent = new Intent(this,
								FxEditorActivityV15.class);
						// CLEAR_TOP removes any activities above an existing editor instance in
						// the task.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("launchbymyself", true);
						intent.putExtra("imageid", imageId);
						startActivity(intent);
						finish();
					}
				}
				// Finishes on every OK outcome, including a missing extra.
				finish();
			} else {
				finish();
			}
		} else if (requestCode == FxConstants.REQUEST_IMAGE_PICKER) {
			if (resultCode == RESULT_OK) {
				Bundle mbundle = data.getExtras();

				if (mbundle != null) {
					// Each returned path is mapped back to a MediaStore id. A path with no match
					// starts nothing and only finishes; with MaxLimit 1 and multi-select off, one
					// path is expected.
					String[] selectFilePath = mbundle
							.getStringArray("FilePath");
					if (selectFilePath != null && selectFilePath.length > 0) {
						for (String path : selectFilePath) {
							String PhotoId = FxUtility.findImageIdByPath(
									getApplicationContext(), path);
							Log.d(TAG, "Select image is " + path
									+ ", PhotoId: " + PhotoId);

							if (PhotoId != null) {
								Intent intent = new Intent(this,
										FxEditorActivityV15.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("launchbymyself", true);
								intent.putExtra("imageid", PhotoId);
								startActivity(intent);
								finish();
							}
						}

					}
				}
				finish();
			} else {
				Log.e(TAG, "No image is selected!!!!!!!");
				finish();
			}
		}
	}
}
