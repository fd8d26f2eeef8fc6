package com.teltario.camerafx;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import com.teltario.camerafx.engine.AsusFxEngine;
import com.teltario.camerafx.manager.StateManager;
import com.teltario.camerafx.tracker.GATracker;
import com.teltario.camerafx.utils.FxOpenCVUtility;
import com.teltario.camerafx.utils.FxUtility;
import com.teltario.camerafx.utils.PermissionUtility;
import com.teltario.camerafx.utils.TouchUnstableDetector;
import com.teltario.camerafx.utils.WatershedUtility;
import com.teltario.camerafx.view.FxImageView;
import com.teltario.camerafx.view.FxRotationBar;
import com.teltario.camerafx.view.watershed.imagecontainer.ImageContainer;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Locale;
import org.opencv.core.Mat;
import org.opencv.core.Rect;

/**
 * Editor screen that shows one image with one effect. It rebuilds its views itself on
 * configuration changes and keeps the selected effect, image source and caller flags across them.
 */
public class FxEditorActivityV15 extends Activity implements View.OnClickListener {
    private int mOldSmallestScreenWidthDp;
    private int mOldOrientation;

    private boolean mNeedResumeAnimation;
    private boolean mTutorialRunning;

    private ActionBar mActionBar;
    private View mActionBarMenu;
    private TextView mMenuApply;
    private ImageButton mMenuCancel ,mMenuShow, mMenuHelp;
    private ImageButton mMenuDone, mMenuCrop, mWatershedLock;
    private FxImageView mDisplayView;
    private AsusFxEngine.DrostePlay mDrostePlayer;
    private ImageContainer mImageContainer;
    private ImageButton mRotateFree;
    private FxRotationBar mRotationBar;
    private boolean mLowMemoryDevice;
    private Uri mImageUri;
    private long mImageId;
    private int mSelectedEffectID;
    private Bitmap mResizedOriginBitmap;
    private SharedPreferences mSharedPreferences ;
    private boolean mActionBarReady;

    private String mSaveFilename;
    private String mSaveLocation;
    private boolean mFromEditIntent;
    private boolean mFromSendIntent;
    private boolean mFromGalleryEdit;
    private boolean mFromCustomEdit;
    private String mCallingPackageName;
    private boolean mShowEffectSelectorAtFirst;
    private boolean mCanAccessExternalStorage;
    private boolean mFocusMonkey;
    private String mMonkeyCase;
    private int mFocusEffect;

    private TouchUnstableDetector.CallBack touchSizeDetectorCallBack;
    private View.OnClickListener mActionbarMenuListener;
    private View.OnClickListener mWatershedClickListener;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        mMenuApply =  (TextView) mActionBarMenu.findViewById(R.id.apply);
        mMenuCancel = (ImageButton) mActionBarMenu.findViewById(R.id.cancel);
        mMenuShow = (ImageButton) mActionBarMenu.findViewById(R.id.showorigin);
        mMenuDone = (ImageButton) mActionBarMenu.findViewById(R.id.done);
        mMenuCrop = (ImageButton) mActionBarMenu.findViewById(R.id.menucrop);
        mMenuHelp = (ImageButton) mActionBarMenu.findViewById(R.id.help);
        mWatershedLock = (ImageButton) mActionBarMenu.findViewById(R.id.watershed_lock);

