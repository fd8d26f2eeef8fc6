package com.teltario.collage.app;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import com.teltario.collage.floatingview.FloatingTextView;
import com.teltario.collage.floatingview.FloatingView;
import com.teltario.collage.floatingview.FloatingViewUtils;
import com.teltario.collage.stickerpicker.StickerTabContainerLayout;
import com.teltario.collage.ui.FloatingImageView;
import com.teltario.collage.ui.TemplatesContainerLayout;
import com.teltario.collage.util.FloatingViewBuilder;
import com.teltario.collage.util.FloatingViewRootLayoutContainer;
import com.teltario.collage.util.WeakReferenceHandler;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.purchase.PurchaseManager;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractCollageActivity extends AppCompatActivity implements
        View.OnClickListener,
        MenuHelper.UpdateListener, StickerTabContainerLayout.OnClickStickerTabListener,
        TemplatesContainerLayout.OnClickTemplateListener, FloatingViewBuilder,
        FloatingViewRootLayoutContainer, WeakReferenceHandler.MessageHandler,
        ContentVendor.OnVendorCallback, PurchaseManager.OnIabRestore {

    private FloatingViewUtils mFloatingViewUtils = null;

    /**
     * The helper is created on the first call and the same instance is returned afterwards.
     */
    public FloatingViewUtils getFloatingViewUtils() {
        initFloatingViewUtils();
        return mFloatingViewUtils;
    }

    private void initFloatingViewUtils() {
        if (mFloatingViewUtils == null) {
            mFloatingViewUtils = new FloatingViewUtils(this);
        }
    }

    public FrameLayout getFloatingViewRootLayout() {
        return mImageBackgroundLayout != null ? mImageBackgroundLayout : null;
    }

    /**
     * Counter for floating view ids. It starts one above 256104, the id reAddFloatingView handles
     * specially. In this class it only moves upward: each load adds one, and reAddFloatingView
     * raises it past restored ids.
     */
    protected AtomicInteger floatingViewIdStart = new AtomicInteger(256105);
    private FrameLayout mImageBackgroundLayout;
    private ArrayList<CollageFloatingViewInfo> mFloatingViewInfoList = new ArrayList<CollageFloatingViewInfo>();

    private int mOldSmallestScreenWidthDp;

    /**
     * Returns the activity's own list, not a copy, so changes made by callers change the saved and
     * re-added state.
     */
    public ArrayList<CollageFloatingViewInfo> getFloatingViewInfoList() {
        if (this.mFloatingViewInfoList != null) {
            return this.mFloatingViewInfoList;
        }
        Log.d("AbstractCollageActivity", "mFloatingViewInfoList == null");
        return null;
    }

    /**
     * Returns the first match, so with duplicate ids later entries are never found. Returns -1
     * when nothing matches.
     */
    public int getFloatingViewInfoListIndexById(int id) {
        ArrayList<CollageFloatingViewInfo> list = getFloatingViewInfoList();
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                CollageFloatingViewInfo floatingViewInfo = list.get(i);
                if (floatingViewInfo.getId() == id) {
                    return i;
                }
            }
        }
        return -1;
    }

    public CollageFloatingViewInfo getFloatingViewInfoById(int id) {
        ArrayList<CollageFloatingViewInfo> list = getFloatingViewInfoList();
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                CollageFloatingViewInfo floatingViewInfo = list.get(i);
                if (floatingViewInfo.getId() == id) {
                    return floatingViewInfo;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unused")
    private int getCurrentSelectedFloatingViewIndex(ArrayList<CollageFloatingViewInfo> list) {
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                View view = findViewById(list.get(i).getId());
                if (view != null && view.isSelected()) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Selection is read from the live view's isSelected(), looked up by id across the whole
     * activity. The first selected entry wins, and -1 means none is selected or the list is null
     * or empty.
     */
    public int getCurrentSelectedFloatingViewId(ArrayList<CollageFloatingViewInfo> list) {
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                View view = findViewById(list.get(i).getId());
                if (view != null && view.isSelected()) {
                    return list.get(i).getId();
                }
            }
        }
        return -1;
    }

    public FloatingView getCurrentSelectedFloatingView(ArrayList<CollageFloatingViewInfo> list) {
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                // The cast assumes every id in the list resolves to a FloatingView. Any other view
                // type found under that id throws ClassCastException.
                FloatingView view = (FloatingView) findViewById(list.get(i).getId());
                if (view != null && view.isSelected()) {
                    return view;
                }
            }
        }
        return null;
    }

    public FloatingView getCurrentSelectedFloatingView() {
        ArrayList<CollageFloatingViewInfo> list = getFloatingViewInfoList();
        if (list != null) {
            return getCurrentSelectedFloatingView(list);
        }
        Log.d("AbstractCollageActivity", "list is null");
        return null;
    }

    public CollageFloatingViewInfo getCurrentSelectedFloatingViewInfo() {
        ArrayList<CollageFloatingViewInfo> list = getFloatingViewInfoList();
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                View view = findViewById(list.get(i).getId());
                if (view != null && view.isSelected()) {
                    return list.get(i);
                }
            }
        }
        return null;
    }

    private void setTextShadow(CollageFloatingViewInfo info, FloatingView fv, int index) {
        if (info != null && fv != null) {
            FloatingTextView tv = fv.getTextView();
            if (tv != null) {
                // progress is centered on 10: below shifts the shadow one way, above the other
                int shift = 10;
                float radius = 2.0F;
                // The shadow x offset is index - 10 and the y offset is its absolute value.
                // Example: index 13 gives (3, 3) and index 7 gives (-3, 3), so y never goes
                // negative.
                tv.setShadow(radius, index - shift, Math.abs(index - shift), tv.getShadowColor());
                tv.postInvalidate();
            }
            // Reflections get the same index even when fv has no text view. The call recurses, so
            // reflections of reflections are covered too.
            CollageFloatingViewInfo[] reflections = info.getReflections();
            if (reflections != null) {
                for (CollageFloatingViewInfo reflection : reflections) {
                    FloatingView reflectView = (FloatingView) findViewById(reflection.getId());
                    if (reflectView != null) {
                        setTextShadow(reflection, reflectView, index);
                    }
                }
            }
        }
    }

    /**
     * Writes one info under keys of the form "name[index]" plus the suffix. Top-level views use an
     * empty suffix and reflections use ".reflection[j]", so a reflection shares its parent's
     * index. A null info writes nothing. outState must not be null, and getAlphas() and
     * getShadowInfo() must hold at least 2 and 4 entries.
     */
    public void saveSingleFloatingViewInfo(Bundle outState, int index,
            CollageFloatingViewInfo floatingViewInfo, String indexOfReflection) {
        if (floatingViewInfo != null) {
            outState.putInt("type[" + index + "]" + indexOfReflection,
                    floatingViewInfo.getType());
            outState.putInt("id[" + index + "]" + indexOfReflection, floatingViewInfo.getId());
            outState.putString("content[" + index + "]" + indexOfReflection,
                    floatingViewInfo.getContent());
            outState.putInt("textColor[" + index + "]" + indexOfReflection,
                    floatingViewInfo.getTextColor());
            Integer textStrokeColor = floatingViewInfo.getTextStrokeColor();
            // A null stroke color is saved as 0, and loading turns 0 back into null, so a real
            // stroke color whose int value is 0 does not survive the round trip; it comes back as
            // null.
            int colorSign = textStrokeColor == null ? 0 : textStrokeColor.intValue();
            outState.putInt("strokeColor[" + index + "]" + indexOfReflection, colorSign);
            outState.putString("fontName[" + index + "]" + indexOfReflection,
                    floatingViewInfo.getFontName());
            outState.putInt("imageResId[" + index + "]" + indexOfReflection,
                    floatingViewInfo.getImageResId());
            outState.putString("imagePath[" + index + "]" + indexOfReflection,
                    floatingViewInfo.getImagePath());
            outState.putInt("imagePathType[" + index + "]" + indexOfReflection,
                    floatingViewInfo.getImagePathType());
            outState.putFloat("scaleX[" + index + "]" + indexOfReflection,
                    floatingViewInfo.getScaleX());
            outState.putFloat("scaleY[" + index + "]" + indexOfReflection,
                    floatingViewInfo.getScaleY());
            outState.putFloat("dx[" + index + "]" + indexOfReflection,
                    floatingViewInfo.getDx());
            outState.putFloat("dy[" + index + "]" + indexOfReflection,
                    floatingViewInfo.getDy());
            outState.putFloat("rotate[" + index + "]" + indexOfReflection,
                    floatingViewInfo.getRotate());
            outState.putInt("width[" + index + "]" + indexOfReflection,
                    floatingViewInfo.getWidth());
            outState.putInt("height[" + index + "]" + indexOfReflection,
                    floatingViewInfo.getHeight());
            outState.putBoolean("isDefault[" + index + "]" + indexOfReflection,
                    floatingViewInfo.isDefault());
            outState.putFloat("textSize[" + index + "]" + indexOfReflection,
                    floatingViewInfo.getTextSize());
            outState.putBoolean("italic[" + index + "]" + indexOfReflection,
                    floatingViewInfo.getTextItalic());
            outState.putBoolean("bold[" + index + "]" + indexOfReflection,
                    floatingViewInfo.getTextBold());
            outState.putInt("gravity[" + index + "]" + indexOfReflection,
                    floatingViewInfo.getTextGravity());
            outState.putBoolean("isMovable[" + index + "]" + indexOfReflection,
                    floatingViewInfo.getIsMovable());
            outState.putBoolean("isEditable[" + index + "]" + indexOfReflection,
                    floatingViewInfo.getIsEditable());
            outState.putFloat("textLineSpacingExtra[" + index + "]" + indexOfReflection,
                    floatingViewInfo.getTextLineSpacingExtra());
            outState.putFloat("textLineSpacingMultiplier[" + index + "]" + indexOfReflection,
                    floatingViewInfo.getTextLineSpacingMultiplier());
            outState.putBoolean("isTextEdited[" + index + "]" + indexOfReflection,
                    floatingViewInfo.isTextEdited);
            outState.putFloat("textStrokeWidth[" + index + "]" + indexOfReflection,
                    floatingViewInfo.getTextStrokeWidth());
            // "alpha[0][i]" and "alpha[i]" are different keys. For index 0 they are "alpha[0][0]"
            // and "alpha[0]", so the pair and the single alpha do not overwrite each other.
            outState.putFloat("alpha[0][" + index + "]" + indexOfReflection,
                    floatingViewInfo.getAlphas()[0]);
            outState.putFloat("alpha[1][" + index + "]" + indexOfReflection,
                    floatingViewInfo.getAlphas()[1]);
            outState.putFloat("alpha[" + index + "]" + indexOfReflection,
                    floatingViewInfo.getAlpha());
            outState.putInt("textBackgroundColorIndex[" + index + "]" + indexOfReflection,
                    floatingViewInfo.getTextBackgroundColorIndex());
            outState.putBoolean("isReflection[" + index + "]" + indexOfReflection,
                    floatingViewInfo.getIsReflection());
            outState.putFloat("shadowInfo[0][" + index + "]" + indexOfReflection,
                    floatingViewInfo.getShadowInfo()[0]);
            outState.putFloat("shadowInfo[1][" + index + "]" + indexOfReflection,
                    floatingViewInfo.getShadowInfo()[1]);
            outState.putFloat("shadowInfo[2][" + index + "]" + indexOfReflection,
                    floatingViewInfo.getShadowInfo()[2]);
            outState.putFloat("shadowInfo[3][" + index + "]" + indexOfReflection,
                    floatingViewInfo.getShadowInfo()[3]);
            outState.putInt("textOrientationType[" + index + "]" + indexOfReflection,
                    floatingViewInfo.getTextOrientationType());
            outState.putFloat("xRatio[" + index + "]" + indexOfReflection,
                    floatingViewInfo.getXRatio());
            outState.putFloat("yRatio[" + index + "]" + indexOfReflection,
                    floatingViewInfo.getYRatio());
            // Each key string here must match the one read in loadSingleFloatingViewInfo exactly,
            // spelling included, or the value reads back as its default.
            outState.putInt("filteType[" + index + "]" + indexOfReflection,
                    floatingViewInfo.getFilteType());
            outState.putBoolean("isFlip[" + index + "]" + indexOfReflection,
                    floatingViewInfo.getIsFlip());
        }
    }

    /**
     * Nothing is written for a null or empty list, so floatingViewCount is absent and loading
     * reads it as 0. The count is written only after all entries.
     */
    public void saveFloatingViewInfoList(Bundle outState,
            ArrayList<CollageFloatingViewInfo> list) {
        if (outState != null && list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                CollageFloatingViewInfo floatingViewInfo = list.get(i);
                if (floatingViewInfo != null) {
                    saveSingleFloatingViewInfo(outState, i, floatingViewInfo, "");
                    CollageFloatingViewInfo[] reflections = floatingViewInfo.getReflections();
                    if (reflections != null) {
                        // The reflection count is keyed by the parent index alone. 0 is written
                        // when there are no reflections, so the loader can always read this key.
                        outState.putInt("reflections.length[" + i + "]", reflections.length);
                        for (int j = 0; j < reflections.length; j++) {
                            saveSingleFloatingViewInfo(outState, i, reflections[j],
                                    ".reflection[" + j + "]");
                        }
                    } else {
                        outState.putInt("reflections.length[" + i + "]", 0);
                    }
                }
            }
            outState.putInt("floatingViewCount", list.size());
        }
    }

    /**
     * Reads one info written by saveSingleFloatingViewInfo with the same index and suffix. Keys
     * that are missing read back as 0, 0f, false or null. A new instance is always returned, even
     * if nothing was stored.
     */
    public CollageFloatingViewInfo loadSingleFloatingViewInfo(Bundle outState, int index,
            String indexOfReflection) {
        CollageFloatingViewInfo floatingViewInfo = new CollageFloatingViewInfo();
        floatingViewInfo.setType(outState.getInt("type[" + index + "]" + indexOfReflection));
        floatingViewInfo.setId(outState.getInt("id[" + index + "]" + indexOfReflection));
        floatingViewInfo.setContent(outState.getString("content[" + index + "]" + indexOfReflection));
        floatingViewInfo.setTextColor(outState.getInt("textColor[" + index + "]" + indexOfReflection));
        int colorSign = outState.getInt("strokeColor[" + index + "]" + indexOfReflection);
        // Reverses the encoding in saveSingleFloatingViewInfo: 0 means no stroke color.
        floatingViewInfo.setTextStrokeColor(colorSign == 0 ? null : Integer.valueOf(colorSign));
        floatingViewInfo.setFontName(outState.getString("fontName[" + index + "]" + indexOfReflection));
        floatingViewInfo.setImageResId(outState.getInt("imageResId[" + index + "]" + indexOfReflection));
        floatingViewInfo.setImagePath(outState.getString("imagePath[" + index + "]" + indexOfReflection));
        floatingViewInfo.setImagePathType(outState.getInt("imagePathType[" + index + "]" + indexOfReflection));
        floatingViewInfo.setScaleX(outState.getFloat("scaleX[" + index + "]" + indexOfReflection));
        floatingViewInfo.setScaleY(outState.getFloat("scaleY[" + index + "]" + indexOfReflection));
        floatingViewInfo.setDx(outState.getFloat("dx[" + index + "]" + indexOfReflection));
        floatingViewInfo.setDy(outState.getFloat("dy[" + index + "]" + indexOfReflection));
        floatingViewInfo.setRotate(outState.getFloat("rotate[" + index + "]" + indexOfReflection));
        floatingViewInfo.setWidth(outState.getInt("width[" + index + "]" + indexOfReflection));
        floatingViewInfo.setHeight(outState.getInt("height[" + index + "]" + indexOfReflection));
        floatingViewInfo.setDefault(outState.getBoolean("isDefault[" + index + "]" + indexOfReflection));
        floatingViewInfo.setTextSize(outState.getFloat("textSize[" + index + "]" + indexOfReflection));
        floatingViewInfo.setTextItalic(outState.getBoolean("italic[" + index + "]" + indexOfReflection));
        floatingViewInfo.setTextBold(outState.getBoolean("bold[" + index + "]" + indexOfReflection));
        floatingViewInfo.setTextGravity(outState.getInt("gravity[" + index + "]" + indexOfReflection));
        floatingViewInfo.setIsMovable(outState.getBoolean("isMovable[" + index + "]" + indexOfReflection));
        floatingViewInfo.setIsEditable(outState.getBoolean("isEditable[" + index + "]" + indexOfReflection));
        floatingViewInfo.setTextLineSpacingExtra(outState.getFloat("textLineSpacingExtra[" + index + "]" + indexOfReflection));
        floatingViewInfo.setTextLineSpacingMultiplier(outState.getFloat("textLineSpacingMultiplier[" + index + "]" + indexOfReflection));
        floatingViewInfo.isTextEdited = outState.getBoolean("isTextEdited[" + index + "]" + indexOfReflection);
        floatingViewInfo.setTextStrokeWidth(outState.getFloat("textStrokeWidth[" + index + "]" + indexOfReflection));
        // Rebuilds arrays of exactly 2 alphas and 4 shadow values, matching what the save side
        // writes.
        float[] alphaArr = new float[]{
                outState.getFloat("alpha[0][" + index + "]" + indexOfReflection),
                outState.getFloat("alpha[1][" + index + "]" + indexOfReflection)
        };
        floatingViewInfo.setAlphas(alphaArr);
        floatingViewInfo.setAlpha(outState.getFloat("alpha[" + index + "]" + indexOfReflection));
        floatingViewInfo.setTextBackgroundColorIndex(outState.getInt("textBackgroundColorIndex"
                + "[" + index + "]" + indexOfReflection));
        float[] shadowInfoArr = new float[]{
                outState.getFloat("shadowInfo[0][" + index + "]" + indexOfReflection),
                outState.getFloat("shadowInfo[1][" + index + "]" + indexOfReflection),
                outState.getFloat("shadowInfo[2][" + index + "]" + indexOfReflection),
                outState.getFloat("shadowInfo[3][" + index + "]" + indexOfReflection)
        };
        floatingViewInfo.setShadowInfo(shadowInfoArr);
        floatingViewInfo.setTextOrientationType(outState.getInt("textOrientationType"
                + "[" + index + "]" + indexOfReflection));
        floatingViewInfo.setTextLineSpacingExtra(outState.getFloat("textLineSpacingExtra[" + index + "]" + indexOfReflection));
        floatingViewInfo.setXRatio(outState.getFloat("xRatio[" + index + "]" + indexOfReflection));
        floatingViewInfo.setYRatio(outState.getFloat("yRatio[" + index + "]" + indexOfReflection));
        floatingViewInfo.setFilteType(outState.getInt("filteType[" + index + "]" + indexOfReflection));
        floatingViewInfo.setIsFlip(outState.getBoolean("isFlip[" + index + "]" + indexOfReflection));
        // Every loaded info, reflections included, advances the id counter by one. Example: one
        // view with two reflections adds 3.
        floatingViewIdStart.getAndIncrement();
        return floatingViewInfo;
    }

    public void loadFloatingViewInfoList(Bundle outState) {
        if (outState != null) {
            // A bundle with no saved list yields 0, and the loop does nothing.
            int floatingViewCount = outState.getInt("floatingViewCount");
            Log.d("AbstractCollageActivity", "floatingViewCount = " + floatingViewCount);
            for (int i = 0; i < floatingViewCount; i++) {
                CollageFloatingViewInfo floatingViewInfo = loadSingleFloatingViewInfo(outState, i, "");
                int reflectionsLength = outState.getInt("reflections.length[" + i + "]");
                // With no reflections stored, the reflections field is left as the new instance
                // set it.
                if (reflectionsLength > 0) {
                    floatingViewInfo.reflections = new CollageFloatingViewInfo[reflectionsLength];
                    for (int j = 0; j < reflectionsLength; j++) {
                        floatingViewInfo.reflections[j] = loadSingleFloatingViewInfo(outState, i,
                                ".reflection[" + j + "]");
                    }
                }
                // Loaded infos are appended to the current list, not swapped in, so loading twice
                // into the same activity duplicates entries.
                if (mFloatingViewInfoList != null) {
                    mFloatingViewInfoList.add(floatingViewInfo);
                }
            }
        }
    }

    /**
     * Rebuilds, rescales or repositions the floating views in list under rootLayout. A null or
     * empty list, or a null root, does nothing.
     */
    public void reAddFloatingView(ArrayList<CollageFloatingViewInfo> list, FrameLayout rootLayout) {
        if (list != null && !list.isEmpty() && rootLayout != null) {
            FloatingView fv = null;
            View v;
            // A scale of 1.0 means no rescale and no update of views that already exist.
            float ratio = getReAddFloatingViewScale();

            for (int i = 0; i < list.size(); i++) {
                CollageFloatingViewInfo floatingViewInfo = list.get(i);
                if (floatingViewInfo != null) {
                    // Infos of type 77 are neither rescaled nor re-added.
                    if (floatingViewInfo.getType() != 77) {
                    // Rescales only when the scale differs from 1 and the smallest screen width
                    // differs from mOldSmallestScreenWidthDp. Values are overwritten in place, so
                    // a second pass under the same conditions scales them again. Example: with
                    // ratio 1.5, dx 100 becomes 150 and width 201 becomes round(301.5) = 302.
                    if (ratio != 1.0F
                            && mOldSmallestScreenWidthDp != getResources().getConfiguration().smallestScreenWidthDp) {
                        float newDx = ratio * floatingViewInfo.getDx();
                        floatingViewInfo.setDx(newDx);
                        float newDy = ratio * floatingViewInfo.getDy();
                        floatingViewInfo.setDy(newDy);
                        int newHeight;
                        // Only positive sizes are scaled. Zero and negative values pass through
                        // unchanged, and negative values later go straight into LayoutParams,
                        // where -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
                        if (floatingViewInfo.getHeight() > 0) {
                            newHeight = Math.round(floatingViewInfo.getHeight() * ratio);
                            floatingViewInfo.setHeight(newHeight);
                        }
                        float newtextLineSpacingExtra = ratio * floatingViewInfo
                                .getTextLineSpacingExtra();
                        floatingViewInfo.setTextLineSpacingExtra(newtextLineSpacingExtra);
                        float newtextSize = ratio * floatingViewInfo.getTextSize();
                        floatingViewInfo.setTextSize(newtextSize);
                        float newtextStrokeWidth = ratio * floatingViewInfo.getTextStrokeWidth();
                        floatingViewInfo.setTextStrokeWidth(newtextStrokeWidth);
                        int newWidth;
                        if (floatingViewInfo.getWidth() > 0) {
                            newWidth = Math.round(floatingViewInfo.getWidth() * ratio);
                            floatingViewInfo.setWidth(newWidth);
                        }
                        CollageFloatingViewInfo[] reflectionFloatingViewInfos = floatingViewInfo.getReflections();
                        if (reflectionFloatingViewInfos != null) {
                            for (CollageFloatingViewInfo reflectInfo : reflectionFloatingViewInfos) {
                                newDx = ratio * reflectInfo.getDx();
                                reflectInfo.setDx(newDx);
                                newDy = ratio * reflectInfo.getDy();
                                reflectInfo.setDy(newDy);
                                if (reflectInfo.getHeight() > 0) {
                                    newHeight = Math.round(reflectInfo.getHeight() * ratio);
                                    reflectInfo.setHeight(newHeight);
                                }
                                newtextLineSpacingExtra = ratio * reflectInfo
                                        .getTextLineSpacingExtra();
                                reflectInfo.setTextLineSpacingExtra(newtextLineSpacingExtra);
                                newtextSize = ratio * reflectInfo.getTextSize();
                                reflectInfo.setTextSize(newtextSize);
                                newtextStrokeWidth = ratio * reflectInfo.getTextStrokeWidth();
                                reflectInfo.setTextStrokeWidth(newtextStrokeWidth);
                                if (reflectInfo.getWidth() > 0) {
                                    newWidth = Math.round(reflectInfo.getWidth() * ratio);
                                    reflectInfo.setWidth(newWidth);
                                }
                            }
                        }
                    }
                    int fvId = floatingViewInfo.getId();
                    v = rootLayout.findViewById(fvId);
                    // The view is rebuilt only when no view with this id exists under rootLayout
                    // yet. Otherwise the existing view is updated or moved below.
                    if (rootLayout.indexOfChild(v) == -1 && v == null) {
                        // Raises the id counter past every restored id so later ids cannot clash.
                        // Example: with the counter at 256106 and fvId 256110, the counter becomes
                        // 256111. It never moves down.
                        if (fvId >= floatingViewIdStart.get()) {
                            floatingViewIdStart.set(fvId + 1);
                        }
                        // Type 55 is built with newTextByInfo and type 66 with newStickerByInfo.
                        // Any other type adds no new view of its own.
                        if (floatingViewInfo.getType() == 55) {
                            fv = newTextByInfo(floatingViewInfo);
                        } else if (floatingViewInfo.getType() == 66) {
                            try {
                                // If the sticker cannot be built, the stack trace is printed and
                                // the loop goes on to the next info.
                                fv = newStickerByInfo(floatingViewInfo);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (fv != null) {
                            rootLayout.addView(fv);
                        }
                        CollageFloatingViewInfo[] reflectionFloatingViewInfos = floatingViewInfo
                                .getReflections();
                        if (reflectionFloatingViewInfos != null) {
                            for (CollageFloatingViewInfo reflectInfo : reflectionFloatingViewInfos) {
                                // Reflections are always built with newTextByInfo, whatever the
                                // parent's type.
                                rootLayout.addView(newTextByInfo(reflectInfo));
                            }
                        }
                    } else if (ratio != 1.0F) {
                        fv = (FloatingView) v;
                        if (floatingViewInfo.getType() == 55) {
                            FloatingTextView tv = fv.getTextView();
                            if (tv != null) {
                                // The size is applied in pixels because the info holds a pixel
                                // size that was already multiplied by the ratio.
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                        floatingViewInfo.getTextSize());
                                tv.setLineSpacing(floatingViewInfo.getTextLineSpacingExtra(),
                                        floatingViewInfo.getTextLineSpacingMultiplier());
                                tv.setStroke(floatingViewInfo.getTextStrokeWidth(),
                                        floatingViewInfo.getTextStrokeColor());
                            }
                        } else {
                            FloatingImageView imageView = fv.getImageView();
                            if (imageView != null) {
                                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                                        imageView.getLayoutParams();
                                lp.width = floatingViewInfo.getWidth();
                                lp.height = floatingViewInfo.getHeight();
                            }
                        }
                        fv.setTranslationX(floatingViewInfo.getDx());
                        fv.setTranslationY(floatingViewInfo.getDy());
                    } else if (fvId == 256104) {
                        // keep this view on top of the other floating views
                        rootLayout.removeView(v);
                        rootLayout.addView(v);
                    }
                    }
                }
            }
            // If the 256104 view is now the last child but its info is not last in the list, its
            // info is moved to the end. This keeps list order in step with child order, and the
            // reorder below depends on that.
            View lastChild = rootLayout.getChildAt(rootLayout.getChildCount() - 1);
            if (lastChild.getId() == 256104
                    && list.get(list.size() - 1).getId() != 256104) {
                for (int i = 0; i < list.size(); i++) {
                    CollageFloatingViewInfo findInfo = list.get(i);
                    if (findInfo != null && findInfo.getId() == 256104) {
                        list.remove(findInfo);
                        list.add(findInfo);
                        break;
                    }
                }
            }

            // Reorders only inside CollageActivity and only for template ids that are multiples of
            // 100. For example, 300 qualifies and 305 does not.
            if (this instanceof CollageActivity
                    && CollageActivity.getCurrentTemplateId() % 100 == 0) {
                reOrderRootViewByFloatingInfo(list, rootLayout);
            }
        }
    }

    /**
     * Same as the five-argument overload with 1.0F as the last argument.
     */
    public void setCorrectViewSize(FloatingView fv, int maxWidth, int maxHeight, float textSize) {
        setCorrectViewSize(fv, maxWidth, maxHeight, textSize, 1.0F);
    }
}
