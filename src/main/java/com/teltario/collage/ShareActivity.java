/*
 * Shows a finished collage image at the top of the screen with a grid of up to six share targets
 * below it, and handles the action-bar menu. onCreate reads the image path, ratio label and
 * gallery flag from the launching intent or from saved state, then builds the grid entries with
 * prepareShareAppItems. resizeLayout then decodes the bitmap, sizes the preview and the app panel
 * from the screen height, and sets mAppItemBaseHeight, which the adapter's getView uses to size
 * each cell. Grid taps and the share-record menu item send ACTION_SEND with a file Uri to one
 * explicit component. Region checks (isCNSku, isCTA, isOpenCountry) choose the package list, the
 * visible menu items and the feedback path.
 */
package com.teltario.collage;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import com.teltario.collage.GoogleAnalytics.AsusTracker;
import com.teltario.collage.share.AppShareDialog;
import com.teltario.collage.share.ShareHistory;
import com.teltario.collage.ui.EncourageUsDialog;
import com.teltario.collage.util.GeoInfo;
import com.teltario.collage.util.Utils;
import com.teltario.mediapicker.DetailActivity;
import com.teltario.mediapicker.Tool;
import com.uservoice.uservoicesdk.UserVoice;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Share screen activity; it recreates itself on configuration changes only when orientation or
 * smallest width actually differ.
 */
public class ShareActivity extends Activity{

    /**
     * The intent extra keys are reused as the Bundle keys in onSaveInstanceState, so onCreate can
     * read either source the same way.
     */
    public static final String INTENT_EXTRA_IMAGE_PATH = "INTENT_EXTRA_IMAGE_PATH";
    public static final String INTENT_EXTRA_IMAGE_RATIO = "INTENT_EXTRA_IMAGE_RATIO";
    /**
     * Boolean extra: when true, action_finish returns RESULT_OK and goes back instead of opening
     * CollageMainActivity.
     */
    public static final String INTENT_EXTRA_IMAGE_FROM  = "INTENT_EXTRA_IMAGE_FROM";
    public static final String INTENT_EXTRA_IMAGE_MIMETYPE = "INTENT_EXTRA_IMAGE_MIMETYPE";
    /***********com.teltario.zencircle***********/
    final String ZENCIRCLE="com.teltario.zencircle";
    /**
     * Metadata key in the ZENCIRCLE package's manifest; its int value is the id of a string-array
     * resource in that package holding allowed ISO3 country codes.
     */
    final String ZENCIRCLE_ALLOW_COUNTRY="com.teltario.zencircle.allow_country";
    private final String COLLAGE_APP_ID	= "YOUR_COLLAGE_APP_ID";
    /**
     * Must be set before any share or menu action, since each of them builds new File(mImagePath),
     * which throws on null.
     */
    private String mImagePath;
    /**
     * Both values are captured in onCreate and compared in onConfigurationChanged.
     */
    private int mOldOrientation;
    private int mOldSmallestScreenWidthDp;
    private ShareHistory mShareHistory;
    private static final String TAG = ShareActivity.class.getSimpleName();
    private AlertDialog mCTADialog;
    /**
     * Preferences file for the feedback consent dialog: the checkbox key records "don't ask
     * again", the permission key records the last stored answer.
     */
    private static final String SHAR_CTA = "CTA-shareprefs";
    private static final String SHAR_CTA_CHECKBOX = "CTA-CheckBox";
    private static final String SHAR_CTA_PERMISSION = "CTA-Permission";
    /**
     * IMAGE and TEXT are bound to views by the SimpleAdapter; PKG_NAME and INFO_NAME build the
     * explicit ComponentName when a cell is tapped.
     */
    private final String MAP_KEY_IMAGE = "IMAGE";
    private final String MAP_KEY_TEXT = "TEXT";
    private final String MAP_KEY_PKG_NAME ="PKG_NAME";
    private final String MAP_KEY_INFO_NAME ="INFO_NAME";

