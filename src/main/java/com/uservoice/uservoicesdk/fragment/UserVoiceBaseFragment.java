/*
 * Base of the portal screens. It builds the view in a fixed order through abstract hooks and
 * registers on the default EventBus when enableEventBus returns true. It also offers helpers for
 * titles, toasts, the keyboard, navigation and the stored e-mail and name. The helpers that need
 * the activity do nothing once the fragment is detached, except getApplicationContext and
 * getSharedPreferences.
 */
package com.uservoice.uservoicesdk.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.uservoice.uservoicesdk.util.UserAccountUtils;
import com.uservoice.uservoicesdk.util.Utils;

import de.greenrobot.event.EventBus;

import java.util.regex.Pattern;

/**
 * The portal screens' frame: the view is inflated from setupLayout, saved state is handed to
 * onRestoreInstanceState, then init, setupView, setupAdapter and setupEvent run in that order.
 * With enableEventBus the fragment is on the default EventBus, where new intents of the portal
 * arrive as onNewIntent.
 */
public abstract class UserVoiceBaseFragment extends BaseFragment {
    protected static final String TAG = "UserVoiceBaseFragment";

    /**
     * Matches the whole string, because of \A and \z. It needs a local part, an @, one or more
     * dot-ended domain labels and a final label of 2 to 9 letters.
     */
    protected final Pattern emailFormat = Pattern.compile("\\A(\\w[-+.\\w!\\#\\$%&'\\*\\+\\-/=\\?\\^_`\\{\\|\\}~]*@([-\\w]*\\.)+[a-zA-Z]{2,9})\\z");

    /**
     * Names that pass for the vendor's own account: any that contain its name.
     */
    protected final Pattern illegalFormat = Pattern.compile(".*examplevendor.*");

    private View mRootView;

    /**
     * The layout resource to inflate, asked once on each view creation.
     */
    protected abstract int setupLayout();

    protected abstract void init();

    protected abstract void setupView(View rootView);

    protected abstract void setupAdapter();

    protected abstract void setupEvent();

    /**
     * Read in onCreate to decide whether to register on the EventBus.
     */
    protected abstract boolean enableEventBus();

    /**
     * Undoes what setup registered, when the view goes.
     */
    protected void reset() {
    }

    /**
     * Called before init only when there is saved state, so init can use restored fields.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    protected void onNewIntent(Intent intent) {
    }

    /**
     * The default EventBus calls this for each posted Intent while the fragment is registered, and
     * it forwards to onNewIntent.
     */
    public void onEvent(Intent intent) {
        onNewIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The isRegistered check keeps the same instance from being registered twice.
        if (enableEventBus() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is stored before the hooks run, so findViewById works inside them.
        mRootView = inflater.inflate(setupLayout(), container, false);
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }
        init();
        setupView(mRootView);
        setupAdapter();
        setupEvent();
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        // Runs before super so subclasses can undo their setup while the view still exists.
        reset();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Checked because screens with enableEventBus false were never registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    public View findViewById(int id) {
        // Searches the stored root; it returns null before onCreateView has run.
        return mRootView == null ? null : mRootView.findViewById(id);
    }

    public Context getApplicationContext() {
        // Needs an attached activity: getActivity is null otherwise.
        return getActivity().getApplicationContext();
    }

    protected SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    protected void setTitle(int resId) {
        setTitle(getString(resId));
    }

    protected void setTitle(String title) {
        // Does nothing when detached or when the activity has no action bar.
        if (getActivity() != null && getActivity().getActionBar() != null) {
            getActivity().getActionBar().setTitle(title);
        }
    }

    protected void showToast(int resId) {
        showToast(getString(resId));
    }

    protected void showToast(String text) {
        // Skipped when detached, so a late callback shows no toast.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Goes back one screen; the first screen of the portal closes it.
     */
    protected void popBackStack() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    protected void finish() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    protected void hideKeyboard() {
        // HIDE_NOT_ALWAYS leaves a keyboard that the user opened explicitly.
        if (getActivity() != null && getView() != null) {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    protected String getEMail() {
        return UserAccountUtils.getEMail(getActivity());
    }

    protected String getName() {
        return UserAccountUtils.getName(getActivity());
    }

    /**
     * The e-mail is saved first, then the name, each through its own Utils call.
     */
    protected void saveEmailAndName(String email, String name) {
        Utils.saveEmailIfNew(getActivity(), email);
        Utils.saveNameIfNew(getActivity(), name);
    }
}
