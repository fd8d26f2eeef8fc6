package com.teltario.collage.app;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageButton;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import com.teltario.collage.R;
import com.teltario.collage.floatingview.EditActivity;
import com.teltario.collage.floatingview.FloatingTextView;
import com.teltario.collage.floatingview.FloatingView;
import com.teltario.collage.floatingview.FloatingViewUtils;
import com.teltario.collage.floatingview.FontAdapter;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.messenger.FbMessengerActivity;
import com.teltario.collage.popmenu.ui.PopMenu;
import com.teltario.collage.share.ShareActivity;
import com.teltario.collage.stickerpicker.StickerTabContainerLayout;
import com.teltario.collage.template.TemplateActivity;
import com.teltario.collage.ui.TemplatesContainerLayout;
import com.teltario.collage.util.FloatingViewBuilder;
import com.teltario.collage.util.FloatingViewRootLayoutContainer;
import com.teltario.collage.util.TypefaceUtil;
import com.teltario.collage.util.Utils;
import com.teltario.collage.util.WeakReferenceHandler;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.purchase.PurchaseManager;
import com.teltario.utility.exif.ExifInterface;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shared base for the collage editing screens: the save-to-file flow and the template, text and
 * sticker toolbars. saveToLocal treats any subclass that is not CollageActivity as a
 * TemplateActivity.
 */
