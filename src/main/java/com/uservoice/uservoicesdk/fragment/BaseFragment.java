package com.uservoice.uservoicesdk.fragment;

import android.support.v4.app.Fragment;

/**
 * A portal screen that PortalActivity asks first when back is pressed.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Returns true when the fragment handled the back press itself.
     */
    public boolean onBackPressed() {
        return false;
    }
}
