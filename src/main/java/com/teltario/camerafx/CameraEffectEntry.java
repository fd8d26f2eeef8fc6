/*
 * Routes an outside request for a camera effect to an editor activity and hands the editor's
 * result back to the caller. onCreate reads the data URI, effect name, save location and animation
 * flag from the intent. A URI that FxUtility.isUriFromFile accepts goes straight to the editor. A
 * null or other URI first shows the tutorial while the show-again preference is set, then opens
 * the editor on the URI's numeric media id or, with no URI, the single-image picker. Each step
 * uses startActivityForResult, and onActivityResult chains the next step by request code: tutorial
 * to picker, picker to editor, editor to finish.
 */
package com.teltario.camerafx;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.teltario.camerafx.constants.FxAniEffectConst;
import com.teltario.camerafx.utils.FxUtility;
import com.teltario.mediapicker.PickerActivity;

import java.util.ArrayList;

public class CameraEffectEntry extends Activity {
    private final String TAG = "CameraEffectEntry";
    /**
     * Holds the fx_settings preferences; only checkLaunch reads it, for the show-again and
     * first-time flags.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * Stays null when the caller sent no data URI; onActivityResult then sends a cancelled edit
     * back to the picker instead of finishing.
     */
    private Uri mRequestUri = null;
    /**
     * The DEFAULT_REQUEST_EFFECT value survives only if getIntent() returns null; otherwise
     * onCreate replaces it with the extra, which is null when the caller did not send one.
     */
    private String mRequestEffect = FxEffectConst.DEFAULT_REQUEST_EFFECT;
    /**
     * Passed unchanged to the editor by both lunchEditor overloads; like mRequestEffect, it
     * becomes null when the extra is missing.
     */
    private String mRequestSaveLocation = "" ;
    /**
     * Chooses both the editor class and the name table that findRequestEffectId searches.
     */
    private boolean mRequestAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The same call runs on a worker thread in FxBootReceiver; here it runs on the main thread
        // before any routing.
        FxUtility.pushDefaultImages(getApplicationContext());

        mSharedPreferences = getSharedPreferences(FxConstants.SHAREPRE, MODE_PRIVATE);

        Intent intent = getIntent();
        if (intent != null) {
            mRequestUri = intent
                    .getData();
            mRequestEffect = intent
                    .getStringExtra(FxConstants.EXTRA_REQUEST_EFFECT);
            mRequestSaveLocation = intent.getStringExtra(FxConstants.EXTRA_REQUEST_SAVE_LOCATION);
            // The key is a literal rather than an FxConstants entry; when it is absent the flag is
            // false and FxEditorActivityV15 is opened.
            mRequestAnimation = intent.getBooleanExtra("request_effect_animation", false);
            if (mRequestUri != null) {
                Log.d(TAG, "mRequestUri: " + mRequestUri.toString()
                        + ", mRequestEffect: " + mRequestEffect);
            } else {
                Log.d(TAG, "mRequestUri is null, mRequestEffect: "
                        + mRequestEffect);
            }
            Log.d(TAG , "save to " + mRequestSaveLocation);
        }

