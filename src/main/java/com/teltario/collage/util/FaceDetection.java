/*
 * Finds faces in a bitmap and reports their count, a combined midpoint and a box per face through
 * the caller's output arguments. When IsLoad() reports the native detector is available it reads
 * boxes from getFaceInfo; otherwise it runs android.media.FaceDetector on an RGB_565 copy. The
 * second overload runs the same detection and stores the results on a FaceDetectedBitmapDrawable.
 */
package com.teltario.collage.util;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.FaceDetector;

import com.teltario.collage.arcsoft.ArcSoftFace;
import com.teltario.collage.data.FaceDetectedBitmapDrawable;

import java.util.ArrayList;

public class FaceDetection {
	public static final int MAX_FACES = 10;
	
	public static void doFaceDetection(Bitmap image, PointF faceMidpoint, 
			int[] faceCount, ArrayList<float[]> faceRect_Debug){
    	
		// A null image leaves all outputs untouched.
		if(image != null){
			faceMidpoint.set(0,0);
			faceRect_Debug.clear();
			if (ArcSoftFace.IsLoad()) {
				int[] faceRect = ArcSoftFace.getFaceInfo(image);
				// A one-element result returns with midpoint 0,0, no boxes and faceCount
				// unchanged.
				if(faceRect.length == 1) {
					return;
				}
				
				float midX;
				float midY;
				// Records are 5 ints long; the first four are read as left, top, right, bottom.
				for (int i=0; i<faceRect.length; i+=5) {
					// The sum is halved in integer arithmetic, e.g. 3 and 8 give 5, not 5.5.
					midX = (faceRect[i] + faceRect[i+2])/2;
					midY = (faceRect[i+1] + faceRect[i+3])/2;
	
					if(i == 0)
						faceMidpoint.set(midX, midY);
					else{	
						// This running average favours later faces: with faces A, B and C the
						// midpoint is A/4 + B/4 + C/2.
						midX = (faceMidpoint.x + midX)/2;
						midY = (faceMidpoint.y + midY)/2;
						faceMidpoint.set(midX, midY);
					}
					faceRect_Debug.add(new float[]{faceRect[i], faceRect[i+1], faceRect[i+2], faceRect[i+3]});
				}
				faceCount[0] = faceRect_Debug.size();
			} else {
				float shrink = 1;
				// FaceDetector needs an even width, so odd-width images lose one column
				if(image.getWidth()%2 != 0 && image.getWidth() > 1){
		    		int cutNumberPix = 1;
		    		shrink = ((float)(image.getWidth()-cutNumberPix)/(float)image.getWidth());
		        	Bitmap scaledImage = Bitmap.createScaledBitmap(image, image.getWidth()-cutNumberPix, image.getHeight(), true);
		        	// The copy means the recycle below frees only this detector copy, not the
		        	// caller's bitmap.
		        	image = scaledImage.copy(Bitmap.Config.RGB_565, true);
		    	}else
		    		image = image.copy(Bitmap.Config.RGB_565, true);
		    	
		        if (image != null) {
		            try{
		        		FaceDetector fd = new FaceDetector(image.getWidth(), image.getHeight(), MAX_FACES);
						FaceDetector.Face[] faces_ = new FaceDetector.Face[MAX_FACES];
						faceCount[0] = fd.findFaces( image, faces_);
						// Detected points are multiplied by 1/shrink, e.g. 101/100, to map them
						// back toward the input's coordinates.
						float shrinkRatio = 1.0f/shrink;
						
						float midXT;
						float midYT;
						PointF midPoint = new PointF();
						for (int i = 0; i < faceCount[0]; i++) {							
							faces_[i].getMidPoint(midPoint);
							midPoint.x = midPoint.x*shrinkRatio;
							midPoint.y = midPoint.y*shrinkRatio;
							float eyeDis = faces_[i].eyesDistance();
							if(i == 0)
								faceMidpoint.set(midPoint.x, midPoint.y);
							else{	
								midXT = (faceMidpoint.x + midPoint.x)/2;
								midYT = (faceMidpoint.y + midPoint.y)/2;
								faceMidpoint.set(midXT, midYT);
							}
							
							// Each box is a square reaching eyesDistance from the face midpoint on
							// every side.
							faceRect_Debug.add(new float[]{midPoint.x-eyeDis, 
									midPoint.y-eyeDis, 
									midPoint.x+eyeDis, 
									midPoint.y+eyeDis});
						}
		            }catch(Exception e){
		            	// On failure, outputs keep whatever was filled in before the exception.
		            	e.printStackTrace();
		            }
		            image.recycle();
		        }
			}
		}
    }
	
	public static void doFaceDetection(FaceDetectedBitmapDrawable fBitmapDrawble){
		
		if(fBitmapDrawble != null){
			PointF faceMidpoint = new PointF();
			int[] faceCount = {0};
			ArrayList<float[]> faceRect_Debug = new ArrayList<float[]>(); 
			doFaceDetection(fBitmapDrawble.getBitmap(), faceMidpoint, faceCount, faceRect_Debug);
			fBitmapDrawble.mFaceCount = faceCount[0];
			fBitmapDrawble.mFaceMidX = faceMidpoint.x;
			fBitmapDrawble.mFaceMidY = faceMidpoint.y;
			fBitmapDrawble.mFaceRect_Debug = faceRect_Debug;
		}
    }
	
}
