/*
 * Runs the photo-template collage screen: it reads the photo count and an optional FX name from
 * the intent or saved state, counts the templates for that photo count, and on focus posts a
 * message that starts parsing the chosen template through TemplateLayout. The parse callback
 * places or drops the watermark, decides whether the first photo is shown blurred behind the
 * cells, and starts one LoadBitmapTask per image id in parallel. Each task fills its cell, and the
 * one that finishes last runs the completion step. mReturnIds, mImageViews and mLoadBitmapTasks
 * are shared by index between these steps. Saving draws an off-screen copy of the layout built at
 * the requested resolution.
 */
package com.teltario.collage.template;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.teltario.camerafx.utils.FxOpenCVUtility;
import com.teltario.collage.app.AbstractCollageActivity;
import com.teltario.collage.app.CollageFloatingViewInfo;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.R;
import com.teltario.collage.draft.model.SaveDraft;
import com.teltario.collage.data.FaceDetectedBitmapDrawable;
import com.teltario.collage.floatingview.FloatingView;
import com.teltario.collage.popmenu.ui.PopMenu;
import com.teltario.collage.ui.BackgroundCollageImageView;
import com.teltario.collage.ui.CollageImageView;
import com.teltario.collage.ui.InnerIDTable;
import com.teltario.collage.ui.TemplatesContainerLayout;
import com.teltario.collage.util.AsyncTaskUtil;
import com.teltario.collage.util.Utils;
import com.teltario.collage.util.ViewController;

import java.io.IOException;
import java.util.ArrayList;

import org.opencv.android.OpenCVLoader;

public class TemplateActivity extends AbstractCollageActivity {
    /**
     * Handled in handleMessage: loads the template with no old image views, so every cell decodes
     * its photo afresh.
     */
    public static final int MSG_LOAD_TEMPLATE = 46541822;
    /**
     * Also handled in handleMessage, but passes the current mImageViews so each task can reuse its
     * cell's old drawable and carry over its face info.
     */
    public static final int MSG_LOAD_TEMPLATE_WITHOLD = 46541823;
    public static final String EXTRA_FX = "EXTRA_FX";
    public static final String EXTRA_PHOTO_BEFORE_FX = "EXTRA_PHOTO_BEFORE_FX";
    /**
     * Holds the same string as EXTRA_FX. saveForReEdit writes the FX name under EXTRA_FX plus the
     * save count, and reEdit reads it back under this key plus the id, so the two keys match only
     * while the values stay equal.
     */
    public static final String SHARE_PREF_KEY_FX = "EXTRA_FX";
    /**
     * While mIsFXAndOnBackPressedFlag is set, onActivityResult treats this request code as the FX
     * screen's result.
     */
    public static final int REQUEST_FX = 291;
    

    
    private View.OnTouchListener mOnTouchListener = new MyOnTouchListener();
    private View.OnLongClickListener mOnLongClickListener = new MyOnLongClickListener();
    /**
     * One slot per image id. onPostExecute sets its slot to null, so an array of only nulls means
     * every cell has loaded.
     */
    private LoadBitmapTask[] mLoadBitmapTasks;
    public static final String EXTRA_MAX_SELECT_LIMIT = "MaxLimit";
    /**
     * Set when startPicker opens the FX screen in place of the picker. While true,
     * onActivityResult takes over request codes REQUEST_FX and 100. It is cleared when FX returns
     * RESULT_OK.
     */
    private boolean mIsFXAndOnBackPressedFlag = false;
    private String mFxName;
    private String mPhotoPathBeforeFX;
    /**
     * Number of photos in a template. It selects the template set TemplateJSONParser counts and
     * parses, and gives the minimum size of mReturnIds.
     */
    private int mCurrentTemplateImageCount;
    public static final String PREV_CONTAINER_WIDTH_KEY = "prev_container_width";
    
    /**
     * Number of templates available for mCurrentTemplateImageCount photos, as counted by
     * TemplateJSONParser.
     */
    private int mCurrentTemplateCount;
    public static final String EXTRA_ISFXANDONBACKPRESSED = "ISFXANDONBACKPRESSED";
    /**
     * True only while the current template asks for a blurred background and the OpenCV library
     * loaded. The task for cell 0 reads it.
     */
    private boolean mBlurFlag = false;
    /**
     * Decodes one cell's photo on a background thread. index picks the cell in mImageViews and
     * mReturnIds. oldImageView is that cell's view from the previous template, or null on a first
     * load.
     */
    private final class LoadBitmapTask extends AsyncTask<String, Void, Void> {
        private int index;
        private CollageImageView oldImageView;
        public LoadBitmapTask(int index, CollageImageView iv) {
            super();
            this.index = index;
            this.oldImageView = iv;
            
        }

