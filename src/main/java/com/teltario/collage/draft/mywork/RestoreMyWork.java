/*
 * Rebuilds a saved draft from a flat map of string values into a Bundle and passes it on to the
 * editor. All the work runs inside the constructor. restoreDraft feeds each known key to
 * RestoreDraft: floating views and their reflections, scalar settings, per-image scale, filter and
 * flip, real image ids and per-image matrix chains. It then adds a few flags of its own. The
 * result is kept in the static sRestoreBundle, which other classes read through getRestoreBundle.
 * finishRestore either starts CollageActivity at once or first loads the "Magazine" content list
 * through ContentVendor. In that second case the outcome arrives in onUpdateContentList or
 * onErrorOfList, which pick the item whose JSON id equals mId and then call onLoadFinish(true,
 * bundle, mDb).
 */
package com.teltario.collage.draft.mywork;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.teltario.collage.app.CollageActivity;
import com.teltario.collage.cv.ContentVendorHelper;
import com.teltario.collage.draft.model.Interfaces;
import com.teltario.collage.draft.model.RestoreDraft;
import com.teltario.collage.template.MagazineContainer;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.parse.model.ContentDataBanner;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;

public class RestoreMyWork implements ContentVendor.OnVendorCallback {

    private Context mContext;
    /**
     * Id of the saved work being restored; it is stored in the bundle and passed back through
     * onLoadFinish.
     */
    private int mDb = -1;
    /**
     * Upper bound for the per-image loops; keys for higher image indexes are never read.
     */
    private int mImageCount;
    private Interfaces.ContentVendorCallBack mCallBack;
    private ContentVendor mContentVendor;
    /**
     * Taken from EXTRA_TARGET_ID and used to choose the matching magazine item; it stays 0 when
     * that key is absent.
     */
    private int mId;
    /**
     * Parsed from the required "activity" entry; 0 selects the direct CollageActivity route in
     * finishRestore.
     */
    private int mFromActivity;
    /**
     * Static, so it is shared by every instance; each restore, and any call to setRestoreBundle,
     * replaces it.
     */
    private static Bundle sRestoreBundle;
    
    /**
     * Builds the bundle and immediately starts finishRestore, so creating the object starts the
     * whole restore.
     */
    public RestoreMyWork(Context context, Interfaces.ContentVendorCallBack callBack,
            HashMap<String, Object> elements, int targetMyworkDbId, int imageCount) {
        mContext = context;
        mCallBack = callBack;
        mDb = targetMyworkDbId;
        mImageCount = imageCount;
        sRestoreBundle = restoreDraft(elements);
        finishRestore(sRestoreBundle);
    }
    
    public static void setRestoreBundle(Bundle restoreBundle) {
        sRestoreBundle = restoreBundle;
    }
    
