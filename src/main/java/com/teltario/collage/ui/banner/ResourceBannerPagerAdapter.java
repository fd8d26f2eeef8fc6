/*
 * Banner adapter that shows drawable resource ids directly on the main thread, so its progress
 * view is hidden at once. An empty or null array gives one blank white page that ignores taps, and
 * positions map to resources by modulo.
 */
package com.teltario.collage.ui.banner;

import android.content.Context;
import android.os.Build;
import android.view.View;

import com.teltario.collage.R;

class ResourceBannerPagerAdapter extends BannerPagerAdapter {
    private int[] mResources;

    public ResourceBannerPagerAdapter(Context context, int[] resources) {
        super(context);
        mResources = (resources == null) ? new int[0] : resources;
    }

    @Override
    public int getRealCount() {
        // An empty array counts as one page so the blank page is shown.
        return mResources.length == 0 ? 1 : mResources.length;
    }

    @Override
    protected void setBannerImage(BannerImageView img, View progress, final int position) {
        if(mResources.length == 0) {
            img.setImageBitmap(null);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) img.setBackgroundColor(mContext.getColor(R.color.white_bg));
            else img.setBackgroundColor(mContext.getResources().getColor(R.color.white_bg));
            img.setOnClickListener(null);
        }
        else {
            // Position 5 with 2 resources maps to index 1.
            int i = position % mResources.length;
            img.setImageResource(mResources[i]);
            final int pos = i;
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mBannerViewListener != null) mBannerViewListener.onBannerClicked(pos);
                }
            });
        }
        // Nothing loads in the background, so progress is hidden in both branches.
        progress.setVisibility(View.INVISIBLE);
    }
}
