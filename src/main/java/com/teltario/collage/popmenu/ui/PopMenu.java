/*
 * Shows a single floating action menu for a selected collage photo, either a grid photo or a free
 * one. getInstance builds one shared instance on demand. Its init sizes the window from dp
 * constants, fits the item count to the screen width, and fills a horizontal row with an effects
 * item followed by a PopMenuView. checkXAndShow then places the window below or above the photo's
 * container inside the collage area. Dismissing the window clears the shared instance, so the next
 * getInstance call builds a fresh menu for the new photo.
 */
package com.teltario.collage.popmenu.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.teltario.collage.R;
import com.teltario.collage.ui.CollageImageView;
import com.teltario.collage.ui.FloatingImageView;

public class PopMenu extends PopupWindow {
    /**
     * Shared by all callers. getInstance sets it, and DismissListener resets it to null when the
     * window closes.
     */
    private static PopMenu mInstance;

    /**
     * Static and public, so all instances and other classes share it. adjustMenuWidth raises or
     * lowers it during each init, by one for every step the width moves.
     */
    public static int POP_MENU_ITEM_COUNT = 5;
    private int POP_MENU_ITEM_HEIGHT = 60;
    private int POP_MENU_ITEM_DIVIDER_WIDTH = 1;
    /**
     * In dp: one item plus 4 and 6 dp of padding, which is 70 dp with the defaults. init adds the
     * label height on top of this.
     */
    private int POP_MENU_HEIGHT = POP_MENU_ITEM_HEIGHT
            + 4 + 6;
    private int POP_MENU_UNDER_SHADOW_HEIGHT = 3;
    /**
     * In dp, computed from the item count at the moment the instance is created. With 5 items,
     * (int)(5.3 * 60) = 318, and adding 5 + 4 + 5 gives 332 dp.
     */
    private int POP_MENU_WIDTH = (int)((POP_MENU_ITEM_COUNT + 0.3f) * POP_MENU_ITEM_HEIGHT)
            + 5
            + POP_MENU_ITEM_DIVIDER_WIDTH * (POP_MENU_ITEM_COUNT - 1)
            + 5;
    private int POP_MENU_TEXT_SIZE = 13;
    /**
     * A label's line is taller than its text size; this share of the size is added for it.
     */
    public static final float POP_MENU_TEXT_SIZE_ERROR_FIX = 0.3f;

    public PopMenu(Context context, CollageImageView selectedImageView) {
        init(context, selectedImageView);
    }

    public PopMenu(Context context, CollageImageView selectedImageView, FloatingImageView floatingImageView) {
        init(context, selectedImageView, floatingImageView);
    }

    /**
     * When a menu already exists it is returned unchanged and the given photo is ignored. A new
     * menu is built only when none exists, and the null check is repeated inside the class lock so
     * two threads cannot both create one.
     */
    public static PopMenu getInstance(Context context, CollageImageView selectedImageView){
        if (mInstance == null) {
            synchronized (PopMenu.class){
                if (mInstance == null){
                    mInstance = new PopMenu(context, selectedImageView);
                }
            }
        }
        return mInstance;
    }

    /**
     * As getInstance(context, selectedImageView), for a grid photo or, when that is null, a free
     * photo.
     */
    public static PopMenu getInstance(Context context, CollageImageView selectedImageView, FloatingImageView floatingImageView) {
        if (mInstance == null) {
            synchronized (PopMenu.class) {
                if (mInstance == null) {
                    mInstance = new PopMenu(context, selectedImageView, floatingImageView);
                }
            }
        }
        return mInstance;
    }

    public static boolean isPopWindowShowing() {
        return mInstance != null && mInstance.isShowing();
    }

    /** There may exists multi PopMenu creating threads */
    public static boolean dismissPopWindow(){
        // Returns true only if a menu existed. dismiss fires DismissListener, which clears the
        // shared instance.
        if (mInstance != null) {
            synchronized (PopMenu.class) {
                if (mInstance != null){
                    mInstance.dismiss();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Configure PopMenu size && add PopMenuFxItem && PopMenuView into it
     */
    public void init(Context context, CollageImageView selectedImageView) {
        // This passes null for the free photo, so selectedImageView must not be null here.
        init(context, selectedImageView, null);
    }

    public void init(Context context, CollageImageView selectedImageView, FloatingImageView floatingImageView) {
        int popItemHeightPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, POP_MENU_ITEM_HEIGHT,
                context.getResources().getDisplayMetrics());
        int popItemDivideWidthPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, POP_MENU_ITEM_DIVIDER_WIDTH,
                context.getResources().getDisplayMetrics());

        // Configure size
        int popMenuHeightPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, POP_MENU_HEIGHT,
                context.getResources().getDisplayMetrics());
        int popMenuWidthPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, POP_MENU_WIDTH,
                context.getResources().getDisplayMetrics());
        // The step passed here is one item plus its divider. The width therefore grows
        // or shrinks in step with the item count.
        popMenuWidthPx = adjustMenuWidth(context, popMenuWidthPx, popItemHeightPx + popItemDivideWidthPx);
        int popMenuTextSize = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, POP_MENU_TEXT_SIZE,
                context.getResources().getDisplayMetrics());
        setWidth(popMenuWidthPx);
        // The window height covers the item row plus one label line, with the label size converted
        // from sp to pixels.
        setHeight(popMenuHeightPx + popMenuTextSize);