        // Calls from another package show that package's icon on the done button. If the package
        // can't be found, the default icon stays.
        if(mFromCustomEdit){

            try {
                Drawable galleryIcon = getPackageManager().getApplicationIcon(mCallingPackageName);
                mMenuDone.setImageDrawable(null);
                mMenuDone.setBackground(galleryIcon);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }


        mMenuApply.setOnClickListener(mActionbarMenuListener);
        mMenuCancel.setOnClickListener(mActionbarMenuListener);
        mMenuDone.setOnClickListener(mActionbarMenuListener);
        mMenuCrop.setOnClickListener(mActionbarMenuListener);
        mMenuHelp.setOnClickListener(mActionbarMenuListener);
        mWatershedLock.setOnClickListener(mWatershedClickListener);
        mMenuShow.setOnTouchListener( new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The second clause lets ACTION_UP through while the origin is showing, even when
                // events are otherwise blocked, so the origin image is always hidden again.
                if (canHandleEvent() || mDisplayView.isShowingOriginImage() ) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mMenuShow.setSelected(true);
                        showOriginImage();
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP) {
                        mMenuShow.setSelected(false);
                        hideOriginImage();
                    }
                }
                // Consumes every event so the ACTION_UP that ends the press-and-hold is still
                // delivered.
                return true;
            }//onTouch
        }); //setOnTouchListener

        // Set only after all action bar buttons are bound, so the effect menu can be updated
        // safely.
        mActionBarReady = true;

        updateEffectMenu(mSelectedEffectID);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes at once for a direct launch. For edit, send or custom callers it asks
        // first. The menu event is always consumed.
        super.onOptionsItemSelected(item);
        if (canHandleEvent()) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    if(!mFromCustomEdit && !mFromSendIntent && !mFromEditIntent){
                        finishWithOutResult();
                    }else{
                        showLeaveCheckDialog();
                    }
                    break;
            }
        }
        return true;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Configuration config = getResources().getConfiguration();
        mOldOrientation = config.orientation;
        mOldSmallestScreenWidthDp = config.smallestScreenWidthDp;

        setContentView(R.layout.asus_camerafx_editor_v15);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mActionBar = getActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBarMenu = View.inflate(getApplicationContext(), R.layout.asus_camerafx_actionbarmenu, null);
        mActionBar.setCustomView(mActionBarMenu,new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT,Gravity.RIGHT));

        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeAsUpIndicator(R.drawable.actionbar_left_right_margin);

        int currentapiVersion = Build.VERSION.SDK_INT;
        if(currentapiVersion >= 21){
            mActionBar.setElevation(0);
        }

        String imageId = null;
        Intent intent = getIntent();
        if (intent != null) {
            imageId = intent.getStringExtra("imageid");
            mImageUri = intent.getData();
            mSelectedEffectID = intent.getIntExtra("request_camera_effect_id", FxEffectConst.DEFAULT_EFFECT);
            mSaveLocation = intent.getStringExtra("request_save_location");
            mSaveFilename = intent.getStringExtra("request_save_filename");
            // Unknown effect ids fall back to the default so the later map lookups by
            // mSelectedEffectID find an entry.
            if(!FxEffectConst.sEffectsIDToName.containsKey(mSelectedEffectID)){
                mSelectedEffectID = FxEffectConst.DEFAULT_EFFECT;
            }

            mCallingPackageName = intent.getStringExtra("CallingPackageName");
            // Any non-null caller counts as a custom edit, including the gallery.
            mFromCustomEdit = mCallingPackageName != null;
            mFromGalleryEdit = "com.teltario.gallery".equals(mCallingPackageName);
            mFromEditIntent = Intent.ACTION_EDIT.equals(intent.getAction());
            mFromSendIntent = Intent.ACTION_SEND.equals(intent.getAction());
            mShowEffectSelectorAtFirst = mFromCustomEdit || mFromEditIntent || mFromSendIntent ;

        }
	
		int noEffectTitle = R.string.asus_camerafx_noeffect;
		int select_effect =FxEffectConst.sEffectsIDToTitleID.get(mSelectedEffectID);
        mActionBar.setTitle(getResources().getText(select_effect));


        final File fxFolder = new File(FxConstants.FXPICTUREFOLDER,"PhotoEffects");
        File mDebugFile = new File(fxFolder, "debug.log");
        // Debug output is on for non-user builds, under a monkey run, or when debug.log exists in
        // the PhotoEffects folder.
        FxConstants.DEBUG = !Build.TYPE.equalsIgnoreCase("user") || ActivityManager.isUserAMonkey() || mDebugFile.exists();

        ActivityManager am = ((ActivityManager) getSystemService(ACTIVITY_SERVICE));
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        if (null != info) {
            // totalMem is in bytes. A 1 GB device gives 1024 MB, which is below 1536 and is
            // treated as low memory.
            long totalMemory = info.totalMem / 1024 / 1024;

            Log.d("FxEditorActivity", "device total memory: " + totalMemory + " mb");

            if (totalMemory < 1536) // 1.5 gb
                mLowMemoryDevice = true;
        }

        float density = getResources().getDisplayMetrics().density;
        int densityDpi = getResources().getDisplayMetrics().densityDpi;

        final String fxVersionName = getString(R.string.asus_camerafx_version_name);
        Log.e("FxEditorActivity", "onCreate fx version: " + fxVersionName + ", effect: " + FxEffectConst.sEffectsIDToName.get(mSelectedEffectID)
                + ", mFocusEffect: " + mFocusEffect + ", debugable: " + FxConstants.DEBUG + ", mLowMemoryDevice: " + mLowMemoryDevice
                + ", density: " + density + ", dpi: " + FxUtility.getDeviceDensityDpiName(densityDpi));

        // dpToPx is truncated to int before the integer halving. At density 1.5, 5 dp is 7.5 px,
        // then 7, then 3.
        FxConstants.MAXSTORKESIZE = (int) FxUtility.dpToPx(getApplicationContext(), 24) / 2;
        FxConstants.MINSTORKESIZE = (int) FxUtility.dpToPx(getApplicationContext(), 5) / 2;
        FxConstants.MAXFRAMESIZE = (int) FxUtility.dpToPx(getApplicationContext(), 10);
        FxConstants.MINFRAMESIZE = (int) FxUtility.dpToPx(getApplicationContext(), 3);


        // Under a monkey run, the first *.monkey file's name up to its first dot, uppercased,
        // picks the effect. An unknown name keeps the current effect. listFiles gives no fixed
        // order.
        if (ActivityManager.isUserAMonkey()){
            if(fxFolder.exists()){
                File[] files = fxFolder.listFiles(new FilenameFilter() {

                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.toLowerCase(Locale.ENGLISH).endsWith(".monkey");
                    }
                });
                if(files != null && files.length > 0) {
                    mFocusMonkey = true;
                    mMonkeyCase = files[0].getName().substring(0 , files[0].getName().indexOf("."));
                    Log.d("FxEditorActivity", "Monkey existed ==> mMonkeyCase: " + mMonkeyCase);
                }else
                    Log.d("FxEditorActivity", "Monkey is not existed");
            }

            if(!TextUtils.isEmpty(mMonkeyCase)){
                Integer caseid =  FxEffectConst.sEffectsNameToID.get((mMonkeyCase.toUpperCase()));
                if(caseid != null){
                    Log.d("FxEditorActivity", "mMonkeyCase: " + mMonkeyCase +", caseid: " + caseid);
                    mSelectedEffectID = caseid;
                }else
                    Log.d("FxEditorActivity", "mMonkeyCase: " + mMonkeyCase);
            }

        }

        mSharedPreferences = getSharedPreferences("fx_settings", Context.MODE_PRIVATE);
        findViews();
        setListener();
        init();
        canAccessExternal(true);
        // An effect is applied only when an id or a URI was given. Otherwise the editor opens with
        // nothing loaded.
        if (!TextUtils.isEmpty(imageId)) {
            Log.d("FxEditorActivity", "mImageId: " + imageId);
            // Throws NumberFormatException if the "imageid" extra is not numeric.
            mImageId = Long.parseLong(imageId);
            changeEffect(mSelectedEffectID);
        } else if (mImageUri != null) {
            Log.d("FxEditorActivity", "mImageUri: " + mImageUri.toString());
            changeEffect(mSelectedEffectID);
        } else {
            Log.w("FxEditorActivity", "No image is selected!!");
        }

        // Selecting no effect is neither tracked nor recorded in the preferences.
        if( mSelectedEffectID != FxEffectConst.EFFECT_NONE) {
            sendEffectSelectGAEvent(mSelectedEffectID);
            FxEffectConst.onEffectClicked( mSelectedEffectID , mSharedPreferences);
        }


        if (mFromCustomEdit || mFromSendIntent || mFromEditIntent ) {
            showEffectSelector();
        }

        // Touch-size calibration is stored per screen pixel count, so each resolution keeps its
        // own values. A 1080x1920 screen uses the suffix 2073600. The defaults are max 0, min 1
        // and stable true.
        int displayTotalSize = getResources().getDisplayMetrics().widthPixels
                * getResources().getDisplayMetrics().heightPixels;

        float touchmax = mSharedPreferences.getFloat("touchsize_max_"
                + displayTotalSize, 0);
        float touchmin =  mSharedPreferences.getFloat("touchsize_min_"
                + displayTotalSize, 1);
        boolean isStable =  mSharedPreferences.getBoolean("touchsize_stable_"
                + displayTotalSize, true);
        mDisplayView.setPreferenceTouchSize(touchmax, touchmin);
        mDisplayView.setTouchSizeStable(isStable);
        TouchUnstableDetector.init(touchmax, touchmin, touchSizeDetectorCallBack);
        TouchUnstableDetector.initStable(isStable);
        // Precedence is gallery, then send, then edit, then other callers, so a gallery edit is
        // never reported as a plain custom edit.
        String  ga_source = null;
        if(mFromGalleryEdit){
            ga_source = "From Gallery Edit";
        }else if(mFromSendIntent){
            ga_source = "From Send";
        }else if(mFromEditIntent){
            ga_source = "From Edit";
        }else if(mFromCustomEdit){
            ga_source = mCallingPackageName;
        }

        if(ga_source != null)
            GATracker.sendEvents(this, ga_source, "Open", "Effect", null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("FxEditorActivity","onConfigurationChanged");

        if((mOldSmallestScreenWidthDp != newConfig.smallestScreenWidthDp) ||
                (mOldOrientation == Configuration.ORIENTATION_PORTRAIT)) {

        }

        // The layout is re-inflated on every configuration change. The views are found again and
        // the effect is re-applied. The custom action bar view and the caller flags carry over.
        setContentView(R.layout.asus_camerafx_editor_v15);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeAsUpIndicator(R.drawable.actionbar_left_right_margin);

        findViews();
        setListener();
        init();
        changeEffect(mSelectedEffectID);

    }
    @SuppressLint("NewApi")
    @Override
    protected void onStart() {
        super.onStart();
        
        StateManager.getInstance().reset();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The matrix indices 0 and 4 are the X and Y scales. A container zoomed out below 1 on
        // either axis is reset with true, otherwise with false.
        if(mImageContainer != null && mImageContainer.isShown()){

            float values[] = new float[9];
            mImageContainer.getMatrix().getValues(values);
            if(values[0]  < 1 || values[4] < 1){
                mImageContainer.resetMatrixAndState(true);
            }else{
                mImageContainer.resetMatrixAndState(false);
            }
        }else if(mDisplayView != null && mDisplayView.getDisplayMatrix() != null){

            float values[] = new float[9];
            mDisplayView.getDisplayMatrix().getValues(values);
            float now_ratio = values[0];
            mDisplayView.getInitalDisplayMatrix().getValues(values);
            float init_ratio = values[0];
            if(now_ratio <= init_ratio)
                mDisplayView.setDisplayMatrix(mDisplayView.getInitalDisplayMatrix());

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A missing source image only triggers a toast. The activity stays open. The check is
        // skipped without storage permission.
        if (canAccessExternal(false)) {
            if (!FxUtility.isFileExisted(getApplicationContext(), getImageUri())) {
                Log.e("FxEditorActivity", "Origin Image has be deleted!");
                Toast.makeText(getApplicationContext(), R.string.asus_camerafx_noimage,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Log.e("FxEditorActivity", "No permission to access external storage!");
        }


        // Resumes the droste animation only if onPause paused it while it was active.
        if (mNeedResumeAnimation) {
            resumeDrostePlayer();
            mNeedResumeAnimation = false;
        }

    }

    /**
     * Below Android M, always returns true and leaves mCanAccessExternalStorage untouched. With
     * requestNow false, it only checks and never prompts.
     */
    private boolean canAccessExternal(boolean requestNow) {
        int currentapiVersion = Build.VERSION.SDK_INT;
        Log.d("FxEditorActivity", "[canAccessExternal] device target: " + currentapiVersion + ", requestNow: " + requestNow);
        if (currentapiVersion >= Build.VERSION_CODES.M) {
            ArrayList<String> missPermissions = new ArrayList<String>();
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                Log.w("FxEditorActivity","you don't have the READ_EXTERNAL_STORAGE permission");
                missPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                Log.w("FxEditorActivity","you don't have the WRITE_EXTERNAL_STORAGE permission");
                missPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (missPermissions.size() > 0) {
                if (requestNow) {
                    Log.d("FxEditorActivity", "request permission now");
                    String[] requestPermisisons = new String[missPermissions.size()];
                    for(int i = 0; i < missPermissions.size(); i++) {
                        requestPermisisons[i] = missPermissions.get(i);
                    }
                    ActivityCompat.requestPermissions(this, requestPermisisons,
                        1);
                }
                mCanAccessExternalStorage = false;
                return false;

            } else {
                mCanAccessExternalStorage = true;
                return true;
            }

        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Request code 1 matches the request in canAccessExternal. Only the first grant result is
        // checked. That is READ when both permissions were missing and WRITE when only WRITE was.
        // A denial finishes the activity.
        if (requestCode == 1) {

            if (PermissionUtility.isGrantResultExist(grantResults) &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                mCanAccessExternalStorage = true;
                changeEffect(mSelectedEffectID);
            } else {

                mCanAccessExternalStorage = false;
                finishWithOutResult();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only an active player is paused and flagged, so onResume doesn't start one that was
        // already stopped.
        if ( mDrostePlayer !=null && mDrostePlayer.getState() == AsusFxEngine.DrostePlay.State.ACTIVE) {
            mNeedResumeAnimation = true;
            pauseDrostePlayer();
        }

        // A running tutorial is cancelled, not paused, when leaving.
        if(mTutorialRunning){
            cancalTutorial();
        }
    }


    /**
     * Rebuilds the watershed mask off the UI thread and re-applies the current effect with it. If
     * no foreground is found, both the mask and its rect stay null and are passed on as null.
     */
    private void refreshWatershed() {

        new AsyncTask<Void, Void, Void>() {
            Bitmap watershedMask = null;
            RectF watershedMaskRect = null;
            @Override
            protected void onPreExecute() {
                mDisplayView.setEditMode(1);
            }

            @Override
            protected Void doInBackground(Void... params) {

                Mat tmpMaskMat = mImageContainer.getWatershedMask();
                Rect tmpMaskRect = mImageContainer.getWatershedMaskRect();

                if (tmpMaskMat != null && tmpMaskRect != null) {
                    // The mask Mat is smaller than the resized bitmap, so its rect is scaled per
                    // axis. Example: a 500x375 mask and a 1000x750 bitmap give a scale of 2, so
                    // rect (10,20,w90,h30) maps to (20,40)-(200,100).
                    Matrix tranMatrix = new Matrix();
                    tranMatrix.setScale((float) mResizedOriginBitmap.getWidth() / tmpMaskMat.width(),
                            (float) mResizedOriginBitmap.getHeight() / tmpMaskMat.height());

                    watershedMaskRect = new RectF(tmpMaskRect.x, tmpMaskRect.y,
                            tmpMaskRect.x + tmpMaskRect.width, tmpMaskRect.y + tmpMaskRect.height);
                    tranMatrix.mapRect(watershedMaskRect);

                    watershedMask = WatershedUtility.getWatershedMaskByMat(mResizedOriginBitmap, tmpMaskMat);
                    watershedMask = FxOpenCVUtility.blurImage(watershedMask, 7);

                } else {
                    Log.w("FxEditorActivity", "applyWatershedMaskGenerally no foreground target is found!");
                }
                return null;
            }

            // Motion blur and bokeh redraw through their own apply calls. Every other effect
            // brings the display view forward and closes the progress bar here.
            @Override
            protected void onPostExecute(Void result) {
                mDisplayView.setWatershedMask(watershedMask, watershedMaskRect);
                if (mSelectedEffectID == FxEffectConst.EFFECT_MOTIONBLUR) {
                    mDisplayView.applyMotionBlur();
                }
                else if(mSelectedEffectID == FxEffectConst.EFFECT_BOKEH) {
                    mDisplayView.applyBokeh();
                }
                else {
                    mDisplayView.setVisibility(View.VISIBLE);
                    mDisplayView.bringToFront();
                    mImageContainer.resetMatrix();
                    closeProgressBar();
                }
            }

        }.execute();
    }

    private void showOriginImage() {

        // With this UI setting, droste shows the origin as a bitmap in the display view, which
        // must be brought to the front first.
        if (mSelectedEffectID == FxEffectConst.EFFECT_DROSTE && FxConstants.UI_SETTINGS[4])
        {
            mDisplayView.setShowBitmap(true);
            mDisplayView.bringToFront();
        }

        mDisplayView.showOriginImage(mResizedOriginBitmap);
        // The free-rotation bar is hidden while the origin shows and restored by hideOriginImage.
        if(mDisplayView.isRotating() && mRotateFree.isSelected()){
            mRotationBar.setVisibility(View.GONE);
        }
    }

    private void hideOriginImage() {

        if (mSelectedEffectID == FxEffectConst.EFFECT_DROSTE && FxConstants.UI_SETTINGS[4])
        {
            mDisplayView.setShowBitmap(false);
        }

        // Passing null clears the origin image from the display view.
        mDisplayView.showOriginImage(null);
        if(mDisplayView.isRotating() && mRotateFree.isSelected()){
            mRotationBar.setVisibility(View.VISIBLE);
        }
    }

}
