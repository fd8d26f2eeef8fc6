/*
 * Base for recommendation template builders, which get a Context and the app's private files
 * directory, plus static helpers that those builders share. It defines style codes: four cover
 * styles (0–3), three normal styles (100–102) and BACKGROUND (200). The cover styles map to the
 * values 3, 4, 6 and 18 through FILTER_CANDIDATE, getType and getIndex. The other helpers decode a
 * bitmap scaled by height, derive a local image file name from a URL, find a draft row id by URL
 * in the recommend database and load localized style strings. Two static listener sets let other
 * code hear when the recommend list or the my-work list changes; notifyUpdate calls each
 * registered listener with a snapshot of its set.
 */
package com.teltario.collage.draft.recommand.Template;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.collage.R;
import com.teltario.collage.draft.recommand.RecommendDatabaseHelper;
import com.teltario.collage.draft.recommand.RecommendItem;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;

public abstract class AbstractTemplate {
    protected Context mContext;
    protected File mRootPath;

    public AbstractTemplate(Context context) {
        mContext = context;
        // getImageName builds its paths under this same files directory.
        mRootPath = context.getFilesDir();
    }
    //COVER
    public final static int DOUBLE = 0;
    public final static int TRIPLE = 1;
    public final static int QUADRUPLE = 2;
    public final static int SEXTUPLE = 3;

    //NORMAL
    public final static int GRID = 100;
    public final static int POLAROID = 101;
    public final static int COLLAGE = 102;

    public final static int BACKGROUND = 200;

    /**
     * FILTER_CANDIDATE.get(style) equals getType(style) for the four cover styles, and getIndex
     * turns the value back into the style: 6 maps to 2, which is QUADRUPLE.
     */
    public static HashMap<Integer, Integer> FILTER_CANDIDATE = new HashMap<>();
    /**
     * Evaluates to 320.
     */
    public static int MAX_HEIGHT = 640/2;
    
    static {
        FILTER_CANDIDATE.put(DOUBLE, 3);
	FILTER_CANDIDATE.put(TRIPLE, 4);
	FILTER_CANDIDATE.put(QUADRUPLE, 6);
	FILTER_CANDIDATE.put(SEXTUPLE, 18);
    }

    /**
     * Decodes twice: the first pass reads only the bounds, and the second decodes with a sample
     * size taken from height alone. Height 1280 with maxSize 320 gives 4. Height 960 gives 3,
     * which BitmapFactory rounds down to 2. A ratio that rounds to 0 is treated as 1.
     */
    public static Bitmap getSuitableBitmap(String path, int maxSize) {
        Log.d("AbstractTemplate", "height = " + maxSize);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = Math.round((float) options.outHeight / maxSize);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(path, options);
    }

    public int getRandomNumber(int max) {
        // Returns 0 to max − 1; a max of 0 gives 0.
        return (int)(Math.random() * max);
    }

    /**
     * Keeps the last path segment up to its first dot: "a/b/pic.v2.png" becomes filesDir +
     * "/pic_1.jpg". A null or empty url gives null.
     */
    public static String getImageName(Context context, String url) {
        String name = null;

        if(!TextUtils.isEmpty(url)) {
            String temp[] = url.split("/");
            name = context.getFilesDir() + "/" + temp[temp.length-1].split("\\.")[0] + "_1.jpg";
        }
        return name;
    }

    /**
     * Inverse of getType; any other value is logged and gives -1.
     */
    public static int getIndex(int type) {
        int index = -1;

        switch(type) {
        case 3:
            index = 0;
            break;
        case 4:
            index = 1;
            break;
        case 6:
            index = 2;
            break;
        case 18:
            index = 3;
            break;
        default:
            Log.e("AbstractTemplate", "error type = " + type);
            break;
        }
        return index;
    }

    public static int getType(int index) {
        int type = -1;

        switch(index) {
        case 0:
            type = 3;
            break;
        case 1:
            type = 4;
            break;
        case 2:
            type = 6;
            break;
        case 3:
            type = 18;
            break;
        default:
            Log.e("AbstractTemplate", "error index = " + index);
            break;
        }
        return type;
    }

    /**
     * Matches the URL against the helper's second column, quoted with sqlEscapeString. It returns
     * the first column of the first matching row, or -1 when nothing matches or reading fails. The
     * cursor is closed in finally in every case.
     */
    protected static int getDraftId(Context context, String url) {
        int dbId = -1;
        RecommendDatabaseHelper mDraftDatabaseHelper = RecommendDatabaseHelper.getInstance(context.getApplicationContext());
        String[] mColumns = mDraftDatabaseHelper.getColumn();
        Cursor cCursor = mDraftDatabaseHelper.query(null, mColumns[1] + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(url)), null, null);
        try {
            if((cCursor != null) && !cCursor.isClosed() && cCursor.moveToFirst()) {
                dbId = cCursor.getInt(cCursor.getColumnIndex(mColumns[0]));
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if((cCursor != null) && !cCursor.isClosed()) {
                cCursor.close();
            }
        }
        return dbId;
    }

