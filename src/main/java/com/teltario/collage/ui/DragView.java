/*
 * Drag overlay that draws a half-transparent thumbnail into one rect and an opaque stroked frame
 * into another, using one shared Paint. The rect setters copy their argument and ignore null. Only
 * the two-argument constructor runs init, so after the one-argument constructor mPaint stays null
 * and onDraw draws nothing.
 */
package com.teltario.collage.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.collage.R;

public class DragView extends View {
	private Paint mPaint = null;
	private Rect mFrameRect =  null;
	private Rect mThumbnailRect =  null;
	private Bitmap mBitmap =  null;
	private Context mContext = null;

	public DragView(Context context) {
		super(context);
	}

	public DragView(Context context,  AttributeSet attrs){
		super(context, attrs);
		if (mContext == null) {
			mContext = context;
		}
		
		init();
	}
	
	private void init() {
		if(mPaint == null){
			mPaint = new Paint();
		}
		
		// The stroke width, colour and STROKE style apply to the frame rectangle; the thumbnail
		// reuses the same paint only for its alpha.
		int strokeWidth = mContext.getResources().getDimensionPixelSize(R.dimen.dragview_stroke_width);
		mPaint.setStrokeWidth(strokeWidth);
		mPaint.setColor(mContext.getResources().getColor(R.color.main_page_background));
		mPaint.setAntiAlias(true);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStyle(Paint.Style.STROKE);		
		//  set the transparent value. translucent means 127
		mPaint.setAlpha(127);
	}
	
	public void setFrameRect(Rect frameRect) {
		if(frameRect != null) {
			if(mFrameRect == null) {
				mFrameRect = new Rect();
			}
			mFrameRect.set(frameRect);
		}
	}
	
	public void setThumbnailRect(Rect thumbnailRect) {
		if(thumbnailRect != null) {
			if(mThumbnailRect == null) {
				mThumbnailRect = new Rect();
			}
			mThumbnailRect.set(thumbnailRect);
		}
	}
	
	public void setThumbnail(Bitmap bitmap) {
		// Null is ignored, so a thumbnail can only be cleared through recycleBitmap.
		if(bitmap != null) {
			mBitmap = bitmap;
		}
	}
	
	private void drawThumbnail(Canvas canvas) {
		if ( (mThumbnailRect != null) && (mPaint != null) 
				&& (mBitmap != null) && !mBitmap.isRecycled()) {
			// Reset on every draw because drawFrame leaves the shared paint at full alpha.
			mPaint.setAlpha(127);		
			canvas.drawBitmap(mBitmap, null, mThumbnailRect, mPaint);
		}
	}
	
	private void drawFrame(Canvas canvas) {
		if (mFrameRect != null && mPaint != null) {
			mPaint.setAlpha(255);
			canvas.drawRect(mFrameRect, mPaint);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The thumbnail is drawn first so the frame ends up on top of it.
		drawThumbnail(canvas);
		drawFrame(canvas);
	}
	
	public void recycleBitmap() {
		// Recycles the caller's bitmap itself, since setThumbnail keeps the reference it was
		// given; drawThumbnail checks isRecycled as well.
		if(mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}

}