    private final String MIME_IMAGE_TYPE = "image/*";
    /**
     * Selects the thumbnail sizing branch in resizeLayout, which may turn collage_1_1 into
     * collage_3_4 or collage_4_3 based on the decoded bitmap's shape.
     */
    private String mRatio = "collage_1_1";
    private boolean mFromGallery = false;
    /**
     * Size of the slot arrays in prepareShareAppItems; getIconPosition returns indexes below this,
     * and the CN list fills only slots 0 to 2.
     */
    private final int SHARE_APP_COUNT = 6;
    /**
     * Stays 0 until resizeLayout decodes the bitmap; while 0, getView leaves cells at their layout
     * sizes.
     */
    private int mAppItemBaseHeight = 0;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // mOldOrientation is captured only in onCreate; the activity recreates when the smallest
        // width or the orientation differs from the values captured there.
        if ((mOldSmallestScreenWidthDp != newConfig.smallestScreenWidthDp)||(mOldOrientation != newConfig.orientation)){
            recreate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured before any layout work so onConfigurationChanged has a baseline to compare
        // against.
        Configuration configuration = getResources().getConfiguration();
        mOldOrientation = configuration.orientation;
        mOldSmallestScreenWidthDp = configuration.smallestScreenWidthDp;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.share_activity);
        ActionBar actionbar = getActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setTitle(R.string.share_to);
        // A null Bundle means a fresh launch, so values come from the intent; otherwise they come
        // from the state saved in onSaveInstanceState.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            mImagePath = intent.getStringExtra(INTENT_EXTRA_IMAGE_PATH);
            mRatio = intent.getStringExtra(INTENT_EXTRA_IMAGE_RATIO);
            mFromGallery = intent.getBooleanExtra(INTENT_EXTRA_IMAGE_FROM, false);
        } else {
            mImagePath = savedInstanceState.getString(INTENT_EXTRA_IMAGE_PATH);
            mRatio = savedInstanceState.getString(INTENT_EXTRA_IMAGE_RATIO);
            mFromGallery = savedInstanceState.getBoolean(INTENT_EXTRA_IMAGE_FROM, false);
        }

        List<Map<String, Object>> items = prepareShareAppItems();
        GridView gridview = (GridView) findViewById(R.id.shareto_gridview);
        // Maps IMAGE to app_icon and TEXT to app_name in each share_app_item cell.
        SimpleAdapter shareAppAdapter = new SimpleAdapter(this, items,
                R.layout.share_app_item,
                new String[] { MAP_KEY_IMAGE, MAP_KEY_TEXT },
                new int[] { R.id.app_icon, R.id.app_name }) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View itemView = super.getView(position, convertView, parent);
                // resizeLayout runs later in onCreate but before the grid lays out, so cells
                // normally see the base height already set.
                if (mAppItemBaseHeight > 0) {
                    resizeAppItem(itemView);
                }
                return itemView;
            }
        };
        gridview.setAdapter(shareAppAdapter);
        // The binder is needed because SimpleAdapter's default ImageView binding does not accept a
        // Drawable; returning false leaves other views, such as the name text, to the default
        // binding.
        shareAppAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                if ((view instanceof ImageView) && (data instanceof Drawable)) {
                    ImageView iv = (ImageView) view;
                    iv.setImageDrawable((Drawable) data);
                    return true;
                } else
                    return false;
            }
        });
        gridview.setOnItemClickListener(itemClickListener);

        // Tapping the preview opens DetailActivity with the same path as thumbnail and source;
        // display metrics are passed to Tool first.
        ImageView thumbnail = (ImageView) findViewById(R.id.share_imageview);
        thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                Tool.setDisplayMetrics(dm);
                intent.setClass(ShareActivity.this, DetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("THUMBNAIL_DATA", mImagePath);
                bundle.putString("SOURCE_DATA", mImagePath);
                bundle.putBoolean("IS_IN_CANDIDATE", false);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        // Must run after mImagePath and mRatio are set above, because it decodes that file and
        // branches on the ratio.
        resizeLayout();

        // Used only by the action_share_record menu handler.
        mShareHistory = new ShareHistory(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports a screen view on every start, keyed by the activity's local class name.
        AsusTracker.sendView(getApplicationContext(), getLocalClassName());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            @SuppressWarnings("unchecked")
            Map<String, Object> appMap = (Map<String, Object>) adapterView.getAdapter().getItem(position);
            appMap.get(MAP_KEY_TEXT).toString();
            // Both names come from the map built in prepareShareAppItems for the tapped slot.
            String pkgName = appMap.get(MAP_KEY_PKG_NAME).toString();
            String infoName = appMap.get(MAP_KEY_INFO_NAME).toString();

            Intent intent = new Intent();
            // An explicit component sends the image straight to that activity with no chooser.
            ComponentName component = new ComponentName(pkgName, infoName);

            File imageFileToShare = new File(mImagePath);
            Uri uri = Uri.fromFile(imageFileToShare);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType(MIME_IMAGE_TYPE);
            intent.setAction(Intent.ACTION_SEND);
            intent.setComponent(component);
            startActivity(intent);
        }
    };

    private List<Map<String, Object>> prepareShareAppItems() {
        PackageManager packageManager = getPackageManager();

        List<ResolveInfo> infos = packageManager.queryIntentActivities(
                new Intent(Intent.ACTION_SEND).setType(MIME_IMAGE_TYPE), 0);

        Drawable[] appIcon = new Drawable[SHARE_APP_COUNT];
        String[] appName = new String[SHARE_APP_COUNT];
        String[] pkgName = new String[SHARE_APP_COUNT];
        String[] infoName = new String[SHARE_APP_COUNT];
        // Get the package name and icon
        for (ResolveInfo info : infos) {
            int pos = getIconPosition(info.activityInfo.packageName);
            // The one activity named in isGooglePlusPhotos is skipped even when its package is in
            // the list.
            if (pos != -1 && !isGooglePlusPhotos(info.activityInfo.name)) {
                // Outside CN SKUs and CTA builds, slot 0 is com.teltario.zencircle and is kept
                // only when its own allowed-country list decides so (isOpenCountry()).
                if(pos == 0 && !isCNSku() && !isCTA() && !isOpenCountry())
                    continue;
                Drawable icon = info.loadIcon(packageManager);
                String label = info.loadLabel(packageManager).toString();
                appIcon[pos] = icon;
                appName[pos] = label;
                pkgName[pos] = info.activityInfo.packageName;
                infoName[pos] = info.activityInfo.name;
            }
        }

        // Compacts the slot arrays into adapter rows, preserving slot order and skipping slots
        // that no activity filled.
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        for (int i=0; i<SHARE_APP_COUNT; ++i) {
            if(appIcon[i]!=null && appName[i]!=null) {
                Map<String, Object> item = new HashMap<String, Object>();
                item.put(MAP_KEY_IMAGE, appIcon[i]);
                item.put(MAP_KEY_TEXT, appName[i]);
                item.put(MAP_KEY_PKG_NAME, pkgName[i]);
                item.put(MAP_KEY_INFO_NAME, infoName[i]);
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Exact, case-sensitive match on a single activity class name.
     */
    private boolean isGooglePlusPhotos(String name) {
        if (name.equals("com.google.android.apps.photos.phone.SendContentActivityAlias")) {
            return true;
        }
        return false;
    }

    /**
     * Splits the screen below the action bar into a preview area of 58% and an app panel of 42%.
     * For example, a real height of 1920 with a 168-pixel action bar leaves 1752, giving a
     * 1016-pixel preview and a 736-pixel panel.
     */
    private void resizeLayout() {
        //    compute size
        DisplayMetrics dm = new DisplayMetrics();
        // Real metrics include system decoration areas, and the window is fullscreen, so the full
        // physical size is the base.
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        int layout_width = dm.widthPixels;
        int layout_height = dm.heightPixels;

        TypedValue tv = new TypedValue();
        // If the theme has no actionBarSize, the full screen height is used.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
            layout_height -= actionBarHeight;
        }
        //    resize layout
        LinearLayout share_image_layout = (LinearLayout) findViewById(R.id.share_image_layout);
        LinearLayout.LayoutParams shareParams = (LinearLayout.LayoutParams) share_image_layout.getLayoutParams();
        shareParams.height = Math.round(layout_height*0.58f);
        share_image_layout.setLayoutParams(shareParams);
        LinearLayout share_image_content = (LinearLayout) findViewById(R.id.share_image_content);
        ImageView thumbnail = (ImageView) findViewById(R.id.share_imageview);

        LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) share_image_content.getLayoutParams();

        // Decoded to fit the screen width and the preview height; on failure the method changes
        // only the outer preview height and leaves mAppItemBaseHeight at 0.
        Bitmap bitmap = Utils.decodeSampledBitmapFromResource(this, mImagePath, layout_width, (int)(layout_height*0.58f));
        if (bitmap != null) {
            // Refines a square label from the bitmap's height/width ratio: 1200 tall by 1000 wide
            // gives 1.2, so collage_3_4; 800 by 1000 gives 0.8, so collage_4_3; anything from 0.9
            // to 1.1 stays collage_1_1.
            if(mRatio.equals("collage_1_1")){
                if((float)bitmap.getHeight()/(float)bitmap.getWidth()>1.1)
                    mRatio = "collage_3_4";
                else if((float)bitmap.getHeight()/(float)bitmap.getWidth()<0.9)
                    mRatio = "collage_4_3";
                else {
                    mRatio = "collage_1_1";
                }
            }
            if(mRatio.equals("collage_3_4")){
                // Portrait case: a bitmap taller than the preview is capped at the preview height,
                // and its width is scaled by the same factor. With a 1016 preview, a 900 by 1200
                // bitmap becomes 762 by 1016.
                imageParams.height = bitmap.getHeight()>Math.round(layout_height*0.58f)? Math.round(layout_height*0.58f):(int)bitmap.getHeight();
                imageParams.width = bitmap.getHeight()>Math.round(layout_height*0.58f)? Math.round(bitmap.getWidth()/(bitmap.getHeight()/(layout_height*0.58f))):(int)bitmap.getWidth();
            } else
            if(mRatio.equals("collage_4_3")){
                // Landscape case: a bitmap wider than the screen is capped at the screen width,
                // and its height is scaled to match. On a 1080-wide screen, 1440 by 1080 becomes
                // 1080 by 810.
                imageParams.height = bitmap.getWidth()>layout_width? Math.round(bitmap.getHeight()*((float)layout_width/(float)bitmap.getWidth())):(int)bitmap.getHeight();
                imageParams.width = bitmap.getWidth()>layout_width? layout_width:(int)bitmap.getWidth();
            } else {
                // Square or any other label: when taller than the preview, both sides become the
                // preview height; otherwise the bitmap's own size is kept.
                imageParams.height = bitmap.getHeight()>Math.round(layout_height*0.58f)? Math.round(layout_height*0.58f):(int)bitmap.getHeight();
                imageParams.width = bitmap.getHeight()>Math.round(layout_height*0.58f)? Math.round(layout_height*0.58f):(int)bitmap.getWidth();
            }
            thumbnail.setImageBitmap(bitmap);

            LinearLayout app_content = (LinearLayout) findViewById(R.id.share_app_content);
            LinearLayout.LayoutParams appParams = (LinearLayout.LayoutParams) app_content.getLayoutParams();
            // Panel padding is 10% of the width on each side and 2.8% of the height on top; for a
            // 1080-wide screen the side padding is 108 pixels.
            appParams.height = Math.round(layout_height*0.42f);
            app_content.setPadding(Math.round(layout_width*0.1f),Math.round(layout_height*0.028f),Math.round(layout_width*0.1f),0);
            app_content.setLayoutParams(appParams);
            GridView app_gridview = (GridView) app_content.findViewById(R.id.shareto_gridview);
            app_gridview.setHorizontalSpacing(Math.round(layout_width*0.11f));
            // Setting this enables per-cell sizing in the adapter's getView.
            mAppItemBaseHeight = layout_height;
        }
    }

    /**
     * Sizes a grid cell from the stored base height: a square icon box at 9.1%, a text box at 8.6%
     * and a 0.9% gap. With a base of 1752, these come to 159, 151 and 16 pixels.
     */
    private void resizeAppItem(View view) {
        LinearLayout app_image_content = (LinearLayout) view.findViewById(R.id.app_image_content);
        LinearLayout.LayoutParams appImgParams = (LinearLayout.LayoutParams) app_image_content.getLayoutParams();
        appImgParams.height = Math.round(mAppItemBaseHeight*0.091f);
        appImgParams.width = Math.round(mAppItemBaseHeight*0.091f);
        app_image_content.setLayoutParams(appImgParams);
        LinearLayout app_text_content = (LinearLayout) view.findViewById(R.id.app_text_content);
        LinearLayout.LayoutParams appTextParams = (LinearLayout.LayoutParams) app_text_content.getLayoutParams();
        appTextParams.height = Math.round(mAppItemBaseHeight*0.086f);
        appTextParams.setMargins(0, Math.round(mAppItemBaseHeight*0.009f),0,0);
        app_text_content.setLayoutParams(appTextParams);
    }

    /**
     * Saves the three values that onCreate reads back when savedInstanceState is non-null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(INTENT_EXTRA_IMAGE_PATH, mImagePath);
        outState.putString(INTENT_EXTRA_IMAGE_RATIO, mRatio);
        outState.putBoolean(INTENT_EXTRA_IMAGE_FROM,mFromGallery);
    }

    /**
     * CN and CTA builds hide the tell-a-friend and encourage-us items, and the share-record item
     * is hidden on every menu creation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.asus_complete_and_share_menu, menu);
        if(null != menu) {
            if (GeoInfo.isCNSku() || GeoInfo.isCTA()) {
                MenuItem item;
                item = menu.findItem(R.id.share_menu_Tell_friend);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_encourage_us);
                item.setVisible(false);
            }
            MenuItem item = menu.findItem(R.id.action_share_record);
            if(item != null){
                item.setVisible(false);
            }
        }
        return true;
    }

    /**
     * The file Uri is built before the switch, so every item, including home, requires a non-null
     * mImagePath; the method always returns the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int action = item.getItemId();
        File file;
        Uri uri;
        file = new File(mImagePath);
        uri = Uri.fromFile(file);

        switch (action) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_encourage_us:
                EncourageUsDialog encourageUs = new EncourageUsDialog(ShareActivity.this);
                encourageUs.show();
                break;
            case R.id.action_share:
            {
                AsusTracker.sendEvents(getApplicationContext(), 
		    "Share Page Button", 
		    "Action Share", 
		    null, 
		    null);
                ArrayList<Uri> uris = new ArrayList<Uri>();
                uris.add(uri);
                // The dialog receives the Uri of the current image.
                new AppShareDialog(this,uri).show();
            }
            break;
            case R.id.action_share_record:
            {
                // re-share to the last used app
                mShareHistory.getAppName();
                // Re-shares to the component stored in ShareHistory and bumps that component's use
                // count in share-dialog-shareprefs.
                String pkgName = mShareHistory.getPkgName();
                String clsName = mShareHistory.getClsName();
                SharedPreferences sharePrefs = getSharedPreferences("share-dialog-shareprefs", Context.MODE_PRIVATE);
                int accmulate = sharePrefs.getInt(clsName,0);
                // +1
                accmulate = accmulate<Integer.MAX_VALUE ? ++accmulate:accmulate;
                // save value
                sharePrefs.edit().putInt(clsName, accmulate).commit();
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                ComponentName component= new ComponentName(pkgName, clsName);
                intent.setComponent(component);

                // Posting defers startActivity until after this menu callback returns; the menu is
                // then invalidated to refresh its items.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(intent);
                    }
                });
                invalidateOptionsMenu();
            }
            break;
            case R.id.share_menu_Tell_friend:
            {
                // Plain-text send of a localized message plus a store link, shown through a
                // chooser.
                Intent tell_friends = new Intent(Intent.ACTION_SEND);
                tell_friends.setType("text/plain");
                String tell_friends_content = getString(R.string.tell_friends_content, getResources().getString(R.string.collage));
                String playPath = "https://play.google.com/store/apps/details?id=com.teltario.collage";
                tell_friends_content += "\n\n" + playPath;
                tell_friends.putExtra(Intent.EXTRA_TEXT, tell_friends_content);
                startActivity(Intent.createChooser(tell_friends, getString(R.string.memu_item_tell_a_friend)));
            }
            break;
            case R.id.share_menu_Feedback_help:
            {
                Log.d("ShareActivity", "Show feed back");
                // Outside CN and CTA builds feedback opens directly; on those builds a stored
                // grant opens it, while no stored choice shows the consent dialog. If the user
                // earlier refused with the checkbox ticked, the item does nothing.
                if (!GeoInfo.isCNSku() && !GeoInfo.isCTA()){
                    UserVoice.launchUserVoice(ShareActivity.this, 0);
                    break;
                }
                final SharedPreferences sharedPreferences = getSharedPreferences(SHAR_CTA, Context.MODE_PRIVATE);
                boolean checkboxStatus = sharedPreferences.getBoolean(SHAR_CTA_CHECKBOX, false);
                boolean permissionStatus = sharedPreferences.getBoolean(SHAR_CTA_PERMISSION, false);

                if(permissionStatus == true) {
                    UserVoice.launchUserVoice(ShareActivity.this, 0);
                    break;
                }

                if(checkboxStatus == false && permissionStatus == false) {
                    LayoutInflater mlayoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    LinearLayout mCTALayout = (LinearLayout)mlayoutInflater.inflate(
                            R.layout.asus_cta_dialog,null);
                    final CheckBox checkBox = (CheckBox) mCTALayout.findViewById(R.id.cta_checkbox);

                    AlertDialog.Builder CTADialog = new AlertDialog.Builder(ShareActivity.this);
                    CTADialog.setTitle(R.string.cta_permission_request);
                    CTADialog.setView(mCTALayout);
                    CTADialog.setCancelable(true);

                    CTADialog.setPositiveButton(R.string.cta_dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Ticking the checkbox stores the grant so later taps skip the
                                // dialog; feedback opens either way.
                                if(checkBox.isChecked()) {
                                   sharedPreferences.edit().putBoolean(SHAR_CTA_CHECKBOX, true).apply();
                                   sharedPreferences.edit().putBoolean(SHAR_CTA_PERMISSION, true).apply();
                                }
                                UserVoice.launchUserVoice(ShareActivity.this, 0);
                            }
                        });

                    CTADialog.setNegativeButton(R.string.cta_dialog_notok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Ticking the checkbox stores the refusal permanently; the dialog
                                // is dismissed and its reference cleared.
                                if(checkBox.isChecked()) {
                                   sharedPreferences.edit().putBoolean(SHAR_CTA_CHECKBOX, true).apply();
                                   sharedPreferences.edit().putBoolean(SHAR_CTA_PERMISSION, false).apply();
                                }
                                if(null != mCTADialog) {
                                   mCTADialog.dismiss();
                                   mCTADialog = null;
                                }
                            }
                        });
                    // The shown dialog is kept so the negative handler can dismiss it.
                    mCTADialog = CTADialog.show();
                }
            }
            break;
            case R.id.share_menu_About:
            {
                Intent aboutIntent = new Intent();
                aboutIntent.setClass(getApplicationContext(), AboutActivity.class);
                startActivity(aboutIntent);
            }
            break;
            case R.id.action_finish:
            {
                // From the gallery, the result goes back to the caller; otherwise CLEAR_TOP with
                // SINGLE_TOP brings the existing main activity forward, clearing activities above
                // it, and this screen finishes.
                if (mFromGallery) {
                    setResult(Activity.RESULT_OK);
                    onBackPressed();
                }else {                                    	
                    Intent i = new Intent(Intent.ACTION_MAIN);
                    i.setClass(this, CollageMainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);                    
                    finish();
                }
            }
            default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A package's index in the active list is its grid slot, matched case-insensitively. CN and
     * CTA builds use the three-package list, so the second entry there returns 1; unknown packages
     * return -1.
     */
    private int getIconPosition(String pkgName) {
        String[] apps = new String[] {
            "com.teltario.zencircle",
            "com.facebook.katana",
            "com.google.android.apps.plus",
            "mobisocial.omlet",
            "jp.naver.line.android",
            "com.instagram.android"
        };
        String appsCN[] = new String[] {
            "com.sina.weibo",
            "com.tencent.mm",
            "com.tencent.mobileqq",
        };
        int i = 0;
        if(isCNSku() || isCTA()) {
            for (i = 0; i < appsCN.length; ++i)
                if (pkgName.equalsIgnoreCase(appsCN[i])) return i;
        }
        else{
            for (i=0; i<apps.length; ++i)
                if (pkgName.equalsIgnoreCase(apps[i])) return i;
        }
        return -1;
    }

    /**
     * True when the lowercased build SKU or product name starts with "cn" or "cucc".
     */
    public boolean isCNSku() {
        String sku = AsusSystemProperties.get("ro.build.asus.sku").toLowerCase();
        String product_name = AsusSystemProperties.get("ro.product.name").toLowerCase();
        if(sku != null && product_name != null){
            return (sku.startsWith("cn") || sku.startsWith("cucc") || product_name.startsWith("cn") ||product_name.startsWith("cucc"));
        }
        return false;
    }
    /**
     * TextUtils.equals tolerates null, so a missing property counts as not set.
     */
    public boolean isCTA() {
        String hasCta = AsusSystemProperties.get("ro.asus.cta");
        String hasCtaKK = AsusSystemProperties.get("persist.sys.cta.security");
        return (TextUtils.equals(hasCta, "1") || TextUtils.equals(hasCtaKK, "1"));
    }
    
    /**
     * Opens the ZENCIRCLE package's context, reads the string-array id from its manifest metadata,
     * loads that array from the package's own resources, and checks for the current locale's ISO3
     * country code; for example, a US locale must match "USA" exactly. A missing package or
     * resource gives false.
     */
    private boolean isOpenCountry(){
        boolean isOpenCountry=false;
        Context con = null;
        try {
            con = this.createPackageContext(ZENCIRCLE, 0);
            ApplicationInfo myAi = con.getPackageManager().getApplicationInfo(con.getPackageName(), PackageManager.GET_META_DATA);
            int allowResource=myAi.metaData.getInt(ZENCIRCLE_ALLOW_COUNTRY);
                        
            final String[] allowCountryArray=con.getResources().getStringArray(allowResource);
            
            //change allowCountryArray to List
            final List<String> allowCountryList=Arrays.asList(allowCountryArray);
            final String myCurrentCountry=this.getResources().getConfiguration().locale.getISO3Country();
            if(allowCountryList.contains(myCurrentCountry)){
                isOpenCountry=true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "NameNotFoundException");
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            Log.d(TAG, "NotFoundException");
            e.printStackTrace();
        } 
        return isOpenCountry;
    }

}
