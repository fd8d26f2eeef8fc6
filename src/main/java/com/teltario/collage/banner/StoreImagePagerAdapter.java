/*
 * Pager adapter for store banners whose items are image file paths. getView looks up the
 * activity's isBannerImageOk flag for the wrapped position. When the file is ready, it shows the
 * ImageView and starts a LoadBitmapTask. Otherwise it hides the image and shows the progress bar.
 * The task decodes the file off the main thread, sized to the screen width and a
 * dimension-resource height, and then sets the result on that ImageView.
 */
package com.teltario.collage.banner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.teltario.collage.R;
import com.teltario.collage.store.StickerStoreMainActivity;
import com.teltario.collage.util.AsyncTaskUtil;
import com.teltario.collage.util.Utils;

import java.util.List;

public class StoreImagePagerAdapter extends ImagePagerAdapter {

    private StickerStoreMainActivity mActivity;

    public StoreImagePagerAdapter(StickerStoreMainActivity activity,
                                  List<Object> imageIdList, View.OnClickListener onClickListener) {
        super(imageIdList, onClickListener);
        mActivity = activity;
    }

    @Override
    public View getView(int position, View view, ViewGroup container) {
        if (view == null) {
            view = LayoutInflater.from(mActivity).inflate(2130968682, container, false);
        }
        ViewHolder holder = new ViewHolder();
        holder.imageView = (ImageView) view.findViewById(R.id.product_list_image);
        holder.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        boolean isImageOk = false;
        // A null or empty flag array counts as not ready, so the page shows the spinner. When the
        // array is present, it must be at least as long as the item list.
        if (mActivity.isBannerImageOk != null && mActivity.isBannerImageOk.length > 0) {
            isImageOk = mActivity.isBannerImageOk[getPosition(position)];
        }
        if (isImageOk) {
            holder.imageView.setVisibility(View.VISIBLE);
            holder.imageView.setOnClickListener(onClickListener);
            holder.progressBar.setVisibility(View.GONE);
            // Items must be String file paths for this cast. Each getView call on a ready page
            // starts a new decode.
            LoadBitmapTask task = new LoadBitmapTask((String) imageIdList.get(getPosition(position)),
                    holder.imageView);
            AsyncTaskUtil.executeInParallel(task);
        } else {
            holder.imageView.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.VISIBLE);
        }
        view.setTag(position);
        return view;
    }

    /**
     * Kept non-static so it can read mActivity for the display size and resources.
     */
    public final class LoadBitmapTask extends AsyncTask<Object, Void, Bitmap> {
        private String path;
        private ImageView iv;

        public LoadBitmapTask(String path, ImageView iv) {
            this.path = path;
            this.iv = iv;
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            Bitmap bitmap = null;
            if (!isCancelled()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The bounds-only pass fills outWidth and outHeight without allocating pixels;
                // calculateInSampleSize needs these values.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                //screenWidth
                Display display = mActivity.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                // The target width is the full screen width in pixels.
                int width = size.x;
                int height = mActivity.getResources().
                        getDimensionPixelSize(2131361900);
                options.inSampleSize = Utils.calculateInSampleSize(options, width, height);
                // This must be reset before the second pass, or decodeFile would again return no
                // pixels.
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(path, options);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result, from cancellation or a failed decode, leaves the current image in
            // place.
            if (result != null) {
                Utils.recycleBitmapFromImageView(iv);
                iv.setImageBitmap(result);
                iv.invalidate();
            }
        }
    }

    private static class ViewHolder {
        ImageView imageView;
        ProgressBar progressBar;
    }
}
