/*
 * Shows the portal as tabs in a ViewPager whose pages come from PortalPagerAdapter. Setup sets the
 * title from the configured app title, falling back to a default string, and tints the tab strip
 * with the action bar color. The options menu opens the search or contact screen in the activity's
 * container. Each resume makes the adapter recompute its dynamic page and refresh the tabs.
 */
package com.uservoice.uservoicesdk.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.UserVoice;
import com.uservoice.uservoicesdk.adapter.PortalPagerAdapter;
import com.uservoice.uservoicesdk.util.Utils;

public class TabPortalCardFragment extends UserVoiceBaseFragment {

    private ViewPager mViewPager;
    private PortalPagerAdapter mPortalAdapter;

    public static TabPortalCardFragment getInstance() {
        return new TabPortalCardFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Unlike init, this copy checks getConfig for null before reading the title.
        String title = null;
        if (UserVoice.getConfig() != null) {
            title = UserVoice.getConfig().getAppTitle();
        }
        if (title != null) {
            setTitle(title);
        } else {
            setTitle(R.string.uf_sdk_feedback_and_help);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.uv_menu_portal, menu);
        MenuItem item = menu.findItem(R.id.uv_action_contact);
        // The contact action is hidden when the configuration turns off contact us.
        if (item != null && !UserVoice.getConfig().shouldShowContactUs()) {
            item.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both actions replace R.id.container in the activity and add to the back stack; the
        // result from the base class is returned either way.
        if (item.getItemId() == R.id.uv_action_search) {
            SearchFragment.startSearchFragment(getActivity(), R.id.container, false);
        } else if ( item.getItemId() == R.id.uv_action_contact) {
            ContactFragment.startContactFragment(getActivity(), R.id.container);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void init() {
        if (UserVoice.getConfig().getAppTitle() != null) {
            setTitle(UserVoice.getConfig().getAppTitle());
        } else {
            setTitle(R.string.uf_sdk_feedback_and_help);
        }

        mViewPager = (ViewPager) findViewById(R.id.uf_sdk_view_pager);
        PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.uf_sdk_pager_tab);
        int actionBarColor = UserVoice.getConfig().getActionBarColor();
        // A near-white action bar color is swapped for a fixed dark grey before it tints the tab
        // indicator and text.
        if (Utils.isSimilarToWhite(actionBarColor)) {
            actionBarColor = Color.parseColor("#505050");
        }
        pagerTabStrip.setTabIndicatorColor(actionBarColor);
        pagerTabStrip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        pagerTabStrip.setTextColor(actionBarColor);
    }

    @Override
    protected void setupView(View view) {

    }

    @Override
    protected void setupAdapter() {
        mPortalAdapter = new PortalPagerAdapter(getChildFragmentManager(), getActivity());
        mViewPager.setAdapter(mPortalAdapter);
    }

    @Override
    protected void setupEvent() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputing on each resume lets the dynamic page change after returning from other
        // screens, and notifyDataSetChanged makes the pager pick up the new pages.
        mPortalAdapter.computeDynamicPage();
        mPortalAdapter.notifyDataSetChanged();
    }

    @Override
    protected void reset() {

    }

    @Override
    protected int setupLayout() {
        return R.layout.uf_sdk_fragment_tab_portal_card;
    }

    @Override
    protected boolean enableEventBus() {
        return false;
    }
}
