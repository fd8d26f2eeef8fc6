/*
 * Builds the portal's tabs from an ordered list of pages that is rebuilt from the current client
 * config. getItem, getItemId, getItemPosition, getPageTitle and getCount all read that one list,
 * so a rebuild changes every answer at once. Item ids come from the page kind, not the position,
 * so a tab keeps its identity when the forum tab before it comes or goes. getItemPosition maps a
 * live fragment to its page's new index, or to POSITION_NONE once its page is gone.
 */
package com.uservoice.uservoicesdk.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.UserVoice;
import com.uservoice.uservoicesdk.bean.ClientConfig;
import com.uservoice.uservoicesdk.fragment.FAQFragment;
import com.uservoice.uservoicesdk.fragment.ForumFragment;
import com.uservoice.uservoicesdk.fragment.PushNotificationFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The portal's tabs: the FAQ, the forum while the help site has feedback on (or its settings are
 * not known yet), and the notifications.
 */
public class PortalPagerAdapter extends FragmentPagerAdapter {
    /**
     * The constants' order fixes their ordinals, which getItemId hands out as ids, so reordering
     * them changes every tab's id.
     */
    private enum Page {
        FAQ(R.string.uf_sdk_tab_faq), FORUM(R.string.uf_sdk_tab_forum), NOTIFICATION(R.string.uf_sdk_tab_notification);

        final int title;

        Page(int title) {
            this.title = title;
        }
    }

    private final Context mContext;
    private final List<Page> mPages = new ArrayList<>();

    public PortalPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;
        // The list must be filled before the pager first asks for getCount.
        computeDynamicPage();
    }

    /**
     * FAQ is always first and NOTIFICATION always last; FORUM sits between them unless a known
     * config has feedback off, e.g. feedback off gives [FAQ, NOTIFICATION] and a count of 2.
     */
    public void computeDynamicPage() {
        mPages.clear();
        mPages.add(Page.FAQ);
        ClientConfig clientConfig = UserVoice.getClientConfig();
        if (clientConfig == null || clientConfig.isFeedbackEnabled()) {
            mPages.add(Page.FORUM);
        }
        mPages.add(Page.NOTIFICATION);
    }

    @Override
    public Fragment getItem(int position) {
        switch (mPages.get(position)) {
            case FAQ:
                return FAQFragment.getInstance(FAQFragment.class);
            case FORUM:
                return ForumFragment.getInstance();
            default:
                return PushNotificationFragment.getInstance();
        }
    }

    @Override
    public long getItemId(int position) {
        // FragmentPagerAdapter tags its fragments by this id, so NOTIFICATION keeps id 2 at
        // position 1 or 2 and its fragment is never mixed up with the forum's.
        return mPages.get(position).ordinal();
    }

    @Override
    public int getItemPosition(Object object) {
        // Any fragment that is neither an FAQFragment nor a ForumFragment counts as the
        // notification page.
        Page page = object instanceof FAQFragment ? Page.FAQ : object instanceof ForumFragment ? Page.FORUM : Page.NOTIFICATION;
        int index = mPages.indexOf(page);
        // A forum fragment whose tab was dropped gets POSITION_NONE, so the pager removes it.
        return index < 0 ? POSITION_NONE : index;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getString(mPages.get(position).title);
    }

    @Override
    public int getCount() {
        return mPages.size();
    }
}