public abstract class AbstractCollageActivity extends AppCompatActivity implements View.OnClickListener, 
MenuHelper.UpdateListener, StickerTabContainerLayout.OnClickStickerTabListener, TemplatesContainerLayout.OnClickTemplateListener, FloatingViewBuilder, FloatingViewRootLayoutContainer, WeakReferenceHandler.MessageHandler, ContentVendor.OnVendorCallback, PurchaseManager.OnIabRestore{

    public LinearLayout mFunctionMenuLayout;
    
    public LinearLayout mTextFunctionMenuLayout;
    
    public LinearLayout mTextLayout;
    
    protected HorizontalScrollView mHorizontalScrollView; 
    
    public LinearLayout mStickerLayout;
    
    protected HorizontalScrollView mStickerHorizontalScrollView;
    
    protected StickerTabContainerLayout mStickerTabContainerLayout;
    
    protected TemplatesContainerLayout mTemplatesContainerLayout;
    
    protected View mTemplateLayout;
    
    protected GridView list_font;
    
    protected FontAdapter mFontAdapter;
    
    protected LinearLayout text_font_layout;
    
    protected LinearLayout text_textcolor_layout;
    
    protected LinearLayout text_shadow_layout;
    
    protected LinearLayout text_align_layout;
    
    protected LinearLayout text_textbackground_layout;
    
    private int mRatioType = 0;
    
    protected int mCurrentPagerState = 1;
    
    protected String[] mReturnIds = null;
    
    protected boolean isSaved = false;
    
    private boolean mFromGallery = false;
    
    private boolean mFromFileManager = false;
    
    protected boolean mFromPromotion = false;
    
    protected int mPromotionNotifyID = -1;

    protected WeakReferenceHandler mHandler;
    
    public int mDraftFromPage = -1;
    
    private boolean mFromDraftBundleSave = false;
    
    public boolean mHaveDraftFilter = false;
    
    private String mDraftTitle;
    
    private int mId = -1;
    
    private boolean mFromEditIntent = false;
    
    private boolean mFromSendIntent = false;
    
    private boolean mFromSendMultipleIntent = false;
    
    private boolean mExitAfterSave = false;
    
    //Save single photo to Local.
    public String saveToLocal(View beCapturedView, String fileName, File savePath,
            int resolution, String saveExt, Bitmap.CompressFormat compressFormat, List<String> tagList, boolean notifyGallery) {
        // Renders the collage to a file and returns its path, or null when nothing could be
        // captured, storage is short or compression failed. On success, the result goes to
        // Messenger, back to the caller, or on to ShareActivity.
        String savePathed = null;
        String mimeType = null;
        int[] resArr = getResources().getIntArray(2131623973);
        // index ends up one past the entry equal to resolution, so an OutOfMemoryError retries
        // with the next listed value. For example, if resolution equals resArr[1], the first retry
        // uses resArr[2]. If no entry matches, index stays 0 and retries start at resArr[0].
        int index = 0;
        for (int i = 0; i < resArr.length; i++) {
            if (resolution == resArr[i]) {
                index = i + 1;
                break;
            }
        }
        
        Bitmap bitmap = null;
        if (resolution > 0) {
            // Keeps trying until a bitmap is produced. When the list runs out or a
            // NullPointerException occurs, the loop leaves bitmap null and the view's drawing
            // cache is used instead.
            while (true) {
                if (bitmap != null) {
                    break;
                }
                try {
                    bitmap = getScaledDrawingCache(resolution);
                } catch (OutOfMemoryError outOfMemException) {
                    // Asks for memory to be reclaimed before the next, smaller attempt.
                    System.gc();
                    if (index < resArr.length) {
                        resolution = resArr[index++];
                        Log.w("AbstractCollageActivity", "OutOfMemory, try lower resolution: "+resolution, outOfMemException);
                    } else {
                        Log.w("AbstractCollageActivity", "OutOfMemory, use drawing cache.", outOfMemException);
                        break;
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    break;
                }
            }

        } 
        // Also the only source of the image when resolution is zero or negative.
        if (bitmap == null) {
            beCapturedView.setDrawingCacheEnabled(true);
            bitmap = beCapturedView.getDrawingCache();
        }
        if (bitmap == null) {
            return null;
        }
        // Leaves a 1 MiB (1,048,576 byte) margin. The check uses the uncompressed pixel size; for
        // example, a 2000x1500 ARGB_8888 bitmap counts 12,000,000 bytes.
        long availableSpaceBytes = Utils.getAvailableSpace() - 1 * 1024* 1024;
        int saveBitmapSpace = bitmap.getByteCount();
        Log.w("AbstractCollageActivity", "availableSpaceBytes:"+availableSpaceBytes +" bitmap.getByteCount():"+saveBitmapSpace);
        // The cache is released and the bitmap recycled here because the finally block below is
        // not reached on this path.
        if (saveBitmapSpace > availableSpaceBytes) {
            beCapturedView.setDrawingCacheEnabled(false);
            bitmap.recycle();
            Log.w("AbstractCollageActivity", "bitmap.getByteCount() > availableSpaceBytes");
            mHandler.sendEmptyMessage(4);
            return null;
        }
        
        File rootFile = savePath;
        savePathed = rootFile + "/" + fileName + saveExt;
        File file = new File(savePathed);
        if (!rootFile.exists()) {
            rootFile.mkdirs();
        }
        // Never overwrites a file: "name.jpg" is tried first, then "name(2).jpg", "name(3).jpg"
        // and so on until a free name is found.
        int number = 2;
        while (true) {
            
            if (file.exists()) {
                savePathed = rootFile + "/" + fileName + "("+ number + ")" + saveExt;
                file = new File(savePathed);
                number++;
            } else {
                break;
            }
        }
        boolean compressStatus = false;

        // Read before the finally block recycles the bitmap; the MediaStore row below still needs
        // these sizes.
        int mImageWidth = bitmap.getWidth();
        int mImageHeight = bitmap.getHeight();

        FileOutputStream mOutputStream =null;
        ExifInterface mExifInterface = null;
        OutputStream out = null;
        try {
            mOutputStream = new FileOutputStream(savePathed);
            if (bitmap != null) {
                mExifInterface = new ExifInterface();
                // Tags must be set before the writer stream is created and the image compressed
                // through it, so they end up in the saved file.
                setZenCircleTags(tagList, mExifInterface);
                out = mExifInterface.getExifWriterStream(mOutputStream);
                // Quality 100 is the highest JPEG setting; PNG is lossless and ignores the value.
                compressStatus = bitmap.compress(compressFormat, 100, out);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.w("AbstractCollageActivity", "saving exception:"+e.toString(), e);
        } finally {
            try {
                if (mOutputStream != null) {
                   mOutputStream.close();
                }
                if(out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.w("AbstractCollageActivity", "saving exception:"+e.toString(), e);
            }
            // Runs on success and failure alike. The bitmap must not be used after this point.
            bitmap.recycle();
            beCapturedView.setDrawingCacheEnabled(false);
        }
        // compressStatus stays false both when the file could not be opened and when compress
        // returned false.
        if (!compressStatus) {
            Log.w("AbstractCollageActivity", "compress unsuccessful");
            mHandler.sendEmptyMessage(5);
            return null;
        }
        
        Uri saveUri = null;
        if (notifyGallery) {
            mimeType = (compressFormat == Bitmap.CompressFormat.PNG)?"image/png":"image/jpeg";
            long mImageTime = System.currentTimeMillis();
            // DATE_TAKEN is stored in milliseconds, while DATE_ADDED and DATE_MODIFIED are in
            // seconds. For example, 12,345 ms becomes 12.
            long dateSeconds = mImageTime / 1000;
            ContentResolver resolver = getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, savePathed);
            values.put(MediaStore.Images.Media.TITLE, fileName);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName +".jpg");
            values.put(MediaStore.Images.Media.DATE_TAKEN, mImageTime);
            values.put(MediaStore.Images.Media.DATE_ADDED, dateSeconds);
            values.put(MediaStore.Images.Media.DATE_MODIFIED, dateSeconds);
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
            values.put(MediaStore.Images.Media.WIDTH, mImageWidth);
            values.put(MediaStore.Images.Media.HEIGHT, mImageHeight);
            
            Uri uri = null;
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // saveUri stays null when notifyGallery is false, and the caller result below then
            // carries no data URI.
            saveUri = uri;
        }
        
        if (isMessengerMode()) {
            if (savePathed != null) {
                // If a FbMessengerActivity instance exists, the path is handed to it. Otherwise
                // the file is shared through the Messenger SDK with request code 10.
                if (FbMessengerActivity.getActivity() != null) {
                    FbMessengerActivity.setSendedData(savePathed);
                } else {
                    final Uri myUri = Uri.fromFile(new File(savePathed));
                    final ShareToMessengerParams shareToMessengerParams =
                            ShareToMessengerParams.newBuilder(myUri, "image/jpeg")
                                    .setMetaData("{ \"image\" : \"collage\" }")
                                    .build();
                    MessengerUtils.shareToMessenger(this, 10, shareToMessengerParams);
                }
            }
        } else {
            // The result is only set here; the activity keeps running and does not open
            // ShareActivity.
            if (mExitAfterSave) {
                Intent resultIntent = new Intent();
                resultIntent.setData(saveUri);
                resultIntent.putExtra("ImagePath", savePathed);
                setResult(RESULT_OK, resultIntent);
            } else {
                Intent intent  = new Intent();
                intent.setClass(getApplicationContext(), ShareActivity.class);
                intent.putExtra("INTENT_EXTRA_IMAGE_PATH", savePathed);
                intent.putExtra("INTENT_EXTRA_IMAGE_RATIO", mRatioType);
                intent.putExtra("INTENT_EXTRA_IMAGE_MIMETYPE", "image/jpeg");
                intent.putExtra("INTENT_EXTRA_IMAGE_FROM", mFromGallery);
                intent.putExtra("INTENT_EXTRA_IMAGE_FROM_FILEMANAGER", mFromFileManager);
                intent.putExtra("INTENT_EXTRA_IMAGE_FROM_SEND", mFromSendIntent);
                intent.putExtra("INTENT_EXTRA_IMAGE_FROM_EDIT", mFromEditIntent);
                intent.putExtra("INTENT_EXTRA_IMAGE_FROM_SEND_MULTIPLE", mFromSendMultipleIntent);
                intent.putExtra("INTENT_EXTRA_PHOTO_ID", mReturnIds);
                // Activity code: 0 for CollageActivity, 1 for a template without an effect name,
                // and 2 for a template with one. The literal text "null" counts as no name.
                if (this instanceof CollageActivity) {
                    intent.putExtra("INTENT_EXTRA_ACTIVIT_NAME", 0);
                } else {
                    String mFxActivity = ((TemplateActivity) this).getFxName();
                    if (mFxActivity == null || mFxActivity.equalsIgnoreCase("null") || TextUtils.isEmpty(mFxActivity)) {
                        intent.putExtra("INTENT_EXTRA_ACTIVIT_NAME", 1);
                    } else {
                        intent.putExtra("INTENT_EXTRA_ACTIVIT_NAME", 2);
                    }
                }
                intent.putExtra("INTENT_EXTRA_MY_WORKS_NAME", fileName);
                intent.putExtra("INTENT_EXTRA_MY_WORKS_ID", mId);
                
                // A promotion only supplies a title when no draft title exists, and only for
                // notify IDs 2 and 5. Any other ID leaves the title as it was.
                if (TextUtils.isEmpty(mDraftTitle) && mFromPromotion) {
                    if (mPromotionNotifyID == 2) {
                        String title = getResources().getString(2131231132);
                        mDraftTitle = title;
                    } else if (mPromotionNotifyID == 5) {
                        String title = getResources().getString(2131231135);
                        mDraftTitle = title;
                    }
                }
                intent.putExtra("title", mDraftTitle);
                
                // Set only when saving a draft bundle that came from page 1.
                if (mFromDraftBundleSave && mDraftFromPage == 1) {
                    intent.putExtra("tab_index_key", true);
                }
                // Lets subclasses add their own extras before launch. The result arrives with
                // request code 6.
                putExtrasToSavingIntent(intent);
                startActivityForResult(intent, 6);
            }
        }
            
        // Set on all three outcome paths, once the file has been written.
        isSaved = true;
        Log.w("AbstractCollageActivity", "savePathed:"+savePathed);

        return savePathed;
    }

    @Override
    public void onClick(View view) { 
        switch (view.getId()) {
            case R.id.selector_op_template:
                // While a draft filter is active, the template, text and sticker buttons do
                // nothing; the filter button still works.
                if (mHaveDraftFilter) {
                    break;
                }
                AsusTracker.sendEvents(getApplicationContext(), "Edit Page Button", "Action " +
                        "Select","Edit_Page: Template Function", null);
                // The template panel only toggles once mReturnIds is set.
                if (mReturnIds != null) {
                    PopMenu.dismissPopWindow();
                    mCurrentPagerState = 1;
                    if (view.isSelected()) {
                        setSelectButton(false, false, false);
                        setLayoutState(View.GONE, View.GONE, View.GONE);  
                    } else {
                        this.setCurrentScrollPosition(mTemplatesContainerLayout, mHorizontalScrollView);
                        setSelectButton(true, false, false);
                        setLayoutState(View.VISIBLE, View.GONE, View.GONE);
                    }
                }
                break;
                
            case R.id.selector_op_text:
                if (mHaveDraftFilter) {
                    break;
                }
                AsusTracker.sendEvents(getApplicationContext(), "Edit Page Button", "Action " +
                        "Select","Edit_Page: Text Function", null);
                initFloatingViewUtils();
                addTextIntent();
                break;
                
            case R.id.selector_op_sticker:
                if (mHaveDraftFilter) {
                    break;
                }
                PopMenu.dismissPopWindow();
                if (view.isSelected()) {
                    setSelectButton(false, false, false);
                    setLayoutState(View.GONE, View.GONE, View.GONE);  
                } else {
                    setSelectButton(false, false, true);
                    setLayoutState(View.GONE, View.GONE, View.VISIBLE);
                }

                if(mStickerHorizontalScrollView != null) {
                    // The sticker tab container is built and added only the first time, while the
                    // scroll view has no child.
                    if (mStickerHorizontalScrollView.getChildCount() == 0) {
                        mStickerTabContainerLayout = getStickerTabContainerLayout();
                        mStickerHorizontalScrollView.addView(mStickerTabContainerLayout);
                        this.setCurrentStickerTabScrollPosition(mStickerTabContainerLayout, mStickerHorizontalScrollView);
                    }
                }

                AsusTracker.sendEvents(getApplicationContext(), "Edit Page Button", "Action " +
                        "Select","Edit_Page: Sticker Function", null);
                initFloatingViewUtils();
                break;

            case R.id.selector_op_filter:
                isFunctionDetailLayoutVisible();
                break;

            default:
                break;
        }
    }
    
    private void addTextIntent(){
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("before", "");
        intent.putExtras(bundle);
        intent.setClass(this, EditActivity.class);
        // The edited text comes back in onActivityResult with request code 4.
        this.startActivityForResult(intent, 4);
    }
    
    /**
     * Covers the template and text panels as well as stickers. Returns true only if one of them
     * was visible and has now been hidden.
     */
    public boolean closeStickerPicker() {
        boolean ret = false;
        if (mTemplateLayout.getVisibility() == View.VISIBLE
                || mTextLayout.getVisibility() == View.VISIBLE
                || mStickerLayout.getVisibility() == View.VISIBLE) {
            ret = true;
            setLayoutState(View.GONE, View.GONE, View.GONE);  
            setSelectButton(false, false,false);
        }
        return ret;
    }
    
    // text style layout 
    public void switchTextStyleLayout(boolean isStyle) { // true: style_layout, false: function_layout
        // Does nothing if the text panel is already visible, so a tab the user already picked
        // stays selected.
        if (isStyle) {
            if (mTextLayout.getVisibility() != View.VISIBLE) {
                mFunctionMenuLayout.setVisibility(View.GONE);
                mTextFunctionMenuLayout.setVisibility(View.VISIBLE);
                this.setLayoutState(View.GONE, View.VISIBLE, View.GONE);
                // select the font tab when no text style tab is selected yet
                if (!isTextStyleBtnSelected()) {
                    text_style_OCL.onClick(AbstractCollageActivity.this.findViewById(R.id.button_text_style_font));
                }
            }
        } else {
            mFunctionMenuLayout.setVisibility(View.VISIBLE);
            mTextFunctionMenuLayout.setVisibility(View.GONE);
            this.setLayoutState(View.GONE, View.GONE, View.GONE);
            this.setSelectButton(false, false,false);
        }
    }

    private boolean isTextStyleBtnSelected() {
        boolean ret = false;
        View v1 = this.findViewById(R.id.button_text_style_font);
        View v2 = this.findViewById(R.id.button_text_style_font_color);
        View v3 = this.findViewById(R.id.button_text_style_shadow);
        View v4 = this.findViewById(R.id.button_text_style_alignment);
        View v5 = this.findViewById(R.id.button_text_style_text_background);

        if (v1.isSelected() || v2.isSelected() || v3.isSelected() || v4.isSelected()
                || v5.isSelected()) {
            ret = true;
        }
        return ret;
    }

    // initial font listView
    private void initFontList() {
        String[] fonts = null;
        List<Typeface> item = new ArrayList<Typeface>();
        List<String> nameList = new ArrayList<String>();
        try {
            // list runs before the defaults are added, so an IOException here leaves both lists
            // empty.
            fonts = this.getResources().getAssets().list("fonts");
            item.add(Typeface.DEFAULT);
            nameList.add("DEFAULT");
            item.add(Typeface.DEFAULT_BOLD);
            nameList.add("DEFAULT_BOLD");
            
            for (String element : fonts) {
                item.add(TypefaceUtil.get(this, "fonts/" + element));
                // The name is cut at the first ".ttf" or ".otf", regardless of case; for example,
                // "Roboto.TTF" gives "Roboto".
                if (element.toLowerCase(Locale.getDefault()).contains(".ttf")) {
                    nameList.add(element.substring(0,
                            element.toLowerCase(Locale.getDefault()).indexOf(".ttf")));
                } else if (element.toLowerCase(Locale.getDefault()).contains(".otf")) {
                    nameList.add(element.substring(0,
                            element.toLowerCase(Locale.getDefault()).indexOf(".otf")));
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        mFontAdapter = FontAdapter.getInstance(this,item, nameList);
        list_font.setAdapter(mFontAdapter);
    }
    
    
    private void setTextStyleLayoutVisibility(int font, int text, int shadow, int align, int textbackground){
        text_font_layout.setVisibility(font);
        text_textcolor_layout.setVisibility(text);
        text_shadow_layout.setVisibility(shadow);
        text_align_layout.setVisibility(align);
        text_textbackground_layout.setVisibility(textbackground);
    }
    
    protected void setTextFunctionMenuSelectState(boolean font, boolean text, boolean shadow, 
            boolean align, boolean textbackground){
        AppCompatImageButton button_text_style_font = (AppCompatImageButton) this.findViewById(R.id.button_text_style_font);
        button_text_style_font.setSelected(font);
        ImageButton button_text_style_text = (ImageButton) this.findViewById(R.id.button_text_style_font_color);
        button_text_style_text.setSelected(text);
        ImageButton button_text_style_shadow = (ImageButton) this.findViewById(R.id.button_text_style_shadow);
        button_text_style_shadow.setSelected(shadow);
        ImageButton button_text_style_alignment = (ImageButton) this.findViewById(R.id.button_text_style_alignment);
        button_text_style_alignment.setSelected(align);
        ImageButton button_text_style_text_background = (ImageButton) this.findViewById(R.id.button_text_style_text_background);
        button_text_style_text_background.setSelected(textbackground);

    }
    // get current text style layout, the font tab when none is selected
    public int getCurrentSelectTextStyleLayoutId(){
        // Checked in tab order, so the first selected button wins. The font tab is returned when
        // none is selected.
        int id = R.id.button_text_style_font;
        if (this.findViewById(R.id.button_text_style_font).isSelected()) {
            id = R.id.button_text_style_font;
        } else if (this.findViewById(R.id.button_text_style_font_color).isSelected()) {
            id = R.id.button_text_style_font_color;
        } else if (this.findViewById(R.id.button_text_style_shadow).isSelected()) {
            id = R.id.button_text_style_shadow;
        } else if (this.findViewById(R.id.button_text_style_alignment).isSelected()) {
            id = R.id.button_text_style_alignment;
        } else if (this.findViewById(R.id.button_text_style_text_background).isSelected()) {
            id = R.id.button_text_style_text_background;
        }
        return id;
    }
    public FontAdapter getFontAdapter(){
        return mFontAdapter!=null?mFontAdapter:null;
    }
    public GridView getFontListView(){
        return list_font!=null?list_font:null;
    }
    public Button getColorBtn(){
        return (Button) this.findViewById(R.id.button_style_text_color);
    }
    public SeekBar getTextColorAlphaSeekBar(){
        return (SeekBar) this.findViewById(R.id.style_seekbar_text_color);
    }
    public SeekBar getTextBackgroundColorAlphaSeekBar(){
        return (SeekBar) this.findViewById(R.id.style_seekbar_text_background);
    }
    public SeekBar getShadowSeekBar(){
        return (SeekBar) this.findViewById(R.id.style_seekbar_shadow);
    }
    public Button getCloseShadowButton(){
        return (Button) this.findViewById(R.id.button_close_shadow);
    }
    public View getVerticalStyleContainer(){
        return this.findViewById(R.id.vertical_sytle_container);
    }

    private void closeTextShadow(){
        FloatingView currentSelectedFv = getCurrentSelectedFloatingView();
        if(currentSelectedFv!=null){
            FloatingTextView ftv = currentSelectedFv.getTextView();
            if(ftv!=null){
                // Zero radius and offsets turn the shadow off. The color is opaque black.
                ftv.setShadow(0.0f, 0.0f, 0.0f, 0xFF000000);
                getFloatingViewUtils().setCurrentShadow(currentSelectedFv);
            }
            // Writes the change back to the saved info entry that matches this view's id.
            FloatingViewUtils.saveTextInfo(currentSelectedFv, getFloatingViewInfoList(), getFloatingViewInfoListIndexById(currentSelectedFv.getId()));
        }
    }
    
}
