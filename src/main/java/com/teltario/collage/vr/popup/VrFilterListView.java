/*
 * Popup holding a horizontal row with one VrFilterListItem built for a frame element and a click
 * listener. getInstance builds a single static instance, which lives until dismissPopWindow
 * dismisses and clears it. init sizes the window: it derives a width in dp from the item dimension
 * and converts it to pixels. adjustMenuWidth then stretches or shrinks that width by whole items
 * to suit the screen, and the item is configured with the pixel sizes.
 */
package com.teltario.collage.vr.popup;

import android.content.Context;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.teltario.collage.R;
import com.teltario.collage.vr.VrActivity;
import com.teltario.collage.vr.element.FrameElement;

public class VrFilterListView extends PopupWindow {
	private int mPopMenuItemHeight;
	private int mPopMenuWidth;
	private int mPopMenuHeight;
	private int POP_MENU_ITEM_COUNT = 5;
	private int POP_MENU_ITEM_DIVIDER_WIDTH = 1;
	private int POP_MENU_TEXT_SIZE = 13;
	private float POP_MENU_TEXT_SIZE_ERROR_FIX = 0.3f;

	private static VrFilterListView mInstance;

	public VrFilterListView(Context context, FrameElement e, VrActivity.FilterOnItemClickListener l) {
		super(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		init(context, e, l);
	}

	/**
	 * The context, element and listener are used only when no instance exists; otherwise the
	 * existing popup is returned as it is.
	 */
	public static VrFilterListView getInstance(Context context, FrameElement e, VrActivity.FilterOnItemClickListener l){
		if (mInstance == null) {
			synchronized (VrFilterListView.class) {
				if (mInstance == null) {
					mInstance = new VrFilterListView(context, e, l);
				}
			}
		}
		return mInstance;
	}

	public static boolean isPopWindowShowing(){
		if(mInstance == null){
			return false;
		}
		return mInstance.isShowing();
	}

	/**
	 * Returns true only when there was a popup to close; after that, getInstance builds a new one.
	 */
	public static boolean dismissPopWindow(){
		if(mInstance != null){
			synchronized (VrFilterListView.class) {
				if(mInstance != null){
					mInstance.dismiss();
					mInstance = null;
					return true;
				}
			}
		}
		return false;
	}

	private void init(Context context, FrameElement e, VrActivity.FilterOnItemClickListener l) {
		// Dividing the pixel dimension by density gives dp; for example, 96 px at density 2 is 48
		// dp.
		mPopMenuItemHeight = (int) (context.getResources().getDimension(
				R.dimen.vr_popup_item_width)
				/ context.getResources().getDisplayMetrics().density);
		mPopMenuHeight = (mPopMenuItemHeight + 4 + 6) * 2;
		// Five items plus a 0.3-item margin, four 1-dp dividers and 5 dp on each side: for 48-dp
		// items that is 254 + 4 + 10 = 268 dp.
		mPopMenuWidth = (int)(mPopMenuItemHeight * (POP_MENU_ITEM_COUNT + 0.3f)) + 5 + (POP_MENU_ITEM_DIVIDER_WIDTH * (POP_MENU_ITEM_COUNT-1)) + 5;

		int real_item_height = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, mPopMenuItemHeight, context
						.getResources().getDisplayMetrics());
		int real_item_divider_width = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, POP_MENU_ITEM_DIVIDER_WIDTH,
				context.getResources().getDisplayMetrics());
		int real_popup_window_width = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, mPopMenuWidth,
				context.getResources().getDisplayMetrics());
		real_popup_window_width = adjustMenuWidth(context,
				real_popup_window_width, real_item_height,
				real_item_divider_width);
		int real_text_size = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, POP_MENU_TEXT_SIZE,
				context.getResources().getDisplayMetrics());
		this.setWidth(real_popup_window_width);
		this.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.vr_popup_window_bg));

		// Layer layout
		LinearLayout ly = new LinearLayout(context);
		ly.setOrientation(LinearLayout.HORIZONTAL);

		// Create popup menu view
		VrFilterListItem pv = new VrFilterListItem(context, e, l);
		pv.setConfigure(real_item_height, real_item_divider_width, real_text_size);

		// Add view
		ly.addView(pv);

		// Set content view
		this.setContentView(ly);
	}

	/**
	 * Adds one item plus divider at a time while the next step still ends below the screen width,
	 * or removes items while the menu is wider, and counts the items as it goes. For example, 536
	 * px on a 1080-px screen with 96-px items and 2-px dividers grows by 98 five times to 1026 px,
	 * because a sixth step would reach 1124.
	 */
	private int adjustMenuWidth(Context context, int ori_menu_width,
			int item_height, int item_divider_width) {
		int screen_width = context.getResources().getDisplayMetrics().widthPixels;
		int item_width = item_height + item_divider_width;
		int ret_menu_width = ori_menu_width;

		if (ori_menu_width <= screen_width) {
			while (ret_menu_width < screen_width && (ret_menu_width + item_height + item_divider_width) < screen_width) {
				ret_menu_width += item_width;
				POP_MENU_ITEM_COUNT++;
			}
		} else {
			while (ret_menu_width > screen_width) {
				ret_menu_width -= item_width;
				POP_MENU_ITEM_COUNT--;
			}
		}
		return ret_menu_width;
	}
}
