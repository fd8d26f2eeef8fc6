/*
 * Manages an activity's options menu and overflow button badges, driven by three "new" flags in
 * the SHARE_PREF preferences that each default to true. The host activity forwards its menu
 * callbacks here. onCreateOptionsMenu appends an icon span to the titles of flagged items and
 * records which ones it decorated. onPrepareOptionsMenu removes that decoration once a flag has
 * been cleared, and onWindowFocusChanged swaps the overflow button image to match the remaining
 * flags. onOptionsItemSelected launches each feature, logs an analytics event and clears the
 * invite or family flag, so later prepare and focus calls drop that badge.
 */
package com.teltario.collage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.teltario.collage.GoogleAnalytics.AsusTracker;
import com.teltario.collage.ui.EncourageUsDialog;
import com.teltario.collage.util.GeoInfo;
import com.teltario.collage.util.Utils;
import com.teltario.lite.facebook.Facebook;
import com.teltario.updatesdk.ZenUiFamily;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.widget.AppInviteDialog;
import com.uservoice.uservoicesdk.NewConfigInterface;
import com.uservoice.uservoicesdk.UserVoice;

public class MenuHelper {
	/**
	 * Host activity, used as the context for preferences, resources, view lookups, toasts and
	 * starting other screens.
	 */
	private Activity mContext;
	/**
	 * Each of these three fields is true only while the matching title carries the icon span set
	 * by onCreateOptionsMenu. onPrepareOptionsMenu compares it with the stored flag to know when
	 * to restore the plain title.
	 */
	private boolean mEncourageUsWithNew = false;
	private boolean mInviteFriendsWithNew = false;
	private boolean mZenuiFamilysWithNew = false;
	/**
	 * Handed to appInvites together with fbCallBack.
	 */
	private CallbackManager mCallbackManager = null;
	/**
	 * Drawable id last applied to, or scheduled for, the overflow button. It starts at 0, so the
	 * first focus gain always sets an image, and later gains skip the lookup when the wanted image
	 * is unchanged.
	 */
	private int	mCurrentMenuOverFlowButtonSrcId;
	/**
	 * Created in the constructor outside CN and CTA builds, otherwise on the first invite
	 * selection.
	 */
	private Facebook facebook = null;
	// facebook invite friend
	FacebookCallback<AppInviteDialog.Result> fbCallBack = new FacebookCallback<AppInviteDialog.Result>() {

		@Override
		public void onSuccess(AppInviteDialog.Result result) {
			// Only a sent invite is logged; cancel does nothing.
			AsusTracker.sendEvents(mContext, "Function Select",
					"Action Select", "Function Select: Invite friends sent", null);
		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onError(FacebookException exception) {
	        // errorMsg is a format string whose placeholder receives the service name.
	        Toast.makeText(mContext, String.format(mContext.getString(R.string.errorMsg), "Facebook"), Toast.LENGTH_SHORT)
	        .show(); 
		}
	};
	
	public MenuHelper(Activity context, CallbackManager callbackManager) {
		mContext = context;
		mCallbackManager = callbackManager;
		if (!GeoInfo.isCNSku() && !GeoInfo.isCTA() && facebook == null) {
			facebook = new Facebook(mContext,
					"YOUR_FACEBOOK_APP_ID");
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		mContext.getMenuInflater().inflate(R.menu.menu_main, menu);
		// Each flag is read with default true, so on a fresh install all three items are
		// decorated.
		SharedPreferences pref = mContext.getSharedPreferences("SHARE_PREF",
				Context.MODE_PRIVATE);
		Resources res = mContext.getResources();

		// The trailing space of each title is replaced by an icon span
		if (pref.getBoolean("SHARE_PREF_MENU_NEW_ENCOURAGE_US", true)) {
			MenuItem encourageUs = menu.findItem(R.id.action_encourage_us);
			// The appended space is the character the icon span will cover, since addNewIcon spans
			// the last character.
			SpannableStringBuilder s = new SpannableStringBuilder(
					res.getString(R.string.encourage_us) + " ");
			s = addNewIcon(s, res);
			encourageUs.setTitle(s);
			mEncourageUsWithNew = true;
		}

		if (pref.getBoolean("SHARE_PREF_MENU_NEW_INVITE_FRIENDS", true)) {
			MenuItem inviteFriends = menu.findItem(R.id.action_invite_friends);
			SpannableStringBuilder s = new SpannableStringBuilder(
					res.getString(R.string.invite_friends) + " ");
			s = addNewIcon(s, res);
			inviteFriends.setTitle(s);
			mInviteFriendsWithNew = true;
		}
		
		if (pref.getBoolean("SHARE_PREF_MENU_NEW_ZENUI_FAMILY", true)) {
			MenuItem zenuiFamily = menu.findItem(R.id.action_zenui_family);
			// Two spaces are appended here. The span covers only the last one, leaving the first
			// as a gap before the update icon.
			SpannableStringBuilder s = new SpannableStringBuilder(res.getString(ZenUiFamily.getZenUiFamilyTitle())
					+"  ");
			s = addUpdateIcon(s, res);
			zenuiFamily.setTitle(s);
			mZenuiFamilysWithNew = true;
		}else{
			// The title is still set explicitly, because its text comes from ZenUiFamily at
			// runtime.
			MenuItem zenuiFamily = menu.findItem(R.id.action_zenui_family);
			zenuiFamily.setTitle(res.getString(ZenUiFamily.getZenUiFamilyTitle()));
		}


		// The decoration above still runs, but in CN or CTA builds, or when Utils.hasMarket
		// returns false, the three items are hidden, so their badges never show.
		if (GeoInfo.isCNSku() || GeoInfo.isCTA() || !Utils.hasMarket(mContext)) {
			MenuItem item = menu.findItem(R.id.action_invite_friends);
			item.setVisible(false);
			item = menu.findItem(R.id.action_encourage_us);
			item.setVisible(false);
			item = menu.findItem(R.id.action_zenui_family);
			item.setVisible(false);
		}

		return true;
	}

	/**
	 * Attaches an image span that draws the new_ bitmap over the last character of s, and returns
	 * the same builder. s must be non-empty, since the span starts at length minus one.
	 */
	private SpannableStringBuilder addNewIcon(SpannableStringBuilder s,
			Resources res) {
		Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.new_);

		s.setSpan(new ImageSpan(mContext, bm, ImageSpan.ALIGN_BASELINE) {
			@Override
			public void draw(Canvas canvas, CharSequence text, int start,
					int end, float x, int top, int y, int bottom, Paint paint) {
				Drawable b = getDrawable();

				// save and restore keep the translation below from affecting later drawing on the
				// same canvas.
				canvas.save();

				// Centers the icon vertically: with bottom 60 and a drawable bounds bottom of 30,
				// transY is 15.
				int transY = (bottom - b.getBounds().bottom) / 2;

				float[] f = new float[9];
				canvas.getMatrix().getValues(f);

				// The x argument is ignored, and the icon is placed from the right edge of the
				// canvas. With canvas width 400, icon width 40 and a matrix x translation of 16,
				// it is drawn at 400 - 40 - 16 - 16 = 328.
				canvas.translate(
						canvas.getWidth() - b.getBounds().width() - f[Matrix.MTRANS_X]
								- f[Matrix.MTRANS_X], transY);
				b.draw(canvas);
				canvas.restore();
			}
		}, s.length() - 1, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return s;
	}

	/**
	 * Same placement as addNewIcon, but draws the app_update_icon bitmap.
	 */
	private SpannableStringBuilder addUpdateIcon(SpannableStringBuilder s,
			Resources res) {
		Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.app_update_icon);

		s.setSpan(new ImageSpan(mContext, bm, ImageSpan.ALIGN_BASELINE) {
			@Override
			public void draw(Canvas canvas, CharSequence text, int start,
					int end, float x, int top, int y, int bottom, Paint paint) {
				Drawable b = getDrawable();

				canvas.save();
				int transY = (bottom - b.getBounds().bottom) / 2;

				float[] f = new float[9];
				canvas.getMatrix().getValues(f);
				canvas.translate(
						canvas.getWidth() - b.getBounds().width() - f[Matrix.MTRANS_X]
								- f[Matrix.MTRANS_X], transY);
				b.draw(canvas);
				canvas.restore();
			}
		}, s.length() - 1, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return s;
	}

	/**
	 * Restores plain titles for items that were decorated at creation but whose flag has since
	 * been cleared. It then resets the matching field, so each restore happens once.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		SharedPreferences pref = mContext.getSharedPreferences("SHARE_PREF",
				Context.MODE_PRIVATE);
		boolean newState = pref.getBoolean("SHARE_PREF_MENU_NEW_ENCOURAGE_US",
				true);
		if (mEncourageUsWithNew && !newState) {
			// User had seen the new, and they will see the "no-new" after the
			// switch.
			MenuItem menuItem = menu.findItem(R.id.action_encourage_us);
			if (menuItem != null) {
				// No need to check if it's enabled. We cannot see this item if
				// its visible is false.
				menuItem.setTitle(mContext.getString(R.string.encourage_us));
			}
			mEncourageUsWithNew = false;
		}

		// Re-read per item, since onOptionsItemSelected writes these flags.
		newState = mContext.getSharedPreferences("SHARE_PREF",
				Context.MODE_PRIVATE).getBoolean(
				"SHARE_PREF_MENU_NEW_INVITE_FRIENDS", true);
		if (mInviteFriendsWithNew && !newState) {
			MenuItem menuItem = menu.findItem(R.id.action_invite_friends);
			if (menuItem != null) {
				// No need to check if it's enabled. We don't show this item for
				// CN.
				menuItem.setTitle(mContext.getString(R.string.invite_friends));
			}
			mInviteFriendsWithNew = false;
		}
		
		newState = mContext.getSharedPreferences("SHARE_PREF",
				Context.MODE_PRIVATE).getBoolean(
				"SHARE_PREF_MENU_NEW_ZENUI_FAMILY", true);
		if (mZenuiFamilysWithNew && !newState) {
			// User had seen the new, and they will see the "no-new" after the
			// switch.
			MenuItem menuItem = menu.findItem(R.id.action_zenui_family);
			if (menuItem != null) {
				// No need to check if it's enabled. We cannot see this item if
				// its visible is false.
				menuItem.setTitle(mContext.getString(ZenUiFamily.getZenUiFamilyTitle()) + " ");
			}
			mZenuiFamilysWithNew = false;
		}

		return true;
	}

	/**
	 * Retries the image change 300 ms later through the decor view, for when the button view does
	 * not exist yet. If the button is still missing then, nothing happens.
	 */
	private void delaySettingMenuOverFlowButton(final int resId) {
		final View decorView = mContext.getWindow().getDecorView();
		decorView.postDelayed(new Runnable() {
			@Override
			public void run() {
				View menuOverFlowButton = mContext.findViewById(R.id.abc_action_bar_overflow_button_collage);
				if (menuOverFlowButton != null) {
					((ImageView) menuOverFlowButton).setImageResource(resId);
				}
			}
		}, 300);
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		// Only gaining focus triggers any work.
		if(	hasFocus ) {
			if( GeoInfo.isCNSku() || GeoInfo.isCTA()) {
				//CN sku or CTA version has no new badge
				return;
			}
	    	// Re-read on each gain, because a menu selection may have cleared a flag since the
	    	// last one.
	    	boolean newOnEncourageUs = mContext.getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE).getBoolean("SHARE_PREF_MENU_NEW_ENCOURAGE_US", true);
	    	boolean newOnInviteFriends = mContext.getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE).getBoolean("SHARE_PREF_MENU_NEW_INVITE_FRIENDS", true);
	    	boolean newOnZenUiFamily = mContext.getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE).getBoolean("SHARE_PREF_MENU_NEW_ZENUI_FAMILY", true);
	    	boolean isMainActivity = false;
	    	// The main activity uses the v2_2 image set; the choice logic is the same in both
	    	// branches.
	    	if(mContext instanceof CollageMainActivity){
	    		isMainActivity = true;
	    	}
	    	if(isMainActivity){
	    		// Only the family flag set gives the family image. Any encourage or invite flag
	    		// gives the all image whatever the family flag is, and no flags give the plain
	    		// image. For example, encourage false, invite false and family true pick the
	    		// family image.
	    		if( !newOnEncourageUs && !newOnInviteFriends && newOnZenUiFamily)
	    		{
	    			if( mCurrentMenuOverFlowButtonSrcId != R.drawable.ic_mainmenu_icon_v2_2_zenui_collage_new ) {
	    				View menuOverFlowButton = mContext.findViewById(R.id.abc_action_bar_overflow_button_collage);
	    				if (menuOverFlowButton != null) {
	    					((ImageView) menuOverFlowButton).setImageResource(R.drawable.ic_mainmenu_icon_v2_2_zenui_collage_new);
	    				} else {
	    					delaySettingMenuOverFlowButton(R.drawable.ic_mainmenu_icon_v2_2_zenui_collage_new);
	    				}
	    				// Recorded even when the change was only scheduled through
	    				// delaySettingMenuOverFlowButton.
	    				mCurrentMenuOverFlowButtonSrcId = R.drawable.ic_mainmenu_icon_v2_2_zenui_collage_new;
	    			}
	    		}
	    		else if ( ( newOnEncourageUs || newOnInviteFriends ) && mCurrentMenuOverFlowButtonSrcId != R.drawable.ic_mainmenu_icon_v2_2_all_collage_new)
	    		{
	    			View menuOverFlowButton = mContext.findViewById(R.id.abc_action_bar_overflow_button_collage);
	    			if( menuOverFlowButton != null ) {
	    				((ImageView)menuOverFlowButton).setImageResource(R.drawable.ic_mainmenu_icon_v2_2_all_collage_new);
	    			} else {
	    				delaySettingMenuOverFlowButton(R.drawable.ic_mainmenu_icon_v2_2_all_collage_new);
	    			}
	    			mCurrentMenuOverFlowButtonSrcId = R.drawable.ic_mainmenu_icon_v2_2_all_collage_new;
	    		} else if( !newOnEncourageUs && !newOnInviteFriends && !newOnZenUiFamily)
	    		{
	    			if( mCurrentMenuOverFlowButtonSrcId != R.drawable.ic_mainmenu_icon_v2_2_collage ) {
	    				View menuOverFlowButton = mContext.findViewById(R.id.abc_action_bar_overflow_button_collage);
	    				if (menuOverFlowButton != null) {
	    					((ImageView) menuOverFlowButton).setImageResource(R.drawable.ic_mainmenu_icon_v2_2_collage);
	    				} else {
	    					delaySettingMenuOverFlowButton(R.drawable.ic_mainmenu_icon_v2_2_collage);
	    				}
	    				mCurrentMenuOverFlowButtonSrcId = R.drawable.ic_mainmenu_icon_v2_2_collage;
	    			}
	    		}
	    	}else{
	    		// Same three cases as above, with the non-main image set.
	    		if( !newOnEncourageUs && !newOnInviteFriends && newOnZenUiFamily)
	    		{
	    			if( mCurrentMenuOverFlowButtonSrcId != R.drawable.ic_mainmenu_icon_zenui_collage_new ) {
	    				View menuOverFlowButton = mContext.findViewById(R.id.abc_action_bar_overflow_button_collage);
	    				if (menuOverFlowButton != null) {
	    					((ImageView) menuOverFlowButton).setImageResource(R.drawable.ic_mainmenu_icon_zenui_collage_new);
	    				} else {
	    					delaySettingMenuOverFlowButton(R.drawable.ic_mainmenu_icon_zenui_collage_new);
	    				}
	    				mCurrentMenuOverFlowButtonSrcId = R.drawable.ic_mainmenu_icon_zenui_collage_new;
	    			}
	    		}
	    		else if ( ( newOnEncourageUs || newOnInviteFriends ) && mCurrentMenuOverFlowButtonSrcId != R.drawable.ic_mainmenu_icon_all_collage_new)
	    		{
	    			View menuOverFlowButton = mContext.findViewById(R.id.abc_action_bar_overflow_button_collage);
	    			if( menuOverFlowButton != null ) {
	    				((ImageView)menuOverFlowButton).setImageResource(R.drawable.ic_mainmenu_icon_all_collage_new);
	    			} else {
	    				delaySettingMenuOverFlowButton(R.drawable.ic_mainmenu_icon_all_collage_new);
	    			}
	    			mCurrentMenuOverFlowButtonSrcId = R.drawable.ic_mainmenu_icon_all_collage_new;
	    		} else if( !newOnEncourageUs && !newOnInviteFriends && !newOnZenUiFamily)
	    		{
	    			if( mCurrentMenuOverFlowButtonSrcId != R.drawable.ic_mainmenu_icon_collage ) {
	    				View menuOverFlowButton = mContext.findViewById(R.id.abc_action_bar_overflow_button_collage);
	    				if (menuOverFlowButton != null) {
	    					((ImageView) menuOverFlowButton).setImageResource(R.drawable.ic_mainmenu_icon_collage);
	    				} else {
	    					delaySettingMenuOverFlowButton(R.drawable.ic_mainmenu_icon_collage);
	    				}
	    				mCurrentMenuOverFlowButtonSrcId = R.drawable.ic_mainmenu_icon_collage;
	    			}
	    		}
	    	}
		}
	}
	
	@SuppressLint("InflateParams") 
	public void onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.action_invite_friends:
			// invite facebook
			AsusTracker.sendEvents(mContext, "Menu Button", "Action Select", "Menu: Invite friends", null);
			// Built here for builds where the constructor skipped it.
			if (facebook == null) {
				facebook = new Facebook(mContext,
						"YOUR_FACEBOOK_APP_ID");
			}
			facebook.appInvites(
					"https://fb.me/YOUR_APP_LINK_ID",
					null, mCallbackManager,
					fbCallBack, mContext);
			// Mode 0 equals MODE_PRIVATE. apply writes asynchronously, and the next
			// onPrepareOptionsMenu and focus gain pick up the cleared flag.
			mContext.getSharedPreferences("SHARE_PREF", 0)
					.edit()
					.putBoolean("SHARE_PREF_MENU_NEW_INVITE_FRIENDS",
							false).apply();
			break;
		case R.id.action_zenui_family:
			AsusTracker.sendEvents(mContext, "Menu Button", "Action Select", "Menu: Label_ZenFamily", null);
			launchZenUiFamily(mContext);
			mContext.getSharedPreferences("SHARE_PREF", 0)
					.edit()
					.putBoolean("SHARE_PREF_MENU_NEW_ZENUI_FAMILY",
							false).apply();
			break;
		case R.id.action_encourage_us:
			// Unlike invite and family, selecting this item does not clear its flag here.
			AsusTracker.sendEvents(mContext, "Menu Button", "Action Select", "Menu: Encourage Us", null);
			EncourageUsDialog encourageDialog = new EncourageUsDialog(mContext);
			encourageDialog.show();
			break;
		case R.id.action_feedback_and_help:
			AsusTracker.sendEvents(mContext, "Menu Button", "Action Select", "Menu: Feedback and Help", null);
			// Topic, forum and color are read from resources each time the SDK asks for them; init
			// receives this config before the launch call.
			NewConfigInterface config = new NewConfigInterface() {
				@Override
				public int getTopicID() {
					return mContext.getResources().getInteger(R.integer.uv_topic_id);
				}

				@Override
				public int getForumID() {
					return mContext.getResources().getInteger(R.integer.uv_forum_id);
				}

				@Override
				public int getPrimaryColor() {
					return mContext.getResources().getColor(R.color.action_bar_color_uservoice);
				}
			};
			UserVoice.init(config, mContext);
			UserVoice.launchUserVoice(mContext, 0);
			break;
		case R.id.action_about:
			AsusTracker.sendEvents(mContext, "Menu Button", "Action Select", "Menu: About", null);
			Intent intent = new Intent();
			// The class is resolved against the application context, while the activity itself
			// starts the intent.
			intent.setClass(mContext.getApplicationContext(), AboutActivity.class);
			mContext.startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Static, so it needs no MenuHelper instance. A null context is ignored, and analytics is
	 * enabled before the launch.
	 */
	public static void launchZenUiFamily(Context mContext) {
		if(mContext!=null){
			ZenUiFamily.setGAEnable(true);
			ZenUiFamily.launchZenUiFamily(mContext);
		}
	}
}