    public static Bundle getRestoreBundle() {
        return sRestoreBundle;
    }
    /**
     * Every value in elements is read as a String. The "activity" entry must be present and
     * numeric, or Integer.valueOf throws NumberFormatException.
     */
    private Bundle restoreDraft(HashMap<String, Object> elements) {
        RestoreDraft restoreDraft = new RestoreDraft(elements);

        loadFloatingViewDraft(elements, restoreDraft);

        // second argument of restore() is the stored value type code
        restoreDraft.restore("returnid",
                7);
        restoreDraft.restore("originalreturnid",
                5);
        restoreDraft.restore("tapimageindex",
                1);
        restoreDraft.restore("template_visible",
                3);
        restoreDraft.restore("USED_FX_LIST_KEY",
                5);
        restoreDraft.restore("template_id",
                1);
        restoreDraft.restore("ratio_type",
                1);
        restoreDraft.restore("color_id",
                1);
        restoreDraft.restore("corner",
                1);
        restoreDraft.restore("grid",
                1);
        restoreDraft.restore("corner_visible",
                3);

        restoreDraft.restore("prev_container_width",
                1);
        restoreDraft.restore("prev_container_height",
                1);
        restoreDraft.restore("PREV_ORDERLIST_KEY",
                8);

        restoreDraft.restore("image_layout",
                9);
        // Ends up true when any non-empty FILTER_TYPE value parses above 1, and never goes back to
        // false once set. For example, values "0", "3", "1" give false, true, true, so the result
        // is true.
        boolean restoreFilter = false;
        for (int i = 0; i < mImageCount; i++) {
            restoreDraft.restore("SAVE_SCALE" + String.valueOf(i),
                    2);
            String filterType = (String) elements.get("FILTER_TYPE" + String.valueOf(i));
            if (!TextUtils.isEmpty(filterType))
                if (restoreFilter || Integer.valueOf(filterType) > 1) {
                    restoreFilter = true;
                } else {
                    restoreFilter = false;
                }
            restoreDraft.restore("FILTER_TYPE" + String.valueOf(i),
                    1);
            restoreDraft.restore("FLIP_KEY" + String.valueOf(i),
                    3);
        }
        restoreDraft.restore("MaxLimit",
                1);
        restoreDraft.restore("EXTRA_FX",
                4);
        restoreDraft.restore("ISFXANDONBACKPRESSED",
                3);
        restoreDraft.restore("EXTRA_PHOTO_BEFORE_FX",
                4);
        // Stays -1 when EXTRA_TARGET_ID is missing; it is parsed before that key is handed to
        // RestoreDraft.
        int targetType = -1;
        if (elements.get("EXTRA_TARGET_ID") != null) {
            targetType = Integer.valueOf((String) elements
                    .get("EXTRA_TARGET_ID"));

        }
        restoreDraft.restore("EXTRA_TARGET_ID",
                1);
        if (elements.get("EXTRA_TARGET_ID") != null) {
            mId = Integer.valueOf((String) elements
                    .get("EXTRA_TARGET_ID"));

        }
        restoreDraft.restore("prev_container_width",
                1);
        // Holds a count of numbered entries: a count of 3 restores EXTRA_RESTORE_REAL_IMAGE_ID0 to
        // EXTRA_RESTORE_REAL_IMAGE_ID2. A missing count or a count of 0 or below restores none.
        int totalRealId = 0;

        if (elements.get("EXTRA_RESTORE_REAL_IMAGE_ID") != null) {
            totalRealId = Integer.valueOf((String) elements
                    .get("EXTRA_RESTORE_REAL_IMAGE_ID"));
            restoreDraft.restore("EXTRA_RESTORE_REAL_IMAGE_ID",
                    1);

            if (totalRealId > 0) {
                for (int i = 0; i < totalRealId; i++) {
                    restoreDraft.restore("EXTRA_RESTORE_REAL_IMAGE_ID" + i,
                            4);
                }
            }
        }

        restoreMatrix(elements, restoreDraft);
        mFromActivity = Integer.valueOf((String) elements
                .get("activity"));
        // The template index is only restored on the direct-editor route or for the four listed
        // target ids.
        if (mFromActivity == 0
                || targetType == 100001
                || targetType == 200001
                || targetType == 100002
                || targetType == 200002) {
            restoreDraft.restore("INTENT_TEMPLATE_INDEX",
                    1);
        }
        restoreDraft.restore("activity",
                1);
        // These entries are added after RestoreDraft has finished: the computed filter flag, the
        // saved work id and a marker showing that the extras came from a draft.
        Bundle bundle = restoreDraft.getBundle();
        bundle.putBoolean("filter", restoreFilter);
        bundle.putInt("INTENT_EXTRA_MY_WORKS_ID", mDb);
        bundle.putBoolean("FROM_DRAFT_BUNDLE", true);
        return restoreDraft.getBundle();
    }
    
