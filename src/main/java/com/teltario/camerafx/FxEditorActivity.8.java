package com.teltario.camerafx;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.teltario.camerafx.engine.AsusFxEngine;
import com.teltario.camerafx.utils.FxUtility;
import com.teltario.camerafx.view.FxDrosteControlView;
import com.teltario.camerafx.view.FxImageView;
import com.teltario.camerafx.view.FxSeekBar;

public class FxEditorActivity extends Activity implements
  View.OnClickListener {
  private ImageView mAnimationPrimary;
  private ImageView mAnimationSencond;
  private ImageView mAnimationThird;
  private int mBackgroundHeight;
  private int mBackgroundWidth;
  private Button mCrop;
  private FxImageView mDisplayView;
  private Bitmap mDrosteAnimationBitmap;
  private ImageView mDrosteAnimationView;
  private Button mDrosteControlButton;
  private AsusFxEngine.DrostePlay mDrostePlayer;
  private LinearLayout mExtra_option;
  private LinearLayout mExtra_suboption_seekbar;
  private FxDrosteControlView mFxDrosteControlView;
  private FxSeekBar mFxSeekbar;
  private Button mMaskErase;
  private Button mMaskSpread;
  private LinearLayout mMenu_common;
  private LinearLayout mSUBOPTION_AdjustColor;
  private Object mAnimationObject;
  private boolean mResetCrop;
  private boolean isAnimationing;
  private float mDrosteZoom;
  private int mAnimationMargin;
  private int mSelectedEffectID;
  private int mState;
  private AsusFxEngine.DrosteListener mDrosteListener;

  private void showStrokeBar(int id, View rootView, View tv,
                             int id1, View sb, int id2) {
    forceCloseSteamSeletor();

    if (FxConstants.UI_SETTINGS[2]) {
      mSUBOPTION_AdjustColor.setVisibility(View.GONE);
      if (id == 5) {
        showExtraSuboptionWOCrop(rootView, id);
      } else {

        // Only one stroke-bar transition runs at a time. A second show or hide arriving while the
        // flag is set returns without doing anything. Here the flag is cleared only when the
        // seekbar scale-in ends, which starts after the scroll slide ends.
        synchronized (mAnimationObject) {
          if (isAnimationing) {
            Log.w("FxEditorActivity", "showStrokeBar isAnimationing: " + isAnimationing);
            return;
          }
          isAnimationing = true;
        }

        final View scroll = findViewById(R.id.optionscrollview);
        TranslateAnimation tranSub = null;
        TranslateAnimation tranSec = null;
        TranslateAnimation tranPri = null;
        TranslateAnimation tranThird = null;
        int shift = 0;
        ScaleAnimation scaleAnimation = null;

        // This is a bit test, not an equality check. Portrait (1) and undefined (0) both take this
        // branch; landscape (2) and square (3) skip it.
        if ((getResources().getConfiguration().orientation & Configuration.ORIENTATION_LANDSCAPE) == 0) {
          mAnimationPrimary.setX(0);
          mAnimationSencond.setX(0);
          mAnimationThird.setX(0);
          // Distance to slide the option row so the tapped view lands at mAnimationMargin. For
          // example, option left 0, view left 300 and margin 20 give shift 280, so the row ends at
          // x = -280.
          shift = mExtra_option.getLeft() + rootView.getLeft() - mAnimationMargin;
          tranSub = new TranslateAnimation(0, shift * -1, 0, 0);
          // The overlays were just set to x = 0, so these deltas act as screen x. Each overlay
          // starts over its real view and flies to the right screen edge.
          tranSec = new TranslateAnimation(mExtra_option.getLeft() + tv.getLeft(), getResources().getDisplayMetrics().widthPixels, 0, 0);
          tranPri = new TranslateAnimation(mExtra_option.getLeft() + mMenu_common.getLeft(), getResources().getDisplayMetrics().widthPixels, 0, 0);
          if (sb != null) {
            tranThird = new TranslateAnimation(mExtra_option.getLeft() + sb.getLeft(), getResources().getDisplayMetrics().widthPixels, 0, 0);
          }
          scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF,
            0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }

        final int finalshift = shift;
        // No fill-after is needed here. The end listener commits the offset with setX, so the row
        // stays shifted once the animation is cleared.
        tranSub.setFillEnabled(true);
        tranSub.setDuration(FxConstants.ANIMATION_TIME);

        // Fill-after holds each overlay off screen until its end listener hides it and moves its
        // real position there.
        tranPri.setFillAfter(true);
        tranPri.setDuration(FxConstants.ANIMATION_TIME);

        tranSec.setFillAfter(true);
        tranSec.setDuration(FxConstants.ANIMATION_TIME);

        if (tranThird != null) {
          tranThird.setFillAfter(true);
          tranThird.setDuration(FxConstants.ANIMATION_TIME);
        }
        /*scale*/
        scaleAnimation.setDuration(FxConstants.ANIMATION_TIME_SCALE);
        // The show sequence ends here, so this listener is what releases the busy flag.
        scaleAnimation.setAnimationListener(new AnimationListener() {
          public void onAnimationStart(Animation animation) {
          }

          public void onAnimationEnd(Animation animation) {
            synchronized (mAnimationObject) {
              isAnimationing = false;
              Log.d("FxEditorActivity", "showStrokeBar isAnimationing set false");
            }
          }

          public void onAnimationRepeat(Animation animation) {
          }
        });
        /*sub*/
        final ScaleAnimation finishScaleAnimation = scaleAnimation;
        tranSub.setAnimationListener(new AnimationListener() {
          public void onAnimationStart(Animation animation) {
            tv.setVisibility(View.INVISIBLE);
            mMenu_common.setVisibility(View.INVISIBLE);
          }

          public void onAnimationEnd(Animation animation) {
            mMenu_common.setVisibility(View.INVISIBLE);
            if ((getResources().getConfiguration().orientation & Configuration.ORIENTATION_LANDSCAPE) != 0) {
              // This turns the translation into a real offset. Without it the row would snap back
              // when the animation ends.
              scroll.setY(finalshift * -1);
            } else {
              scroll.setX(finalshift * -1);
            }

            // The seekbar is refreshed with the current stroke size before it becomes visible and
            // scales in.
            mFxSeekbar.setProgressTypeAndColor(4, FxConstants.APPCOLOR, mDisplayView.getStrokeSize());
            mExtra_suboption_seekbar.setVisibility(View.VISIBLE);
            mExtra_suboption_seekbar.startAnimation(finishScaleAnimation);

          }

          public void onAnimationRepeat(Animation animation) {
          }
        });
        /*sec*/
        tranSec.setAnimationListener(new AnimationListener() {
          public void onAnimationStart(Animation animation) {
            tv.setVisibility(View.INVISIBLE);
          }

          public void onAnimationEnd(Animation animation) {
            mAnimationSencond.setVisibility(View.GONE);
            if ((getResources().getConfiguration().orientation & Configuration.ORIENTATION_LANDSCAPE) != 0) {
              mAnimationSencond.setY(getResources().getDisplayMetrics().heightPixels);
            } else {
              mAnimationSencond.setX(getResources().getDisplayMetrics().widthPixels);
            }
            tv.setVisibility(View.INVISIBLE);
          }

          public void onAnimationRepeat(Animation animation) {
          }
        });

        /*pri*/
        tranPri.setAnimationListener(new AnimationListener() {
          public void onAnimationStart(Animation animation) {
            mMenu_common.setVisibility(View.INVISIBLE);
          }

          public void onAnimationEnd(Animation animation) {
            mAnimationPrimary.setVisibility(View.GONE);
            if ((getResources().getConfiguration().orientation & Configuration.ORIENTATION_LANDSCAPE) != 0) {
              mAnimationPrimary.setY(getResources().getDisplayMetrics().heightPixels);
            } else {
              mAnimationPrimary.setX(getResources().getDisplayMetrics().widthPixels);
            }
            mMenu_common.setVisibility(View.INVISIBLE);
          }

          public void onAnimationRepeat(Animation animation) {
          }
        });
        /*third*/
        if (tranThird != null) {
          tranThird.setAnimationListener(new AnimationListener() {
            public void onAnimationStart(Animation animation) {
              sb.setVisibility(View.INVISIBLE);
            }

            public void onAnimationEnd(Animation animation) {
              mAnimationThird.setVisibility(View.GONE);
              if ((getResources().getConfiguration().orientation & Configuration.ORIENTATION_LANDSCAPE) != 0) {
                mAnimationThird.setY(getResources().getDisplayMetrics().heightPixels);
              } else {
                mAnimationThird.setX(getResources().getDisplayMetrics().widthPixels);
              }
              sb.setVisibility(View.INVISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }
          });
        }
        scroll.startAnimation(tranSub);

        // The primary overlay is drawn with the crop icon while mMenu_common is hidden, so the
        // icon appears to fly off.
        mAnimationPrimary.setBackgroundResource(R.drawable.asus_camerafx_ic_crop_n);
        mAnimationPrimary.setVisibility(View.VISIBLE);
        mAnimationPrimary.startAnimation(tranPri);

        // A new bitmap is decoded on every show. The hide sequence drops it with
        // setImageBitmap(null).
        Bitmap bm = BitmapFactory.decodeResource(getResources(), id1);
        mAnimationSencond.setImageBitmap(bm);
        mAnimationSencond.setVisibility(View.VISIBLE);
        mAnimationSencond.startAnimation(tranSec);

        // The third overlay runs only when a view, a positive resource id and its animation all
        // exist.
        if (sb != null && id2 > 0 && tranThird != null) {
          bm = BitmapFactory.decodeResource(getResources(), id2);
          mAnimationThird.setImageBitmap(bm);
          mAnimationThird.setVisibility(View.VISIBLE);
          mAnimationThird.startAnimation(tranThird);
        }
      }
    }
  }

  /**
   * Maps an effect id to the views that slide back. For id 5 the spread button is the only view;
   * for id 4 erase leads and spread follows; any other id passes no views.
   */
  private void hideStrokeBar(int id) {
    if (id == 5) {
      hideStrokeBar(id, mMaskSpread, null, null);
    } else if (id == 4) {
      hideStrokeBar(id, mMaskErase, mMaskSpread, null);
    } else {
      hideStrokeBar(id, null, null, null);
    }
  }
  /**
   * This is the reverse of showStrokeBar. The option row slides back, the overlays fly in from the
   * right edge to their views' positions, and the seekbar scales down.
   */
  private void hideStrokeBar(int id, View tv, View sb, View th) {
    if (FxConstants.UI_SETTINGS[2]) {
      if (id == 5) {
        hideExtraSuboptionWOCrop(tv, id);
      } else {

        synchronized (mAnimationObject) {
          if (isAnimationing) {
            Log.w("FxEditorActivity", "hideStrokeBar isAnimationing: " + isAnimationing);
            return;
          }
          isAnimationing = true;
        }

        final View scroll = findViewById(R.id.optionscrollview);
        TranslateAnimation tranSub = null;
        TranslateAnimation tranSec = null;
        TranslateAnimation tranPri = null;
        TranslateAnimation tranThird = null;
        ScaleAnimation scaleAnimation = null;

        // This test is the reverse of the one in showStrokeBar: here the landscape case is handled
        // first.
        if ((getResources().getConfiguration().orientation & Configuration.ORIENTATION_LANDSCAPE) != 0) {
          scroll.setY(0);
          int shift = mExtra_option.getTop() + mMaskErase.getTop() - mAnimationMargin;
          tranSub = new TranslateAnimation(0, 0, shift * -1, 0);
          new TranslateAnimation(0, 0, getResources().getDisplayMetrics().heightPixels, mExtra_option.getTop() + mMaskSpread.getTop());
          tranSec = new TranslateAnimation(0, 0, getResources().getDisplayMetrics().heightPixels, mExtra_option.getTop() + mMenu_common.getTop());
          scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF,
            0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        } else {
          scroll.setX(0);
          // This undoes the offset from showStrokeBar. The row is reset to x = 0 and animated from
          // -shift back to 0, so it visually starts where it was left. For example, shift 280 runs
          // from -280 to 0.
          int shift = mExtra_option.getLeft() + tv.getLeft() - mAnimationMargin;
          tranSub = new TranslateAnimation(shift * -1, 0, 0, 0);
          int endX = mExtra_option.getLeft() + sb.getLeft();
          tranSec = new TranslateAnimation(getResources().getDisplayMetrics().widthPixels, endX, 0, 0);
          endX = mExtra_option.getLeft() + mMenu_common.getLeft();
          tranPri = new TranslateAnimation(getResources().getDisplayMetrics().widthPixels, endX, 0, 0);

          if (th != null) {
            endX = mExtra_option.getLeft() + th.getLeft();
            tranThird = new TranslateAnimation(getResources().getDisplayMetrics().widthPixels, endX, 0, 0);
          }
          scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF,
            0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        tranSub.setDuration(FxConstants.ANIMATION_TIME);
        tranSec.setDuration(FxConstants.ANIMATION_TIME);
        tranPri.setDuration(FxConstants.ANIMATION_TIME);
        if (tranThird != null) {
          tranThird.setDuration(FxConstants.ANIMATION_TIME);
        }

        scaleAnimation.setDuration(FxConstants.ANIMATION_TIME_SCALE);
        scaleAnimation.setAnimationListener(new AnimationListener() {
          public void onAnimationStart(Animation animation) {
          }

          public void onAnimationEnd(Animation animation) {
            mExtra_suboption_seekbar.setVisibility(View.INVISIBLE);
          }

          public void onAnimationRepeat(Animation animation) {
          }
        });

        final TranslateAnimation finalTranPri = tranPri;
        final TranslateAnimation finalTranSec = tranSec;
        final TranslateAnimation finalTranTh = tranThird;
        final View finalview2 = sb;
        final View finalview3 = th;
        final ScaleAnimation finalscaleanimation = scaleAnimation;

        tranSec.setAnimationListener(new AnimationListener() {
          public void onAnimationStart(Animation animation) {
            finalview2.setVisibility(View.INVISIBLE);
          }

          public void onAnimationEnd(Animation animation) {
            mAnimationSencond.setVisibility(View.GONE);
            finalview2.setVisibility(View.VISIBLE);
          }

          public void onAnimationRepeat(Animation animation) {
          }
        });

        tranPri.setAnimationListener(new AnimationListener() {
          public void onAnimationStart(Animation animation) {
            mMenu_common.setVisibility(View.INVISIBLE);
          }

          public void onAnimationEnd(Animation animation) {
            mAnimationPrimary.setVisibility(View.GONE);
            mMenu_common.setVisibility(View.VISIBLE);
          }

          public void onAnimationRepeat(Animation animation) {
          }
        });
        if (tranThird != null) {
          tranThird.setAnimationListener(new AnimationListener() {
            public void onAnimationStart(Animation animation) {
              finalview3.setVisibility(View.INVISIBLE);
            }

            public void onAnimationEnd(Animation animation) {
              mAnimationThird.setVisibility(View.GONE);
              finalview3.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }
          });
        }

        // The seekbar shrink and the overlay fly-ins start when the row slide starts, so they all
        // run together. Overlays are reset to 0 first so their deltas act as screen coordinates.
        tranSub.setAnimationListener(new AnimationListener() {
          public void onAnimationStart(Animation animation) {
            sb.setVisibility(View.INVISIBLE);
            if (th != null) {
              th.setVisibility(View.INVISIBLE);
            }
            mMenu_common.setVisibility(View.INVISIBLE);
            mExtra_suboption_seekbar.startAnimation(finalscaleanimation);

            if ((getResources().getConfiguration().orientation & Configuration.ORIENTATION_LANDSCAPE) != 0) {
              mAnimationPrimary.setY(0);
              mAnimationSencond.setY(0);
              mAnimationThird.setY(0);
            } else {
              mAnimationPrimary.setX(0);
              mAnimationSencond.setX(0);
              mAnimationThird.setX(0);
            }
            mAnimationPrimary.startAnimation(finalTranPri);
            mAnimationSencond.startAnimation(finalTranSec);
            if (finalTranTh != null) {
              mAnimationThird.startAnimation(finalTranTh);
            }
          }

          // The hide sequence ends here. It resets and hides the overlays, drops their bitmaps,
          // restores the real views and only then clears the busy flag.
          public void onAnimationEnd(Animation animation) {
            if ((getResources().getConfiguration().orientation & Configuration.ORIENTATION_LANDSCAPE) != 0) {
              mAnimationPrimary.setY(0);
              mAnimationSencond.setY(0);
              mAnimationThird.setY(0);
            } else {
              mAnimationPrimary.setX(0);
              mAnimationSencond.setX(0);
              mAnimationThird.setX(0);
            }
            mAnimationPrimary.setVisibility(View.GONE);
            mAnimationSencond.setVisibility(View.GONE);
            mAnimationThird.setVisibility(View.GONE);

            mAnimationPrimary.setImageBitmap(null);
            mAnimationSencond.setImageBitmap(null);
            mAnimationThird.setImageBitmap(null);
            mMenu_common.setVisibility(View.VISIBLE);
            mCrop.setVisibility(View.VISIBLE);
            sb.setVisibility(View.VISIBLE);
            if (th != null) {
              th.setVisibility(View.VISIBLE);
            }
            synchronized (mAnimationObject) {
              isAnimationing = false;
              Log.d("FxEditorActivity", "hideStrokeBar isAnimationing set false");
            }
          }

          public void onAnimationRepeat(Animation animation) {
          }
        });

        // The real buttons are hidden during the slide so only the moving overlays show. The end
        // listener makes them visible again.
        mCrop.setVisibility(View.INVISIBLE);
        sb.setVisibility(View.INVISIBLE);
        if (th != null) {
          th.setVisibility(View.INVISIBLE);
        }
        scroll.setVisibility(View.VISIBLE);
        scroll.startAnimation(tranSub);
      }
    }
  }

  /**
   * This does nothing unless the bitmap exists and is not recycled. With UI_SETTINGS[4] set, the
   * bitmap goes to the separate animation view, which replaces the display view. Otherwise it is
   * resized to the background size and set as the display background.
   */
  private void refreshFloatingPrivew() {
    if ((FxConstants.UI_SETTINGS[4] || mSelectedEffectID == FxEffectConst.EFFECT_DROSTE) &&
      (mDrosteAnimationBitmap != null) && !mDrosteAnimationBitmap.isRecycled()) {
      if (FxConstants.UI_SETTINGS[4]) {
        mDrosteAnimationView.setImageBitmap(mDrosteAnimationBitmap);

        if(!mDrosteAnimationView.isShown()) {
          mDrosteAnimationView.setVisibility(View.VISIBLE);
        }

        if(mDisplayView.isShown()) {
          mDisplayView.setVisibility(View.INVISIBLE);
        }
      } else {
        // The field now holds the resized bitmap, so later refreshes resize from this result.
        mDrosteAnimationBitmap = FxUtility.resizeImage(mDrosteAnimationBitmap, mBackgroundWidth, mBackgroundHeight);
        mDisplayView.changeBackground(mDrosteAnimationBitmap);
      }
    }
  }

  private void updateDrostePreview() {

    if ((mSelectedEffectID == FxEffectConst.EFFECT_DROSTE)) {
      // The area is copied so this method works on its own RectF rather than the control view's.
      RectF innerSelectionArea = new RectF(mFxDrosteControlView.getInnerSelectionArea());
      mDrosteZoom = mFxDrosteControlView.getDrosteZoomSize();
      mResetCrop = false;
      applyInnerOutter(innerSelectionArea, null);
    }
  }

  private void startDrostePlayer(Bitmap mDrawableImage) {
    Log.d("FxEditorActivity", "startDrostePlayer: " + mState);
    // Nothing starts while mState is 2.
    if (mState != 2) {
      if (mDrostePlayer == null) {
        mDrostePlayer = AsusFxEngine.DrostePlay.getInstacnce();
      }
      // The player instance is reused, so it is reset before each init.
      mDrostePlayer.reset();
      RectF innerSelection = new RectF(mFxDrosteControlView.getInnerSelectionArea());
      if (innerSelection != null) {
        // Right and bottom are clamped to the last pixel index; left and top are not. For example,
        // on a 1920-wide image a right edge of 1920.4 becomes 1919. The int casts below then
        // truncate, so 12.9 becomes 12.
        if(innerSelection.right >= mDrawableImage.getWidth() -1)
          innerSelection.right = mDrawableImage.getWidth() -1;
        if(innerSelection.bottom >= mDrawableImage.getHeight() -1)
          innerSelection.bottom = mDrawableImage.getHeight() -1;
        Rect innerSelectionRect = new Rect((int) innerSelection.left, (int) innerSelection.top, (int) innerSelection.right, (int) innerSelection.bottom);
        // Control view shape 2 maps to player shape 1, anything else to 2
        int selectionShape = mFxDrosteControlView.getSelectionShape() == 2 ? 1 : 2;

        // The animation view copies the display view's margins so its frames line up with the
        // shown image. The cast requires a RelativeLayout parent.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mDrosteAnimationView.getLayoutParams();
        int[] displayMargins = mDisplayView.getMargins();
        lp.leftMargin = displayMargins[0];
        lp.topMargin = displayMargins[1];
        lp.rightMargin = displayMargins[2];
        lp.bottomMargin = displayMargins[3];
        mDrosteAnimationView.setLayoutParams(lp);

        // init comes before start, and the speed is set after start.
        mDrostePlayer.init(mDrawableImage, innerSelectionRect, selectionShape, mDrosteListener);
        mDrostePlayer.start();
        mDrostePlayer.setSpeed(10f);

        mDrosteControlButton.setBackgroundResource(R.drawable.asusfx_ic_media_pause);
      }
    }
  }

  private void resumeDrostePlayer() {
    // Resume only acts from PAUSE and pause only from ACTIVE. Any other state is a no-op, which
    // keeps the button icon matched to the player.
    if (mDrostePlayer != null && mDrostePlayer.getState() == AsusFxEngine.DrostePlay.State.PAUSE) {
      mDrostePlayer.resume();
      mDrosteControlButton.setBackgroundResource(R.drawable.asusfx_ic_media_pause);
    }
  }

  private void pauseDrostePlayer() {
    if (mDrostePlayer != null && mDrostePlayer.getState() == AsusFxEngine.DrostePlay.State.ACTIVE) {
      mDrostePlayer.pause();
      mDrosteControlButton.setBackgroundResource(R.drawable.asusfx_ic_media_play);
    }
  }
}
