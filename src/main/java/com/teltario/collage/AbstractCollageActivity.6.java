/*
 * Keeps a collage screen's floating text and sticker views in step with a list of
 * CollageFloatingViewInfo records. Records are written to and read from a Bundle under indexed
 * keys. Each record's reflections sit under the same index plus a suffix, and a count tells the
 * loader how many entries to read. temporaryRemoveFloatingView detaches views from a FrameLayout
 * by id, and reAddFloatingView puts them back, first rescaling the stored offsets and sizes when
 * asked and rebuilding any view that is missing. New text views take ids from a shared counter,
 * their text is shrunk until its measured height fits the background area, and a record of each is
 * appended to the list; the counter is raised past every re-added id so fresh views don't reuse
 * restored ones.
 */
package com.teltario.collage;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.teltario.collage.floatingview.FloatingView;
import com.teltario.collage.floatingview.FloatingViewUtils;
import com.teltario.collage.floatingview.FontAdapter;
import com.teltario.collage.floatingview.HorizontalTextView;
import com.teltario.collage.ui.FloatingImageView;
import com.teltario.collage.ui.TemplatesContainerLayout;
import com.teltario.collage.util.FloatingViewBuilder;
import com.teltario.collage.util.MessageHandler;
import com.teltario.collage.util.Utils;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Abstract FragmentActivity that listens for clicks, template clicks and messages, and also builds
 * floating views itself through newText and newTextByInfo.
 */
