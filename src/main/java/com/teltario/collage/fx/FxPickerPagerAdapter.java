/*
 * Provides the tabs of the effect picker pager. Static and dynamic tab titles are used when
 * Utils.isSdkOverMAndHugeMemorySize is true; otherwise only the dynamic title is used. The page
 * count follows the titles array, and each page is an FxTabFragment created from its position.
 */
package com.teltario.collage.fx;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.teltario.collage.R;
import com.teltario.collage.util.Utils;

public class FxPickerPagerAdapter extends FragmentStatePagerAdapter {
    private String mTabTitles[];

    public FxPickerPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        // Same check that FxPickerActivity uses to decide whether the tab strip is shown.
        if (Utils.isSdkOverMAndHugeMemorySize(context)) {
            mTabTitles = new String[]{
                    context.getString(R.string.string_photo_effect_static_tab),
                    context.getString(R.string.string_photo_effect_dynamic_tab)};
        } else {
            mTabTitles = new String[]{
                    context.getString(R.string.string_photo_effect_dynamic_tab)};
        }
    }

    @Override
    public Fragment getItem(int position) {
        // The fragment receives the raw position, so in the single-title case page 0 carries the
        // dynamic tab title.
        return FxTabFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return mTabTitles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTabTitles[position];
    }
}
