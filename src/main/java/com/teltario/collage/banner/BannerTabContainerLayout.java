/*
 * Builds a horizontal row of tab indicator images, one per banner, and highlights the one matching
 * the host activity's current banner index. The constructor inflates one child per banner, takes
 * its icon ImageView, and gives it a sequential id starting at BASE_ID. It registers itself as
 * that view's click listener and then calls updateImages to set the first selection. updateImages
 * reads mCurrentBannerIndex from the host only when the host is a StickerStoreMainActivity or a
 * CollageMainActivity. The highlight changes only when updateImages is called again.
 */
package com.teltario.collage.banner;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.teltario.collage.CollageMainActivity;
import com.teltario.collage.store.StickerStoreMainActivity;

public class BannerTabContainerLayout extends LinearLayout implements View.OnClickListener {

    /**
     * Tab i gets id BASE_ID + i, so a clicked view's tab index comes back by subtraction: id 1479
     * gives index 2.
     */
    private static final int BASE_ID = 1477;

    protected int mTotalBannerCount;
    protected ImageView[] mImageViews;
    protected Activity mActivity;
    protected OnClickBannerTabListener mOnClickBannerTabListener;

    public BannerTabContainerLayout(Activity activity, int totalBannerCount,
                                    OnClickBannerTabListener onClickBannerTabListener) {
        super(activity);
        mActivity = activity;
        mTotalBannerCount = totalBannerCount;
        mOnClickBannerTabListener = onClickBannerTabListener;

        setOrientation(LinearLayout.HORIZONTAL);
        // The array length equals totalBannerCount, so a count of zero builds an empty row.
        mImageViews = new ImageView[mTotalBannerCount];
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < mTotalBannerCount; i++) {
            // With attachToRoot true, each inflation appends to this layout, so getChildAt(i)
            // finds the row just added. This holds only if each inflation adds exactly one child
            // and the layout starts empty.
            inflater.inflate(2130968632, this, true);
            mImageViews[i] = (ImageView) getChildAt(i).findViewById(android.R.id.icon);
            mImageViews[i].setId(BASE_ID + i);
            mImageViews[i].setOnClickListener(this);
        }
        mActivity = activity;
        updateImages();
    }

    /**
     * At most one indicator ends up selected: with 3 tabs and index 1, only the second is
     * selected. An out-of-range index deselects all of them, and any other host activity leaves
     * the states unchanged.
     */
    public void updateImages() {
        if (mActivity instanceof StickerStoreMainActivity) {
            for (int i = 0; i < mTotalBannerCount; i++) {
                if (i == ((StickerStoreMainActivity) mActivity).mCurrentBannerIndex) {
                    mImageViews[i].setSelected(true);
                } else {
                    mImageViews[i].setSelected(false);
                }
            }
        }
        if (mActivity instanceof CollageMainActivity) {
            for (int i = 0; i < mTotalBannerCount; i++) {
                if (i == ((CollageMainActivity)mActivity).mCurrentBannerIndex) {
                    mImageViews[i].setSelected(true);
                } else {
                    mImageViews[i].setSelected(false);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Reverses the id assignment made in the constructor.
        int index = v.getId() - BASE_ID;
        if (mOnClickBannerTabListener != null) {

        }
    }

    public interface OnClickBannerTabListener {

    }
}
