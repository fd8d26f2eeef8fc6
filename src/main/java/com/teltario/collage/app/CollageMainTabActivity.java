/*
 * Hosts the app's three main pages (collage home, recommended moments and the user's own work) in
 * a swipeable pager linked to a tab strip, and routes deep links, permission results and activity
 * results to them. onCreate wires the views in a fixed order, and onResume rebuilds the overflow
 * menu, runs a once-a-day cleanup of old moments and refreshes the new-content dot. A floating
 * button on the moments page creates mFilterTemplate, which later permission and activity results
 * depend on. A static listener set lets fragments learn when the delete menu item is chosen or
 * when storage permission is answered. Multi-select mode, entered through updateIconAlpha, dims
 * and locks the other tabs and stops paging.
 */
package com.teltario.collage.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.teltario.collage.R;
import com.teltario.collage.draft.customview.CustomViewPager;
import com.teltario.collage.draft.mywork.MyWorkListFragment;
import com.teltario.collage.draft.recommand.RecommendDatabaseHelper;
import com.teltario.collage.draft.recommand.RecommendDatabaseObservable;
import com.teltario.collage.draft.recommand.RecommendListFragment;
import com.teltario.collage.draft.recommand.Template.Filter.OnePhotoFilterTemplate;
import com.teltario.collage.fx.FxPickerActivity;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.minimovie.MiniMoviePanel;
import com.teltario.collage.store.StickerStoreMainActivity;
import com.teltario.collage.template.TemplateMultiPickerActivity;
import com.teltario.collage.util.CheckCTAHelper;
import com.teltario.collage.util.CheckPermissionHelper;
import com.teltario.collage.util.DebugUtils;
import com.teltario.collage.util.Utils;
import com.teltario.collage.store.NoNetworkAlertActivity;
import com.facebook.CallbackManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;

/**
 * Acts as its own gesture listener so that flings can toggle the floating button, and as a
 * MenuHelper update listener so that onUpdateMenu receives menu item choices.
 */
