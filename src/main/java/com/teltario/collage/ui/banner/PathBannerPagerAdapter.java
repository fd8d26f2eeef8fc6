/*
 * Banner adapter that decodes images from file paths on the shared thread pool while a progress
 * view shows. With no paths it shows one blank white page that ignores taps. The wait flag keeps
 * the progress view visible after a failed decode, and setWaitUpdate changes that flag and
 * notifies the pager.
 */
package com.teltario.collage.ui.banner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import com.teltario.collage.R;

class PathBannerPagerAdapter extends BannerPagerAdapter {
    private String[] mPaths;
    private boolean mWaitNewBannerUpdate = false;

    public PathBannerPagerAdapter(Context context, String[] paths, boolean waitNewUpdate) {
        super(context);
        // A null array becomes empty, which getRealCount turns into one page.
        mPaths = (paths == null) ? new String[0] : paths;
        mWaitNewBannerUpdate = waitNewUpdate;
    }

    public void setWaitUpdate(boolean wait) {
        mWaitNewBannerUpdate = wait;
        notifyDataSetChanged();
    }

    @Override
    public int getRealCount() {
        // An empty list still counts as 1 so the blank page is shown.
        return mPaths.length == 0 ? 1 : mPaths.length;
    }

    @Override
    protected void setBannerImage(BannerImageView img, View progress, final int position) {
        if(mPaths.length == 0) {
            img.setImageBitmap(null);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) img.setBackgroundColor(mContext.getColor(R.color.white_bg));
            else img.setBackgroundColor(mContext.getResources().getColor(R.color.white_bg));
            img.setOnClickListener(null);
        }
        else {
            // Position 10 with 4 paths maps to index 2.
            int i = position % mPaths.length;
            // The tag is the index that LoadBitmapTask compares before applying its result.
            img.setTag(i);
            final int pos = i;
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mBannerViewListener != null) mBannerViewListener.onBannerClicked(pos);
                }
            });
            // Decodes at full size, with no sampling options.
            new LoadBitmapTask(img, progress, mPaths[i], i).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    class LoadBitmapTask extends AsyncTask<Void, Void, Bitmap> {
        private BannerImageView imageView;
        private View progress;
        private String path = "";
        private int pos;

        public LoadBitmapTask(BannerImageView imageView, View progress, String path, int pos) {
            this.imageView = imageView;
            this.progress = progress;
            this.path = path;
            this.pos = pos;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the decode starts.
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Returns null when the file is missing or cannot be decoded.
            return BitmapFactory.decodeFile(path);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                int pos = (int) imageView.getTag();
                // Applies the bitmap only if the view still shows this index; the spinner is
                // hidden either way.
                if (pos == this.pos) {
                    imageView.setImageBitmap(bitmap);
                }
                progress.setVisibility(View.INVISIBLE);
            } else {
                // A failed decode blanks the view only if it still shows this banner.
                if ((int) imageView.getTag() == this.pos) {
                    imageView.setImageBitmap(null);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) imageView.setBackgroundColor(mContext.getColor(R.color.white_bg));
                    else imageView.setBackgroundColor(mContext.getResources().getColor(R.color.white_bg));
                }
                // While waiting for new banners, the spinner stays visible after a failure.
                if (!mWaitNewBannerUpdate) progress.setVisibility(View.INVISIBLE);
            }
        }
    }
}
