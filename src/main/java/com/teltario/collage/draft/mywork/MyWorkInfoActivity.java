/*
 * Shows the detail page for one saved work item handed over in the intent, and lets the user save
 * its thumbnail to the gallery, share it, or reopen it for editing. The item comes from the
 * intent, initView fills the views, and onResume and the edit button re-read the database row when
 * the stored file name no longer matches the item's path. Save and share copy the thumbnail into
 * Pictures/PhotoCollage and run the media scanner before toasting or opening the share dialog.
 * Edit opens VrActivity for VR drafts; for other drafts it restores the draft, after first
 * checking the magazine content list for some magazine ids. The activity also listens to the
 * content vendor so that a magazine item's description can be filled in once the list arrives.
 */
package com.teltario.collage.draft.mywork;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.collage.R;
import com.teltario.collage.app.MenuHelper;
import com.teltario.collage.cv.ContentVendorHelper;
import com.teltario.collage.draft.model.DraftUtils;
import com.teltario.collage.draft.model.Interfaces;
import com.teltario.collage.draft.recommand.Template.AbstractTemplate;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.template.FestivalTemplatesUtils;
import com.teltario.collage.template.TemplateActivity;
import com.teltario.collage.util.CheckPermissionHelper;
import com.teltario.collage.util.FileUtil;
import com.teltario.collage.util.Utils;
import com.teltario.collage.util.VariableUtils;
import com.teltario.collage.vr.VrActivity;
import com.teltario.collage.vr.VrUtils;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.parse.model.ContentDataBanner;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.facebook.CallbackManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * The activity is registered as its own content vendor listener for the magazine description, and
 * as the restore callback whose onLoadFinish launches the template editor.
 */
