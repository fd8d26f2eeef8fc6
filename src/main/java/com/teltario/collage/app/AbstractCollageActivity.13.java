package com.teltario.collage.app;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import com.teltario.collage.R;
import com.teltario.collage.draft.model.ConstantUtils;
import com.teltario.collage.draft.model.SaveDraft;
import com.teltario.collage.draft.mywork.MyWorkDatabaseHelper;
import com.teltario.collage.draft.mywork.MyWorkItem;
import com.teltario.collage.draft.mywork.MyWorkUtils;
import com.teltario.collage.draft.recommand.RecommendDatabaseHelper;
import com.teltario.collage.draft.recommand.RecommendItem;
import com.teltario.collage.draft.recommand.Template.AbstractTemplate;
import com.teltario.collage.stickerpicker.StickerTabContainerLayout;
import com.teltario.collage.template.TemplateActivity;
import com.teltario.collage.ui.CollageImageView;
import com.teltario.collage.ui.TemplatesContainerLayout;
import com.teltario.collage.util.FloatingViewBuilder;
import com.teltario.collage.util.FloatingViewRootLayoutContainer;
import com.teltario.collage.util.Utils;
import com.teltario.collage.util.WeakReferenceHandler;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.purchase.PurchaseManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public abstract class AbstractCollageActivity extends AppCompatActivity
        implements View.OnClickListener, MenuHelper.UpdateListener, StickerTabContainerLayout.OnClickStickerTabListener,
        TemplatesContainerLayout.OnClickTemplateListener, FloatingViewBuilder, FloatingViewRootLayoutContainer,
        WeakReferenceHandler.MessageHandler, ContentVendor.OnVendorCallback,
        PurchaseManager.OnIabRestore {

    /**
     * Listeners are static, so a registered listener hears saves from every collage activity
     * instance until it is removed. Access is synchronized on the set itself.
     */
    private static final HashSet<UpdateListListener> mUpdateListListeners = new HashSet<UpdateListListener>();
    protected CollageImageView[] mImageViews = null;
    protected Bundle mImageViewsState;
    protected String[] mReturnIds = null;
    protected ArrayList<String> mOriginalReturnIds;
    protected int mTapImageIndex;
    protected Bundle mSavedInstanceState;
    private boolean mFromGallery = false;
    private int mId = -1;
    protected ArrayList<String> mUsedFxList = new ArrayList<>();
    protected int mPromotionYear = 0;
    protected int mPromotionMonth = 0;
    protected int mPromotionDay = 0;
    private boolean mFromEditIntent = false;
    private boolean mFromSendIntent = false;
    private boolean mFromGalleryEdit = false;
    private boolean mFromSendMultipleIntent = false;
    private boolean mFromCustomEditIntent = false;
    private ArrayList<CollageFloatingViewInfo> mFloatingViewInfoList = new ArrayList<>();
    public interface UpdateListListener {
        void onUpdateList(int targetList, MyWorkItem workItem, RecommendItem recommendItem,
                          boolean performInsert);
    }

    /**
     * A time of 0 leaves the previous promotion date untouched. Calendar months start at 0, so the
     * stored month is one-based; January is stored as 1.
     */
    private void getDate(long time) {
        if (time != 0L) {
            Calendar lastCal = Calendar.getInstance();
            lastCal.setTimeInMillis(time);
            mPromotionYear = lastCal.get(Calendar.YEAR);
            mPromotionMonth = lastCal.get(Calendar.MONTH) + 1;
            mPromotionDay = lastCal.get(Calendar.DAY_OF_MONTH);
        }
    }

    // Stores the path of the intent's data or stream uri as a single-entry path list.
    private void recoverPathFromIntent(Intent intent) {
        // The uri is only consulted when no path list was supplied, so an explicit
        // "CollageStringPathArray" always takes precedence.
        if (!intent.hasExtra("CollageStringPathArray")) {
            String pathFromUri = null;
            Uri data = intent.getData();
            // Send intents carry their image in the stream extra rather than the data uri, so that
            // extra is the fallback.
            if (data == null && intent.hasExtra("android.intent.extra.STREAM")) {
                data = (Uri) intent.getParcelableExtra("android.intent.extra.STREAM");
            }
            if (data != null) {
                // A file uri already holds a filesystem path. Any other scheme goes through the
                // media provider, and a failed lookup is only logged, leaving the intent
                // unchanged.
                if (data.getScheme().equals("file")) {
                    pathFromUri = data.getPath();
                } else {
                    try {
                        pathFromUri = Utils.getMediaItemPathFromProvider(this, data.toString());
                    } catch (Exception e) {
                        Log.w("AbstractCollageActivity", "[recoverPathFromIntent]: " + e);
                    }
                }
                // An empty or unresolved path adds no extra, so readers see the list as absent
                // rather than holding an empty entry.
                if (!TextUtils.isEmpty(pathFromUri)) {
                    ArrayList<String> list = new ArrayList<>();
                    list.add(pathFromUri);
                    intent.putStringArrayListExtra("CollageStringPathArray", list);
                }
            }
        }
    }

    /**
     * Returns the id of the first My Work row whose timestamp column matches, or -1 when there is
     * no row or the read fails.
     */
    private int getDraftId(final String timestamp) {
        int id = -1;
        MyWorkDatabaseHelper mDbHelper = MyWorkDatabaseHelper.getInstance(getApplicationContext());
        String[] COLUMNS = mDbHelper.getColumn();
        Cursor cursor = mDbHelper.query(null, COLUMNS[1] + " = '" + timestamp + "'", null, null);
        try {
            if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                id = cursor.getInt(cursor.getColumnIndex(COLUMNS[0]));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return id;
    }

    protected boolean isFromSendIntent() {
        return mFromSendIntent;
    }

    protected boolean isFromSendMultipleIntent() {
        return mFromSendMultipleIntent;
    }

    protected boolean isFromEditIntent() {
        return mFromEditIntent;
    }

    protected boolean isFromGalleryEdit() {
        return mFromGalleryEdit;
    }

    protected boolean isFromGallery() {
        return mFromGallery;
    }

    protected boolean isFromCustomEdit() {
        return mFromCustomEditIntent;
    }

    /**
     * mReturnIds is null until it is assigned, so this must not be called before then.
     */
    public int getReturnIdLength() {
        return mReturnIds.length;
    }

    /**
     * The set ignores a listener that is already registered.
     */
    public static void addListener(final UpdateListListener l) {
        synchronized (mUpdateListListeners) {
            mUpdateListListeners.add(l);
        }
    }
    public static void removeListener(final UpdateListListener l) {
        synchronized (mUpdateListListeners) {
            mUpdateListListeners.remove(l);
        }
    }
    /**
     * Listeners run on a copy taken under the lock. A listener can therefore add or remove itself
     * during its callback without disturbing the loop, and the lock is not held while listeners
     * run.
     */
    protected void notifyUpdate(final int targetList, final MyWorkItem workItem,
                                final RecommendItem recommendItem, final boolean performInsert) {
        final HashSet<UpdateListListener> iterator;
        synchronized (mUpdateListListeners) {
            iterator = (HashSet<UpdateListListener>) mUpdateListListeners.clone();
        }
        Iterator iterator1 = iterator.iterator();
        while (iterator1.hasNext()) {
            ((UpdateListListener) iterator1.next())
                    .onUpdateList(targetList, workItem, recommendItem, performInsert);
        }
    }

    /**
     * Saves a scaled thumbnail, then inserts or updates this draft's My Work row and notifies
     * listeners. If the thumbnail save fails, the database is left untouched.
     */
    private void generateDraft(final String timestamp, final String draftPath) {
        Bitmap bitmap = BitmapFactory.decodeFile(draftPath);
        // Example: a 1000x2000 image gives ratio 2.0, so the requested height is twice MAX_HEIGHT.
        // Any ratio of 1.0 or less requests MAX_HEIGHT unchanged.
        float ratio = (float) bitmap.getHeight() / bitmap.getWidth();
        int height;
        if(ratio > 1.0F){
            height = (int) (AbstractTemplate.MAX_HEIGHT * ratio);
        }else{
            height = AbstractTemplate.MAX_HEIGHT;
        }
        Bitmap scale_bitmap = AbstractTemplate.getSuitableBitmap(draftPath, height);
        String save_path = AbstractTemplate.getImageName(getApplication(), draftPath);
        boolean saveSucc = Utils.saveBitmap(save_path, scale_bitmap);
        Log.d("AbstractCollageActivity","imageSucc = " + saveSucc);
        // The full-size decode is only used for its dimensions, so it is recycled once the scaled
        // copy is saved.
        if(bitmap != null && !bitmap.isRecycled()){
            bitmap.recycle();
        }
        if(saveSucc){
            // If this draft already has a row, it is passed to deleteDraftItem as a My Work entry
            // (type 2) before the row is rewritten.
            if(mId != -1) {
                deleteDraftItem(mId, 2);
            }
            MyWorkDatabaseHelper mDbHelper = MyWorkDatabaseHelper.getInstance(getApplicationContext());
            String[] COLUMNS = mDbHelper.getColumn();
            ContentValues values = new ContentValues();
            // The timestamp column is written only on the first insert. getDraftId finds the row
            // by it, so updates keep the original value.
            if(mId == -1) {
                values.put(COLUMNS[1], timestamp);
            }
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            Date date = new Date();
            String dateString = simpleDateFormat.format(date);
            values.put(COLUMNS[2], dateString);
            values.put(COLUMNS[3], draftPath);
            // The draft type follows the saving subclass: CollageActivity is a grid,
            // TemplateActivity is a magazine. Fx is set when any effect was used.
            boolean isGrid = this instanceof CollageActivity;
            boolean isMagazine = this instanceof TemplateActivity;
            boolean isFx = mUsedFxList.size() > 0;
            int templateId = -1;
            if(isMagazine){
                templateId = ((TemplateActivity)this).getCurrentSelectedId();
            }
            values.put(COLUMNS[4], isGrid);
            values.put(COLUMNS[5], isMagazine);
            values.put(COLUMNS[6], isFx);
            values.put(COLUMNS[12], MyWorkUtils.mappingDraftType(isGrid, isMagazine, isFx, false).getTypeId());
            values.put(COLUMNS[7], templateId);

            // Effects are joined with commas in list order, so "a", "b", "c" becomes "a,b,c". An
            // empty list stores "".
            StringBuilder fxsb = new StringBuilder();
            if(mUsedFxList != null && mUsedFxList.size() > 0){
                String[] mUsedFxArray = new String[mUsedFxList.size()];
                mUsedFxArray = mUsedFxList.toArray(mUsedFxArray);
                for(int i = 0; i < mUsedFxArray.length; i++){
                    fxsb.append(mUsedFxArray[i]);
                    if(i != mUsedFxArray.length - 1){
                        fxsb.append(",");
                    }
                }
            }
            values.put(COLUMNS[8], fxsb.toString());
            // mOriginalReturnIds must be set before a draft is generated.
            int imagesCount = mOriginalReturnIds.size();
            values.put(COLUMNS[9], imagesCount);
            // This file name matches the "<timestamp>.txt" file that saveDraft writes.
            values.put(COLUMNS[10], timestamp + ".txt");
            if(mId == -1) {
                values.put(COLUMNS[11], "");
            }
            // After an insert, the new row id is read back by timestamp so later saves update the
            // same row. If that lookup returns -1, mId stays -1 and no listener is notified.
            if(mId == -1) {
                mDbHelper.insert(values);
                int id = getDraftId(timestamp);
                mId = id;
            }else{
                mDbHelper.update(values, COLUMNS[0] + " = " + mId, null);
            }
            if(mId != -1){
                MyWorkUtils.DraftType type = MyWorkUtils.mappingDraftType(isGrid, isMagazine, isFx, false);
                MyWorkItem item = new MyWorkItem(mId, timestamp, dateString,
                        draftPath, templateId, fxsb.toString(), imagesCount, timestamp + ".txt", "", type);
                notifyUpdate(2, item, null, true);
            }
        }
    }

    /**
     * Writes the editor state to "<timestamp>.txt" and then records it in My Work. An empty
     * draftPath skips both steps. Any subclass that is not CollageActivity is cast to
     * TemplateActivity.
     */
    protected void saveDraft(final String timestamp, final String draftPath) {
        if(!TextUtils.isEmpty(draftPath)) {
            SaveDraft saveDraft = new SaveDraft(this, timestamp + ".txt");

            if (this instanceof CollageActivity) {
                CollageActivity collageActivity = (CollageActivity) this;
                collageActivity.saveDraft(saveDraft);
            } else {
                TemplateActivity templateActivity = (TemplateActivity) this;
                templateActivity.saveDraft(saveDraft);
            }

            // Priority from mImageViewsState then mSavedInstanceState and mImageViews
            if (mImageViewsState != null) { // From instance state
                saveBundleDraft(mImageViewsState, saveDraft);
                mImageViewsState = null;
            } else { // Create normal.
                saveImageViewDraft(saveDraft);
            }

            saveDraft.saveDraft("tapimageindex", mTapImageIndex);
            // The layout must contain show_template_button, since its selected state is read
            // without a null check.
            ImageButton btn = (ImageButton)findViewById(R.id.show_template_button);
            saveDraft.saveDraft("template_visible", btn.isSelected());
            saveDraft.saveDraft("INTENT_TEMPLATE_INDEX", getCurrentSelectTemplateIndex());
            if (mFloatingViewInfoList != null && mFloatingViewInfoList.size() > 0) {
                saveFloatingViewDraft(mFloatingViewInfoList, saveDraft);
            }

            // An empty effects list is stored as null rather than as an empty list.
            ArrayList<String> ureturnlist = mUsedFxList.size() == 0 ? null : mUsedFxList;
            saveDraft.saveDraft("USED_FX_LIST_KEY", ureturnlist);

            // The stream is closed before generateDraft, so the draft file is complete when the
            // database row refers to it.
            saveDraft.closeFileStream();

            generateDraft(timestamp, draftPath);
        }
    }

    /**
     * Copies each bundle entry into the draft, typed by ConstantUtils.CONSTANT. An exact key match
     * is tried first; otherwise the first constant that appears anywhere inside the key decides
     * the type.
     */
    private void saveBundleDraft(Bundle bundle, SaveDraft saveDraft) {
        Set<String> keySet = bundle.keySet();
        for (String string : keySet) {
            String keyTemp = null;

            if (ConstantUtils.CONSTANT.containsKey(string)) {
                keyTemp = string;
            } else {
                int i = 1;
                for (String indexString : ConstantUtils.CONSTANT.keySet()) {
                    if (string.indexOf(indexString) != -1) {
                        keyTemp = indexString;
                        break;
                    }
                    // No known constant is part of this key
                    if (i++ == ConstantUtils.CONSTANT.keySet().size()) {
                        return;
                    }
                }
            }

            // Type codes 1 to 9 pick the bundle getter. A code outside that range writes nothing
            // for that key.
            switch (ConstantUtils.CONSTANT.get(keyTemp)) {
                case 1:
                    saveDraft.saveDraft(string, bundle.getInt(string));
                    break;
                case 2:
                    saveDraft.saveDraft(string, bundle.getFloat(string));
                    break;
                case 3:
                    saveDraft.saveDraft(string, bundle.getBoolean(string));
                    break;
                case 4:
                    saveDraft.saveDraft(string, bundle.getString(string));
                    break;
                case 5:
                    saveDraft.saveDraft(string, bundle.getStringArrayList(string));
                    break;
                case 6:
                    saveDraft.saveDraft(string, bundle.getFloatArray(string));
                    break;
                case 7:
                    saveDraft.saveDraft(string, bundle.getStringArray(string));
                    break;
                case 8:
                    saveDraft.saveDraft(string, bundle.getIntArray(string));
                    break;
                case 9:
                    saveDraft.saveDraft(string, bundle.getIntegerArrayList(string), 0);
                    break;
            }
        }
    }

    /**
     * Live image views are preferred; saved instance state is used only when the ids or views are
     * missing. Null views are skipped, and each remaining view keeps its index i. mImageViews must
     * be at least as long as mReturnIds.
     */
    private void saveImageViewDraft(SaveDraft saveDraft) {
        if (mReturnIds != null && mImageViews != null) { // From mImageViews
            for (int i = 0; i < mReturnIds.length; i++) {
                CollageImageView cImageView = mImageViews[i];
                if (cImageView != null) {
                    cImageView.saveDraft(saveDraft, i);
                }
            }
            saveDraft.saveDraft("originalreturnid", mOriginalReturnIds);
            saveDraft.saveDraft("returnid", mReturnIds);
        } else if (mSavedInstanceState != null) { // From mSavedInstanceState
            saveBundleDraft(mSavedInstanceState, saveDraft);
        }
    }

    /**
     * Key scheme: view i is written as "name[i]", its reflections as "name[i].reflection[j]", and
     * "reflections.length[i]" holds their count. For example, the second reflection of view 0
     * stores its type under "type[0].reflection[1]". A null entry is skipped but still counts in
     * "floatingViewCount", so indexes can have gaps.
     */
    public void saveFloatingViewDraft(ArrayList<CollageFloatingViewInfo> collageFloatingViewInfos,
                                      SaveDraft saveDraft) {
        if(collageFloatingViewInfos != null && !collageFloatingViewInfos.isEmpty()) {
            for(int i = 0; i < collageFloatingViewInfos.size(); i++) {
                CollageFloatingViewInfo cfvInfo = collageFloatingViewInfos.get(i);
                if(cfvInfo != null) {
                    String indexOfReflection = "";
                    saveSingleFloatingViewDraft(i, cfvInfo, indexOfReflection, saveDraft);

                    CollageFloatingViewInfo[] cfvInfos = cfvInfo.getReflections();
                    if(cfvInfos != null){
                    	saveDraft.saveDraft("reflections.length[" + i + "]", cfvInfos.length);
                    	for(int j=0;j<cfvInfos.length;j++) {
                    		indexOfReflection = ".reflection[" + j + "]";
                    		CollageFloatingViewInfo cfvInfoTemp = cfvInfos[j];
                    		saveSingleFloatingViewDraft(i, cfvInfoTemp, indexOfReflection, saveDraft);
                    	}
                    }
                    else {
                        saveDraft.saveDraft("reflections.length[" + i + "]", 0);
                    }
                }
            }
            saveDraft.saveDraft("floatingViewCount", collageFloatingViewInfos.size());
        }
    }

    /**
     * Writes one view's fields, with indexOfReflection appended to every key. getAlphas() must
     * have at least 2 entries and getShadowInfo() at least 4.
     */
    public void saveSingleFloatingViewDraft(int i, CollageFloatingViewInfo cfvInfo, String indexOfReflection,
                                            SaveDraft saveDraft) {
        if(cfvInfo != null) {
            saveDraft.saveDraft("type[" + i + "]" + indexOfReflection, cfvInfo.getType());
            saveDraft.saveDraft("id[" + i + "]" + indexOfReflection, cfvInfo.getId());
            saveDraft.saveDraft("content[" + i + "]" + indexOfReflection, cfvInfo.getContent());
            saveDraft.saveDraft("textColor[" + i + "]" + indexOfReflection, cfvInfo.getTextColor());
            Integer strokeColor = cfvInfo.getTextStrokeColor();
            // A missing stroke colour is stored as 0, so it reads back the same as colour 0.
            saveDraft.saveDraft("strokeColor[" + i + "]" + indexOfReflection, strokeColor == null?0:strokeColor.intValue());
            saveDraft.saveDraft("fontName[" + i + "]" + indexOfReflection, cfvInfo.getFontName());
            saveDraft.saveDraft("imageResId[" + i + "]" + indexOfReflection, cfvInfo.getImageResId());
            saveDraft.saveDraft("imagePath[" + i + "]" + indexOfReflection, cfvInfo.getImagePath());
            saveDraft.saveDraft("imagePathType[" + i + "]" + indexOfReflection, cfvInfo.getImagePathType());
            saveDraft.saveDraft("scaleX[" + i + "]" + indexOfReflection, cfvInfo.getScaleX());
            saveDraft.saveDraft("scaleY[" + i + "]" + indexOfReflection, cfvInfo.getScaleY());
            saveDraft.saveDraft("dx[" + i + "]" + indexOfReflection, cfvInfo.getDx());
            saveDraft.saveDraft("dy[" + i + "]" + indexOfReflection, cfvInfo.getDy());
            saveDraft.saveDraft("rotate[" + i + "]" + indexOfReflection, cfvInfo.getRotate());
            saveDraft.saveDraft("width[" + i + "]" + indexOfReflection, cfvInfo.getWidth());
            saveDraft.saveDraft("height[" + i + "]" + indexOfReflection, cfvInfo.getHeight());
            saveDraft.saveDraft("isDefault[" + i + "]" + indexOfReflection, cfvInfo.isDefault());
            saveDraft.saveDraft("textSize[" + i + "]" + indexOfReflection, cfvInfo.getTextSize());
            saveDraft.saveDraft("italic[" + i + "]" + indexOfReflection, cfvInfo.getTextItalic());
            saveDraft.saveDraft("bold[" + i + "]" + indexOfReflection, cfvInfo.getTextBold());
            saveDraft.saveDraft("gravity[" + i + "]" + indexOfReflection, cfvInfo.getTextGravity());
            saveDraft.saveDraft("isMovable[" + i + "]" + indexOfReflection, cfvInfo.getIsMovable());
            saveDraft.saveDraft("isEditable[" + i + "]" + indexOfReflection, cfvInfo.getIsEditable());
            saveDraft.saveDraft("textLineSpacingExtra[" + i + "]" + indexOfReflection, cfvInfo.getTextLineSpacingExtra());
            saveDraft.saveDraft("textLineSpacingMultiplier[" + i + "]" + indexOfReflection, cfvInfo.getTextLineSpacingMultiplier());
            saveDraft.saveDraft("isTextEdited[" + i + "]" + indexOfReflection, cfvInfo.isTextEdited);
            saveDraft.saveDraft("textStrokeWidth[" + i + "]" + indexOfReflection, cfvInfo.getTextStrokeWidth());
            saveDraft.saveDraft("alpha[0][" + i + "]" + indexOfReflection, cfvInfo.getAlphas()[0]);
            saveDraft.saveDraft("alpha[1][" + i + "]" + indexOfReflection, cfvInfo.getAlphas()[1]);
            saveDraft.saveDraft("alpha[" + i + "]" + indexOfReflection, cfvInfo.getAlpha());
            saveDraft.saveDraft("textBackgroundColorIndex[" + i + "]" + indexOfReflection, cfvInfo.getTextBackgroundColorIndex());
            saveDraft.saveDraft("isReflection[" + i + "]" + indexOfReflection, cfvInfo.getIsReflection());
            saveDraft.saveDraft("shadowInfo[0][" + i + "]" + indexOfReflection, cfvInfo.getShadowInfo()[0]);
            saveDraft.saveDraft("shadowInfo[1][" + i + "]" + indexOfReflection, cfvInfo.getShadowInfo()[1]);
            saveDraft.saveDraft("shadowInfo[2][" + i + "]" + indexOfReflection, cfvInfo.getShadowInfo()[2]);
            saveDraft.saveDraft("shadowInfo[3][" + i + "]" + indexOfReflection, cfvInfo.getShadowInfo()[3]);
            saveDraft.saveDraft("textOrientationType[" + i + "]" + indexOfReflection, cfvInfo.getTextOrientationType());
            saveDraft.saveDraft("xRatio[" + i + "]" + indexOfReflection, cfvInfo.getXRatio());
            saveDraft.saveDraft("yRatio[" + i + "]" + indexOfReflection, cfvInfo.getYRatio());
            // Keys are written exactly as spelled here, including "filteType". Changing any of
            // them changes the draft format.
            saveDraft.saveDraft("filteType[" + i + "]" + indexOfReflection, cfvInfo.getFilteType());
            saveDraft.saveDraft("isFlip[" + i + "]" + indexOfReflection, cfvInfo.getIsFlip());
        }
    }

    /**
     * Sets column 7 of the Recommend row with this id to false and logs how many rows changed.
     */
    private void updateDB(int id) {
        Log.d("AbstractCollageActivity", "updateDB = " + id);
        RecommendDatabaseHelper mDbHelper = RecommendDatabaseHelper.getInstance(getApplicationContext());
        String[] COLUMNS = mDbHelper.getColumn();
        ContentValues values = new ContentValues(1);
        values.put(COLUMNS[7], false);
        int count = mDbHelper.update(values, COLUMNS[0] + " = " + id, null);
        Log.d("AbstractCollageActivity", "count = " + count);
    }

    /**
     * Type 1 reads the Recommend table and takes its path from column 6; any other type uses My
     * Work and column 10. Both tables read the thumbnail from column 3. Nothing is deleted when no
     * row matches, and the cursor is always closed.
     */
    private void deleteDraftItem(int id, int type) {
        String[] COLUMNS;
        Cursor cursor;
        if(type == 1){
            RecommendDatabaseHelper mDbHelper = RecommendDatabaseHelper.getInstance(getApplicationContext());
            COLUMNS = mDbHelper.getColumn();
            cursor = mDbHelper.query(null, COLUMNS[0] + " = " + id, null, null);
        }else{
            MyWorkDatabaseHelper mDbHelper = MyWorkDatabaseHelper.getInstance(getApplicationContext());
            COLUMNS = mDbHelper.getColumn();
            cursor = mDbHelper.query(null, COLUMNS[0] + " = " + id, null, null);
        }
        if(cursor != null && !cursor.isClosed()) {
            try {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        int pathIndex = cursor.getColumnIndex(COLUMNS[type == 1 ? 6 : 10]);
                        String draftPath = cursor.getString(pathIndex);
                        int thumbnailIndex = cursor.getColumnIndex(COLUMNS[3]);
                        String thumbnailPath = cursor.getString(thumbnailIndex);
                        boolean delete = deleteItem(id, draftPath, thumbnailPath, type);
                        Log.d("AbstractCollageActivity", "delete = " + delete);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }finally{
                cursor.close();
            }
        }
    }
}
