/*
 * Hosts the photo-effect picker screen: a fullscreen window, a toolbar with back navigation and a
 * ViewPager of effect tabs. On creation it requests the "Magazine" content list from a
 * ContentVendor, and this activity receives the results through its OnVendorCallback methods.
 * Across state saving, the photo path goes into the Bundle, while the magazine list is handed to
 * the MagazineContainer singleton and read back in onCreate. The activity recreates itself when
 * orientation or smallest screen width differs from the values recorded at creation. A permission
 * result with request code 2 may store a preference and then starts a picker for result.
 */
package com.teltario.collage.fx;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.teltario.collage.R;
import com.teltario.collage.cv.ContentVendorHelper;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.template.MagazineContainer;
import com.teltario.collage.util.CheckPermissionHelper;
import com.teltario.collage.util.Utils;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.parse.model.ContentDataBanner;
import com.teltario.lib.cv.parse.model.ContentDataItem;

import java.util.ArrayList;

public class FxPickerActivity extends AppCompatActivity implements
        ContentVendor.OnVendorCallback {
    private static final String TAG = FxPickerActivity.class.getSimpleName();

    private FxPickerPagerAdapter mFxPickerPagerAdapter;
    private ViewPager mFxViewPager;
    private TabLayout mFxTab;

    private int mOldOrientation;
    private int mOldSmallestScreenWidthDp;
    private String mPhotoPathBeforeFX;
    private String mSelectedTemplateFX;

    private ArrayList<ContentDataItem> mDownloadMagazines;
    private ContentVendor mContentVendor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        // Records the orientation and smallest width that onConfigurationChanged compares against,
        // and sets the fullscreen window flag.
        getConfigurationSetting();

        setContentView(R.layout.activity_fx_picker);

        initActionBar();

        // On restore, the magazine list comes from MagazineContainer, which onSaveInstanceState
        // filled, filtered with getAllCdnMagazinesByImageCount(1). Because the list is then
        // non-null, onUpdateContentList keeps it instead of replacing it.
        if (savedInstanceState != null) {
            mPhotoPathBeforeFX = savedInstanceState.getString("EXTRA_PHOTO_BEFORE_FX");
            mDownloadMagazines = MagazineContainer.getInstance().getAllCdnMagazinesByImageCount(1);
        }

        initPagerView();
        // Runs after the pager is set up; the list arrives later through onUpdateContentList or
        // onErrorOfList.
        getMagazineList();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The tracked view name is the local class name with "_FX" appended.
        AsusTracker.sendView(getApplicationContext(), getLocalClassName() + "_FX");

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d(TAG, "onConfigurationChanged");

        // Recreates when the smallest width or the orientation changes from the recorded value.
        if (mOldSmallestScreenWidthDp != newConfig.smallestScreenWidthDp
                || mOldOrientation != newConfig.orientation) {
            recreate();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("EXTRA_PHOTO_BEFORE_FX", mPhotoPathBeforeFX);

        // The magazine list is kept in the singleton rather than in the Bundle, and onCreate reads
        // it back from there.
        MagazineContainer.getInstance().setAllCdnMagazines(mDownloadMagazines);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Reports every item as handled, including ids other than home.
        return true;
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

        ActionBar actionBar = getSupportActionBar();
        // Both the toolbar and the support action bar are checked, so a layout without the toolbar
        // id skips the icon and title setup.
        if (actionBar != null && toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.asus_header_back_indicator);
            actionBar.setTitle(getResources().getText(R.string.string_photo_effect));
        }
    }

    private void initPagerView() {
        mFxViewPager = (ViewPager) findViewById(R.id.pager);
        mFxPickerPagerAdapter = new FxPickerPagerAdapter(getSupportFragmentManager(), this);
        mFxViewPager.setAdapter(mFxPickerPagerAdapter);

        mFxTab = (TabLayout) findViewById(R.id.fx_pager_tabs);

        // Uses the same check as FxPickerPagerAdapter, which gives two pages only in that case, so
        // tabs appear only when there is more than one page.
        if (Utils.isSdkOverMAndHugeMemorySize(this)) {
            mFxTab.setupWithViewPager(mFxViewPager);
        } else {
            mFxTab.setVisibility(View.GONE);
        }
    }

    private void getMagazineList() {
        mContentVendor = ContentVendorHelper.getInstance(this, null);
        // The third argument passes the result of Utils.checkCTAPermission to the vendor request.
        mContentVendor.getList("Magazine", this, Utils.checkCTAPermission(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //======================================================================

    @Override
    public void onUpdateIndexFinish() {
    }

    @Override
    public void onUpdateContentList(Bundle result) {
        // passedNewArrival is called only while the vendor exists and has not been deinited.
        if (mContentVendor != null && !mContentVendor.isDeinited()) {
            mContentVendor.passedNewArrival("Magazine");
        }

        // Only the first received list is stored; later callbacks and a list restored in onCreate
        // are left as they are.
        if (mDownloadMagazines == null) {
            // For the first time to get mDownloadMagazines
            mDownloadMagazines = result.getParcelableArrayList("KEY_ITEMS_DATA");
        }

        Log.d(TAG, "onUpdateContentList() done, get items: "
                + (mDownloadMagazines != null));
    }

    @Override
    public void onUpdateThumbnail(ContentDataItem item) {
    }

    @Override
    public void onUpdatePreview(ContentDataItem item) {
    }

    @Override
    public void onUpdateBanner(ContentDataBanner banner) {
    }

    @Override
    public void onUpdateSample(ContentDataItem item, int sampleIndex) {
    }

    @Override
    public void onErrorOfList(Bundle result) {
    }

    @Override
    public void onErrorOfThumbnail(ContentDataItem item, Bundle result) {
    }

    @Override
    public void onErrorOfPreview(ContentDataItem item, Bundle result) {
    }

    @Override
    public void onErrorOfBanner(ContentDataBanner banner, Bundle result) {
    }

    @Override
    public void onErrorOfSample(ContentDataItem item, Bundle result, int sampleIndex) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The event is sent for every permission result, before the request code is checked.
        AsusTracker.sendEvents(getApplicationContext(), "Photo Effect Select",
                "Action Choose", "Effect = " + mSelectedTemplateFX, null);

        // Only request code 2 is handled; other codes send the event and do nothing else.
        switch (requestCode) {
            case 2:
                // If a first result exists and was not granted, "ShowFxPermissionWindow" is set to
                // false. The picker with request code 100 is started whether or not the permission
                // was granted.
                if (CheckPermissionHelper.isGrantResultExist(grantResults)) {
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        SharedPreferences sp = getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE);
                        sp.edit().putBoolean("ShowFxPermissionWindow", false).apply();
                    }
                }

                Intent intent = Utils.getBasePickerIntent(this, 1);
                startActivityForResult(intent, 100);
                break;
        }
    }


}