public abstract class AbstractCollageActivity extends FragmentActivity
        implements View.OnClickListener, TemplatesContainerLayout.OnClickTemplateListener, MessageHandler,
        FloatingViewBuilder {

    // data for background layout
    private FrameLayout mImageBackgroundLayout;

    /**
     * Next id handed to a new text view: newText takes it with getAndIncrement, and
     * reAddFloatingView raises it to one past any restored id at or above it.
     */
    protected AtomicInteger floatingViewIdStart = new AtomicInteger(256105);

    // infos of the floating views that were added
    private ArrayList<CollageFloatingViewInfo> mFloatingViewInfoList = new ArrayList<CollageFloatingViewInfo>();

    /**
     * Returns the id of the first entry, in list order, whose view is selected. It returns -1 when
     * the list is null or empty, or when none of its views is found or selected.
     */
    public int getCurrentSelectedFloatingViewId(ArrayList<CollageFloatingViewInfo> floatingViewInfoList) {
        View v = null;
        int selectedId = -1;
        if (floatingViewInfoList != null && !floatingViewInfoList.isEmpty()) {
            for (int i = 0; i < floatingViewInfoList.size(); i++) {
                // findViewById searches the whole activity layout, so the view is found wherever
                // it is attached; a null result just skips that entry.
                v = findViewById(floatingViewInfoList.get(i).getId());
                if (v != null && v.isSelected()) {
                    selectedId = floatingViewInfoList.get(i).getId();
                    break;
                }
            }
        }
        return selectedId;
    }

    /**
     * Same search as the id version but returns the view itself, or null when nothing is selected.
     * Each found view is cast to FloatingView, so every id in the list has to belong to a
     * FloatingView or the cast fails.
     */
    public FloatingView getCurrentSelectedFloatingView(ArrayList<CollageFloatingViewInfo> floatingViewInfoList) {
        FloatingView fv = null;
        FloatingView selected = null;
        if (floatingViewInfoList != null && !floatingViewInfoList.isEmpty()) {
            for (int i = 0; i < floatingViewInfoList.size(); i++) {
                fv = (FloatingView) findViewById(floatingViewInfoList.get(i).getId());
                if (fv != null && fv.isSelected()) {
                    selected = fv;
                    break;
                }
            }
        }
        return selected;
    }

    /**
     * Runs the selection search over the list from getFloatingViewInfoList, returning null when
     * that list is null.
     */
    public FloatingView getCurrentSelectedFloatingView() {
        FloatingView fv = null;
        ArrayList<CollageFloatingViewInfo> floatingViewInfoList = getFloatingViewInfoList();
        if (floatingViewInfoList != null) {
            fv = getCurrentSelectedFloatingView(floatingViewInfoList);
        }
        return fv;
    }

    /**
     * Writes every field of one record into the Bundle. Each key is the field name, then the index
     * in brackets, then the indexOfReflection suffix; index 2 with suffix ".reflection[1]" gives
     * "type[2].reflection[1]". A null record writes nothing. loadSingleFloatingViewInfo reads the
     * same keys, so a key renamed here must be renamed there as well.
     */
    public void saveSingleFloatingViewInfo(Bundle outstate, int index, CollageFloatingViewInfo floatingViewInfo,
                                           String indexOfReflection) {
        if (floatingViewInfo != null) {
            outstate.putInt("type[" + index + "]" + indexOfReflection, floatingViewInfo.getType());
            outstate.putInt("id[" + index + "]" + indexOfReflection, floatingViewInfo.getId());
            outstate.putString("content[" + index + "]" + indexOfReflection, floatingViewInfo.getContent());
            outstate
                    .putInt("textColor[" + index + "]" + indexOfReflection, floatingViewInfo.getTextColor());
            // A null stroke color is stored as 0, and loading turns 0 back into null, so a stroke
            // color whose int value is 0 also comes back as null.
            Integer stroke = floatingViewInfo.getTextStrokeColor();
            outstate.putInt("strokeColor[" + index + "]" + indexOfReflection, stroke == null ? 0 : stroke);
            outstate.putString("fontName[" + index + "]" + indexOfReflection, floatingViewInfo.getFontName());
            outstate.putInt("imageResId[" + index + "]" + indexOfReflection, floatingViewInfo.getImageResId());
            outstate.putString("imagePath[" + index + "]" + indexOfReflection, floatingViewInfo.getImagePath());
            outstate.putInt("imagePathType[" + index + "]" + indexOfReflection, floatingViewInfo.getImagePathType());
            outstate.putFloat("scaleX[" + index + "]" + indexOfReflection, floatingViewInfo.getScaleX());
            outstate.putFloat("scaleY[" + index + "]" + indexOfReflection, floatingViewInfo.getScaleY());
            outstate.putFloat("dx[" + index + "]" + indexOfReflection, floatingViewInfo.getDx());
            outstate.putFloat("dy[" + index + "]" + indexOfReflection, floatingViewInfo.getDy());
            outstate.putFloat("rotate[" + index + "]" + indexOfReflection, floatingViewInfo.getRotate());
            outstate.putInt("width[" + index + "]" + indexOfReflection, floatingViewInfo.getWidth());
            outstate.putInt("height[" + index + "]" + indexOfReflection, floatingViewInfo.getHeight());
            outstate.putBoolean("isDefault[" + index + "]" + indexOfReflection, floatingViewInfo.isDefault());
            outstate.putFloat("textSize[" + index + "]" + indexOfReflection, floatingViewInfo.getTextSize());
            outstate.putBoolean("italic[" + index + "]" + indexOfReflection, floatingViewInfo.getTextItalic());
            outstate.putBoolean("bold[" + index + "]" + indexOfReflection, floatingViewInfo.getTextBold());
            outstate.putInt("gravity[" + index + "]" + indexOfReflection, floatingViewInfo.getTextGravity());
            outstate.putBoolean("isMovable[" + index + "]" + indexOfReflection, floatingViewInfo.getIsMovable());
            outstate.putBoolean("isEditable[" + index + "]" + indexOfReflection, floatingViewInfo.getIsEditable());
            outstate.putFloat("textLineSpacingExtra[" + index + "]" + indexOfReflection,
                    floatingViewInfo.getTextLineSpacingExtra());
            outstate.putFloat("textLineSpacingMultiplier[" + index + "]" + indexOfReflection,
                    floatingViewInfo.getTextLineSpacingMultiplier());
            outstate.putBoolean("isTextEdited[" + index + "]" + indexOfReflection,
                    floatingViewInfo.isTextEdited);
            outstate.putFloat("textStrokeWidth[" + index + "]" + indexOfReflection,
                    floatingViewInfo.getTextStrokeWidth());
            // Three alpha values are read by position, so getAlphas must return at least three
            // entries; the single alpha goes under its own key with no sub-index.
            outstate.putFloat("alpha[0][" + index + "]" + indexOfReflection, floatingViewInfo.getAlphas()[0]);
            outstate.putFloat("alpha[1][" + index + "]" + indexOfReflection, floatingViewInfo.getAlphas()[1]);
            outstate.putFloat("alpha[2][" + index + "]" + indexOfReflection, floatingViewInfo.getAlphas()[2]);
            outstate.putFloat("alpha[" + index + "]" + indexOfReflection, floatingViewInfo.getAlpha());
            outstate.putInt("textBackgroundColorIndex[" + index + "]" + indexOfReflection,
                    floatingViewInfo.getTextBackgroundColorIndex());
            outstate.putBoolean("isReflection[" + index + "]" + indexOfReflection,
                    floatingViewInfo.getIsReflection());
            // Four shadow values are stored by position, so getShadowInfo must return at least
            // four entries.
            outstate.putFloat("shadowInfo[0][" + index + "]" + indexOfReflection,
                    floatingViewInfo.getShadowInfo()[0]);
            outstate.putFloat("shadowInfo[1][" + index + "]" + indexOfReflection,
                    floatingViewInfo.getShadowInfo()[1]);
            outstate.putFloat("shadowInfo[2][" + index + "]" + indexOfReflection,
                    floatingViewInfo.getShadowInfo()[2]);
            outstate.putFloat("shadowInfo[3][" + index + "]" + indexOfReflection,
                    floatingViewInfo.getShadowInfo()[3]);
        }
    }

    /**
     * Entry i goes under index i with an empty suffix, and its reflections go under the same i
     * with ".reflection[j]". "reflections.length[i]" tells the loader how many reflections to
     * read. Nothing at all is written, not even the count, when the Bundle is null or the list is
     * null or empty.
     */
    public void saveFloatingViewInfoList(Bundle outstate, ArrayList<CollageFloatingViewInfo> floatingViewInfoList) {
        if (outstate != null && floatingViewInfoList != null && !floatingViewInfoList.isEmpty()) {
            for (int i = 0; i < floatingViewInfoList.size(); i++) {
                CollageFloatingViewInfo floatingViewInfo = floatingViewInfoList.get(i);
                if (floatingViewInfo != null) {
                    saveSingleFloatingViewInfo(outstate, i, floatingViewInfo, "");
                    // save reflections
                    CollageFloatingViewInfo[] reflections = floatingViewInfo.getReflections();
                    if (reflections != null) {
                        outstate.putInt("reflections.length[" + i + "]", reflections.length);
                        for (int j = 0; j < reflections.length; j++) {
                            saveSingleFloatingViewInfo(outstate, i, reflections[j], ".reflection[" + j + "]");
                        }
                    } else {
                        // Writing 0 for a record without reflections keeps the key layout uniform;
                        // the loader reads 0 from a missing key in any case.
                        outstate.putInt("reflections.length[" + i + "]", 0);
                    }
                }
            }
            // The count is the list size, written after the loop; loadFloatingViewInfoList uses it
            // as the upper bound of its index loop.
            outstate.putInt("floatingViewCount", floatingViewInfoList.size());
        }
    }

    /**
     * Builds a fresh record from the keys saveSingleFloatingViewInfo wrote for this index and
     * suffix. Absent keys read as Bundle defaults (0, 0f, false or null) instead of failing, so
     * the Bundle must be non-null but need not hold the record.
     */
    public CollageFloatingViewInfo loadSingleFloatingViewInfo(Bundle outstate, int index,
                                                              String indexOfReflection) {
        CollageFloatingViewInfo floatingViewInfo = new CollageFloatingViewInfo();
        floatingViewInfo.setType(outstate.getInt("type[" + index + "]" + indexOfReflection));
        floatingViewInfo.setId(outstate.getInt("id[" + index + "]" + indexOfReflection));
        floatingViewInfo.setContent(outstate.getString("content[" + index + "]" + indexOfReflection));
        floatingViewInfo.setTextColor(outstate.getInt("textColor[" + index + "]" + indexOfReflection));
        int strokeColor = outstate.getInt("strokeColor[" + index + "]" + indexOfReflection);
        floatingViewInfo.setTextStrokeColor(strokeColor == 0 ? null : strokeColor);
        floatingViewInfo.setFontName(outstate.getString("fontName[" + index + "]" + indexOfReflection));
        floatingViewInfo.setImageResId(outstate.getInt("imageResId[" + index + "]" + indexOfReflection));
        floatingViewInfo.setImagePath(outstate.getString("imagePath[" + index + "]" + indexOfReflection));
        floatingViewInfo.setImagePathType(outstate.getInt("imagePathType[" + index + "]" + indexOfReflection));
        floatingViewInfo.setScaleX(outstate.getFloat("scaleX[" + index + "]" + indexOfReflection));
        floatingViewInfo.setScaleY(outstate.getFloat("scaleY[" + index + "]" + indexOfReflection));
        floatingViewInfo.setDx(outstate.getFloat("dx[" + index + "]" + indexOfReflection));
        floatingViewInfo.setDy(outstate.getFloat("dy[" + index + "]" + indexOfReflection));
        floatingViewInfo.setRotate(outstate.getFloat("rotate[" + index + "]" + indexOfReflection));
        floatingViewInfo.setWidth(outstate.getInt("width[" + index + "]" + indexOfReflection));
        floatingViewInfo.setHeight(outstate.getInt("height[" + index + "]" + indexOfReflection));
        floatingViewInfo.setDefault(outstate.getBoolean("isDefault[" + index + "]" + indexOfReflection));
        floatingViewInfo.setTextSize(outstate.getFloat("textSize[" + index + "]" + indexOfReflection));
        floatingViewInfo.setTextItalic(outstate.getBoolean("italic[" + index + "]" + indexOfReflection));
        floatingViewInfo.setTextBold(outstate.getBoolean("bold[" + index + "]" + indexOfReflection));
        floatingViewInfo.setTextGravity(outstate.getInt("gravity[" + index + "]" + indexOfReflection));
        floatingViewInfo.setIsMovable(outstate.getBoolean("isMovable[" + index + "]" + indexOfReflection));
        floatingViewInfo.setIsEditable(outstate.getBoolean("isEditable[" + index + "]" + indexOfReflection));
        floatingViewInfo.setTextLineSpacingExtra(outstate.getFloat("textLineSpacingExtra[" + index + "]"
                + indexOfReflection));
        floatingViewInfo.setTextLineSpacingMultiplier(outstate.getFloat("textLineSpacingMultiplier[" + index + "]"
                + indexOfReflection));
        floatingViewInfo.isTextEdited = outstate.getBoolean("isTextEdited[" + index + "]" + indexOfReflection);
        floatingViewInfo.setTextStrokeWidth(outstate.getFloat("textStrokeWidth[" + index + "]" + indexOfReflection));
        // The alpha and shadow arrays are rebuilt with fixed lengths of three and four, matching
        // the positions written on save.
        float[] alphas = new float[]{
                outstate.getFloat("alpha[0][" + index + "]" + indexOfReflection),
                outstate.getFloat("alpha[1][" + index + "]" + indexOfReflection),
                outstate.getFloat("alpha[2][" + index + "]" + indexOfReflection)};
        floatingViewInfo.setAlphas(alphas);
        floatingViewInfo.setAlpha(outstate.getFloat("alpha[" + index + "]" + indexOfReflection));
        floatingViewInfo.setTextBackgroundColorIndex(outstate.getInt("textBackgroundColorIndex[" + index + "]"
                + indexOfReflection));
        float[] shadowInfo = new float[]{
                outstate.getFloat("shadowInfo[0][" + index + "]" + indexOfReflection),
                outstate.getFloat("shadowInfo[1][" + index + "]" + indexOfReflection),
                outstate.getFloat("shadowInfo[2][" + index + "]" + indexOfReflection),
                outstate.getFloat("shadowInfo[3][" + index + "]" + indexOfReflection)};
        floatingViewInfo.setShadowInfo(shadowInfo);
        return floatingViewInfo;
    }

    /**
     * Reads back what saveFloatingViewInfoList wrote and appends each rebuilt record, with its
     * reflections, to mFloatingViewInfoList. The list isn't cleared first, so calling this twice
     * on the same Bundle adds every record twice. A Bundle without "floatingViewCount" reads 0 and
     * adds nothing.
     */
    public void loadFloatingViewInfoList(Bundle outstate) {
        if (outstate != null) {
            CollageFloatingViewInfo floatingViewInfo = null;
            CollageFloatingViewInfo reflection = null;
            // restore current FloatingView
            int floatingViewCount = outstate.getInt("floatingViewCount");
            for (int i = 0; i < floatingViewCount; i++) {
                floatingViewInfo = loadSingleFloatingViewInfo(outstate, i, "");
                // load reflections
                int reflectionsLength = outstate.getInt("reflections.length[" + i + "]");
                // Only a positive count allocates a reflections array; with 0 the record keeps
                // whatever reflections a new CollageFloatingViewInfo starts with.
                if (reflectionsLength > 0) {
                    floatingViewInfo.reflections = new CollageFloatingViewInfo[reflectionsLength];
                    for (int j = 0; j < reflectionsLength; j++) {
                        // Reflections share their owner's index i and differ only in suffix, so
                        // the second reflection of entry 1 reads keys such as
                        // "dx[1].reflection[1]".
                        reflection = loadSingleFloatingViewInfo(outstate, i, ".reflection[" + j + "]");
                        floatingViewInfo.reflections[j] = reflection;
                    }
                }
                if (mFloatingViewInfoList != null) {
                    mFloatingViewInfoList.add(floatingViewInfo);
                }
            }
        }
    }

    /**
     * Detaches each view whose id is in the list and which is a direct child of parent, then
     * removes the control buttons. The records stay in the list, so reAddFloatingView can bring
     * the views back from them.
     */
    public void temporaryRemoveFloatingView(ArrayList<CollageFloatingViewInfo> floatingViewInfoList,
                                                   FrameLayout parent) {
        View v;
        if (floatingViewInfoList != null && !floatingViewInfoList.isEmpty() && parent != null) {
            // get FloatingView and remove them
            for (int i = 0; i < floatingViewInfoList.size(); i++) {
                v = parent.findViewById(floatingViewInfoList.get(i).getId());
                // findViewById also finds deeper descendants, so the indexOfChild check limits
                // removal to direct children of parent.
                if (v != null && parent.indexOfChild(v) != -1) {
                    parent.removeView(v);
                }
            }
        }
        // Control buttons are removed whether or not any view was detached above.
        FloatingView.removeControlBtns(parent);
    }

    /**
     * Adds the floating views of the list back to parent, rescaling them when the re-add scale is not 1.
     */
    public void reAddFloatingView(ArrayList<CollageFloatingViewInfo> floatingViewInfoList, FrameLayout parent) {
        FloatingView fv = null;
        View v = null;
        if (floatingViewInfoList != null && !floatingViewInfoList.isEmpty() && parent != null) {
            int id;
            CollageFloatingViewInfo floatingViewInfo;
            // The scale is applied to the stored records in place, so they keep the scaled values.
            // Calling this twice with a scale of 2 leaves offsets at four times their first value.
            float scale = getReAddFloatingViewScale();
            for (int i = 0; i < floatingViewInfoList.size(); i++) {
                floatingViewInfo = floatingViewInfoList.get(i);
                if (floatingViewInfo != null) {
                    // With a scale of exactly 1 the records are left untouched, and only missing
                    // views are rebuilt.
                    if (scale != 1.0f) {
                        // rescale position and sizes
                        floatingViewInfo.setDx(floatingViewInfo.getDx() * scale);
                        floatingViewInfo.setDy(floatingViewInfo.getDy() * scale);
                        // Width and height are scaled only when positive, and a non-positive value
                        // is kept as is. They are rounded to whole pixels: width 101 at scale 1.5
                        // is 151.5, stored as 152.
                        if (floatingViewInfo.getHeight() > 0) {
                            floatingViewInfo.setHeight(Math.round(floatingViewInfo.getHeight() * scale));
                        }
                        floatingViewInfo.setTextLineSpacingExtra(floatingViewInfo.getTextLineSpacingExtra() * scale);
                        floatingViewInfo.setTextSize(floatingViewInfo.getTextSize() * scale);
                        floatingViewInfo.setTextStrokeWidth(floatingViewInfo.getTextStrokeWidth() * scale);
                        if (floatingViewInfo.getWidth() > 0) {
                            floatingViewInfo.setWidth(Math.round(floatingViewInfo.getWidth() * scale));
                        }
                        // handle reflections if exist
                        CollageFloatingViewInfo[] reflectionFloatingViewInfos = floatingViewInfo.getReflections();
                        if (reflectionFloatingViewInfos != null) {
                            for (CollageFloatingViewInfo reflectionInfo : reflectionFloatingViewInfos) {
                                reflectionInfo.setDx(reflectionInfo.getDx() * scale);
                                reflectionInfo.setDy(reflectionInfo.getDy() * scale);
                                if (reflectionInfo.getHeight() > 0) {
                                    reflectionInfo.setHeight(Math.round(reflectionInfo.getHeight() * scale));
                                }
                                reflectionInfo.setTextLineSpacingExtra(reflectionInfo.getTextLineSpacingExtra()
                                        * scale);
                                reflectionInfo.setTextSize(reflectionInfo.getTextSize() * scale);
                                reflectionInfo.setTextStrokeWidth(reflectionInfo.getTextStrokeWidth() * scale);
                                if (reflectionInfo.getWidth() > 0) {
                                    reflectionInfo.setWidth(Math.round(reflectionInfo.getWidth() * scale));
                                }
                            }
                        }
                    }
                    id = floatingViewInfo.getId();
                    v = parent.findViewById(id);
                    // A view is rebuilt only when parent has no descendant with this id; otherwise
                    // the existing view is reused.
                    if (parent.indexOfChild(v) == -1 && v == null) {
                        // Raising the counter to id + 1 stops newText from handing out an id a
                        // restored view already uses. With the counter at 256105, a restored id
                        // 256110 sets it to 256111; a restored id below the counter leaves it
                        // alone.
                        if (id >= floatingViewIdStart.get()) {
                            floatingViewIdStart.set(id + 1);
                        }
                        // Records of type 55 are rebuilt as text through newTextByInfo; every
                        // other type goes through newStickerByInfo.
                        if (floatingViewInfo.getType() == 55) {
                            fv = newTextByInfo(floatingViewInfo);
                        } else {
                            try {
                                fv = newStickerByInfo(floatingViewInfo);
                            } catch (IOException e) {
                                e.printStackTrace();
                                continue;
                            }
                        }
                        parent.addView(fv);
                        // add reflections if exist
                        CollageFloatingViewInfo[] reflectionFloatingViewInfos = floatingViewInfo.getReflections();
                        if (reflectionFloatingViewInfos != null) {
                            for (CollageFloatingViewInfo reflectionFloatingViewInfo : reflectionFloatingViewInfos) {
                                parent.addView(newTextByInfo(reflectionFloatingViewInfo));
                            }
                        }
                    } else {
                        // view already in parent
                        if (scale != 1.0f) {
                            // resize only
                            fv = (FloatingView) v;
                            if (floatingViewInfo.getType() == 55) {
                                HorizontalTextView tv = fv.getTextView();
                                if (tv != null) {
                                    // The size is set in pixels because the record's text size was
                                    // scaled as a pixel value above.
                                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, floatingViewInfo.getTextSize());
                                    tv.setLineSpacing(floatingViewInfo.getTextLineSpacingExtra(),
                                            floatingViewInfo.getTextLineSpacingMultiplier());
                                    tv.setStroke(floatingViewInfo.getTextStrokeWidth(),
                                            floatingViewInfo.getTextStrokeColor());
                                }
                            } else {
                                FloatingImageView imageView = fv.getImageView();
                                if (imageView != null) {
                                    // The image view's layout params are cast to RelativeLayout
                                    // params, and their width and height are set on that object
                                    // directly.
                                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView
                                            .getLayoutParams();
                                    layoutParams.width = floatingViewInfo.getWidth();
                                    layoutParams.height = floatingViewInfo.getHeight();
                                }
                            }
                            // The scaled dx and dy become the view's translation inside parent.
                            fv.setTranslationX(floatingViewInfo.getDx());
                            fv.setTranslationY(floatingViewInfo.getDy());
                        } else if (id == 256104) {
                            // move this view to the top of parent
                            parent.removeView(v);
                            // Removing and re-adding makes the view parent's last child, and a
                            // FrameLayout draws later children above earlier ones; this runs only
                            // for id 256104 and only when the scale is 1.
                            parent.addView(v);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shorthand for the sizing below with a scale of 1.
     */
    public void setCorrectViewSize(FloatingView fv, int maxWidth, int maxHeight) {
        setCorrectViewSize(fv, maxWidth, maxHeight, 1.0f);
    }

    /**
     * shrink the text size until the text fits the given height
     */
    public void setCorrectViewSize(FloatingView fv, int maxWidth, int maxHeight, float scale) {
        // Negative bounds skip all sizing, while zero bounds are accepted. Both bounds are
        // multiplied by scale and truncated to int, so 1000 at scale 0.75 gives 750.
        if (fv != null && maxWidth >= 0 && maxHeight >= 0) {
            // Step in pixels by which the text size shrinks on each pass.
            int minOffsize = 1;
            int width = (int) (maxWidth * scale);
            int height = (int) (maxHeight * scale);

            TextView input = fv.getTextView();
            CollageFloatingViewInfo floatingViewInfo = getFloatingViewInfoById(fv.getId());
            // Sizing runs only when the view has no record or its record is not marked default; a
            // default record keeps its text size.
            if (floatingViewInfo == null || !floatingViewInfo.isDefault()) {
                // The starting size is the integer resource passed through Utils.dpTopx and
                // multiplied by scale; with scale 0.5, a converted 60 px starts at 30 px.
                int integer = getResources().getInteger(R.integer.floating_text_default_size);
                float textSize = Utils.dpTopx(getApplicationContext(), integer);
                textSize *= scale;
                int[] sizes = getViewSize(getApplicationContext(), input, textSize, width, height);
                input.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                input.setMaxWidth(width);
                input.setMaxHeight(height);
                // Each pass lowers the size by one pixel, measures again and stops once the
                // measured height is at most height. With height 400 and a 60 px start measuring
                // 480 tall, it tries 59, 58 and so on until one measures 400 or less. Width is
                // never tested here; it only bounds wrapping in getViewSize, and after the first
                // pass the view's max width becomes the measured width.
                while (sizes[1] > height) {
                    textSize -= minOffsize;
                    sizes[1] = getViewSize(getApplicationContext(), input, textSize, width, height)[1];
                    input.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    input.setMaxWidth(sizes[0]);
                    input.setMaxHeight(sizes[1]);
                }
            }
        }
    }

    /**
     * Measures tv's text at textSize on a throwaway TextView, so tv itself is not changed. The
     * width may wrap up to widthMeasureMaxWidth (AT_MOST), while the height is UNSPECIFIED and
     * grows with each wrapped line. Only the text, size and typeface are copied from tv. Returns
     * {width, height} in pixels.
     */
    public int[] getViewSize(Context context, TextView tv, float textSize, int widthMeasureMaxWidth,
                             int heightMeasureMaxHeight) {
        TextView textView = new TextView(context);
        textView.setText(tv.getText().toString());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setTypeface(tv.getTypeface());
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthMeasureMaxWidth, MeasureSpec.AT_MOST);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        textView.measure(widthMeasureSpec, heightMeasureSpec);
        return new int[]{textView.getMeasuredWidth(), textView.getMeasuredHeight()};
    }

    /**
     * Typeface name looked up in FontAdapter for each new text view; subclasses can override it.
     */
    public String getDefaultTypefaceName() {
        return "DEFAULT";
    }

    /**
     * Color given to each new text view; subclasses can override it.
     */
    public int getDefaultTextColor() {
        return Color.WHITE;
    }

    /**
     * Builds a type 55 text view with the next counter id and the default typeface, size and
     * color. It shrinks the text to fit the background layout, then appends a record of the view
     * to mFloatingViewInfoList. The view is returned without being added to any parent.
     */
    @Override
    public FloatingView newText(String content) {
        FloatingView fv = null;
        int gravity = Gravity.CENTER;
        float textSize;

        CollageFloatingViewInfo floatingViewInfo = new CollageFloatingViewInfo();
        fv = new FloatingView(this, 55, true, true);
        // getAndIncrement returns the current counter value and advances it, so two calls never
        // get the same id.
        fv.setId(floatingViewIdStart.getAndIncrement());
        fv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        HorizontalTextView tv = fv.getTextView();
        if (tv != null) {
            // set default text parameters
            String typefaceName = getDefaultTypefaceName();
            fv.setTypefaceName(getDefaultTypefaceName());
            Resources rs = this.getResources();
            FontAdapter fontAdapter = FontAdapter.getInstance();
            // set text default size
            int defaultTextSize = rs.getInteger(R.integer.floating_text_default_size);
            // Scaled density makes the default size follow the user's font scale: 20 at
            // scaledDensity 3 gives 60 px. setCorrectViewSize may then replace it with its own
            // starting size.
            textSize = defaultTextSize * rs.getDisplayMetrics().scaledDensity;
            // set text default color
            int textColor = getDefaultTextColor();

            // Stroke width is 4 in black. The typeface falls back to Typeface.DEFAULT when
            // FontAdapter returns no instance; the remaining arguments are literals passed through
            // unchanged.
            setTextParameters(fv, content, gravity, textSize, textColor, 4.0f,
                    Color.BLACK, fontAdapter == null ? Typeface.DEFAULT : fontAdapter.getTypeface(typefaceName),
                    false, false, 0.0f, 1.0f,
                    new float[]{1.0f, 255.0f, 1.0f}, 0,
                    new float[]{0.0f, 0.0f, 0.0f, -16777216.0f}, 1.0f);
            // The available area is the background size minus the outside padding on both sides
            // and one button width; a 1080×1920 background with padding 16 and button 48 gives
            // 1000×1840. mImageBackgroundLayout must be non-null. Before layout it reports 0, the
            // bounds go negative and setCorrectViewSize does nothing.
            int outsidePadding = rs.getDimensionPixelSize(R.dimen.collage_padding_outside_size);
            int btnsize = rs.getDimensionPixelSize(R.dimen.floating_btn_width);
            setCorrectViewSize(fv, mImageBackgroundLayout.getWidth() - outsidePadding * 2 - btnsize,
                    mImageBackgroundLayout.getHeight() - outsidePadding * 2 - btnsize);
            if (mFloatingViewInfoList != null) {
                // The record is taken after sizing, so it holds the shrunk text size; a null
                // record is not added.
                floatingViewInfo = FloatingViewUtils.saveTextInfo(fv);
                if (floatingViewInfo != null) {
                    mFloatingViewInfoList.add(floatingViewInfo);
                }
            }
        }
        return fv;
    }

    /**
     * Applies a record's position, scale and rotation to v. The stored offset is multiplied by
     * scale and passed through the view's current matrix with mapVectors, which applies scale and
     * rotation but not translation; only then are the new scale and rotation set. dx 10, dy 0 at
     * scale 2 gives (20, 0), which becomes (0, 20) if the current matrix rotates by 90 degrees.
     */
    private void moveScaleRotate(View v, CollageFloatingViewInfo floatingViewInfo, float scale) {
        float[] vec = new float[]{
                floatingViewInfo.getDx() * scale,
                floatingViewInfo.getDy() * scale
        };
        v.getMatrix().mapVectors(vec);
        v.setTranslationX(vec[0]);
        v.setTranslationY(vec[1]);
        v.setScaleX(floatingViewInfo.getScaleX());
        v.setScaleY(floatingViewInfo.getScaleY());
        v.setRotation(floatingViewInfo.getRotate());
    }

    /**
     * Builds a text view from a record at scale 1; reAddFloatingView uses this for text records
     * and for every reflection.
     */
    @Override
    public FloatingView newTextByInfo(CollageFloatingViewInfo floatingViewInfo) {
        return newTextByInfo(floatingViewInfo, 1.0f);
    }
}
