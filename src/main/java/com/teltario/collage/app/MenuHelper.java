/*
 * Builds and drives an overflow list menu whose entries live in mMenuItem, each keyed by a string
 * resource id that also supplies its title. getAdapter wraps that same list in a new MenuAdapter,
 * and MenuItemClickLister reads the id back from the clicked row's ViewTag to choose an action.
 * The actions are a Facebook app invite, feedback and help, the About screen, an encourage dialog,
 * or notifying every registered UpdateListener. The list menu is dismissed after each click, which
 * requires setListMenu to have been called first. The listener set is static and therefore shared
 * by all instances, and every access to it synchronizes on the set.
 */
package com.teltario.collage.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.view.menu.ShowableListMenu;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.teltario.collage.R;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.ui.EncourageUsDialog;
import com.teltario.collage.util.GeoInfo;
import com.teltario.collage.util.Utils;
import com.teltario.lite.facebook.Facebook;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.widget.AppInviteDialog;

import java.util.ArrayList;
import java.util.HashSet;

public class MenuHelper {
    /**
     * Static, so a listener registered through any instance is notified by clicks in every
     * MenuHelper, and a HashSet keeps a listener that is added twice from being called twice.
     */
    private static final HashSet<UpdateListener> mUpdateListeners =
            new HashSet<UpdateListener>();

    public interface UpdateListener {
        /**
         * oldState receives the id of the menu row that was clicked.
         */
        public void onUpdateMenu(int oldState);
    }

    private Context mContext;
    private Activity mActivity;
    private ShowableListMenu mListMenu;

    private ArrayList<Integer> mMenuList;
    private ArrayList<MenuAdapter.MenuItemInfo> mMenuItem;
    private MenuItemClickLister mMenuItemClickLister;

    /**
     * Supplied by the caller and passed straight through to the invite call in funcInviteFriend.
     */
    private CallbackManager mCallbackManager = null;
    private Facebook facebook = null;
    /**
     * A cancel does nothing, an error shows a short toast built from the social_error format with
     * "Facebook" as its argument, and a success sends a tracking event.
     */
    FacebookCallback<AppInviteDialog.Result> fbCallBack = new FacebookCallback<AppInviteDialog.Result>() {

        @Override
        public void onCancel() {

        }

        @Override
        public void onError(FacebookException error) {
            Toast.makeText(mContext, String.format(
                    mContext.getString(R.string.social_error),
                    "Facebook"), Toast.LENGTH_SHORT)
                    .show();

        }

        @Override
        public void onSuccess(AppInviteDialog.Result result) {
            AsusTracker.sendEvents(mContext, "Function Select", "Action Select",
                    "Function Select: Invite friends sent", null);
        }
    };

    /**
     * Locks the same set that onItemClick locks while cloning it, so a registration never overlaps
     * that copy.
     */
    public static void addListener(UpdateListener l) {
        synchronized(mUpdateListeners) {
            mUpdateListeners.add(l);
        }
    }

    public static void removeListener(UpdateListener l) {
        synchronized(mUpdateListeners) {
            mUpdateListeners.remove(l);
        }
    }

    /* Inner classes */

    public class MenuItemClickLister implements AdapterView.OnItemClickListener {