    /**
     * Each image has a chain of function/parameter pairs indexed from 0. An image without function
     * 0 is skipped. Reading stops at the first missing function, or after a negative function,
     * whose own entry is restored but whose parameters are not. For example, functions 2, 5, -1
     * restore F0, P0, F1, P1 and F2.
     */
    private void restoreMatrix(HashMap<String, Object> elements, RestoreDraft restoreDraft) {
        // restore matrix
        for (int i = 0; i < mImageCount; i++) {
            int index = 0;
            if (elements.get("MATRIX_MEMORY_FUNCTION" + i + "_"
                    + index) == null)
                continue;

            int functionResource = Integer
                    .valueOf((String) elements
                            .get("MATRIX_MEMORY_FUNCTION" + i + "_"
                                    + index));
            restoreDraft.restore("MATRIX_MEMORY_FUNCTION"
                    + i + "_"
                            + index, 1);
            while (functionResource >= 0) {
                restoreDraft.restore("MATRIX_MEMORY_PARAMETERS" + i
                        + "_"
                        + index, 6);
                index++;
                if (elements.get("MATRIX_MEMORY_FUNCTION" + i + "_"
                        + index) == null) {
                    break;
                } else {
                    functionResource = Integer
                            .valueOf((String) elements
                                    .get("MATRIX_MEMORY_FUNCTION" + i + "_"
                                            + index));
                    restoreDraft.restore("MATRIX_MEMORY_FUNCTION"
                            + i + "_"
                                    + index, 1);
                }
            }
        }
    }
    
    /**
     * Runs only when floatingViewCount is present. Each view must also have a
     * "reflections.length[i]" entry, because a missing one makes Integer.valueOf throw.
     */
    private void loadFloatingViewDraft(HashMap<String, Object> elements, RestoreDraft restoreDraft) {
        // load float view draft
        if (elements.get("floatingViewCount") != null) {

            int floatingViewCount = Integer
                    .valueOf((String) elements.get("floatingViewCount"));

            restoreDraft.restore("floatingViewCount",
                    1);

            for (int i = 0; i < floatingViewCount; i++) {
                loadSingleFloatingViewDraft(i, "", restoreDraft);
                int reflectionCount = Integer.valueOf((String) elements
                        .get("reflections.length" + "[" + i + "]"));
                restoreDraft.restore("reflections.length" + "[" + i
                        + "]", 1);
                // restore the reflections of this floating view
                if (reflectionCount > 0) {
                    for (int j = 0; j < reflectionCount; j++) {
                        // A reflection reuses the view's key names with a suffix, for example
                        // "scaleX[2].reflection[0]".
                        loadSingleFloatingViewDraft(i, ".reflection[" + j + "]",
                                restoreDraft);
                    }
                }
            }
        }
    }

