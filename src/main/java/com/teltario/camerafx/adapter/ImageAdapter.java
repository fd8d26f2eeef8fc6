/*
 * Grid adapter that turns each int in images into a drawable up front and shows it with a
 * selection marker. The resource type name of each value picks the route: drawable resources load
 * as they are, color resources resolve to a color that FxUtility paints into the colormask
 * drawable, and any other value, including one that matches no resource, is itself used as the
 * color. getItem and getItemId hand back the raw int.
 */
package com.teltario.camerafx.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.teltario.camerafx.R;
import com.teltario.camerafx.utils.FxUtility;

public class ImageAdapter extends CommonAdapter {
    private final String TAG = "ImageAdapter";
    private Context mContext;
    private int[] mImages;
    private Drawable[] mDrawables;

    public ImageAdapter(
            Context context,
            int effect,
            int[] images,
            int selectIndex){

        super(context,effect,selectIndex);
        mContext = context;
        mImages = images;
        // One drawable per entry, at the same index, so getView can read mDrawables[position]
        // directly.
        mDrawables = new Drawable[images.length];
        for (int i = 0; i < images.length; i++) {
            String resName = null;
            try {
                resName = context.getResources().getResourceTypeName(images[i]);
            } catch (Resources.NotFoundException e) {
                // A value that is not a resource id lands here; resName stays null and the last
                // branch uses the value as a color.
                Log.w(TAG, "id can't be found " + images[i]);
            }

            if (resName != null && resName.equalsIgnoreCase("drawable")) {
                mDrawables[i] =mContext.getResources().getDrawable(images[i]);
            } else if (resName != null && resName.equalsIgnoreCase("color")) {
                BitmapDrawable colorDrawable = new BitmapDrawable(context.getResources(),
                        FxUtility.convertDrawableColor(context,R.drawable.colormask, 0, mContext.getResources().getColor(images[i]), false, false));
                mDrawables[i] = colorDrawable;
            } else {
                // Reached for a null resName and for any other resource type, such as a string id,
                // whose int is then passed on as a color.
                BitmapDrawable colorDrawable = new BitmapDrawable(context.getResources(),
                        FxUtility.convertDrawableColor(context,R.drawable.colormask, 0, images[i], false, false));
                mDrawables[i] = colorDrawable;
            }
        }

    }

    @Override
    public int getCount() {
        return mImages!=null ? mImages.length : 0;
    }

    @Override
    public Object getItem(int position) {
        return mImages!=null ? mImages[position] : null;
    }

    @Override
    public long getItemId(int position) {
        return mImages!=null ? mImages[position] : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The image and the selection marker are updated on every bind.
        if (null==convertView) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.asus_camerafx_gridview_image_item, parent, false);
        }
        // Views are looked up on every bind, as no holder is cached.
        ImageView gridImageView = (ImageView) convertView.findViewById(R.id.gridview_image);
        gridImageView.setImageDrawable(mDrawables[position]);

        ImageView imageView = (ImageView) convertView.findViewById(R.id.gridview_select_image);
        if(getSelectionIndex()==position){
            imageView.setVisibility(View.VISIBLE);
        }
        else{
            imageView.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detach the drawables from their views
        for (Drawable icons : mDrawables){
            icons.setCallback(null);
        }
    }

}
