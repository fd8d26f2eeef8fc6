package com.teltario.collage.ui.banner;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager inside BannerView (view_banner.xml); BannerView drives its paging.
 */
public class BannerPagerView extends ViewPager {
    public BannerPagerView(Context context) {
        super(context);
    }

    public BannerPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