public class CollageMainTabActivity extends AppCompatActivity
        implements GestureDetector.OnGestureListener, MenuHelper.UpdateListener {

    private static final String TAG = "CollageMainTabActivity";

    private TabLayout mTabLayout;
    private CollageMainFragment mCollageMainFragment;
    /**
     * Overflow popup shared by the menu key and the menu button; onPause dismisses it and sets it
     * to null, so the next use builds a new one against the current MenuHelper.
     */
    private ListPopupWindow mListPopupWindow = null;
    /**
     * The popup content width is measured once per activity instance and reused by both popup
     * paths; mHasContentWidth records that the measurement has been done.
     */
    private int mContentWidth;
    private boolean mHasContentWidth;
    private ActionBar mActionBar;
    private CallbackManager mCallbackManager;
    private MenuHelper mMenuHelper;
    private Toolbar mToolbar;
    private CustomViewPager mViewPager;
    private CollageMainPagerAdapter mPagerAdapter;
    private RecommendListFragment mReCommendListFragment;
    private MyWorkListFragment mMyWorkListFragment;
    private FloatingActionButton mFloatingButton;
    private GestureDetector mGestureScanner;
    /**
     * Page titles indexed by tab position 0 to 2; setTitleName fills them, and it must run before
     * initViewPager, which passes them to the adapter.
     */
    private String[] sTitleName;
    private MiniMoviePanel mMiniMovieContainer;
    private AppBarLayout mAppBarLayout;
    /**
     * Null until the floating button is clicked; onActivityResult and onRequestPermissionsResult
     * then continue the photo filter flow on this instance.
     */
    protected OnePhotoFilterTemplate mFilterTemplate;
    private Activity mActivity = this;

    /**
     * Number of fixed pages; it bounds tab positions in the tab listener and in updateTabIndex.
     */
    private final int mTabCount = 3;

    /**
     * Keeps pager, toolbar title, floating button, delete menu item and mini-movie panel in step
     * with the chosen tab, and schedules a page-view event two seconds later that unselecting the
     * tab cancels.
     */
    private class TabSelectedListener implements TabLayout.OnTabSelectedListener {
        /**
         * Holds the delayed analytics runnables; removeCallbacksAndMessages(null) in
         * onTabUnselected drops every pending one.
         */
        private Handler mHandler = new Handler();

        @Override
        public void onTabSelected(final TabLayout.Tab tab) {
            // Positions 0 to 2 use the stored titles; any other position falls back to the
            // adapter's title.
            if (tab.getPosition() < mTabCount) {
                final TabLayout.Tab temp = tab;
                //wait 2 seconds for record tab -----
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        Log.i(TAG, "on tab record");
                        if (temp.getPosition() == 0) {
                            // collage main page
                            AsusTracker.sendEvents(getApplicationContext(),
                                    "InstantPhoto",
                                    "Action_MainPage",
                                    "Label: SlideInto MainPage", null);
                            AsusTracker.sendView(getApplicationContext(), "CollageMainPage");
                        } else if (temp.getPosition() == 1) {
                            // collage moment page
                            AsusTracker.sendEvents(getApplicationContext(),
                                    "InstantPhoto",
                                    "Action_Moment",
                                    "Label: SlideInto Moment", null);
                            AsusTracker.sendView(getApplicationContext(), "CollageRecommendPage");
                        } else if (temp.getPosition() == 2) {
                            // collage my work page
                            AsusTracker.sendView(getApplicationContext(), "CollageMyWorkPage");
                        }
                    }
                }, 2000);

                mViewPager.setCurrentItem(tab.getPosition());
                mToolbar.setTitle(sTitleName[tab.getPosition()]);

                // The main page has no selection or delete actions, so both list fragments end any
                // action mode and the delete item and listener are removed.
                if (tab.getPosition() == 0) {
                    mFloatingButton.setVisibility(View.GONE);
                    mReCommendListFragment.finishActionMode();
                    mMyWorkListFragment.finishActionMode();
                    if (mMenuHelper != null) {
                        mMenuHelper.removeMenuItemInfo(R.string.delete_message);
                        MenuHelper.removeListener(CollageMainTabActivity.this);
                    }
                } else {
                    // Only the moments page (position 1) shows the floating button.
                    if (tab.getPosition() == 1) {
                        mFloatingButton.setVisibility(View.VISIBLE);
                    } else {
                        mFloatingButton.setVisibility(View.GONE);
                    }
                    if (mMenuHelper != null) {
                        // The delete item is inserted at index 0 of the menu, and registering
                        // makes onUpdateMenu fire when it is chosen.
                        mMenuHelper.addMenuItemInfo(0,
                                R.string.delete_message, false, 0);
                        MenuHelper.addListener(CollageMainTabActivity.this);
                    }
                }
                // The selected tab is fully opaque; onTabUnselected and initTab set the other tabs
                // to 0.8.
                tab.getCustomView().setAlpha(1);
            } else {
                mViewPager.setCurrentItem(tab.getPosition());
                mToolbar.setTitle(mPagerAdapter.getTabTitle(tab.getPosition()));
            }

            // The mini-movie panel is hidden on every page other than my work; on my work it is
            // shown only when items are selected, and otherwise its current state is left
            // unchanged.
            if (tab.getPosition() != 2) {
                mMiniMovieContainer.hide(true);
            } else if (mMyWorkListFragment != null && mMyWorkListFragment.isItemsSelected()) {
                mMiniMovieContainer.show(true);
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            tab.getCustomView().setAlpha(0.8f);
            mHandler.removeCallbacksAndMessages(null);
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    }

    /**
     * Returns this so the inner listener classes can get the activity without qualifying it.
     */
    private Activity getActivity() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Permission, cache migration and deep link handling run before the layout is set; none of
        // them touch views.
        checkPermission();
        checkCacheDir();
        listenDeepLink();
        Utils.clearBadge(this);
        // Records orientation and smallest width, which onConfigurationChanged compares to decide
        // on a recreate.
        getConfigurationSetting();

        setContentView(R.layout.ac_main_tab);

        // Titles must exist before the pager, the pager adapter before initTab calls
        // setupWithViewPager, the tabs before initFab reads the selected position, and the tabs
        // again before initPromotion selects one.
        setTitleName();
        initActionBar();
        initViewPager();
        initTab();
        initFab();
        initMiniMoviePanel();
        initPromotion();
        dumpAppInfo();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged");
        // The stored values are not updated here. recreate() runs onCreate again, and onCreate
        // refreshes them. A change of the smallest width or the orientation forces a recreate.
        if (mOldSmallestScreenWidthDp != newConfig.smallestScreenWidthDp || mOldOrientation != newConfig.orientation)
            this.recreate();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Resume work: the daily moment cleanup, the visible flag, a title for the current tab, a
        // new menu, any tab requested by a draft and the new-content dot.
        checkRoutineMomentClean();
        mActivityVisible = true;
        mToolbar.setTitle(mPagerAdapter.getTabTitle(mTabLayout.getSelectedTabPosition()));
        // initMenu builds a new MenuHelper on every resume, so menu state does not carry over from
        // a previous resume.
        initMenu();
        updateTabIndex();
        updateTabNewIcon();

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        mActivityVisible = false;
        // Dropping the popup here means the menu key builds a fresh popup bound to the MenuHelper
        // created in the next onResume.
        if (mListPopupWindow != null) {
            mListPopupWindow.dismiss();
            mListPopupWindow = null;
        }
        // initMenu registers this listener again on resume when the selected tab is not the main
        // page.
        MenuHelper.removeListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static CheckCTAHelper.mCTA_permission flag when the activity is destroyed.
        CheckCTAHelper.mCTA_permission = false;
        Log.d(TAG, "onDestroy");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // analyzeIntentUri reads getIntent(), so the new intent must be stored before the deep
        // link is handled again.
        setIntent(intent);
        listenDeepLink();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only the main page fragment receives focus changes; the cast holds because initViewPager
        // adds CollageMainFragment at position 0.
        switch (mTabLayout.getSelectedTabPosition()) {
            case 0:
                ((CollageMainFragment)mPagerAdapter.getFrag(mTabLayout.getSelectedTabPosition())).onWindowFocusChanged(hasFocus);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // When opened from a promotion or a draft, back sends the user to the home screen and
        // leaves this activity in place instead of finishing it.
        if (mFromPromotion || mFromDraft) {
            // Back Home.
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(homeIntent);
        } else {
            switch (mTabLayout.getSelectedTabPosition()) {
                case 0:
                    ((CollageMainFragment) mPagerAdapter.getFrag(mTabLayout.getSelectedTabPosition())).onBackPressed();
                    break;
                default:
                    break;
            }
            super.onBackPressed();
        }
    }

    /**
     * Request 101 comes back after a photo is taken for the filter template. The result code
     * RESULT_NETWORK_BACK is forwarded to the main page fragment whatever the request code.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 101:
                     try {
                         // The created file is scanned so the media store indexes it; on
                         // completion the newest DCIM image, ordered by DATE_TAKEN descending, is
                         // used rather than the scanned path.
                         MediaScannerConnection.scanFile(
                                 this,
                                 new String[]{mFilterTemplate.getCreateFile()},
                                 new String[]{"image/*"}, new MediaScannerConnection.OnScanCompletedListener() {
                                     public void onScanCompleted(String path, Uri uri) {
                                         String whereClause = " ( _data like '%DCIM%' )";
                                         Cursor mCursor = getContentResolver().query(
                                                 MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                                                 whereClause, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
                                         try {
                                             if ((mCursor != null)
                                                     && (mCursor.getCount() > 0)
                                                     && mCursor.moveToFirst()) {
                                                 String filePath = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                                                 // Checked again because the scan callback runs after
                                                 // the scan finishes, apart from the call that
                                                 // started it.
                                                 if (mFilterTemplate != null) {
                                                     mFilterTemplate.generateTemplate(new String[] {filePath});
                                                 }
                                             }
                                         } catch (Exception e) {
                                             e.printStackTrace();
                                         } finally {
                                             // The cursor is closed whether or not the query or
                                             // template generation threw.
                                             if (null != mCursor && !mCursor.isClosed()) {
                                                 mCursor.close();
                                             }
                                         }
                                     }
                                 });
                     } catch (Exception e) {
                         Log.d(TAG, "error take picture = " + e.getMessage());
                         Toast.makeText(this, R.string.take_picture_fail, Toast.LENGTH_SHORT).show();
                     }
                     break;
            }
            // The superclass is only called for RESULT_OK; other result codes skip it.
            super.onActivityResult(requestCode, resultCode, data);
        }
        // Checked separately from RESULT_OK, so the main page fragment gets the network-back
        // result for any request code.
        if (resultCode == NoNetworkAlertActivity.RESULT_NETWORK_BACK && mCollageMainFragment != null) {
            mCollageMainFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // Request 2 is storage: on Android M and later, when the permission is still
                // missing, no rationale is to be shown and a filter template is pending, the
                // separate permission screen is opened with the NeedStoragePermission extra.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Utils.hasReadExternalStoragePermission(mActivity) &&
                        !getActivity().shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE) &&
                        mFilterTemplate != null) {
                    Intent intent = new Intent();
                    intent.setClass(mActivity.getApplicationContext(), CheckPermissionActivity.class);
                    intent.putExtra("NeedStoragePermission", true);
                    startActivity(intent);
                } else if (CheckPermissionHelper.isGrantResultExist(grantResults)) {
                    SharedPreferences sharedPreferences = getSharedPreferences("SHARE_PREF", MODE_PRIVATE);
                    // On denial with a template pending, handling stops; without one, the prompt
                    // window for DIY or for grid, chosen by the ClickDIY flag, is marked not to be
                    // shown again.
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        if (mFilterTemplate != null) {
                            break;
                        }
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        if (sharedPreferences.getBoolean("ClickDIY", false)) {
                            editor.putBoolean("ShowDIYPermissionWindow", false).apply();
                        } else {
                            editor.putBoolean("ShowGridPermissionWindow", false).apply();
                        }
                    }
                    // Reached on grant, or on denial without a template: a pending template
                    // regenerates from its photos, otherwise every select listener is told with id
                    // 0.
                    if (mFilterTemplate != null) {
                        mFilterTemplate.generateTemplate(mFilterTemplate.getPhotos());
                    } else {
                        HashSet<UpdateSelectListener> listeners;
                        // The set is copied under its lock so listeners can add or remove
                        // themselves during the callback without changing the set being iterated.
                        synchronized (mUpdateListeners) {
                            listeners = (HashSet<UpdateSelectListener>) mUpdateListeners
                                    .clone();
                        }
                        for (UpdateSelectListener l : listeners) {
                            l.onUpdateSelect(0);
                        }
                    }
                }
            }
            break;
            case 3: {
                // Request 3 regenerates the pending template and request 5 takes its picture, each
                // only when the first result is PERMISSION_GRANTED.
                if (CheckPermissionHelper.isGrantResultExist(grantResults)
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mFilterTemplate.generateTemplate(mFilterTemplate.getPhotos());
                }
            }
            break;
            // Request 4 is consumed without any action and without reaching the superclass.
            case 4:
                break;
            case 5: {
                if (CheckPermissionHelper.isGrantResultExist(grantResults)
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mFilterTemplate.takePicture();
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {

        // Every touch reaches the gesture detector first; the event is only withheld from the
        // views when the detector reports it handled, and each callback of this listener returns
        // false.
        if (mGestureScanner != null) {
            if (mGestureScanner.onTouchEvent(e)) {
                return true;
            } else {
                return super.dispatchTouchEvent(e);
            }
        } else {
            return super.dispatchTouchEvent(e);
        }
    }

    /**
     * Runs while the first-time flag in SHARE_PREF reads true on Android M and later, and opens
     * the permission screen only when camera, read storage and write storage are all missing; for
     * example, with the camera already granted the list has 2 entries and nothing opens.
     */
    private void checkPermission() {
        SharedPreferences sharedPreferences = getSharedPreferences("SHARE_PREF", MODE_PRIVATE);
        boolean isFirstTimeCheckPermission = sharedPreferences.getBoolean("SHARE_PREF_CHECK_PERMISSION_FIRST", true);

        if (isFirstTimeCheckPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> permissions = new ArrayList<>();

            if (!Utils.hasCameraPermission(this)) {
                permissions.add(android.Manifest.permission.CAMERA);
            }
            if (!Utils.hasReadExternalStoragePermission(this)) {
                permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (!Utils.hasWriteExternalStoragePermission(this)) {
                permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (permissions.size() == 3) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), CheckPermissionActivity.class);
                intent.putStringArrayListExtra("permission_list", permissions);
                startActivity(intent);
            }
        }
    }

    /**
     * Moves the Magazine folder and index.json from the cache directory into the files directory
     * on a background thread; when the destination already exists the cache copy is deleted
     * instead of renamed.
     */
    private void checkCacheDir() {
        final File cacheDir = getCacheDir();
        if (cacheDir == null || !cacheDir.exists())
            return;

        String list[] = cacheDir.list();
        if (list == null || list.length == 0)
            return;

        for (String f : list) {
            // One match is enough, because the single task checks both names; the break stops a
            // second task from starting.
            if ("Magazine".equals(f) || "index.json".equals(f)) {
                AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        final String oldCDNFilePath = cacheDir.getAbsolutePath() + (File.separatorChar);
                        final String newCDNFilePath = getFilesDir().getAbsolutePath() + (File.separatorChar);

                        File oldCDNContentFolder = new File(oldCDNFilePath + "Magazine");
                        File newCDNContentFolder = new File(newCDNFilePath + "Magazine");

                        if (oldCDNContentFolder.exists()) {
                            if (!newCDNContentFolder.exists()) {
                                oldCDNContentFolder.renameTo(newCDNContentFolder);
                            } else {
                                oldCDNContentFolder.delete();
                            }
                        }

                        oldCDNContentFolder = new File(oldCDNFilePath + "index.json");
                        File newCDNIndexFileContentFolder = new File(newCDNFilePath + "index.json");

                        if (oldCDNContentFolder.exists()) {
                            if (!newCDNIndexFileContentFolder.exists()) {
                                oldCDNContentFolder.renameTo(newCDNIndexFileContentFolder);
                            } else {
                                oldCDNContentFolder.delete();
                            }
                        }
                        return null;
                    }
                };
                asyncTask.execute();
                break;
            }
        }
    }

    // Deep link: the scheme must match the app's scheme; the host selects the mode
    // (grid, magazines, photoeffect or stickershop), grid by default.
    private String analyzeIntentUri() {
        try {
            Intent intent = getIntent();
            if (intent != null && intent.getData() != null) {
                Uri uri = getIntent().getData();
                Log.d(TAG, "analyzeIntentUri(): intent = " + intent.toString() + ", uri = " + uri.toString());
                String scheme = uri.getScheme();
                if (scheme != null) {
                    // Returns null when there is no data URI, the scheme differs from the app's
                    // scheme or anything throws; hosts are tested with contains in order, so a
                    // host holding none of the four words yields grid.
                    if (scheme.equals(getResources().getString(R.string.scheme_name))) {
                        String deeplinktype = "grid";
                        String host = uri.getHost();
                        if (host != null) {
                            Log.d(TAG, "getHost() = " + host);
                            if (host.contains("grid")) {
                                deeplinktype = "grid";
                            } else if (host.contains("magazines")) {
                                deeplinktype = "magazines";
                            } else if (host.contains("photoeffect")) {
                                deeplinktype = "photoeffect";
                            } else if (host.contains("stickershop")) {
                                deeplinktype = "stickershop";
                            }
                        }
                        return deeplinktype;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Opens the sticker store with the fromhome extra under request code 14.
     */
    private void openStore() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), StickerStoreMainActivity.class);
        intent.putExtra("fromhome", true);
        startActivityForResult(intent, 14);
    }

    private void listenDeepLink() {
        String notificationUri = analyzeIntentUri();
        if (notificationUri != null) {
            if (notificationUri == "grid") {
                // The grid link opens the base photo picker under request code 100.
                Intent intent = Utils.getBasePickerIntent(this, 9);
                startActivityForResult(intent, 100);
            } else if (notificationUri == "magazines") {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), TemplateMultiPickerActivity.class);
                startActivity(intent);
            } else if (notificationUri == "photoeffect") {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), FxPickerActivity.class);
                intent.putExtra("EXTRA_FX", true);
                startActivity(intent);
            } else if ((notificationUri == "stickershop")) {
                // The store opens only when the network check succeeds.
                if (Utils.checkNetworkState(this, 1)) {
                    openStore();
                }
            }
        }
    }

    /**
     * Orientation and smallest width from the last onCreate, compared in onConfigurationChanged.
     */
    private int mOldOrientation;
    private int mOldSmallestScreenWidthDp;

    /**
     * Set by initPromotion from the launch intent; when either is true, back goes to the home
     * screen.
     */
    private boolean mFromPromotion = false;
    private boolean mFromDraft = false;
    private void getConfigurationSetting() {
        Configuration config = getResources().getConfiguration();
        mOldOrientation = config.orientation;
        mOldSmallestScreenWidthDp = config.smallestScreenWidthDp;
        // Also switches the window to fullscreen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void setTitleName() {
        sTitleName = new String[3];
        this.sTitleName[0] = this.getResources().getString(R.string.instant_menu);
        this.sTitleName[1] = this.getResources().getString(R.string.instant_menu_moment);
        this.sTitleName[2] = this.getResources().getString(R.string.instant_menu_mywork);
    }

    private void initActionBar() {
        mAppBarLayout = (AppBarLayout) findViewById(R.id.layoutMainAppBar);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mActionBar = getSupportActionBar();
        if (mActionBar != null && mToolbar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * The order of addFrag fixes the tab positions 0, 1 and 2 that the casts, position checks and
     * titles elsewhere rely on.
     */
    private void initViewPager() {
        mCollageMainFragment = new CollageMainFragment();
        mReCommendListFragment = new RecommendListFragment();
        mMyWorkListFragment = new MyWorkListFragment();

        mPagerAdapter = new CollageMainPagerAdapter(getSupportFragmentManager());

        mPagerAdapter.addFrag(mCollageMainFragment, sTitleName[0]);
        mPagerAdapter.addFrag(mReCommendListFragment, sTitleName[1]);
        mPagerAdapter.addFrag(mMyWorkListFragment, sTitleName[2]);

        mViewPager = (CustomViewPager) findViewById(R.id.viewPager);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
    }

    /**
     * The tab icon tint is read by parsing the drawable named actionbar_icon_tint as a color state
     * list; if parsing throws, colors stays null.
     */
    private void initTab() {
        //create tab icon
        int theIdOfTintDrawable = getResources().getIdentifier("actionbar_icon_tint", "drawable", getPackageName());
        Resources r = getResources();
        XmlPullParser parser = r.getXml(theIdOfTintDrawable);
        ColorStateList colors = null;
        try {
            colors = ColorStateList.createFromXml(r, parser); //convert 'drawable' to ColorStateList
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each tab gets its own view inflated from the same layout, which holds an icon and a dot.
        View main_page_icon = getLayoutInflater().inflate(R.layout.ac_temp_view, null);
        main_page_icon.findViewById(R.id.icon).setBackgroundResource(R.drawable.actionbar_icon_maintab);
        main_page_icon.findViewById(R.id.icon).setBackgroundTintList(colors);
        View recommend_page_icon = getLayoutInflater().inflate(R.layout.ac_temp_view, null);
        recommend_page_icon.findViewById(R.id.icon).setBackgroundResource(R.drawable.actionbar_icon_momenttab);
        recommend_page_icon.findViewById(R.id.icon).setBackgroundTintList(colors);
        View mywork_page_icon = getLayoutInflater().inflate(R.layout.ac_temp_view, null);
        mywork_page_icon.findViewById(R.id.icon).setBackgroundResource(R.drawable.actionbar_icon_myworktab);
        mywork_page_icon.findViewById(R.id.icon).setBackgroundTintList(colors);

        //create tab
        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // setupWithViewPager creates one tab per adapter page, so tabs 0 to 2 exist for the custom
        // views below.
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.getTabAt(0).setCustomView(main_page_icon);
        mTabLayout.getTabAt(1).setCustomView(recommend_page_icon);
        mTabLayout.getTabAt(2).setCustomView(mywork_page_icon);

        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            // The main tab never shows the dot; the moments tab dot is driven by updateTabNewIcon.
            if (tab != null && i == 0) {
                tab.getCustomView().findViewById(R.id.dot).setVisibility(View.GONE);
            }
        }

        // Initial look matches the tab listener: tab 0 selected and opaque, the other two at 0.8.
        mTabLayout.getTabAt(0).getCustomView().setSelected(true);
        mTabLayout.getTabAt(1).getCustomView().setAlpha(0.8f);
        mTabLayout.getTabAt(2).getCustomView().setAlpha(0.8f);
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        // Attached last, so the setup above does not trigger it.
        mTabLayout.setOnTabSelectedListener(new TabSelectedListener());
    }

    private void initFab() {
        // The activity itself is the gesture listener; onTouchEvent and dispatchTouchEvent both
        // feed this detector.
        mGestureScanner = new GestureDetector(this);
        mFloatingButton = (FloatingActionButton) findViewById(R.id.fab);
        FloatingButtonClickListener fabListener = new FloatingButtonClickListener();
        mFloatingButton.setOnClickListener(fabListener);

        // The button is shown only if the moments tab is already selected at this point.
        if (mTabLayout.getSelectedTabPosition() == 1) {
            mFloatingButton.setVisibility(View.VISIBLE);
        } else {
            mFloatingButton.setVisibility(View.GONE);
        }
    }

    private void initMiniMoviePanel() {
        mMiniMovieContainer = (MiniMoviePanel) findViewById(R.id.minimovie_container);
        mMiniMovieContainer.setOnClickListener(new LaunchMiniMovieClickListener());
        // The panel starts hidden; the tab listener shows it only on the my work page.
        mMiniMovieContainer.hide(false);
    }

    public MiniMoviePanel getMiniMoviePanel() {
        return mMiniMovieContainer;
    }

    /**
     * Creates a fresh callback manager and MenuHelper; on any tab but the main page the delete
     * item is added and this activity registers for menu updates before the items are built.
     */
    private void initMenu() {
        mCallbackManager = CallbackManager.Factory.create();
        this.mMenuHelper = new MenuHelper(this, mCallbackManager);

        if (mTabLayout.getSelectedTabPosition() != 0) {
            this.mMenuHelper.addMenuItemInfo(R.string.delete_message, false, 0);
            MenuHelper.addListener(this);
        }
        this.mMenuHelper.initMenuItem();

        ImageButton menu = (ImageButton) findViewById(R.id.instnat_items_menu);
        menu.setOnClickListener(new MenuClickListener());
        // The MenuHelper value selects whether and which new-content badge appears on the menu
        // button.
        showNewIcon(mMenuHelper.isShowMenuNew());
    }

    /**
     * 0 hides the badge while keeping its space, 1 shows one drawable and any other value shows
     * the new-content drawable.
     */
    private void showNewIcon(int isShow) {
        ImageView menuNew = (ImageView) findViewById(R.id.instnat_items_menu_new);
        if (isShow == 0)
            menuNew.setVisibility(View.INVISIBLE);
        else {
            if (isShow == 1) {
                menuNew.setImageDrawable(getResources().getDrawable(R.drawable
                        .overflow_ic_overflow_ic_os));
            } else {
                menuNew.setImageDrawable(getResources().getDrawable(R.drawable
                        .overflow_ic_overflow_ic_newcontent));
            }
            menuNew.setVisibility(View.VISIBLE);
        }
    }

    //init Promotion Variable
    private void initPromotion() {
        // The three extras are checked in order and only the first one present is acted on.
        Intent intent = getIntent();
        if (intent.hasExtra("PhotoCollagePromotion")) {
            AsusTracker.sendEvents(this, "Promotion",
                    "Action Open from promotion",
                    "Promotion: Open NewContent Promotion", null);
        } else if (intent.hasExtra("BackFromPhotoCollagePromotion")) {
            mFromPromotion = intent.getBooleanExtra("BackFromPhotoCollagePromotion", false);
        } else if (intent.hasExtra("BackFromPhotoCollageDraft")) {
            mFromDraft = intent.getBooleanExtra("BackFromPhotoCollageDraft", false);
            if (intent.hasExtra("INTENT_FROM_DRAFT_PAGE")) {
                // A draft can ask for a page by index; updateTabIndex in onResume selects it again
                // after a range check and then removes the extra.
                TabLayout.Tab tab = mTabLayout.getTabAt(intent.getIntExtra("INTENT_FROM_DRAFT_PAGE", -1));
                tab.select();
            }
        }
    }

    // Update the shown page when resume activity.
    private void updateTabIndex() {
        // Only indexes 0 to 2 are used; removing the extra keeps later resumes from jumping back
        // to that page.
        if (getIntent().hasExtra("INTENT_FROM_DRAFT_PAGE")) {
            int index = getIntent().getIntExtra("INTENT_FROM_DRAFT_PAGE", -1);
            if ((index >= 0) && (index <= mTabCount - 1)) {
                TabLayout.Tab tab = mTabLayout.getTabAt(getIntent().getIntExtra("INTENT_FROM_DRAFT_PAGE", -1));
                tab.select();
                getIntent().removeExtra("INTENT_FROM_DRAFT_PAGE");
            }
        }
    }

    public void updateTabNewIcon() {
        RecommendDatabaseHelper dbHelper =
                RecommendDatabaseHelper.getInstance(getApplicationContext());
        String[] columns = dbHelper.getColumn();
        // Counts rows whose eighth listed column equals 1; any such row turns on the dot of the
        // moments tab.
        String whereClause = columns[7] + " = 1 ";
        Cursor cursor = dbHelper.query(null, whereClause, null, null);

        if ((cursor != null) && !cursor.isClosed()) {
            try {
                TabLayout.Tab tab = mTabLayout.getTabAt(1);
                if (cursor.getCount() > 0) {
                    if (tab != null) {
                        tab.getCustomView().findViewById(R.id.dot).setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tab != null) {
                        tab.getCustomView().findViewById(R.id.dot).setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The cursor is closed even if updating the tab view throws.
                cursor.close();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e){
        // Touches that reach the activity itself also go to the detector created in initFab.
        return mGestureScanner.onTouchEvent(e);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key builds the popup only when none exists, anchors it to the menu button,
        // raises it by the toolbar height and then shows it; returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (mListPopupWindow == null) {
                View imgMenuView = findViewById(R.id.instnat_items_menu);
                mListPopupWindow = new ListPopupWindow(this);
                mListPopupWindow.setAdapter(mMenuHelper.getAdapter());
                mMenuHelper.setListMenu(mListPopupWindow);
                mListPopupWindow.setAnchorView(imgMenuView);
                mListPopupWindow.setVerticalOffset(-mToolbar.getHeight());
                mListPopupWindow.setModal(true);
                if (!mHasContentWidth) {
                    // Width is measured only on the first popup; later popups reuse it even though
                    // the adapter belongs to a newer MenuHelper.
                    mContentWidth = Utils.measureContentWidth(this, mMenuHelper.getAdapter());
                    mHasContentWidth = true;
                }
                mListPopupWindow.setContentWidth(mContentWidth);
                mListPopupWindow.setOnItemClickListener(mMenuHelper.getMenuItemClickLister());

            }
            mListPopupWindow.show();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Ensures the home-button event is sent at most once per activity instance.
     */
    private boolean mHasSeenHomeBtnBefore = false;
    /**
     * Set true in onResume and false in onPause.
     */
    private boolean mActivityVisible = false;
    /**
     * Set by updateIconAlpha; while true, flings leave the floating button and the home-button
     * event alone.
     */
    private boolean mMultiMode = false;
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // On the moments page a fling of more than 20 pixels upward hides the button and downward
        // shows it; for example, a start y of 500 and an end y of 450 gives 50 and hides it.
        if ( mTabLayout.getSelectedTabPosition() == 1 && !mMultiMode) {
            if (e1.getY() - e2.getY() > 20) {
                mFloatingButton.setVisibility(View.GONE);
            }
            if (e2.getY() - e1.getY() > 20) {
                mFloatingButton.setVisibility(View.VISIBLE);
            }
        }

        // An upward fling on the main page sends the home-button event, at most once per instance.
        if( mTabLayout.getSelectedTabPosition() == 0 && !mMultiMode ) {
            if( e1.getY() - e2.getY() > 20 ) {
                if(!mHasSeenHomeBtnBefore) {
                    mHasSeenHomeBtnBefore = true;

                    AsusTracker.sendEvents(mActivity, "InstantPhoto",
                            "Action_MainPage",
                            "Label: Seen homeButton in Main_Page", null);
                }
            }
        }
        // Returning false lets the fling continue to the views under it.
        return false;
    }
    private class FloatingButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Log.d(TAG, "FloatingButtonClickListener");

            AsusTracker.sendEvents(getApplicationContext(), "InstantPhoto",
                    "Action_Moment",
                    "Label: Click floatingButton", null);

            // Each click replaces any earlier template, so later permission and activity results
            // act on the newest one.
            mFilterTemplate = new OnePhotoFilterTemplate(CollageMainTabActivity.this, null);
            mFilterTemplate.setIsFirstTimeGenerate(true);
            mFilterTemplate.generateTemplate(mFilterTemplate.getPhotos());
        }
    }

    /**
     * Builds a new popup on every click, anchored to the button and offset so it lines up with the
     * button's right edge and rises to the button's bottom.
     */
    private class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mListPopupWindow = new ListPopupWindow(getActivity());
            mListPopupWindow.setAdapter(mMenuHelper.getAdapter());
            mMenuHelper.setListMenu(mListPopupWindow);
            mListPopupWindow.setAnchorView(v);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int[] coordinate = new int[2];
            v.getLocationInWindow(coordinate);
            // Space from the button's right edge to the screen's right edge; with a 1080-pixel
            // screen, a button at x 960 and a width of 120, this gives 0.
            int right = metrics.widthPixels - (coordinate[0] + v.getWidth());
            int verticalOffset = coordinate[1] + v.getHeight();
            mListPopupWindow.setHorizontalOffset(right);
            mListPopupWindow.setVerticalOffset(-verticalOffset);
            mListPopupWindow.setModal(true);
            if (!mHasContentWidth) {
                mContentWidth = Utils.measureContentWidth(getActivity(), mMenuHelper.getAdapter());
                mHasContentWidth = true;
            }
            mListPopupWindow.setContentWidth(mContentWidth);
            mListPopupWindow.setOnItemClickListener(mMenuHelper.getMenuItemClickLister());
            mListPopupWindow.show();
        }
    }

    private class LaunchMiniMovieClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The my work fragment performs the launch; the panel only forwards the click.
            if (mMyWorkListFragment != null) {
                mMyWorkListFragment.launchMiniMovie();
            }
        }
    }

    @Override
    public void onUpdateMenu(int id) {
        // Acts only for the delete item on the moments page or the my work page; since && binds
        // before ||, each page is paired with its own fragment check.
        if (id == R.string.delete_message) {
            if (mTabLayout.getSelectedTabPosition() == 1 && mReCommendListFragment != null ||
                    mTabLayout.getSelectedTabPosition() == 2 && mMyWorkListFragment != null) {
                // The popup is closed first so it does not stay over the selection UI.
                if (mListPopupWindow != null && mListPopupWindow.isShowing()) {
                    mListPopupWindow.dismiss();
                    mListPopupWindow = null;
                }
                HashSet<UpdateSelectListener> listeners;
                synchronized (mUpdateListeners) {
                    listeners = (HashSet<UpdateSelectListener>) mUpdateListeners
                            .clone();
                }
                for (UpdateSelectListener l : listeners) {
                    // Listeners receive the current tab position so each can tell whether the
                    // delete applies to it.
                    l.onUpdateSelect(mTabLayout.getSelectedTabPosition());
                }
            }
        }
    }

    /**
     * id is the tab staying active and bList tells whether multi-select mode starts; the other
     * tabs are dimmed to 0.3 and their touches consumed on entry, and restored to 0.8 with touches
     * passed on exit.
     */
    public void updateIconAlpha(int id, final boolean bList) {
        mMultiMode = bList;
        for (int i = 0; i <= 2; i++) {
            if (i != id) {
                if (bList) {
                    mTabLayout.getTabAt(i).getCustomView().setAlpha(0.3f);
                } else {
                    mTabLayout.getTabAt(i).getCustomView().setAlpha(0.8f);
                }
            }
        }

        // The first child of the TabLayout is cast to the LinearLayout holding the tab views, so
        // touch listeners can be set on each one.
        LinearLayout ll = (LinearLayout) mTabLayout.getChildAt(0);
        for (int i = 0; i < ll.getChildCount(); i++) {
            if (i != id) {
                ll.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Returns the captured flag, so a touch is swallowed while the mode is on
                        // and passed on once the listener is replaced with bList false.
                        return bList;
                    }
                });
            }
        }

        // For the main page, paging and the floating button are left as they are.
        if (id != 0) {
            if (bList) {
                mViewPager.setPagingEnabled(false);
                mFloatingButton.setVisibility(View.INVISIBLE);
            } else {
                mViewPager.setPagingEnabled(true);
                // On exit the button returns only on the moments page; on my work it stays
                // invisible.
                if (id == 1) {
                    mFloatingButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    /**
     * Static and shared by every instance, guarded by its own lock; as a HashSet it ignores a
     * listener added twice.
     */
    private final static HashSet<UpdateSelectListener> mUpdateListeners = new HashSet<UpdateSelectListener>();

    public interface UpdateSelectListener {
        void onUpdateSelect(int id);
    }

    public static void addListener(UpdateSelectListener l) {
        synchronized (mUpdateListeners) {
            mUpdateListeners.add(l);
        }
    }

    public static void removeListener(UpdateSelectListener l) {
        synchronized (mUpdateListeners) {
            mUpdateListeners.remove(l);
        }
    }

    // Daily routine cleaning of old moments
    private final static String KEY_ROUTINE_CLEANING = "instant_key_routine_cleaning";
    /**
     * Static, so the flag survives across instances; it is reloaded only on the first visit of
     * each day.
     */
    private static boolean isEnableInstantRoutineClean = false;
    /**
     * On the first visit of a day, reads the cleanup flag, asks the moment store to delete moments
     * past their time with that flag, ends any moments action mode and refreshes the dot.
     */
    private void checkRoutineMomentClean(){
        boolean isDailyFirstTimeVisit = checkDailyFirstTimeVisit();
        if(isDailyFirstTimeVisit){
            SharedPreferences sharedPrf =
                    getSharedPreferences("inspire_asus", MODE_PRIVATE);
            isEnableInstantRoutineClean = sharedPrf.getBoolean(KEY_ROUTINE_CLEANING, false);
            if(DebugUtils.isBETAApplication(this)) {
                Log.d(TAG, "isEnableInstantRoutineClean = " + isEnableInstantRoutineClean);
            }

            RecommendDatabaseObservable.getInstance(getApplicationContext())
                    .deleteOverTimeMoments(CollageMainTabActivity.this, isEnableInstantRoutineClean);

            mReCommendListFragment.finishActionMode();
            updateTabNewIcon();
        }
    }


    /**
     * Compares today's yyyyMMdd string with the stored one; when they differ, today is written
     * with a synchronous commit and true is returned, so a second call on the same day returns
     * false.
     */
    private boolean checkDailyFirstTimeVisit(){
        SharedPreferences mPrefs = getSharedPreferences("visit_timestanp", MODE_PRIVATE);
        SharedPreferences.Editor editor;

        boolean isFirstVisitToday = false;

        String lastVisitTime = mPrefs.getString("lastVisitTime", "20000101");
        String currentTime = new SimpleDateFormat("yyyyMMdd").format(new Date());

        if(DebugUtils.isBETAApplication(this)) {
            Log.d(TAG, "lastVisitTime = " + lastVisitTime);
            Log.d(TAG, "currentTime = " + currentTime);
        }

        editor = mPrefs.edit();

        if(!lastVisitTime.equals(currentTime)){
            editor.putString("lastVisitTime", currentTime);
            editor.commit();
            isFirstVisitToday = true;
        }
        return isFirstVisitToday;

    }

    /**
     * Logs the version name, density and smallest screen width; a missing package info only prints
     * the stack trace.
     */
    private void dumpAppInfo(){
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            Log.d(TAG, "PhotoCollage: " + pInfo.versionName +
                    ", DPI: " + getResources().getConfiguration().densityDpi
                            + ", SmallWidth: " + getResources().getConfiguration().smallestScreenWidthDp
            );
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

}
