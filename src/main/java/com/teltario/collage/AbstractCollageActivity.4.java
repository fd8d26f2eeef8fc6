/*
 * Base activity for the collage edit screen. It applies text edited on another screen to floating
 * views, handles the options menu and saves the composed layout as a JPEG. A save starts in
 * onOptionsItemSelected, either directly or through a resolution dialog, and continues in
 * savingActions. savingActions sends analytics, builds English tags and queues a message on a
 * background HandlerThread. That thread calls saveToLocal and posts a result code to mHandler. The
 * saving path shares tagList, mSavingProgressDialog and the "PREFER_PICTURE_RESOLUTION" preference
 * between the UI thread and the saving thread; setZenCircleTags joins such tags into the EXIF
 * maker note.
 */
package com.teltario.collage;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.teltario.collage.GoogleAnalytics.AsusTracker;
import com.teltario.collage.floatingview.FloatingView;
import com.teltario.collage.floatingview.FloatingViewUtils;
import com.teltario.collage.floatingview.FontAdapter;
import com.teltario.collage.template.FestivalTemplatesUtils;
import com.teltario.collage.template.TemplateActivity;
import com.teltario.collage.ui.EncourageUsDialog;
import com.teltario.collage.ui.TemplatesContainerLayout;
import com.teltario.collage.util.FloatingViewBuilder;
import com.teltario.collage.util.GeoInfo;
import com.teltario.collage.util.MessageHandler;
import com.teltario.collage.util.PhotoEffectUtils;
import com.teltario.utility.exif.ExifInterface;
import com.teltario.utility.exif.ExifTag;
import com.uservoice.uservoicesdk.UserVoice;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class AbstractCollageActivity extends FragmentActivity implements
        View.OnClickListener, TemplatesContainerLayout.OnClickTemplateListener, MessageHandler, FloatingViewBuilder {
    /**
     * Only its length is used here, as the "num=" part of the analytics label built when saving.
     */
    protected String[] mReturnIds = null;
    protected TemplatesContainerLayout mTemplatesContainerLayout;
    private FrameLayout mImageBackgroundLayout;
    /**
     * Static, so it is resolved once when the class loads: a "PhotoCollage" folder under the
     * shared public Pictures directory, used as the target of every save.
     */
    protected static File SAVE_PATH = new File(Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()
            + "/PhotoCollage");
    /**
     * Created lazily on the first save and reused afterwards, so queued saves run one after
     * another on a single thread.
     */
    private HandlerThread mSavingHandlerThread;
    private Handler mSavingHandlerThreadHandler;
    /**
     * Receives the result code posted by the saving thread once saveToLocal returns.
     */
    protected MyHandler mHandler;
    private boolean mFromGallery = false;
    /**
     * Shown while a save is running; its showing state also blocks a second save request from the
     * menu.
     */
    private ProgressDialog mSavingProgressDialog;
    /**
     * Held so the negative button can dismiss and forget the feedback permission dialog.
     */
    private AlertDialog mCTADialog;
    /**
     * Replaced on each save and read later on the saving thread, so it carries the tags of the
     * most recent save request.
     */
    private ArrayList<String> tagList;
    /**
     * Used by savingActions to find the currently selected floating view before the capture.
     */
    private ArrayList<CollageFloatingViewInfo> mFloatingViewInfoList =
            new ArrayList<CollageFloatingViewInfo>();

    /**
     * Applies the text edited elsewhere to its floating view and its reflections,
     * then updates the control buttons.
     */
    private void requestEditText(Intent doc) {
        if (doc != null) {
            Bundle extras = doc.getExtras();
            if (extras != null && !extras.isEmpty()) {
                // Both an empty string and a missing "after" key end up here as empty text, so the
                // view is left unchanged.
                String textContent = extras.getString("after", "");
                if(!textContent.isEmpty()) {
                    // A missing "viewId" gives -1, which is treated as no target.
                    int id = extras.getInt("viewId", -1);
                    if(id != -1) {
                        FloatingView fv = (FloatingView) getFloatingViewRootLayout().findViewById(id);
                        if(fv != null) {
                            int outsidePadding = getResources().getDimensionPixelSize(R.dimen.collage_padding_outside_size);
                            int  btnsize = getResources().getDimensionPixelSize(R.dimen.floating_btn_width);
                            fv.getTextView().setText(textContent);
                            FontAdapter.update();
                            CollageFloatingViewInfo info = getFloatingViewInfoById(id);
                            CollageFloatingViewInfo[] reflections = null;
                            if(info != null){
                                reflections = info.getReflections();
                                if (!info.isDefault()) {
                                    // Non-default views are refit inside the background minus the
                                    // outer padding on both sides and one control-button width,
                                    // e.g. a 1000x800 background with padding 20 and button 60
                                    // gives 900x700.
                                    setCorrectViewSize(fv, mImageBackgroundLayout.getWidth()
                                            - outsidePadding * 2 - btnsize, mImageBackgroundLayout.getHeight()
                                            - outsidePadding * 2 - btnsize);
                                }
                            }
                            // Control buttons are placed only after the resized view has been laid
                            // out again; see updateControlBtns.
                            updateControlBtns(fv);
                            ArrayList<CollageFloatingViewInfo> floatingViewInfoList = getFloatingViewInfoList();
                            // Writes the new text state back into the info list at the position
                            // that matches this view id.
                            FloatingViewUtils.saveTextInfo(fv,floatingViewInfoList, getFloatingViewInfoListIndexById(id));
                            if(reflections != null){
                                // Reflections receive only the new text; they are not resized and
                                // their info entries are not updated here.
                                for(CollageFloatingViewInfo reflection : reflections){
                                    id = reflection.getId();
                                    FloatingView fv1 = (FloatingView) getFloatingViewRootLayout().findViewById(id);
                                    fv1.getTextView().setText(textContent);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Repositions the control buttons 300 ms later on the calling thread's looper; a null view is
     * ignored.
     */
    private void delayUpdateControlBtns(final FloatingView fv) {
        if (fv != null) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    fv.updateControlBtnPosition(AbstractCollageActivity.this,
                            getFloatingViewRootLayout());
                }
            }, 300);
        }
    }

    /**
     * Registers a one-shot global layout listener so button positions are computed from the view's
     * new measured size rather than the stale one.
     */
    private void updateControlBtns(final FloatingView fv) {
        final ViewTreeObserver observer = fv.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                fv.updateControlBtnPosition(AbstractCollageActivity.this,
                        getFloatingViewRootLayout());
                // removeOnGlobalLayoutListener exists only from API 16; older releases need the
                // deprecated removeGlobalOnLayoutListener, and without either call the listener
                // would fire on every layout pass.
                if (Build.VERSION.SDK_INT >= 16) {
                        fv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                        fv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Records the resolution picked in the save dialog's spinner; the value stays 0 until an item
     * is selected.
     */
    protected class OnPictureResolutionCheckedListener implements AdapterView.OnItemSelectedListener {
        public int resolution = 0;

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The spinner entries are built in the same order as this array, so a position maps
            // directly to its resolution value.
            int resolutions [] = getResources().getIntArray(R.array.picture_resolution_list);
            resolution = resolutions[position];
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
            // Do nothing.
        }
    }

    /**
     * Runs a save at the given resolution: deselects the current floating view, sends analytics,
     * builds tags, stores the resolution as the new default and queues the capture on the saving
     * thread.
     */
    private void savingActions(int savingResolution) {
        getFloatingViewUtils().setFloatingViewSelect(
                getCurrentSelectedFloatingViewId(mFloatingViewInfoList), false);
        ArrayList<CollageFloatingViewInfo> info = getFloatingViewInfoList();
        if(info != null && !info.isEmpty()){
            // Each non-default view is reported once: as a font if it has a font name, otherwise
            // as a sticker if it has an image path.
            for(int i = 0; i < info.size(); i++){
                CollageFloatingViewInfo view = info.get(i);
                if(!view.isDefault() && view.getFontName() != null) {

                    AsusTracker.sendEvents(
                            getApplicationContext(),
                            "Save Font",
                            "Action Save",
                            view.getFontName(),
                            null);
                }else if(!view.isDefault() && view.getImagePath() != null){
                    AsusTracker.sendEvents(
                            getApplicationContext(),
                            "Save Sticker",
                            "Action Save",
                            view.getImagePath(),
                            null);
                }
            }
        }
        String templateNumId = "num=" + mReturnIds.length + ", id=" + mTemplatesContainerLayout
                .getClickedTemplateId(getCurrentSelectTemplateIndex());

        tagList = new ArrayList<String>();
        // Builds a context fixed to English so the tag strings stay the same whatever the device
        // language is.
        Configuration conf = new Configuration(getApplicationContext().getResources()
                .getConfiguration());
        conf.setLocale(Locale.ENGLISH);
        Context resourceEnglish = getApplicationContext().createConfigurationContext(conf);
        tagList.add(resourceEnglish.getResources().getString(R.string.collage));
        // The subclass type picks the tags: grid saves add one extra tag, while template saves add
        // a magazine tag plus a template tag or an fx tag plus the effect name.
        if (this instanceof CollageActivity) {
            AsusTracker.sendEvents(
                    getApplicationContext(),
                    "Save Grid",
                    "Action Save",
                    templateNumId,
                    null);
            tagList.add(resourceEnglish.getResources().getString(R.string.grid));
        } else if (this instanceof TemplateActivity) {
            String fxName = getFxName();
            if (fxName == null) {
                String festivalList = templateNumId;
                AsusTracker.sendEvents(
                        getApplicationContext(),
                        "Save Magazine",
                        "Action Save",
                        festivalList,
                        null);
                String templateName =
                        mTemplatesContainerLayout.getClickedTemplateName(getCurrentSelectTemplateIndex());

                String tagName;
                // Templates without a name are tagged with the "modern" string; named ones go
                // through the festival lookup.
                if (TextUtils.isEmpty(templateName)) {
                    tagName = resourceEnglish.getResources().getString(R.string.modern);
                } else {
                    tagName = FestivalTemplatesUtils.getFestivalString(resourceEnglish, templateName);
                }
                tagList.add(resourceEnglish.getResources().getString(R.string.magazine));
                tagList.add(tagName);
            } else {
                // The analytics label uses the localized effect name, while the tag below uses the
                // English one.
                AsusTracker.sendEvents(
                        getApplicationContext(),
                        "Save Fx",
                        "Action Save",
                        PhotoEffectUtils.getString(getApplicationContext(), fxName),
                        null);
                tagList.add(resourceEnglish.getResources().getString(R.string.fx));
                tagList.add(PhotoEffectUtils.getString(resourceEnglish, fxName));
            }
        }

        SharedPreferences spc = getSharedPreferences("SHARE_PREF", MODE_PRIVATE);
        SharedPreferences.Editor shareEditor = spc.edit();
        // The chosen resolution becomes the default, so the next OK press saves without showing
        // the dialog.
        shareEditor.putInt("PREFER_PICTURE_RESOLUTION", savingResolution);
        shareEditor.apply();
        if (mSavingHandlerThread == null) {
            mSavingHandlerThread = new HandlerThread("Saving");
            mSavingHandlerThread.start();
            // Messages carry the resolution in arg1; the file name is a timestamp of the form
            // yyyyMMdd_HHmmss taken when the message is handled.
            mSavingHandlerThreadHandler = new Handler(mSavingHandlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    String str;
                    SimpleDateFormat formatter = new SimpleDateFormat(
                            "yyyyMMdd_HHmmss", Locale.getDefault());
                    str = formatter.format(new Date());

                    String fileUri = saveToLocal(mImageBackgroundLayout, str,
                     SAVE_PATH, msg.arg1, ".jpg", Bitmap.CompressFormat.JPEG, tagList);

                    // One of two empty message codes is posted to the UI handler, depending on
                    // whether saveToLocal returned a URI.
                    if (fileUri == null) {
                        mHandler.sendEmptyMessage(4);
                    } else {
                        mHandler.sendEmptyMessage(3);
                    }

                    if (mSavingProgressDialog != null && mSavingProgressDialog.isShowing()) {
                        mSavingProgressDialog.dismiss();
                    }
                }
            };

        }
        // Any dialog left over from an earlier save is closed before a new one is shown, so only
        // one stays on screen.
        if (mSavingProgressDialog != null && mSavingProgressDialog.isShowing()) {
            mSavingProgressDialog.dismiss();
        }
        mSavingProgressDialog = ProgressDialog.show(
                AbstractCollageActivity.this, "", getString(R.string.saving), false);

        // Uses what=0 and arg1=resolution, which the saving thread reads back as msg.arg1.
        mSavingHandlerThreadHandler.sendMessage(Message.obtain(
                mSavingHandlerThreadHandler, 0,
                savingResolution, 0));
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch falls through to the superclass call at the end, so its result is what this
        // method returns.
        final int action = item.getItemId();
        switch (action) {
        case android.R.id.home:
            leaveCheck();
            if (mFromGallery) {
                super.onBackPressed();
            } else {
                startPicker();
            }
            break;
        case R.id.menu_OK:
        // OK and Resolution share one path; OK saves at once when a resolution was stored earlier,
        // while Resolution always opens the dialog.
        case R.id.menu_Resolution:
            // A save already in progress makes either button do nothing.
            if (mSavingProgressDialog != null && mSavingProgressDialog.isShowing()) {
                break;
            }
            AsusTracker.sendEvents(getApplicationContext(),
                "Edit Page Button",
                "Action Save", null, null);
            SharedPreferences spc = getSharedPreferences("SHARE_PREF",
                                                      MODE_PRIVATE);
            // -1 means no resolution has been saved yet, so even OK opens the dialog.
            int savingResolution = spc.getInt("PREFER_PICTURE_RESOLUTION", -1);
            if (savingResolution != -1 && action != R.id.menu_Resolution) {
                savingActions(savingResolution);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this,
                        5);
                AlertDialog resolutionDialog;
                final OnPictureResolutionCheckedListener onPictureResolutionCheckedListener = new OnPictureResolutionCheckedListener();
                {
                    final View content = getLayoutInflater()
                            .inflate(R.layout.save_option_dialog, null, false);
                    Spinner resolutionSpinner = (Spinner) content.findViewById(R.id.save_resolution);
                    Resources res = getResources();
                    int [] resolutions = res.getIntArray(R.array.picture_resolution_list);
                    int length = resolutions.length;
                    String[] resolutionStrings = new String[length];

                    // The preselection defaults to the second-to-last entry, e.g. index 2 of a
                    // four-entry array, unless an entry equals the stored resolution.
                    int selection = length - 2;
                    int imageHeight = mImageBackgroundLayout.getHeight();
                    int imageWidth = mImageBackgroundLayout.getWidth();
                    // The listed resolution sets the longer side: a tall layout shows "other x
                    // value", a wide one "value x other", and a square one "value x value".
                    boolean imageTall = (imageHeight > imageWidth) ? true : false;
                    boolean imageWide = (imageHeight < imageWidth) ? true : false;
                    for(int i=0; i<length; i++) {
                        if(savingResolution == resolutions[i]) {
                            selection = i;
                        }
                        if(imageTall) {
                            resolutionStrings[i] = getCorrespondingSide(resolutions[i]) + "x" + resolutions[i];
                        } else if(imageWide) {
                            resolutionStrings[i] = resolutions[i] + "x" + getCorrespondingSide(resolutions[i]);
                        } else {
                            resolutionStrings[i] = resolutions[i] + "x" + resolutions[i];
                        }
                    }

                    resolutionSpinner.setAdapter(new ArrayAdapter<>(
                            AbstractCollageActivity.this,
                            R.layout.spinner_item, resolutionStrings));
                    resolutionDialog = builder
                        .setTitle(R.string.save_options)
                        .setView(content)
                        .setPositiveButton(
                                R.string.save,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Saves at whatever the spinner listener recorded last,
                                        // which may still be its initial 0.
                                        savingActions(onPictureResolutionCheckedListener.resolution);
                                    }
                                }).setNegativeButton(
                                android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                }).create();

                    // The listener is attached before setSelection so the preselected entry can be
                    // reported through it.
                    resolutionSpinner.setOnItemSelectedListener(onPictureResolutionCheckedListener);
                    resolutionSpinner.setSelection(selection);

                    resolutionDialog.show();
                }
            }
            break;
            case R.id.menu_Tell_friend:
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                String content = this.getString(R.string.tell_friends_content,
                    this.getResources().getString(R.string.collage));
                content += "\n\n";
                content += "https://play.google.com/store/apps/details?id=com.teltario.collage";
                i.putExtra(Intent.EXTRA_TEXT, content);
                startActivity(Intent.createChooser(i,
                        this.getString(R.string.memu_item_tell_a_friend)));
                break;
            case R.id.menu_encourage_us:
                EncourageUsDialog encourageUsDialog = new EncourageUsDialog(this);
                encourageUsDialog.show();
                break;
            case R.id.menu_Feedback_help:
                Log.d("AbstractCollageActivity", "Show feed back");
                boolean checkBox = false;
                boolean permission = false;
                // For these geographies, feedback opens only after permission: granted opens it
                // directly, and no stored choice shows the dialog. A stored refusal with the box
                // checked falls through both branches, so nothing happens.
                if(GeoInfo.isCNSku() || GeoInfo.isCTA()) {
                    final SharedPreferences sharedPreferences = getSharedPreferences("CTA-shareprefs", Context.MODE_PRIVATE);
                    checkBox = sharedPreferences.getBoolean("CTA-CheckBox", false);
                    permission = sharedPreferences.getBoolean("CTA-Permission", false);
                    if(permission) {
                        UserVoice.launchUserVoice(AbstractCollageActivity.this, 0);
                    } else if(!checkBox && !permission) {
                        AlertDialog.Builder dialog;
                        LayoutInflater mlayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        LinearLayout mCTALayout = (LinearLayout) mlayoutInflater.inflate(R.layout.asus_cta_dialog, null);
                        final CheckBox checkbox = (CheckBox) mCTALayout.findViewById(R.id.cta_checkbox);
                        dialog = new AlertDialog.Builder(this);

                        dialog.setTitle(R.string.cta_permission_request);
                        dialog.setView(mCTALayout);
                        dialog.setCancelable(true);

                        dialog.setPositiveButton(
                                R.string.cta_dialog_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The choice is remembered only when the checkbox is
                                        // ticked; either way, OK opens feedback for this press.
                                        if(checkbox.isChecked()) {
                                            sharedPreferences.edit().putBoolean("CTA-CheckBox", true).apply();
                                            sharedPreferences.edit().putBoolean("CTA-Permission", true).apply();                                        }
                                        UserVoice.launchUserVoice(AbstractCollageActivity.this, 0);
                                    }
                                }
                        );
                        dialog.setNegativeButton(
                                R.string.cta_dialog_notok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // A ticked box with a refusal stores permission false, so
                                        // later taps skip both the dialog and feedback.
                                        if(checkbox.isChecked()) {
                                            sharedPreferences.edit().putBoolean("CTA-CheckBox", true).apply();
                                            sharedPreferences.edit().putBoolean("CTA-Permission", false).apply();
                                        }
                                        if (mCTADialog != null) {
                                            mCTADialog.dismiss();
                                            mCTADialog = null;
                                        }
                                    }
                                }
                        );
                        mCTADialog = dialog.show();
                    }
                } else {
                    UserVoice.launchUserVoice(this, 0);
                }

                break;
            case R.id.menu_About:
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), AboutActivity.class);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Joins the tags with commas inside a ZenCircleTag element and stores the result as the EXIF
     * maker note, e.g. tags "a","b" give "<ZenCircleTag>a,b</ZenCircleTag>". Returns false without
     * touching the file when either argument is null. An empty list still writes the empty
     * element.
     */
    private boolean setZenCircleTags(List<String> tagList, ExifInterface inFile) {
        boolean isSuccessful = false;
        if (inFile != null && tagList != null) {
            StringBuilder xmlStr = new StringBuilder();
            xmlStr.append("<ZenCircleTag>");
            for (int i = 0; i < tagList.size(); i++) {
                String s = tagList.get(i);
                if (i > 0) {
                    xmlStr.append(',');
                }
                xmlStr.append(s);
            }
            xmlStr.append("</ZenCircleTag>");
            String cmt = xmlStr.toString();
            ExifTag tag = inFile.buildTag(ExifInterface.TAG_MAKER_NOTE, cmt);
            inFile.setTag(tag);
            isSuccessful = true;
        }
        return isSuccessful;
    }
}
