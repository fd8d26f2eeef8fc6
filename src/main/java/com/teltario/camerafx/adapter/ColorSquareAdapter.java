/*
 * Grid adapter of color swatches with a colored frame marking the selected cell. When built from
 * color resource arrays, each cell shows one preset color, or a top and bottom pair split into two
 * stripes when double color is on. When built from an int[][], each cell is striped with that
 * row's colors. With user color enabled, one extra last cell is added and drawn as a hue sweep
 * bitmap that is made once and cached, while getColor and getDoubleColor report the user colors
 * for that slot.
 */
package com.teltario.camerafx.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.teltario.camerafx.FxConstants;
import com.teltario.camerafx.R;

public class ColorSquareAdapter extends CommonAdapter {

    private int[]    mColors;
    private int[]    mColorsBottom;
    private int[][]  mColorArray;
    /**
     * Frame color of unselected cells; the selected cell uses FxConstants.APPCOLOR.
     */
    private int      mUnSelectedFrameColor = 0xFF484848;
    private int      mUserColor = 0xFFFFFFFF;
    private Bitmap   mUserBitmap;
    /**
     * Bottom user color, returned with mUserColor by getDoubleColor for the extra slot; both start
     * as opaque 0xFFFFFFFF.
     */
    private int      mUserColorBottom = 0xFFFFFFFF;
    private boolean  mShowUserColor = false;
    private boolean  mShowDoubleColor = false;

    public ColorSquareAdapter(
            Context context,
            int effect,
            int selectIndex,
            int presetColorResId,
            int splitColorResId,
            boolean showUserColor){

        super(context,effect,selectIndex);
        mShowUserColor = showUserColor;

        mColors = context.getResources().getIntArray(presetColorResId);
        // Entries whose alpha byte is 0 are made opaque, so 0x00FF8800 becomes 0xFFFF8800, while
        // an alpha of 0x80 is kept.
        for(int i=0; i<mColors.length; i++){
            if((mColors[i] & 0xFF000000) == 0){
                mColors[i] |= 0xFF000000;
            }
        }

        // The same resource, or -1, means no split: the bottom colors alias the top array, so
        // double color draws two equal stripes.
        if(presetColorResId==splitColorResId || splitColorResId==-1){
            mColorsBottom = mColors;
        }
        else{
            mColorsBottom = context.getResources().getIntArray(splitColorResId);
            // A bottom array of another length falls back to the top colors, which keeps
            // getDoubleColor's shared index in range.
            if(mColors.length != mColorsBottom.length){
                mColorsBottom = mColors;
            }
            else{
                for(int i=0; i<mColorsBottom.length; i++){
                    if((mColorsBottom[i] & 0xFF000000) == 0){
                        mColorsBottom[i] |= 0xFF000000;
                    }
                }
            }
        }
    }

    public ColorSquareAdapter(
            Context context,
            int effect,
            int selectIndex,
            int[][] colorArray,
            boolean showUserColor) {
        // mColors stays null here, so getView uses mColorArray, getItem returns null and getColor
        // returns 0xFFFFFFFF.
        super(context, effect, selectIndex);
        mShowUserColor = showUserColor;
        mColorArray = colorArray;
    }

    public void setColorArray(int[][] colorArray) {
        mColorArray = colorArray;
        notifyDataSetChanged();
    }

    public boolean hasUserColor(){
        return mShowUserColor;
    }

    public int getColor(int position){
        // Positions past the presets, that is the user slot, give mUserColor.
        return mColors!=null ? (position<mColors.length ? mColors[position] : mUserColor ) : 0xFFFFFFFF;
    }

    public boolean isShowDoubleColor(){
        return mShowDoubleColor;
    }

    public void enableShowDoubleColor(boolean show){
        if(mShowDoubleColor != show){
            mShowDoubleColor = show;
            notifyDataSetChanged();
        }
    }

    public int[] getDoubleColor(int position){
        int[] c = new int[2];
        if(position < mColors.length){
            c[0] = mColors[position];
            c[1] = mColorsBottom[position];
        }
        else{
            c[0] = mUserColor;
            c[1] = mUserColorBottom;
        }
        return c;
    }

    public void setUserColor(int color){
        mUserColor = color;
    }

    public void setUserBottomColor(int color){
        mUserColorBottom = color;
    }

