/*
 * Grid adapter that shows one square thumbnail per drawable resource id in an int array, and marks
 * the item at the selection index kept by CommonAdapter. getView reuses or inflates a cell, then
 * starts a LoadTask that decodes a down-sampled bitmap off the UI thread. The task crops that
 * bitmap to a square and sets it on the cell's image view once decoding is done.
 */
package com.teltario.camerafx.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.teltario.camerafx.R;
import com.teltario.camerafx.utils.FxImageLoader;
import com.teltario.camerafx.utils.FxUtility;

public class ThumbnailAdapter extends CommonAdapter {
    private final String TAG = "ThumbnailAdapter";
    private Context mContext;
    /**
     * Resource ids of the thumbnails; this may be null, and then the adapter reports no items.
     */
    private int[] mImages;


    public ThumbnailAdapter(Context context, int mode, int[] images, int index) {
        super(context, mode, index);
        mContext = context;
        mImages = images;
    }

    @Override
    public int getCount() {
        return null != mImages ? mImages.length : 0;
    }

    @Override
    public Object getItem(int position) {
        return null != mImages ? mImages[position] : null;
    }

    @Override
    public long getItemId(int position) {
        // The item id is the resource id itself, so ids stay stable as long as the array is
        // unchanged; -1 when there is no array.
        return null != mImages ? mImages[position] : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.asus_camerafx_gridview_image_item, parent, false);
        }
        ImageView image = (ImageView)convertView.findViewById(R.id.gridview_image);

        // Decoding runs on a background thread, so the image view is filled later, after getView
        // has already returned the cell.
        new LoadTask(image).execute(mImages[position]);

        ImageView selectimage = (ImageView) convertView.findViewById(R.id.gridview_select_image);

        // Only the cell at the selection index shows the overlay; every other cell hides it with
        // GONE, which also clears it on reused cells.
        if (getSelectionIndex() == position) {
            selectimage.setVisibility(View.VISIBLE);
        }else {
            selectimage.setVisibility(View.GONE);
        }
        return convertView;

    }

    private class LoadTask extends AsyncTask<Integer, Void, Bitmap> {

        private ImageView iv;

        public LoadTask(ImageView iv) {
            this.iv = iv;
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {

            // The target size comes from dimension resources, and the cast drops fractional
            // pixels.
            int w = (int) mContext.getResources().getDimension(R.dimen.effect_iconW);
            int h = (int) mContext.getResources().getDimension(R.dimen.effect_iconH);

            Bitmap bmp = FxImageLoader.loadDownSampleBitmapFromResource(mContext, params[0], w, h);
            // Only w is passed to getSquareThumbNail, while h is used just for the down-sampled
            // decode.
            return FxUtility.getSquareThumbNail(bmp, w);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread after doInBackground returns.
            iv.setImageBitmap(result);

        }
    }
}
