/*
 * A banner widget made of a pager and a row of indicator dots. setResources or setPaths installs a
 * new adapter in infinite mode, goes back to item 0 and rebuilds one dot per real page.
 * Auto-scroll posts a step every 5000 ms that moves the pager forward one item. Each page
 * selection updates the dots and reposts that step, which keeps the cycle going while there is
 * more than one real page. The constructor installs an empty resource adapter, so mAdapter is not
 * null once construction ends.
 */
package com.teltario.collage.ui.banner;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.teltario.collage.R;

public class BannerView extends RelativeLayout implements ViewPager.OnPageChangeListener {
    private Context mContext;
    /**
     * Created on the constructing thread, so scroll steps run on that thread's looper.
     */
    private Handler mHandler;

    private BannerPagerView mBannerPager;
    private LinearLayout mIndicator;
    private ImageView[] mDotViews;
    private BannerPagerAdapter mAdapter;

    private Drawable mSelIcon, mNonSelIcon;

    private Runnable rAutoScroll = new Runnable() {
        @Override
        public void run() {
            // Infinite mode means the next item always exists. The next step is posted by
            // onPageSelected, not here.
            mBannerPager.setCurrentItem(mBannerPager.getCurrentItem() + 1);
        }
    };

    public BannerView(Context context) {
        this(context, null);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mHandler = new Handler();

        mSelIcon = context.getResources().getDrawable(R.drawable.reddot);
        mNonSelIcon = context.getResources().getDrawable(R.drawable.bluredot);

        LayoutInflater.from(mContext).inflate(R.layout.view_banner, this);
        mBannerPager = (BannerPagerView) findViewById(R.id.banner_pager);
        mIndicator = (LinearLayout) findViewById(R.id.banner_indicator);
        mBannerPager.addOnPageChangeListener(this);

        // An empty resource adapter gives one blank page and a hidden indicator.
        setResources(null, null, false);
    }

    public void setResources(int[] resources,  IBannerViewListener l, boolean startAutoScroll) {
        mAdapter = new ResourceBannerPagerAdapter(mContext, resources);
        initAdapter(l, startAutoScroll);
    }

    public void setPaths(String[] paths, IBannerViewListener l, boolean startAutoScroll, boolean waitNewUpdate) {
        mAdapter = new PathBannerPagerAdapter(mContext, paths, waitNewUpdate);
        initAdapter(l, startAutoScroll);
    }

    public void noWaitUpdate() {
        if(mAdapter != null) {
            ((PathBannerPagerAdapter)mAdapter).setWaitUpdate(false);
        }
    }

    private void initAdapter(IBannerViewListener l, boolean startAutoScroll) {
        mAdapter.setInfinite(true);
        mAdapter.setIBannerViewListener(l);
        mBannerPager.setAdapter(mAdapter);
        mBannerPager.setCurrentItem(0);
        resetIndicator();
        if(startAutoScroll) startAutoScroll();
    }

    public void startAutoScroll() {
        mHandler.removeCallbacks(rAutoScroll);
        // Removing first keeps a single pending step. One page, or an empty list shown as one
        // blank page, never scrolls.
        if(mAdapter != null && mAdapter.getRealCount() > 1) mHandler.postDelayed(rAutoScroll, 5000);
    }

    public void stopAutoScroll() {
        mHandler.removeCallbacks(rAutoScroll);
    }

    private void resetIndicator() {
        int cnt = mAdapter.getRealCount();
        mIndicator.removeAllViews();
        if(cnt > 1) {
            mIndicator.setVisibility(View.VISIBLE);
            mDotViews = new ImageView[cnt];
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Margins are in pixels.
            lp.setMargins(12, 5, 12, 5);
            for(int i = 0; i < cnt; i++) {
                mDotViews[i] = new ImageView(mContext);
                mDotViews[i].setImageDrawable(mNonSelIcon);
                mIndicator.addView(mDotViews[i], lp);
            }
            // Marks the first dot to match item 0.
            mDotViews[0].setImageDrawable(mSelIcon);
        }
        else {
            mIndicator.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        int cnt = mAdapter.getRealCount();
        if(cnt > 1) {
            for(int i = 0; i < cnt; i++) {
                mDotViews[i].setImageDrawable(mNonSelIcon);
            }
            // Position 7 with 3 real pages selects dot 1.
            mDotViews[position % cnt].setImageDrawable(mSelIcon);
            // delay auto scroll
            mHandler.removeCallbacks(rAutoScroll);
            // A manual swipe also pushes the next step a full 5 seconds away. Selecting a page
            // reposts the step even after stopAutoScroll.
            mHandler.postDelayed(rAutoScroll, 5000);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
