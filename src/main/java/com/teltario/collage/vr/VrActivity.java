/*
 * Runs the editing screen for a cube-faced collage. It chains picker activities to choose a
 * template and then photos, and connects the VrView's callbacks to the face indicator, the three
 * tool bars and the frame popup. Each child activity's result comes back through onActivityResult
 * and is dispatched by request code. Rendering is posted to a lazily started HandlerThread through
 * handleRunnableProcess, and the finished bitmap is written to disk in an AsyncTask before the
 * detail or share screen opens. A save adds or updates a MyWorkList row and writes a draft JSON
 * file; mMyWorkId keeps the row id so later saves update that row. Instance state is saved and
 * restored as the same draft JSON.
 */
package com.teltario.collage.vr;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.teltario.collage.R;
import com.teltario.collage.draft.mywork.MyWorkDatabaseHelper;
import com.teltario.collage.draft.mywork.MyWorkUtils;
import com.teltario.collage.draft.recommand.Template.AbstractTemplate;
import com.teltario.collage.floatingview.EditActivity;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.share.ShareActivity;
import com.teltario.collage.store.NoNetworkAlertActivity;
import com.teltario.collage.store.StickerStoreMainActivity;
import com.teltario.collage.store.settings.StickerSettingsActivity;
import com.teltario.collage.util.CheckPermissionHelper;
import com.teltario.collage.util.Utils;
import com.teltario.collage.vr.element.FrameElement;
import com.teltario.collage.vr.element.StickerElement;
import com.teltario.collage.vr.element.TextElement;
import com.teltario.collage.vr.element.TextElementListener;
import com.teltario.collage.vr.element.VrElement;
import com.teltario.collage.vr.popup.FramePopupWindow;
import com.teltario.collage.vr.popup.VrFilterListView;
import com.teltario.collage.vr.toolview.MainToolView;
import com.teltario.collage.vr.toolview.TextToolView;
import com.teltario.collage.vr.toolview.TextToolViewListener;
import com.teltario.collage.vr.toolview.sticker.StickerToolView;
import com.teltario.collage.vr.ui.VrTipView;
import com.teltario.collage.vr.ui.VrTutorialView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request codes used with startActivityForResult here: 1 new text, 2 photo picker, 3 sticker
 * store, 4 sticker settings, 5 re-edit existing text, 6 template picker, 7 share screen, 8 detail
 * preview, 20 replace one frame's photo. onActivityResult relies on these exact values, so a new
 * screen needs a new code there too.
 */
public class VrActivity extends AppCompatActivity {
    /**
     * There is no trailing separator, so a "/" is added before the file name when a path is
     * built.
     */
    private final String SAVE_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/PhotoCollage";
    /**
     * Appended after a timestamp name built by createFileNameByMyWorkId. The name has no extension
     * of its own, so every saved file ends in this double extension.
     */
    private final String VR_FILE_EXTENSION = ".vr.jpg";

    private VrView mVrView;
    private MainToolView mMainToolView;
    private TextToolView mTextToolView;
    private StickerToolView mStickerToolView;

    private FramePopupWindow mFramePopupWindow;
    /**
     * The tap that last opened the frame popup. onFilterBackClicked reuses it to reopen the popup
     * at the same spot after the filter list closes.
     */
    private MotionEvent mPopWindowMotionEvent;

    private VrIndicatorView mVrIndicatorView;
    private VrTutorialView mVrTutorialView;
    private VrTipView mTipView;

    /**
     * Template id returned by the template picker under the "Id" extra. A value of 0 from that
     * picker ends the activity, and the id is also written to the work database and to instance
     * state.
     */
    private int mVrId;
    private String[] mPhotoPaths;
    private int mPhotoCount;

    /**
     * Progress dialog for the Next and Save renders and for sticker loading after photos are
     * picked. Each new show replaces the reference, and onDestroy dismisses whichever one is
     * stored last.
     */
    private ProgressDialog mProgress;
    /**
     * Separate dialog for frame photo replacement and for filtering. It is dismissed by
     * onFrameReplaceCompleted or onFilterend, not by the save paths.
     */
    private ProgressDialog mDialog;
    /**
     * Created on the first handleRunnableProcess call and quit in onDestroy. Both are then nulled,
     * so a later call would build a new thread.
     */
    private HandlerThread mHandlerThread;
    private Handler mHandler;

    public Toolbar mToolbar;
    public ActionBar mActionBar;
    private ListPopupWindow mListPopupWindow = null;

    /**
     * Set in onRestoreInstanceState and cleared by the next onResume once the storage-permission
     * check has been issued. The check therefore runs once per restore.
     */
    private boolean mIsRestore = false;
    /**
     * Lets the tutorial or tip show once per template choice. Request 6 sets it back to true, and
     * the first completed photo pick clears it.
     */
    private boolean isFirstTimeTutorial = true;
    /**
     * Set when the share screen returns cancelled. After that, later saves stop sending the "Save
     * 360 Template" tracking event.
     */
    private boolean mBackFromShare = false;
    /**
     * True when the activity was opened on an existing draft. Back then finishes instead of
     * reopening the photo picker, and each onResume repeats the permission check.
     */
    private boolean mFromDraft = false;

    /**
     * Id of the MyWorkList row for this work; 0 means no row exists yet. updateMyWorkDb inserts a
     * row on 0 and returns the new id, which is stored back here.
     */
    private int mMyWorkId = 0;
    /**
     * Sent to the share screen and cleared after the first save. It starts false when a draft is
     * opened, because that work is already saved.
     */
    private boolean mIsFirstSave = true;

