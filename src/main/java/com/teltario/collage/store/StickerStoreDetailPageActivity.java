/*
 * Shows the store detail page for one sticker pack and lets the user buy, download or open it. The
 * item comes either as a parcelable in the launch intent or by looking up an id in the list the
 * ContentVendor returns to onUpdateContentList, and init then fills the texts, price, badge and
 * buttons from it. Thumbnail, preview and sample files are fetched through vendor callbacks and
 * drawn by LoadBitmapTask into four shared image slots. Purchases run behind a blocking dialog,
 * downloads behind a progress dialog, and a WeakReferenceHandler carries the limited-free purchase
 * step and the download-status poll. The caller learns the outcome through result codes set on
 * back or on open.
 */
package com.teltario.collage.store;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.collage.R;
import com.teltario.collage.app.CheckPermissionActivity;
import com.teltario.collage.cv.ContentDownloadErrorHelper;
import com.teltario.collage.cv.ContentVendorHelper;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.ui.LinedTextView;
import com.teltario.collage.util.AsyncTaskUtil;
import com.teltario.collage.util.CheckPermissionHelper;
import com.teltario.collage.util.Utils;
import com.teltario.collage.util.WeakReferenceHandler;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.parse.model.ContentDataBanner;
import com.teltario.lib.cv.parse.model.ContentDataImage;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.purchase.PurchaseManager;
import com.teltario.lib.purchase.iab.IabResult;
import com.teltario.lib.purchase.result.PMIabPurchaseResult;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * Serves as the target of two callback channels: handler messages, where what 1 starts the
 * limited-free purchase or download and what 2 polls download status, and ContentVendor callbacks
 * for the list, images and their errors.
 */
