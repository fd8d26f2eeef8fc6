/*
 * Base pager adapter for banners. It inflates one item_banner page per position and leaves filling
 * the image to the subclass's setBannerImage. In infinite mode the count becomes
 * Integer.MAX_VALUE, so the pager keeps scrolling forward, and subclasses map a position to a real
 * index by modulo. Each page's root view is also its key object.
 */
package com.teltario.collage.ui.banner;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.teltario.collage.R;

abstract class BannerPagerAdapter extends PagerAdapter {
    private boolean mInfinite = false;
    protected Context mContext;
    protected IBannerViewListener mBannerViewListener;

    public BannerPagerAdapter(Context context) {
        mContext = context;
    }

    public void setIBannerViewListener(IBannerViewListener l) {
        mBannerViewListener = l;
    }

    public void setInfinite(boolean infinite) {
        mInfinite = infinite;
    }

    @Override
    public int getCount() {
        int cnt = getRealCount();
        // A real count of 0 stays 0 even in infinite mode.
        if(mInfinite && cnt > 0) cnt = Integer.MAX_VALUE;
        return cnt;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View retView = LayoutInflater.from(mContext).inflate(R.layout.item_banner, container, false);
        BannerImageView img = (BannerImageView) retView.findViewById(R.id.banner_image);
        View progress = retView.findViewById(R.id.progress_bar);

        // Frees any bitmap the inflated image starts with before the subclass fills it.
        recycleBitmap(img);
        setBannerImage(img, progress, position);
        container.addView(retView);
        return retView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Assumes the root of item_banner is a RelativeLayout.
        container.removeView((RelativeLayout) object);
    }

    private void recycleBitmap(BannerImageView img) {
        try {
            if(img.getDrawable() instanceof BitmapDrawable) {
                BitmapDrawable drawable = (BitmapDrawable) img.getDrawable();
                drawable.getBitmap().recycle();
            }
        }
        catch (Exception ex) {
            // Failures are only printed, so page creation goes on.
            ex.printStackTrace();
        }
    }

    public abstract int getRealCount();
    protected abstract void setBannerImage(BannerImageView img, View progress, int position);
}
