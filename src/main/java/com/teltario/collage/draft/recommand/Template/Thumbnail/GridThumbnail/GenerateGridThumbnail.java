/*
 * Composes a square collage preview from several photos. It parses a template asset into
 * mImageSite, where key -1 holds the canvas size and keys 0 onward hold the cell rectangles. It
 * then scales those to the saved resolution and draws each photo cropped, rounded and placed into
 * its cell on a white canvas. Finally it adds the watermark. readTemplateFile must run before
 * drawImageFile, because drawImageFile reads only the map.
 */
package com.teltario.collage.draft.recommand.Template.Thumbnail.GridThumbnail;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GenerateGridThumbnail extends AbstractGridThumbnail {

    private HashMap<Integer, List<Float>> mImageSite = new HashMap<Integer, List<Float>>();
    
    public GenerateGridThumbnail(Context context) {
        super(context);
    }
    
    /**
     * Any exception, such as a bad template line or too few paths, yields null.
     */
    public Bitmap generate(String[] filePathList, String templateFileName) {
        Bitmap thumbnail = null;
        try {
            readTemplateFile(templateFileName);
            SharedPreferences getPreferences = mContext.getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE);
            int savingResolution = getPreferences.getInt("PREFER_PICTURE_RESOLUTION", 1280);
            thumbnail = drawImageFile(filePathList, savingResolution);
            thumbnail = addWaterMark(thumbnail);
        } catch (Exception e) {
            e.printStackTrace();
            thumbnail = null;
        }
        return thumbnail;
    }
    
    // Read template file in asset folder
    private void readTemplateFile(String filename) {
        BufferedReader br = null;
        try {
            InputStream is =  mContext.getResources().getAssets().open(filename);
            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String str;
            // The first line is stored under key -1, and the lines after it under 0, 1, 2 and so
            // on, in file order.
            int templatePosInList = -1;

            while ((str = br.readLine()) != null) {
                List<Float> value = new ArrayList<Float>();
                // Tokens are indexed by position after splitting on single spaces. A line with too
                // few tokens throws an ArrayIndexOutOfBoundsException, which generate catches.
                String[] temp = str.split(" ");
                int startIdx, endIdx;
                if (templatePosInList == -1) {
                    // If the line is canvas site, startIdx, endIdx = 4 .. 5
                    startIdx = 4;
                    endIdx = 5;
                } else {
                    // If the line is image site, startIdx, endIdx = 1 .. 8
                    startIdx = 1;
                    endIdx = 8;
                }
                for (int i = startIdx; i <= endIdx; i++) {
                    value.add(Float.valueOf(temp[i]));
                }
                mImageSite.put(templatePosInList, value);
                templatePosInList++;
            }
            Log.d("GenerateGridThumbnail", "size = " + mImageSite.size());
        } catch (IOException e) {
            // An IOException is only logged, so a missing asset leaves the map without key -1.
            // drawImageFile then fails, and generate returns null.
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    private Bitmap drawImageFile(String[] filePathList, int savingResolution) {
        Bitmap grid = Bitmap.createBitmap(savingResolution, savingResolution, Bitmap.Config.ARGB_8888);
        grid.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(grid);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        canvas.save();
        
        // Template units map to pixels by these factors. For example, a 600x600 template canvas at
        // 1280 gives 2.133. A cell with left 10 and width 290 then spans 21.3 to 640 px.
        float widthScale = savingResolution / mImageSite.get(-1).get(0);
        float heightScale = savingResolution / mImageSite.get(-1).get(1);
        
        // The size minus one skips the canvas entry, so cell i uses filePathList[i]. The list
        // needs at least that many paths.
        for(int i = 0; i < mImageSite.size() - 1; i++) {
            
            float left, top, right, bottom;
            // Only the first four of a cell's eight values are used, as left, top, width and
            // height.
            left = mImageSite.get(i).get(0) * widthScale;
            top = mImageSite.get(i).get(1) * heightScale;
            right = left + (mImageSite.get(i).get(2) * widthScale);
            bottom = top + (mImageSite.get(i).get(3) * heightScale);
            
            Bitmap tmp = getImageBitmap(filePathList[i], (right - left), (bottom - top));
            // A null cell bitmap makes this draw throw, and generate then returns null for the
            // whole grid.
            canvas.drawBitmap(tmp, left, top, paint);
            // Each cell is recycled once drawn, to free its memory before the next photo is
            // decoded.
            if (tmp != null && !tmp.isRecycled()) {
                tmp.recycle();
            }
        }
        
        return grid;
    }
    
    private Bitmap getImageBitmap(String filePath, float width, float height) {
        Bitmap roundCornerTemplate = null;
        
        try {
            Bitmap tmpBitmap = rotateBitmap(mContext, filePath);
            // The cell size is truncated to whole pixels, so 618.7 becomes 618.
            tmpBitmap = getCropScaledBitmap(tmpBitmap, (int) width, (int) height);
            roundCornerTemplate = getRoundedCornerBitmap(tmpBitmap, Color.WHITE, 15, 5, mContext);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            roundCornerTemplate = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return roundCornerTemplate;
        
    }

}
