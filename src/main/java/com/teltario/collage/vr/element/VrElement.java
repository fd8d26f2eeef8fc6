/*
 * Abstract base for elements drawn onto a canvas and driven by touch. It holds the transform
 * matrix, the selection flag, the cube tag and the rotation state that subclasses share, and
 * subclasses supply drawing and touch handling. autoRightAngleRotated turns the free angle into
 * the angle applied by setAngle and tints the border paint to match.
 */
package com.teltario.collage.vr.element;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;

import com.teltario.collage.R;

public abstract class VrElement implements View.OnTouchListener, IVrDraft{

	protected Context mContext;
	protected Matrix mMatrix = new Matrix();
	protected boolean isSelected = false;
	protected int mCubeTag = 0;
	protected boolean mIsDefault = false;

	// Rotate
	protected int mStaticDegreeRecord = -1;
	/**
	 * Free rotation in degrees; it may be negative or beyond 360 because autoRightAngleRotated
	 * normalizes it.
	 */
	protected float mAbsoluteDegree = 0;
	protected int mDegreeSensitivity = 5;
	protected float mBtnRadius;

	protected float mAngle = 0;

	protected VrElementListener mVrElementListener;

	public interface VrElementListener {
		public void onDeletedClicked(VrElement element);
	}

	public void setVrElementListener(VrElementListener l) {
		mVrElementListener = l;
	}

	public VrElement(Context c){
		mContext = c;
		mBtnRadius = mContext.getResources().getDimensionPixelSize(R.dimen.vr_border_icon_radius) / 2;
	}

	public void setSelected(boolean selected) {
		isSelected = selected;
	}

	public void setCubeTag(int cube_tag) {
		mCubeTag = cube_tag;
	}

	public int getCubeTag() {
		return mCubeTag;
	}

	public void setAngle(float Angle){
		mAngle = Angle;
	}

	public boolean isDefault() {
		return mIsDefault;
	}

	/**
	 * mMatrix is null afterwards, so release has to be the element's last call.
	 */
	public void release() {
		mMatrix.reset();
		mMatrix = null;
		mVrElementListener = null;
	}

	protected void setBorderPaintColor(Context e, Paint p, boolean inrange){
		int color = R.color.vr_outofrange_yellow_le23;
		if(inrange){
			color = R.color.vr_inrange_green_le23;
		}

		// The theme-aware getColor exists from API 23; older releases use the one-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			p.setColor(e.getResources().getColor(color, e.getTheme()));
		} else {
			p.setColor(e.getResources().getColor(color));
		}
	}

	// Snaps the angle to the nearest right angle when within mDegreeSensitivity of it
	protected void autoRightAngleRotated(Paint paint){
		// Folds the angle into [0, 360) and splits it into whole quarter turns and a remainder.
		// For example, -93 becomes 267, with remainder 87 and quarter 2; with sensitivity 5 it
		// snaps to 270 and the border turns green. At 43 it stays 43 and the border turns yellow.
		float ctrl_degree = mAbsoluteDegree % 360;
		if (ctrl_degree < 0) {
			ctrl_degree = ctrl_degree + 360;
		}
		int left_degree = ((int) ctrl_degree) % 90;
		int devide_degree = ((int) ctrl_degree) / 90;

		if(left_degree < mDegreeSensitivity){
			mStaticDegreeRecord = devide_degree * 90;
			setBorderPaintColor(mContext,paint,true);
			setAngle(mStaticDegreeRecord);
		}else if(left_degree > (90 - mDegreeSensitivity)){
			mStaticDegreeRecord = (devide_degree+1) * 90;
			setBorderPaintColor(mContext,paint,true);
			setAngle(mStaticDegreeRecord);
		}else{
			this.setAngle(mAbsoluteDegree);
			setBorderPaintColor(mContext,paint,false);
		}
	}

	public abstract  void draw(Canvas canvas);
}
