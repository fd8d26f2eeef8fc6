/*
 * Shows one recommended photo passed in through the intent, builds its filtered image in the
 * background, and lets the user save, edit or regenerate it. initIntent reads the serialized
 * RecommendItem, RecommendInfoItem and filter type, and initView fills the text views and starts
 * LoadImageTask when the info has a thumbnail path. LoadImageTask writes the generated image and a
 * scaled copy, then decodes the copy into the image view. The shared flag mEnableBackKey holds
 * back the back key, the menu key and the buttons while an image loads or a save runs. Again
 * builds a new OnePhotoFilterTemplate whose result arrives in onCreateFinish, which deletes the
 * old image files, swaps in the new items and reloads.
 */
package com.teltario.collage.draft.recommand;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.camerafx.utils.FxImageLoader;
import com.teltario.collage.R;
import com.teltario.collage.app.CollageActivity;
import com.teltario.collage.app.CollageMainTabActivity;
import com.teltario.collage.app.MenuHelper;
import com.teltario.collage.draft.model.DraftUtils;
import com.teltario.collage.draft.model.Interfaces;
import com.teltario.collage.draft.mywork.MyWorkDatabaseHelper;
import com.teltario.collage.draft.mywork.MyWorkUtils;
import com.teltario.collage.draft.recommand.Template.AbstractTemplate;
import com.teltario.collage.draft.recommand.Template.Filter.OnePhotoFilterTemplate;
import com.teltario.collage.draft.recommand.Template.Thumbnail.GridThumbnail.GenerateFilterThumbnail;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.util.Utils;
import com.facebook.CallbackManager;

import java.io.File;

/**
 * Implements CreateTemplateCallBack so that the template built by the Again button can hand its
 * new item, info and filter type back through onCreateFinish.
 */
public class RecommendInfoActivity extends AppCompatActivity implements Interfaces.CreateTemplateCallBack {

    /**
     * Created again on every onResume and handed to a new MenuHelper, so both are replaced each
     * time the activity resumes.
     */
    private CallbackManager mCallbackManager;
    private MenuHelper mMenuHelper;
    /**
     * Null until the menu key is pressed or the menu button is clicked; onPause dismisses it and
     * resets it to null only when it is showing.
     */
    private ListPopupWindow mListPopupWindow = null;
    /**
     * Set once the popup width has been measured, so the menu key path and the click path share
     * one cached mContentWidth.
     */
    private boolean mHasContentWidth = false;
    private int mContentWidth;
    private RecommendInfoItem mInfo;
    private RecommendItem mItem;
    /**
     * Filter type from the FILTER_TYPE extra, 0 when absent; onCreateFinish replaces it along with
     * mItem and mInfo.
     */
    private int mFilterType;
    private ProgressBar mProgressBar;

    private ImageView mImg;
    private TextView mTitleTv;
    private TextView mDateTv;
    private ImageView mTypeImg;
    private TextView mTypeDescription;
    private TextView mBlockDescription;
    private Button mSaveBtn;
    private Button mEditBtn;
    private Button mAgainBtn;

    /**
     * Recorded in getConfigurationSetting and compared in onConfigurationChanged to decide whether
     * to recreate.
     */
    private int mOldSmallestScreenWidthDp;
    private int mOldOrientation;

    private Intent mIntent;