        /**
         * The constructor is private, so only the enclosing helper creates this listener, once per
         * helper in its constructor.
         */
        private MenuItemClickLister() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Takes the id from the row's ViewTag rather than from the id argument; both hold the
            // item's rId, which is narrowed back to int for the switch.
            int vid = (int) ((MenuAdapter.ViewTag) view.getTag()).id;
            switch (vid) {
                // The case values are the same ids that callers pass to addMenuItemInfo; for
                // example, the first id added by initMenuItem lands on the branch that opens
                // AboutActivity.
                case 2131231026:
                    funcInviteFriend();
                    break;
                case 2131230978:
                    funcFeedbackHelp();
                    break;
                case 2131231063:
                    AsusTracker.sendEvents(mContext, "Menu Button", "Action Select", "Menu: About", null);
                    Intent intentAbout = new Intent();
                    intentAbout.setClass(mContext.getApplicationContext(), AboutActivity.class);
                    mContext.startActivity(intentAbout);
                    break;
                case 2131230973:
                    funcEncourageUs();
                    break;
                case 2131231129:
                // Both ids share this branch, and the clicked id is passed on so that each
                // listener can tell which of the two was chosen.
                case 2131231148:

                    HashSet<UpdateListener> listeners;
                    // Listeners are called on a copy taken under the lock, so a listener can add
                    // or remove itself during its callback without a
                    // ConcurrentModificationException, and the lock is not held while outside code
                    // runs.
                    synchronized (mUpdateListeners) {
                        @SuppressWarnings("unchecked")
                        HashSet<UpdateListener> clone =
                                (HashSet<UpdateListener>) mUpdateListeners.clone();
                        listeners = clone;
                    }

                    for (UpdateListener l : listeners) {
                        l.onUpdateMenu(vid);
                    }
                    break;
                // Any id not matched above runs the default handler, which also clears a menu-new
                // flag in preferences.
                default:
                    funcZenUiFamily();
                    break;
            }
            // This runs after every branch, including the default one, so the menu closes whatever
            // entry was clicked.
            if (mListMenu != null && mListMenu.isShowing() == true) {
                mListMenu.dismiss();
            }
        }
    }

    /**
     * The Activity serves as both the context and the activity; dialogs and the Facebook invite
     * need the activity form.
     */
    public MenuHelper(Activity activity, CallbackManager callbackManager) {
        mActivity = activity;
        mContext = activity;
        mCallbackManager = callbackManager;
        mMenuItem = new ArrayList<MenuAdapter.MenuItemInfo>();
        mMenuList = new ArrayList<>();
        mMenuItemClickLister = new MenuItemClickLister();
        initFacebook();
    }

    /**
     * Entries are appended at the end of the list, and a repeated call adds nothing because
     * addMenuItemInfo skips ids already present. The second entry is added only when either
     * availability check passes, and type 1 becomes showIcon 1, the first notification drawable.
     */
    public void initMenuItem() {
        addMenuItemInfo(2131231063, false, 1);

        if (Utils.isUserFeedbackAvailable(mContext) ||
                Utils.isPlayStoreAvailable(mContext)) {
            addMenuItemInfo(2131230978, false, 1);
        }
    }

    private void initFacebook() {
        // The Facebook object is created here only when neither GeoInfo check holds; otherwise
        // funcInviteFriend creates it on first use.
        if (!(GeoInfo.isCNSku() || GeoInfo.isCTA()) && facebook == null) {
            facebook = new Facebook(mActivity,
                    "YOUR_FACEBOOK_APP_ID");
        }
    }

    /**
     * Each call returns a new adapter, but every adapter shares mMenuItem, so later additions and
     * removals show in adapters returned earlier.
     */
    public MenuAdapter getAdapter() {
        return new MenuAdapter(mContext, mMenuItem);
    }

    public void setListMenu(ShowableListMenu listMenu) {
        mListMenu = listMenu;
    }

    public void addMenuItemInfo(int rid, boolean isNew, int type) {
        // The title is resolved once at add time; a rid that is not a string resource makes
        // getString throw Resources.NotFoundException here, before any entry is added.
        Log.d("MenuHelper", "addMenuItemInfo = " + mContext.getResources().getString(rid));
        if (!isExistMenuItem(rid))
            mMenuItem.add(new MenuAdapter.MenuItemInfo(rid, isNew, mContext.getResources().getString(rid), type));
    }

    public void addMenuItemInfo(int index, int rid, boolean isNew, int type) {
        Log.d("MenuHelper", "addMenuItemInfo = " + mContext.getResources().getString(rid));
        if (!isExistMenuItem(rid)) {
            // Inserts at index and shifts later entries down; an index outside 0 to size makes
            // ArrayList.add throw, while a duplicate rid is skipped without any signal.
            mMenuItem.add(index, new MenuAdapter.MenuItemInfo(rid, isNew, mContext.getResources().getString(rid), type));
        }
    }

    /**
     * Removes only the first entry whose id matches and leaves the list unchanged when none does;
     * the log line still resolves the string, so rid must be a string resource.
     */
    public void removeMenuItemInfo(int rid) {
        Log.d("MenuHelper", "removeMenuItemInfo = " + mContext.getResources().getString(rid));
        MenuAdapter adapter = getAdapter();
        for(int i = 0; i < adapter.getCount(); i++){
            if(adapter.getItemId(i) == rid){
                mMenuItem.remove(i);
                break;
            }
        }
    }

    /**
     * A linear scan through a throwaway adapter that compares each long item id with rid.
     */
    private boolean isExistMenuItem(int rid) {
        boolean result = false;
        MenuAdapter adapter = getAdapter();
        for(int i = 0; i < adapter.getCount(); i++){
            if(adapter.getItemId(i) == rid){
                result = true;
                break;
            }
        }
        return result;
    }

    public MenuItemClickLister getMenuItemClickLister() {
        return mMenuItemClickLister;
    }

    /**
     * 1 takes priority over 2: a list holding 2 and then 1 returns 1, a list holding only 2
     * returns 2, and any other list returns 0.
     */
    public int isShowMenuNew() {
        if (!mMenuList.contains(1)) {
            if (mMenuList.contains(2)) {
                return 2;
            } else {
                return 0;
            }
        } else {
            return 1;
        }
    }

    private void funcInviteFriend() {
        AsusTracker.sendEvents(mContext, "Menu Button", "Action Select", "Menu: Invite friends", null);
        // Creates the Facebook object lazily for the case where initFacebook skipped it during
        // construction.
        if (facebook == null) {
            facebook = new Facebook(mActivity,
                    "YOUR_FACEBOOK_APP_ID");
        }
        facebook.appInvites("https://fb.me/YOUR_APP_LINK_ID", null, mCallbackManager, fbCallBack, mActivity);

        SharedPreferences mPreferences = mContext.getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE);
        // The menu-new flag is cleared as soon as the invite is launched, whatever its later
        // result, and commit writes it synchronously.
        mPreferences.edit().putBoolean("SHARE_PREF_MENU_NEW_INVITE_FRIENDS", false).commit();
    }

    private void funcEncourageUs() {
        AsusTracker.sendEvents(mContext, "Menu Button", "Action Select", "Menu: Encourage Us", null);
        EncourageUsDialog encourageDialog = new EncourageUsDialog(mActivity);
        encourageDialog.show();
    }

    private void funcZenUiFamily() {
        AsusTracker.sendEvents(mContext, "Menu Button", "Action Select", "Menu: Label_ZenFamily", null);
        launchZenUiFamily(mContext);
        SharedPreferences mPreferences = mContext.getSharedPreferences("SHARE_PREF",
                Context.MODE_PRIVATE);
        // Clears this flag with apply, which writes asynchronously, unlike commit in
        // funcInviteFriend.
        mPreferences.edit().putBoolean("SHARE_PREF_MENU_NEW_ZENUI_FAMILY",
                false).apply();
    }

    private void launchZenUiFamily(Context context) {
    }

    private void funcFeedbackHelp() {
        AsusTracker.sendEvents(mContext, "Menu Button", "Action Select", "Menu: Feedback and Help", null);
        // Exceptions from starting either activity, such as ActivityNotFoundException when nothing
        // handles the URI, are logged and not rethrown.
        try {
            // The deep link is preferred when the feedback check passes, the store page is opened
            // when only hasMarket passes, and otherwise the method only logs a warning.
            if (Utils.isUserFeedbackAvailable(mContext)) {
                Intent intentHelp = new Intent();
                Uri uri = Uri.parse("asussupport://article/ekm/catalog/ZenUI-PhotoCollage");
                intentHelp.setAction(Intent.ACTION_VIEW);
                intentHelp.setData(uri);
                mContext.startActivity(intentHelp);
            } else if (Utils.hasMarket(mContext)) {
                Intent intentGoogleplay = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.teltario.userfeedback"));
                mContext.startActivity(intentGoogleplay);
            } else {
                Log.w("MenuHelper", "No ZenfoneCare and GooglePlay found");
            }
        } catch (Exception e) {
            Log.w("MenuHelper", "Exception: " + e);
        }
    }
}
