/*
 * Static helpers for a camera effects app that share no state beyond a log tag. MediaStore helpers
 * turn image paths, ids and content URIs into one another and delete images, reading only the
 * first cursor row and closing the cursor before returning. Effect names are resolved against the
 * FxEffectConst tables. Bitmap helpers recolour, grayscale, composite layers, resize, crop,
 * thumbnail and save images, and exchangeBitmapColor recycles the bitmap it is given. Geometry
 * helpers compute angles, distances, midpoints and oval points for touch gestures.
 */
package com.teltario.camerafx.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;

import com.teltario.camerafx.FxConstants;
import com.teltario.camerafx.FxEffectConst;

import java.io.File;

public class FxUtility {

	/**
	 * Log tag used by the bitmap helpers; pushDefaultImages and saveBitmap2File log under a
	 * literal tag instead.
	 */
	private final static String TAG = "Utility";

	// Return image id of the target path
    public static String findImageIdByPath(Context context, String path) {
        // Stays null when the query fails or no row matches.
        String id = null;
        
        // The "=?" placeholder binds path as an argument, so the match on the DATA column is exact
        // and quotes in path need no escaping.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=?", new String[] {path}, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // The id column is read as a long and returned in decimal, e.g. row id 42 becomes
                // "42". When several rows share the path, only the first counts.
                id = String.valueOf(cursor.getLong(0));
            }
        }

        if (cursor != null) {
            cursor.close();
        }
        
        return id;
    }
	
	// Return image path of the target uri
    public static String findImagePathByUri(Context context, Uri uri) {
        String path = null;
        
        // A null URI returns null without querying.
        if (uri != null) {
        	
	        // Only the DATA column is projected, so column 0 is the stored file path.
	        Cursor cursor = context.getContentResolver().query(uri,
	                new String[] {MediaStore.Images.Media.DATA},
	                null, null, null);
	
	        if (cursor != null) {
	            if (cursor.getCount() > 0) {
	                cursor.moveToFirst();
	                path = String.valueOf(cursor.getString(0));
	            }
	        }
	
	        if (cursor != null) {
	            cursor.close();
	        }
        }
        
        return path;
    }
    
    // Return effect id of the given name, or -1 if it is unknown or disabled
    public static int findEffectIDByName(String name) {
        // -1 is the result for an empty or null name, a disabled name and an unknown name alike.
        int id = -1;
        
        if (!TextUtils.isEmpty(name)) {
            
            // Check need to disable effect list
            for (String disablEffect : FxEffectConst.DISABLE_EFFECTS) {
                if (disablEffect.equalsIgnoreCase(name)) {
                    return id;
                }
            }

            // Check name to id list
            Integer myid = FxEffectConst.sEffectsNameToID.get(name.toUpperCase());
            if (myid != null) {
                id = myid.intValue();
            }
        }
        
        return id;
    }

    /**
     * Precondition: the URI must be non-null and carry a scheme, since getScheme() is dereferenced
     * directly. The comparison ignores case.
     */
    public static boolean isUriFromFile(Uri sourceUri) {
    	return sourceUri.getScheme().equalsIgnoreCase("file");
    }

	/**
	 * file: URIs are checked through their own path; any other URI is first resolved to a path via
	 * the DATA column. A null URI gives false.
	 */
	public static boolean isFileExisted(Context ctx, Uri fileUri) {

		boolean isFileExisted = false;
		if (fileUri != null) {
           	if (isUriFromFile(fileUri)) {
           		isFileExisted = isFileExisted(ctx, fileUri.getPath());
            }
            else {
            	Cursor cursor = ctx.getContentResolver().query(fileUri,
	                    new String[] { MediaStore.Images.Media.DATA },
	                    null, null, null);

	            if (cursor != null) {
	                // Only a single-row result counts; zero or several rows leave the result
	                // false.
	                if (cursor.getCount() == 1) {
	                    cursor.moveToFirst();
	                    String filePath = cursor.getString(0);
	                    if (filePath != null) {
	            		    isFileExisted = isFileExisted(ctx, filePath);
	                    }
	                }
	            }
	
	            if (cursor != null) {
	                cursor.close();
	            }
			}
        }
		
		return isFileExisted;
	}
	 
	/**
	 * True only when the path exists and is a regular file, so a directory gives false.
	 */
	public static boolean isFileExisted(Context ctx, String filePath) {
		
		boolean isFileExisted = false;
		File imageFile = new File(filePath);
		if (imageFile.exists()) {
			isFileExisted = imageFile.isFile();
		}
		
		return isFileExisted;
	}

    // delete image file and remove it's URI
    public static void deleteImage(Context context, Uri uri) {
        // The path must be read before the delete below, because it comes from the very row that
        // delete removes.
        String path = findImagePathByUri(context, uri);

        File file = (path != null) ? new File(path) : null;

        // The outcome of the file delete is not checked, so the content row is removed whether or
        // not the file went away.
        if (file != null) {
            if (file.exists()) {
                file.delete();
            }
        }

        // Runs even when no path was found.
        context.getContentResolver().delete(uri, null, null);
    }

	/** Copies the demo photos that are not there yet from the assets to the pictures folder. */
	public static void pushDefaultImages(Context context) {
		// Files already present are skipped, so repeated calls copy only the missing demo images.
		File folder = new File(FxConstants.FXPICTUREFOLDER, FxConstants.FXDEFAULTFOLDER);
		for (String name : FxConstants.FXDEMOIMAGES) {
			File target = new File(folder, name);
			if (target.exists()) {
				continue;
			}
			// Called for each missing image; it does nothing once the folder exists.
			folder.mkdirs();
			java.io.InputStream in = null;
			java.io.OutputStream out = null;
			try {
				in = context.getAssets().open(FxConstants.FXDEFAULTFOLDER + "/" + name);
				out = new java.io.FileOutputStream(target);
				byte[] buffer = new byte[8192];
				int n;
				// read returns -1 at end of stream; the loop copies in chunks of up to 8192 bytes.
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} catch (java.io.IOException e) {
				// A failure is logged and the loop goes on with the next image.
				Log.e("FxUtility", "pushDefaultImages: " + e);
			} finally {
				// Close errors are swallowed so they cannot replace the outcome of the copy.
				try {
					if (in != null) in.close();
					if (out != null) out.close();
				} catch (java.io.IOException e) {
				}
			}
		}
	}
    
    /**
     * Three modes, chosen by the flags in priority order. With isMask, every non-zero pixel
     * becomes newColor and zero pixels stay. Otherwise, with isDebug, only pixels equal to
     * oldColor become newColor. Otherwise, every pixel not equal to oldColor becomes newColor, so
     * oldColor is the one colour kept. Returns null when the resource cannot be decoded.
     */
    public static Bitmap convertDrawableColor(Context context, int resId, int oldColor, int newColor, boolean isDebug, boolean isMask) {
        Bitmap img = BitmapFactory.decodeResource(context.getResources(), resId);
        if (img == null)
            return null;
        int width = img.getWidth();
        int height = img.getHeight();

        int[] pixels = new int[width * height];
        // Pixels are stored row-major with stride width, which is why the index below is y * width
        // + x.
        img.getPixels(pixels, 0, width, 0, 0, width, height); // get pixels

        for (int x = 0; x < width; ++x) {
            for (int y = 0; y < height;++y) {
                int index = y * width + x;

                if (isMask) {
                    if (pixels[index] != 0x0) {
                        pixels[index] = newColor; // 新的颜色
                    } 
                } else if (isDebug) {
                    if (pixels[index] == oldColor) {
                        pixels[index] = newColor; // 新的颜色
                    } 
                } else if (pixels[index] != oldColor) {
                    pixels[index] = newColor; // 新的颜色
                }
            }
        }
        // The decoded bitmap is recycled once its pixels have been copied out; the result is a new
        // ARGB_8888 bitmap built from the array.
        img.recycle();
        img = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);

        return img;
    }
    
    /**
     * Swaps two colours in one pass; the else-if tests the pixel's original value, so no pixel is
     * swapped twice. Example with origColor A and targetColor B: pixels A, B, C become B, A, C.
     * The input is recycled, so callers must use only the returned bitmap.
     */
    public static Bitmap exchangeBitmapColor(Bitmap img, int origColor, int targetColor) {
        int width = img.getWidth();
        int height = img.getHeight();

        int[] pixels = new int[width * height];
        img.getPixels(pixels, 0, width, 0, 0, width, height); // get pixels

        for (int x = 0; x < width; ++x) {
            for (int y = 0; y < height;++y) {
                int index = y * width + x;

                if (pixels[index] == origColor) {
                    pixels[index] = targetColor; // 新的颜色
                } else if (pixels[index] == targetColor) {
                    pixels[index] = origColor;
                }
            }
        }
        img.recycle();
        img = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);

        return img;
    }
    
    // 椭圆求点
    public static float[] CalculateOvalXY(RectF mOriginRectF, int degreeStepTemp) {
        float a = mOriginRectF.width() / 2;
        float b = mOriginRectF.height() / 2;
        float h = mOriginRectF.centerX();
        float k = mOriginRectF.centerY();

        float x = h + (float) Math.cos(Math.toRadians(degreeStepTemp)) * a;
        float y = k + (float) Math.sin(Math.toRadians(degreeStepTemp)) * b;

        return new float[]{x, y};
    }
    
    /**
     * The angle points from processBarUp's centre towards bottomProgress's centre and is truncated
     * to whole degrees. A point is taken at that angle on each oval, each measured from its own
     * centre. Both points are then measured against processBarUp's centre, and the result is true
     * when bottomProgress's point lies farther away than processBarUp's own boundary point.
     */
    public static boolean isOvalsIntersection(RectF bottomProgress , RectF processBarUp) {
        float degreeStepTemp = CalculateRotation(bottomProgress.centerX(), bottomProgress.centerY(), processBarUp.centerX(), processBarUp.centerY());
        float[] bottomProgressPoint = CalculateOvalXY(bottomProgress, (int) degreeStepTemp);
        float[] processBarUpPoint = CalculateOvalXY(processBarUp, (int) degreeStepTemp);
        
        double bottomProgressDis = CalculateDistance(bottomProgressPoint[0], bottomProgressPoint[1], processBarUp.centerX(), processBarUp.centerY());
        double processBarUpDis = CalculateDistance(processBarUpPoint[0], processBarUpPoint[1], processBarUp.centerX(), processBarUp.centerY());
 
        boolean isIntersection = (bottomProgressDis<=processBarUpDis)?false:true;
        
        return isIntersection;
    }
    
    /**
     * Angle from (x, y) towards the first pointer.
     */
    public static float CalculateRotation(MotionEvent event, float x, float y)  {
        float pt_x = event.getX(0);
        float pt_y = event.getY(0);
        return CalculateRotation(pt_x, pt_y, x, y);
    }
    
    /**
     * Precondition: the event must carry at least two pointers, since pointer index 1 is read.
     */
    public static float CalculateRotation(MotionEvent event)  {
        float pt_x = event.getX(0);
        float pt_y = event.getY(0);
        float pt_x2 = event.getX(1);
        float pt_y2 = event.getY(1);
        return CalculateRotation(pt_x, pt_y, pt_x2, pt_y2);
    }
    
    /**
     * atan2 of (y1 - y2, x1 - x2) gives the direction from (x2, y2) to (x1, y1) in degrees, in the
     * range -180 to 180. Example: (0,10) against (0,0) gives 90.
     */
    public static float CalculateRotation(float x1, float y1, float x2, float y2) {
        double delta_x = (x1 - x2);
        double delta_y = (y1 - y2);
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }
	
    /**
     * Euclidean distance, e.g. (0,0) to (3,4) is 5.
     */
    public static double CalculateDistance(float x1, float y1, float x2, float y2) {
        return Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }
    
    public static float dpToPx(Context context, float dp) {
        // E.g. 10 dp at density 2.0 is 20 px; pxToDp divides by the same factor.
        return dp * context.getResources().getDisplayMetrics().density;
    }
    
    public static float pxToDp(Context context, float px) {
        return px/context.getResources().getDisplayMetrics().density;
    }
    
    public static float cos2X(float y, int radius) {
        // The int argument is used as an angle in degrees, e.g. y 10 and 60 give 5.
        return (float) (y * Math.cos(Math.toRadians(radius)));
    }
    
    public static float sin2Y(float x, int radius) {
        // Same convention with sine, e.g. x 10 and 30 give 5.
        return (float) (x * Math.sin(Math.toRadians(radius)));
    }

    // 两指间的距离
    public static float spacing(float oneX, float oneY, float twoX, float twoY) {
        float x = oneX - twoX;
        float y = oneY - twoY;
        // Same result as CalculateDistance, computed in float.
        return FloatMath.sqrt(x * x + y * y);
    }
    
    // 记录两指间件的中点位置
    public static void midPoint(PointF point, MotionEvent event) {
        // Averages the first two pointers into the caller's point; at least two pointers are
        // required.
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2f, y / 2f);
    }
    

    /**
     * The result has rawBitmap's size. The raw image is drawn first, unscaled. steamBitmap and
     * irisBitmap are each stretched, possibly non-uniformly, to that size and drawn into an
     * offscreen layer, steam normally and iris with XOR, so where both are opaque they cancel and
     * the iris cuts holes in the steam. Either overlay may be null.
     */
    public static Bitmap combindBitmap(Bitmap rawBitmap, Bitmap steamBitmap, Bitmap irisBitmap, int irisAlpha) {
        Rect rawRect = new Rect(0, 0, rawBitmap.getWidth(), rawBitmap.getHeight());
        Matrix steamScale = new Matrix();
        if (steamBitmap != null) {
            steamScale.setScale((float)rawRect.width()/steamBitmap.getWidth(), (float)rawRect.height()/steamBitmap.getHeight());
        }
        Matrix irisScale = new Matrix();
        if (irisBitmap != null) {
            // Scale iris bitmap to match target bitmap
            irisScale.setScale((float)rawRect.width()/irisBitmap.getWidth(), (float)rawRect.height()/irisBitmap.getHeight());
        }
        Bitmap combindBitmap = Bitmap.createBitmap(rawRect.width(), rawRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(combindBitmap);
        canvas.drawBitmap(rawBitmap, new Matrix(), null);

        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));

        // The layer starts transparent, so the XOR below mixes the iris with the steam only and
        // never with the raw image; restoreToCount then composites the layer over the raw image.
        int saveCount = canvas.saveLayer(rawRect.left, rawRect.top,
                rawRect.right, rawRect.bottom, null,
                Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
                        | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                        | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                        | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        
        if (steamBitmap != null) {
            Paint paintTmp = new Paint(Paint.FILTER_BITMAP_FLAG|Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);
            // Zero or negative values leave the steam drawn fully opaque.
            if(irisAlpha>0) {
                paintTmp.setAlpha(irisAlpha);
            } 
            canvas.drawBitmap(steamBitmap, steamScale, paintTmp);
        }

        if (irisBitmap != null ) {
            canvas.drawBitmap(irisBitmap, irisScale, paint);
        }
        
        paint.setXfermode(null);
        canvas.restoreToCount(saveCount);
        return combindBitmap;
    }
    
    /**
     * A null or recycled input is logged and gives null. Otherwise the input is drawn through a
     * saturation-0 colour matrix into a new ARGB_8888 bitmap, leaving the original untouched.
     */
    public static Bitmap toGrayscale(Bitmap bmpOriginal) {
        Bitmap bmpGrayscale = null;
        if(bmpOriginal == null || bmpOriginal.isRecycled()) {
            Log.e(TAG, "toGrayscale null: " + (bmpOriginal == null) + ", recycled: "
                    + (bmpOriginal != null && bmpOriginal.isRecycled()));
            return null;
        }
        
        long time = System.currentTimeMillis();
        int width, height;
        height = bmpOriginal.getHeight();
        width = bmpOriginal.getWidth();

        bmpGrayscale = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmpGrayscale);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bmpOriginal, 0, 0, paint);
        Log.d(TAG, "toGrayscale: " +(System.currentTimeMillis()-time)+" ms");
        return bmpGrayscale;
    }
    
	/**
	 * @param bitmap
	 *            source bitmap
	 * @return a copied bitmap
	 */
    public static Bitmap copyBitmap(Bitmap bitmap) {

        Bitmap dstBmp = null;
        // A null or recycled input gives null. The copy keeps the source's config and mutability,
        // and when copy() yields null, createBitmap(bitmap) is tried instead.
        if (bitmap != null && !bitmap.isRecycled()) {
	        dstBmp = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
            if (dstBmp == null) {
                Log.w(TAG, "copyBitmap by createBitmap");
                dstBmp = Bitmap.createBitmap(bitmap);
            }
        }
        
        return dstBmp;
    }
	
	/**
	 * @param bitmap
	 *            input bitmap which need to be check
	 * @return return true if bitmap is alive, otherwise return false
	 */
    public static boolean isBitmapAlive(Bitmap bitmap) {
		
		boolean isBitmapAlive = false;
		
		if(bitmap != null && !bitmap.isRecycled()) {
			isBitmapAlive = true;
		}
		
		return isBitmapAlive;
	}
	
	/**
	 * @param bitmap
	 *            input bitmap which need to be check
	 * @return return true if bitmap is died, otherwise return false
	 */
    public static boolean isBitmapDied(Bitmap bitmap) {
		
		// Exact negation of isBitmapAlive, except that it also logs which case made the bitmap
		// unusable.
		boolean isBitmapDied = true;
		
		if(bitmap == null) {
			Log.w(TAG, "isBitmapDied bitmap is null");
		} else if (bitmap.isRecycled()) {
			Log.w(TAG, "isBitmapDied bitmap is recycled");
		} else {
			isBitmapDied = false;
		}
		
		return isBitmapDied;
	}
	
    public static Matrix getResizeImageMatrix(float oriWidth, float oriHeight, float requestWidth, float requestHeight) {
        Log.d(TAG, "getResizeImageMatrix [" + oriWidth + " x " + oriHeight + "] ==> [" + requestWidth + " x " + requestHeight + "]");
        Matrix matrix = new Matrix();
        // Independent x and y factors, e.g. 200x100 to 100x100 gives 0.5 and 1.0.
        matrix.setScale(requestWidth / oriWidth, requestHeight / oriHeight);

        return matrix;
    }
    
    public static Bitmap resizeImage(Bitmap img, float requestWidth, float requestHeight) {
        Matrix matrix = new Matrix();
        // Example: 400x300 to 200x150 scales by 0.5 on both axes. Filtering is on, and the output
        // size is rounded from the scaled bounds.
        matrix.setScale(requestWidth / img.getWidth(), requestHeight / img.getHeight());
        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        return resizedBitmap;
    }
    
    public static Bitmap resizeImage(Bitmap img, Matrix matrix, float requestWidth, float requestHeight) {

        if (matrix == null) {
            matrix = new Matrix();
            matrix.reset();
        }
        
        // postScale keeps any transform already in the caller's matrix and applies the scale after
        // it, and the caller's matrix is changed in place. With a rotation present, the output
        // size follows the rotated bounds rather than the requested size.
        matrix.postScale(requestWidth / img.getWidth(), requestHeight / img.getHeight());
        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        
        return resizedBitmap;
    }

    // Resize image to fit within maxSize; the applied scale is left in matrix
    public static Bitmap resizeImage(Bitmap source, Matrix matrix, float maxSize) {
        long time = System.currentTimeMillis();

        // Halve the size until both sides fit within maxSize
        int sampleSize = 1;
        // Integer division truncates. Example: 3000x2000 with maxSize 1024 tries 1500x1000, which
        // is still too wide, then 750x500, which fits.
        int resizedW = source.getWidth() / sampleSize;
        int resizedH = source.getHeight() / sampleSize;
        while (resizedW > maxSize || resizedH > maxSize) {
            sampleSize = sampleSize * 2;
            resizedW = source.getWidth() / sampleSize;
            resizedH = source.getHeight() / sampleSize;
        }

        Log.d(TAG, "resizeImage: [" + source.getWidth() + " x " + source.getHeight() + "]"
                + " ==> [" + resizedW + " x " + resizedH + "]");

        if (matrix == null) {
            matrix = new Matrix();
        }
        // Any prior content of the caller's matrix is discarded, so on return it holds exactly the
        // scale applied.
        matrix.reset();
        
        // Float division keeps the exact ratio, e.g. 750 / 3000 = 0.25.
        matrix.setScale((float)resizedW/source.getWidth(), (float)resizedH/source.getHeight());
        Bitmap resizedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                source.getHeight(), matrix, true);
        
        Log.d(TAG, "resizeImage: " + (System.currentTimeMillis() - time) + " ms");

        return resizedBitmap;
    }
    
    public static Rect calculateZoomSize(Bitmap source, int zoomValue) {
        // The rect spans 0 to size - 1, so its height() is one less than the bitmap height.
        Rect originRect = new Rect(0, 0, (source.getWidth()-1), (source.getHeight() - 1));
        int max_offset = originRect.height() / 4;
        // zoomValue is scaled against 50. Example: bitmap height 401 gives a rect height of 400
        // and max_offset 100; zoom 25 moves 50 px and zoom -50 moves 100 px. Values beyond ±50
        // move more than a quarter, and zero changes nothing.
        int move_offset = (int) Math.abs(max_offset * ((float)zoomValue / 50.0f));
        
        if (zoomValue > 0) {
            // move top to bottom
            originRect.top = originRect.top + move_offset;
        } else if (zoomValue < 0) {
            // move bottom to top
            originRect.bottom = originRect.bottom - move_offset;
        }
        
        return originRect;
    }
    
    public static int getSteamImageID(int id) {
        // Index 0 is the fallback and the search starts at index 1, so an unmatched id gives
        // STEAMIMAGES[0]. Assumes STEAMIMAGES is at least as long as STEAMVIEWID.
        int imageID = FxConstants.STEAMIMAGES[0];
        for (int i=1; i<FxConstants.STEAMVIEWID.length; i++) {
            if (id == FxConstants.STEAMVIEWID[i]) {
                imageID = FxConstants.STEAMIMAGES[i];
                break;
            }
        }
        return imageID;
    }


    /**
     * Maps a crop rectangle given on the preview (previewW x previewH) onto bitmap, clamped to it.
     * An empty crop means the whole bitmap.
     */
    public static RectF inverseCrop(RectF crop, Bitmap bitmap, float previewW, float previewH) {
        RectF whole = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        if (crop == null || crop.width() <= 0 || crop.height() <= 0 || previewW <= 0 || previewH <= 0) {
            return whole;
        }
        // Example: a 500x500 preview and a 1000x2000 bitmap give sx 2 and sy 4, so the crop
        // (100,100,200,200) maps to (200,400,400,800).
        float sx = bitmap.getWidth() / previewW;
        float sy = bitmap.getHeight() / previewH;
        RectF result = new RectF(crop.left * sx, crop.top * sy, crop.right * sx, crop.bottom * sy);
        // intersect clips result to the bitmap in place; no overlap or a side under one pixel
        // falls back to the whole bitmap.
        if (!result.intersect(whole) || result.width() < 1 || result.height() < 1) {
            return whole;
        }
        return result;
    }

    /** The width x height part of src centred on (centerX, centerY), kept inside src. */
    public static Bitmap cutBitmap(Bitmap src, int centerX, int centerY, int width, int height) {
        width = Math.min(width, src.getWidth());
        height = Math.min(height, src.getHeight());
        // The size is clamped first, then the centred position is clamped into the source.
        // Example: a 100x100 source, centre (90,50) and 40x40 give left 60 and top 30.
        int left = Math.max(0, Math.min(src.getWidth() - width, centerX - width / 2));
        int top = Math.max(0, Math.min(src.getHeight() - height, centerY - height / 2));
        return Bitmap.createBitmap(src, left, top, width, height);
    }

    /** Deletes folder and everything in it. */
    public static void deleteFolder(File folder) {
        if (folder == null || !folder.exists()) {
            return;
        }
        // null is returned for a plain file or on an I/O error; then only the final delete runs,
        // which also removes a plain file.
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // Recursion empties subfolders first, since File.delete does not remove a
                    // non-empty directory.
                    deleteFolder(child);
                } else {
                    child.delete();
                }
            }
        }
        folder.delete();
    }

    /** Writes bitmap to file as a JPEG (or PNG when the name ends in .png). */
    public static boolean saveBitmap2File(Bitmap bitmap, File file, boolean overwrite) {
        // A null bitmap or an existing file with overwrite off returns false without writing
        // anything.
        if (bitmap == null || (file.exists() && !overwrite)) {
            return false;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        java.io.FileOutputStream out = null;
        try {
            out = new java.io.FileOutputStream(file);
            // The extension check ignores case. Quality 90 applies to JPEG, and PNG is lossless.
            Bitmap.CompressFormat format = file.getName().toLowerCase().endsWith(".png")
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            return bitmap.compress(format, 90, out);
        } catch (java.io.IOException e) {
            Log.e("FxUtility", "saveBitmap2File: " + e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (java.io.IOException e) {
                }
            }
        }
    }

    /** A size x size thumbnail of the centre square of bitmap. */
    public static Bitmap getSquareThumbNail(Bitmap bitmap, float size) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // The centre square is cut first. Example: 400x300 gives side 300 at offset (50, 0), which
        // is then scaled to size x size.
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        // The fractional part of size is truncated, and anything below 1 becomes 1.
        return Bitmap.createScaledBitmap(square, Math.max(1, (int) size), Math.max(1, (int) size), true);
    }

    public static Bitmap getSquareThumbNail(Bitmap bitmap, int size) {
        return getSquareThumbNail(bitmap, (float) size);
    }

    public static android.graphics.drawable.Drawable getDrawableResource(Context context, int resId) {
        return context.getResources().getDrawable(resId, context.getTheme());
    }

    /** Draws the drawable resId into a width x height bitmap. */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int resId, int width, int height) {
        android.graphics.drawable.Drawable drawable = getDrawableResource(context, resId);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds make the drawable stretch to the whole bitmap, whatever its own size.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /** Sticker borders turn to the app colour while snapped to a right angle, else white. */
    public static void setBorderPaintColor(Context context, Paint paint, boolean highlighted) {
        paint.setColor(highlighted ? FxConstants.APPCOLOR : android.graphics.Color.WHITE);
    }

    /** The density bucket name of a dpi value, e.g. 320 is "xhdpi". */
    public static String getDeviceDensityDpiName(int densityDpi) {
        // Upper bounds are inclusive, e.g. 160 is "mdpi" and 400 is "xxhdpi"; anything above 480
        // is "xxxhdpi".
        if (densityDpi <= 120) {
            return "ldpi";
        } else if (densityDpi <= 160) {
            return "mdpi";
        } else if (densityDpi <= 240) {
            return "hdpi";
        } else if (densityDpi <= 320) {
            return "xhdpi";
        } else if (densityDpi <= 480) {
            return "xxhdpi";
        }
        return "xxxhdpi";
    }

    /** The decoding error of a GIF file at path, or null when it is no GIF or decodes. */
    public static Throwable checkGifThrowable(Context context, String path) {
        // A non-GIF path also gives null, so null alone does not prove that a path is a valid GIF.
        if (path == null || !path.toLowerCase().endsWith(".gif")) {
            return null;
        }
        try {
            // Decoding is tested by building the drawable and recycling it at once; only
            // IOException is caught and returned.
            new com.teltario.camerafx.gif.decoder.GifDrawable(path).recycle();
            return null;
        } catch (java.io.IOException e) {
            return e;
        }
    }
}
