package com.teltario.collage.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import com.teltario.collage.R;
import com.teltario.collage.draft.recommand.Template.AbstractTemplate;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.stickerpicker.StickerTabContainerLayout;
import com.teltario.collage.template.FestivalTemplatesUtils;
import com.teltario.collage.template.TemplateActivity;
import com.teltario.collage.ui.TemplatesContainerLayout;
import com.teltario.collage.util.CheckPermissionHelper;
import com.teltario.collage.util.FloatingViewBuilder;
import com.teltario.collage.util.FloatingViewRootLayoutContainer;
import com.teltario.collage.util.PhotoEffectUtils;
import com.teltario.collage.util.WeakReferenceHandler;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.purchase.PurchaseManager;
import com.teltario.utility.exif.ExifInterface;
import com.teltario.utility.exif.ExifTag;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Base for the collage editing screens: handles the home, send, save and resolution menu items,
 * background saving, analytics events and picture tags.
 */
public abstract class AbstractCollageActivity
        extends AppCompatActivity
        implements View.OnClickListener, MenuHelper.UpdateListener
        , StickerTabContainerLayout.OnClickStickerTabListener
        , TemplatesContainerLayout.OnClickTemplateListener, FloatingViewBuilder, FloatingViewRootLayoutContainer
        , WeakReferenceHandler.MessageHandler, ContentVendor.OnVendorCallback, PurchaseManager.OnIabRestore {

    protected TemplatesContainerLayout mTemplatesContainerLayout;


    protected String[] mReturnIds = null;


    private boolean mFromFileManager = false;
    protected boolean mFromPromotion = false;
    protected int mPromotionNotifyID = -1;
    protected String mFromDraftThumbnail;
    public boolean mFromDraft = false;
    public int mDraftFromPage = -1;
    private boolean mFromDraftBundle = false;
    private boolean mFromDraftBundleSave = false;
    public boolean mHaveDraftFilter = false;
    protected boolean mDraftFilter = false;
    private int mPromotionId = -1;
    private int mDraftId = -1;

    /*For save*/
    protected static File SAVE_PATH = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/PhotoCollage");

    protected WeakReferenceHandler mHandler;



    protected ArrayList<String> mUsedFxList = new ArrayList<String>();


    private boolean mSavingDialogueFromResolution = false;

    private boolean mDraftClick = true;

    private ArrayList<String> tagList;


    private String mCallingPackageName;

    private ArrayList<CollageFloatingViewInfo> mFloatingViewInfoList = new ArrayList<CollageFloatingViewInfo>();

    private FrameLayout mImageBackgroundLayout;


    private HandlerThread mSavingHandlerThread;
    private Handler mSavingHandlerThreadHandler;
    private AlertDialog mSavingDialog;
    private ProgressDialog mSavingProgressDialog;
    private String mRequestFilename;
    private int mSavingResolution;

    /**
     * Logs analytics, builds the picture tags and stores the chosen resolution and path, then
     * renders and writes the picture on a background thread. Results come back through mHandler.
     */
    private void savingActions(final int mCurrentResolution, final int mCurrentPath) {
        if (mFromDraft) {
            AsusTracker.sendEvents(getApplicationContext(), "InstantPhoto", "Action_Moment_info", "Label: Click edit_btn and save photo", null);

        }
        // A saved draft bundle drops its thumbnail file and the decoded image derived from it, and
        // switches to the "saved" state that the home button checks.
        if (mFromDraftBundle) {
            if (!TextUtils.isEmpty(mFromDraftThumbnail)) {
                File thumbnailFile = new File(mFromDraftThumbnail);
                if (thumbnailFile != null)
                    thumbnailFile.delete();
                File thumbnailDecodeFile = new File(AbstractTemplate.getImageName(getApplicationContext(), mFromDraftThumbnail));
                if (thumbnailDecodeFile != null)
                    thumbnailDecodeFile.delete();
            }
            mFromDraftBundleSave = true;
            mFromDraftBundle = false;

        }

        boolean isSticker = false;
        // Record the parameters that save picture
        getFloatingViewUtils().setFloatingViewSelect(getCurrentSelectedFloatingViewId(mFloatingViewInfoList), false);

        ArrayList<CollageFloatingViewInfo> infoList = getFloatingViewInfoList();
        if (infoList != null && !infoList.isEmpty()) {
            for (int i = 0; i < infoList.size(); i++) {
                CollageFloatingViewInfo floatInfo = infoList.get(i);
                // A font wins over an image path; a floating view counts as a sticker only if it
                // is not default, has an image path and its type is not 77.
                if (!floatInfo.isDefault() && floatInfo.getFontName() != null) {
                    AsusTracker.sendEvents(getApplicationContext(), "Edit Page Button", "Action Save Font", floatInfo.getFontName(), null);
                } else if (!floatInfo.isDefault() && floatInfo.getImagePath() != null && floatInfo.getType() != 77) {
                    AsusTracker.sendEvents(getApplicationContext(), "Edit Page Button", "Action Save Sticker", floatInfo.getImagePath(), null);
                    AsusTracker.sendStickerStoreEvents(getApplicationContext(), "Edit Page Button", "Action Save Sticker", floatInfo.getImagePath(), null);
                    isSticker = true;
                }
            }
        }
        // mReturnIds must be non-null here; its length gives "num", e.g. "num=4, id=" plus the
        // clicked template id.
        String gridNumId = "num=" + mReturnIds.length + ", id=" + mTemplatesContainerLayout.getClickedTemplateId(getCurrentSelectTemplateIndex());
        tagList = new ArrayList<String>();
        // Tags and effect names are resolved in an English copy of the configuration, so the tags
        // written into the picture do not depend on the device language.
        Configuration config = new Configuration(getApplicationContext().getResources().getConfiguration());
        config.setLocale(Locale.ENGLISH);
        Context enContext = getApplicationContext().createConfigurationContext(config);
        tagList.add(enContext.getResources().getString(2131230927));
        if (this instanceof CollageActivity) {

            AsusTracker.sendEvents(getApplicationContext(), "Edit Page Button", "Action Save Grid", gridNumId, null);
            AsusTracker.sendEvents(getApplicationContext(), "Edit Page Button", "Action Save Background", ("background: " + ((CollageActivity) this).getCurrentColorIndex()), null);

            tagList.add(enContext.getResources().getString(2131231015));

            // Category priority: send, send-multiple, edit, gallery edit, else the calling package
            // name. A null category sends no event.
            if (isFromSendIntent() || isFromEditIntent() || isFromCustomEdit() || isFromSendMultipleIntent()) {
                String asusTrackerCategory = null;
                if (isFromSendIntent()) {
                    asusTrackerCategory = "From Send";
                } else if (isFromSendMultipleIntent()) {
                    asusTrackerCategory = "From Send Multiple";
                } else if (isFromEditIntent()) {
                    asusTrackerCategory = "From Edit";
                } else if (isFromGalleryEdit()) {
                    asusTrackerCategory = "From Gallery Edit";
                } else {
                    asusTrackerCategory = mCallingPackageName;
                }
                final String asusTrackerAction = "Action Save";
                final String asusTrackerLabel = "Grid, background: " + ((CollageActivity) this).getCurrentColorIndex();
                if (asusTrackerCategory != null) {
                    AsusTracker.sendEvents(getApplicationContext(), asusTrackerCategory, asusTrackerAction, asusTrackerLabel, null);
                }
            }

        } else if (this instanceof TemplateActivity) {
            String fxName = ((TemplateActivity) this).getFxName();

            // The literal string "null" is treated the same as no effect.
            if (fxName != null && !fxName.equals("null")) {
                AsusTracker.sendEvents(getApplicationContext(), "Edit Page Button", "Action Save Fx", PhotoEffectUtils.getString(enContext, fxName), null);
                tagList.add(enContext.getResources().getString(2131231008));
            } else {
                AsusTracker.sendEvents(getApplicationContext(), "Edit Page Button", "Action Save Magazine", gridNumId, null);
                tagList.add(enContext.getResources().getString(2131231039));
            }
            String templateString = mTemplatesContainerLayout.getClickedTemplateName(getCurrentSelectTemplateIndex());
            String tagFestivalName = FestivalTemplatesUtils.getFestivalString(enContext, templateString);
            // Without a festival name, the raw template name becomes the tag; a null name adds no
            // tag.
            if (tagFestivalName == null) {
                tagFestivalName = templateString;
            }
            if (tagFestivalName != null) {
                tagList.add(tagFestivalName);
            }
            // Unlike the grid branch above, send-multiple is checked before send here.
            if (isFromSendIntent() || isFromEditIntent() || isFromCustomEdit() || isFromSendMultipleIntent()) {
                String asusTrackerCategory = null;
                if (isFromSendMultipleIntent()) {
                    asusTrackerCategory = "From Send Multiple";
                } else if (isFromSendIntent()) {
                    asusTrackerCategory = "From Send";
                } else if (isFromEditIntent()) {
                    asusTrackerCategory = "From Edit";
                } else if (isFromGalleryEdit()) {
                    asusTrackerCategory = "From Gallery Edit";
                } else {
                    asusTrackerCategory = mCallingPackageName;
                }
                final String asusTrackerAction = "Action Save";
                String asusTrackerLabel = "Magazine, " + gridNumId;

                if (asusTrackerCategory != null) {
                    AsusTracker.sendEvents(getApplicationContext(), asusTrackerCategory, asusTrackerAction, asusTrackerLabel, null);
                }
            }

            this.trackGaOfThemeDiy("Action Save", "Magazine, " + gridNumId);

        }

        // Only notify IDs 2, 5, 4 and 8 produce a promotion event; any other value, including -1,
        // sends none.
        if (mPromotionNotifyID == 2) {
            AsusTracker.sendEvents(getApplicationContext(), "Promotion", "Action Save Grid", "Promotion: Save Retrospect Promotion", null);
        } else if (mPromotionNotifyID == 5) {
            AsusTracker.sendEvents(getApplicationContext(), "Promotion", "Action Save Grid", "Promotion: Save Retrospect Week Promotion", null);
        } else if (mPromotionNotifyID == 4) {
            AsusTracker.sendEvents(getApplicationContext(), "Promotion", "Action Save Magazine", "Promotion: Save Festival Promotion", null);
        } else if (mPromotionNotifyID == 8) {
            AsusTracker.sendEvents(getApplicationContext(), "Promotion", "Action Save Magazine", "Promotion: Save Continuous Promotion", null);
        }

        // Null, empty and literal "null" effect names are skipped.
        for (String fxName : mUsedFxList) {
            if (fxName != null && !TextUtils.isEmpty(fxName) && !fxName.equals("null")) {
                tagList.add(PhotoEffectUtils.getString(enContext, fxName));
            }
        }
        if (isSticker) {
            tagList.add(enContext.getResources().getString(2131231177));
        }
        SharedPreferences sharedPref = getSharedPreferences("SHARE_PREF", MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPref.edit();
        // These preferences are written before saving starts; the save menu reads the path back
        // later.
        edit.putInt("PREFER_PICTURE_RESOLUTION", mCurrentResolution);
        edit.putInt("PREFER_PICTURE_PATH", mCurrentPath);
        edit.apply();

        // One saving thread is created lazily and reused, so saves posted to it run one after
        // another, never in parallel.
        if (mSavingHandlerThread == null) {
            mSavingHandlerThread = new HandlerThread("Saving");
            mSavingHandlerThread.start();
        }

        // Any previous progress dialog is dismissed before a new one replaces the field, so only
        // one stays on screen.
        if (mSavingProgressDialog != null && mSavingProgressDialog.isShowing()) {
            mSavingProgressDialog.dismiss();
        }
        mSavingProgressDialog = ProgressDialog.show(this, "", getString(2131231142), false);

        if (mSavingHandlerThreadHandler == null)
            mSavingHandlerThreadHandler = new Handler(mSavingHandlerThread.getLooper());

        // Render and write the picture off the UI thread
        mSavingHandlerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null requested name falls back to a timestamp of the form yyyyMMdd_HHmmss,
                // built on the saving thread at the moment of the save.
                String filenameStr = mRequestFilename;
                if (filenameStr == null) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                    filenameStr = format.format(new Date());
                }

                // Draft clicks write into the app's private files directory; other saves go to
                // SAVE_PATH. The last flag is true unless this is a draft click outside messenger
                // mode.
                String pathName = saveToLocal(mImageBackgroundLayout, filenameStr,
                        mDraftClick ? getFilesDir() : SAVE_PATH,
                        mCurrentResolution, ".jpg",
                        Bitmap.CompressFormat.JPEG, tagList, (!mDraftClick || isMessengerMode()));
                Log.d("AbstractCollageActivity", "pathName = " + (pathName != null) + ", mFromDraft = " + mFromDraft + ", mDraftId = " + mDraftId);
                Log.d("AbstractCollageActivity", "mFromDraft = " + mFromDraft + ", mFromPromotion = " + mFromPromotion);
                if (pathName != null) {
                    mDraftFilter = false;
                    if (mDraftClick) {
                        saveDraft(filenameStr, pathName);
                    }
                    // After a successful save, the source item is removed: the draft if it was
                    // opened from draft page 1, otherwise the promotion, then listeners get update
                    // 1.
                    if ((mFromDraft && mDraftFromPage == 1 && mDraftId != -1) ||
                            (mFromPromotion && mPromotionId != -1)) {
                        deleteDraftItem(mFromDraft ? mDraftId : mPromotionId, 1);
                        notifyUpdate(1, null, null, false);
                    }
                    try {
                        // On success message 3 goes out, on failure message 7; message 1 follows
                        // either way.
                        mHandler.sendEmptyMessage(3);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                } else {
                    mHandler.sendEmptyMessage(7);
                }

                try {
                    mHandler.sendEmptyMessage(1);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @SuppressLint("InflateParams")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // While mHaveDraftFilter is set, the home button does nothing beyond the super
                // call at the end.
                if (!mHaveDraftFilter) {
                    leaveCheck();
                    disableTips();
                    // A draft bundle saved from draft page 1 returns to the main tabs with the
                    // draft page extra set to 2.
                    if (mFromDraftBundleSave && mDraftFromPage == 1) {
                        Intent intend = new Intent();
                        intend.setClass(this, CollageMainTabActivity.class);
                        intend.putExtra("BackFromPhotoCollageDraft", true);
                        intend.putExtra("INTENT_FROM_DRAFT_PAGE", 2);
                        startActivity(intend);
                    } else if (mFromFileManager || mFromDraftBundle || (mFromDraftBundleSave && mDraftFromPage == 2)) {
                        super.onBackPressed();
                    } else if (isFromSendIntent() || isFromEditIntent() || isFromCustomEdit() || isFromSendMultipleIntent() || isFromGallery()) {
                        showLeaveCheckDialog();
                    } else {
                        startPicker();
                    }
                }
                break;
            case R.id.action_send:
                // Send logs its own event and then falls through, with no break, into the save and
                // resolution handling below.
                AsusTracker.sendEvents(getApplicationContext(), "Edit Page Button", "Action Select", "Edit_Page: Send Back To Messenger", null);
            case R.id.action_save:

            case R.id.resolution:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    CheckPermissionHelper.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 3);
                }
                // No new save or dialog starts while a save's progress dialog is still showing.
                if (mSavingProgressDialog == null || !mSavingProgressDialog.isShowing()) {
                    AsusTracker.sendEvents(getApplicationContext(), "Edit Page Button", "Action Select", "Edit_Page: Resolution", null);

                    SharedPreferences sharedPref = getSharedPreferences("SHARE_PREF", MODE_PRIVATE);
                    final int mPrefPath = sharedPref.getInt("PREFER_PICTURE_PATH", 0);

                    // A stored resolution other than -1 saves at once, reusing the stored path
                    // preference (0 if never set); the resolution item itself, or no stored
                    // resolution, opens the saving dialog.
                    if (mSavingResolution != -1 && id != R.id.resolution) {
                        savingActions(mSavingResolution, mPrefPath);
                    } else {
                        mSavingDialogueFromResolution = true;
                        showSavingDialog(mSavingDialogueFromResolution);
                        mSavingDialog.show();

                    }
                }
                break;
            default:
                break;
        }

        // The super call runs for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes the tags into the maker note as one string, e.g. tags "a" and "b" give
     * "<ZenCircleTag>a,b</ZenCircleTag>". An empty list gives only the enclosing pair. Returns
     * false and changes nothing if either argument is null.
     */
    private boolean setZenCircleTags(List<String> tags, ExifInterface exif) {
        boolean result = false;

        if ((exif != null) && (tags != null)) {
            StringBuilder sb = new StringBuilder();
            String tag = "<ZenCircleTag>";
            sb.append(tag);
            for (int i = 0; i < tags.size(); i++) {
                String tagValue = tags.get(i);
                if(i > 0) {
                  sb.append(',');
                }
                sb.append(tagValue);
            }
            sb.append("</ZenCircleTag>");
            ExifTag et = exif.buildTag(ExifInterface.TAG_MAKER_NOTE, sb.toString());
            exif.setTag(et);
            result = true;
        }
        return result;
    }

    /**
     * Does nothing here; subclasses may override it to add extras to the saving intent.
     */
    public void putExtrasToSavingIntent(Intent intent) {}
}