public class MyWorkInfoActivity extends AppCompatActivity implements Interfaces.ContentVendorCallBack,
        ContentVendor.OnVendorCallback{
    /**
     * Built lazily by the menu key or rebuilt by each menu button click, and dropped in onPause
     * when it is showing, so the next menu key press builds a fresh popup.
     */
    private ListPopupWindow mListPopupWindow = null;
    /**
     * Captured once before the layout is set, so onConfigurationChanged can tell whether a change
     * affects the layout.
     */
    private int mOldSmallestScreenWidthDp;
    private int mOldOrientation;
    /**
     * Shown while a restore reports it is still loading, and dismissed when a later onLoadFinish
     * call reports success.
     */
    private ProgressDialog mProgressDialog;

    private ImageView mImg;
    /**
     * Replaced by a fresh database read whenever the stored file name for its id differs from its
     * path.
     */
    private MyWorkItem mItem;
    private TextView mTitleTv;
    private TextView mDescriptionTv;
    private TextView mDateTv;
    private TextView mTypeDescription;
    private TextView mBlockDescription;

    private Button mSaveBtn;
    private Button mEditBtn;
    private Button mShareBtn;

    private ImageView mTypeImg;
    private Intent mIntent;

    private CallbackManager mCallbackManager;
    private MenuHelper mMenuHelper;
    /**
     * Shared by the menu key path and the menu button listener, so the adapter width is measured
     * only once per activity instance.
     */
    private boolean mHasContentWidth = false;
    private int mContentWidth;

    /**
     * The configuration is captured and fullscreen is requested before setContentView. initIntent
     * must run before initView, because initView reads mItem and requires the intent to carry a
     * MyWorkItem under DB_ITEM.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("MyWorkInfoActivity", "onCreate");

        super.onCreate(savedInstanceState);
        getConfigurationSetting();

        setContentView(R.layout.activity_my_work_info);
        initActionBar();
        initIntent();
        initLayout();
        initView();
    }

    /**
     * Each resume rebuilds the menu and checks whether the stored file for this item changed while
     * another screen was open.
     */
    @Override
    protected void onResume() {
        Log.d("MyWorkInfoActivity", "onResume");
        super.onResume();
        initMenu();
        if (mItem != null) {
            String fileName = getFileNameById(mItem.getId());
            // An empty stored name or an unchanged path keeps the current bitmap and only redraws
            // it. A different name means the draft was saved elsewhere, so the item and image are
            // reloaded.
            if (TextUtils.isEmpty(fileName) || fileName.equalsIgnoreCase(mItem.getPath())) {
                if (mImg != null) {
                    mImg.invalidate();
                }
            } else {
                mItem = updateItemById(mItem.getId());
                setImageView();
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 2 is matched in onRequestPermissionsResult, which closes the activity
            // if reading storage stays denied.
            CheckPermissionHelper.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, 2);
        }
    }

    @Override
    protected void onPause() {
        Log.d("MyWorkInfoActivity", "onPause");
        super.onPause();
        // Dismissing here keeps the popup from outliving the paused window. The reference is
        // cleared only when the popup was showing.
        if (mListPopupWindow !=null && mListPopupWindow.isShowing()) {
            mListPopupWindow.dismiss();
            mListPopupWindow = null;
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("MyWorkInfoActivity", "onDestroy");
        super.onDestroy();
    }

    /**
     * The platform calls this only for changes the activity handles itself. A change in smallest
     * width or orientation needs a different layout, so the activity is recreated instead of being
     * updated in place.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mOldSmallestScreenWidthDp != newConfig.smallestScreenWidthDp) {
            recreate();
        } else if (mOldOrientation != newConfig.orientation) {
            recreate();
        }
    }

    /**
     * The home arrow behaves like the back key. The result still comes from the superclass,
     * whatever the item was.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int action = item.getItemId();
        switch (action) {
            case android.R.id.home:
                super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void getConfigurationSetting() {

        Configuration configuration = getResources().getConfiguration();

        mOldOrientation = configuration.orientation;

        mOldSmallestScreenWidthDp = configuration.smallestScreenWidthDp;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * The toolbar gets the back icon and an empty title, so only the layout's own title view shows
     * the item title.
     */
    private void initActionBar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionbar = getSupportActionBar();
        if (actionbar != null && toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.asus_ic_back);
            actionbar.setTitle("");
        }
    }

    /**
     * Called from onResume, so a new callback manager and menu helper are created on every resume,
     * and the new-mark icon reflects the helper's current state.
     */
    private void initMenu() {
        mCallbackManager = CallbackManager.Factory.create();
        mMenuHelper = new MenuHelper(this, mCallbackManager);
        mMenuHelper.initMenuItem();

        ImageButton menu = (ImageButton) findViewById(R.id.menu_view);
        menu.setOnClickListener(new MenuClickListener());
        showNewIcon(mMenuHelper.isShowMenuNew());
    }

    /**
     * 0 hides the mark, 1 shows the dot variant, and any other value shows the full mark.
     */
    private void showNewIcon(int isShow) {
        ImageView menuNew = (ImageView) findViewById(R.id.new_icon);

        if (isShow == 0) {
            menuNew.setVisibility(View.INVISIBLE);
        } else {
            if (isShow == 1) {
                menuNew.setImageDrawable(getResources().getDrawable(R.drawable.asus_settings_new_mark_dot));
            }else {
                menuNew.setImageDrawable(getResources().getDrawable(R.drawable.asus_settings_new_mark));
            }
            menuNew.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The hardware menu key opens the same option list as the toolbar button. The popup is reused
     * across presses until onPause drops it, and the key is reported as handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnValue = false;

        if (keyCode == KeyEvent.KEYCODE_MENU) {

            /* Build and initialize PopupListView with option menu */
            if (mListPopupWindow == null) {
                View anchorView = findViewById(R.id.menu_view);
                mListPopupWindow = new ListPopupWindow(this);
                mListPopupWindow.setAdapter(mMenuHelper.getAdapter());
                mListPopupWindow.setAnchorView(anchorView);
                // The negative toolbar height shifts the popup up over the toolbar instead of
                // below the anchor.
                mListPopupWindow.setVerticalOffset(-findViewById(R.id.toolbar).getHeight());
                mListPopupWindow.setModal(true);
                if (!mHasContentWidth) {
                    mContentWidth = Utils.measureContentWidth(this, mMenuHelper.getAdapter());
                    mHasContentWidth = true;
                }
                mListPopupWindow.setContentWidth(mContentWidth);
                mListPopupWindow.setOnItemClickListener(mMenuHelper.getMenuItemClickLister());
            }
            mListPopupWindow.show();
            returnValue = true;
        } else {
            returnValue = super.onKeyDown(keyCode, event);
        }
        return returnValue;
    }

    /**
     * Unlike the menu key path, every click builds a new popup and hands it to the menu helper
     * through setListMenu before showing it.
     */
    private class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mListPopupWindow = new ListPopupWindow(MyWorkInfoActivity.this);
            mListPopupWindow.setAdapter(mMenuHelper.getAdapter());
            mMenuHelper.setListMenu(mListPopupWindow);
            mListPopupWindow.setAnchorView(v);
            mListPopupWindow.setVerticalOffset(-findViewById(R.id.toolbar).getHeight());
            mListPopupWindow.setModal(true);
            if (!mHasContentWidth) {
                mContentWidth = Utils.measureContentWidth(MyWorkInfoActivity.this, mMenuHelper.getAdapter());
                mHasContentWidth = true;
            }
            mListPopupWindow.setContentWidth(mContentWidth);
            mListPopupWindow.setOnItemClickListener(mMenuHelper.getMenuItemClickLister());
            mListPopupWindow.show();
        }
    }

    /**
     * The item is the serialized MyWorkItem extra. initView requires it to be present.
     */
    private void initIntent() {
        mIntent = getIntent();
        mItem = (MyWorkItem) mIntent.getSerializableExtra("DB_ITEM");
    }

    private void initLayout() {
    }

    private void initView() {
        mImg = (ImageView) findViewById(R.id.mywork_image_info);
        mTitleTv = (TextView) findViewById(R.id.title);
        mDescriptionTv = (TextView) findViewById(R.id.mywork_item_description);
        mDateTv = (TextView) findViewById(R.id.mywork_item_date);

        mTypeImg = (ImageView) findViewById(R.id.mywork_type_image);
        mTypeDescription = (TextView) findViewById(R.id.mywork_type_description);
        mBlockDescription = (TextView) findViewById(R.id.mywork_block_description);

        mSaveBtn = (Button) findViewById(R.id.mywork_info_save_btn);
        mEditBtn = (Button) findViewById(R.id.mywork_info_edit_btn);
        mShareBtn = (Button) findViewById(R.id.mywork_info_share_btn);

        // The image is decoded first so its path is in the view's tag before the VR click handler
        // can read it. For magazine items, getBlockDescription also starts the list request whose
        // result fills mBlockDescription later.
        setImageView();
        String blockDescriptionText = getBlockDescription();

        mTitleTv.setText(mItem.getTitle());

        mDescriptionTv.setText(mItem.getDescription());
        mDescriptionTv.setSelected(true); // enable marquee effect for mDescriptionTv

        mDateTv.setText(getDateText(mItem.getDate()));

        mTypeImg.setImageDrawable(getStyleDrawable());
        mTypeDescription.setText(getStyleDescription());

        mBlockDescription.setText(blockDescriptionText);

        mSaveBtn.setOnClickListener(new SaveOnClickListener());
        mEditBtn.setOnClickListener(new EditOnClickListener());
        // VR items show the VR badge, share as 360 content, and open a panorama view when the
        // image is tapped.
        if (mItem.getDraftType() == MyWorkUtils.DraftType.DRAFT_TYPE_VR) {
            findViewById(R.id.vr_icon).setVisibility(View.VISIBLE);
            mShareBtn.setOnClickListener(new ShareOnClickListener(true));
            mImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds the decoded file path set by setImageView. No tag, for example
                    // after an empty thumbnail, means the tap does nothing.
                    if (v.getTag() instanceof String) {
                        VrUtils.showAsPanorama(MyWorkInfoActivity.this, (String) v.getTag(), false);
                    }
                }
            });
        } else {
            mShareBtn.setOnClickListener(new ShareOnClickListener(false));
        }
    }

    /**
     * Copies the thumbnail into Pictures/PhotoCollage if it is not already there, then makes sure
     * the media store knows it, and closes the screen after the toast.
     */
    private class SaveOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            AsusTracker.sendEvents(getApplicationContext(), "InstantPhoto",
                    "Action_MyWork_info",
                    "Label: Click MyWork_info_save_btn", null);
            // The copy keeps the thumbnail's own file name, so saving the same item twice targets
            // the same file.
            String name = getFileName();
            File targetFile = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" +
                    File.separator + "PhotoCollage" + File.separator + name);

            String fileName = targetFile.getPath();
            // saveImage returns the path the copy actually went to, and that path, not the target
            // path, is the one checked and scanned below.
            if (!FileUtil.isFileExistInStorage(targetFile)){
                fileName = saveImage(name);
            }
            // A file already indexed by the media store needs no scan, and the user is told the
            // image already exists.
            boolean exist = FileUtil.isFileExistInDB(getApplicationContext(), fileName);
            if (!exist) {
            MediaScannerConnection.scanFile(MyWorkInfoActivity.this,
                    new String[]{fileName}, new String[] { "image/*"}, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                    // The scanner's completion callback may not arrive on the main thread, so the
                    // toast and finish are posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                Toast.makeText(MyWorkInfoActivity.this,
                                        getResources().getString(R.string.Save_Success), Toast.LENGTH_SHORT).show();
                                finish();
                        }
                    });
                }
            });

            } else { // if FileUtil.isFileExistInDB == true

                Toast.makeText(MyWorkInfoActivity.this,
                        getResources().getString(R.string.image_exist_notification), Toast.LENGTH_SHORT).show();
                finish();

            }
        }
    }

    /**
     * Reloads the item if its stored file changed, then either opens VrActivity for VR drafts or
     * restores the draft data for the template editor.
     */
    private class EditOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            AsusTracker.sendEvents(getApplicationContext(), "InstantPhoto",
                    "Action_MyWork_info",
                    "Label: Click MyWork_info_edit_btn", null);
            int id = mItem.getId();
            String fileName = getFileNameById(id);
            // No database row, or an empty file name for this id, means there is nothing to edit,
            // so the click is ignored.
            if (TextUtils.isEmpty(fileName)) {
                return;
            }
            if (!fileName.equalsIgnoreCase(mItem.getPath())) {
                mItem = updateItemById(id);
                if (mItem == null) {
                    Log.e("MyWorkInfoActivity", "mItem == null");
                    return;
                }
            }
            // The VR editor receives the draft path and id and is started with request code 1.
            if (mItem.getDraftType() == MyWorkUtils.DraftType.DRAFT_TYPE_VR) {
                Intent intent = new Intent(MyWorkInfoActivity.this, VrActivity.class);
                intent.putExtra("VR_DRAFT_PATH", mItem.getPath());
                intent.putExtra("VR_MY_WORK_ID", mItem.getId());
                startActivityForResult(intent, 1);
            } else {
                HashMap<String, Object> values = DraftUtils.readDraftFile(MyWorkInfoActivity.this, mItem.getPath());
                // Only positive magazine ids outside ASSETS_IDS and outside the four listed ids go
                // through the content list check before restoring. Any other value, including 0,
                // restores directly.
                if (mItem.getMagazineName() > 0 && !VariableUtils.ASSETS_IDS.contains(mItem.getMagazineName()) &&
                        mItem.getMagazineName() != 100001
                        && mItem.getMagazineName() != 200001
                        && mItem.getMagazineName() != 100002
                        && mItem.getMagazineName() != 200002) {
                    new CheckContentExist(mItem, values, id);
                } else {
                    new RestoreMyWork(MyWorkInfoActivity.this, MyWorkInfoActivity.this, values, id, mItem.getImageCount());
                }
            }
        }
    }

    /**
     * Fetches the magazine list once on construction and restores the draft only if the item's
     * magazine is listed and its content is usable.
     */
    private class CheckContentExist implements ContentVendor.OnVendorCallback {

        /**
         * Set only in onUpdateContentList. Each instance handles one list answer.
         */
        private boolean mExist = false;
        private MyWorkItem mItem;
        private HashMap<String, Object> mValues;
        private int mId;

        public CheckContentExist(MyWorkItem item, HashMap<String, Object> values, int id) {
            mItem = item;
            mValues = values;
            mId = id;
            // Construction alone starts the request, with this instance as the listener. The
            // caller keeps no reference to it.
            ContentVendorHelper.getInstance(MyWorkInfoActivity.this,null).getList("Magazine", CheckContentExist.this,
                    false);
        }

        @Override
        public void onUpdateIndexFinish() {

        }

        @Override
        public void onUpdateContentList(Bundle bundle) {
            ArrayList<ContentDataItem> magazines = bundle.getParcelableArrayList("KEY_ITEMS_DATA");
            // A missing list is treated the same as a missing magazine.
            if (magazines == null) {
                Toast.makeText(MyWorkInfoActivity.this, getResources().getString(R.string.not_exist_notification),
                        Toast.LENGTH_SHORT).show();
            } else {

                if (magazines != null) {
                    for (int counter = 0; counter < magazines.size(); counter++) {
                        if (magazines.get(counter) != null) {
                            JsonObject thisMZ = magazines.get(counter).getJSON();

                            if (thisMZ != null) {
                                JsonElement jsonElement = thisMZ.get("id");
                                if (jsonElement != null) {
                                    int thisMzNameId = jsonElement.getAsInt();
                                    if (thisMzNameId == mItem.getMagazineName()) {
                                        // The magazine counts as usable when its content file is
                                        // already on the device or a network connection is
                                        // available to fetch it.
                                        if (magazines.get(counter).isContentFileExist() || Utils.hasNetwork(MyWorkInfoActivity.this)) {
                                            mExist = true;
                                        }
                                        // The search stops at the first entry with a matching id,
                                        // whether or not that entry was usable.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                if (mExist) {
                    new RestoreMyWork(MyWorkInfoActivity.this, MyWorkInfoActivity.this, mValues, mId, mItem.getImageCount());
                } else {
                    Toast.makeText(MyWorkInfoActivity.this, getResources().getString(R.string.not_exist_notification),
                            Toast.LENGTH_SHORT).show();

                }
            }

        }

        @Override
        public void onUpdateThumbnail(ContentDataItem contentDataItem) {

        }

        @Override
        public void onUpdatePreview(ContentDataItem contentDataItem) {

        }

        @Override
        public void onUpdateBanner(ContentDataBanner contentDataBanner) {

        }

        @Override
        public void onUpdateSample(ContentDataItem contentDataItem, int i) {

        }

        /**
         * A list error is ignored here, so in that case neither a restore nor a message follows
         * the edit click.
         */
        @Override
        public void onErrorOfList(Bundle bundle) {

        }

        @Override
        public void onErrorOfThumbnail(ContentDataItem contentDataItem, Bundle bundle) {

        }

        @Override
        public void onErrorOfPreview(ContentDataItem contentDataItem, Bundle bundle) {

        }

        @Override
        public void onErrorOfBanner(ContentDataBanner contentDataBanner, Bundle bundle) {

        }

        @Override
        public void onErrorOfSample(ContentDataItem contentDataItem, Bundle bundle, int i) {

        }
    }

    /**
     * Follows the same copy-and-scan steps as saving, but ends in a share dialog instead of
     * closing the activity. isVr360 is passed through to the dialog.
     */
    private class ShareOnClickListener implements View.OnClickListener {
        private boolean isVr360;

        public ShareOnClickListener(boolean isVr360) {
            this.isVr360 = isVr360;
        }

        @Override
        public void onClick(View v) {
            AsusTracker.sendEvents(getApplicationContext(), "InstantPhoto",
                    "Action_MyWork_info",
                    "Label: Click MyWork_info_share_btn", null);
            String name = getFileName();
            File targetFile = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" +
                    File.separator + "PhotoCollage" + File.separator + name);
            String fileName = targetFile.getPath();
            if (!FileUtil.isFileExistInStorage(targetFile)){
                fileName = saveImage(name);
            }
            boolean exist = FileUtil.isFileExistInDB(getApplicationContext(), fileName);

            // When the file is not yet indexed, the content Uri comes from the scan result and the
            // dialog is opened on the UI thread.
            if (!exist) { // if FileUtil.isFileExistInDB == false
                MediaScannerConnection.scanFile(MyWorkInfoActivity.this, new String[] {fileName},
                        new String[] {"image/*"}, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, final Uri uri) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new MyWorkShareDialog(MyWorkInfoActivity.this, uri,
                                                Intent.ACTION_SEND, isVr360)
                                                .show();
                                    }
                                });
                            }
                        });
            } else {
                // For an already indexed file, the content Uri is looked up from the target path
                // in PhotoCollage, rebuilt from the thumbnail name.
                File file = new File(Environment.getExternalStorageDirectory()+ File.separator + "Pictures" +
                        File.separator + "PhotoCollage" + File.separator + name);
                fileName = file.getAbsolutePath();
                Uri pictureUri = Utils.getImageContentUri(MyWorkInfoActivity.this, fileName);
                new MyWorkShareDialog(MyWorkInfoActivity.this,
                        pictureUri, Intent.ACTION_SEND, isVr360)
                        .show();
            }
        }
    }

    /**
     * Items without a draft type get no type icon, and getStyleDescription gives them an empty
     * description.
     */
    private Drawable getStyleDrawable() {
        return (mItem.getDraftType() == null) ? null : getResources().getDrawable(mItem.getDraftType().getIconResId());
    }

    private String getStyleDescription() {
        return (mItem.getDraftType() == null) ? "" : getResources().getString(mItem.getDraftType().getDescriptionStringId());
    }

    /**
     * The text depends on the draft type. Grid items show a photo count, fx items show the title
     * of their first effect, and magazine items return an empty string while the list request
     * runs. Other types get an empty string.
     */
    private String getBlockDescription() {
        String blockDescriptionText = "";
        if (mItem.getDraftType() == MyWorkUtils.DraftType.DRAFT_TYPE_GRID) {
            int imageCount = mItem.getImageCount();
            // The plural form is chosen from the image count, and the same count is formatted into
            // it. For example, a count of 4 selects the quantity string for 4, and String.format
            // inserts 4.
            String formatString = getResources().getQuantityString(R.plurals.maximum_number_Photos, mItem.getImageCount());
            blockDescriptionText = String.format(formatString, imageCount);
        } else if (mItem.getDraftType() == MyWorkUtils.DraftType.DRAFT_TYPE_FX) {
            // Only the first comma-separated effect name is shown. For example, a stored value
            // "a,b" looks up "a".
            String[] fx = mItem.getFxName().split(",");
            blockDescriptionText = getSuitableFxTitle(fx[0]);
        } else if (mItem.getDraftType() == MyWorkUtils.DraftType.DRAFT_TYPE_MAG) {
            // The text is filled in later by onUpdateContentList
            ContentVendorHelper.getInstance(this,null).getList("Magazine", this, false);
        }
        return blockDescriptionText;
    }

    /**
     * Relies on asset_names and filter_titleArray being in the same order, because the index found
     * in the first array picks the title from the second. The match ignores case, and an unknown
     * name yields an empty title.
     */
    private String getSuitableFxTitle(String name) {
        int position = -1;
        String fxNames[] = getResources().getStringArray(R.array.asset_names);
        for (int i = 0; i < fxNames.length; i++) {
            if (fxNames[i].equalsIgnoreCase(name)) {
                position = i;
                break;
            }
        }
        String fxTitles[];
        String title = "";
        if (position != -1) {
            fxTitles = getResources().getStringArray(R.array.filter_titleArray);
            title = fxTitles[position];
        }
        return title;
    }

    /**
     * Expects the part before the first underscore to start with eight digits giving year, month
     * and day. For example, "20170315_1200" parses to 2017, 3, 15 and is formatted with the
     * default locale's date style.
     */
    private String getDateText(String date) {
        String s = date.split("_")[0];
        int year = Integer.valueOf(s.substring(0, 4));
        int mon = Integer.valueOf(s.substring(4, 6));
        int day = Integer.valueOf(s.substring(6, 8));

        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, so the parsed month is reduced by one. The time-of-day
        // fields keep the current time and do not affect the date text.
        calendar.set(year, mon - 1, day);

        Date d = new Date(calendar.getTimeInMillis());
        DateFormat dateFormat = DateFormat.getDateInstance();
        return dateFormat.format(d);
    }

    /**
     * Copies the thumbnail under the given name and returns the copy's path as reported by the
     * copy helper. The path is logged only when the user tracker flag is off.
     */
    private String saveImage(String name) {
        String fileName = DraftUtils.copyToPhotoCollage(mItem.getThumbnail(), name);
             if (!AsusTracker.UserTracker) {
                Log.d("MyWorkInfoActivity", "fileName = " + fileName);
            }
        return fileName;
    }

    /**
     * Returns the last path segment. For example, "/x/y/t.jpg" gives "t.jpg", and a path without a
     * slash is returned whole.
     */
    private String getFileName() {
        String[] temp = mItem.getThumbnail().split("/");
        return temp[temp.length - 1];
    }

    /**
     * Reads the value in column index 10 of the row whose first column equals id. That value is
     * what onResume and the edit button compare with the item's path. It returns null if there is
     * no row or the read throws.
     */
    private String getFileNameById(int id) {
        String fileName = null;
        MyWorkDatabaseHelper mDbHelper = MyWorkDatabaseHelper.getInstance(getApplicationContext());
        Cursor cursor = mDbHelper.query(null, (mDbHelper.getColumn())[0] + " = " + id, null, null);
        try {
            if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                fileName = cursor.getString(cursor.getColumnIndex((mDbHelper.getColumn())[10]));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed in every case, including after an exception while reading.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return fileName;
    }

    /**
     * Rebuilds the item from the current database row for id, mapping the integer in column index
     * 12 to a draft type. It returns null when no row matches or the read fails.
     */
    private MyWorkItem updateItemById(int id) {
        MyWorkItem item = null;
        MyWorkDatabaseHelper mDbHelper = MyWorkDatabaseHelper.getInstance(getApplicationContext());
        Cursor cursor = mDbHelper.query(null, (mDbHelper.getColumn())[0] + " = " + id, null, null);
        try {
            if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                final String[] column = mDbHelper.getColumn();
                MyWorkUtils.DraftType draftType = MyWorkUtils.mappingDraftType(cursor.getInt(cursor.getColumnIndex(column[12])));
                item = new MyWorkItem(cursor.getInt(cursor.getColumnIndex(column[0])),
                        cursor.getString(cursor.getColumnIndex(column[1])),
                        cursor.getString(cursor.getColumnIndex(column[2])),
                        cursor.getString(cursor.getColumnIndex(column[3])),
                        cursor.getInt(cursor.getColumnIndex(column[7])),
                        cursor.getString(cursor.getColumnIndex(column[8])),
                        cursor.getInt(cursor.getColumnIndex(column[9])),
                        cursor.getString(cursor.getColumnIndex(column[10])),
                        cursor.getString(cursor.getColumnIndex(column[11])),
                        draftType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return item;
    }

    @Override
    public void onUpdateIndexFinish() {

    }

    /**
     * Fills the block description for magazine items from the list requested in
     * getBlockDescription. Nothing changes when the bundle carries no list.
     */
    @Override
    public void onUpdateContentList(Bundle bundle) {
        ArrayList<ContentDataItem> magazines = bundle.getParcelableArrayList("KEY_ITEMS_DATA");
        if (magazines != null) {
            String blockDescriptionText = "";
            for (int counter = 0; counter < magazines.size(); counter++) {
                if (magazines.get(counter) != null) {
                    JsonObject thisMZ = magazines.get(counter).getJSON();
                    if (thisMZ != null) {
                        JsonElement jsonElement = thisMZ.get("id");
                        if (jsonElement != null && jsonElement.getAsInt() == mItem.getMagazineName()) {
                            jsonElement = thisMZ.get("birthday");
                            // Within a matching entry, a non-empty birthday wins over topic, and a
                            // non-empty topic wins over festival. These first two cases stop the
                            // search.
                            if (jsonElement != null && !TextUtils.isEmpty(jsonElement.getAsString())) {
                                blockDescriptionText = getResources().getString(R.string.Spinal_intent_couple);
                                break;
                            } else if ((jsonElement = thisMZ.get("topic")) != null && !TextUtils.isEmpty(jsonElement.getAsString())) {
                                blockDescriptionText = getResources().getString(R.string.Spinal_intent_travel);
                                break;
                            } else if ((jsonElement = thisMZ.get("festival")) != null && !TextUtils.isEmpty(jsonElement.getAsString())) {
                                blockDescriptionText = FestivalTemplatesUtils.getFestivalString(MyWorkInfoActivity.this,
                                        jsonElement.getAsString());
                            } else {
                                blockDescriptionText = getResources().getString(R.string.Spinal_intent_healthy);
                            }
                        }
                    }
                }
            }
            // When no entry matches the item's magazine id, the text is cleared to an empty
            // string.
            mBlockDescription.setText(blockDescriptionText);
        }
    }

    @Override
    public void onUpdateThumbnail(ContentDataItem contentDataItem) {

    }

    @Override
    public void onUpdatePreview(ContentDataItem contentDataItem) {

    }

    @Override
    public void onUpdateBanner(ContentDataBanner contentDataBanner) {

    }

    @Override
    public void onUpdateSample(ContentDataItem contentDataItem, int i) {

    }

    @Override
    public void onErrorOfList(Bundle bundle) {

    }

    @Override
    public void onErrorOfThumbnail(ContentDataItem contentDataItem, Bundle bundle) {

    }

    @Override
    public void onErrorOfPreview(ContentDataItem contentDataItem, Bundle bundle) {

    }

    @Override
    public void onErrorOfBanner(ContentDataBanner contentDataBanner, Bundle bundle) {

    }

    @Override
    public void onErrorOfSample(ContentDataItem contentDataItem, Bundle bundle, int i) {

    }

    /**
     * A false state means the restore is still working and shows a loading dialog. A true state
     * dismisses that dialog and opens TemplateActivity in draft mode for the given id. Both
     * branches are posted to the UI thread because the caller's thread is not known here.
     */
    @Override
    public void onLoadFinish(boolean state, final Bundle restoreBundle, final int id) {
        if (state) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    Intent intent = new Intent();
                    intent.setClass(MyWorkInfoActivity.this, TemplateActivity.class);
                    intent.putExtra("draft", 2);
                    // The restored data goes through a static holder on RestoreMyWork rather than
                    // through the intent. Only the marker "mywork" and the draft id are passed as
                    // extras.
                    RestoreMyWork.setRestoreBundle(restoreBundle);
                    intent.putExtra("draft_bundle", "mywork");
                    intent.putExtra("draft_id", id);
                    startActivity(intent);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog = ProgressDialog.show(MyWorkInfoActivity.this, "",
                            MyWorkInfoActivity.this.getString(R.string.loading), false);
                }
            });
        }

    }

    /**
     * Request code 2 comes from onResume. The activity closes if the read permission is still not
     * granted, checked directly rather than from grantResults.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    this.finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The image is cleared first, so a missing thumbnail or a failed decode leaves the view empty.
     * Decoding starts at full size and doubles the sample size after each OutOfMemoryError: 1, 2,
     * 4, 8, 16, 32, giving six attempts before it gives up.
     */
    private void setImageView() {
        mImg.setImageBitmap(null);
        if (!TextUtils.isEmpty(mItem.getThumbnail())) {
            int sampleSize = 1;
            // Retry with a larger sample size while decoding runs out of memory
            while(true) {
                try {
                    String imageName = AbstractTemplate.getImageName(getApplicationContext(), mItem.getThumbnail());
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = sampleSize;
                    Bitmap image = BitmapFactory.decodeFile(imageName, options);
                    // The decoded file path is kept as the tag even if decodeFile returned null,
                    // because the VR tap handler opens the panorama from this path.
                    mImg.setTag(imageName);
                    mImg.setImageBitmap(image);
                    break;
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    if (sampleSize < 32) {
                        sampleSize = sampleSize * 2;
                        continue;
                    }
                    break;
                }
            }
        }
    }
}