    /**
     * Unknown style codes are logged and give an empty string.
     */
    public static String getStyle(Context context, int style) {
        String description = "";

        switch(style) {
        case DOUBLE:
            description = context.getResources().getString(R.string.style_cover_2);
            break;
        case TRIPLE:
            description = context.getResources().getString(R.string.style_cover_3);
            break;
        case QUADRUPLE:
            description = context.getResources().getString(R.string.style_cover_4);
            break;
        case SEXTUPLE:
            description = context.getResources().getString(R.string.style_cover_6);
            break;
        case GRID:
            description = context.getResources().getString(R.string.style_grid);
            break;
        case POLAROID:
            description = context.getResources().getString(R.string.style_polaroid);
            break;
        case COLLAGE:
            description = context.getResources().getString(R.string.style_collage);
            break;
        case BACKGROUND:
            description = context.getResources().getString(R.string.style_background);
            break;
        default:
            Log.e("AbstractTemplate", "error style = " + style);
            break;
        }
        return description;
    }

    protected String getStyleDescription(int style, int count) {
        String description = "";

        // Cover and normal styles share one title, and only BACKGROUND has a single-image title;
        // any other code gives "".
        switch(style) {
        case DOUBLE:
        case TRIPLE:
        case QUADRUPLE:
        case SEXTUPLE:
            description = mContext.getResources().getString(R.string.des_cover_title);
            break;
        case GRID:
        case POLAROID:
        case COLLAGE:
            description = mContext.getResources().getString(R.string.des_cover_title);
            break;
        case BACKGROUND:
            description = mContext.getResources().getString(R.string.des_cover_title_single);
            break;
        default:
            Log.e("AbstractTemplate", "error style = " + style);
            break;
        }
        return description;
    }

    protected String getBlockDescription(int style, int count) {
        String description = "";
        // The plural form is chosen by count and then filled with count, so count 4 yields the
        // form for 4 with 4 in it. BACKGROUND ignores count and uses a fixed string.
        String block_format = mContext.getResources().getQuantityString(R.plurals.des_cover_block, count);

        switch(style) {
        case DOUBLE:
        case TRIPLE:
        case QUADRUPLE:
        case SEXTUPLE:
            description = String.format(block_format, count);
            break;
        case GRID:
        case POLAROID:
        case COLLAGE:
            description = String.format(block_format, count);
            break;
        case BACKGROUND:
            description = mContext.getResources().getString(R.string.des_cover_block_single);
            break;
        default:
            Log.e("AbstractTemplate", "error style = " + style);
            break;
        }
        return description;
    }

    //-----for Update----

    private static final HashSet<UpdateRecommendListListener> mUpdateRecommendListListeners = new HashSet<>();
    private static final HashSet<UpdateMyWorkListListener> mUpdateMyWorkListListeners = new HashSet<>();
    public interface UpdateRecommendListListener {
        void onUpdateRecommendList(RecommendItem recommendItem);
    }

    public interface UpdateMyWorkListListener {
        void onUpdateMyWorkList();
    }

    public static void addListener(UpdateRecommendListListener l) {
        synchronized (mUpdateRecommendListListeners) {
            mUpdateRecommendListListeners.add(l);
        }
    }

    public static void removeListener(UpdateRecommendListListener l) {
        synchronized (mUpdateRecommendListListeners) {
            mUpdateRecommendListListeners.remove(l);
        }
    }

    /**
     * The set is cloned under the lock, and listeners are called outside it. A listener may then
     * add or remove listeners while being called without breaking the loop, and other threads can
     * register meanwhile. The call order follows the HashSet and is not fixed.
     */
    public static void notifyUpdate(RecommendItem recommendItem) {
        HashSet<UpdateRecommendListListener> listeners;
        synchronized (mUpdateRecommendListListeners) {
            listeners = (HashSet<UpdateRecommendListListener>) mUpdateRecommendListListeners.clone();
        }
        for (UpdateRecommendListListener l : listeners) {
            l.onUpdateRecommendList(recommendItem);
        }
    }

    public static void addListener(UpdateMyWorkListListener l) {
        synchronized (mUpdateMyWorkListListeners) {
            mUpdateMyWorkListListeners.add(l);
        }
    }

    public static void removeListener(UpdateMyWorkListListener l) {
        synchronized (mUpdateMyWorkListListeners) {
            mUpdateMyWorkListListeners.remove(l);
        }
    }

    /**
     * Same snapshot-and-call pattern as the recommend-list notify, with no argument.
     */
    public static void notifyUpdate() {
        HashSet<UpdateMyWorkListListener> listeners;
        synchronized (mUpdateMyWorkListListeners) {
            listeners = (HashSet<UpdateMyWorkListListener>) mUpdateMyWorkListListeners.clone();
        }
        for (UpdateMyWorkListListener l : listeners) {
            l.onUpdateMyWorkList();
        }
    }

    /**
     * Any id of 200 (BACKGROUND) or more counts as a magazine thumbnail.
     */
    public static boolean isMagazineThumbnail(int thumbnailId) {
        return (thumbnailId >= BACKGROUND);
    }
}
