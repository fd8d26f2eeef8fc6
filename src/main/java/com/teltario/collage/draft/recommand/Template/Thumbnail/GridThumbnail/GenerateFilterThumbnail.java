/*
 * Builds a filtered preview from one photo at the saved resolution preference, 1280 by default, as
 * a square. It rotates, centre-crops and optionally filters the photo, then rounds its corners and
 * watermarks it. Any exception or out-of-memory error along the way makes it return null.
 */
package com.teltario.collage.draft.recommand.Template.Thumbnail.GridThumbnail;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.teltario.collage.popmenu.filter.PopMenuFilter;

public class GenerateFilterThumbnail extends AbstractGridThumbnail {

    public GenerateFilterThumbnail(Context context) {
        super(context);
    }
    
    public Bitmap generate(String filePath, int filterType) {
        SharedPreferences getPreferences = mContext.getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE);
        int savingResolution = getPreferences.getInt("PREFER_PICTURE_RESOLUTION", 1280);
        Log.d("GenerateFilterThumbnail", "savingResolution = " + savingResolution);
        Bitmap thumbnail = null;
        try {
            thumbnail = rotateBitmap(mContext, filePath);
            if (thumbnail != null) {
                Log.d("GenerateFilterThumbnail", "rotate image successfully");
            }
            
            // Both sides use the same resolution, so the result is always square.
            thumbnail = getCropScaledBitmap(thumbnail, savingResolution, savingResolution);
            if (thumbnail != null) {
                Log.d("GenerateFilterThumbnail", "crop and scale image successfully");
            }
            Log.d("GenerateFilterThumbnail", "filter = " + filterType);
            
            // Filter codes 3, 4, 6 and 18 map to VINTAGE, BW, POLAROID and OILPAINT. Any other
            // code leaves the image unfiltered.
            switch (filterType) {
                case 3:
                    thumbnail = new PopMenuFilter().applyFilter(mContext.getResources(), PopMenuFilter.FILTERTYPE.VINTAGE, thumbnail);
                    break;
                case 4:
                    thumbnail = new PopMenuFilter().applyFilter(mContext.getResources(), PopMenuFilter.FILTERTYPE.BW, thumbnail);
                    break;
                case 6:
                    thumbnail = new PopMenuFilter().applyFilter(mContext.getResources(), PopMenuFilter.FILTERTYPE.POLAROID, thumbnail);
                    break;    
                case 18:
                    thumbnail = new PopMenuFilter().applyFilter(mContext.getResources(), PopMenuFilter.FILTERTYPE.OILPAINT, thumbnail);
                    break;
            }
            
            if (thumbnail != null) {
                Log.d("GenerateFilterThumbnail", "apply filter successfully");
            }
                
            // The corners are 15 dp with a 5 dp white border, matching the grid cells. A null from
            // any earlier step throws inside getRoundedCornerBitmap, and the catch below turns it
            // into a null result.
            thumbnail = getRoundedCornerBitmap(thumbnail, Color.WHITE, 15, 5, mContext);
            if (thumbnail != null) {
                Log.d("GenerateFilterThumbnail", "add round corner image successfully");
            }
                    
            thumbnail = addWaterMark(thumbnail);
            if (thumbnail != null) {
                Log.d("GenerateFilterThumbnail", "generate template successfully");
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            thumbnail = null;
        } catch (Exception e) {
            e.printStackTrace();
            thumbnail = null;
        }
        return thumbnail;
    }

}