    /**
     * Keys are the attribute name, then "[viewNumber]", then the reflection suffix, which is empty
     * for the view itself. alpha and shadowInfo entries carry an extra leading index, as in
     * "alpha[0][3]".
     */
    private void loadSingleFloatingViewDraft(int viewNumber, String indexOfReflection, RestoreDraft restoreDraft) {
        restoreDraft.restore("type" + "[" + viewNumber + "]"
                + indexOfReflection, 1);

        restoreDraft.restore("id" + "[" + viewNumber + "]"
                + indexOfReflection, 1);

        restoreDraft.restore("content" + "[" + viewNumber + "]"
                + indexOfReflection, 4);

        restoreDraft.restore("textColor" + "[" + viewNumber + "]"
                + indexOfReflection, 1);

        restoreDraft.restore("strokeColor" + "[" + viewNumber + "]"
                + indexOfReflection, 1);

        restoreDraft.restore("fontName" + "[" + viewNumber + "]"
                + indexOfReflection, 4);

        restoreDraft.restore("imageResId" + "[" + viewNumber + "]"
                + indexOfReflection, 1);

        restoreDraft.restore("imagePath" + "[" + viewNumber + "]"
                + indexOfReflection, 4);

        restoreDraft.restore("imagePathType" + "[" + viewNumber + "]"
                + indexOfReflection, 1);

        // view attributes.
        restoreDraft.restore("scaleX" + "[" + viewNumber + "]"
                + indexOfReflection, 2);

        restoreDraft.restore("scaleY" + "[" + viewNumber + "]"
                + indexOfReflection, 2);

        restoreDraft.restore("dx" + "[" + viewNumber + "]"
                + indexOfReflection, 2);

        restoreDraft.restore("dy" + "[" + viewNumber + "]"
                + indexOfReflection, 2);

        restoreDraft.restore("rotate" + "[" + viewNumber + "]"
                + indexOfReflection, 2);

        restoreDraft.restore("width" + "[" + viewNumber + "]"
                + indexOfReflection, 1);

        restoreDraft.restore("height" + "[" + viewNumber + "]"
                + indexOfReflection, 1);

        restoreDraft.restore("isDefault" + "[" + viewNumber + "]"
                + indexOfReflection, 3);
        
        restoreDraft.restore("textSize" + "[" + viewNumber + "]"
                + indexOfReflection, 2);
        
        restoreDraft.restore("italic" + "[" + viewNumber + "]"
                + indexOfReflection, 3);
        
        restoreDraft.restore("bold" + "[" + viewNumber + "]"
                + indexOfReflection, 3);
        
        restoreDraft.restore("gravity" + "[" + viewNumber + "]"
                + indexOfReflection, 1);
        
        restoreDraft.restore("isMovable" + "[" + viewNumber + "]"
                + indexOfReflection, 3);
        
        restoreDraft.restore("isEditable" + "[" + viewNumber + "]"
                + indexOfReflection, 3);

        restoreDraft.restore("textLineSpacingExtra" + "[" + viewNumber
                + "]"
                + indexOfReflection, 2);

        restoreDraft
                .restore("textLineSpacingMultiplier" + "[" + viewNumber + "]"
                        + indexOfReflection, 2);

        restoreDraft.restore("isTextEdited" + "[" + viewNumber + "]"
                + indexOfReflection, 3);

        restoreDraft.restore("textStrokeWidth" + "[" + viewNumber
                + "]"
                + indexOfReflection, 2);

        restoreDraft.restore("alpha" + "[0][" + viewNumber + "]"
                + indexOfReflection, 2);

        restoreDraft.restore("alpha" + "[1][" + viewNumber + "]"
                + indexOfReflection, 2);

        restoreDraft.restore("alpha" + "[" + viewNumber + "]"
                + indexOfReflection, 2);

        restoreDraft.restore("textBackgroundColorIndex" + "["
                + viewNumber + "]"
                + indexOfReflection, 1);
        
        restoreDraft.restore("shadowInfo" + "[0][" + viewNumber + "]"
                + indexOfReflection, 2);

        restoreDraft.restore("shadowInfo" + "[1][" + viewNumber + "]"
                + indexOfReflection, 2);

        restoreDraft.restore("shadowInfo" + "[2][" + viewNumber + "]"
                + indexOfReflection, 2);

        restoreDraft.restore("shadowInfo" + "[3][" + viewNumber + "]"
                + indexOfReflection, 2);
        
        restoreDraft.restore("textOrientationType" + "["
                + viewNumber + "]"
                + indexOfReflection, 1);
        
        restoreDraft.restore("textLineSpacingExtra" + "["
                + viewNumber + "]"
                + indexOfReflection, 2);

        restoreDraft.restore("xRatio" + "[" + viewNumber + "]"
                + indexOfReflection, 2);

        restoreDraft.restore("yRatio" + "[" + viewNumber + "]"
                + indexOfReflection, 2);

        restoreDraft.restore("filteType" + "[" + viewNumber + "]"
                + indexOfReflection, 1);

        restoreDraft.restore("isFlip" + "[" + viewNumber + "]"
                + indexOfReflection, 3);
    }
    