    /**
     * Normalizes alpha as the constructor does, then returns the first matching preset index or
     * -1; the user slot never matches. For example, 0x00123456 is looked up as 0xFF123456.
     */
    public int getColorPosition(int AARRGGBB){
        int alpha = AARRGGBB & 0xFF000000;
        if(alpha==0){
            AARRGGBB |= 0xFF000000;
        }
        int ret = -1;
        for(int i=0; i<mColors.length; i++){
            if(AARRGGBB == mColors[i]){
                ret = i;
                break;
            }

        }
        return ret;
    }

    @Override
    public int getCount() {
        int ret = 0;
        if(mColorArray==null){
            // One cell per preset or per color row, plus one for the user slot: 8 presets with
            // user color give 9.
            ret = mColors!=null ? mColors.length+(mShowUserColor ? 1 : 0) : 0;
        }
        else {
            ret = mColorArray.length+(mShowUserColor ? 1 : 0);
        }
        return ret;
    }

    @Override
    public Object getItem(int position) {
        return mColors!=null ? getColor(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return mColors!=null ? position : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Holder holder;
        if (null == convertView) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.asus_camerafx_gridview_colorsquare_item, parent, false);
            holder = new Holder();
            holder.color = (ImageView) convertView.findViewById(R.id.colorsquare_color);
            holder.frame = (ImageView) convertView.findViewById(R.id.colorsquare_frame);
            convertView.setTag(holder);
        }
        else{
            holder = (Holder)convertView.getTag();
        }

        // Presets are checked first, so the row array is used only when mColors is null.
        if(mColors!=null && position < mColors.length){
            if(mShowDoubleColor==false){
                // A reused view may still hold a bitmap, which would cover the background color,
                // so it is cleared; the double branch clears the background in the same way.
                holder.color.setImageBitmap(null);
                holder.color.setBackgroundColor(getColor(position));
            }
            else{
                holder.color.setBackgroundColor(0);
                holder.color.setImageBitmap(createColorBitmap(getDoubleColor(position)));
            }
        }
        else if(mColorArray != null && position < mColorArray.length){
            holder.color.setImageBitmap(createColorBitmap(mColorArray[position]));
        }
        else{
            if(mUserBitmap == null) {
                // Made on first need and reused for every later user cell until onDestroy.
                mUserBitmap = createSweepBitmap();
            }
            holder.color.setImageBitmap(mUserBitmap);
        }
        holder.frame.setBackgroundColor(getSelectionIndex()==position ? FxConstants.APPCOLOR : mUnSelectedFrameColor);

        return convertView;
    }

    private Bitmap createSweepBitmap(){

        int width = getContext().getResources().getDimensionPixelSize(R.dimen.colorsquare_frame_width);
        int height = getContext().getResources().getDimensionPixelSize(R.dimen.colorsquare_frame_height);

        Bitmap ret = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint filter = new Paint(Paint.DITHER_FLAG);

        int colors[] = {0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000};
        // Seven stops one sixth apart; the first and last colors are equal, so the sweep closes
        // without a seam.
        float pos[] = {0.0f, 1.0f/6.0f, 2.0f/6.0f, 3.0f/6.0f, 4.0f/6.0f, 5.0f/6.0f, 6.0f/6.0f};
        // Centered on the bitmap so the colors turn around its middle.
        SweepGradient sg = new SweepGradient(ret.getWidth()/2, ret.getHeight()/2, colors, pos);

        filter.setShader(sg);
        Canvas canvas = new Canvas(ret);
        canvas.drawPaint(filter);

        return ret;
    }

    private Bitmap createColorBitmap(int[] color){

        int width = getContext().getResources().getDimensionPixelSize(R.dimen.colorsquare_frame_width);
        int height = getContext().getResources().getDimensionPixelSize(R.dimen.colorsquare_frame_height);

        Bitmap ret = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint filter = new Paint(Paint.DITHER_FLAG);
        filter.setStyle(Paint.Style.FILL);

        Canvas canvas = new Canvas(ret);

        float y1 = 0;
        float y2 = 0;
        int total = color.length;
        for(int i=0; i<total; i++){

            filter.setColor(color[i]);
            // Stripes split the height evenly in float: with height 60 and two colors, the rects
            // cover 0 to 30 and 30 to 60, and the shared edges leave no gap.
            y1 = (float) i * height / total;
            y2 = (float) (i+1) * height / total;
            canvas.drawRect(0, y1, width, y2, filter);
        }
        return ret;
    }

    private class Holder{
        ImageView color;
        ImageView frame;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the cached sweep bitmap's pixels after the base hook.
        if(mUserBitmap!=null) {
            mUserBitmap.recycle();
        }
    }

}
