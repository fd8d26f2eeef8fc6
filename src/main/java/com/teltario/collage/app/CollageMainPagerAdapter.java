/*
 * Holds two parallel lists, fragments and titles, that addFrag fills together, so index i in each
 * belongs to the same page. getItem, getCount and getPageTitle read these lists for the pager.
 */
package com.teltario.collage.app;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of the home screen, in the order they are added; the tab titles follow the same order.
 */
public class CollageMainPagerAdapter extends FragmentPagerAdapter {
    private final ArrayList<Fragment> mFragments = new ArrayList<>();
    private final ArrayList<String> mTitles = new ArrayList<>();

    public CollageMainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void addFrag(Fragment fragment, String title) {
        mFragments.add(fragment);
        mTitles.add(title);
    }

    public Fragment getFrag(int position) {
        return mFragments.get(position);
    }

    public String getTabTitle(int position) {
        return mTitles.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the stored instance each time rather than creating a new one; a position outside
        // 0 to getCount()-1 throws IndexOutOfBoundsException.
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles.get(position);
    }
}
