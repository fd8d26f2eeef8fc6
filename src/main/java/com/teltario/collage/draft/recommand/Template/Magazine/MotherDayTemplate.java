/*
 * Builds a preset draft from the user's photos: it saves a thumbnail JPEG made from the first
 * photo, then writes a key-value draft file describing three floating items, two text items and
 * one image item. generateTemplate runs on the caller's thread and saves the bitmap; only if that
 * save succeeds does it hand off to saveDraft. saveDraft's worker thread writes every key, closes
 * the file, and then calls generateDraft. generateDraft updates the database row whose id equals
 * mId and passes a RecommendItem to notifyUpdate. One generated name is shared by the JPEG, the
 * draft file and the name column, so all three stay linked.
 */
package com.teltario.collage.draft.recommand.Template.Magazine;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.teltario.collage.draft.model.SaveDraft;
import com.teltario.collage.draft.recommand.RecommendDatabaseHelper;
import com.teltario.collage.draft.recommand.RecommendItem;
import com.teltario.collage.draft.recommand.Template.AbstractTemplate;
import com.teltario.collage.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class MotherDayTemplate extends AbstractTemplate {
    /**
     * The fixed category is written both as DRAFT_CATEGORY in the draft file and into the category
     * column of the database row.
     */
    private int mCategory = 200;
    /**
     * The default of -1 stands for "no row": the database update then matches id = -1, and
     * notifyUpdate is skipped.
     */
    private int mId = -1;

    /**
     * The id chooses which existing database row generateDraft overwrites; it creates no new row.
     */
    public MotherDayTemplate(Context context, int id) {
        super(context);
        mId = id;
    }

    /**
     * Only fileName[0] is used for the thumbnail, but the whole array is stored in the draft, so
     * an empty array fails here with ArrayIndexOutOfBoundsException.
     */
    public void generateTemplate(String[] fileName) {
        Bitmap original = getSuitableBitmap(fileName[0], MAX_HEIGHT);
        // The directory must exist before saveBitmap writes into it; the result of mkdirs is not
        // checked, so any failure only shows up as success == false.
        if (!mRootPath.exists()) mRootPath.mkdirs();
        // The millisecond timestamp keeps repeated runs from overwriting each other, for example
        // "MotherDay_Magazine_" followed by the current epoch millis.
        String name = "MotherDay_Magazine_" + System.currentTimeMillis();
        boolean success = Utils.saveBitmap(mRootPath + "/" + name + ".jpg", original);
        Log.d("MotherDayTemplate", "success = " + success);
        // If the save fails, the user sees a toast and nothing is written to the draft file or the
        // database.
        if (success)
            saveDraft(mContext, name, fileName, mRootPath + "/" + name + ".jpg", mCategory);
        else {
            Toast.makeText(mContext, "error to create", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on a new thread, so this call returns before anything is written; the only sign that
     * the work finished is the notifyUpdate call at the end of generateDraft.
     */
    public void saveDraft(final Context context, final String fileName, final String[] oriFileName, final String thumbnailPath, final int category) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The draft file name is fileName plus ".txt", and generateDraft stores exactly
                // the same string in column[6].
                SaveDraft saveDraft = new SaveDraft(context, fileName + ".txt");
                saveDraft.saveDraft("DRAFT_CATEGORY", category);
                saveDraft.saveDraft("MaxLimit", 1);
                saveDraft.saveDraft("EXTRA_FX", new String());
                saveDraft.saveDraft("ISFXANDONBACKPRESSED", false);
                saveDraft.saveDraft("EXTRA_PHOTO_BEFORE_FX", new String());
                saveDraft.saveDraft("EXTRA_TARGET_ID", 10137);
                saveDraft.saveDraft("activity", 1);
                saveDraft.saveDraft("FILTER_TYPE0", 1);
                // The same photo paths are stored twice, once as an ArrayList under
                // originalreturnid and once as the raw array under returnid.
                saveDraft.saveDraft("originalreturnid", new ArrayList<>(Arrays.asList(oriFileName)));
                saveDraft.saveDraft("returnid", oriFileName);
                saveDraft.saveDraft("tapimageindex", 0);
                saveDraft.saveDraft("template_visible", true);
                // This writes the item keys for indexes 0 to 2; the floatingViewCount of 3 written
                // next must equal that number of items.
                saveMagazineFloatingBtnDraft(saveDraft);
                saveDraft.saveDraft("floatingViewCount", 3);
                // The stream is closed before the database row is updated, so the row never points
                // at a draft file that is still being written.
                saveDraft.closeFileStream();
                generateDraft(context, fileName, thumbnailPath, 1, category, mId);
            }
        }).start();
    }

    /**
     * Assumes getColumn returns the id column first, then columns 1 to 7 in the order filled here;
     * the imageCount passed in is always 1 from saveDraft.
     */
    private void generateDraft(Context context, String fileName, String path, int imageCount, int category, int id) {
        RecommendDatabaseHelper dbHelper = RecommendDatabaseHelper.getInstance(context.getApplicationContext());
        String[] column = dbHelper.getColumn();
        ContentValues values = new ContentValues();
        values.put(column[1], fileName);
        // The pattern gives year, month and day, an underscore, then 24-hour hours, minutes and
        // seconds. The same string goes into the row and into the RecommendItem.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String date = formatter.format(new Date());
        values.put(column[2], date);
        values.put(column[3], path);
        values.put(column[4], category);
        values.put(column[5], imageCount);
        values.put(column[6], fileName + ".txt");
        // column[7] is set to true for this template row; the RecommendItem below is built without
        // it.
        values.put(column[7], true);
        // The where clause is built by string concatenation with the id and no selection
        // arguments. Because this is an update, nothing is written if no row has that id.
        dbHelper.update(values, column[0] + " = " + id, null);
        // The update above still runs when id is -1; only the notification is skipped.
        if (id != -1) {
            RecommendItem recommendItem = new RecommendItem(id, fileName, date, path, category, imageCount, fileName + ".txt");
            notifyUpdate(recommendItem);
        }
    }

    /**
     * Public and static, so other code can write the same three items into any open SaveDraft.
     * Every item uses the same set of keys, each suffixed with its index in brackets.
     */
    public static void saveMagazineFloatingBtnDraft(SaveDraft saveDraft) {
        // type[0] is written before j is declared; it is the same key the loop-style block would
        // write for j = 0.
        saveDraft.saveDraft("type[0]", 55);
        // first text
        int j = 0;
        saveDraft.saveDraft("id[" + j + "]", 256105);
        saveDraft.saveDraft("content[" + j + "]", "I LOVE YOU FOREVER ");
        saveDraft.saveDraft("textColor[" + j + "]", Color.BLACK);
        saveDraft.saveDraft("strokeColor[" + j + "]", 0);
        saveDraft.saveDraft("fontName[" + j + "]", "Roman1Extra");
        saveDraft.saveDraft("imageResId[" + j + "]", 0);
        saveDraft.saveDraft("imagePath[" + j + "]", new String());
        saveDraft.saveDraft("imagePathType[" + j + "]", 0);
        saveDraft.saveDraft("scaleX[" + j + "]", 1.0f);
        saveDraft.saveDraft("scaleY[" + j + "]", 1.0f);
        saveDraft.saveDraft("dx[" + j + "]", 12.f);
        saveDraft.saveDraft("dy[" + j + "]", 325.f);
        saveDraft.saveDraft("rotate[" + j + "]", 0.f);
        saveDraft.saveDraft("width[" + j + "]", 706);
        saveDraft.saveDraft("height[" + j + "]", 45);
        saveDraft.saveDraft("isDefault[" + j + "]", true);
        saveDraft.saveDraft("textSize[" + j + "]", 58.4f);
        saveDraft.saveDraft("italic[" + j + "]", false);
        saveDraft.saveDraft("bold[" + j + "]", false);
        saveDraft.saveDraft("gravity[" + j + "]", Gravity.CENTER);
        saveDraft.saveDraft("isMovable[" + j + "]", true);
        saveDraft.saveDraft("isEditable[" + j + "]", true);
        saveDraft.saveDraft("textLineSpacingExtra[" + j + "]", 0.f);
        saveDraft.saveDraft("textLineSpacingMultiplier[" + j + "]", 1.f);
        saveDraft.saveDraft("isTextEdited[" + j + "]", false);
        saveDraft.saveDraft("textStrokeWidth[" + j + "]", 0.f);

        // alpha[0] and alpha[1] are written as 1 and 255 for every item; the unindexed alpha is 0
        // for both text items and 1 for the image item.
        saveDraft.saveDraft("alpha[0][" + j + "]", 1.f);
        saveDraft.saveDraft("alpha[1][" + j + "]", 255.f);
        saveDraft.saveDraft("alpha[" + j + "]", 0.f);
        saveDraft.saveDraft("textBackgroundColorIndex[" + j + "]", 0);
        saveDraft.saveDraft("isReflection[" + j + "]", false);
        saveDraft.saveDraft("shadowInfo[0][" + j + "]", 0.f);
        saveDraft.saveDraft("shadowInfo[1][" + j + "]", 0.f);
        saveDraft.saveDraft("shadowInfo[2][" + j + "]", 0.f);
        // Color.BLACK as a float is -16777216.0f, which is -2^24 and therefore exact, so the int
        // colour can be recovered without loss.
        saveDraft.saveDraft("shadowInfo[3][" + j + "]", (float) Color.BLACK);

        saveDraft.saveDraft("textOrientationType[" + j + "]", 1);
        saveDraft.saveDraft("xRatio[" + j + "]", 0.f);
        saveDraft.saveDraft("yRatio[" + j + "]", 0.f);
        saveDraft.saveDraft("filteType[" + j + "]", 0);
        saveDraft.saveDraft("isFlip[" + j + "]", false);
        saveDraft.saveDraft("reflections.length[" + j + "]", 0);

        // j becomes 1, so the second text item's keys do not collide with the first.
        j++;// second text

        saveDraft.saveDraft("type[" + j + "]", 55);
        saveDraft.saveDraft("id[" + j + "]", 256106);
        // The "$@!" sequence inside the content is stored verbatim; nothing here splits or
        // interprets it.
        saveDraft.saveDraft("content[" + j + "]", "All You Had To Offer $@!WAS THE PROMISE OF A LIFETIME OF LOVE");
        saveDraft.saveDraft("textColor[" + j + "]", Color.BLACK);
        saveDraft.saveDraft("strokeColor[" + j + "]", 0);
        saveDraft.saveDraft("fontName[" + j + "]", "BONNIE");
        saveDraft.saveDraft("imageResId[" + j + "]", 0);
        saveDraft.saveDraft("imagePath[" + j + "]", new String());
        saveDraft.saveDraft("imagePathType[" + j + "]", 0);
        saveDraft.saveDraft("scaleX[" + j + "]", 1.0f);
        saveDraft.saveDraft("scaleY[" + j + "]", 1.0f);
        // A negative dx is accepted as is; no position is clamped before it is stored.
        saveDraft.saveDraft("dx[" + j + "]", -28.f);
        saveDraft.saveDraft("dy[" + j + "]", 225.f);
        saveDraft.saveDraft("rotate[" + j + "]", 0.f);
        saveDraft.saveDraft("width[" + j + "]", 350);
        saveDraft.saveDraft("height[" + j + "]", 68);
        saveDraft.saveDraft("isDefault[" + j + "]", true);
        saveDraft.saveDraft("textSize[" + j + "]", 32.850002f);
        saveDraft.saveDraft("italic[" + j + "]", false);
        saveDraft.saveDraft("bold[" + j + "]", false);
        saveDraft.saveDraft("gravity[" + j + "]", Gravity.CENTER);
        saveDraft.saveDraft("isMovable[" + j + "]", true);
        saveDraft.saveDraft("isEditable[" + j + "]", true);
        saveDraft.saveDraft("textLineSpacingExtra[" + j + "]", 0.f);
        saveDraft.saveDraft("textLineSpacingMultiplier[" + j + "]", 1.f);
        saveDraft.saveDraft("isTextEdited[" + j + "]", false);
        saveDraft.saveDraft("textStrokeWidth[" + j + "]", 0.f);

        saveDraft.saveDraft("alpha[0][" + j + "]", 1.f);
        saveDraft.saveDraft("alpha[1][" + j + "]", 255.f);
        saveDraft.saveDraft("alpha[" + j + "]", 0.f);
        saveDraft.saveDraft("textBackgroundColorIndex[" + j + "]", 0);
        saveDraft.saveDraft("isReflection[" + j + "]", false);
        saveDraft.saveDraft("shadowInfo[0][" + j + "]", 0.f);
        saveDraft.saveDraft("shadowInfo[1][" + j + "]", 0.f);
        saveDraft.saveDraft("shadowInfo[2][" + j + "]", 0.f);
        saveDraft.saveDraft("shadowInfo[3][" + j + "]", (float) Color.BLACK);

        saveDraft.saveDraft("textOrientationType[" + j + "]", 1);
        saveDraft.saveDraft("xRatio[" + j + "]", 0.f);
        saveDraft.saveDraft("yRatio[" + j + "]", 0.f);
        saveDraft.saveDraft("filteType[" + j + "]", 0);
        saveDraft.saveDraft("isFlip[" + j + "]", false);
        saveDraft.saveDraft("reflections.length[" + j + "]", 0);

        // Passing j + 1, which is 2, places the image item after both text items, giving indexes
        // 0, 1 and 2 to match floatingViewCount 3.
        saveMagazineWaterMarkDraft(saveDraft, j + 1);
    }

    /**
     * Writes the third item with the same keys as the text items. It differs in type 66, a
     * non-zero imageResId, empty content and font, imagePathType -1, isDefault false and gravity
     * 0.
     */
    private static void saveMagazineWaterMarkDraft(SaveDraft saveDraft, int index) {
        saveDraft.saveDraft("type[" + index + "]", 66);
        saveDraft.saveDraft("id[" + index + "]", 256104);
        saveDraft.saveDraft("content[" + index + "]", new String());
        saveDraft.saveDraft("textColor[" + index + "]", 0);
        saveDraft.saveDraft("strokeColor[" + index + "]", 0);
        saveDraft.saveDraft("fontName[" + index + "]", new String());
        saveDraft.saveDraft("imageResId[" + index + "]", 2130838769);
        saveDraft.saveDraft("imagePath[" + index + "]", new String());
        saveDraft.saveDraft("imagePathType[" + index + "]", -1);
        saveDraft.saveDraft("scaleX[" + index + "]", 1.0f);
        saveDraft.saveDraft("scaleY[" + index + "]", 1.0f);
        saveDraft.saveDraft("dx[" + index + "]", 300.f);
        saveDraft.saveDraft("dy[" + index + "]", 405.f);
        saveDraft.saveDraft("rotate[" + index + "]", 0.f);
        saveDraft.saveDraft("width[" + index + "]", 277);
        saveDraft.saveDraft("height[" + index + "]", 67);
        saveDraft.saveDraft("isDefault[" + index + "]", false);
        saveDraft.saveDraft("textSize[" + index + "]", 0.f);
        saveDraft.saveDraft("italic[" + index + "]", false);
        saveDraft.saveDraft("bold[" + index + "]", false);
        saveDraft.saveDraft("gravity[" + index + "]", 0);
        saveDraft.saveDraft("isMovable[" + index + "]", true);
        saveDraft.saveDraft("isEditable[" + index + "]", true);
        saveDraft.saveDraft("textLineSpacingExtra[" + index + "]", 0.f);
        // Unlike the text items, which use 1, the line spacing multiplier here is 0; this item has
        // no text, since content is empty.
        saveDraft.saveDraft("textLineSpacingMultiplier[" + index + "]", 0.f);
        saveDraft.saveDraft("isTextEdited[" + index + "]", false);
        saveDraft.saveDraft("textStrokeWidth[" + index + "]", 0.f);

        saveDraft.saveDraft("alpha[0][" + index + "]", 1.f);
        saveDraft.saveDraft("alpha[1][" + index + "]", 255.f);
        // The unindexed alpha is 1 here, while both text items store 0.
        saveDraft.saveDraft("alpha[" + index + "]", 1.f);
        saveDraft.saveDraft("textBackgroundColorIndex[" + index + "]", 0);
        saveDraft.saveDraft("isReflection[" + index + "]", false);
        saveDraft.saveDraft("shadowInfo[0][" + index + "]", 0.f);
        saveDraft.saveDraft("shadowInfo[1][" + index + "]", 0.f);
        saveDraft.saveDraft("shadowInfo[2][" + index + "]", 0.f);
        saveDraft.saveDraft("shadowInfo[3][" + index + "]", (float) Color.BLACK);

        saveDraft.saveDraft("textOrientationType[" + index + "]", 1);
        saveDraft.saveDraft("xRatio[" + index + "]", 0.f);
        saveDraft.saveDraft("yRatio[" + index + "]", 0.f);
        saveDraft.saveDraft("filteType[" + index + "]", 0);
        saveDraft.saveDraft("isFlip[" + index + "]", false);
        saveDraft.saveDraft("reflections.length[" + index + "]", 0);
    }
}
