package com.teltario.collage.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import com.teltario.collage.data.FaceDetectedBitmapDrawable;
import com.teltario.collage.floatingview.FloatingColorTemplatesContainerLayout;
import com.teltario.collage.floatingview.FloatingTextView;
import com.teltario.collage.floatingview.FloatingView;
import com.teltario.collage.floatingview.FloatingViewUtils;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.popmenu.filter.PopMenuFilter;
import com.teltario.collage.stickerpicker.StickerTabContainerLayout;
import com.teltario.collage.ui.CollageImageView;
import com.teltario.collage.ui.TemplatesContainerLayout;
import com.teltario.collage.util.FloatingViewBuilder;
import com.teltario.collage.util.FloatingViewRootLayoutContainer;
import com.teltario.collage.util.WeakReferenceHandler;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.purchase.PurchaseManager;
import java.util.ArrayList;

/**
 * Base activity for the collage editor. It holds the photo cells, the floating text and sticker
 * views, and the color, pattern and sticker-tab pickers that drive them.
 */
public abstract class AbstractCollageActivity extends AppCompatActivity implements
		View.OnClickListener, MenuHelper.UpdateListener, StickerTabContainerLayout.OnClickStickerTabListener,
		TemplatesContainerLayout.OnClickTemplateListener, FloatingViewBuilder,
		FloatingViewRootLayoutContainer, WeakReferenceHandler.MessageHandler, ContentVendor.OnVendorCallback,
		PurchaseManager.OnIabRestore {

	protected StickerTabContainerLayout mStickerTabContainerLayout;

	protected CollageImageView[] mImageViews = null;

	protected FloatingView[] mFloatingViews = null;

	public  boolean mPlacePhoto = false;

	protected ArrayList<ContentDataItem> mAllCDNStickerList = null;

	/**
	 * Packed ARGB ints, passed unchanged to setTextColor, setShadowColor and setBackgroundColor.
	 * The background picker indexes into this array with an offset (see setTextBackgroundColor),
	 * so inserting or reordering entries shifts which color each picker cell applies.
	 */
	public static int[] mColorArray = { -1, -16777216, -7829368,
			-9615854, -6651541, -1626556, -36352, -16736731,
			-15953771, -14786336, -8251184, -4632962, -301677,
			-4352, -9513122, -12982332, -16405033, -4765771,
			-2058298, -141608, -131680, -3868072, -5113135,
			-9963020, -1716737, -3829582, -593190 };

	/**
	 * A copy of mColorArray filled by initTextColorList. setTextColor reads from this list, so it
	 * is empty until that method runs.
	 */
	public ArrayList<Integer> mTextColorArray = new ArrayList<Integer>();

	public HorizontalScrollView mTextColorHorizontalScrollView;

	protected HorizontalScrollView mTextBackgroundColorHorizontalScrollView;

	protected HorizontalScrollView mTextShadowColorHorizontalScrollView;

	public FloatingColorTemplatesContainerLayout mTextColorsContainerLayout;

	protected FloatingColorTemplatesContainerLayout mTextBackgroundColorsContainerLayout;

	protected FloatingColorTemplatesContainerLayout mTextShadowColorsContainerLayout;

	private int mTotalTextColorsTemplateCount;

	private int mTotalTextBackgroundColorsTemplateCount;

	private int mTotalShadowColorsTemplateCount;

	private int mCurrentFloatingTextSelectColorIndex = 0;

	private int mCurrentFloatingTextBackgroundSelectColorIndex = 0;

	private int mCurrentFloatingTextShadowSelectColorIndex = 1;

    private int mCurrentSelectStickerTabIndex = 1;

    private int mCurrentStickerTabCount;

	/**
	 * Loads a new image into a cell or a free photo while keeping its filter and horizontal flip.
	 * The new drawable comes from the file unfiltered and unflipped, so both are reapplied to it.
	 */
	public void replacePhotoAndApplyFilter(int imageViewIndex, String path) {
		// Captured before replacePhoto swaps the drawable; only its flip flag is used below.
		CollageFloatingViewInfo fv = getFloatingViewInfoById(getCurrentSelectedFloatingViewId(getFloatingViewInfoList()));

		if (isFreePhoto(imageViewIndex)) {
			// Converts the image index to an index into mFloatingViews; -1 means no floating view
			// holds that image, and nothing is done.
			imageViewIndex = getFloatingViewIndexByImageId(imageViewIndex);

			if (imageViewIndex != -1) {
				FaceDetectedBitmapDrawable drawable = (FaceDetectedBitmapDrawable) mFloatingViews[imageViewIndex].getImageView()
						.getDrawable();
				// Read from the old drawable before replacement, so the new drawable can inherit
				// it.
				PopMenuFilter.FILTERTYPE filterType = null;

				if (drawable != null) {
					filterType = drawable.getRecentFilteType();

				}

				if (replacePhoto(imageViewIndex, path, true) && filterType != null) {
					((FaceDetectedBitmapDrawable) mFloatingViews[imageViewIndex].getImageView().getDrawable())
							.setRecentFilteType(filterType);
					mFloatingViews[imageViewIndex].getImageView().appliFilterInDrawable(false);
				}

	            if (fv != null && fv.getIsFlip()) {
	                Matrix matrix = new Matrix();
	                // Mirrors horizontally; 180 is then stored as the flip degree for the new
	                // drawable.
	                matrix.preScale(-1, 1);

	                Bitmap bmp = (((FaceDetectedBitmapDrawable) mFloatingViews[imageViewIndex].getImageView().getDrawable()).getBitmap());
	                mFloatingViews[imageViewIndex].getImageView().setImageBitmapWithOldFaceInfoNoSizeChange(
	                        Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true),
	                        ((FaceDetectedBitmapDrawable) mFloatingViews[imageViewIndex].getImageView().getDrawable())
	                );

					mFloatingViews[imageViewIndex].getImageView().getImagePath();
					putImageFlipDegree(mFloatingViews[imageViewIndex].getImageView().getDrawable(), 180);
				}

				// force write photo info
				FloatingViewUtils.savePhotoInfo(mFloatingViews[imageViewIndex], getFloatingViewInfoList(), getFloatingViewInfoListIndexById(mFloatingViews[imageViewIndex].getId()));
			}
		} else {

			FaceDetectedBitmapDrawable drawable = mImageViews[imageViewIndex].getDrawable();
			PopMenuFilter.FILTERTYPE filterType = null;

			if (drawable != null) {
				filterType = drawable.getRecentFilteType();

			}

			// The filter type is stored even when mPlacePhoto skips applying it now.
			if (replacePhoto(imageViewIndex, path, false) && filterType != null) {
				mImageViews[imageViewIndex].getDrawable().setRecentFilteType(filterType);
				if (!mPlacePhoto)
					mImageViews[imageViewIndex].appliFilterInDrawable(false);
			}

			if (mImageViews[imageViewIndex] != null && mImageViews[imageViewIndex].getFlipFlag()) {
				Bitmap mBitmap = mImageViews[imageViewIndex].getDrawable().getBitmap();
				Matrix matrix = new Matrix();
				matrix.preScale(-1, 1);

				mImageViews[imageViewIndex].setImageBitmapWithOldFaceInfoNoSizeChange(Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true),
																   mImageViews[imageViewIndex].getDrawable(), false);
				String imageId = (String) mImageViews[imageViewIndex].getDrawable().getImageId();
				putImageFlipDegree(mImageViews[imageViewIndex].getDrawable(), 180);
			}
		}
	}

	public int getCurrentTextColorIndex() {
		return mCurrentFloatingTextSelectColorIndex;
	}

	/**
	 * The color setters refresh the picker highlight only when that picker has been built; before
	 * that, only the index is stored.
	 */
	public void setCurrentTextColorIndex(int index) {
		mCurrentFloatingTextSelectColorIndex = index;
		if (mTextColorsContainerLayout != null)
			mTextColorsContainerLayout.updateImages();
	}

	public int getCurrentTextBackgroundColorIndex() {
		return mCurrentFloatingTextBackgroundSelectColorIndex;
	}

	public void setCurrentTextBackgroundColorIndex(int index) {
		mCurrentFloatingTextBackgroundSelectColorIndex = index;
		if (mTextBackgroundColorsContainerLayout != null)
			mTextBackgroundColorsContainerLayout.updateImages();
	}

	public int getCurrentTextShadowColorIndex() {
		return mCurrentFloatingTextShadowSelectColorIndex;
	}

	public void setCurrentTextShadowColorIndex(int index) {
		mCurrentFloatingTextShadowSelectColorIndex = index;
		if (mTextShadowColorsContainerLayout != null)
			mTextShadowColorsContainerLayout.updateImages();
	}

	/**
	 * State 3 is text color, 4 is text background and 5 is text shadow; any other state returns
	 * null. An existing layout is reused unless needToNew reports a changed count or state.
	 */
	public FloatingColorTemplatesContainerLayout getTextStyleTemplatesContainerLayout(
			final int state) {
		FloatingColorTemplatesContainerLayout templatesContainerLayout = null;
		switch (state) {
		case 3: // text color
			mTotalTextColorsTemplateCount = mColorArray.length;
			if (mTextColorsContainerLayout != null
					&& !mTextColorsContainerLayout.needToNew(
					mTotalTextColorsTemplateCount, state)) {
				mTextColorsContainerLayout.updateImages();
				templatesContainerLayout = mTextColorsContainerLayout;
			} else {
				templatesContainerLayout = new FloatingColorTemplatesContainerLayout(
						this, mTotalTextColorsTemplateCount, state,0,this);
			}
			break;

		case 4: // text background
            // Background cells are one transparent cell, the colors and the patterns. With 27
            // colors and P patterns that is 28 + P cells.
            mTotalTextBackgroundColorsTemplateCount = mColorArray.length + 1 + mPatternArray.length;
			if (mTextBackgroundColorsContainerLayout != null
					&& !mTextBackgroundColorsContainerLayout.needToNew(
                    mTotalTextBackgroundColorsTemplateCount, state)) {
				mTextBackgroundColorsContainerLayout.updateImages();
				templatesContainerLayout = mTextBackgroundColorsContainerLayout;
			} else {
				templatesContainerLayout = new FloatingColorTemplatesContainerLayout(
						this, mTotalTextBackgroundColorsTemplateCount, state,1,this);
			}
			break;
		case 5: // text shadow

			mTotalShadowColorsTemplateCount = mColorArray.length;
			if (mTextShadowColorsContainerLayout != null
					&& !mTextShadowColorsContainerLayout.needToNew(
					mTotalShadowColorsTemplateCount, state)) {
				mTextShadowColorsContainerLayout.updateImages();
				templatesContainerLayout = mTextShadowColorsContainerLayout;
			} else {
				templatesContainerLayout = new FloatingColorTemplatesContainerLayout(
						this, mTotalShadowColorsTemplateCount, state,0,this);
			}
			break;
		}
		return templatesContainerLayout;
	}

	public HorizontalScrollView getTextStyleHorizontalScrollView(final int state) {
		HorizontalScrollView horizontalScrollView = null;
		switch (state) {
		case 3:
			horizontalScrollView = mTextColorHorizontalScrollView;
			break;

		case 4:
			horizontalScrollView = mTextBackgroundColorHorizontalScrollView;
			break;

		case 5:
			horizontalScrollView = mTextShadowColorHorizontalScrollView;
			break;

		}
		return horizontalScrollView;
	}

    // Apply In Floating View - Color
    private void setTextColor(FloatingView fv, int colorIndex) {
        if (fv != null && fv.getType() == 55) {
            AsusTracker.sendEvents(getApplicationContext(), "Function Select",
                    "Action Select", "Function Select: Text Color", null);
            FloatingTextView tv = fv.getTextView();
            if (tv != null) {
                int color = mTextColorArray.get(colorIndex);
                tv.setTextColor(color);
                getColorBtn().setBackgroundColor(color);
                FloatingViewUtils.saveTextInfo(fv,getFloatingViewInfoList(),getFloatingViewInfoListIndexById(fv.getId()));
            }
        }
    }

    // Apply In Floating View - Background
    public void setTextBackgroundColor(FloatingView fv, int colorIndex, float backgroundDefaultScale) {
        if (fv != null && fv.getType() == 55) {

            RelativeLayout rl = fv.getBackgroundView();
            // the background view has no valid height yet, so measure the floating view
            fv.measure(0, 0);
            // A measure spec of 0 is UNSPECIFIED, so h is the view's natural height, not one
            // limited by its parent.
            int h = fv.getMeasuredHeight();

            if (rl != null) {
                if (colorIndex == 0) {// transparent
                    rl.setBackgroundColor(0);
                } else if (colorIndex >= 3 && colorIndex <= 39) {
                    Bitmap image = BitmapFactory.decodeResource(getResources(), mPatternArray[colorIndex - 3]);
                    Bitmap imageNew;

                    int bitmapWidth = (int) (image.getWidth() * backgroundDefaultScale);
                    int bitmapHeight = (int) (image.getHeight() * backgroundDefaultScale);

                    // keep the pattern no taller than the text view
                    if (bitmapHeight > h) {
                        // Scales the width by the same ratio, so the aspect ratio holds. For
                        // example, 300x150 with h = 120 becomes round(120 / 150 * 300) = 240 by
                        // 120.
                        imageNew = Bitmap.createScaledBitmap(image, Math.round((float) h / bitmapHeight * bitmapWidth), h, false);
                    } else {
                        imageNew = Bitmap.createScaledBitmap(image, bitmapWidth, bitmapHeight, false);
                    }

                    BitmapDrawable bd = new BitmapDrawable(getResources(), imageNew);
                    // The pattern is tiled both ways to fill the background view.
                    bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    rl.setBackground(bd);
                } else if (colorIndex <= 2) {
                    rl.setBackgroundColor(mColorArray[colorIndex - 1]);
                } else if (colorIndex >= 40) {
                    rl.setBackgroundColor(mColorArray[colorIndex - 38]);
                }

            }

            // Every branch above installs a new background drawable, which drops the earlier
            // alpha. It is applied again from the saved background alpha.
            rl.getBackground().setAlpha((int) fv.getAlphas()[1]);
            setCurrentTextBackgroundColorIndex(colorIndex);
            fv.setTextBackgroundColorIndex(colorIndex);
            updateControlBtns(fv);
        }
    }

	/**
	 * alphas[0] goes to View.setAlpha, which takes 0 to 1. alphas[1] goes to Drawable.setAlpha,
	 * which takes 0 to 255. The stored alphas are set on the view even when it has no text or
	 * background view.
	 */
	public void setFloatingViewAlpha(FloatingView fv, float[] alphas) {
		if (fv != null && alphas != null) {
			fv.setAlphas(alphas);
			FloatingTextView tv = fv.getTextView();
			if (tv != null) {
				tv.setAlpha(alphas[0]);
			}

			RelativeLayout rl = fv.getBackgroundView();
			if (rl != null) {
				Drawable d = rl.getBackground();
				if (d != null) {
					d.setAlpha((int) alphas[1]);
				}

			}
		}

		// Reflections of this view get the same alphas, recursively through their own reflections.
		// Reflections whose view is not found are skipped.
		CollageFloatingViewInfo info = fv != null ? getFloatingViewInfoById(fv.getId()) : null;
		if (info != null) {
			CollageFloatingViewInfo[] s = info.getReflections();
			if (s != null) {
				int l = s.length;
				for (int i = 0; i < l; i++) {
					CollageFloatingViewInfo ss = s[i];
					FloatingView fv2 = (FloatingView) findViewById(ss.getId());
					if (fv2 != null) {
						setFloatingViewAlpha(fv2, alphas);
					}
				}
			}
		}
	}

	private void setTextShadowColor(FloatingView fv, int colorIndex) {
		if (fv != null && fv.getType() == 55) {
			FloatingTextView tv = fv.getTextView();
			if (tv != null) {
				// Shadow indexes mColorArray directly, with no offset, unlike the background
				// picker.
				int color = mColorArray[colorIndex];
				tv.setShadowColor(color);
                FloatingViewUtils.saveTextInfo(fv,getFloatingViewInfoList(),getFloatingViewInfoListIndexById(fv.getId()));
			}
		}
	}

	public void setNobackgroundButtonState(boolean selected) {
		View v = findViewById(R.id.no_background_button);
		v.setSelected(selected);
	}

	/**
	 * switchTextOrientation toggles rather than sets, so it is called only when the current
	 * orientation differs from the requested one.
	 */
	private void checkOrientationNeedToChange(
            int inputTextOrientationType) {
		FloatingView fv = getCurrentSelectedFloatingView();
		if (fv != null && fv.getType() == 55) {
			FloatingTextView tv = fv.getTextView();
            if (tv != null && tv.getOrientationType() != inputTextOrientationType) {
                switchTextOrientation();
            }
        }
    }

    @SuppressLint("RtlHardcoded")
    private void setTextAlign(int alignIndex) {
        FloatingView fv = getCurrentSelectedFloatingView();
        if (fv != null && fv.getType() == 55) {
            final FloatingTextView tv = fv.getTextView();

            // Kept so the text can be set again after the gravity change.
            final String tempString = tv.getText().toString();
            // vertical text is switched back to horizontal before aligning
            if (tv.getOrientationType() == 2) {
                switchTextOrientation();
            }

            if (tv != null) {
                switch (alignIndex) {
                    case 1://leftAlign
                        tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        setAlignBtnState(true, false, false, false);
                        break;
                    case 2://centerAlign
                        tv.setGravity(Gravity.CENTER);
                        setAlignBtnState(false, true, false, false);
                        break;
                    case 3://rightAlign
                        tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                        setAlignBtnState(false, false, true, false);
                        break;
                    default:
                        break;
                }

                tv.setText(tempString);
                // update control btns for text size
                FloatingView.removeControlBtns(getFloatingViewRootLayout());
                fv.addControlBtns(this, getFloatingViewRootLayout());
                FloatingViewUtils.saveTextInfo(fv, getFloatingViewInfoList(), getFloatingViewInfoListIndexById(fv.getId()));
            }
        }
    }

	/**
	 * All four buttons are set on every call, so only the ones passed true stay selected.
	 */
	public void setAlignBtnState(boolean leftAlignbuttonState,
			boolean centerAlignbuttonState, boolean rightAlignbuttonState, boolean verticalButtonState) {
        View v;
        v = findViewById(R.id.leftAlign);
		v.setSelected(leftAlignbuttonState);

		v = findViewById(R.id.centerAlign);
		v.setSelected(centerAlignbuttonState);

		v = findViewById(R.id.rightAlign);
		v.setSelected(rightAlignbuttonState);

        v = findViewById(R.id.verticalButton);
        v.setSelected(verticalButtonState);
    }

	// Change the layout when shadow state is changed
	// in Pop menu is used
	public void updateCloseShdowButtonState() {
		View closeShadowButton = (View) findViewById(R.id.no_shadow_button);
		View disableShadowButton = (View) findViewById(R.id.no_shadow_button_layout);
		if (closeShadowButton != null) {
			float scale = 1;
			// Selected shows the button at 70% of the base size. For example, 100 px becomes 70
			// px.
			int width = getResources().getDimensionPixelSize(2131361971);
			int hight = getResources().getDimensionPixelSize(2131361968);
			if (!closeShadowButton.isSelected()) {
				scale = 1;
				disableShadowButton
						.setBackgroundResource(2131689793);
			} else {
				scale = 0.7f;
				disableShadowButton.setBackgroundResource(2130838849);
			}

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					(int) (scale * width), (int) (scale * hight));
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			closeShadowButton.setLayoutParams(params);
		}
	}

    // Toggles the selected text between horizontal (1) and vertical (2) orientation
    private void switchTextOrientation() {
        final FloatingView fv = getCurrentSelectedFloatingView();
        if (fv != null && fv.getType() == 55) {
            final FloatingTextView tv = fv.getTextView();

            final String tempString = tv.getText().toString();
            // Only the horizontal-to-vertical switch asks for confirmation, and only when the text
            // contains such characters.
            final boolean isEmoji = isHaveEmoji(tempString);

            if (tv != null) {
                final CollageFloatingViewInfo info = getCurrentSelectedFloatingViewInfo();
                if (info != null) {
                    // The info leaves the list before the view is rebuilt from it. Because of
                    // this, both dialog buttons must call updateTextView, including cancel, which
                    // rebuilds with the orientation unchanged.
                    getFloatingViewInfoList().remove(info);

                    if (info.getTextOrientationType() == 1) {
                        if (isEmoji) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this , 5);

                            alertDialogBuilder.setCancelable(false);
                            alertDialogBuilder.setPositiveButton(2131230972, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    info.setTextOrientationType(2);
                                    setAlignBtnState(false, false, false, true);
                                    updateTextView(fv, info, tempString);
                                }
                            });
                            alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    updateTextView(fv, info, tempString);
                                }
                            });
                            alertDialogBuilder.setMessage(2131230971);
                            alertDialogBuilder.show();
                        } else {
                            info.setTextOrientationType(2);
                            setAlignBtnState(false, false, false, true);
                            updateTextView(fv, info, tempString);
                        }
                    } else {
                        info.setTextOrientationType(1);
                        setAlignBtnState(false, true, false, false);
                        updateTextView(fv, info, tempString);
                    }
                    // update control btns for text size
                    FloatingView.removeControlBtns(getFloatingViewRootLayout());
                    fv.addControlBtns(AbstractCollageActivity.this, getFloatingViewRootLayout());
                }
            }
        }
    }

    /**
     * Any surrogate half counts, so every character outside the Basic Multilingual Plane matches,
     * not only emoji. OTHER_SYMBOL covers symbols inside it. An empty string gives false.
     */
    private boolean isHaveEmoji(String tempString) {
        boolean haveEmoji = false;
        char[] c = tempString.toCharArray();
        for (int i = 0; i < c.length; i++) {
            int type = Character.getType(c[i]);
            if (type == Character.OTHER_SYMBOL || type == Character.SURROGATE) {
                Log.d("AbstractCollageActivity", "Type : " + type);
                haveEmoji = true;
                break;
            }

        }
        return haveEmoji;
    }

    private void updateTextView(FloatingView fv, CollageFloatingViewInfo info, String tempString) {
        FrameLayout rootLayout = getFloatingViewRootLayout();

        if (rootLayout != null) {
            if (rootLayout.indexOfChild(fv) != -1) {
                // Images are recycled before the old view leaves the layout, so the rebuilt view
                // does not share them.
                FloatingView.recycleImagesFromView(fv);
                rootLayout.removeView(fv);
            }

            fv = newTextByInfo(info);
            if (rootLayout.indexOfChild(fv) == -1) {
                rootLayout.addView(fv);
            }
            // must set the text after added view has been created
            // because the fv.getTextView() will be null if not added
            fv.getTextView().setText(tempString);
            // The rebuilt view takes over the selection from the removed one.
            getFloatingViewUtils().setFloatingViewSelect(fv.getId(), true);
        }
    }

    public int[] getColorArray() {
        return mColorArray;
    }

    /**
     * Cleared first, so repeated calls do not duplicate entries. A null list is left alone.
     */
    public void initTextColorList() {
        if (mTextColorArray != null) {
            mTextColorArray.clear();
            for (int d : mColorArray) {
                mTextColorArray.add(d);
            }
        }
    }

	public int getCurrentSelectStickerTabIndex() {
        return mCurrentSelectStickerTabIndex;
    }

    public void setCurrentSelectStickerTabIndex(int index) {
        mCurrentSelectStickerTabIndex = index;
        if (mStickerTabContainerLayout != null)
            mStickerTabContainerLayout.updateImages();
    }

    /**
     * The cached layout is checked against the last counted tab total. The count is refreshed only
     * when a new layout is built.
     */
    public StickerTabContainerLayout getStickerTabContainerLayout() {
		StickerTabContainerLayout stickerTabContainerLayout = null;
		if (mStickerTabContainerLayout != null
				&& !mStickerTabContainerLayout.needToNew(mCurrentStickerTabCount)) {
			mStickerTabContainerLayout.updateImages();
			stickerTabContainerLayout = mStickerTabContainerLayout;
		} else {
			updateStickerTabCount();
			stickerTabContainerLayout = new StickerTabContainerLayout(this, mCurrentStickerTabCount, getDownloadStickerList(mAllCDNStickerList), this, null);
		}
		return stickerTabContainerLayout;
	}

}