    private boolean mFromDraft = true;
    /**
     * Gates the back key, the menu and all three buttons. When LoadImageTask runs, it is false from
     * initView until that task succeeds, and Save sets it false again so a second tap is ignored.
     */
    private boolean mEnableBackKey = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("RecommendInfoActivity", "onCreate");
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the fullscreen flag and the recorded configuration are in
        // place first; initIntent must run before initView, which reads mInfo.
        getConfigurationSetting();
        setContentView(R.layout.activity_recommand_info_layout);
        initActionBar();
        initIntent();
        initView();
    }

    @Override
    protected void onResume() {
        Log.d("RecommendInfoActivity", "onResume");
        super.onResume();
        // Rebuilt on every resume, which also re-applies mEnableBackKey to the menu button's
        // clickability.
        initMenu();
    }

    @Override
    protected void onPause() {
        Log.d("RecommendInfoActivity", "onPause");
        super.onPause();
        if (mListPopupWindow != null && mListPopupWindow.isShowing()) {
            mListPopupWindow.dismiss();
            mListPopupWindow = null;
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("RecommendInfoActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This compares the orientation recorded at creation with newConfig's, so the activity is
        // recreated when either the orientation or the smallest width changes.
        if (mOldSmallestScreenWidthDp != newConfig.smallestScreenWidthDp ||
                mOldOrientation != newConfig.orientation) {
            recreate();
        }
    }

    @Override
    public void onBackPressed() {
        // While the flag is false the back key does nothing; otherwise the activity finishes and
        // the current item is still saved as a draft, with a final flag of true where Save passes
        // false.
        if (mEnableBackKey) {
            super.onBackPressed();
            OnePhotoFilterTemplate.saveDraft(this, mItem.getTitle(), mInfo.getOriFilePath(),
                    mInfo.getThumbnail(), mFilterType, true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int action = item.getItemId();
        switch (action) {
            case android.R.id.home:
                // The toolbar arrow goes through onBackPressed so it gets the same gating and
                // draft saving, and the item is then still passed to super.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void getConfigurationSetting() {
        Configuration configuration = getResources().getConfiguration();
        mOldOrientation = configuration.orientation;
        mOldSmallestScreenWidthDp = configuration.smallestScreenWidthDp;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        // Icon and empty title are applied only when both the toolbar and the support action bar
        // exist.
        if (actionbar != null && toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.asus_titlebar_back);
            actionbar.setTitle("");
        }
    }

    private void initMenu() {
        mCallbackManager = CallbackManager.Factory.create();
        mMenuHelper = new MenuHelper(this, mCallbackManager);
        mMenuHelper.initMenuItem();
        ImageButton menu = (ImageButton) findViewById(R.id.actionbar_menu);
        menu.setOnClickListener(new MenuClickListener());
        if (mEnableBackKey) {
            menu.setClickable(true);
        } else {
            menu.setClickable(false);
        }
        // isShowMenuNew returns 0 to hide the badge, 1 for the green badge and any other value for
        // the red one.
        showNewIcon(mMenuHelper.isShowMenuNew());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        // The menu key is consumed (returns true) only when mEnableBackKey is true; otherwise it,
        // like every other key, goes to super.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (mEnableBackKey) {
                // The popup is built once and reused on later presses, including a popup last
                // built by MenuClickListener.
                if (mListPopupWindow == null) {
                    View imgMenuView = findViewById(R.id.actionbar_menu);
                    mListPopupWindow = new ListPopupWindow(this);
                    mListPopupWindow.setAdapter(mMenuHelper.getAdapter());
                    mListPopupWindow.setAnchorView(imgMenuView);
                    // A negative offset equal to the toolbar height lifts the popup so it overlaps
                    // the toolbar.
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
            } else {
                ret = super.onKeyDown(keyCode, event);
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    private void showNewIcon(int isShow) {
        ImageView menuNew = (ImageView) findViewById(R.id.menu_new);
        if (isShow == 0) {
            menuNew.setVisibility(View.INVISIBLE);
        } else {
            if (isShow == 1) {
                menuNew.setImageDrawable(getResources().getDrawable(R.drawable.asus_menu_new_green));
            } else {
                menuNew.setImageDrawable(getResources().getDrawable(R.drawable.asus_menu_new_red));
            }
            menuNew.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike the menu key path, each click builds a fresh popup and registers it with MenuHelper
     * through setListMenu, replacing mListPopupWindow.
     */
    private class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mListPopupWindow = new ListPopupWindow(RecommendInfoActivity.this);
            mListPopupWindow.setAdapter(mMenuHelper.getAdapter());
            mMenuHelper.setListMenu(mListPopupWindow);
            mListPopupWindow.setAnchorView(v);
            mListPopupWindow.setVerticalOffset(-findViewById(R.id.toolbar).getHeight());
            mListPopupWindow.setModal(true);
            if (!mHasContentWidth) {
                mContentWidth = Utils.measureContentWidth(RecommendInfoActivity.this, mMenuHelper.getAdapter());
                mHasContentWidth = true;
            }
            mListPopupWindow.setContentWidth(mContentWidth);
            mListPopupWindow.setOnItemClickListener(mMenuHelper.getMenuItemClickLister());
            mListPopupWindow.show();
        }
    }

    private void initIntent() {
        mIntent = getIntent();
        // Both extras are required: initView dereferences mInfo, and the back, save and edit paths
        // dereference mItem, so a missing extra leads to a NullPointerException.
        mItem = (RecommendItem) mIntent.getSerializableExtra("DB_ITEM");
        mInfo = (RecommendInfoItem) mIntent.getSerializableExtra("INFO_ITEM");
        mFilterType = mIntent.getIntExtra("FILTER_TYPE", 0);
    }

    private void initView() {
        mImg = (ImageView) findViewById(R.id.recommand_info_block_image);
        mProgressBar = (ProgressBar) findViewById(R.id.recommand_info_progress_bar);
        mTitleTv = (TextView) findViewById(R.id.recommand_info_title);
        mDateTv = (TextView) findViewById(R.id.recommand_info_date);
        mTypeImg = (ImageView) findViewById(R.id.recommand_info_type_image);
        mTypeDescription = (TextView) findViewById(R.id.recommand_info_type_description);
        mBlockDescription = (TextView) findViewById(R.id.recommand_info_block_description);
        mSaveBtn = (Button) findViewById(R.id.recommand_info_save_btn);
        mEditBtn = (Button) findViewById(R.id.recommand_info_edit_btn);
        mAgainBtn = (Button) findViewById(R.id.recommand_info_again_btn);
        // With no thumbnail path there is nothing to load, so the controls start enabled;
        // otherwise they stay disabled until LoadImageTask succeeds.
        mEnableBackKey = TextUtils.isEmpty(mInfo.getThumbnail());
        if (!TextUtils.isEmpty(mInfo.getThumbnail())) {
            new LoadImageTask().execute(mInfo);
        }
        mTitleTv.setText(mInfo.getTitle());
        mDateTv.setText(mInfo.getDate());
        mTypeImg.setImageDrawable(getStyleDrawable(mInfo.getStyle()));
        mTypeDescription.setText(mInfo.getStyleDescription());
        mBlockDescription.setText(mInfo.getBlockDescription());
        mSaveBtn.setOnClickListener(new SaveOnClickListener());
        mEditBtn.setOnClickListener(new EditOnClickListener());
        mAgainBtn.setOnClickListener(new AgainOnClickListener());
    }

    /**
     * Styles 0 to 3 share one icon; any other style returns null, which leaves the type image
     * empty.
     */
    private Drawable getStyleDrawable(int style) {
        Drawable drawable = null;
        switch (style) {
            case 0:
            case 1:
            case 2:
            case 3:
                drawable = getResources().getDrawable(R.drawable.asus_style_icon_01);
                break;
        }
        return drawable;
    }

    private class SaveOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The flag is cleared before the asynchronous copy and scan, so repeated taps are
            // ignored; it is not restored on this path because the scan callback finishes the
            // activity.
            if (mEnableBackKey) {
                mEnableBackKey = false;
                AsusTracker.sendEvents(RecommendInfoActivity.this.getApplicationContext(), "InstantPhoto", "Action_Moment_info", "Label: Click Moment_info_save_btn",null );
                // Copies the thumbnail file to a file named after the info name plus .jpg; the
                // returned path is the one handed to the media scanner.
                String fileName = DraftUtils.copyToPhotoCollage(mInfo.getThumbnail(), mInfo.getName() + ".jpg");
                if (!AsusTracker.UserTracker) {
                    Log.d("RecommendInfoActivity", "fileName = " + fileName);
                }

                // saveToMyWork and notifyUpdate run on the scanner callback's thread; only the
                // toast and finish are posted to the UI thread.
                MediaScannerConnection.scanFile(RecommendInfoActivity.this, new String[]{fileName}, new String[]{"image/*"},
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                saveToMyWork();
                                AbstractTemplate.notifyUpdate();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(RecommendInfoActivity.this,
                                                getResources().getString(R.string.recommend_save_photo_success), Toast.LENGTH_SHORT).show();
                                        RecommendInfoActivity.this.finish();
                                    }
                                });
                            }
                        });
            }
        }
        /**
         * Saves the draft with a false final flag, then inserts one row into the my-work database;
         * the column indexes depend on the order returned by getColumn, index 0 is never set, and
         * index 12 is filled between 6 and 7.
         */
        private void saveToMyWork() {
            OnePhotoFilterTemplate.saveDraft(RecommendInfoActivity.this, mItem.getTitle(),
                    mInfo.getOriFilePath(), mInfo.getThumbnail(), mFilterType, false);
            MyWorkDatabaseHelper dbHelper = MyWorkDatabaseHelper.getInstance(getApplicationContext());
            String[] column = dbHelper.getColumn();
            ContentValues values = new ContentValues();
            // Style name, date, thumbnail and path come from mItem, not from mInfo.
            values.put(column[1], AbstractTemplate.getStyle(RecommendInfoActivity.this, mItem.getStyle()));
            values.put(column[2], mItem.getDate());
            values.put(column[3], mItem.getThumbnail());
            values.put(column[4], true);
            values.put(column[5], false);
            values.put(column[6], false);
            values.put(column[12], MyWorkUtils.DraftType.DRAFT_TYPE_GRID.getTypeId());
            values.put(column[7], -1);
            values.put(column[8], "");
            values.put(column[9], 1);
            values.put(column[10], mItem.getPath());
            values.put(column[11], "");
            dbHelper.insert(values);
        }
    }

    private class EditOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (mEnableBackKey) {
                AsusTracker.sendEvents(RecommendInfoActivity.this.getApplicationContext(), "InstantPhoto", "Action_Moment_info", "Label: Click Moment_info_edit_btn",null );
                // mFillType is 0 on every path, so the editor is always started after a tap; for
                // styles 0 to 3 the bundle is built from the first original path and the filter
                // type, with the thumbnail path added under DRAFT_THUMBNAIL.
                int mFillType = 0;
                String[] oriFilePath;
                Bundle bundle = null;
                switch (mItem.getStyle()) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        oriFilePath = mInfo.getOriFilePath();
                        mFillType = 0;
                        bundle = OnePhotoFilterTemplate.generateBundle(oriFilePath[0], mFilterType);
                        bundle.putString("DRAFT_THUMBNAIL", mInfo.getThumbnail());
                        break;
                    default:
                        Log.d("RecommendInfoActivity", "error style");
                }
                if (mFillType == 0) {
                    Intent intent = new Intent();
                    intent.setClass(RecommendInfoActivity.this, CollageActivity.class);
                    intent.putExtra("draft", 1);
                    // The bundle travels through the static holder RestoreRecommend rather than in
                    // the intent, which carries only draft=1 and the marker value "recommend".
                    RestoreRecommend.setRestoreBundle(bundle);
                    intent.putExtra("draft_bundle", "recommend");
                    startActivity(intent);
                }
            }
        }
    }

    private class AgainOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (mEnableBackKey) {
                AsusTracker.sendEvents(RecommendInfoActivity.this.getApplicationContext(), "InstantPhoto", "Action_Moment_info", "Label: Click Moment_info_random_btn",null );
                // The activity is passed for both constructor arguments; the regenerated item
                // arrives later in onCreateFinish.
                OnePhotoFilterTemplate template = new OnePhotoFilterTemplate(RecommendInfoActivity.this, RecommendInfoActivity.this);
                template.setIsFirstTimeGenerate(false);
                template.generateTemplate(template.getPhotos());
            }
        }
    }

    /**
     * Disables the screen in onPreExecute, builds and saves the image files in doInBackground, and
     * either re-enables everything or shows a toast and finishes in onPostExecute.
     */
    private class LoadImageTask extends AsyncTask<RecommendInfoItem, Void, Boolean> {
        /**
         * The task keeps its own reference to the info it was started with, so onPostExecute
         * decodes that item's files even if mInfo has been replaced since.
         */
        private RecommendInfoItem mInfoItem;
        private Context mContext;
        private ImageView mMenuBtn;
        @Override
        protected void onPreExecute() {
            // mContext is assigned here, which runs before doInBackground reads it.
            mContext = RecommendInfoActivity.this;
            mProgressBar.setVisibility(View.VISIBLE);
            mEnableBackKey = false;
            mImg.setVisibility(View.GONE);
            mSaveBtn.setAlpha(0.5f);
            mSaveBtn.setClickable(false);
            mEditBtn.setAlpha(0.5f);
            mEditBtn.setClickable(false);
            mAgainBtn.setAlpha(0.5f);
            mAgainBtn.setClickable(false);
            mMenuBtn = (ImageView) findViewById(R.id.actionbar_menu);
            mMenuBtn.setAlpha(0.5f);
            mMenuBtn.setClickable(false);
            super.onPreExecute();
        }
        @Override
        protected Boolean doInBackground(RecommendInfoItem... params) {
            try {
                mInfoItem = params[0];
                int mType = AbstractTemplate.getType(mInfoItem.getStyle());
                File rootPath = mContext.getFilesDir();

                GenerateFilterThumbnail filterThumb = new GenerateFilterThumbnail(mContext);
                // Builds the filtered bitmap from the first original path; if that returns null it
                // falls back to loading the original image, and if that is also null the task
                // reports failure.
                Bitmap oriBitmap = filterThumb.generate(mInfoItem.getOriFilePath()[0], mType);
                if (oriBitmap == null) {
                    if (!AsusTracker.UserTracker) {
                        Log.e("RecommendInfoActivity", "fileName = " + mInfoItem.getOriFilePath()[0]);
                    }
                    oriBitmap = FxImageLoader.loadOriginalImage(getApplication(), Uri.fromFile(new File(mInfoItem.getOriFilePath()[0])), 1, 0, 0);
                    if (oriBitmap == null) {
                        return false;
                    }
                }
                if (!rootPath.exists()) {
                    rootPath.mkdirs();
                }
                // Writes two files: the full bitmap at the thumbnail path, then a copy reduced by
                // getSuitableBitmap to MAX_HEIGHT at the path derived by getImageName.
                boolean ret = Utils.saveBitmap(mInfoItem.getThumbnail(), oriBitmap);
                Log.d("RecommendInfoActivity", "success = " + ret);
                Bitmap screenImage = AbstractTemplate.getSuitableBitmap(mInfoItem.getThumbnail(),
                        AbstractTemplate.MAX_HEIGHT);
                String maxImageName = AbstractTemplate.getImageName(RecommendInfoActivity.this.getApplicationContext(),
                        mInfoItem.getThumbnail());
                boolean maxRet = Utils.saveBitmap(maxImageName, screenImage);
                Log.d("RecommendInfoActivity", "imageSucc = " + maxRet);
                // Success needs both writes; for example ret true and maxRet false gives false, so
                // the activity shows the failure toast and finishes.
                ret = ret && maxRet;
                return ret;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                boolean isSuccess = false;
                int scale = 1;
                // Retry decoding with a larger sample size on out-of-memory, up to 32
                while (!isSuccess) {
                    try {
                        BitmapFactory.Options option = new BitmapFactory.Options();
                        option.inSampleSize = scale;
                        // Decodes the scaled copy rather than the full thumbnail; if decodeFile
                        // returns null, setImageBitmap clears the view and the loop still ends.
                        Bitmap bitmap = BitmapFactory.decodeFile(AbstractTemplate.getImageName(getApplicationContext(),
                                mInfoItem.getThumbnail()), option);
                        mImg.setImageBitmap(bitmap);
                        isSuccess = true;
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        // The sample size runs 1, 2, 4, 8, 16, 32, so at most six attempts; after
                        // a failure at 32 the loop gives up, the view keeps its old image, and the
                        // controls are still re-enabled.
                        if (scale >= 32) {
                            break;
                        }
                        scale = scale * 2;
                    }
                }
                mProgressBar.setVisibility(View.GONE);
                mImg.setVisibility(View.VISIBLE);
                mSaveBtn.setAlpha(1.0f);
                mSaveBtn.setClickable(true);
                mEditBtn.setAlpha(1.0f);
                mEditBtn.setClickable(true);
                mAgainBtn.setAlpha(1.0f);
                mAgainBtn.setClickable(true);
                mMenuBtn = (ImageView) findViewById(R.id.actionbar_menu);
                mMenuBtn.setAlpha(1.0f);
                mMenuBtn.setClickable(true);
                mEnableBackKey = true;
            } else {
                // On failure mEnableBackKey stays false and the activity finishes.
                Toast.makeText(mContext, mContext.getResources().getString(R.string.save_photo_fail), Toast.LENGTH_SHORT).show();
                RecommendInfoActivity.this.finish();
            }
            super.onPostExecute(result);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 100 is handled: when it comes back cancelled and mFromDraft is true,
        // the main tab screen is opened with the BackFromPhotoCollagePromotion extra.
        if (requestCode == 100) {
            if (resultCode == RESULT_CANCELED && mFromDraft) {
                Intent intent = new Intent();
                intent.setClass(RecommendInfoActivity.this, CollageMainTabActivity.class);
                intent.putExtra("BackFromPhotoCollagePromotion", true);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onCreateFinish(boolean done, RecommendItem item, RecommendInfoItem info, int filterType) {
        if (done) {
            DraftUtils.deleteThumbnail(mInfo.getThumbnail());
            DraftUtils.deleteThumbnail(AbstractTemplate.getImageName(this.getApplicationContext(), mInfo.getThumbnail()));
            mItem = item;
            mInfo = info;
            mFilterType = filterType;
            // Unlike initView, mEnableBackKey is not touched here, so with an empty thumbnail the
            // flag keeps its current value.
            if (!TextUtils.isEmpty(mInfo.getThumbnail())) {
                new LoadImageTask().execute(mInfo);
            }
            mTitleTv.setText(mInfo.getTitle());
            mDateTv.setText(mInfo.getDate());
            mTypeImg.setImageDrawable(getStyleDrawable(mInfo.getStyle()));
            mTypeDescription.setText(mInfo.getStyleDescription());
            mBlockDescription.setText(mInfo.getBlockDescription());
        }
    }
}