public class StickerStoreDetailPageActivity extends Activity implements WeakReferenceHandler.MessageHandler,
        ContentVendor.OnVendorCallback {
    private SwipeRefreshLayout mSwipeRefreshLayout;
    // [0] avatar, [1] preview, [2] sample 1, [3] sample 2
    private ImageView[] imageView = new ImageView[4];
    /**
     * Spinner slots that parallel imageView by index. LoadBitmapTask.onPostExecute hides
     * progressBar[index] without a null check, so a slot has to be assigned before the task for
     * that index finishes.
     */
    private ProgressBar[] progressBar = new ProgressBar[4];
    /**
     * Every bitmap task started by the image callbacks is kept here so that onDestroy can cancel
     * any that are still running.
     */
    private ArrayList<LoadBitmapTask> mLoadBitmapTasks = new ArrayList<>();
    /**
     * Becomes true after a download finishes and false on cancel or error. When true,
     * onBackPressed sets result 11.
     */
    private boolean isNeedToUpdate = false;
    /**
     * Reset at the start of each downloadContent and set by the dialog's cancel button. It is
     * passed to ContentDownloadErrorHelper so the error path can tell a user cancel apart from a
     * real failure.
     */
    private boolean mIsDownloadCancelling = false;
    /**
     * Holds the success flag of the last purchase result. onBackPressed returns result 15 with the
     * item id and its purchase state only when neither result 11 nor result 14 applies.
     */
    private boolean mIsNeedToUpdateItemPurchaseState = false;

    private WeakReferenceHandler mHandler;
    /**
     * Read from the "fromhome" intent extra. When true, setBtnState disables the open button and
     * gives it the apply-success text.
     */
    private boolean fromHome = false;
    private ContentDataItem mContentDataItem;
    private ContentVendor mContentVendor;
    /**
     * Local paths of the first two sample images, filled by onUpdateSample. sampleOnClickListener
     * passes one of them to SampleDetailActivity.
     */
    private String sample1Url = "";
    private String sample2Url = "";
    /**
     * A value of -1 means no theme color. Otherwise it holds the parsed "bgcolor" field, which
     * tints the avatar circle and the padding view under the preview.
     */
    private int themeColor = -1;
    /**
     * Set only after the account picker returns and IAB setup completes. It routes the next
     * onUpdateContentList to the branch that re-finds updateId and only repaints the price,
     * instead of running init.
     */
    private boolean updateFlag = false;
    private String updateId = "";
    /**
     * Set when a list refresh follows an account pick. onBackPressed sets result 14 after checking
     * isNeedToUpdate, so 14 replaces 11 when both apply.
     */
    private boolean isNeedToUpdateList = false;
    /**
     * Written as a side effect of isPreload(String) during updatePrice and read by the open
     * button. It reflects whichever id was checked last.
     */
    private boolean isPreload = false;
    /**
     * Stickers in this list count as installed and show the open button. The exception is a per-id
     * "deleted" flag stored in the preload shared preferences.
     */
    private String[] preloadIdList = {"st02092315010", "st02092315009", "st02092315005", "st02092315007"
            , "st02092415001" };
    /**
     * Badge flags. updatePrice only ever sets isNew, isHot and isLimitedFree to true and never
     * clears them. isOnSale is recomputed on each call that runs with an account.
     */
    private boolean isNew = false;
    private boolean isOnSale = false;
    private boolean isHot = false;
    private boolean isLimitedFree = false;
    /**
     * Full-screen, non-cancelable dialog shown during login and purchase. Its isShowing state also
     * serves as the guard that stops a second purchase from starting.
     */
    private Dialog blockDialog = null;
    /**
     * Set when the account pick succeeds, so that the following list update closes the block
     * dialog that the download button opened.
     */
    private boolean updateBtnStateFlag = false;
    /**
     * Pull-to-refresh state. onUpdateContentList uses mReloadStickerId in place of the intent id
     * when mReloadSticker is true, and then re-runs init.
     */
    private boolean mReloadSticker = false;
    private String mReloadStickerId = null;
    /**
     * The account presence last seen. onResume compares it with the device to repaint the price
     * after an account is added or removed.
     */
    private boolean mHasGoogleAccount = true;
    /**
     * Set by onActivityResult. If there is no network on the next onResume, the page closes
     * instead of loading.
     */
    private boolean mOnActivityResultFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // remove status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.stickerstore_detail_page);

        // Shared vendor instance that receives this activity's callbacks. onDestroy hands it back
        // through ContentVendorHelper.deinit.
        mContentVendor = ContentVendorHelper.getInstance(StickerStoreDetailPageActivity.this, null);
        initActionBar(getResources().getString(R.string.text_store));

        Intent intent = getIntent();
        if (intent != null) {
            fromHome = intent.getBooleanExtra("fromhome", false);
        }

        // All three buttons share OCL, which dispatches on the view id.
        findViewById(R.id.tv_download_btn).setOnClickListener(OCL);
        findViewById(R.id.tv_free_download_btn).setOnClickListener(OCL);
        findViewById(R.id.tv_open_btn).setOnClickListener(OCL);
        mHandler =  new WeakReferenceHandler(this);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With no network the spinner is stopped at once. Otherwise it would keep
                // spinning, because only onUpdateContentList or onErrorOfList stops it.
                if (!Utils.hasNetwork(getApplicationContext())) {
                    stopShowRefreshAnimation();
                    Toast.makeText(getApplicationContext(), R.string.check_network, Toast.LENGTH_SHORT).show();
                    return;
                }

                // A refresh is honored only once the vendor reports its image downloads finished.
                // The id comes from the current item, or from the "StickerDetailPageId" extra when
                // no item has loaded yet. An empty id just stops the spinner.
                if (mContentVendor != null && mContentVendor.isImagesDownloadFinish()) {
                    mReloadStickerId = (mContentDataItem != null) ? mContentDataItem.getID() :
                            getIntent().getStringExtra("StickerDetailPageId");
                    if (!TextUtils.isEmpty(mReloadStickerId)) {
                        loadStickerInfo(true, mReloadStickerId);
                    } else {
                        stopShowRefreshAnimation();
                    }
                } else {
                    stopShowRefreshAnimation();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            // Request code 4 is the GET_ACCOUNTS request made by the download button. If the
            // permission is still missing and the system no longer offers a rationale,
            // CheckPermissionActivity is opened with "NeedContactPermission".
            case 4:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Utils.hasGetAccountsPermission(this)
                        && !shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), CheckPermissionActivity.class);
                    intent.putExtra("NeedContactPermission",true);
                    startActivity(intent);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from a started activity with no network closes the page. Otherwise, loading
        // continues only if Utils.checkNetworkState passes.
        if (!Utils.hasNetwork(this) && mOnActivityResultFlag) {
            finish();
        } else if (Utils.checkNetworkState(this, 0)) {
            mOnActivityResultFlag = false;
            // On the first successful resume, the parcelable item may still be null. In that case
            // loadStickerInfo uses the id extra to fetch the list and find the item.
            if (mContentDataItem == null) {
                Intent intent = getIntent();
                if (intent != null) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null && !bundle.isEmpty()) {
                        mContentDataItem = bundle.getParcelable("StickerDetailPageContentDataItem");
                        loadStickerInfo(false, bundle.getString("StickerDetailPageId"));
                    }
                }
            } else {
                // On later resumes, only a change in account presence since the last check
                // triggers a price repaint. For example, signing in while away flips
                // mHasGoogleAccount from false to true and calls updatePrice(true).
                if (Utils.deviceHasGoogleAccount(StickerStoreDetailPageActivity.this) && !mHasGoogleAccount) {
                    mHasGoogleAccount = true;
                    updatePrice(true);
                } else if (!Utils.deviceHasGoogleAccount(StickerStoreDetailPageActivity.this) && mHasGoogleAccount) {
                    mHasGoogleAccount = false;
                    updatePrice(false);
                }
            }
        }
    }

    /**
     * There are two routes. Without an item, the id must be non-empty, and IAB is set up before
     * getList, so the item arrives through onUpdateContentList. With an item, IAB is set up if
     * needed, which also fetches the list. A reload forces a fetch, and a first load paints at
     * once through init.
     */
    private void loadStickerInfo(boolean reload, String stickerId) {
        Log.d("StickerStoreDetailPageActivity", "[loadStickerInfo]: " + reload + ", " + stickerId);
        mReloadSticker = reload;
        // Snapshot that onResume later compares against to detect an account change.
        mHasGoogleAccount = Utils.deviceHasGoogleAccount(StickerStoreDetailPageActivity.this);
        //Set download list
        if (mContentDataItem == null) {
            if (!TextUtils.isEmpty(stickerId)) {
                ContentVendorHelper.checkIabAndGetListBeforeSetup(StickerStoreDetailPageActivity.this, mContentVendor,
                        "sticker", StickerStoreDetailPageActivity.this, true, new PurchaseManager.OnIabSetupListener() {
                            @Override
                            public void OnIabSetup(IabResult result) {
                                startShowRefreshAnimation();
                                mContentVendor.getList("sticker", StickerStoreDetailPageActivity.this, true);
                            }
                        });
            }
        } else {
            // When IAB is not yet set up, the list is fetched after setup even on a first load,
            // and init still runs below without waiting for it.
            if (!mContentVendor.checkIabState()) {
                ContentVendorHelper.setupIAB(StickerStoreDetailPageActivity.this, mContentVendor, new PurchaseManager.OnIabSetupListener() {
                    @Override
                    public void OnIabSetup(IabResult result) {
                        startShowRefreshAnimation();
                        mContentVendor.getList("sticker", StickerStoreDetailPageActivity.this, true);
                    }
                });
            } else if (reload){
                startShowRefreshAnimation();
                mContentVendor.getList("sticker", StickerStoreDetailPageActivity.this, true);
            }

            // A reload skips init here, because onUpdateContentList looks the item up again and
            // calls init itself.
            if (!reload) {
                init();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The flag is set before any other check, so onResume can close the page if the network
        // went away while the other activity was open.
        mOnActivityResultFlag = true;
        // Once the vendor is null or deinited, nothing here runs, including the super call.
        if (mContentVendor != null && !mContentVendor.isDeinited()) {
            // The vendor sees every result first, including the purchase flow started with request
            // code 13.
            mContentVendor.handleOnActivityResults(requestCode, resultCode, data);
            // Request 15 is the login started by the download button when the device had no Google
            // account. Success needs RESULT_OK together with the accounts permission; any other
            // outcome just removes the block dialog.
            if (requestCode == 15) {
                if (resultCode == RESULT_OK && Utils.hasGetAccountsPermission(this)) {
                    updateBtnStateFlag = true;
                    Log.i("StickerStoreDetailPageActivity", "onActivityResult, pick google account Activity.RESULT_OK");
                    if (mContentVendor != null) {
                        mContentVendor.setupIab(new PurchaseManager.OnIabSetupListener() {
                            @Override
                            public void OnIabSetup(IabResult result) {
                                Log.i("StickerStoreDetailPageActivity", "onActivityResult, OnIabSetup");
                                // The update route needs an id, taken from the loaded item or
                                // otherwise from the "StickerDetailPageId" extra.
                                // onUpdateContentList uses it to re-find the item.
                                updateFlag = true;
                                if (mContentDataItem != null) {
                                    updateId = mContentDataItem.getID();
                                } else {
                                    Intent i = getIntent();
                                    if (i != null) {
                                        Bundle bundle = i.getExtras();
                                        if (bundle != null) {
                                            updateId = bundle.getString("StickerDetailPageId");
                                        }
                                    }
                                }

                                // When IAB setup succeeds, purchases are restored before listing,
                                // so owned items show as purchased. When it fails, the list is
                                // still fetched: online only if the network is connected and the
                                // IAB check passes, and offline otherwise.
                                if (result != null && result.isSuccess()) {
                                    Log.i("StickerStoreDetailPageActivity", "onActivityResult, OnIabSetup, result = true");
                                    restoreIABInformation();
                                } else {
                                    Log.i("StickerStoreDetailPageActivity", "onActivityResult, OnIabSetup, result = false");
                                    startShowRefreshAnimation();
                                    if (Utils.checkNetworkConnected(StickerStoreDetailPageActivity.this) &&
                                            ContentVendorHelper.checkIabState(StickerStoreDetailPageActivity.this, mContentVendor)) {
                                        mContentVendor.getList("sticker", StickerStoreDetailPageActivity.this, true);
                                    } else {
                                        mContentVendor.getList("sticker", StickerStoreDetailPageActivity.this, false);
                                    }
                                }
                            }
                        });
                    }
                } else {
                    closeBlockDialog();
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Each branch ends in a getList call. A restore runs only while the vendor reports it is not
     * done yet, and the list is requested after the restore callback fires, whatever its outcome.
     */
    private void restoreIABInformation() {
        startShowRefreshAnimation();
        if (mContentVendor != null && !mContentVendor.isDeinited()) {
            if (!mContentVendor.isRestoreDone()) {
                mContentVendor.restorePurchase(new PurchaseManager.OnIabRestore() {
                    @Override
                    public void OnIabRestoreDone(boolean isSuccess) {
                        Log.d("StickerStoreDetailPageActivity", "restoreIABInformation, OnIabRestoreDone, isSuccess = " + isSuccess);
                        mContentVendor.getList("sticker", StickerStoreDetailPageActivity.this, true);
                    }
                });
            } else {
                mContentVendor.getList("sticker", StickerStoreDetailPageActivity.this, true);
            }
        } else {
            mContentVendor.getList("sticker", StickerStoreDetailPageActivity.this, true);
        }
    }

    /**
     * Returns {width, height} for the image slot "which", using the screen width and the decoded
     * bounds in options. Any slot outside 0 to 3 yields {0, 0}.
     */
    public int[] getLayoutSize(int which, BitmapFactory.Options options) {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int requestWidth = size.x;
        float ratio = 1;
        int bitmap_w = options.outWidth;
        int bitmap_h = options.outHeight;
        int newWidth = 0;
        int newHeight = 0;

        switch (which) {
            // The avatar uses two fixed dimensions and ignores the bitmap's own size.
            case 0:
                newWidth = getResources().getDimensionPixelSize(R.dimen.avatar_size);
                newHeight = getResources().getDimensionPixelSize(R.dimen.sticker_preview_circle_bg_size);
                break;
            // The preview fills the screen width minus padding on both sides, and its height keeps
            // the bitmap's aspect ratio. For example, a 1080 px screen with 24 px padding gives a
            // width of 1032. A 516x300 bitmap then scales by 2.0 to a height of 600.
            case 1:
                int padding_preview = getResources().getDimensionPixelSize(R.dimen.padding_preview);
                newWidth = requestWidth - (padding_preview * 2);
                // The ratio stays 1 when the width already matches or is unknown (zero or less),
                // so the height is copied unchanged. An unknown height gives a height of 0.
                if (bitmap_w != newWidth && bitmap_w > 0) {
                    ratio = (float) newWidth / (float) bitmap_w;
                }
                if (bitmap_h > 0) {
                    newHeight = (int) ((float) bitmap_h * ratio);
                } else {
                    newHeight = 0;
                }
                break;
            // The two samples share one row, separated by img_padding. For example, with a width
            // of 1080, img_padding of 12 and sample padding of 24, each is (1080 - 12 - 48) / 2 =
            // 510 px wide. A 255x200 bitmap becomes 510x400.
            case 2:
            case 3:
                int padding_sample = getResources().getDimensionPixelSize(R.dimen.padding_samples);
                int img_padding = getResources().getDimensionPixelSize(R.dimen.img_padding);
                newWidth = (int) ((float)(requestWidth - img_padding - (padding_sample * 2)) /2);
                if (bitmap_w != newWidth && bitmap_w > 0) {
                    ratio = (float) newWidth / (float) bitmap_w;
                }
                if (bitmap_h > 0) {
                    newHeight = (int) ((float) bitmap_h * ratio);
                } else {
                    newHeight = 0;
                }
                break;
        }
        return new int[] { newWidth, newHeight };
    }

    /**
     * The back arrow produces android.R.id.home, which onOptionsItemSelected turns into
     * onBackPressed, so result codes are still set.
     */
    protected void initActionBar(String title) {
        ActionBar actionBar = StickerStoreDetailPageActivity.this.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_actionbar_back);
            actionBar.setTitle(title);
        }
    }


    /**
     * Does nothing unless the item and its JSON exist. The JSON fields "name", "author",
     * "description" and "bgcolor" are each optional and only fill their view when present and
     * non-null.
     */
    private void init() {
        if (mContentDataItem != null) {
            JsonObject jo = mContentDataItem.getJSON();

            if (jo != null && !jo.isJsonNull()) {
                JsonElement je = jo.get("name");
                if (je != null && !je.isJsonNull()) {
                    TextView tv = (TextView) findViewById(R.id.tv_title);
                    tv.setText(je.getAsString());
                    tv.setVisibility(View.VISIBLE);
                }

                je = jo.get("author");
                if (je != null && !je.isJsonNull()) {
                    TextView tv = (TextView) findViewById(R.id.tv_author);
                    tv.setText(je.getAsString());
                    tv.setVisibility(View.VISIBLE);
                }

                // A positive valid time is shown as yyyy/MM/dd in the default locale. Zero or a
                // negative value falls back to the default_time string.
                long validTime = mContentDataItem.getValidTime();
                if (validTime > 0) {
                    TextView tv = (TextView) findViewById(R.id.tv_date);
                    Date date = new Date(validTime);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
                    String str = dateFormat.format(calendar.getTime());

                    tv.setText(getResources().getString(R.string.update_at_message, str));
                    tv.setVisibility(View.VISIBLE);
                } else {
                    TextView tv = (TextView) findViewById(R.id.tv_date);
                    tv.setText(getResources().getString(R.string.update_at_message, getResources().getString(R.string.default_time)));
                    tv.setVisibility(View.VISIBLE);
                }
                TextView tv = (TextView) findViewById(R.id.tv_date);
                tv.setVisibility(View.GONE);

                je = jo.get("description");
                if (je != null && !je.isJsonNull()) {
                    TextView tv1 = (TextView) findViewById(R.id.tv_des);
                    // The description is treated as HTML, and LinkMovementMethod makes any links
                    // in it clickable.
                    tv1.setText(Html.fromHtml(je.getAsString()));
                    tv1.setMovementMethod(LinkMovementMethod.getInstance());
                    tv1.setVisibility(View.VISIBLE);
                }

                je = jo.get("bgcolor");
                if (je != null && !je.isJsonNull()) {
                    // Color.parseColor throws IllegalArgumentException on a string it cannot
                    // parse, and nothing here catches it.
                    themeColor = Color.parseColor(je.getAsString());
                }

                String thumbnailPath;
                // If the local thumbnail file is missing or has an empty path, the vendor
                // downloads it and calls back onUpdateThumbnail. If it exists, the same callback
                // is invoked directly. The spinner slot is filled later in this same main-thread
                // pass, before the task can post its result.
                if (mContentDataItem.isHasThumbnail()) {
                    thumbnailPath = mContentDataItem.getThumbnail().getLocalPath();
                    if (TextUtils.isEmpty(thumbnailPath) || !(new File(thumbnailPath).exists())) {
                        mContentVendor.updateThumbnail(mContentDataItem, this);
                    } else {
                        onUpdateThumbnail(mContentDataItem);
                    }
                    progressBar[0] = (ProgressBar) findViewById(R.id.progress_bar_avatar);
                    progressBar[0].setVisibility(View.VISIBLE);
                }
                // The preview follows the same rule as the thumbnail: a missing file is fetched by
                // the vendor, and a present one goes straight to onUpdatePreview.
                if (mContentDataItem.isHasPreview()) {
                    String previewPath = mContentDataItem.getPreview().getLocalPath();
                    File previewFile = new File(previewPath);

                    if (previewFile == null || !previewFile.exists()) {
                        mContentVendor.updatePreivew(mContentDataItem, this);
                    } else {
                        onUpdatePreview(mContentDataItem);
                    }

                    progressBar[1] = (ProgressBar) findViewById(R.id.progress_bar_preview);
                    progressBar[1].setVisibility(View.VISIBLE);
                }

                // Every sample is either fetched or loaded, but onUpdateSample only draws indices
                // 0 and 1. Entries that are null are skipped.
                if (mContentDataItem.isHasSamples()) {
                    findViewById(R.id.sampleLayout).setVisibility(View.VISIBLE);
                    ArrayList<ContentDataImage> arrayList = mContentDataItem.getSamples();

                    if (arrayList != null && !arrayList.isEmpty()) {
                        for (int i = 0; i < arrayList.size(); i++) {
                            ContentDataImage ci = mContentDataItem.getSamples().get(i);
                            if (ci != null) {
                                String sampleImagePath = ci.getLocalPath();
                                File sampleFile = new File(sampleImagePath);
                                if (sampleFile == null || !(sampleFile.exists())) {
                                    mContentVendor.updateSample(mContentDataItem, this, i);
                                } else {
                                    onUpdateSample(mContentDataItem, i);
                                }
                            }
                        }
                    }
                } else {
                    findViewById(R.id.sampleLayout).setVisibility(View.GONE);
                }
                // Price and buttons come last, because they read the flags and the item state set
                // up above.
                updatePrice(Utils.deviceHasGoogleAccount(StickerStoreDetailPageActivity.this));
            }
        }
    }

    /**
     * With a price and no account, only the default price shows. With an account, a non-empty
     * original price is drawn struck through and marks the item on sale, and the IAB price sits
     * beside it. A free item shows "free" in the IAB price field.
     */
    private void updatePrice(boolean hasGoogleAccount) {
        Log.d("StickerStoreDetailPageActivity", "[updatePrice]: " + hasGoogleAccount);
        if (mContentDataItem != null && mContentVendor != null) {
            boolean isHasPrice = mContentDataItem.getPrice();
            if (isHasPrice) {
                if (!hasGoogleAccount) {
                    String DefaultPrice = mContentDataItem.getDefaultPrice();
                    if (!TextUtils.isEmpty(DefaultPrice)) {
                        TextView tv = (TextView) findViewById(R.id.tv_price);
                        tv.setText(DefaultPrice);
                        tv.setVisibility(View.VISIBLE);
                    }

                    TextView tv = (TextView) findViewById(R.id.tv_IAB_price);
                    tv.setVisibility(View.GONE);
                } else {
                    String price = mContentDataItem.getOriginalPrice();
                    if (!TextUtils.isEmpty(price)) {
                        isOnSale = true;

                        LinedTextView ltv = (LinedTextView) findViewById(R.id.tv_price);
                        ltv.setDrawLineFlag(true);
                        ltv.setText(price);
                        ltv.setVisibility(View.VISIBLE);
                    } else {
                        isOnSale = false;

                        TextView tv = (TextView) findViewById(R.id.tv_price);
                        tv.setVisibility(View.GONE);
                    }

                    String IABPrice = mContentDataItem.getIABPrice();

                    if (!TextUtils.isEmpty(IABPrice)) {
                        TextView tv = (TextView) findViewById(R.id.tv_IAB_price);
                        tv.setText(IABPrice);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                TextView tv = (TextView) findViewById(R.id.tv_IAB_price);
                tv.setText(getResources().getString(R.string.free));
                tv.setVisibility(View.VISIBLE);
            }

            if (mContentDataItem.isLimitedFree()) {
                isLimitedFree = true;
            }

            if (mContentDataItem.getHotTag()) {
                isHot = true;
            }

            if (mContentDataItem.isNew()) {
                isNew = true;
            }

            updateBadge();

            // Limited free overrides what was shown above. The struck price is the first non-empty
            // value of IAB, original and default price, or blank without a line, and the IAB field
            // reads "free".
            if (isLimitedFree) {
                String oriPrice = mContentDataItem.getOriginalPrice();
                String defaultPrice = mContentDataItem.getDefaultPrice();
                String IABPrice = mContentDataItem.getIABPrice();

                LinedTextView ltv = (LinedTextView) findViewById(R.id.tv_price);
                ltv.setDrawLineFlag(true);
                ltv.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(IABPrice)) {
                    ltv.setText(IABPrice);
                } else if (!TextUtils.isEmpty(oriPrice)) {
                    ltv.setText(oriPrice);
                } else if (!TextUtils.isEmpty(defaultPrice)) {
                    ltv.setText(defaultPrice);
                } else {
                    ltv.setText("");
                    ltv.setDrawLineFlag(false);
                }

                TextView tv = (TextView) findViewById(R.id.tv_IAB_price);
                tv.setText(getResources().getString(R.string.free));
                tv.setVisibility(View.VISIBLE);
            }

            // The button choice goes in this order: a preload id not marked deleted, then files
            // already on disk, both showing the open button; otherwise the download or buy button
            // for paid items, or the free download button.
            SharedPreferences sp = getSharedPreferences("SHARE_PREF_PRELOAD_STICKERS", Context.MODE_PRIVATE);
            boolean isPreloadBeDeleted = sp.getBoolean("SHARE_PREF_KEY_STICKER_DELETED" + mContentDataItem.getID(), false);
            if (isPreload(mContentDataItem.getID()) && !isPreloadBeDeleted) {
                setBtnState(View.GONE, View.GONE, View.VISIBLE, isEnabled(mContentDataItem));
            } else if (isDownloaded(mContentDataItem)) {
                setBtnState(View.GONE, View.GONE, View.VISIBLE, isEnabled(mContentDataItem));
            } else {
                if (isHasPrice) {
                    setBtnState(View.VISIBLE, View.GONE, View.GONE, isEnabled(mContentDataItem));
                } else {
                    setBtnState(View.GONE, View.VISIBLE, View.GONE, isEnabled(mContentDataItem));
                }
            }
        }
    }

    /**
     * Only the on-sale flag produces a badge. Hot, new and limited free all map to none. Limited
     * free is checked last, so an item that is both on sale and limited free ends at -1 and hides
     * the cover.
     */
    private void updateBadge() {
        ImageView iv = (ImageView) findViewById(R.id.iv_cover);

        int imageRes = -1;

        if (isHot) {
            imageRes = -1;
        }

        if (isNew) {
            imageRes = -1;
        }

        if (isOnSale) {
            imageRes = R.drawable.ic_sale;
        }

        if (isLimitedFree) {
            imageRes = -1;
        }

        if (imageRes != -1) {
            iv.setImageResource(imageRes);
            iv.setVisibility(View.VISIBLE);
        } else {
            iv.setVisibility(View.GONE);
        }
    }

    /**
     * Filters vendor callbacks meant for other items. It compares against the loaded item's id
     * ignoring case, or against the intent id exactly when no item is loaded. With neither
     * available, it returns false.
     */
    private boolean checkItem(ContentDataItem item) {
        boolean isSameItem = false;

        if (mContentDataItem != null) {
            if (mContentDataItem.getID().equalsIgnoreCase(item.getID())) {
                isSameItem = true;
            } else {
                isSameItem = false;
            }
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null && !bundle.isEmpty()) {
                    String id = bundle.getString("StickerDetailPageId");
                    if (id != null && id.equals(item.getID())) {
                        isSameItem = true;
                    } else {
                        isSameItem = false;
                    }
                }
            }
        }

        return isSameItem;
    }

    /**
     * A linear scan that returns the first item whose id matches ignoring case, skipping null
     * entries. An empty list, a null list or no match gives null.
     */
    private ContentDataItem getContentDataItemById(String stickerId, ArrayList<ContentDataItem> contentDataItems) {
        if (contentDataItems != null && !contentDataItems.isEmpty()) {
            Iterator<ContentDataItem> iterator = contentDataItems.iterator();
            ContentDataItem item;
            while(iterator.hasNext()) {
                item = iterator.next();
                if (item != null && item.getID().equalsIgnoreCase(stickerId)) {
                    return item;
                }
            }
        }
        return null;
    }

    //true: Downloaded
    private boolean isDownloaded(ContentDataItem item) {
        return mContentVendor.isContentFilesExist(item);
    }

    /**
     * A purchased item is always enabled. Otherwise the item's own enable flag decides, and a null
     * item counts as enabled.
     */
    private boolean isEnabled(ContentDataItem item) {
        if (item != null) {
            return item.getIsPurchase() ? true : item.getEnable();
        } else {
            return true;
        }
    }

    /**
     * Returns whether the id is one of preloadIdList, ignoring case, and stores the answer in the
     * isPreload field. The loop breaks on the first match so the field stays true. An empty id
     * returns false and leaves the field as it was.
     */
    private boolean isPreload(String stickerId) {
        boolean isExist = false;
        if (!TextUtils.isEmpty(stickerId)) {
            for (String id : preloadIdList) {
                if (stickerId.equalsIgnoreCase(id)) {
                    isPreload = true;
                    break;
                } else {
                    isPreload = false;
                }
            }
            isExist = isPreload;
        }
        return isExist;
    }

    /**
     * The three arguments are the visibilities of the download, free download and open buttons.
     * The enabled state is applied only to whichever of the first two is made visible. This reads
     * mContentDataItem directly, so callers need the item loaded.
     */
    private void setBtnState(int dBtn, int fBtn, int oBtn, boolean isEnable) {
        findViewById(R.id.tv_download_btn).setVisibility(dBtn);
        findViewById(R.id.tv_free_download_btn).setVisibility(fBtn);
        findViewById(R.id.tv_open_btn).setVisibility(oBtn);

        if (fromHome) {
            findViewById(R.id.tv_open_btn).setEnabled(false);
            ((Button) findViewById(R.id.tv_open_btn)).setText(R.string.apply_success_msg);
        } else {
            findViewById(R.id.tv_open_btn).setEnabled(true);
        }

        // The download button reads "buy" until the item is purchased or limited free, and
        // "download" after that.
        if (!mContentDataItem.getIsPurchase() && !mContentDataItem.isLimitedFree()) {
            ((Button) findViewById(R.id.tv_download_btn)).setText(R.string.price_buy);
        } else {
            ((Button) findViewById(R.id.tv_download_btn)).setText(R.string.download);
        }

        if (dBtn == View.VISIBLE) {
            findViewById(R.id.tv_download_btn).setEnabled(isEnable);
        }

        if (fBtn == View.VISIBLE) {
            findViewById(R.id.tv_free_download_btn).setEnabled(isEnable);
        }
    }

    private View.OnClickListener OCL = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // The permission check only starts the request; the handling below goes ahead
                // without waiting for its answer.
                case R.id.tv_download_btn:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        CheckPermissionHelper.checkPermission(StickerStoreDetailPageActivity.this,
                                Manifest.permission.GET_ACCOUNTS,
                                4);
                    }
                    if (Utils.hasNetwork(StickerStoreDetailPageActivity.this)) {
                        // With no Google account, login starts with request 15 and the block
                        // dialog stays up. onActivityResult continues the flow from there.
                        if (!Utils.deviceHasGoogleAccount(StickerStoreDetailPageActivity.this)) {
                            showBlockDialog();
                            Utils.goLogin(StickerStoreDetailPageActivity.this, 15);
                            return;
                        }

                        if (mContentVendor == null || mContentDataItem == null) {
                            return;
                        }

                        if (!mContentVendor.isIABSupport()) {
                            return;
                        }

                        // Files that are already present switch the page to the open state instead
                        // of downloading again.
                        if (mContentDataItem.isContentFileExist()) {
                            setBtnState(View.GONE, View.GONE, View.VISIBLE, isEnabled(mContentDataItem));
                            return;
                        }

                        // Limited-free items take the path through message 1 in handleMessage,
                        // which downloads if purchased and runs the purchase flow otherwise.
                        if (mContentDataItem.isLimitedFree()) {
                            if (mHandler != null) {
                                mHandler.sendEmptyMessage(1);
                            }
                            return;
                        }

                        // If the item is already downloading or queued, the button shows "waiting"
                        // and is disabled. The first status poll runs 1000 ms later, and
                        // checkItemDownloadStatus keeps polling after that.
                        if (mContentVendor.isContentDownloading(mContentDataItem) ||
                                mContentVendor.isContentdWaiting(mContentDataItem)) {
                            Log.w("StickerStoreDetailPageActivity", "item is wating to download!!");
                            ((Button) findViewById(R.id.tv_download_btn)).setText(R.string.action_waiting);
                            ((Button) findViewById(R.id.tv_download_btn)).setEnabled(false);
                            mHandler.sendEmptyMessageDelayed(2, 1000);
                        } else {
                            // A purchased item downloads at once. Otherwise the purchase flow
                            // starts with request code 13, unless a block dialog is already
                            // showing.
                            if (mContentDataItem.getIsPurchase()) {
                                downloadContent(mContentDataItem);
                            } else {
                                if (blockDialog != null && blockDialog.isShowing()) {
                                    Log.w("StickerStoreDetailPageActivity", "item is purchasing!!");
                                } else {
                                    showBlockDialog();
                                    mContentVendor.purchaseItem(StickerStoreDetailPageActivity.this, mContentDataItem,
                                            mOnPurchaseFinaishedListener, 13, "");
                                }
                            }
                        }
                    }
                    break;
                case R.id.tv_free_download_btn:
                    if (Utils.hasNetwork(StickerStoreDetailPageActivity.this) && mContentVendor != null
                            && mContentDataItem != null) {
                        if (!mContentDataItem.isContentFileExist()) {
                            downloadContent(mContentDataItem);
                        }
                    }
                    break;
                // A preload id opens without checking files, using the isPreload field from the
                // last updatePrice. Any other item opens only when its content files exist.
                case R.id.tv_open_btn:
                    if (mContentDataItem != null) {
                        if (isPreload) {
                            sendIntent(mContentDataItem.getID());
                            return;
                        }
                    } else {
                        return;
                    }

                    if (mContentVendor == null || mContentDataItem == null) {
                        return;
                    }

                    if (mContentDataItem.isContentFileExist()) {
                        sendIntent(mContentDataItem.getID());
                    }
                    break;
            }
        }
    };

    /**
     * The purchase callback may arrive off the main thread, so all view work is posted with
     * runOnUiThread.
     */
    private ContentVendor.OnPurchaseFinaishedListener mOnPurchaseFinaishedListener = new ContentVendor.OnPurchaseFinaishedListener() {
        @Override
        public void onPurchaseFinished(final ContentDataItem item, final PMIabPurchaseResult result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeBlockDialog();
                    final boolean isSuccess = result.mIsSuccess;
                    mIsNeedToUpdateItemPurchaseState = isSuccess;
                    if (mContentDataItem != null) {
                        if (isSuccess) {
                            // On success, the download button is shown with the item's own enable
                            // flag, and the download starts unless the activity is destroyed. The
                            // purchase event is then sent to the tracker.
                            setBtnState(View.VISIBLE, View.GONE, View.GONE, item.getEnable());
                            if (!isDestroyed()) {
                                downloadContent(mContentDataItem);
                            }
                            sendBuyingGA();
                        } else {
                            // A failure with error code -1005 ends silently. Other failures show
                            // the limited-free or the buy-failed toast.
                            if (result.mError != null && result.mError.mErrorCode == -1005) {
                                return;
                            }
                            if (mContentDataItem.isLimitedFree()) {
                                Toast.makeText(StickerStoreDetailPageActivity.this,
                                        getResources().getText(R.string.limited_free_failed_message), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(StickerStoreDetailPageActivity.this,
                                        getResources().getText(R.string.buy_failed_message), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Builds a fresh transparent, full-screen, non-cancelable dialog on each call and stores it in
     * blockDialog. It stays up until closeBlockDialog runs.
     */
    private void showBlockDialog() {
        final View progressLayout = getLayoutInflater().inflate(R.layout.progress_layout, null);
        blockDialog = new Dialog(this, android.R.style.Theme_Black);
        blockDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        blockDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        blockDialog.setContentView(progressLayout);
        blockDialog.setCancelable(false);
        blockDialog.show();
    }

    /**
     * Dialog.dismiss throws IllegalArgumentException when its window is no longer attached, so
     * that case is only logged.
     */
    private void closeBlockDialog() {
        try {
            if (blockDialog != null && blockDialog.isShowing()) {
                blockDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            Log.e("StickerStoreDetailPageActivity", "closeBlockDialog: " + e);
        }
    }

    /**
     * The label has the form "id=<id>, name=<name>, author=<author>", and the author is "null"
     * when the JSON has none. The same event goes to both tracker calls.
     */
    private void sendBuyingGA() {
        if (mContentDataItem != null) {
            String author = null;
            JsonObject jo = mContentDataItem.getJSON();
            JsonElement je;

            if (jo != null) {
                je = jo.get("author");
                if (je != null && !je.isJsonNull()) {
                    author = je.getAsString();
                }
            }

            String label = "id=" + mContentDataItem.getID() + ", name=" + mContentDataItem.getName() + ", author=" + author;

            AsusTracker.sendEvents(getApplicationContext(), "Sticker Shop",
                    "Action Buy Sticker", label, null);
            AsusTracker.sendStickerStoreEvents(getApplicationContext(), "Sticker Shop",
                    "Action Buy Sticker", label, null);
        } else {
            Log.e("StickerStoreDetailPageActivity", "ContentDataItem == null, send GA fail.");
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // Message 1 repeats the purchase-or-download choice of the download button for
                // limited-free items, including the guard against a dialog that is already
                // showing.
                if (mContentDataItem.getIsPurchase()) {
                    downloadContent(mContentDataItem);
                } else {
                    if (blockDialog != null && blockDialog.isShowing()) {
                        Log.w("StickerStoreDetailPageActivity", "item is purchasing!");
                    } else {
                        showBlockDialog();
                        mContentVendor.purchaseItem(StickerStoreDetailPageActivity.this, mContentDataItem,
                                mOnPurchaseFinaishedListener, 13, "");
                    }
                }
                break;
            case 2:
                checkItemDownloadStatus();
                break;
        }
    }

    /**
     * Both download buttons are disabled while the progress dialog is up, and its dismiss listener
     * re-enables them.
     */
    @SuppressLint("InflateParams")
    private void downloadContent(final ContentDataItem contentDataItem) {
        findViewById(R.id.tv_download_btn).setEnabled(false);
        findViewById(R.id.tv_free_download_btn).setEnabled(false);
        /** Download Item **/
        final View progressLayout = getLayoutInflater().inflate(R.layout.download_progress_layout, null);

        final AlertDialog downloadDialog = new AlertDialog.Builder(StickerStoreDetailPageActivity.this)
                .setTitle(contentDataItem.getName())
                .setView(progressLayout)
                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
        downloadDialog.setCancelable(false);
        // Replacing the negative button's listener after show() keeps the dialog open on click.
        // Cancel only asks the vendor to stop and disables itself, and the dialog goes away later
        // through the error callback.
        downloadDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContentVendor.cancelContentDownload(contentDataItem);
                isNeedToUpdate = false;
                mIsDownloadCancelling = true;
                v.setEnabled(!mIsDownloadCancelling);
            }
        });
        downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                findViewById(R.id.tv_download_btn).setEnabled(true);
                findViewById(R.id.tv_free_download_btn).setEnabled(true);
            }
        });

        // Cleared before getContent, so that a cancel flag left over from an earlier download
        // cannot mark this one as cancelled.
        mIsDownloadCancelling = false;

        final ProgressBar progressBar = (ProgressBar)progressLayout.findViewById(R.id.download_progress_bar);
        final TextView percentageTextView = (TextView)progressLayout.findViewById(R.id.download_percentage_textview);

        mContentVendor.getContent(contentDataItem, new ContentVendor.OnContentCallback() {
            @Override
            public void onDownloadProgress(ContentDataItem item, int percentage) {
                progressBar.setProgress(percentage);
                percentageTextView.setText(percentage + " %");
            }

            @Override
            public void onUpdateContent(ContentDataItem item) {
                // On completion, the open button is shown and isNeedToUpdate makes back return 11.
                // Only free items send the download event, and the sticker tab is flagged for
                // update.
                if (downloadDialog.isShowing()) {
                    downloadDialog.dismiss();
                }

                setBtnState(View.GONE, View.GONE, View.VISIBLE, isEnabled(item));
                isNeedToUpdate = true;

                if (!item.getPrice()) {
                    // send Sticker download GA
                    AsusTracker.sendEvents(StickerStoreDetailPageActivity.this.getApplicationContext(),
                            "Sticker Shop", "Action Download Sticker", "id = " + item.getID(), null);
                    AsusTracker.sendStickerStoreEvents(StickerStoreDetailPageActivity.this.getApplicationContext(),
                            "Sticker Shop", "Action Download Sticker", "id = " + item.getID(), null);
                }

                Utils.setUpdateStickerTabFlag(StickerStoreDetailPageActivity.this);
            }

            @Override
            public void onError(ContentDataItem item, Bundle error) {
                // ContentDownloadErrorHelper decides whether the error ends the download. The
                // dialog closes only when it returns true.
                isNeedToUpdate = false;
                if (ContentDownloadErrorHelper.getInstance().onError(item, error,
                        mIsDownloadCancelling, StickerStoreDetailPageActivity.this, mContentVendor, "sticker",
                        StickerStoreDetailPageActivity.this, this)) {
                    if (downloadDialog.isShowing()) {
                        downloadDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Copies the launch extras, or a new bundle when there are none, and adds "sticker_id". It
     * then returns result 11 and closes the page.
     */
    private void sendIntent(String id) {
        Intent i = getIntent();
        Bundle bundle = null;

        if (i != null) {
            bundle = i.getExtras();
        }

        Intent intent = new Intent();

        if (bundle == null) {
            bundle = new Bundle();
        }

        bundle.putString("sticker_id", id);

        intent.putExtras(bundle);
        setResult(11, intent);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * The block dialog is closed before leaving. Result 11 is set first and 14 replaces it. Result
     * 15, with "sticker_id" and "sticker_purchase_state", is set only when neither applies, a
     * purchase result was successful, and an item is loaded.
     */
    @Override
    public void onBackPressed() {
        closeBlockDialog();
        if (isNeedToUpdate) {
            setResult(11);
        }

        if (isNeedToUpdateList) {
            setResult(14);
        }

        if (!isNeedToUpdate && !isNeedToUpdateList && mIsNeedToUpdateItemPurchaseState && mContentDataItem != null) {
            final Intent data = new Intent();
            data.putExtra("sticker_id", mContentDataItem.getID());
            data.putExtra("sticker_purchase_state", mContentDataItem.getIsPurchase());
            setResult(15, data);
        }
        super.onBackPressed();
    }

    /**
     * Pending polls are removed so that message 2 cannot reach this activity after teardown. Then
     * the bitmap tasks are cancelled, the bitmaps recycled and the vendor released.
     */
    @Override
    protected void onDestroy() {
        if (mHandler != null) {
            mHandler.removeMessages(2);
        }
        clearTasks();
        clearImageView();
        if (mContentVendor != null) {
            ContentVendorHelper.deinit(StickerStoreDetailPageActivity.this, mContentVendor);
        }
        super.onDestroy();
    }

    public void clearTasks() {
        for (LoadBitmapTask task : mLoadBitmapTasks) {
            if (task != null) {
                // An AsyncTask cancelled this way does not call onPostExecute, so no bitmap from
                // it reaches the views after teardown.
                task.cancel(true);
            }
        }
        mLoadBitmapTasks.clear();
    }

    public void clearImageView() {
        if (imageView != null && imageView.length > 0) {
            for (ImageView iv : imageView) {
                Utils.recycleBitmapFromImageView(iv);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onUpdateIndexFinish() {
    }

    /**
     * The spinner stops on every list arrival, and a list missing under "KEY_ITEMS_DATA" is
     * ignored.
     */
    @Override
    public void onUpdateContentList(Bundle data) {
        stopShowRefreshAnimation();
        ArrayList<ContentDataItem> arrayList = data.getParcelableArrayList("KEY_ITEMS_DATA");
        if (arrayList == null) {
            return;
        }

        Log.d("StickerStoreDetailPageActivity", "[onUpdateContentList] updateFlag: " + updateFlag +
                ", updateId: " + updateId);
        // This is the route after an account pick. It re-finds updateId in the new list, repaints
        // only the price, marks the list as changed so that back returns 14, and closes the block
        // dialog opened by the download button.
        if (updateFlag && updateId != null) {
            new AsyncTask<Void, Void, Void>() {
                private ArrayList<ContentDataItem> items;
                @Override
                protected Void doInBackground(Void... params) {
                    mContentDataItem = getContentDataItemById(updateId, items);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    mHasGoogleAccount = Utils.deviceHasGoogleAccount(getApplicationContext());
                    updatePrice(mHasGoogleAccount);
                    isNeedToUpdateList = true;
                    if (updateBtnStateFlag) {
                        closeBlockDialog();
                    }
                }

                // Hands the list to the anonymous task before execute, because the task has no
                // constructor that could take it.
                AsyncTask<Void, Void, Void> init(ArrayList<ContentDataItem> items) {
                    this.items = items;
                    return this;
                }
            }.init(arrayList).execute();
        } else {
            Log.d("StickerStoreDetailPageActivity", "onUpdateContentList mReloadSticker: " +
                    mReloadSticker + " / " + mReloadStickerId);
            // Runs only when no item has loaded yet or a pull-to-refresh is in progress. Ordinary
            // list arrivals after the first load change nothing here.
            if (mContentDataItem == null || mReloadSticker) {
                if (getIntent() == null) {
                    return;
                }

                final Bundle bundle = getIntent().getExtras();
                if (bundle != null && !bundle.isEmpty()) {
                    final String id = bundle.getString("StickerDetailPageId");

                    new AsyncTask<Void, Void, Void>() {
                        private ArrayList<ContentDataItem> items;

                        @Override
                        protected Void doInBackground(Void... params) {
                            // A first load looks up the intent id, and a reload looks up
                            // mReloadStickerId. If nothing matches, the item becomes null, and
                            // init and updatePrice then do nothing.
                            if (!mReloadSticker) {
                                mContentDataItem = getContentDataItemById(id, items);
                            } else {
                                mContentDataItem = getContentDataItemById(mReloadStickerId, items);
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            StickerStoreDetailPageActivity.this.init();
                        }

                        AsyncTask<Void, Void, Void> init(ArrayList<ContentDataItem> items) {
                            this.items = items;
                            return this;
                        }
                    }.init(arrayList).execute();
                }
            }
        }
    }

    @Override
    public void onUpdateThumbnail(ContentDataItem item) {
        // Callbacks for other items are dropped. The slot's ImageView is set before the task
        // starts, so onPostExecute can recycle and fill it.
        if (item != null && checkItem(item)) {
            String path = item.getThumbnail().getLocalPath();
            imageView[0] = (ImageView) findViewById(R.id.iv_avatar);
            LoadBitmapTask task = new LoadBitmapTask(path, 0);
            mLoadBitmapTasks.add(task);
            AsyncTaskUtil.executeInParallel(task);
        }
    }

    @Override
    public void onUpdatePreview(ContentDataItem item) {
        // Preview images go into slot 1, and its spinner slot is assigned here as well.
        if (item != null && checkItem(item)) {
            String path = item.getPreview().getLocalPath();
            imageView[1] = (ImageView) findViewById(R.id.iv_preview);
            progressBar[1] = (ProgressBar) findViewById(R.id.progress_bar_preview);
            LoadBitmapTask task = new LoadBitmapTask(path, 1);
            mLoadBitmapTasks.add(task);
            AsyncTaskUtil.executeInParallel(task);

        }
    }

    @Override
    public void onUpdateBanner(ContentDataBanner item) {
    }

    @Override
    public void onUpdateSample(ContentDataItem item, int sampleIndex) {
        // Sample 0 maps to slot 2 and sample 1 to slot 3; any other index draws nothing. The path
        // is recorded so a tap can open it full size.
        if (checkItem(item)) {
            ContentDataImage image = item.getSamples().get(sampleIndex);
            if (image != null) {
                String path = image.getLocalPath();
                int imageViewId = -1;
                int progressId = -1;
                int i = -1;

                if (sampleIndex == 0) {
                    i = 2;
                    imageViewId = R.id.iv_sample1;
                    progressId = R.id.progress_bar_sample1;
                    sample1Url = path;
                }

                if (sampleIndex == 1) {
                    i = 3;
                    imageViewId = R.id.iv_sample2;
                    progressId = R.id.progress_bar_sample2;
                    sample2Url = path;
                }

                if (imageViewId != -1 && i != -1) {
                    imageView[i] = (ImageView) findViewById(imageViewId);
                    imageView[i].setVisibility(View.VISIBLE);
                    imageView[i].setOnClickListener(sampleOnClickListener);
                    progressBar[i] = (ProgressBar)findViewById(progressId);
                    progressBar[i].setVisibility(View.VISIBLE);
                    LoadBitmapTask task = new LoadBitmapTask(path, i);
                    mLoadBitmapTasks.add(task);
                    AsyncTaskUtil.executeInParallel(task);
                }
            }
        }
    }

    private View.OnClickListener sampleOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The url stays empty for a view other than the two samples, and for a sample whose
            // image has not arrived yet.
            String url = "";
            switch (v.getId()) {
                case R.id.iv_sample1:
                    url = sample1Url;
                    break;
                case R.id.iv_sample2:
                    url = sample2Url;
                    break;
            }
            if (url != null) {
                Intent intent = new Intent();
                intent.setClass(StickerStoreDetailPageActivity.this, SampleDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("sample_path", url);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    };

    @Override
    public void onErrorOfSample(ContentDataItem item, Bundle error, int sampleIndex) {
        // After the helper handles the error, the failed sample's spinner is hidden. Indices other
        // than 0 and 1 have no spinner to hide.
        ContentDownloadErrorHelper.getInstance().onErrorOfSample(item, error, this, mContentVendor, "sticker",
                this, sampleIndex);
        if (sampleIndex == 0) {
            if (findViewById(R.id.progress_bar_sample1) != null) {
                findViewById(R.id.progress_bar_sample1).setVisibility(View.GONE);
            }
        } else if (sampleIndex == 1) {
            if (findViewById(R.id.progress_bar_sample2) != null) {
                findViewById(R.id.progress_bar_sample2).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onErrorOfList(Bundle error) {
        // The spinner stops before the helper runs, so a failed list fetch never leaves it
        // spinning.
        stopShowRefreshAnimation();
        ContentDownloadErrorHelper.getInstance().onErrorOfList(error, this, mContentVendor, "sticker",
                this);
    }

    @Override
    public void onErrorOfThumbnail(ContentDataItem item, Bundle error) {
        ContentDownloadErrorHelper.getInstance().onErrorOfThumbnail(item, error, this, mContentVendor, "sticker",
                this);
        // Hides the avatar spinner, which init shows before the thumbnail request.
        if (findViewById(R.id.progress_bar_avatar) != null) {
            findViewById(R.id.progress_bar_avatar).setVisibility(View.GONE);
        }
    }

    @Override
    public void onErrorOfPreview(ContentDataItem item, Bundle error) {
        ContentDownloadErrorHelper.getInstance().onErrorOfPreview(item, error, this, mContentVendor, "sticker",
                this);
        if (findViewById(R.id.progress_bar_preview) != null) {
            findViewById(R.id.progress_bar_preview).setVisibility(View.GONE);
        }
    }

    @Override
    public void onErrorOfBanner(ContentDataBanner item, Bundle error) {
        ContentDownloadErrorHelper.getInstance().onErrorOfBanner(item, error, this, mContentVendor, "sticker",
                this);
    }

    /**
     * The change is posted to the layout's queue, while the isRefreshing check happens at call
     * time.
     */
    private void startShowRefreshAnimation() {
        if (mSwipeRefreshLayout != null && !mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            });
        }
    }

    private void stopShowRefreshAnimation() {
        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Polls every 500 ms until the item's files exist, then switches the page to the open state.
     * If the vendor stops downloading or queuing the item first, the download button is restored.
     */
    private void checkItemDownloadStatus() {
        boolean downloaderFinish = isDownloaded(mContentDataItem);
        if (!downloaderFinish) {
            if (mContentVendor.isContentDownloading(mContentDataItem) ||
                    mContentVendor.isContentdWaiting(mContentDataItem)) {
                mHandler.sendEmptyMessageDelayed(2, 500);
            } else {
                setBtnState(View.VISIBLE, View.GONE, View.GONE, isEnabled(mContentDataItem));
            }
        } else {
            // Removing queued polls before switching to the open state stops a leftover message 2
            // from running another check.
            mHandler.removeMessages(2);
            setBtnState(View.GONE, View.GONE, View.VISIBLE, isEnabled(mContentDataItem));
        }
    }

    /**
     * Decodes the image file at path for slot index (0 avatar, 1 preview, 2 and 3 samples) off the
     * main thread, then hands the bitmap to that slot.
     */
    public final class LoadBitmapTask extends AsyncTask<Object, Void, Bitmap> {
        private String path;
        private int index;

        public LoadBitmapTask(String path, int index) {
            this.path = path;
            this.index = index;
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            Bitmap bitmap = null;
            if (!isCancelled() && path != null) {
                File file = new File(path);
                if (file.exists()) {
                    // The first pass only reads the bounds, which getLayoutSize needs to choose
                    // the target size and Utils.calculateInSampleSize needs to pick a reduced
                    // decode.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    // The avatar and preview decode only when both dimensions are known. The
                    // samples always go on, even when the bounds read failed.
                    if (options.outWidth != -1 && options.outHeight != -1 || (index != 0 && index != 1)) {
                        int [] size = getLayoutSize(index, options);
                        int width = size[0];
                        int height = size[1];

                        options.inSampleSize = Utils.calculateInSampleSize(options, width, height);

                        options.inJustDecodeBounds = false;

                        Bitmap originalBitmap = BitmapFactory.decodeFile(path, options);
                        // The sampled bitmap is then scaled to the exact target. For example, a
                        // 255x200 sample is scaled to 510x400 on a 1080 px screen.
                        bitmap = Utils.getScaledBitmap(originalBitmap, width, height, true);
                    }
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                // The old bitmap in the slot is recycled before the new one is set. A null result
                // leaves the spinner showing.
                Utils.recycleBitmapFromImageView(imageView[index]);
                progressBar[index].setVisibility(View.GONE);

                // The avatar's circle background appears only when a theme color was parsed.
                if (index == 0 && themeColor != -1) {
                    CircleBgView circleBgView = (CircleBgView) findViewById(R.id.layout_Circle_bg);
                    circleBgView.setColor(themeColor);
                    circleBgView.setVisibility(View.VISIBLE);
                }

                if (index == 1) {
                    // The padding view under the preview takes the preview's height and the theme
                    // color, if there is one.
                    findViewById(R.id.iv_button_padding).getLayoutParams().height = result.getHeight();

                    if (themeColor != -1) {
                        findViewById(R.id.iv_button_padding).setBackgroundColor(themeColor);
                    }
                }

                // The sample row takes the height of whichever sample finishes last.
                if (index == 2 || index == 3) {
                    View v = findViewById(R.id.sampleLayout);
                    if (v.getHeight() != result.getHeight()) {
                        v.getLayoutParams().height = result.getHeight();
                    }
                }
                imageView[index].setImageBitmap(result);
                imageView[index].invalidate();
            }
        }
    }
}