    /**
     * Builds the screen and registers every listener before any content loads. A draft is then
     * loaded straight into the view; for a new session the template picker starts, which leads to
     * the photo picker. The picker is started only when savedInstanceState is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vr_view);
        initActionBar();
        // Keeps the window from resizing or panning when the keyboard opens, so the collage view
        // keeps its measured size.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        mVrView = (VrView) findViewById(R.id.vr_view);
        mVrTutorialView = (VrTutorialView) findViewById(R.id.vr_tutorial);
        mTipView = (VrTipView) findViewById(R.id.vr_tip);
        mVrIndicatorView = (VrIndicatorView) findViewById(R.id.vr_indicator_view);
        mMainToolView = (MainToolView) findViewById(R.id.main_tool_view);
        mTextToolView = (TextToolView) findViewById(R.id.text_tool_view);
        mStickerToolView = (StickerToolView) findViewById(R.id.sticker_tool_view);

        // Shared popup instance. The element it points at is set on each frame tap and read back
        // for request 20 and for instance state.
        mFramePopupWindow = FramePopupWindow.getInstance(this);
        mFramePopupWindow.setPopupListener(new FramePopupWindow.PopupListener() {
            @Override
            public void onReplaceClicked(String oriPath) {
                // Opens the photo picker for a single photo, preselecting the frame's current
                // image when it has one. The chosen path comes back under request 20.
                Intent intent = Utils.getBasePickerIntent(VrActivity.this, 1);
                if (oriPath != null) {
                    ArrayList<String> paths = new ArrayList<>();
                    paths.add(oriPath);
                    intent.putStringArrayListExtra("FilePath", paths);
                }
                startActivityForResult(intent, 20);
            }
        });

        mVrView.setVrViewListener(new VrView.VrViewListener() {
            @Override
            public void onFrameSingleTapUp(FrameElement frame, MotionEvent e) {
                // The filter listener and element are reset on every tap, so the popup always acts
                // on the frame just tapped.
                mFramePopupWindow.setFilterOnClickListener(filterOnClickListener);
                mFramePopupWindow.setPath(frame.getImagePath());
                mFramePopupWindow.setElement(frame);
                mFramePopupWindow.showAt(mVrView, e);
                mPopWindowMotionEvent = e;
            }

            @Override
            public void onStateChanged(boolean isNaviState) {
                // Entering navigation hides all tool bars and the indicator. Leaving it restores
                // only the main tool bar and the indicator, so an open text or sticker tool stays
                // hidden.
                if (isNaviState) {
                    mTextToolView.setVisibility(View.INVISIBLE);
                    mStickerToolView.setVisibility(View.INVISIBLE);
                    mMainToolView.setVisibility(View.INVISIBLE);
                    mVrIndicatorView.setVisibility(View.INVISIBLE);
                } else {
                    mVrIndicatorView.setVisibility(View.VISIBLE);
                    mMainToolView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFrameReplaceCompleted(boolean isNeedInvalidate) {
                // Closes the dialog opened in the request 20 branch once the new photo is in
                // place.
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }

                if (isNeedInvalidate) {
                    mVrView.invalidate();
                }

            }

            @Override
            public void onTextElementAdded(TextElement textElement) {
                textElement.setTextElementListener(textElementEditListener);
                // The canvas width is passed to the new text element, matching what the request 1
                // branch does for text it creates.
                textElement.setCanvasWidth(mVrView.getMeasuredWidth());
            }
        });
        mVrView.setCubeFaceListener(new VrState.VrCubeFaceTagListener() {
            @Override
            public void onCubeFaceTagChanged(int cubeTag) {
                mVrIndicatorView.setCubeIndex(cubeTag);
            }
        });
        mVrView.getCubefaceState().setCubeFaceOnTouchListener(cubeFaceOnTouchListener);

        mVrIndicatorView.setIndicatorListener(new VrIndicatorView.IndicatorListener() {
            @Override
            public void onCubeIndexChanged(int cubeIndex) {
                // Choosing a face on the indicator returns the view to cube-face state, selects
                // that face, clears any element selection, and shows only the main tool bar.
                mVrView.setVrCurrentState(mVrView.getCubefaceState());
                mVrView.setCubefaceTag(cubeIndex);
                mVrView.resetVrElementSelected();
                setToolViewVision(View.VISIBLE, View.INVISIBLE, View.INVISIBLE);
                VrFilterListView.dismissPopWindow();
            }
        });

        mStickerToolView.setStickerToolViewListener(new StickerToolView.StickerToolViewListener() {
            @Override
            public void onStickerSubSelected(int resType, String path) {
                // Picking a sticker adds it to the view at once; no further confirmation step
                // exists.
                mVrView.addVrElement(new StickerElement(VrActivity.this, resType, path));
            }

            @Override
            public void onStoreSelected() {
                openStickerStore();
            }

            @Override
            public void onSettingSelected() {
                Intent intent = new Intent();
                intent.setClass(VrActivity.this, StickerSettingsActivity.class);
                startActivityForResult(intent, 4);
            }
        });

        mMainToolView = (MainToolView) findViewById(R.id.main_tool_view);
        mTextToolView = (TextToolView) findViewById(R.id.text_tool_view);
        mStickerToolView = (StickerToolView) findViewById(R.id.sticker_tool_view);
        mTextToolView.setTextToolViewListener(textToolViewListener);

        // The icons and the listeners are paired by array index. The first icon opens the text
        // editor; the second swaps the main tool bar for the sticker tool bar.
        mMainToolView.setIconResIdsAndClickListeners(new int[]{R.drawable.selector_tool_icon_text,
                R.drawable.selector_tool_icon_sticker}, new View.OnClickListener[]{new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VrFilterListView.dismissPopWindow();
                addText();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VrFilterListView.dismissPopWindow();
                mMainToolView.setVisibility(View.INVISIBLE);
                mStickerToolView.setVisibility(View.VISIBLE);
            }
        }});

        Intent intent = getIntent();
        // A draft path means an existing work is being reopened. It is treated as already saved,
        // and its row id is kept so the next save updates that row instead of inserting one.
        if (intent.hasExtra("VR_DRAFT_PATH")) {
            mIsFirstSave = false;
            mFromDraft = true;
            mMyWorkId = intent.getIntExtra("VR_MY_WORK_ID", 0);
            String draftPath = intent.getStringExtra("VR_DRAFT_PATH");
            String draft = VrUtils.loadDraftContent(this, draftPath);
            try {
                JSONObject jsonDraft = new JSONObject(draft);
                // cube_tag is overwritten with 2 before loading, so a draft always opens on face 2
                // whatever face was saved.
                jsonDraft.put("cube_tag", 2);
                mVrView.loadDraftContent(jsonDraft);
                mVrIndicatorView.setIndicatorListener(new VrIndicatorView.IndicatorListener() {
                    @Override
                    public void onCubeIndexChanged(int cubeIndex) {
                        mVrView.setVrCurrentState(mVrView.getCubefaceState());
                        mVrView.setCubefaceTag(cubeIndex);
                        mVrView.resetVrElementSelected();
                        setToolViewVision(View.VISIBLE, View.INVISIBLE, View.INVISIBLE);
                        VrFilterListView.dismissPopWindow();
                    }
                });
                // The template id and photo paths are read back from the view after loading, since
                // the draft JSON is their only source here.
                mVrId = mVrView.getTemplateId();
                mPhotoPaths = mVrView.getPhotoPaths();
            } catch (JSONException e) {
                // If the draft text is not valid JSON, the exception is only printed, and mVrId
                // and mPhotoPaths keep their default values.
                e.printStackTrace();
            }
        } else {
            // After recreation the content comes from onRestoreInstanceState instead, so the
            // picker is not started a second time.
            if (savedInstanceState == null) {
                Intent intentPicker = new Intent(this, VrPickerActivity.class);
                startActivityForResult(intentPicker, 6);
            }
        }
    }

    private void openStickerStore() {
        // The store opens only when Utils.checkNetworkState passes. Its result comes back with
        // resultCode 11 under request 3.
        if (Utils.checkNetworkState(this, 2)) {
            Intent intent = new Intent();
            intent.setClass(VrActivity.this, StickerStoreMainActivity.class);
            startActivityForResult(intent, 3);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On return from any child screen, an open list popup is closed and the view is put back
        // into cube-face state.
        if (mListPopupWindow != null && mListPopupWindow.isShowing()) {
            mListPopupWindow.dismiss();
        }
        if (mVrView.getVrCurrentState() != mVrView.getCubefaceState()) {
            mVrView.setVrCurrentState(mVrView.getCubefaceState());
        }

        // From Android M on, read permission is checked again after a restore or for a draft. The
        // answer arrives in onRequestPermissionsResult under code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mIsRestore || mFromDraft) {
                CheckPermissionHelper.checkPermission(
                        this, Manifest.permission.READ_EXTERNAL_STORAGE,
                        1);
                mIsRestore = false;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the view and stops the render thread. mHandler is nulled as well, because it is
        // bound to that thread's looper.
        super.onDestroy();
        if (mVrView != null) {
            mVrView.release();
            mVrView = null;
        }
        if (mStickerToolView != null) {
            mStickerToolView.release();
        }

        if (mHandlerThread != null) {
            mHandlerThread.quit();
            mHandlerThread = null;
            mHandler = null;
        }

        if (mFramePopupWindow != null) {
            mFramePopupWindow.release();
        }
        VrFilterListView.dismissPopWindow();
        VrPickerAdapter.release();
        if (mProgress != null) {
            mProgress.dismiss();
        }
    }

    /**
     * The toolbar's back icon goes through onBackPressed, so it follows the same layered back
     * handling as the hardware key.
     */
    private void initActionBar() {
        mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(mToolbar);
        mActionBar = getSupportActionBar();
        if (mActionBar != null && mToolbar != null) {
            mToolbar.setNavigationIcon(R.drawable.asus_ic_actionbar_back);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            mActionBar.setTitle("");
        }
        // Next renders with the flag true and saves to the public Pictures/PhotoCollage folder. It
        // then opens VrDetailActivity with DELETE_ON_DESTROY set; if that screen returns RESULT_OK
        // under request 8, saveVrPhoto runs.
        findViewById(R.id.vr_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String message = getString(R.string.loading_product_dialog_content);
                mProgress = ProgressDialog.show(VrActivity.this, "", message, false);
                handleRunnableProcess(message, new Runnable() {
                    @Override
                    public void run() {
                        mVrView.generateVrPhoto(true, new VrView.VrViewProcessCallback() {
                            @Override
                            public void onGenerateVrPhotoCompleted(final Bitmap vrPhoto) {
                                if (vrPhoto == null) {
                                    Toast.makeText(VrActivity.this,getString(R.string.default_creator_toast_save_failed), Toast.LENGTH_SHORT).show();
                                    mProgress.dismiss();
                                } else {
                                    new AsyncTask<Void, Void, Void>() {

                                        // These field initializers run when the task is
                                        // constructed, so the file name is fixed before
                                        // doInBackground starts. Passing 0 skips the database
                                        // update inside createFileNameByMyWorkId.
                                        String fileName = createFileNameByMyWorkId(0) + VR_FILE_EXTENSION;
                                        String pathName = SAVE_PATH + "/" + fileName;

                                        @Override
                                        protected Void doInBackground(Void... params) {
                                            // Creates PhotoCollage and any missing parent folders.
                                            // If the folder already exists the call returns false,
                                            // and that result is ignored.
                                            new File(SAVE_PATH).mkdirs();
                                            VrUtils.saveBitmapWithVrExif(pathName, vrPhoto);
                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Void aVoid) {

                                            Intent intent = new Intent();
                                            intent.setClass(VrActivity.this, VrDetailActivity.class);
                                            intent.putExtra("THUMBNAIL_DATA", pathName);
                                            intent.putExtra("SOURCE_DATA", pathName);
                                            intent.putExtra("IS_IN_CANDIDATE", false);
                                            intent.putExtra("DELETE_ON_DESTROY", true);
                                            startActivityForResult(intent, 8);

                                            mProgress.dismiss();

                                        }
                                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }

                            @Override
                            public void onGeneratingStatus(String status) {
                                // Progress text is the base message followed by the current
                                // status, separated by a space.
                                mProgress.setMessage(message + " " + status);
                            }
                        });
                    }
                });
            }
        });

        findViewById(R.id.vr_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveVrPhoto();
            }
        });
    }

    /**
     * Renders with the flag false and writes the full image and a thumbnail under the app's
     * private files directory. It then records the work in the database and draft file and opens
     * ShareActivity under request 7. The progress dialog stays up until the share screen is
     * launched or the render fails.
     */
    private void saveVrPhoto() {
        final String message = getString(R.string.saving_dialog_msg);
        mProgress = ProgressDialog.show(VrActivity.this, "", message, false);
        handleRunnableProcess(message, new Runnable() {
            @Override
            public void run() {
                mVrView.generateVrPhoto(false, new VrView.VrViewProcessCallback() {
                    @Override
                    public void onGenerateVrPhotoCompleted(final Bitmap vrPhoto) {
                        if (vrPhoto == null) {
                            Toast.makeText(VrActivity.this,getString(R.string.default_creator_toast_save_failed), Toast.LENGTH_SHORT).show();
                            mProgress.dismiss();
                        } else {
                            new AsyncTask<Void, Void, Void>() {

                                // This initializer runs when the task is constructed. For an
                                // existing row (mMyWorkId > 0) it also rewrites that row's
                                // thumbnail column to the path built on the next line, before the
                                // file is written.
                                String fileName = createFileNameByMyWorkId(mMyWorkId);
                                // The result has the form filesDir + "/" + timestamp + ".vr.jpg".
                                // It matches the thumbnail path that createFileNameByMyWorkId
                                // writes for the same name.
                                String pathName = getFilesDir() + "/" + fileName + VR_FILE_EXTENSION;
                                String tbPathName = AbstractTemplate.getImageName(getApplicationContext(), pathName);

                                @Override
                                protected Void doInBackground(Void... params) {
                                    int shrinkFactor;
                                    // A photo 8192 wide is shrunk by 4, giving 2048 wide. Any
                                    // other width is halved, so 4096 also gives 2048. Heights are
                                    // scaled by the same factor.
                                    if (vrPhoto.getWidth() == 8192) {
                                        shrinkFactor = 4;
                                    } else {
                                        shrinkFactor = 2;
                                    }
                                    Bitmap thumbnail = Bitmap.createScaledBitmap(
                                            vrPhoto,
                                            vrPhoto.getWidth() / shrinkFactor,
                                            vrPhoto.getHeight() / shrinkFactor,
                                            false);

                                    // The tracking event is skipped once the user has backed out
                                    // of the share screen.
                                    if (!mBackFromShare) {
                                        AsusTracker.sendEvents(VrActivity.this, "360 Collage", "Save 360 Template",
                                                String.format(Locale.ROOT, "Template ID: %d", mVrId), null);
                                    }

                                    VrUtils.saveBitmapWithVrExif(pathName, vrPhoto);
                                    VrUtils.saveBitmapWithVrExif(tbPathName, thumbnail);
                                    // The returned id is stored back in the field on the worker
                                    // thread. onPostExecute, which runs after doInBackground,
                                    // reads it for the share intent.
                                    mMyWorkId = updateMyWorkDb(pathName, mMyWorkId);

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    Intent intent = new Intent();
                                    intent.setClass(VrActivity.this, ShareActivity.class);
                                    intent.putExtra("INTENT_EXTRA_MY_WORKS_ID", mMyWorkId);
                                    intent.putExtra("INTENT_EXTRA_IMAGE_PATH", pathName);
                                    intent.putExtra("INTENT_EXTRA_ACTIVIT_NAME", 5);
                                    // The first-save flag goes to the share screen once and is
                                    // then cleared, so repeated saves report false.
                                    intent.putExtra("INTENT_EXTRA_VR_FIRST_SAVE", mIsFirstSave);
                                    mIsFirstSave = false;

                                    ArrayList<String> paths = new ArrayList<String>();
                                    ArrayList<Integer> ids = new ArrayList<Integer>();
                                    try {
                                        // Builds two parallel lists from the asset template list,
                                        // so index i in ids and in paths refers to the same
                                        // template. On a JSON error, the entries read so far are
                                        // kept.
                                        JSONArray vrArray = VrUtils.loadAssetVrList(VrActivity.this);
                                        for (int i = 0, size = vrArray.length(); i < size; i++) {
                                            JSONObject vrObj = vrArray.getJSONObject(i);
                                            ids.add(vrObj.getInt("id"));
                                            paths.add(vrObj.getString("thumbnail"));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    intent.putExtra("INTENT_EXTRA_VR_ID_LIST", ids);
                                    intent.putExtra("INTENT_EXTRA_VR_PATH_LIST", paths);
                                    // The name is passed without the extension, unlike
                                    // INTENT_EXTRA_IMAGE_PATH, which is the full path.
                                    intent.putExtra("INTENT_EXTRA_MY_WORKS_NAME", fileName);
                                    startActivityForResult(intent, 7);

                                    mProgress.dismiss();
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }

                    @Override
                    public void onGeneratingStatus(String status) {
                        mProgress.setMessage(message + " " + status);
                    }
                });
            }
        });
    }

    /**
     * Posts onto one shared background looper, so queued runnables run one at a time in post
     * order. The thread takes the name passed on the first call only.
     */
    private void handleRunnableProcess(String name, Runnable runnable) {
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread(name);
            mHandlerThread.start();
        }

        if (mHandler == null) {
            mHandler = new Handler(mHandlerThread.getLooper());
        }
        mHandler.post(runnable);
    }

    /**
     * Returns a timestamp name with one-second resolution and no extension. Two calls within the
     * same second return the same name. When myWorkId is above 0, the existing row's thumbnail is
     * also pointed at filesDir/name.vr.jpg.
     */
    private String createFileNameByMyWorkId(int myWorkId) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String name = formatter.format(new Date());

        if (myWorkId > 0) {
            MyWorkDatabaseHelper dbHelper = MyWorkDatabaseHelper.getInstance(getApplicationContext());
            String sql = String.format(Locale.ROOT, "UPDATE `MyWorkList` SET `thumbnail`='%s' WHERE `_id`=%d", getFilesDir() + "/" + name + VR_FILE_EXTENSION, myWorkId);
            dbHelper.execSQL(sql);
        }

        return name;
    }

    /**
     * Fills the row's columns by position from getColumn(). The same date string stamps the row
     * and names the draft file, and both are kept in sync here. Returns the row id, or 0 if a
     * newly inserted row could not be found again.
     */
    private int updateMyWorkDb(String thumbnailPath, int myWorkId) {
        MyWorkDatabaseHelper dbHelper = MyWorkDatabaseHelper.getInstance(getApplicationContext());
        String[] column = dbHelper.getColumn();
        ContentValues values = new ContentValues();

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String date = formatter.format(new Date());

        // The columns are written by index, so this code depends on the column order the helper
        // returns.
        values.put(column[2], date);
        values.put(column[3], thumbnailPath);
        values.put(column[4], 0);
        values.put(column[5], 0);
        values.put(column[6], 0);
        values.put(column[7], mVrId);
        values.put(column[8], "");
        values.put(column[9], mPhotoCount);
        values.put(column[10], date + ".txt");
        values.put(column[12], MyWorkUtils.DraftType.DRAFT_TYPE_VR.getTypeId());

        // Column 1 and column 11 are written only on insert, so an update keeps their original
        // values.
        if (myWorkId == 0) {
            values.put(column[1], date);
            values.put(column[11], "");
            dbHelper.insert(values);

            Cursor c = null;
            try {
                // The new id is found by matching the date string just written. If no row matches,
                // myWorkId stays 0 and the next save inserts again.
                c = dbHelper.rawQuery(String.format("SELECT `_id` FROM `MyWorkList` WHERE `date`='%s'", date));
                if (c.moveToFirst()) {
                    myWorkId = c.getInt(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        } else {
            // An existing row is matched by its id in column 0.
            dbHelper.update(values, column[0] + " = " + myWorkId, null);
        }

        // The draft is written for both insert and update under date + ".txt", the same name
        // stored in column 10.
        VrUtils.saveDraftContent(this, date + ".txt", mVrView.saveDraftContent().toString());
        return myWorkId;
    }

    /**
     * Back is handled one layer at a time, and only while the tutorial is hidden. Switch-cube
     * state returns to the cube face; otherwise the sticker tool can consume the press; an open
     * text or sticker tool returns to the main tool; an open filter list closes.
     */
    @Override
    public void onBackPressed() {
        if (!mVrTutorialView.isShown()) {
            if (mVrView.getVrCurrentState() == mVrView.getSwitchCubeState()) {
                mVrView.setVrCurrentState(mVrView.getCubefaceState());
            } else if (!mStickerToolView.onBackPressed()) {
                if (mTextToolView.isShown() || mStickerToolView.isShown()) {
                    setToolViewVision(View.VISIBLE, View.INVISIBLE, View.INVISIBLE);
                    mVrView.invalidate();
                } else if (VrFilterListView.isPopWindowShowing()) {
                    VrFilterListView.dismissPopWindow();
                } else {
                    // For a draft, back finishes the activity. Otherwise the photo picker reopens
                    // with the current non-empty paths under request 2; cancelling that picker
                    // leads back to the template picker.
                    if (mFromDraft) {
                        finish();
                    } else {
                        Intent intent = Utils.getBasePickerIntent(this, mPhotoCount);
                        ArrayList<String> tmpPath = new ArrayList<>();
                        if (mPhotoPaths != null) {
                            for (String path: mPhotoPaths) {
                                if (!TextUtils.isEmpty(path)) {
                                    tmpPath.add(path);
                                }
                            }
                        }
                        intent.putStringArrayListExtra("FilePath", tmpPath);
                        startActivityForResult(intent, 2);
                    }
                }

            }
        }
    }

    /*******************
     *******Text Tool**************
     ******************/
    private void addText() {
        // Opens the text editor with an empty "before" value. Its result, under request 1, creates
        // a new text element.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("before", "");
        intent.putExtras(bundle);
        intent.setClass(this, EditActivity.class);
        startActivityForResult(intent, 1);

    }

    /**
     * Receives callbacks from each text element for editing, deleting and refreshing that element.
     */
    TextElementListener textElementEditListener = new TextElementListener() {
        @Override
        public void onTextElementEditText(Intent intent) {
            // If the current element has no previous text, request 1 is used, and its result adds
            // a new element. Otherwise request 5 is used, and its result updates the current
            // element.
            String preTextContent = ((TextElement) mVrView.getCurrentVrElement()).getPreTextContent();
            if (TextUtils.isEmpty(preTextContent))
                startActivityForResult(intent, 1);
            else
                startActivityForResult(intent, 5);
        }

        @Override
        public void onTextElementDeleted() {
            // The element is removed and detached from the text tool before the tool bars reset,
            // so the tool no longer refers to it.
            mVrView.removeText();
            mTextToolView.setmTextElement(null);
            setToolViewVision(View.VISIBLE, View.GONE, View.GONE);
        }

        @Override
        public void onTextElementRefreshed() {
            mTextToolView.setAlignPosition();
            mVrView.invalidate();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are dispatched first by result code (OK, cancelled, 11 from the sticker store,
        // network back) and then by request code.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                Bundle bundle = data.getExtras();
                if (bundle != null && !bundle.isEmpty()) {
                    // An empty or missing "after" text adds nothing, so cancelling inside the
                    // editor leaves the collage unchanged.
                    String textContent = bundle.getString("after", "");
                    if (textContent != null && !textContent.isEmpty()) {
                        TextElement textElement = new TextElement(mVrView.getContext(), textContent);
                        textElement.setTextEdited(true);
                        textElement.setTextElementListener(textElementEditListener);
                        textElement.setCanvasWidth(mVrView.getMeasuredWidth());
                        // The text is set on the element after it is added, since
                        // getCurrentVrElement is expected to return the element just added. Its
                        // previous text is cleared so that a later edit goes through request 5.
                        mVrView.addVrElement(textElement);

                        ((TextElement) mVrView.getCurrentVrElement()).setPreTextContent("");
                        ((TextElement) mVrView.getCurrentVrElement()).setTextContent(textContent, true);

                        mTextToolView.setmTextElement(textElement);
                        mTextToolView.setTextSubToolPos();
                        mTextToolView.setSubToolParams();
                        setToolViewVision(View.INVISIBLE, View.VISIBLE, View.INVISIBLE);
                    }

                }
            } else if (requestCode == 2) {
                // Photos were picked, so the progress dialog stays up until the sticker list
                // finishes loading. The tutorial then shows, either from the callback or at once
                // when nothing is loading; the flag makes sure only one of the two paths shows it.
                if (data != null) {
                    VrFilterListView.dismissPopWindow();
                    final String message = getString(R.string.get_sticker_list_error_hint);
                    mProgress = ProgressDialog.show(this, "", message, false);
                    boolean isLoading = mStickerToolView.isLoading(new StickerToolView.LoadingFinishedCallback() {
                        @Override
                        public void onLoadingFinished() {
                            if (mProgress != null) {
                                mProgress.dismiss();
                            }
                            if (isFirstTimeTutorial) {
                                isFirstTimeTutorial = false;
                                showTutorialAndTip();
                            }
                        }
                    });
                    if (!isLoading) {
                        if (mProgress != null) {
                            mProgress.dismiss();
                        }
                        if (isFirstTimeTutorial) {
                            isFirstTimeTutorial = false;
                            showTutorialAndTip();
                        }
                    }
                    // The chosen paths are applied to the view together with the template id
                    // received earlier under request 6.
                    mPhotoPaths = data.getStringArrayExtra("FilePath");
                    mVrView.setTemplateIdAndPhotoPaths(mVrId, mPhotoPaths);

                }
            } else if (requestCode == 5) {
                Bundle bundle = data.getExtras();
                if (bundle != null && !bundle.isEmpty()) {
                    String textContent = bundle.getString("after", "");
                    // An empty edit result puts back the text the element had before the edit.
                    // Otherwise the new text is applied and the font preview updated.
                    if (textContent.isEmpty()) {
                        ((TextElement) mVrView.getCurrentVrElement()).setTextContent(((TextElement) mVrView.getCurrentVrElement()).getPreTextContent(),
                                true);
                    } else {
                        ((TextElement) mVrView.getCurrentVrElement()).setTextContent(textContent, true);
                        mVrView.invalidate();
                        if ((mTextToolView.getFontAdapter()) != null) {
                            (mTextToolView.getFontAdapter()).setDisplayText(textContent);
                        }
                    }
                }

            } else if (requestCode == 4) {
                // Sticker settings may have changed the installed stickers, so the tool reloads
                // them and the placed sticker elements refresh.
                mStickerToolView.restoreSticker(false);
                mVrView.refreshStickerElements();
            } else if (requestCode == 6) {
                // A template id of 0 means the picker gave nothing usable, so the activity ends.
                // Otherwise the picker asks for exactly PhotoCount photos.
                mVrId = data.getExtras().getInt("Id", 0);
                if (mVrId == 0) {
                    Toast.makeText(this, "Something Error ...", Toast.LENGTH_SHORT).show();
                    this.finish();
                } else {
                    mPhotoCount = data.getExtras().getInt("PhotoCount");

                    Intent intent = Utils.getBasePickerIntent(this, mPhotoCount);
                    startActivityForResult(intent, 2);
                    isFirstTimeTutorial = true;
                }
            } else if (7 == requestCode) {
                // The share screen returns a newly selected template; the default 1 applies if the
                // key is absent. The photo count is then taken from the frame count of that
                // template. A result with no extras finishes the activity.
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        setToolViewVision(View.VISIBLE, View.GONE, View.GONE);
                        mVrId = bundle.getInt("INTENT_EXTRA_NEWLY_SELECTED_TEMPLATE_INDEX", 1);
                        mVrView.setTemplateIdAndPhotoPaths(mVrId, mPhotoPaths);
                        mPhotoCount = mVrView.getFrameElements().size();
                    } else {
                        finish();
                    }
                }
            } else if (requestCode == 20) {
                // A non-cancelable dialog covers the frame replacement. onFrameReplaceCompleted
                // closes it.
                mDialog = new ProgressDialog(VrActivity.this);
                mDialog.setMessage(getString(R.string.loading_product_dialog_content));
                mDialog.setCancelable(false);
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.show();
                String[] paths = data.getStringArrayExtra("FilePath");
                // Only the first returned path is used, matching the single-photo picker opened
                // for replacement.
                mFramePopupWindow.getElement().setImagePath(paths[0]);
                mFramePopupWindow.dismiss();
                mVrView.invalidate();
            } else if (requestCode == 8) {
                // Confirming the detail preview runs the same save as the Save button.
                saveVrPhoto();
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Cancelling the photo picker goes back to the template picker, and cancelling the
            // template picker exits. Backing out of share only marks the flag that stops tracking
            // events.
            if (requestCode == 2) {
                Intent intent = new Intent(VrActivity.this, VrPickerActivity.class);
                startActivityForResult(intent, 6);
            } else if (requestCode == 6) {
                this.finish();
            } else if (requestCode == 7) {
                mBackFromShare = true;
            }
        } else if (resultCode == 11) {
            // A sticker store result that includes an id restores that sticker. A result with no
            // data restores with true. Both paths clear the update-sticker-tab flag.
            if (requestCode == 3) {
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null && !bundle.isEmpty()) {
                        String id = bundle.getString("sticker_id", "");
                        mStickerToolView.restoreSticker(id);
                        Utils.clearUpdateStickerTabFlag(VrActivity.this);
                    }
                } else {
                    mStickerToolView.restoreSticker(true);
                    Utils.clearUpdateStickerTabFlag(VrActivity.this);
                }
            }
        } else if (resultCode == NoNetworkAlertActivity.RESULT_NETWORK_BACK) {
            // Returning from the no-network screen retries opening the store, which checks the
            // network again.
            openStickerStore();
        }
    }

    /**
     * Arguments are visibility values in the order main, text, sticker.
     */
    public void setToolViewVision(int mainToolView, int textToolView, int stickerToolView) {
        mMainToolView.setVisibility(mainToolView);
        mTextToolView.setVisibility(textToolView);
        mStickerToolView.setVisibility(stickerToolView);
    }

    /**
     * The first time ever, the full tutorial shows and a persisted flag is written with commit, a
     * synchronous write. The tutorial tip then shows after a 250 delay. Later sessions show the
     * collage tip with no delay.
     */
    private void showTutorialAndTip() {
        SharedPreferences sp = getSharedPreferences(
                "SHARED_PREFERENCES_VR_TUTORIAL",
                Context.MODE_PRIVATE);

        if (!sp.contains("SHARED_PREFERENCES_VR_TUTORIAL_SHOWN")) {
            mVrTutorialView.setVisibility(View.VISIBLE);
            sp.edit().putBoolean(
                    "SHARED_PREFERENCES_VR_TUTORIAL_SHOWN", true)
                    .commit();
            mTipView.setTipContent(getString(R.string.vr_tutorial_tip_content));
            mTipView.setDelayTime(250);
        } else {
            mTipView.setTipContent(getString(R.string.vr_collage_tip_content));
            mTipView.setDelayTime(0);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTipView
                .getLayoutParams();
        // Margins are raw pixels, not density-scaled. The top margin does integer division first:
        // a height of 1920 gives 1920/13 = 147, and 147 × 7.4 = 1087.8, truncated to 1087.
        lp.leftMargin = 40;
        lp.rightMargin = 40;
        lp.topMargin = (int) ((metrics.heightPixels / 13) * 7.4);
        mTipView.setLayoutParams(lp);
        mTipView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Handles the check started from onResume. Denial goes through onBackPressed,
                // which reopens the photo picker or finishes a draft. Permission granted redraws
                // the view.
                boolean isGrantPermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                if (!isGrantPermission) {
                    onBackPressed();
                } else {
                    mVrView.invalidate();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Rebuilds the view from the draft JSON saved in onSaveInstanceState, then reads the
        // template id and paths back. The photo count defaults to the path count, and the template
        // id defaults to 1.
        super.onRestoreInstanceState(savedInstanceState);
        try {
            JSONObject jsonDraft = new JSONObject(savedInstanceState.getString("INSTANCE_STATE_DRAFT"));
            mVrView.loadDraftContent(jsonDraft);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mVrId = savedInstanceState.getInt("VR_ID", 1);
        mPhotoPaths = mVrView.getPhotoPaths();
        mVrIndicatorView.setCubeIndex(mVrView.getCubefaceState().getCubefaceTag());
        mPhotoCount = savedInstanceState.getInt("INSTANCE_STATE_PHOTO_COUNT", mPhotoPaths.length);
        mMyWorkId = savedInstanceState.getInt("VR_MY_WORK_ID", 0);
        mIsRestore = true;
        // The popup's frame is reattached by its saved index. An index of -1, stored when the
        // popup's element was not among the frames, skips this step.
        int index = savedInstanceState.getInt("PopupWindowFrame", 0);
        if (mFramePopupWindow.getElement() == null && index >= 0) {
            mFramePopupWindow.setElement(mVrView.getFrameElements().get(index));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("INSTANCE_STATE_DRAFT", mVrView.saveDraftContent().toString());
        outState.putInt("INSTANCE_STATE_PHOTO_COUNT", mPhotoCount);
        outState.putInt("VR_MY_WORK_ID", mMyWorkId);
        outState.putInt("VR_ID", mVrId);
        // indexOf gives -1 when the popup has no element or one that is not a frame, and
        // onRestoreInstanceState skips that case.
        outState.putInt("PopupWindowFrame", mVrView.getFrameElements().indexOf(mFramePopupWindow.getElement()));

    }

    /**
     * Any change made in the text tool only needs a redraw of the view.
     */
    TextToolViewListener textToolViewListener = new TextToolViewListener() {
        @Override
        public void onTextElementChanged() {
            mVrView.invalidate();
        }

    };

    /**-----------------
     *--------Filter Listener--
     *-----------------*/
    FilterOnClickListener filterOnClickListener = new FilterOnClickListener() {
        // Opens the filter list for a frame that has a bitmap; a frame without one closes the list
        // instead. If dismissPopWindow returns false, the frame popup is closed instead.
        @Override
        public void onFilterBtnClicked(FrameElement element) {
            if (element != null && element.getBitmap() != null) {
                if (!VrFilterListView.dismissPopWindow()){
                    mFramePopupWindow.dismiss();
                }
                VrFilterListView mVrFilterListView =
                        VrFilterListView.getInstance(VrActivity.this, element,
                                mFilterOnItemClickListener);
                DisplayMetrics dm = getResources().getDisplayMetrics();
                // Centres the list horizontally and places it just below the toolbar. For example,
                // a 1080-pixel screen and a 900-pixel list give an offset of 90; a list wider than
                // the screen is clamped to 0.
                int leftOffSet = (dm.widthPixels - mVrFilterListView.getWidth()) / 2;
                mVrFilterListView.showAtLocation(mVrView, Gravity.NO_GRAVITY, leftOffSet >= 0 ? leftOffSet : 0, mToolbar.getHeight());
            } else {
                VrFilterListView.dismissPopWindow();
            }

        }
    };

    /**
     * A non-cancelable dialog covers the filter run and is closed on end, followed by a redraw.
     * Back from the filter list reopens the frame popup at the last tap.
     */
    FilterOnItemClickListener mFilterOnItemClickListener = new FilterOnItemClickListener() {
        @Override
        public void onFilterStarted() {
            mDialog = new ProgressDialog(VrActivity.this);
            mDialog.setMessage(getString(R.string.loading_product_dialog_content));
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.show();
        }

        @Override
        public void onFilterend() {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            if (mVrView != null) {
                mVrView.invalidate();
            }
        }

        @Override
        public void onFilterBackClicked() {
            if (mPopWindowMotionEvent != null) {
                mFramePopupWindow.showAt(mVrView, mPopWindowMotionEvent);
            }
        }
    };

    /**
     * Implemented by mFilterOnItemClickListener, which is passed to VrFilterListView.getInstance.
     */
    public interface FilterOnItemClickListener {
        void onFilterStarted();

        void onFilterend();

        void onFilterBackClicked();
    }

    /**
     * Set on the frame popup each time a frame is tapped.
     */
    public interface FilterOnClickListener {
        void onFilterBtnClicked(FrameElement element);
    }

    /**
     * Receives a result code and an element index from the cube-face state. A result of 1 is
     * treated as a touch on a text element; 0 and 2 show the main tool bar.
     */
    CubeFaceOnTouchListener cubeFaceOnTouchListener = new CubeFaceOnTouchListener() {
        @Override
        public void onElementTouched(int result, int index) {
            VrElement vrElement = mVrView.getVrElements().get(index);
            // Binds the text tool to the touched text element before the tool bars switch, so the
            // tool shows that element's settings.
            if (vrElement != null && vrElement instanceof TextElement && result == 1) {
                mTextToolView.setmTextElement((TextElement) vrElement);
                mTextToolView.setSubToolParams();
            }
            // Result 1 casts the element to TextElement without a type check. A text element not
            // yet edited is marked as edited and its edit intent is started before the text tool
            // shows.
            switch (result) {
                case 0:
                    setToolViewVision(View.VISIBLE, View.GONE, View.GONE);
                    break;
                case 1: {
                    TextElement te = (TextElement) vrElement;
                    if (!te.isTextEdited()) {
                        te.setTextEdited(true);
                        te.editTextIntent(false);
                    }
                    setToolViewVision(View.INVISIBLE, View.VISIBLE, View.GONE);
                    break;
                }
                case 2:
                    setToolViewVision(View.VISIBLE, View.GONE, View.GONE);
                    break;
            }
        }
    };
}