        // Only a URI that isUriFromFile accepts skips checkLaunch; any other request goes through
        // the tutorial check first and may still reach the editor through launchMediaPicker.
        if (mRequestUri == null
                || !FxUtility.isUriFromFile(mRequestUri)) {
            checkLaunch();
        } else {
            Log.d(TAG, "mRequestUri path: " + mRequestUri.getPath());
            lunchEditor(mRequestUri);
        }

    }

    private void scanImageIntoMediaStore(String imagePath) {
        MediaScannerConnection.scanFile(getApplicationContext(),
                new String[] { imagePath },
                new String[] { "image/png" },
                new OnScanCompletedListener() {
                    public void onScanCompleted(String fileName, Uri uri) {
                        Log.d(TAG, "onScanCompleted: " + uri.toString());
                        lunchEditor(String.valueOf(ContentUris.parseId(uri)));
                    }
                });
    }

    private void lunchEditor(Uri fileUri) {
        if (fileUri != null) {
            Intent intent = new Intent(this, editorClass());
            intent.putExtra(FxConstants.EXTRA_LAUNCHBYME, false);
            // The image travels as the intent data here, so the id extra is sent empty.
            intent.putExtra(FxConstants.EXTRA_IMAGE_ID, "");
            intent.setData(fileUri);
            int effect_id = findRequestEffectId();
            intent.putExtra(FxConstants.EXTRA_REQUEST_EFFECT_ID, effect_id);
            intent.putExtra(FxConstants.EXTRA_REQUEST_SAVE_LOCATION, mRequestSaveLocation);
            // The editor's answer comes back through onActivityResult under REQUEST_IMAGE_EDIT.
            startActivityForResult(intent, FxConstants.REQUEST_IMAGE_EDIT);
        }
    }


    /** Animated effects (FxTabFragment's request_effect_animation) open the GIF editor. */
    private Class<?> editorClass() {
        return mRequestAnimation ? FxGifEditorActivity.class : FxEditorActivityV15.class;
    }

    private int findRequestEffectId() {
        if (mRequestAnimation) {
            // Animated names are upper-cased before the lookup, so "firework" is looked up as
            // "FIREWORK"; a null name or a name missing from the table gives -1.
            Integer id = mRequestEffect == null ? null : FxAniEffectConst.sEffectsNameToID.get(mRequestEffect.toUpperCase());
            return id != null ? id : -1;
        }
        // Still-image names go to FxUtility.findEffectIDByName exactly as received, without
        // upper-casing here.
        return FxUtility.findEffectIDByName(mRequestEffect);
    }

    private void checkLaunch() {
        // Both flags default to true, so the tutorial is shown when the preferences have never
        // been written.
        boolean showAgain = mSharedPreferences.getBoolean(
                FxConstants.KEY_SHOWAGAIN, true);

        if (showAgain) {
            Intent intent = new Intent(this,TutorialActivity.class);
            boolean firstTime = mSharedPreferences.getBoolean(
                    FxConstants.KEY_FIRSTTIME, true);
            if (firstTime) {
                // The first-time flag is cleared before the tutorial starts, so it records that
                // the tutorial has been opened at least once.
                mSharedPreferences.edit()
                        .putBoolean(FxConstants.KEY_FIRSTTIME, false).commit();
            }
            // A RESULT_OK from the tutorial continues to the picker; any other result cancels this
            // activity.
            startActivityForResult(intent, FxConstants.REQUEST_SHOW_TUTORIAL);
        } else {
            launchMediaPicker(null);
        }
    }

    private void launchMediaPicker(Uri previousImage) {
        // A request URI that reaches here is never a file URI. parseId reads its last path segment
        // as the numeric media id; if that segment is not a number the request is cancelled.
        if (mRequestUri != null) {
            long requestId;
            try {
                // For example, a URI ending in media/42 gives 42, and the editor is opened with
                // the id "42".
                requestId = ContentUris.parseId(mRequestUri);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Request URI has no numeric id: " + mRequestUri);
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            lunchEditor(String.valueOf(requestId));
        } else {
            Intent intent = new Intent(this, PickerActivity.class);
            // These PickerActivity extras limit the selection to a single image.
            intent.putExtra("MaxLimit", 1);
            intent.putExtra("AllowMultiSelect", false);
            // previousImage is the URI the editor returned after a cancelled edit, so the picker
            // reopens with that image marked; on the first visit it is null.
            String imagePath = FxUtility.findImagePathByUri(getApplicationContext(), previousImage);
            if(!TextUtils.isEmpty(imagePath)){
                ArrayList<String> selectedImage = new ArrayList<String>();
                selectedImage.add(imagePath);
                intent.putExtra("FilePath" ,selectedImage);     
            }
            startActivityForResult(intent, FxConstants.REQUEST_IMAGE_PICKER);
        }
    }

    /**
     * Opens the editor by media-store id and leaves the intent data unset; a null id starts
     * nothing.
     */
    private void lunchEditor(String PhotoId) {
        if (PhotoId != null) {
            Intent intent = new Intent(this, editorClass());
            intent.putExtra(FxConstants.EXTRA_LAUNCHBYME, false);
            intent.putExtra(FxConstants.EXTRA_IMAGE_ID, PhotoId);
            int effect_id = findRequestEffectId();
            intent.putExtra(FxConstants.EXTRA_REQUEST_EFFECT_ID, effect_id);
            intent.putExtra(FxConstants.EXTRA_REQUEST_SAVE_LOCATION, mRequestSaveLocation);
            startActivityForResult(intent, FxConstants.REQUEST_IMAGE_EDIT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are routed by request code; a result for any other code is ignored.
        if (requestCode == FxConstants.REQUEST_SHOW_TUTORIAL) {
            if (resultCode == RESULT_OK) {
                launchMediaPicker(null);
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        } else if (requestCode == FxConstants.REQUEST_IMAGE_PICKER) {
            if (resultCode == RESULT_OK) {
                Bundle result = data.getExtras();
                if (result != null) {
                    String[] selects = result.getStringArray("FilePath");
                    // Only a selection of exactly one path opens the editor; a missing bundle or
                    // any other count launches nothing.
                    if(selects != null && selects.length == 1) {
                        for (String picPath : selects) {
                            // If no id is found for the path, PhotoId is null and
                            // lunchEditor(String) starts nothing.
                            String PhotoId = FxUtility.findImageIdByPath(
                                    getApplicationContext(), picPath);
                            Log.d(TAG, "Select image is " + picPath
                                    + ", PhotoId: " + PhotoId);
                            lunchEditor(PhotoId);
                        }
                    }
                }
            } else {
                Log.e(TAG, "No image is selected!!!!!!!");
                setResult(RESULT_CANCELED);
                finish();
            }
        } else if (requestCode == FxConstants.REQUEST_IMAGE_EDIT) {
            Uri resultImageUri = null;
            if (data != null) {
                resultImageUri = data.getData();
            }
            if (resultImageUri != null) {
                Log.d(TAG, "Result: " + resultImageUri.toString()
                        + ", resultCode: " + resultCode);
            }
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // The editor's intent is passed on unchanged, so the caller receives whatever
                    // data URI and extras the editor set.
                    setResult(RESULT_OK, data);
                } else {
                    Log.e(TAG, "Result is ok, but data is null!!");
                    setResult(RESULT_CANCELED);
                }
                finish();
            } else {
                Log.e(TAG, "No image is edited!!!!!!!");
                // Without a request URI the user came through the picker, so a cancelled edit
                // returns to it; with a request URI the whole request is cancelled.
                if (mRequestUri == null) {
                    launchMediaPicker(resultImageUri);
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        }
    }
}