        @Override
        protected Void doInBackground(String... ids) {
            // Cancellation is checked here and again just before the blur. In between, a cancelled
            // task still runs its decode.
            if(!isCancelled()){
                // A null or empty id skips to the else branch, which empties the cell.
                if (ids!=null && ids.length>0 && ids[0]!=null && ids[0].length()>0) {
                    TemplateLayout templateLayout = (TemplateLayout) findViewById(R.id.template_layout);
                    
                    // The array is {height, width}, so the decode below takes element 1 as width
                    // and element 0 as height. A null array means the layout has no such cell: the
                    // task returns at once, and onPostExecute still runs for it.
                    final int[] heightAndwidth = templateLayout.getImageViewHeightAndWidth(index);
                    if(heightAndwidth == null)
                        return null;
                    FaceDetectedBitmapDrawable oldIvDrawable = null;
                    if(oldImageView!=null)
                        oldIvDrawable = oldImageView.getDrawable();
                    mImageViews[index].isInitial(true);
                    // When Utils.needToReload says the old drawable can serve this cell size, the
                    // else branch reuses the old bitmap and face info without resizing instead of
                    // decoding again.
                    if(Utils.needToReload(TemplateActivity.this, oldIvDrawable, ids[0], heightAndwidth[1], heightAndwidth[0])){
                        Bitmap bitmap = Utils.decodeSampledBitmapFromResource(TemplateActivity.this, ids[0], heightAndwidth[1], heightAndwidth[0]);
                        if(oldIvDrawable!=null){
                            // The new bitmap takes over the old drawable's face info. The old
                            // drawable is recycled only after that, because its data is read
                            // first.
                            mImageViews[index].setImageBitmapWithOldFaceInfo(bitmap, oldIvDrawable, false);
                            oldIvDrawable.recycle();
                        } else {
                            mImageViews[index].setImageBitmap(bitmap);
                        }
                        mImageViews[index].appliFilterInDrawable();
                    }else {
                        mImageViews[index].setImageBitmapWithOldFaceInfoNoSizeChange(oldIvDrawable.getBitmap(), oldIvDrawable, true);
                    }
                
                // Tags the cell's drawable with its id from mReturnIds, whichever branch set the
                // bitmap.
                FaceDetectedBitmapDrawable ivDrawable = mImageViews[index].getDrawable();
                if (ivDrawable!=null) {
                    ivDrawable.setImageId(mReturnIds[index]);
                }
                
                // Only the first cell's task runs this step, so the background matches the saved
                // image, which blurs the first photo. mBlurFlag is only true when OpenCV loaded.
                if (mBlurFlag && index == 0) {
                        // Checked again because the full-layout decode and the blur below are the
                        // costliest steps.
                        if (isCancelled())
                            return null;

                        // Decodes at the size of the whole template layout, not the cell, because
                        // the blurred photo fills the background.
                        LayoutParams lp = templateLayout.getLayoutParams();

                        Options bitmapOptions = new Options();
                        bitmapOptions.inPreferredConfig = Config.ARGB_8888;

                        final Bitmap firstPhoto = Utils.decodeSampledBitmapFromResource(
                                TemplateActivity.this, ids[0], lp.width, lp.height,
                                bitmapOptions);

                        if (firstPhoto != null) {
                            
                            try {
                                // Uses the same 13 as getScaledDrawingCache, so the on-screen
                                // background matches the saved image.
                                final Bitmap blurredPhoto = FxOpenCVUtility.blurImage(firstPhoto,
                                        13);
                                // The sharp copy is no longer needed once the blurred bitmap
                                // exists.
                                firstPhoto.recycle();

                                // doInBackground runs off the UI thread, so the background view is
                                // changed through runOnUiThread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        CollageImageView backgroundView = (CollageImageView) templateLayout
                                                .findViewById(R.id.template_layout_backgroundview);
                                        backgroundView.isInitial(true);
                                        backgroundView.resetMatrix(true);
                                        backgroundView.setImageBitmap(blurredPhoto);
                                        backgroundView.setVisibility(View.VISIBLE);
                                    }
                                });
                            } catch (Exception e) {
                                // If blurring fails, the error is logged and the background view
                                // is left as it was.
                                Log.d("TEST", e.toString() , e);
                            }
                        }
                    }
                }
                else {
                    // Empty id: the cell is cleared and the previous view's bitmap is recycled.
                    mImageViews[index].isInitial(true);
                    mImageViews[index].setImageBitmap(null);
                    Utils.recycleBitmapFromImageView(oldImageView);
                }
                // Restores this cell's saved state by index while a saved bundle is still held.
                // onPostExecute drops the bundle once every task has finished.
                if(mSavedInstanceState!=null)
                    mImageViews[index].restoreSavedInstanceState(mSavedInstanceState, index);
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the UI thread, so the slots are only ever cleared on one
            // thread. A cancelled task gets onCancelled instead and never clears its slot.
            mLoadBitmapTasks[index] = null;
            TemplateLayout templateLayout = (TemplateLayout) findViewById(R.id.template_layout);
            // The cell view is added to the layout only after its bitmap is set.
            templateLayout.addImageView(index);
            mImageViews[index].invalidate();
            // Stays true only if every slot is null, so only the last task to finish runs the
            // completion block below.
            boolean flag = true;
            for(LoadBitmapTask bmpTask: mLoadBitmapTasks ){
                if(bmpTask!=null){
                    flag= false;
                    break;
                }
            }
            if(flag){
                // On a re-edit, the layout restores its saved edits from the "SHARE_PREF"
                // preferences under the REEDIT id. The flag is then cleared so later template
                // switches skip this step.
                if(mIsReEditing){
                    templateLayout.reEdit(getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE), getIntent().getIntExtra("REEDIT", 0/* dummy */));
                    mIsReEditing = false;
                }else{
                    mHandler.sendEmptyMessage(1);   
                }
                // The saved bundle is used once. Clearing it lets the next template load place its
                // watermark and parse as a fresh start.
                if(mSavedInstanceState!=null)
                    mSavedInstanceState = null;
                templateLayout.getAllTasks();
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        }
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// These fields are filled before super.onCreate runs, so any override reached from it
    	// already sees the counts and the FX name.
    	Intent intent = getIntent();
    	if(savedInstanceState==null){
    		// With no extra, a template holds one photo.
    		mCurrentTemplateImageCount = intent.getIntExtra(EXTRA_MAX_SELECT_LIMIT, 1);
            String fxName = intent.getStringExtra(EXTRA_FX);
            // An FX name counts only when it is non-empty. Otherwise mFxName and
            // mPhotoPathBeforeFX stay null and the normal picker is used.
            if(fxName != null && fxName.length() > 0){
                mFxName = fxName;
                mPhotoPathBeforeFX = intent.getStringExtra(EXTRA_PHOTO_BEFORE_FX);
            }
            mCurrentTemplateCount = TemplateJSONParser.parseTemplateNum(TemplateActivity.this, mCurrentTemplateImageCount);
            // The starting template index comes from the intent and defaults to 0. The saved-state
            // branch does not set it here.
            setCurrentSelectTemplateIndex(intent.getIntExtra("INTENT_TEMPLATE_INDEX", 0));  
   
    	}else{
        	mCurrentTemplateImageCount = savedInstanceState.getInt(EXTRA_MAX_SELECT_LIMIT);
        	String fxName = savedInstanceState.getString(EXTRA_FX);
        	if(fxName != null && fxName.length() > 0) {
        	    mFxName = fxName;
        	    mPhotoPathBeforeFX = savedInstanceState.getString(EXTRA_PHOTO_BEFORE_FX);
        	}
            mCurrentTemplateCount = TemplateJSONParser.parseTemplateNum(TemplateActivity.this, mCurrentTemplateImageCount);
            // Restored only in this branch, so a fresh start begins with the flag false.
            mIsFXAndOnBackPressedFlag = savedInstanceState.getBoolean(EXTRA_ISFXANDONBACKPRESSED, false);
    		
        }
        
        super.onCreate(savedInstanceState);
        
        /* make room for one image id per template image */
        if( mReturnIds.length <  mCurrentTemplateImageCount ){
        	String []tmpArray =  new String[ mCurrentTemplateImageCount ];
        	System.arraycopy( mReturnIds , 0 , tmpArray , 0 , mReturnIds.length );
        	mReturnIds = tmpArray;
        }
        reLoadTemplatesContainerLayout();
        
        // The ViewController handles touches on the base view behind the template.
        ViewController viewController = new ViewController(this, true);
        View base = findViewById(R.id.template_base);
        base.setOnTouchListener(viewController);
  
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Reports a screen view named after the activity's local class name.
        AsusTracker.sendView(getApplicationContext(), getLocalClassName());
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    /**
     * Removes each default text or sticker from the layout, together with its reflections, and
     * recycles their bitmaps. The loop runs backwards so removing an entry does not shift entries
     * not yet visited. Reflections are removed only as views, because their infos hang off the
     * removed entry.
     */
    private void clearDefaultTextAndStickers() {
        TemplateLayout templateLayout = (TemplateLayout) findViewById(R.id.template_layout);
        final ArrayList<CollageFloatingViewInfo> infoList = getFloatingViewInfoList();
        int index,index_reflection;
        CollageFloatingViewInfo info;
        CollageFloatingViewInfo[] info_reflections;
        FloatingView fv,fv_reflection;
        
        for (index = infoList.size()-1;index>=0;--index) {
            info = infoList.get(index);
            if (info.isDefault()) {
                fv = (FloatingView)findViewById(info.getId()); 
                templateLayout.removeView(fv);
                Utils.recycleBitmapFromImageView(fv.getImageView());
                infoList.remove(index);
                info_reflections = info.getReflections();
                if(info_reflections!=null){
                    for (index_reflection = 0;index_reflection<info_reflections.length;++index_reflection) {
                        fv_reflection = (FloatingView)findViewById(info_reflections[index_reflection].getId());
                        templateLayout.removeView(fv_reflection);
                        Utils.recycleBitmapFromImageView(fv_reflection.getImageView());
                    }
                }
                
            }
        }
        
    }
    @Override
    protected void startPicker() {
        // With an FX name, "pick a photo" opens the FX screen on the pre-FX photo instead. The
        // flag sends its result through the FX branch of onActivityResult.
        if( mFxName != null ){
            mIsFXAndOnBackPressedFlag = true;
            Utils.startFxActivityForResult(TemplateActivity.this, mFxName , mPhotoPathBeforeFX, null);
        }else
            super.startPicker();
    }    

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only FX-driven results are intercepted. Every other case falls through to super with the
    	// same or a rewritten request code.
    	if(mIsFXAndOnBackPressedFlag){
    	    switch(requestCode){
    	    case REQUEST_FX :
    	        if (resultCode == RESULT_OK) {
                    // A successful FX result is rewritten as a picker result: request code 100,
                    // with "FilePath" holding the returned URI string. The break then hands it to
                    // super.
                    requestCode = 100;
                    data.putExtra("FilePath", new String[] { data.getData().toString() });
                    mIsFXAndOnBackPressedFlag = false;
                } else {
                    // FX cancelled: reopen the picker with the previous photo
                    ArrayList<String> previousPhotoPath = new ArrayList<String>(1);
                    // A cancelled FX screen reopens the base picker for one photo with the last
                    // pre-FX path preselected. It returns without calling super.
                    previousPhotoPath.add(mPhotoPathBeforeFX);
                    Intent basePickerIntent = Utils.getBasePickerIntent(TemplateActivity.this, 1); 
                    basePickerIntent.putStringArrayListExtra("FilePath", previousPhotoPath);
                    TemplateActivity.this.startActivityForResult(basePickerIntent, 100);
                    return;
                }


                break;
    	    // A picker result reached while in FX mode: the chosen path becomes the new pre-FX
    	    // photo and the FX screen opens on it. A result that is not OK breaks to super.
    	    case 100 :
    	        if (resultCode == RESULT_OK) {
    	            if(data != null){
    	                String []fxFilePath = data.getStringArrayExtra("FilePath");
    	                if(fxFilePath != null && fxFilePath.length > 0 ){
    	                    mPhotoPathBeforeFX = fxFilePath[0];
    	                    Utils.startFxActivityForResult(TemplateActivity.this, mFxName, fxFilePath[0], null);
    	                }

    	            }
    	            return;
    	        }
    	        break;
    	    }
    	}
    	

        super.onActivityResult(requestCode , resultCode , data );
    }  
    
    @Override
    public void reEdit(Intent data) {
        // Reads the keys saveForReEdit writes, suffixed with the re-edit id. A missing count reads
        // as 0 and gives an empty mReturnIds. An empty stored FX name leaves mFxName as it was.
        int reEditId = data.getIntExtra("REEDIT", 0);
        SharedPreferences sps = getSharedPreferences("SHARE_PREF", MODE_PRIVATE);
        mCurrentTemplateImageCount = sps.getInt(EXTRA_MAX_SELECT_LIMIT+reEditId, 0);
        String fxName = sps.getString(SHARE_PREF_KEY_FX+reEditId , null);
        if(fxName != null && fxName.length() > 0){
            mFxName = fxName;
        }
        mCurrentTemplateCount = TemplateJSONParser.parseTemplateNum(TemplateActivity.this, mCurrentTemplateImageCount);
        int tidx = sps.getInt("TEMPLATE_INDEX"+reEditId, 0);
        setCurrentSelectTemplateIndex(tidx);
        // Replaced rather than grown: each slot holds that save's "returnid" entry, or null if it
        // is absent.
        mReturnIds = new String[mCurrentTemplateImageCount];
        for (int returnIndex = 0; returnIndex < mReturnIds.length; returnIndex++) {
            mReturnIds[returnIndex] = sps.getString("returnid" + reEditId + "_" + returnIndex, null );
        }

    }
    
    /**
     * Writes the photo count, a STYLE value of 1 and the FX name under keys suffixed with
     * saveCount, with an asynchronous apply. The layout then saves its own part.
     */
    public void saveForReEdit(SharedPreferences sps, int saveCount) {
        SharedPreferences.Editor editor = sps.edit();
        editor.putInt(EXTRA_MAX_SELECT_LIMIT+saveCount, mCurrentTemplateImageCount);
        editor.putInt("STYLE"+saveCount, 1);
        editor.putString(EXTRA_FX+saveCount, mFxName);
        editor.apply();
        TemplateLayout templateLayout = (TemplateLayout) findViewById(R.id.template_layout);
        templateLayout.saveForReEdit(sps, saveCount);
    }   

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are the ones onCreate reads back, apart from PREV_CONTAINER_WIDTH_KEY, which
        // restoreSavedInstanceState reads.
        outState.putInt(EXTRA_MAX_SELECT_LIMIT, mCurrentTemplateImageCount);
        outState.putString(EXTRA_FX, mFxName);
        outState.putBoolean(EXTRA_ISFXANDONBACKPRESSED, mIsFXAndOnBackPressedFlag);
        outState.putString(EXTRA_PHOTO_BEFORE_FX, mPhotoPathBeforeFX);
        outState.putInt(PREV_CONTAINER_WIDTH_KEY, mPrevContainerWidth);
    }  
    
    @Override
    protected void restoreSavedInstanceState(Bundle savedInstanceState) {
        super.restoreSavedInstanceState(savedInstanceState);
        mPrevContainerWidth = savedInstanceState.getInt(PREV_CONTAINER_WIDTH_KEY, 0);
    }
    
    /**
     * Caches the layout's cell views and their sizes, unpacking each {height, width} pair into
     * mWidthList and mHeightList. Each cell must report a size, because tmp is used without a null
     * check. It then attaches the shared touch and long-click listeners.
     */
    private void setupTemplateLayout(TemplateLayout templateLayout){
        int count, i;
        mImageViews = templateLayout.getImageViews();
        count = mImageViews.length;
        mWidthList = new int[count];
        mHeightList = new int[count];
        int[] tmp = null; 
        for(i = 0 ;i<count ;++i){
           tmp = templateLayout.getImageViewHeightAndWidth(i);
           mWidthList[i] = tmp[1];
           mHeightList[i] = tmp[0];
        }

        templateLayout.setImageViewsTouchListener(mOnTouchListener);
        templateLayout.setImageViewsLongClickListener(mOnLongClickListener);
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // A load is queued only while mFirstTimeVisible is set and the window gains focus. Posting
        // through the handler moves the load to a later message, after the progress dialog is
        // shown.
        if ( mFirstTimeVisible ){
            if( hasFocus ){
                mProgressDialog = ProgressDialog.show(TemplateActivity.this,
                        "", getString(R.string.loading), false);
                mHandler.sendEmptyMessageDelayed(MSG_LOAD_TEMPLATE, 1);     
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }
    
    
    
    @Override
    public void onDestroy() {
        // Dismissing before the activity goes away keeps the dialog from outliving its window. The
        // JSON parse and every bitmap task are then cancelled, and TemplateJSONParser's shared
        // state is cleared.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        TemplateLayout tl = (TemplateLayout) findViewById(R.id.template_layout);
        tl.cancelParseJSONObjectTask();
        if(mLoadBitmapTasks!=null){
            for(LoadBitmapTask task: mLoadBitmapTasks ){
                if(task!=null){
                    task.cancel(true);
                }
            }
        }
        TemplateJSONParser.clear();
        if (mTemplatesContainerLayout != null) {
            ((TemplateTemplatesContainerLayout) mTemplatesContainerLayout).clearTasks();
        }
        super.onDestroy();
    }

    @Override
    public FrameLayout getBlockContainer() {
        return (FrameLayout) findViewById(R.id.template_layout_container);
    }

    @Override
    protected FrameLayout getImageBackgroundLayout() {
        return (FrameLayout) findViewById(R.id.template_layout);    
    }
    
    @Override
    protected int getContentViewId() {
        return R.layout.asus_template_activity;
    }

    @Override
    protected TemplatesContainerLayout getTemplatesContainerLayout(int delay) {
        // A new container is built when none exists or needToNew reports a change in template
        // count, delay or photo count. Otherwise the existing one is kept and its images are
        // refreshed.
        if(mTemplatesContainerLayout==null || ((TemplateTemplatesContainerLayout)mTemplatesContainerLayout).
                needToNew(mCurrentTemplateCount, delay, mCurrentTemplateImageCount)){
            return new TemplateTemplatesContainerLayout(this, 
                    mCurrentTemplateCount, 
                    delay, 
                    mCurrentTemplateImageCount,
                    this);
        }else{
            mTemplatesContainerLayout.updateImages();
            return mTemplatesContainerLayout;
        }
    }
    
    public int getCurrentTemplateCount() {
        return mCurrentTemplateCount;
    }
    /**
     * Switching templates replaces any open dialog, removes the old template's default text and
     * stickers, and posts MSG_LOAD_TEMPLATE_WITHOLD so the current cells' photos carry over.
     */
    @Override
    protected void setClickedTemplate(int index, int templateId) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = ProgressDialog.show(TemplateActivity.this,
                "", getString(R.string.loading), false);
        clearDefaultTextAndStickers();
        mHandler.sendEmptyMessageDelayed(MSG_LOAD_TEMPLATE_WITHOLD, 1);
    }

    @Override
    protected int getMaxPhotoLimit() {
        return mCurrentTemplateImageCount;
    }
    
    /**
     * Starts an asynchronous parse of the selected template. The Runnable below runs once parsing
     * finishes and does the setup that needs the parsed layout. oldImageViews is null for a fresh
     * load and the current cells for a template switch. It must be at least as long as mReturnIds.
     */
    private void startParseJSONObjectTask(final CollageImageView[] oldImageViews) {
        
        /* runs once the template JSON has been parsed */
        final TemplateLayout templateLayout = (TemplateLayout) findViewById(R.id.template_layout);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                int templateLayoutHeight = templateLayout.getLayoutParams().height;
                int templateLayoutWidth = templateLayout.getLayoutParams().width;
                
                // Records the width the floating views are now laid out for.
                // getReAddFloatingViewScale scales against it.
                mPrevContainerWidth = templateLayoutWidth;
                
                if (templateLayout.mWatermarkGravity != 0) {
                    if (mSavedInstanceState == null) {
                        int wmHeight;
                        // The watermark height is a fraction of the layout height: 1/16 for
                        // portrait, 1/10 for landscape, 1/13 for square. For a 1080x1440 layout:
                        // 1440/16 = 90 high and (int)(90*4.14) = 372 wide.
                        if (templateLayoutHeight > templateLayoutWidth) {
                            wmHeight = templateLayoutHeight / 16;
                        } else if (templateLayoutHeight < templateLayoutWidth) {
                            wmHeight = templateLayoutHeight / 10;
                        } else {
                            wmHeight = templateLayoutHeight / 13;
                        }
                        int wmWidth = (int) (wmHeight * 4.14f);
                        int marginH = 0, marginV = 0;
                        
                        // The margins are offsets from the centre. In the 1080x1440 example, LEFT
                        // gives 186-540 = -354 and TOP gives 45-720 = -675, which puts the
                        // watermark flush in the top-left corner.
                        if ((templateLayout.mWatermarkGravity & Gravity.LEFT) == Gravity.LEFT) {
                            marginH = (wmWidth / 2) - (templateLayoutWidth / 2);
                        } else if ((templateLayout.mWatermarkGravity & Gravity.RIGHT) == Gravity.RIGHT) {
                            marginH = (templateLayoutWidth / 2) - (wmWidth / 2);
                        }
                        if ((templateLayout.mWatermarkGravity & Gravity.TOP) == Gravity.TOP) {
                            marginV = (wmHeight / 2) - (templateLayoutHeight / 2);
                        } else if ((templateLayout.mWatermarkGravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
                            marginV = (templateLayoutHeight / 2) - (wmHeight / 2);
                        }
                        
                        // Skipped while a saved bundle is held, so the watermark is not added a
                        // second time.
                        addWatermarkFloatingView(wmWidth, wmHeight, marginH, marginV);
                    }
                    
                } else {
                    // A template without watermark gravity drops the watermark floating view
                    // from both the view tree and the info list, so the two stay in step.
                    View watermarkView = getFloatingViewRootLayout().findViewById(InnerIDTable.WATERMARKVIEW_ID);
                    if (watermarkView != null && watermarkView.getParent() != null) {
                        ((ViewGroup) watermarkView.getParent()).removeView(watermarkView);
                    }
                    
                    int index = getFloatingViewInfoListIndexById(InnerIDTable.WATERMARKVIEW_ID);
                    if (index >= 0) {
                        getFloatingViewInfoList().remove(index);
                    }
                }
                
                //Add Sticker Pop Menu Dismiss
                PopMenu.dismissPopWindow();
                /* check if the template needs a blurred photo background */
                if (templateLayout.needBlurredPhotoBackground()) {
                    // OpenCVLoader.initDebug returns whether the native library loaded. Without it
                    // no blur is attempted.
                    mBlurFlag = OpenCVLoader.initDebug();
                } else {
                    // Leaving a blurred template recycles and hides the old background, but only
                    // if one was set.
                    if (mBlurFlag) {
                        mBlurFlag = false;
                        CollageImageView backgroundView = (CollageImageView) templateLayout
                                .findViewById(R.id.template_layout_backgroundview);
                        if (backgroundView.getDrawable() != null) {
                            Utils.recycleBitmapFromImageView(backgroundView);
                            backgroundView.setVisibility(View.GONE);
                        }
                    }
                }
                
                if( mReturnIds!=null ){
                    final int selectedLength = mReturnIds.length;
                    TemplateLayout templateLayout = (TemplateLayout) findViewById(R.id.template_layout);
                    setupTemplateLayout(templateLayout);                    
                    
                    // Old tasks are cancelled before the array is replaced, so none of them can
                    // run onPostExecute or write into the new slots.
                    if(mLoadBitmapTasks!=null){
                        for(LoadBitmapTask loadBitmapTask : mLoadBitmapTasks){
                            if(loadBitmapTask!=null){
                                loadBitmapTask.cancel(true);
                            }
                        }
                        mLoadBitmapTasks = null;
                    }
                    mLoadBitmapTasks = new LoadBitmapTask[selectedLength];
                    for (int i = 0; i < selectedLength; i++) {
                        mLoadBitmapTasks[i] = new LoadBitmapTask(i, oldImageViews==null?null:oldImageViews[i]);
                        // Runs the tasks on a parallel executor, so cells can finish in any order.
                        // The all-null check in onPostExecute does not depend on order.
                        AsyncTaskUtil.executeInParallel(mLoadBitmapTasks[i] , mReturnIds[i] );
                    }
                  
                }
            }
        };
        
        int tCount = mCurrentTemplateImageCount;
        int tIndex = getCurrentSelectTemplateIndex();
        Bundle bundle = mSavedInstanceState;

        // The last argument is true only when there is no saved bundle to restore from.
        templateLayout.startParseJSONObjectTask(this, r, tCount, 
                mTemplatesContainerLayout.getClickedTemplateId(tIndex), 
                bundle == null );
    }

    @Override
    public void handleMessage(Message msg) {
        // super runs first so the base class handles its own messages before the two template
        // loads.
        super.handleMessage(msg);
        switch (msg.what) {
            case MSG_LOAD_TEMPLATE:
                startParseJSONObjectTask(null);
                break;
            case MSG_LOAD_TEMPLATE_WITHOLD:
                startParseJSONObjectTask(mImageViews);
                break;
        }
        
     }

    @Override
    public String getDefaultTypefaceName() {
        TemplateLayout templateLayout = (TemplateLayout) findViewById(R.id.template_layout);    
        return templateLayout.getDefaultTypefaceName();
    }

    @Override
    public int getDefaultTextColor() {
        TemplateLayout templateLayout = (TemplateLayout) findViewById(R.id.template_layout);    
        return templateLayout.getDefaultTextColor();
    }

    @Override
    protected boolean checkImageViewsOK() {
        // Returns false while any task is still unfinished, while there are no cell views, or
        // while a cell is null. Slots already cleared to null count as done.
        boolean result = false;
        if(mLoadBitmapTasks != null){
            for(LoadBitmapTask loadBmpTask : mLoadBitmapTasks){
                if(loadBmpTask!=null && loadBmpTask.getStatus()!=LoadBitmapTask.Status.FINISHED){
                    return result;
                }
                
            }
        }
        if( mImageViews == null ){ return result ;}
        for( CollageImageView ci : mImageViews ){
            if( ci == null )
                return result;
        }
        result = true;
        return result;
        
    }
    
    @Override
    protected void reLoad() {
        // super.reLoad may replace mReturnIds, so it is grown to the template's photo count again,
        // as in onCreate.
        super.reLoad();
        /* make room for one image id per template image */
        if( mReturnIds.length <  mCurrentTemplateImageCount ){
            String []tmpArray =  new String[ mCurrentTemplateImageCount ];
            System.arraycopy( mReturnIds , 0 , tmpArray , 0 , mReturnIds.length );
            mReturnIds = tmpArray;
        }
    }

    public String getFxName() {
        return mFxName;
    }

    @Override
    public int getCorrespondingSide(int resolution) {
        final TemplateLayout templateLayout = (TemplateLayout) findViewById(R.id.template_layout);
        int width  = templateLayout.getLayoutParams().width ;
        int height = templateLayout.getLayoutParams().height ;
        if( height >= width){
            return Math.round( resolution*((float)width/height)/10)*10;
        }
        return Math.round( resolution*((float)height/width)/10)*10; 
    }

    @Override
    protected Bitmap getScaledDrawingCache(int resolution) {
        final FrameLayout saveRoot = new FrameLayout(TemplateActivity.this);
        final TemplateLayout templateLayout = new TemplateLayout(TemplateActivity.this);
        templateLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        
        
        CollageImageView backgroundView = new BackgroundCollageImageView(TemplateActivity.this);
        // The child views get the same ids TemplateLayout looks up on screen: background,
        // container and foreground.
        backgroundView.setId(R.id.template_layout_backgroundview);
        templateLayout.addView(backgroundView, LayoutParams.MATCH_PARENT , LayoutParams.MATCH_PARENT);
        
        FrameLayout container = new FrameLayout(TemplateActivity.this);
        container.setId(R.id.template_layout_container);
        templateLayout.addView(container, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        
        View foregroundView = new View(TemplateActivity.this);
        foregroundView.setId(R.id.template_layout_foregroundview);
        templateLayout.addView(foregroundView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // parse the template JSON synchronously at the requested resolution
        int tIndex = getCurrentSelectTemplateIndex();
        
        // Parsed synchronously, because the bitmap is needed before this method returns.
        templateLayout.parseJSONObjectSync(TemplateActivity.this, 
            mCurrentTemplateImageCount, 
            tIndex, 
            mTemplatesContainerLayout.getClickedTemplateId(tIndex), 
            resolution, 
            false);
        
        // Repeats the blur done by the task for cell 0, so the saved image has the same background
        // as the screen.
        if (templateLayout.needBlurredPhotoBackground()) {
            LayoutParams lp = templateLayout.getLayoutParams();

            Options bitmapOptions = new Options();
            bitmapOptions.inPreferredConfig = Config.ARGB_8888;

            final Bitmap firstPhoto = Utils.decodeSampledBitmapFromResource(TemplateActivity.this,
                    mReturnIds[0], lp.width, lp.height, bitmapOptions);

            if (firstPhoto != null) {
                try {
                    final Bitmap blurredPhoto = FxOpenCVUtility.blurImage(firstPhoto, 13);
                    firstPhoto.recycle();

                    CollageImageView backgroundView1 = (CollageImageView) templateLayout
                            .findViewById(R.id.template_layout_backgroundview);
                    backgroundView1.isInitial(true);
                    backgroundView1.resetMatrix(true);
                    backgroundView1.setImageBitmap(blurredPhoto);
                    backgroundView1.setVisibility(View.VISIBLE);

                } catch (Exception e) {
                    Log.d("TEST", e.toString() , e);
                }
            }
        }
        
        saveRoot.addView(templateLayout);
        
        TemplateLayout displayTemplateLayout = (TemplateLayout) findViewById(R.id.template_layout);
        // The ratio of off-screen to on-screen height, for example 2048/1440 ≈ 1.42. Floating
        // views are rebuilt at this scale.
        float scale = ((float)templateLayout.getLayoutParams().height / displayTemplateLayout.getLayoutParams().height);
            
        int len = mReturnIds.length;
        int [] tmp = null;
        String imageId = null;
        
        CollageImageView[] civ = templateLayout.getImageViews();
        Bitmap bmp;
        for (int i = 0 ; i < len ; ++i) {
            imageId = mReturnIds[i];
            civ[i].isInitial(true);
            if (imageId!=null && imageId.length()>0) {
                tmp = templateLayout.getImageViewHeightAndWidth(i);
                // Each cell decodes at its off-screen size, {height, width}, and takes over the
                // on-screen cell's face info when that view exists.
                bmp = Utils.decodeSampledBitmapFromResource(TemplateActivity.this, 
                        imageId, 
                        tmp[1], 
                        tmp[0]);
                if(mImageViews[i]!=null){
                    civ[i].setImageBitmapWithOldFaceInfo(bmp, mImageViews[i].getDrawable(), false);
                }else{
                    civ[i].setImageBitmap(bmp);
                }
                
            }
            templateLayout.addImageView(i);
        }
        
        ArrayList<CollageFloatingViewInfo> floatingViewInfoList = getFloatingViewInfoList();
        if (floatingViewInfoList != null && !floatingViewInfoList.isEmpty()) {
            
            CollageFloatingViewInfo info;
            CollageFloatingViewInfo[] floatingViewInfos;
            FloatingView floatingView = null;
            
            for (int i = 0 ; i < floatingViewInfoList.size(); ++i) {
                info = floatingViewInfoList.get(i);
                if (info != null) {
                    // A text info builds text and any other type builds a sticker. Reflections are
                    // always built as text.
                    if (info.getType() == FloatingView.TYPE_TEXT) {
                        floatingView = newTextByInfo(info, scale);                          
                    } else {
                        try {
                            floatingView = newStickerByInfo(info, scale);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        
                    }
                    templateLayout.addView(floatingView);
                    
                    floatingViewInfos = info.getReflections();
                    if (floatingViewInfos != null) {
                        for (CollageFloatingViewInfo floatingViewInfo2 : floatingViewInfos) {
                            floatingView = newTextByInfo(floatingViewInfo2, scale);
                            templateLayout.addView(floatingView);
                        }
                    }
                }
            }
        }
        
        // UNSPECIFIED specs let the layout size itself from its own parameters at the requested
        // resolution.
        saveRoot.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        saveRoot.layout(0, 0,
                saveRoot.getMeasuredWidth(),
                saveRoot.getMeasuredHeight());
        
        // Each on-screen cell's state goes through a temporary bundle into its off-screen copy,
        // after measure and layout give the copies their sizes.
        for (int i = 0 ; i < len ; ++i) {
            if(mImageViews[i]!=null){
                Bundle tempBundle = new Bundle();
                mImageViews[i].onSaveInstanceState(tempBundle,i);
                civ[i].restoreSavedInstanceState(tempBundle, i);
            }
        }

        
        
        Bitmap screenshot = Bitmap.createBitmap(saveRoot.getWidth(),
                saveRoot.getHeight(), Config.ARGB_8888);
        
        Canvas canvas = new Canvas(screenshot);
        saveRoot.draw(canvas);
        
        // Detaches the bitmap from the canvas before it is returned.
        canvas.setBitmap(null);
        
        // Tears down the off-screen tree and recycles its bitmaps. Only the screenshot is kept.
        saveRoot.removeAllViews();
        templateLayout.removeAllViews();
        container.removeAllViews();
        Utils.recycleBitmapFromImageView(backgroundView);
        foregroundView.setBackground(null);
        for(CollageImageView oldCIV : civ){
            Utils.recycleBitmapFromImageView(oldCIV);
        }
        
        return screenshot;
    }

    /**
     * Width of the template layout when the floating views were last placed. 0 means it is not
     * known yet.
     */
    private int  mPrevContainerWidth = 0;
    @Override
    public float getReAddFloatingViewScale() {
        // The scale is the current width over the recorded width. For example, 720/1080 ≈ 0.667
        // shrinks the floating views. With no recorded width, the scale is 1.
        return ( mPrevContainerWidth == 0 ) ? 1.0f : 
            (float)getImageBackgroundLayout().getWidth()/mPrevContainerWidth;
    }

    @Override
    public void reAddFloatingView(ArrayList<CollageFloatingViewInfo> list, FrameLayout root){
        super.reAddFloatingView(list, root);
        // After re-adding, the current width becomes the base for the next scale.
        mPrevContainerWidth = getImageBackgroundLayout().getWidth();
    }

	
    /**
     * The id of the magazine template in use.
     */
    public int getCurrentSelectedId() {
        return mTemplatesContainerLayout.getClickedTemplateId(getCurrentSelectTemplateIndex());
    }

    /**
     * The draft side of onSaveInstanceState; "activity" 1 marks a magazine draft.
     */
    public void saveDraft(SaveDraft saveDraft) {
        saveDraft.saveDraft(EXTRA_MAX_SELECT_LIMIT, mCurrentTemplateImageCount);
        if (mFxName != null) {
            saveDraft.saveDraft(EXTRA_FX, mFxName);
        }
        saveDraft.saveDraft(EXTRA_ISFXANDONBACKPRESSED, mIsFXAndOnBackPressedFlag);
        if (mPhotoPathBeforeFX != null) {
            saveDraft.saveDraft(EXTRA_PHOTO_BEFORE_FX, mPhotoPathBeforeFX);
        }
        saveDraft.saveDraft("activity", 1);
    }

    @Override
    public int[] getFloatingViewRootLayoutSize() {
        View templateLayout = findViewById(R.id.template_layout);
        // The values are the laid-out size, so both are 0 before the first layout pass.
        return new int[]{templateLayout.getWidth(), templateLayout.getHeight()};
    }
    /**
     * The share screen offers the other templates for as many photos ("try a style"): their
     * thumbnails, and whether each is built in or downloaded, in the order of the template list.
     */
    @Override
    public void putExtrasToSavingIntent(Intent intent) {
        // The first assetCount templates are built-in and keep their asset-relative thumbnail
        // paths. The rest are downloads, resolved inside the app-private download directory. For
        // example, with 5 templates and 3 built-in, indices 3 and 4 get that directory as a prefix
        // and the download resource type.
        int assetCount = TemplateJSONParser.parseAssetTemplateNum(getAssets(), mCurrentTemplateImageCount);
        String downloadDir = getDir(TemplateJSONParser.DOWNLOAD_TEMPLATES_FILE, MODE_PRIVATE).getAbsolutePath() + "/";
        String[] paths = new String[mCurrentTemplateCount];
        String[] resTypes = new String[mCurrentTemplateCount];
        for (int i = 0; i < mCurrentTemplateCount; i++) {
            String thumbnail = TemplateJSONParser.parseThumbnailPath(this, mCurrentTemplateImageCount, i);
            resTypes[i] = i < assetCount ? TemplateJSONObject.TEMPLATE_RESTYPE_ASSET : TemplateJSONObject.TEMPLATE_RESTYPE_DOWNLOAD;
            paths[i] = i < assetCount ? thumbnail : downloadDir + thumbnail;
        }
        intent.putExtra("INTENT_EXTRA_MAGAZINE_PATH_LIST", paths);
        intent.putExtra("INTENT_EXTRA_MAGAZINE_RESTYPE_LIST", resTypes);
    }
}