    /**
     * Both branches store draftExtra statically rather than placing it in an intent, so the
     * receiver has to fetch it through getRestoreBundle.
     */
    public void finishRestore(Bundle draftExtra) {
        Log.d("RestoreMyWork", "finishRestore");
        Intent intent = new Intent();
        // The direct route starts CollageActivity with draft=2 and draft_bundle="mywork" and makes
        // no callback call.
        if (mFromActivity == 0) {
            intent.setClass(mContext, CollageActivity.class);
            intent.putExtra("draft", 2);
            setRestoreBundle(draftExtra);
            intent.putExtra("draft_bundle", "mywork");
            mContext.startActivity(intent);

        } else {
            // The other route first reports an unfinished load with a null bundle and id -1, then
            // requests the magazine list; completion comes through the list callbacks below.
            mCallBack.onLoadFinish(false, null, -1);
            setRestoreBundle(draftExtra);
            mContentVendor = ContentVendorHelper.getInstance(mContext, null);
            mContentVendor.getList("Magazine", this, false);
        }
    }

    @Override
    public void onUpdateIndexFinish() {

    }

    @Override
    public void onUpdateContentList(Bundle retBundle) {
        // A null item list shows a toast and never calls onLoadFinish(true, ...), so the caller is
        // left with only the earlier unfinished report.
        ArrayList<ContentDataItem> items = retBundle
                    .getParcelableArrayList("KEY_ITEMS_DATA");
        if (items == null) {
            Toast.makeText(mContext, "load magazine fail", Toast.LENGTH_SHORT).show();
        } else {
            ArrayList<ContentDataItem> targetItem = new ArrayList<ContentDataItem>();
            if (items != null) {
                // Stops at the first item whose JSON "id" equals mId, so targetItem holds zero or
                // one entry; null items and items without JSON are skipped.
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i) != null) {
                        JsonObject itemJsonObject = items.get(i).getJSON();
                        if (itemJsonObject != null) {
                            JsonElement jsonIdElement = itemJsonObject.get("id");
                            if (jsonIdElement != null && jsonIdElement.getAsInt() == mId) {
                                targetItem.add(items.get(i));
                                break;
                            }
                        }
                    }
                }

            }
            // Only the matched item, if any, becomes the app-wide magazine list before the stored
            // bundle is delivered.
            MagazineContainer.getInstance().setAllCdnMagazines(targetItem);
            mCallBack.onLoadFinish(true, sRestoreBundle, mDb);
        }
    }

    /**
     * The thumbnail, preview, banner and sample callbacks do nothing; only the list result and
     * list error drive this class.
     */
    @Override
    public void onUpdateThumbnail(ContentDataItem item) {
        
    }

    @Override
    public void onUpdatePreview(ContentDataItem item) {
        
    }

    @Override
    public void onUpdateBanner(ContentDataBanner Banner) {
        
    }

    @Override
    public void onUpdateSample(ContentDataItem item, int position) {
        
    }

    @Override
    public void onErrorOfList(Bundle errorBundle) {
        // On a list error the magazine list is set to empty but onLoadFinish(true, ...) is still
        // called, so the draft opens without magazine data.
        Toast.makeText(mContext, "load magazine fail", Toast.LENGTH_SHORT).show();
        MagazineContainer.getInstance().setAllCdnMagazines(new ArrayList<ContentDataItem>());
        mCallBack.onLoadFinish(true, sRestoreBundle, mDb);
        
    }

    @Override
    public void onErrorOfThumbnail(ContentDataItem item, Bundle errorBundle) {
        
    }

    @Override
    public void onErrorOfPreview(ContentDataItem item, Bundle errorBundle) {
        
    }

    @Override
    public void onErrorOfBanner(ContentDataBanner Banner, Bundle errorBundle) {
        
    }

    @Override
    public void onErrorOfSample(ContentDataItem item, Bundle errorBundle, int position) {
        
    }
}