        setBackgroundDrawable(context.getResources().getDrawable(
                R.drawable.asus_collage_popup_window));

        LinearLayout mPopMenuWrap = new LinearLayout(context);
        mPopMenuWrap.setOrientation(LinearLayout.HORIZONTAL);
        // Add FxItem
        PopMenuFxItem fxItemBase = new PopMenuFxItem(context);
        // Uses the grid photo's image id when there is a grid photo, and the free photo's path
        // otherwise. At least one of the two photos must be non-null.
        fxItemBase.setConfigure(selectedImageView != null ? (String) selectedImageView.getDrawable().getImageId()
                : floatingImageView.getImagePath(), popItemHeightPx, popMenuTextSize);
        mPopMenuWrap.addView(fxItemBase);
        // Add PopMenuView
        PopMenuView mPopMenuView = new PopMenuView(context, selectedImageView, floatingImageView);
        mPopMenuView.setConfigure(popItemHeightPx, popItemDivideWidthPx, popMenuTextSize);
        mPopMenuWrap.addView(mPopMenuView);
        setContentView(mPopMenuWrap);

        setOnDismissListener(new DismissListener());
    }

    /**
     * Judgment position and set the PopWindow's position then show it
     */
    public void checkXAndShow(float x, View parent) {
        int contentTop, contentBottom;
        // Without a template layout, the collage top is the content view's top plus the tops of
        // the shadow layout and the background, and the bottom comes from the main collage layout.
        // With a template layout, both edges come from the template layout.
        if(((ViewGroup)parent.getRootView()).findViewById(
                R.id.template_layout) == null) {
            contentTop = ((ViewGroup) parent.getRootView()).findViewById(
                    android.R.id.content).getTop()
                    + ((ViewGroup)parent.getRootView()).findViewById(
                    R.id.grid_image_shadow_layout).getTop()
                    + ((ViewGroup)parent.getRootView()).findViewById(
                            R.id.grid_image_background).getTop();
            contentBottom = ((ViewGroup)parent.getRootView()).findViewById(
                    android.R.id.content).getTop()
                    + ((ViewGroup)parent.getRootView()).findViewById(
                    R.id.main_collage_layout).getBottom();
        } else {
            contentTop = ((ViewGroup)parent.getRootView()).findViewById(
                    android.R.id.content).getTop()
                    + ((ViewGroup)parent.getRootView()).findViewById(
                    R.id.template_layout).getTop();
            contentBottom = ((ViewGroup)parent.getRootView()).findViewById(
                    android.R.id.content).getTop()
                    + ((ViewGroup)parent.getRootView()).findViewById(
                    R.id.template_layout).getBottom();
        }

        // First choice is to put the menu's top edge at the bottom of the parent's container,
        // offset by the collage top.
        int mScreenY = contentTop + ((ViewGroup)parent.getParent()).getBottom();
        final int mPopMenuUnderShadowHeight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, POP_MENU_UNDER_SHADOW_HEIGHT,
                parent.getContext().getResources().getDisplayMetrics());
        // If the menu would run past the collage bottom, it moves above the container, overlapping
        // it by the shadow height. If that would place it above the content view's top, the menu's
        // bottom is aligned to the container's bottom instead, so it covers the photo.
        if (this.getHeight() + mScreenY > contentBottom){
            mScreenY = contentTop + ((ViewGroup)parent.getParent()).getTop()
                        - this.getHeight() + mPopMenuUnderShadowHeight;
            if(mScreenY < ((ViewGroup)parent.getRootView()).findViewById(
                    android.R.id.content).getTop()) {
                mScreenY = contentTop + ((ViewGroup)parent.getParent()).getBottom()
                        - this.getHeight() + mPopMenuUnderShadowHeight;
            }
        }
        // With TOP gravity the y value is measured from the top of the window, and
        // CENTER_HORIZONTAL centres the menu across the width.
        showAtLocation(parent, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, mScreenY);
    }

    /**
     * Clearing the instance here lets getInstance build a new menu for the next photo.
     */
    private class DismissListener implements OnDismissListener {
        @Override
        public void onDismiss() {
            mInstance = null;
        }
    }

    /**
     * Grows the width by one step while another step still stays below the screen width, or
     * shrinks it step by step until it fits, changing the item count to match. Example: a 1080 px
     * screen at density 2 gives a width of 664 px and a step of 120 + 2 = 122. The width becomes
     * 786, 908 and then 1030, and stops there because 1152 is not below 1080. The result is 1030
     * px with three more items.
     */
    private int adjustMenuWidth(Context context, int popMenuWidthPx, int popItemHeightPx){
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        if(popMenuWidthPx<=screenWidth){
            while(popMenuWidthPx<screenWidth&&(popMenuWidthPx+popItemHeightPx)<screenWidth){
                popMenuWidthPx+=popItemHeightPx;
                POP_MENU_ITEM_COUNT++;
            }
        } else {
            while(popMenuWidthPx>screenWidth){
                popMenuWidthPx-=popItemHeightPx;
                POP_MENU_ITEM_COUNT--;
            }
        }
        return popMenuWidthPx;
    }
}
