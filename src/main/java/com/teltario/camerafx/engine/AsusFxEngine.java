/*
 * Image effects on Android bitmaps: pencil strokes, a mean-shift cartoon, SLIC-style super pixels,
 * a light burst, spiral and droste (picture-in-picture) warps, a polar panorama disc, edge images,
 * and tone, blend, blur, comic, motion-blur and bokeh tools. Most entry points turn a Bitmap into
 * an OpenCV Mat or an int pixel array, work per pixel and return a new Bitmap. The droste paths
 * and the colour-table projection call into the native library loaded when the class initialises.
 * Long loops are split into bands on short-lived threads, which one latch releases together and a
 * second latch waits for. Super-pixel clustering reads its cell size and weight from static fields
 * that superPixel sets. DrostePlay is a singleton that must be initialised, then started, and can
 * be paused, resumed and reset; its decoder thread fills a bounded queue that its player thread
 * drains into a listener.
 */
package com.teltario.camerafx.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.teltario.camerafx.FxConstants;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 *
 * AsusFxEngine
 *
 * AsusFxEnging is a engine for image effect algorithm, including OpenCv and native algorithm
 *
 */
public class AsusFxEngine {

    private final static String TAG = "AsusFxEngine";

    /**
     * Shape codes for the droste functions. In the Java droste loop, RECT compares each coordinate
     * with a bound and OVAL compares the distance from the centre. The frame drawing also chooses
     * rectangles or ovals by these codes.
     */
    public static final int DROSTE_MODE_RECT = 1;
    public static final int DROSTE_MODE_OVAL = 2;

    private static final float PI_X2 = (float)Math.PI * 2f;
    public static final float ROTATE_UNIT = (float)Math.PI / 180; // 1 degree = Math.PI / 180 (rad)
    private static final float BLUR_THETA = 0.69813174f; // 40 degree blending range at the panorama seam

    static{
        // Every native method declared here needs this library, so it is loaded first; if loading
        // fails, the class fails to initialise.
        System.loadLibrary("asusfx_engine");

        // These fields are declared further down without initializers, so the values set here stay
        // until superPixel overwrites them.
        CLUSTER_HEIGHT = 20;
        CLUSTER_WIDTH = 20;
        DISTANCE_WEIGHT = 10;
    }

    /**
     * strokeEffect
     * @param input
     * @param mode    this argument is invalid
     * @return
     */
    public static Bitmap strokeEffect(Bitmap input, int mode) {
        // Pencil-stroke look. The picture is shrunk and turned into grey values in 0..1, then
        // given random noise that is more likely on dark pixels. Each pixel is screen-blended with
        // the mean noise along a short line whose slant comes from its grey level, and the grey
        // result is scaled back to the input size. The mode argument is only logged.
        int w = input.getWidth();
        int h = input.getHeight();
        float ratio1 = (float)w / h;
        float ratio2 = (float)h / w;

        int srcWidth = input.getWidth();
        int srcHeight = input.getHeight();

        // limit is two thirds of the longer side, so for any picture at least 2 pixels long the
        // longer side exceeds it and the picture is always shrunk. For example, 1200x900 gives a
        // limit of 800 and a working size of 800x600; a square picture takes the else branch.
        int temp = Math.max(w, h);
        int limit = (int)(temp / 1.5f);

        if ((w > limit) || (h > limit)) {
            if (h > w) {
                srcHeight = limit;
                srcWidth  = (int)(limit * ratio1);
            } else {
                srcWidth  = limit;
                srcHeight = (int)(limit * ratio2);
            }
        }

        // The working copy is scaled without filtering, and it is recycled as soon as its pixels
        // are in srcMat.
        Bitmap srcBitmap = Bitmap.createScaledBitmap(input,  srcWidth, srcHeight, false);

        Log.d(TAG, "strokeEffect, srcWidth: " + srcWidth + ", srcHeight: " + srcHeight + ", mode: " + mode + ", limit: " + limit);

        Mat srcMat = new Mat();
        Utils.bitmapToMat(srcBitmap, srcMat);
        srcBitmap.recycle();
        Mat desMat = new Mat();
        Imgproc.cvtColor(srcMat, desMat, Imgproc.COLOR_RGBA2GRAY);
        srcMat.release();
        // Scaling by 1/255 turns grey into 0..1 floats, so the noise and screen formulas below
        // work in unit range; desAry is row-major over the working width and height.
        desMat.convertTo(desMat, CvType.CV_32FC1, 1.0 / 255);
        float[] desAry = new float[(int) desMat.total()];
        desMat.get(0, 0, desAry);

        float[] noiseI = new float[desAry.length];
        Random randon = new Random();
        // tempI maps grey g to 2g-1 in [-1,1], and noise is added only when tempI is below a
        // uniform draw in [0,1). So every pixel with g below 0.5 gets noise, a pixel at g=0.75
        // (tempI 0.5) gets it about half the time, and pure white never does. The noise is uniform
        // in [-0.6,0.6) through NOISE_CONTRAST.
        for (int i = 0; i < desAry.length; i++) {
            float tempI = (desAry[i] * 2.f - 1.0f);
            float randQ = randon.nextFloat();
            float randP;
            float tempN = 0.f;
            if(tempI < randQ){
                randP = 2f * randon.nextFloat() - 1.f;
                tempN = NOISE_CONTRAST * randP;
            }
            noiseI[i] = NOISE_ADD_SOURCE * desAry[i] + tempN;
        }

        float[] desI = new float[desAry.length];
        ArrayList<PointF> ddaPoints = new ArrayList<PointF>();

        // angleUnit is round(180/9) = 20 degrees, one step for each of the STROKE_NUM grey bands.
        int angleUnit = Math.round(180f / STROKE_NUM);
        for (int r = 0; r < srcHeight; r++) {
            for (int c = 0; c < srcWidth; c++) {
                int index = r * srcWidth + c;
                // The band index (int)(g*9) runs from 0 to 9 and sets the angle to band*20-45
                // degrees. For example, g=0 gives -45, g=0.5 gives band 4 and 35, and g=1 gives
                // 135.
                float vector = ((int)(desAry[index] * STROKE_NUM) * angleUnit - 45) * ROTATE_UNIT;
                // dx and dy are the half-extents of a segment of length DDA_L=4 at that angle; at
                // 35 degrees, 4cos rounds to 3 and 4sin to 2. Both are absolute values, so the
                // segment always runs from the upper left (c-dx, r-dy) to the lower right (c+dx,
                // r+dy).
                int dx = Math.abs((int) Math.round(DDA_L * Math.cos(vector)));
                int dy = Math.abs((int) Math.round(DDA_L * Math.sin(vector)));
                int start_x = c - dx;
                int end_x = c + dx;
                int start_y = r - dy;
                int end_y = r + dy;
                // The segment's ends are clamped to the image so every sampled index into noiseI
                // is valid; near a border the segment becomes shorter and one-sided.
                if (start_x < 0) {
                    start_x = 0;
                }
                if (end_x > srcWidth - 1) {
                    end_x = srcWidth - 1;
                }
                if (start_y < 0) {
                    start_y = 0;
                }
                if (end_y > srcHeight - 1) {
                    end_y = srcHeight - 1;
                }
                // ddaLine expects an empty list, because it indexes its own samples from 0, so the
                // reused list is cleared for each pixel.
                ddaPoints.clear();
                ddaLine(start_x, start_y, end_x, end_y, ddaPoints);
                float sum = 0.0f;
                float strokeValue;
                for (PointF point : ddaPoints) {
                    // ddaLine yields float positions, and rounding picks the nearest pixel. The
                    // list always holds at least the start point, so the mean below never divides
                    // by zero.
                    int idx = (Math.round(point.y) * srcWidth + Math.round(point.x));
                    sum += noiseI[idx];
                }
                strokeValue = sum / ddaPoints.size();
                strokeValue = clamp(strokeValue, 0, 1);
                // This is a screen blend, 1-(1-a)(1-b). With grey 0.4 and stroke 0.5 the result is
                // 1-0.6*0.5 = 0.7; the result is never darker than either input.
                float screen = 1 - (1 - desAry[index]) * (1 - strokeValue);
                desI[index] = clamp(screen, 0, 1);
            }
        }

        // desMat is still the CV_32FC1 grey matrix of the working size, so desI fills it exactly
        // before it is scaled back to 8-bit 0..255.
        desMat.put(0, 0, desI);
        desMat.convertTo(desMat, CvType.CV_8UC1, 255);
        // matToBitmap accepts the one-channel matrix and writes its grey into all three colours of
        // the RGB_565 bitmap; the final scale back to w x h uses filtering.
        Bitmap result = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.RGB_565);
        Utils.matToBitmap(desMat, result);
        desMat.release();
        return Bitmap.createScaledBitmap(result,  w, h, true);
    }

    /**
     * Appends to points the samples of a digital differential analyser line: after the start point
     * come step = max(|dx|,|dy|) samples, each moving by dx/step and dy/step in the direction's
     * signs. For example, (0,0) to (6,3) has step 6, so x grows by 1 and y by 0.5, giving seven
     * points. Equal ends give only the start point.
     */
    private static void ddaLine(int startX, int startY, int endX, int endY, ArrayList<PointF> points) {
        float dx = Math.abs(endX - startX);
        float dy = Math.abs(endY - startY);
        float step;
        float x;
        float y;
        float sx = Math.signum(endX - startX);
        float sy = Math.signum(endY - startY);
        if (dy > dx) {
            step = dy;
        } else {
            step = dx;
        }

        // points must be empty on entry: j counts from 0, so any existing entry would be read back
        // as the previous sample.
        int j = 0;
        points.add(j, new PointF(startX, startY));
        if ((startX != endX) || (startY != endY)) {
            for (int i = 1; i <= step; i++) {
                j++;
                x = points.get(j - 1).x + (dx / step * sx);
                y = points.get(j - 1).y + (dy / step * sy);
                points.add(j, new PointF(x, y));
            }
        }
    }

    private static float clamp(float x, float min, float max) {
        if (x < min) {
            return min;
        } else if (x > max) {
            return max;
        } else {
            return x;
        }
    }

    /**
     * createCartoonHelper  create the cartoon base data used by CartoonHelper
     * @param input
     * @param cartoonMode    the effect in different cartoonMode is different
     * @return
     */
    public static CartoonHelper createCartoonHelper(Bitmap input, int cartoonMode) {
        // Builds the data that CartoonHelper.createBitmap draws. The picture, shrunk in the two
        // resolution modes, is flattened by mean-shift filtering into cartoonArray (3 bytes per
        // pixel, RGB). A Canny edge map of the same size goes into edgeArray (1 byte per pixel).
        // width and height record the working size that both arrays are laid out in.
        CartoonHelper helper = new CartoonHelper();
        helper.cartoonMode = cartoonMode;

        int srcWidth = input.getWidth();
        int srcHeight = input.getHeight();

        Log.d(TAG, "+++createCartoonHelper, srcWidth: " + srcWidth + ", srcHeight: " + srcHeight + ", cartoonMode: " + cartoonMode);

        // A square picture counts as wider, so its width is the side that gets capped.
        boolean wBigger = true;
        if (srcWidth < srcHeight) {
            wBigger = false;
        }

        // resize for performance
        int len_temp;
        if (wBigger) {
            len_temp = srcWidth;
        } else {
            len_temp = srcHeight;
        }

        helper.width = srcWidth;
        helper.height = srcHeight;
        boolean resize = false;

        // HIGH caps the longer side at 1080 and LOW caps it at 720; any other mode value keeps the
        // input size. For example, 4000x3000 in HIGH mode becomes 1080x810.
        if (helper.cartoonMode == AsusFxEngine.CARTOON_RESOLUTION_HIGH) {
            if (len_temp > CARTOON_RESOLUTION_HIGH_LIMIT) {
                setHelperWH(helper, wBigger, srcWidth, srcHeight, CARTOON_RESOLUTION_HIGH_LIMIT);
                resize = true;
            }
        } else if (helper.cartoonMode == AsusFxEngine.CARTOON_RESOLUTION_LOW) {
            if (len_temp > CARTOON_RESOLUTION_LOW_LIMIT) {
                setHelperWH(helper, wBigger, srcWidth, srcHeight, CARTOON_RESOLUTION_LOW_LIMIT);
                resize = true;
            }
        }


        Log.d(TAG, "helper.width: " + helper.width + ", helper.height: " + helper.height);

        Bitmap initBitmap;
        // Only a scaled copy is recycled; without a resize, initBitmap is the caller's own bitmap
        // and is left alone.
        if (resize) {
            initBitmap = Bitmap.createScaledBitmap(input, helper.width, helper.height, true);
        } else {
            initBitmap = input;
        }

        Mat srcMat = new Mat();
        Utils.bitmapToMat(initBitmap, srcMat);
        if (resize) {
            initBitmap.recycle();
        }
        // pyrMeanShiftFiltering takes only 8-bit three-channel images, so alpha is dropped first.
        // MEANSHIFT_SP=7 is the spatial window and MEANSHIFT_SR=40 the colour window.
        Imgproc.cvtColor(srcMat, srcMat, Imgproc.COLOR_RGBA2RGB);
        Mat desMat = new Mat();
        Imgproc.pyrMeanShiftFiltering(srcMat, desMat, MEANSHIFT_SP, MEANSHIFT_SR);

        // must be the same size as helper's width and height
        helper.cartoonArray = new byte[helper.width * helper.height * desMat.channels()];
        // desMat is width x height x 3 bytes, which is the size the array was just given, so get
        // copies it whole.
        desMat.get(0, 0, helper.cartoonArray);
        desMat.release();

        Mat grayMat = new Mat();
        // srcMat is now three-channel RGB. Its grey image goes through a 3x3 Gaussian with sigma 1
        // and then Canny, and srcMat is released only after this last use.
        Imgproc.cvtColor(srcMat, grayMat, Imgproc.COLOR_RGBA2GRAY);
        srcMat.release();

        Mat blurMat = new Mat();
        Imgproc.GaussianBlur(grayMat, blurMat, new Size(3, 3), 1);
        grayMat.release();

        Mat edgeMat = new Mat(helper.height, helper.width, CvType.CV_8UC1);
        // Canny writes 0 off edges and 255 on edges, which a Java byte reads as -1; createBitmap
        // only tests edgeArray against 0.
        Imgproc.Canny(blurMat, edgeMat, 200, 130);
        blurMat.release();

        helper.edgeArray = new byte[(int)edgeMat.total()];
        edgeMat.get(0, 0, helper.edgeArray);
        edgeMat.release();

        Log.d(TAG, "---createCartoonHelper");

        return helper;
    }

    /**
     * Sets helper's size so the longer side equals lenLimit and the other side keeps the aspect
     * ratio, truncated. For example, 4000x3000 with limit 720 gives 720x540, and a 3000x4000
     * portrait gives 540x720.
     */
    private static void setHelperWH(CartoonHelper helper, boolean wBigger, int srcWidth, int srcHeight,
                                    int lenLimit) {
        float ratio;
        if (wBigger) {
            helper.width = lenLimit;
            ratio = (float)srcHeight / srcWidth;
            helper.height = (int)(lenLimit * ratio);
        } else {
            helper.height = lenLimit;
            ratio = (float)srcWidth / srcHeight;
            helper.width  = (int)(lenLimit * ratio);
        }
    }

    /**
     * createScaledBitmap
     * @param input
     * @param newWidth
     * @param newHeight
     * @return
     */
    public static Bitmap createScaledBitmap(Bitmap input, int newWidth, int newHeight) {
        // Filtered (bilinear) scaling; CartoonHelper uses it to enlarge its result.
        return Bitmap.createScaledBitmap(input, newWidth, newHeight, true);
    }

    //===================================  for super pixel ====================================//
    /****************************** Start of parameters ********************************/
    private static int CLUSTER_HEIGHT;
    /**
     * CLUSTER_HEIGHT, this field and DISTANCE_WEIGHT are read by clusterPixels, calculateDistance
     * and the ClusterPixels workers. superPixel sets all three on every call before clustering
     * starts, and two calls running at the same time would share them.
     */
    private static int CLUSTER_WIDTH;
    private static int DISTANCE_WEIGHT;

    /**
     * superPixel's drawing modes: EDGE_BLACK paints edge pixels black and EDGE_ORIGINAL_COLOR
     * leaves them as they were. Any other value, CLUSTER and MOSAICAS included, fills every
     * clustered pixel with its cluster's mean colour.
     */
    public static final int SUPERPIXEL_MODE_CLUSTER = 1;
    public static final int SUPERPIXEL_MODE_EDGE_BLACK = 2;
    public static final int SUPERPIXEL_MODE_EDGE_ORIGINAL_COLOR = 3;
    public static final int SUPERPIXEL_MODE_MOSAICAS = 4;

    /**
     * The number of update-and-reassign rounds in superPixel, and the cap on scaling steps in
     * DrosteRunable.
     */
    private static final int MAX_RECURRENCE = 10;
    /******************************* End of parameters ********************************/

    /**
     *
     * Cluster Class
     *
     * represent a cluster.
     *
     */
    private static class Cluster {
        /**
         * A cluster centre: colour and position. superPixel first stores raw signed bytes here, so
         * a channel above 127 reads negative until updateClusters writes a 0..255 mean;
         * calculateDistance masks with 0xff for that reason.
         */
        private int mR;
        private int mG;
        private int mB;
        private int mX;
        private int mY;
        /**
         * Holds the pixels assigned in the latest pass, as shared Point objects from superPixel's
         * imagePoints. updateClusters empties the list, and worker threads adding to it lock on
         * the list itself.
         */
        ArrayList<Point> members = new ArrayList<Point>();

        void setR(int r) {
            mR = r;
        }
        void setG(int g) {
            mG = g;
        }
        void setB(int b) {
            mB = b;
        }
        void setX(int x) {
            mX = x;
        }
        void setY(int y) {
            mY = y;
        }

        int getB() {
            return mB;
        }
        int getG() {
            return mG;
        }
        int getR() {
            return mR;
        }
        int getX() {
            return mX;
        }
        int getY() {
            return mY;
        }
    }

    /**
     * superPixel -- to transform a image into super pixel
     * @param input
     * @param contourBmp
     * @param mode cluster:superPixelCluster;  keep original color:superPixelColorCluster;
     *                    black line superPixelContour;
     * @param clusterSize : size of the clusters, 20 by default
     * @param distanceWeight : range is 1 - 50, 10 by default
     * @return
     */
    public static Bitmap superPixel(Bitmap input, Bitmap contourBmp, int mode,
                                    int clusterSize, int distanceWeight) {
        // SLIC-style super pixels. Seeds start on a regular grid, and each pixel is assigned to
        // the nearest of the nine surrounding centres by colour plus weighted distance. Ten rounds
        // then recompute the means and reassign on four threads. Finally each pixel is painted
        // with its cluster's mean colour, with edges handled by mode. Pixels beyond the last whole
        // grid cell keep the input colour.
        int srcWidth = input.getWidth();
        int srcHeight = input.getHeight();

        Log.d(TAG, "+++init, srcWidth: " + srcWidth + ", srcHeight: " + srcHeight);

        Mat srcMat = new Mat();
        Utils.bitmapToMat(input, srcMat);
        // srcAry is RGBA, four bytes per pixel as bitmapToMat returns it, so every index below is
        // (y*width+x)*4.
        byte[] srcAry = new byte[srcHeight * srcWidth * srcMat.channels()];
        srcMat.get(0, 0, srcAry);

        // A clusterSize below 1 restores the defaults of 20 and 10 and ignores distanceWeight as
        // well; otherwise each cell is clusterSize square and distanceWeight is used as given.
        if (clusterSize < 1) {
            CLUSTER_HEIGHT = 20;
        } else {
            CLUSTER_HEIGHT = clusterSize;
        }
        if (clusterSize < 1) {
            CLUSTER_WIDTH = 20;
        } else {
            CLUSTER_WIDTH = clusterSize;
        }
        if (clusterSize < 1) {
            DISTANCE_WEIGHT = 10;
        } else {
            DISTANCE_WEIGHT = distanceWeight;
        }

        Log.d(TAG, "CLUSTER_HEIGHT: " + CLUSTER_HEIGHT + ", CLUSTER_WIDTH: " +
        CLUSTER_WIDTH + ", DISTANCE_WEIGHT: " + DISTANCE_WEIGHT);

        // clusterRows: the row of the picture is divided into
        int clusterRows = srcHeight / CLUSTER_HEIGHT;
        // clusterColumn: the col of the picture is divided into
        int clusterCols = srcWidth / CLUSTER_WIDTH;
        // clusterNumber: clustering numbers
        int clusterNumber = clusterRows * clusterCols;
        // imageRows: actual calculated image row
        int imageRows = clusterRows * CLUSTER_HEIGHT;
        // imageCols: actual calculated image col
        int imageCols = clusterCols * CLUSTER_WIDTH;

        // Grid example: 1000x750 with 20-pixel cells gives 37 rows, 50 columns and 1850 clusters
        // covering 1000x740, so the bottom 10 rows belong to no cluster and keep their colour. A
        // picture smaller than one cell gives no clusters.
        Mat edgeMat = new Mat(srcHeight, srcWidth, CvType.CV_8UC1);
        Mat grayMat = new Mat();
        Imgproc.cvtColor(srcMat, grayMat, Imgproc.COLOR_RGBA2GRAY);
        Imgproc.Canny(grayMat, edgeMat, 200, 100);
        // edgeAry marks edges with 255, which a Java byte reads as -1; the seed placement below
        // tests for that value.
        byte[] edgeAry = new byte[(int)edgeMat.total()];
        edgeMat.get(0, 0, edgeAry);
        edgeMat.release();
        Log.d(TAG, "Canny end");

        // lapAry is a second edge map, taken after a 3x3 Gaussian blur with thresholds 200 and
        // 150; it is used only when drawing edges in the EDGE modes.
        Mat lapMat = new Mat();
        Mat blurMat = new Mat();
        Imgproc.GaussianBlur(grayMat, blurMat, new Size(3, 3), 1, 1);
        Imgproc.Canny(blurMat, lapMat, 200, 150);
        byte[] lapAry = new byte[(int) lapMat.total()];
        lapMat.get(0, 0, lapAry);
        blurMat.release();
        grayMat.release();
        lapMat.release();

        // labelAry receives the winning cluster index of each clustered pixel. Its starting
        // contents come from a matrix that was never filled, and they are replaced for every pixel
        // inside the grid.
        Mat labelMat = new Mat(srcHeight, srcWidth, CvType.CV_32SC1);
        int[] labelAry = new int[(int) labelMat.total()];
        labelMat.get(0, 0, labelAry);
        labelMat.release();

        Cluster[] clusters = new Cluster[clusterNumber];
        for (int k = 0; k < clusterNumber; k++) {
            clusters[k] = new Cluster();
        }

        // One Point per pixel is built once and shared by every member list, so the clustering
        // passes add references instead of allocating.
        Point[] imagePoints = new Point[srcHeight * srcWidth];
        int x, y;

        for(x = 0; x < srcWidth; x++) {
            for(y = 0; y < srcHeight; y++) {
                imagePoints[y * srcWidth + x] = new Point(x, y);
            }
        }

        for (int row = 0; row < clusterRows; row++) {
            for (int col = 0; col < clusterCols; col++) {
                int index = row * clusterCols + col;
                // Seeds sit at each cell's centre; for example, the first 20-pixel cell seeds at
                // (10,10).
                y = row * CLUSTER_HEIGHT + CLUSTER_HEIGHT / 2;
                x = col * CLUSTER_WIDTH + CLUSTER_WIDTH / 2;
                // A seed on an edge (-1) moves to the first non-edge pixel of its 3x3
                // neighbourhood, scanning row by row; if all nine pixels are edges, it stays where
                // it is.
                if(edgeAry[y * srcWidth + x] == -1) {
                    boolean isEdge = true;
                    for(int j = y-1; j < y+2; j++) {
                        for(int i = x-1; i < x+2; i++) {
                            if(edgeAry[j * srcWidth + i] == 0) {
                                isEdge = false;
                                y = j;
                                x = i;
                                break;
                            }
                        }
                        if(!isEdge) {
                            break;
                        }
                    }
                }

                // The signed bytes are stored as they are; calculateDistance restores 0..255 with
                // & 0xff.
                clusters[index].setR(srcAry[(y * srcWidth + x) * 4]);
                clusters[index].setG(srcAry[(y * srcWidth + x) * 4 + 1]);
                clusters[index].setB(srcAry[(y * srcWidth + x) * 4 + 2]);
                clusters[index].setX(x);
                clusters[index].setY(y);
            }
        }
        Log.d(TAG, "initializeClusters end");

        // Step 3: assign pixel to cluster
        clusterPixels(clusters, srcAry, imagePoints, labelAry, srcHeight, srcWidth, clusterRows, clusterCols);

        // The serial assignment above fills the lists that the first updateClusters averages. Each
        // round then averages and empties the lists before the four threads fill them again, so
        // after the last round the members hold the final assignment that the drawing uses.
        for (int i = 0; i < MAX_RECURRENCE; i++) {
            Log.d(TAG, "clustering(" + i + ")");
            // Step 4: update cluster
            updateClusters(clusters, srcAry, clusterNumber, srcHeight, srcWidth);
            Log.d(TAG, "updateClusters end");

            // Step 5: clustering, yes, again!
            int threadN = 4;
            // Four workers take horizontal bands of the clustered rows. startSignal releases them
            // together, and doneSignal blocks this thread until all four have counted down, so the
            // next update never reads half-filled lists.
            CountDownLatch startSignal = new CountDownLatch(1);
            CountDownLatch doneSignal = new CountDownLatch(threadN);
            for(int idx = 0; idx < threadN; idx++) {
                new Thread(new ClusterPixels(startSignal, doneSignal, clusters, srcAry, imagePoints,
                        labelAry, srcHeight, srcWidth, clusterRows, clusterCols, idx, threadN)).start();
            }

            try {
                startSignal.countDown();
                doneSignal.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "clusterPixels end");
        }
        Log.d(TAG, "clustering end");

        int red;
        int g;
        int b;

        Log.d(TAG, "draw selected clusters end");

        // Step 7: draw clusters and edges
        for (int k = 0; k < clusters.length; k++) {
            red = clusters[k].getR();
            g = clusters[k].getG();
            b = clusters[k].getB();

            for(int j = 0; j < clusters[k].members.size(); j++) {
                Point point = clusters[k].members.get(j);
                int idx = (point.y * srcWidth + point.x) * 4;
                // EDGE_BLACK paints lapAry edge pixels opaque black and skips the fill;
                // EDGE_ORIGINAL_COLOR skips them so the input pixel shows; other modes fill all
                // members.
                if(mode == SUPERPIXEL_MODE_EDGE_BLACK) {
                    if(lapAry[point.y * srcWidth + point.x] != 0) {
                        srcAry[idx] = 0;
                        srcAry[idx + 1] = 0;
                        srcAry[idx + 2] = 0;
                        srcAry[idx + 3] = (byte)0xFF;
                        continue;
                    }
                } else if(mode == SUPERPIXEL_MODE_EDGE_ORIGINAL_COLOR) {
                    if(lapAry[point.y * srcWidth + point.x] != 0) {
                        continue;
                    }
                }
                // After updateClusters the cluster colours are means in 0..255, so the byte casts
                // store them exactly; alpha is forced opaque.
                srcAry[idx] = (byte)red;
                srcAry[idx + 1] = (byte)g;
                srcAry[idx + 2] = (byte)b;
                srcAry[idx + 3] = (byte)0xFF;
            }
        }

        // srcMat still has the input's size and RGBA layout, so the edited bytes go back in place
        // before conversion.
        srcMat.put(0, 0, srcAry);
        Bitmap out = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);

        Utils.matToBitmap(srcMat, out);
        return out;
    }

    /**
     * Worker for one band of rows in superPixel's reassignment pass. It repeats clusterPixels'
     * nearest-centre search, but adds to each member list under that list's lock, because workers
     * on neighbouring bands can add to the same cluster.
     */
    private static class ClusterPixels implements Runnable {
        CountDownLatch startSignal;
        CountDownLatch doneSignal;
        Cluster[] clusters;
        byte[] srcAry;
        Point[] imagePoints;
        int[] labelAry;
        int  srcHeight;
        int srcWidth;
        int clusterRows;
        int clusterCols;
        int index;
        int N;

        ClusterPixels(CountDownLatch startSignal, CountDownLatch doneSignal, Cluster[] clusters,
                      byte[] srcAry, Point[] imagePoints, int[] labelAry, int srcHeight, int srcWidth,
                      int clusterRows, int clusterCols, int idx, int N) {
            this.startSignal = startSignal;
            this.doneSignal = doneSignal;
            this.clusters = clusters;
            this.srcAry = srcAry;
            this.imagePoints = imagePoints;
            this.labelAry = labelAry;
            this.srcHeight = srcHeight;
            this.srcWidth  = srcWidth;
            this.clusterRows = clusterRows;
            this.clusterCols = clusterCols;
            this.index = idx;
            this.N = N;
        }

        @Override
        public void run() {
            // Waits on startSignal so all workers begin together once created, then counts
            // doneSignal down after its band is finished.
            try {
                startSignal.await();
                doWork();
                doneSignal.countDown();
            } catch (InterruptedException ex) {
            }
        }

        void doWork() {
            int imageRows = clusterRows * CLUSTER_HEIGHT;
            int imageCols = clusterCols * CLUSTER_WIDTH;
            // The bands split the clustered rows by integer division; for example, 740 rows over 4
            // workers give 0-185, 185-370, 370-555 and 555-740, with no row skipped or done twice.
            int begin = imageRows * index / N;
            int end = imageRows * (index+1) / N;

            for (int y = begin; y < end; y++) {
                int clusterY = y / CLUSTER_HEIGHT;
                for (int x = 0; x < imageCols; x++) {
                    int clusterX = x / CLUSTER_WIDTH;
                    float minDistance = 10000000f;
                    int clusterNumber = -1;
                    int srcIdx = (srcWidth * y + x) * 4;
                    // get the r, g, b values of this pixel
                    float imageR = srcAry[srcIdx] & 0xff;
                    float imageG = srcAry[srcIdx + 1] & 0xff;
                    float imageB = srcAry[srcIdx + 2] & 0xff;
                    // find nearest cluster
                    for (int j = clusterY - 1; j < clusterY + 2; j++) {
                        for (int i = clusterX - 1; i < clusterX + 2; i++) {
                            // Only the 3x3 block of cells around the pixel's own cell is searched,
                            // and cells outside the grid are skipped, so each pixel costs at most
                            // nine distances.
                            if (j > -1 && j < clusterRows && i > -1 && i < clusterCols) {
                                int clusterIdx = j * clusterCols + i;
                                float currentDistance = calculateDistance(clusters, imageR, imageG,
                                        imageB, y, x, clusterIdx);
                                if (currentDistance < minDistance) {
                                    minDistance = currentDistance;
                                    clusterNumber = clusterIdx;
                                }
                            }
                        }
                    }
                    // The pixel's own cell is always inside the grid and therefore always a
                    // candidate, so clusterNumber is set here.
                    labelAry[srcWidth * y + x] = clusterNumber;
                    // add this point to cluster's members
                    synchronized (clusters[clusterNumber].members) {
                        clusters[clusterNumber].members.add(imagePoints[srcWidth * y + x]);
                    }
                }
            }
        }
    }

    /**
     * Serial form of ClusterPixels.doWork over all clustered rows, used once before the first
     * update; only the calling thread touches the lists, so no lock is taken.
     */
    private static void clusterPixels(Cluster[] clusters, byte[] srcAry, Point[] imagePoints,
                                      int[] labelAry, int srcHeight, int srcWidth, int clusterRows,
                                      int clusterCols) {
        int imageRows = clusterRows * CLUSTER_HEIGHT;
        int imageCols = clusterCols * CLUSTER_WIDTH;

        for (int y = 0; y < imageRows; y++) {
            int clusterY = y / CLUSTER_HEIGHT;
            for (int x = 0; x < imageCols; x++) {
                int clusterX = x / CLUSTER_WIDTH;
                // minDistance starts at 1e7 so that the first valid candidate replaces it.
                float minDistance = 10000000f;
                int clusterNumber = -1;
                int srcIdx = (srcWidth * y + x) * 4;
                // get the r, g, b values of this pixel
                float imageR = srcAry[srcIdx] & 0xff;
                float imageG = srcAry[srcIdx + 1] & 0xff;
                float imageB = srcAry[srcIdx + 2] & 0xff;
                // find nearest cluster
                for (int j = clusterY - 1; j < clusterY + 2; j++) {
                    for (int i = clusterX - 1; i < clusterX + 2; i++) {
                        if (j > -1 && j < clusterRows && i > -1 && i < clusterCols) {
                            int clusterIdx = j * clusterCols + i;
                            float currentDistance = calculateDistance(clusters, imageR, imageG,
                                    imageB, y, x, clusterIdx);
                            if (currentDistance < minDistance) {
                                minDistance = currentDistance;
                                clusterNumber = clusterIdx;
                            }
                        }
                    }
                }
                labelAry[srcWidth * y + x] = clusterNumber;
                // add this point to cluster's members
                clusters[clusterNumber].members.add(imagePoints[srcWidth * y + x]);
            }
        }
    }

    /**
     * Distance from a pixel to centre clusterIdx: the root-mean-square colour difference over
     * three channels plus DISTANCE_WEIGHT times the root-mean-square position difference over two
     * axes. For example, pixel (200,100,50) against centre (190,100,50) gives sqrt(100/3) = 5.77,
     * and an offset of (3,4) gives sqrt(25/2) = 3.54; with weight 10 the distance is 5.77 + 35.4 =
     * 41.1. A larger weight makes clusters more compact.
     */
    private static float calculateDistance(Cluster[] clusters, float imageR, float imageG,
                                           float imageB, int y, int x, int clusterIdx) {
        float temp = clusters[clusterIdx].getR() & 0xff;
        float diffR = imageR - temp;
        temp = clusters[clusterIdx].getG() & 0xff;
        float diffG = imageG - temp;
        temp = clusters[clusterIdx].getB() & 0xff;
        float diffB = imageB - temp;
        // compute standard distance between C and I
        float colorDistance = (float) Math.sqrt((diffR * diffR + diffG * diffG + diffB * diffB) / 3f);
        // compute location distance
        float temp1 = y - clusters[clusterIdx].getY();
        float temp2 = x - clusters[clusterIdx].getX();
        float locationDistance = (float) Math.sqrt((temp1 * temp1 + temp2 * temp2) / 2f);
        // compute G(C,I) = d_c + m*d_s
        float distance = colorDistance + DISTANCE_WEIGHT * locationDistance;

        return distance;
    }

    /**
     * Moves every centre to the mean colour and mean position of its members, truncated to ints,
     * then empties its member list for the next assignment. An empty cluster divides zero sums by
     * 1, so its centre becomes black at (0,0).
     */
    private static void updateClusters(Cluster[] clusters, byte[] srcAry, int clusterNumber,
                                       int srcHeight, int srcWidth) {
        for (int k = 0; k < clusterNumber; k++) {
            int n = clusters[k].members.size();
            if (n == 0) {
                n = 1;
            }
            int temp;
            float tempR = 0;
            float tempG = 0;
            float tempB = 0;
            float tempX = 0;
            float tempY = 0;

            for (int i = 0; i < clusters[k].members.size(); i++) {
                Point tempPoint = clusters[k].members.get(i);
                int idx = (tempPoint.y * srcWidth + tempPoint.x) * 4;
                temp = srcAry[idx] & 0xff;
                tempR += temp;
                temp = srcAry[idx + 1] & 0xff;
                tempG += temp;
                temp = srcAry[idx + 2] & 0xff;
                tempB += temp;

                tempX += tempPoint.x;
                tempY += tempPoint.y;
            }

            // update average r, g, b
            tempB = tempB / n;
            tempG = tempG / n;
            tempR = tempR / n;
            tempX = tempX / n;
            tempY = tempY / n;

            clusters[k].setB((int) tempB);
            clusters[k].setG((int) tempG);
            clusters[k].setR((int) tempR);
            clusters[k].setX((int) tempX);
            clusters[k].setY((int) tempY);

            // clear current elements in cluster
            clusters[k].members.clear();
        }
    }

    //===================================  for superPixel end ====================================//


    //===================================  for sunLightEffect ====================================//

    /**
     * sunLightEffect
     * @param input    input source image bitmap.
     * @param r    gaussian mask size.
     * @param cx x cordinate of light source.
     * @param cy y cordinate of light source.
     * @return
     */
    public static Bitmap sunLightEffect(Bitmap input, int r, int cx, int cy) {
        // Light burst: a 2D Gaussian centred on (cx, cy) pulls each pixel towards (255,250,245) by
        // the mask's value relative to its peak, fully at the centre and not at all far away. r/2,
        // in integer division, is the Gaussian sigma in pixels.
        Log.d(TAG, "r: " + r + ", cx: " + cx + ", cy: " + cy);

        int srcWidth = input.getWidth();
        int srcHeight = input.getHeight();
        Log.d(TAG, "+++init, srcWidth: " + srcWidth + ", srcHeight: " + srcHeight);

        Mat srcMat = new Mat();
        Utils.bitmapToMat(input, srcMat);
        int size = (int)(srcMat.total() * srcMat.channels());
        byte[] srcPixels = new byte[size];
        srcMat.get(0, 0, srcPixels);

        // lenTemp is the largest distance from the light to any border, so a mask of side
        // 2*lenTemp centred on the light covers the whole picture. For example, a 1000x800 picture
        // lit at (300,200) gives wTemp 700, hTemp 600 and a 1400x1400 mask.
        int wTemp = Math.max(cx, srcWidth - cx);
        int hTemp = Math.max(cy, srcHeight - cy);
        int lenTemp = Math.max(wTemp, hTemp);

        // getGaussianKernel returns a column vector, and mulTransposed multiplies it by its own
        // transpose to form the 2D mask. An r below 2 gives sigma 0, in which case OpenCV derives
        // sigma from the kernel size.
        Mat maskTemp = Imgproc.getGaussianKernel(lenTemp * 2, r/2);
        Mat maskMat = new Mat();
        Core.mulTransposed(maskTemp, maskMat, false);
        maskMat.convertTo(maskMat, CvType.CV_32F);

        float[] mask = new float[maskMat.cols() * maskMat.rows()];
        maskMat.get(0, 0, mask);

        // The peak sits at row lenTemp and column lenTemp of the 2*lenTemp-wide mask, index
        // lenTemp*2*lenTemp + lenTemp; dividing by it makes the centre weight 1.
        float maxInMask = mask[lenTemp * lenTemp * 2 + lenTemp];
        int maskCols = maskMat.cols();
        maskTemp.release();
        maskMat.release();

        Log.d(TAG, "to maskMat end");

        // In every case the offsets come out as lenTemp minus the light's coordinate. A flag stays
        // false only when that coordinate already equals lenTemp, where an offset of 0 is the same
        // value. Pixel (c, r) then reads mask column c + lenTemp - cx, so the light pixel reads
        // the mask centre and no index passes 2*lenTemp.
        boolean x = false;
        boolean y = false;
        if (srcWidth - cx > cx) {
            x = true;
        }
        if (srcHeight - cy > cy) {
            y = true;
        }
        if (wTemp > hTemp) {
            y = true;
        } else {
            x = true;
        }

        int maskOffsetX = 0;
        int maskOffsetY = 0;
        if (x) {
            maskOffsetX = lenTemp - cx;
        }
        if (y) {
            maskOffsetY = lenTemp - cy;
        }

        Log.d(TAG, "---init");

        Log.d(TAG, "+++effect");
        for(int r_ = 0; r_ < srcHeight; r_++) {
            for(int c = 0; c < srcWidth; c++) {
                // t is 1 at the light and falls towards 0, and each channel becomes v*(1-t) +
                // target*t. For example, red 100 at t=0.5 becomes 177.
                float t = mask[(r_ + maskOffsetY) * maskCols + (c + maskOffsetX)] / maxInMask;
                float t_ = 1f - t;

                int idx = (r_ * srcWidth + c) * 4;
                // srcPixels is RGBA from bitmapToMat, so alpha at idx+3 is left unchanged.
                int temp = srcPixels[idx] & 0xff;
                temp = (int)(temp * t_ + 255f * t);
                srcPixels[idx] = (byte) temp;
                temp = srcPixels[idx + 1] & 0xff;
                temp = (int)(temp * t_ + 250f * t);
                srcPixels[idx + 1] = (byte) temp;
                temp = srcPixels[idx + 2] & 0xff;
                temp = (int)(temp * t_ + 245f * t);
                srcPixels[idx + 2] = (byte) temp;
            }
        }
        Log.d(TAG, "---effect");

        srcMat.put(0, 0, srcPixels);
        Bitmap out = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(srcMat, out);
        srcMat.release();
        return out;
    }

    /**
     * createGaussainMask -- to create a gaussian mask
     * @param len  length of the image
     * @param sigma
     * @return
     */
    public static Bitmap createGaussainMask(int len, int sigma) {
        // Returns a square len x len bitmap in colour (255,250,245) whose alpha follows a 2D
        // Gaussian scaled to 255 at its maximum. The mask is row-major len x len, so pixel i takes
        // mask[i] directly; a sigma of 0 lets OpenCV derive it from len.
        Mat maskTemp = Imgproc.getGaussianKernel(len, sigma);
        Mat maskMat = new Mat();
        Core.mulTransposed(maskTemp, maskMat, false);
        maskMat.convertTo(maskMat, CvType.CV_32F);
        float[] mask = new float[maskMat.cols() * maskMat.rows()];
        maskMat.get(0, 0, mask);
        float maxInMask = (float)Core.minMaxLoc(maskMat).maxVal;
        int[] pixels = new int[len * len];
        for (int i = 0; i < pixels.length; i++) {
            float alpha = 255f * mask[i] / maxInMask;
            pixels[i] = Color.argb((int)alpha, 255, 250, 245);
        }

        Bitmap out = Bitmap.createBitmap(len, len, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, len, 0, 0, len, len);
        return out;
    }

    //===================================  for sunLightEffect end ================================//

    //===================================  for spiralTransform ==================================//
    private static final int SPIRAL_NUMBER = 1;
    /**
     * SPIRAL_NUMBER scales both parts of the complex exponent built by the spiral and droste
     * workers; SPIRAL_OUTPUT_WIDTH fixes spiralTransform's output width.
     */
    private static final int SPIRAL_OUTPUT_WIDTH = 1080;

    /**
     * Spiral droste of a picture with a transparent hole. The hole's bounding box becomes the
     * inner region, and the largest box with the same aspect around its centre that fits the
     * picture becomes the outer region. Two SpiralRegion workers then fill a 1080-wide output by
     * mapping each output point through a complex power and rescaling it between the two regions.
     */
    static Bitmap spiralTransform(Bitmap input, Rect regionInTemp) {
        Log.d(TAG, "+++init");

        // All four sides of the box start at the given rectangle's top-left corner, and the box
        // grows to take in every pixel whose value is exactly 0 (transparent black).
        int regionInLeft = regionInTemp.left;
        int regionInTop = regionInTemp.top;
        int regionInRight = regionInTemp.left;
        int regionInBottom = regionInTemp.top;

        int srcWidth = input.getWidth();
        int srcHeight = input.getHeight();
        int[] srcArray = new int[srcWidth * srcHeight];
        input.getPixels(srcArray, 0, srcWidth, 0, 0, srcWidth, srcHeight);

        Rect regionIn;
        int val;

        for(int i = 0; i < srcWidth; i++) {
            for(int j = 0; j < srcHeight; j++) {
                val = srcArray[j * srcWidth + i];
                if(val == 0) {
                    if(i < regionInLeft) {
                        regionInLeft = i;
                    }
                    if(i > regionInRight) {
                        regionInRight = i;
                    }
                    if(j < regionInTop) {
                        regionInTop = j;
                    }
                    if(j > regionInBottom) {
                        regionInBottom = j;
                    }
                }
            }
        }

        regionIn = new Rect(regionInLeft, regionInTop, regionInRight, regionInBottom);

        // Center of destination spiral and disc
        Point regionCenter = new Point(regionIn.centerX(), regionIn.centerY());
        float regionAspectRatio = (float) regionIn.height() / regionIn.width();

        // Calculate radii, set maximum size
        int deltax = Math.min(regionCenter.x - 1, input.getWidth() - regionCenter.x);
        int deltay = Math.min(regionCenter.y - 1, input.getHeight() - regionCenter.y);
        // Half-sizes of the outer region: first the room from the centre to each border, then the
        // larger half-size is cut back to the inner region's height-to-width ratio. For example,
        // ratio 0.5 with deltax 400 and deltay 300 keeps deltax and cuts deltay to 200.
        if (deltax > (deltay / regionAspectRatio)) {
            deltax = (int) (deltay / regionAspectRatio);
        }
        if (deltay > (deltax * regionAspectRatio)) {
            deltay = (int) (deltax * regionAspectRatio);
        }

        Rect regionOut = new Rect();
        regionOut.left = regionCenter.x - deltax;
        regionOut.top = regionCenter.y - deltay;
        regionOut.right = regionOut.left + deltax * 2;
        regionOut.bottom = regionOut.top + deltay * 2;

        int outputWidth = SPIRAL_OUTPUT_WIDTH;
        // The output height follows the inner region's aspect; for example, a 200x100 hole gives
        // 1080x540.
        int outputHeight = (int)(outputWidth * regionAspectRatio);

        int croppedWidth = regionOut.width();
        int croppedHeight = regionOut.height();
        int[] croppedSrc = new int[croppedWidth * croppedHeight];
        input.getPixels(croppedSrc, 0, croppedWidth, regionOut.left, regionOut.top, croppedWidth,
                croppedHeight);

        // scale the inner region to the cropped size as a lookup table
        int[] regionInSrc = new int[regionIn.width() * regionIn.height()];
        input.getPixels(regionInSrc, 0, regionIn.width(), regionIn.left, regionIn.top, regionIn.width(),
                regionIn.height());

        Bitmap temp1 = Bitmap.createBitmap(regionIn.width(), regionIn.height(), Bitmap.Config.ARGB_8888);
        temp1.setHasAlpha(true);
        temp1.setPixels(regionInSrc, 0, regionIn.width(), 0, 0, regionIn.width(), regionIn.height());

        // The inner region, scaled without filtering to the outer region's size, becomes table: a
        // lookup in croppedSrc's coordinates that SpiralRegion uses to tell where the hole's zero
        // pixels fall.
        Bitmap temp2 = Bitmap.createScaledBitmap(temp1, croppedWidth, croppedHeight, false);

        int[] table = new int[croppedWidth * croppedHeight];
        temp2.getPixels(table, 0, croppedWidth, 0, 0, croppedWidth, croppedHeight);
        temp1.recycle();
        temp2.recycle();

        // scaleFactor is the larger of the inner-to-outer size ratios, below 1 for a hole smaller
        // than its box; for example, 200/800 and 100/400 give 0.25.
        float xScale = (float) regionIn.width() / croppedWidth;
        float yScale = (float) regionIn.height() / croppedHeight;
        float scaleFactor;
        Log.d(TAG, "xScale: " + xScale + ", yScale: " + yScale);
        scaleFactor = Math.max(xScale, yScale);

        float[] hCoordinates = new float[outputWidth];
        float[] vCoordinates = new float[outputHeight];

        int[] output = new int[outputWidth * outputHeight];

        for (int i = 0; i < outputHeight; i++) {
            // Rows map to [-1,1); with 540 rows, row 0 is -1 and row 539 is about 0.996.
            vCoordinates[i] = 2f * ((float) i / outputHeight) - 1f;
        }

        for (int i = 0; i < outputWidth; i++) {
            // The added 0.01 keeps the last column strictly below 1; with 1080 columns, column
            // 1079 maps to about 0.998.
            hCoordinates[i] = 2f * (i / (outputWidth + 0.01f)) - 1f;
        }

        Log.d(TAG, "+++sprial");
        // Two workers split the output columns; the latch pair starts them together and waits for
        // both before the pixels become a bitmap.
        int N = 2;
        CountDownLatch startSignal = new CountDownLatch(1);
        CountDownLatch doneSignal = new CountDownLatch(N);

        for (int j = 0; j < N; ++j) {
            new Thread(new SpiralRegion(startSignal, doneSignal, croppedWidth, croppedHeight,
                    croppedSrc, hCoordinates, vCoordinates, scaleFactor, outputWidth,
                    outputHeight, output, table, j, N)).start();
        }

        try {
            startSignal.countDown();
            doneSignal.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "---sprial");
        return outputBitmap(output, outputWidth, outputHeight);
    }

    /**
     * Log-spiral worker for a band of output columns. For each pixel it measures the radius and
     * angle around (destSpiralX, destSpiralY) and turns them into a count of turns on a spiral
     * that grows by sourceR2/sourceR1 per turn. It then samples the source ring between sourceR1
     * and sourceR2 around (sourceDiscX, sourceDiscY); points outside the source become 0.
     */
    private static class SpiralCircle implements Runnable {
        private final CountDownLatch startSignal;
        private final CountDownLatch doneSignal;
        final int[] inputSrc;
        final int outputWidth;
        final int outputHeight;
        final int[] output;
        float destSpiralX;
        float destSpiralY;
        float sourceDiscX;
        float sourceDiscY;
        float sourceR1;
        float sourceR2;
        int sourceWidth;
        int sourceHeight;

        private int index;
        private int N;

        SpiralCircle(CountDownLatch startSignal, CountDownLatch doneSignal, int[] inputSrc,
                     float sourceDiscX, float sourceDiscY, float sourceR1, float sourceR2,
                     int sourceWidth, int sourceHeight, float destSpiralX, float destSpiralY,
                     int outputWidth, int outputHeight, int[] output, int idx, int N) {
            this.startSignal = startSignal;
            this.doneSignal = doneSignal;
            this.inputSrc = inputSrc;
            this.outputWidth = outputWidth;
            this.outputHeight = outputHeight;
            this.output = output;
            this.destSpiralX = destSpiralX;
            this.destSpiralY = destSpiralY;
            this.sourceDiscX = sourceDiscX;
            this.sourceDiscY = sourceDiscY;
            this.sourceR1 = sourceR1;
            this.sourceR2 = sourceR2;
            this.sourceWidth = sourceWidth;
            this.sourceHeight = sourceHeight;

            this.index = idx;
            this.N = N;
        }

        public void run() {
            try {
                startSignal.await();
                doWork();
                doneSignal.countDown();
            } catch (InterruptedException ex) {
            }
        }

        void doWork() {
            int begin = index * outputWidth / N;
            int end = (index + 1) * outputWidth / N;
            // tightness is the radius ratio of one turn; for example, R1 = 10 and R2 = 40 give 4.
            float tightness = sourceR2 / sourceR1;
            int halfX = outputWidth / 2;

            try {
                startSignal.await();
                Log.d(TAG, "+++doInBackground2");

                for (int y = 0; y < outputHeight; y++) {
                    float disY_x_disY = square(y - destSpiralY);
                    for (int x = begin; x < end; x++) {
                        float r = (float) Math.sqrt(square(x - destSpiralX) + disY_x_disY);
                        float theta = positiveatan2(y - destSpiralY, x - destSpiralX);
                        // timesAround is the logarithm of the radius in base tightness minus the
                        // angle in turns. With tightness 4, r = 16 and angle 0 it is 2; its
                        // fractional part then places the point radially inside the ring.
                        float timesAround = logbase(r, tightness) - theta / PI_X2;
                        if (x == halfX) {
                            Log.d(TAG, "y: " + y + ", timesAround: " + timesAround);
                        }

                        // delog maps the fraction 0..1 onto 0..1 on a geometric scale. With
                        // tightness 4, a fraction of 0.5 gives (2-1)/3 = 0.333, a source radius
                        // one third of the way from R1 to R2.
                        float sourceR = sourceR1 + (sourceR2 - sourceR1)
                                * delog(fractional(timesAround), tightness);
                        float sourceTheta = (float) (theta + PI_X2 * Math.floor(timesAround));
                        float sourceX = (float) (sourceDiscX + Math.cos(sourceTheta) * sourceR);
                        float sourceY = sourceDiscY + (float) Math.sin(sourceTheta) * sourceR;

                        // Samples outside the source write 0 (transparent); inside ones truncate
                        // to the lower pixel index.
                        if ((sourceY < 0) || (sourceX < 0) || (sourceY >= sourceHeight)
                                || (sourceX >= sourceWidth)) {
                            output[outputWidth * y + x] = 0;
                        } else {
                            output[outputWidth * y + x] = inputSrc[(int) sourceY * sourceWidth + (int) sourceX];
                        }
                    }
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            Log.d(TAG, "---doInBackground2 count: " + doneSignal.getCount());
        }
    }

    /**
     * Worker for spiralTransform's column band. Each output point, as a complex number in
     * [-1,1]^2, is raised to expo by Complex.cPow and then rescaled by scaleFactor under the table
     * and croppedSrc tests below. The croppedSrc pixel where it lands is copied to the output.
     */
    private static class SpiralRegion implements Runnable {
        private final CountDownLatch startSignal;
        private final CountDownLatch doneSignal;
        final int croppedWidth;
        final int croppedHeight;
        final int[] croppedSrc;
        final float[] hCoordinates;
        final float[] vCoordinates;
        final float scaleFactor;
        final int outputWidth;
        final int outputHeight;
        final int[] output;
        final int[] table;

        /**
         * These Complex objects are reused for every pixel to avoid allocation; each worker has
         * its own set.
         */
        Complex base;
        Complex expo;
        Complex result;
        Complex temp1;
        Complex temp2;
        Complex resultTemp;

        private int index;
        private int N;

        SpiralRegion(CountDownLatch startSignal, CountDownLatch doneSignal, int croppedWidth,
                     int croppedHeight, int[] croppedSrc, float[] hCoordinates,
                     float[] vCoordinates, float scaleFactor, int outputWidth, int outputHeight,
                     int[] output, int[] table, int idx, int N) {
            this.startSignal = startSignal;
            this.doneSignal = doneSignal;
            this.croppedWidth = croppedWidth;
            this.croppedHeight = croppedHeight;
            this.croppedSrc = croppedSrc;
            this.hCoordinates = hCoordinates;
            this.vCoordinates = vCoordinates;
            this.scaleFactor = scaleFactor;
            this.outputWidth = outputWidth;
            this.outputHeight = outputHeight;
            this.output = output;
            this.table = table;

            this.base = new Complex(0f, 0f);
            // expo is (1, ln(scaleFactor)/2pi) times SPIRAL_NUMBER; for example, scaleFactor 0.25
            // gives (1, -0.2206).
            this.expo = new Complex(SPIRAL_NUMBER * 1f, SPIRAL_NUMBER * 1f * (float)Math.log(scaleFactor) / PI_X2);
            this.result = new Complex(0f, 0f);
            this.temp1 = new Complex(0f, 0f);
            this.temp2 = new Complex(0f, 0f);
            this.resultTemp = new Complex(0f, 0f);

            this.index = idx;
            this.N = N;
        }

        public void run() {
            try {
                startSignal.await();
                doWork();
                doneSignal.countDown();
            } catch (InterruptedException ex) {
            }
        }

        void doWork() {
            int re_x, im_y;
            float offset_x = 0f;
            float offset_y = 0f;

            // Columns are split by integer division; for example, 1080 columns over 2 workers give
            // 0-540 and 540-1080.
            int begin = index * outputWidth / N;
            int end = (index+1) * outputWidth / N;

            try {
                startSignal.await();
                Log.d(TAG, "+++doInBackground2");

                for (int y = 0; y < outputHeight; y++) {
                    base.im = vCoordinates[y] + offset_y;
                    for (int x = begin; x < end; x++) {
                        base.re = hCoordinates[x] - offset_x;

                        // catch zero
                        if (base.abs2() < 0.f) {
                            result.re = 0;
                            result.im = 0;
                        } else {
                            Complex.cPow(base, expo, result, temp1, temp2);
                        }

                        // Up to ten times, a point outside the unit square is shrunk by
                        // scaleFactor. A point inside it but outside the inner square is looked up
                        // in table and shrunk again if the spot is nonzero. The loop stops at a
                        // point inside the inner square or on a zero table spot.
                        for (int j = 0; j < 10; j++) {

                            if ((Math.abs(result.re) > 1f) || (Math.abs(result.im) > 1f)) {
                                result.re *= scaleFactor;
                                result.im *= scaleFactor;
                            } else {

                                if ((Math.abs(result.re) > scaleFactor) || (Math.abs(result.im) > scaleFactor)) {
                                    // convert the base result from [-1,1] to [0,1]
                                    re_x = (int) ((result.re + 1f) / 2f * (croppedWidth));
                                    im_y = (int) ((result.im + 1f) / 2f * (croppedHeight));

                                    if (im_y > croppedHeight - 1) {
                                        im_y = croppedHeight - 1;
                                    }
                                    if (re_x > croppedWidth - 1) {
                                        re_x = croppedWidth - 1;
                                    }

                                    if (table[croppedWidth * im_y + re_x] != 0) {
                                        result.re *= scaleFactor;
                                        result.im *= scaleFactor;
                                    } else {
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                        }

                        // Then, up to ten times, a point inside the inner square whose croppedSrc
                        // pixel is 0 is enlarged by 1/scaleFactor, replacing a hole pixel with the
                        // next larger copy.
                        for (int m = 0; m < 10; m++) {
                            if ((Math.abs(result.re) < scaleFactor) && (Math.abs(result.im) < scaleFactor)) {
                                // convert the base result from [-1,1] to [0,1]
                                re_x = (int) ((result.re + 1f) / 2f * croppedWidth);
                                im_y = (int) ((result.im + 1f) / 2f * croppedHeight);
                                if (im_y > croppedHeight - 1) {
                                    im_y = croppedHeight - 1;
                                }
                                if (re_x > croppedWidth - 1) {
                                    re_x = croppedWidth - 1;
                                }

                                if (croppedSrc[croppedWidth * im_y + re_x] == 0) {
                                    result.re /= scaleFactor;
                                    result.im /= scaleFactor;
                                } else {
                                    break;
                                }
                            } else {
                                break;
                            }
                        }

                        // convert the base result from [-1,1] to [0,1]
                        re_x = (int) ((result.re + 1f) / 2f * croppedWidth);
                        im_y = (int) ((result.im + 1f) / 2f * croppedHeight);
                        if (im_y > croppedHeight - 1) {
                            im_y = croppedHeight - 1;
                            Log.d(TAG, "(r > croppedHeight - 1), x: " + x + ", y: " + y);
                        }
                        if (re_x > croppedWidth - 1) {
                            re_x = croppedWidth - 1;
                            Log.d(TAG, "(c > croppedWidth - 1), x: " + x + ", y: " + y);
                        }

                        // The pixel is copied as is; each clamp above logs the output position
                        // when it takes effect.
                        int pixel = croppedSrc[croppedWidth * im_y + re_x];
                        output[outputWidth * y + x] = pixel;
                    }
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            Log.d(TAG, "---doInBackground2 count: " + doneSignal.getCount());
        }
    }

    //===================================  for spiralTransform end ================================//

    //===================================  for drosteEffect ==================================//

    private static final int DROSTE_PROCESS_THREAD_NUM = 4;

    private static final int STROKE_MODE = 2;
    public static final int STROKE_MODE_COLOR = 1;
    public static final int STROKE_MODE_GRAY = 2;
    private static final int STROKE_NUM = 9;
    private static final float DDA_L = 4.0f;
    private static final boolean STROKE_FIX = true;

    private static final boolean DROSTE_NATIVE_CALCULATE = true;
    private static final float RAD_UNIT = (float)Math.PI / 180;

    /**
     * Spatial and colour window radii for createCartoonHelper's mean-shift filtering.
     */
    private static final int MEANSHIFT_SP = 7;
    private static final int MEANSHIFT_SR = 40;

    private static final int COPY_NUMBER = 1;

    private static final float ROTATION_ANGLE = 0.0f;
    private static final float HORIZONTAL_SHIFT = 0.0f;
    private static final float VERTICAL_SHIFT = 0.0f;

    /**
     * Frame colour of the still droste; DrostePlay.init uses black instead when its frame type is
     * 2.
     */
    private static final int FRAME_COLOR = Color.WHITE;

    /**
     * Resolution modes of createCartoonHelper, with the long-side caps below;
     * CartoonHelper.cartoonMode defaults to HIGH.
     */
    public static final int CARTOON_RESOLUTION_HIGH = 2;
    public static final int CARTOON_RESOLUTION_LOW = 1;
    private static final int CARTOON_RESOLUTION_HIGH_LIMIT = 1080; // width or height in pixel
    private static final int CARTOON_RESOLUTION_LOW_LIMIT = 720; // width or height in pixel

    private static final boolean NOISE_BLUR = false;
    /**
     * NOISE_ADD_SOURCE scales the grey that strokeEffect adds its noise to, and NOISE_CONTRAST is
     * the noise amplitude.
     */
    private static final int NOISE_ADD_SOURCE = 1;
    private static final float NOISE_CONTRAST = 0.6f;

    /**
     * Still droste with zoom 0, a drawn frame and an output the size of the input.
     */
    public static Bitmap drosteEffect(Bitmap input, Rect regionIn, int mode) {
        return drosteEffect(input, regionIn, 0f, true, input.getWidth(), input.getHeight(), mode);
    }

    /**
     * Still droste picture. It checks the inner region and fits around it the largest box with the
     * inner region's aspect that the picture can hold. It optionally draws a frame, then four
     * DrosteRunable2 workers run the native mapping into an outputWidth x outputHeight pixel
     * array; oval mode then softens the frame points listed in framePixels. zoom (0 to 100) is
     * turned into a factor from 1 to 1/scaleFactor for the native code.
     */
    public static Bitmap drosteEffect(Bitmap input, Rect regionIn, float zoom, boolean drawFrame,
                                      int outputWidth, int outputHeight, int mode) {
        Log.d(TAG, "drosteEffect, input.width: " + input.getWidth() + ", input.height: " +
                input.getHeight() + ", mode: " + mode);

        int srcWidth = input.getWidth();
        int srcHeight = input.getHeight();

        // regionIn must lie fully inside the picture, with right and bottom taken as pixel
        // indexes; the output must be at least 1x1 and zoom must be in 0..100, otherwise
        // IllegalArgumentException is thrown.
        if ((regionIn.left < 0) ||(regionIn.top < 0) || (regionIn.right >= srcWidth) ||
            (regionIn.bottom >= srcHeight)) {
            throw new IllegalArgumentException("regionIn error. regionIn must within image."
                    + "current regionIn: " + regionIn);
        }

        if ((outputWidth < 1) || (outputHeight < 1)) {
            throw new IllegalArgumentException("output width and height must greater than 0"
                    + "current outputWidth: " + outputWidth + ", outputHeight: " + outputHeight);
        }

        if ((zoom < 0) || (zoom > 100)) {
            throw new IllegalArgumentException("zoom must be [0 - 100], currnt: " + zoom);
        }

        Rect regionOut = new Rect();

        int left;
        int right;
        int top;
        int bottom;

        float ratio1 = ((float)srcWidth / regionIn.width());
        float ratio2 = ((float)srcHeight / regionIn.height());

        // ratio1 and ratio2 count how many times the inner region fits across and down; the
        // smaller one decides. The outer box spans that whole side and takes the inner aspect on
        // the other. For a 1000x800 picture with inner region (400,300)-(600,400), the ratios are
        // 5 and 8, so the box is full width with half-height 100*5/2 = 250 around centre row 350,
        // giving rows 100 to 600.
        if (ratio1 < ratio2) {
            Log.d(TAG, "full width");
            left = 0;
            right = srcWidth - 1;
            int deltaY = (int)(regionIn.height() * ratio1 / 2.0f);
            int remainTop = 0;
            int remainBottom = 0;
            top = 0;
            bottom = srcHeight - 1;

            // If the band would cross the top, the overflow is added at the bottom (and the
            // reverse below), shifting the band while keeping its height; the clamps afterwards
            // cut it only when it is taller than the picture.
            if (regionIn.centerY() - deltaY < 0) {
                remainBottom = -(regionIn.centerY() - deltaY);
            } else {
                top = regionIn.centerY() - deltaY;
            }

            if (regionIn.centerY() + deltaY > srcHeight - 1) {
                remainTop = (regionIn.centerY() + deltaY) - (srcHeight - 1);
            } else {
                bottom = regionIn.centerY() + deltaY;
            }

            top = top - remainTop;
            bottom = bottom + remainBottom;
        } else {
            Log.d(TAG, "full height");
            top = 0;
            bottom = srcHeight - 1;
            int deltaX = (int)(regionIn.width() * ratio2 / 2.0f);
            int remainLeft = 0;
            int remainRight = 0;
            left = 0;
            right = srcWidth - 1;

            if (regionIn.centerX() - deltaX < 0) {
                remainRight = -(regionIn.centerX() - deltaX);
            } else {
                left = regionIn.centerX() - deltaX;
            }

            if (regionIn.centerX() + deltaX > srcWidth - 1) {
                remainLeft = (regionIn.centerX() + deltaX) - (srcWidth - 1);
            } else {
                right = regionIn.centerX() + deltaX;
            }

            left = left - remainLeft;
            right = right + remainRight;
        }

        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        if (right >= srcWidth) {
            right = srcWidth - 1;
        }
        if (bottom >= srcHeight) {
            bottom = srcHeight - 1;
        }

        // Rect.set takes right and bottom as given, so regionOut.width() is right minus left; a
        // full-width box on a 1000-pixel picture is 999 wide.
        regionOut.set(left, top, right, bottom);

        float ratioIn = (float)regionIn.height() / regionIn.width();
        float ratioOut = (float)regionOut.height() / regionOut.width();

        Log.d(TAG, "ratioIn: " + ratioIn + "ratioOut: " + ratioOut);

        Log.d(TAG, "init, regionIn: " + regionIn + ", regionOut: " + regionOut
                + ", outputWidth: " + outputWidth + ", outputHeight: " + outputHeight);

        Bitmap srcFrameBitmap = input;
        if (drawFrame) {
            float frameWidthRatio = 0.02f;

            // The frame's stroke width is 0.9% of the shorter side for RECT, 1.8% for OVAL and 2%
            // otherwise, made odd. For example, an 800-pixel shorter side gives 7 for RECT and 15
            // for OVAL.
            if (mode == DROSTE_MODE_RECT) {
                frameWidthRatio = 0.009f;
            } else if (mode == DROSTE_MODE_OVAL) {
                frameWidthRatio = 0.018f;
            }

            float smallS = Math.min(input.getWidth(), input.getHeight());
            int frameWidth = (int) (smallS * frameWidthRatio);
            if (frameWidth % 2 == 0) {
                frameWidth++;
            }
            Log.d(TAG, "frameWidth: " + frameWidth);
            // The frame is drawn on a full-size copy so the caller's bitmap stays untouched; the
            // copy is recycled right after its pixels are read.
            srcFrameBitmap = Bitmap.createBitmap(input.getWidth(), input.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(srcFrameBitmap);
            canvas.drawBitmap(input, 0f, 0f, null);

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(FRAME_COLOR);
            paint.setStrokeWidth(frameWidth);

            // A stroke is centred on its path, so insetting by half its width keeps the whole
            // outer frame inside regionOut. The inner RECT frame is drawn on regionIn itself,
            // without anti-aliasing.
            int gap = frameWidth / 2;
            Rect region = new Rect(regionOut.left + gap, regionOut.top + gap,
                    regionOut.right - gap, regionOut.bottom - gap);

            if (mode == DROSTE_MODE_RECT) {
                canvas.drawRect(region, paint);
                paint.setAntiAlias(false);
                canvas.drawRect(regionIn, paint);
            } else if (mode == DROSTE_MODE_OVAL) {

                paint.setAntiAlias(true);
                canvas.drawOval(new RectF(region), paint);
            }

        }

        int croppedWidth = regionOut.width();
        int croppedHeight = regionOut.height();
        int[] croppedSrc = new int[croppedWidth * croppedHeight];
        srcFrameBitmap.getPixels(croppedSrc, 0, croppedWidth, regionOut.left, regionOut.top,
                croppedWidth, croppedHeight);

        if (drawFrame) {
            srcFrameBitmap.recycle();
        }

        // scaleFactor is the inner-to-outer size ratio on whichever axis gives the larger value;
        // for example, an inner 200x100 in an outer 999x500 gives max(0.2002, 0.2) = 0.2002.
        float xScale = (float) regionIn.width() / croppedWidth;
        float yScale = (float) regionIn.height() / croppedHeight;
        float scaleFactor = Math.max(xScale, yScale);

        Log.d(TAG, "xScale: " + xScale + ", yScale: " + yScale + ", scaleFactor: " + scaleFactor);

        int[] output = new int[outputWidth * outputHeight];

        ArrayList<FramePoint> framePixels = new ArrayList<FramePoint>();
        float[] hCoordinates = new float[outputWidth];
        float[] vCoordinates = new float[outputHeight];

        for (int i = 0; i < outputHeight; i++) {
            vCoordinates[i] = 2f * ((float) i / outputHeight) - 1f;
        }

        for (int i = 0; i < outputWidth; i++) {
            hCoordinates[i] = 2f * (i / (outputWidth + 0.01f)) - 1f;
        }

        // shift for picture that regionIn center not in the regionOut center
        float rc1 = regionOut.centerX();
        float rc2 = regionOut.centerY();
        float c1 = regionIn.centerX();
        float c2 = regionIn.centerY();
        // The shift is the inner centre's offset from the outer centre in units of half the outer
        // size; for example, inner centre 550 against outer centre 499 in a box 999 wide gives
        // 51/499.5 = 0.102.
        float shiftX = (c1 - rc1) / ((float)croppedWidth * 0.5f);
        float shiftY = (c2 - rc2) / ((float)croppedHeight * 0.5f);
        float offsetX = shiftX;
        float offsetY = shiftY;
        // The offset sums the shift over the nested copies: fifteen rounds of offset = shift +
        // offset*s give shift*(1+s+...+s^15), about shift/(1-s). For example, shift 0.1 with s =
        // 0.2 gives 0.125.
        for (int i = 0; i < 15; i++) {
            offsetX = shiftX + offsetX * scaleFactor;
            offsetY = shiftY + offsetY * scaleFactor;
        }
        Log.d(TAG, "srcCx: " + rc1 + ", innerCx: " + c1 + ", shiftX: " + shiftX +
                ", offsetX: " + offsetX);
        Log.d(TAG, "srcCy: " + rc2 + ", innerCy: " + c2 + ", shiftY: " + shiftY +
                ", offsetY: " + offsetY);

        Log.d(TAG, "---init");

        Log.d(TAG, "+++sprial");

        // Four workers run the native mapping on shared arrays, and doneSignal makes this thread
        // wait for all of them before output is read.
        CountDownLatch startSignal = new CountDownLatch(1);
        CountDownLatch doneSignal = new CountDownLatch(DROSTE_PROCESS_THREAD_NUM);

        for (int i = 0; i < DROSTE_PROCESS_THREAD_NUM; i++) {
            new Thread(new DrosteRunable2(startSignal, doneSignal, croppedWidth, croppedHeight,
                    croppedSrc, hCoordinates, vCoordinates, scaleFactor, outputWidth, outputHeight,
                    output, i, DROSTE_PROCESS_THREAD_NUM, mode, zoom, shiftX, shiftY, offsetX,
                    offsetY, framePixels)).start();
        }

        try {
            startSignal.countDown();
            doneSignal.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "---sprial");

        Bitmap out = null;
        // Only OVAL mode softens the frame: each entry in framePixels gets the weighted mean of
        // its 5x5 neighbourhood. Reading from output and writing to the clone output2 keeps pixels
        // already softened from feeding later ones.
        if (mode == DROSTE_MODE_OVAL) {
            Log.d(TAG, "+++ blur frame");

            int[] output2 = output.clone();
            // filter2d divides by the kernel's sum, so these weights need not add up to 1.
            float[] kernal = new float[25];
            kernal[0] = 0.0073f; kernal[1] = 0.0327f;  kernal[2] = 0.0539f; kernal[3] = 0.0327f; kernal[4] = 0.0073f;
            kernal[5] = 0.0327f; kernal[6] = 0.1467f;  kernal[7] = 0.2419f; kernal[8] = 0.1467f; kernal[9] = 0.0327f;
            kernal[10] = 0.0539f; kernal[11] = 0.2419f; kernal[12] = 0.3989f; kernal[13] = 0.2419f; kernal[14] = 0.0539f;
            kernal[15] = 0.0327f; kernal[16] = 0.1467f; kernal[17] = 0.2419f; kernal[18] = 0.1467f; kernal[19] = 0.0327f;
            kernal[20] = 0.0073f; kernal[21] = 0.0327f; kernal[22] = 0.0539f; kernal[23] = 0.0327f; kernal[24] = 0.0073f;

            Log.d(TAG, "framePixels size: " + framePixels.size());

            for (int i = 0; i < framePixels.size(); i++) {
                FramePoint point = framePixels.get(i);
                if (point != null) {
                    filter2d(output, output2, kernal, 5, point.x, point.y, outputWidth, outputHeight);
                }
            }

            Log.d(TAG, "--- blur frame");

            out = outputBitmap(output2, outputWidth, outputHeight);
        } else {
            out = outputBitmap(output, outputWidth, outputHeight);
        }

        return out;
    }

    /**
     * This code reads only x and y, as the output column and row that filter2d softens.
     */
    private static class FramePoint {
        float d_r;
        float d_c;
        int f_r;
        int f_c;
        int x;
        int y;
    }

    /**
     * Tests whether output pixel (r, c), mapped to [-1,1] and moved by the shift, lies on a thin
     * ring from radius scaleFactor to scaleFactor+0.003, using the radius that temp.r() reports.
     * temp is scratch space supplied by the caller and is overwritten.
     */
    private static boolean isEdge2(int r, int c, int srcHeight, int srcWidth, Complex temp, float shiftX,
                                   float shiftY, float scaleFactor) {
        temp.re = (float)c / srcWidth; temp.re = temp.re * 2f - 1f;
        temp.im = (float)r / srcHeight; temp.im = temp.im * 2f - 1f;
        temp.re = temp.re - shiftX;
        temp.im = temp.im - shiftY;
        float radius = temp.r();
        if ((radius >= scaleFactor) && (radius < scaleFactor + 0.003)) {
            return true;
        }
        return false;
    }

    /**
     * Worker for DrostePlay.init: each of N instances passes its index to drosteMapRunNative,
     * which writes cacheMapRe and cacheMapIm. Those arrays go to drosteRun3Native again for every
     * animation frame, so init waits for all workers before it marks itself READY.
     */
    private static class CacheMapRunnable implements Runnable {
        final CountDownLatch startSignal;
        final CountDownLatch doneSignal;
        final float[] hCoordinates;
        final float[] vCoordinates;
        final float scaleFactor;
        final int outputWidth;
        final int outputHeight;
        final float[] cacheMapRe;
        final float[] cacheMapIm;
        final float shiftX;
        final float shiftY;

        Complex base;
        Complex expo;
        Complex result;
        Complex temp1;
        Complex temp2;

        private int index;
        private int N;

        CacheMapRunnable(CountDownLatch startSignal, CountDownLatch doneSignal,
                         float[] hCoordinates, float[] vCoordinates, float scaleFactor,
                         int outputWidth, int outputHeight, float shiftX, float shiftY,
                         float[] cacheMapRe, float[] cacheMapIm, int idx, int N) {
            this.startSignal = startSignal;
            this.doneSignal = doneSignal;

            this.hCoordinates = hCoordinates;
            this.vCoordinates = vCoordinates;
            this.scaleFactor = scaleFactor;
            this.outputWidth = outputWidth;
            this.outputHeight = outputHeight;

            this.base = new Complex(0f, 0f);
            this.expo = new Complex(SPIRAL_NUMBER * 1f, SPIRAL_NUMBER * 1f * (float)Math.log(scaleFactor) / PI_X2);
            this.result = new Complex(0f, 0f);
            this.temp1 = new Complex(0f, 0f);
            this.temp2 = new Complex(0f, 0f);

            this.index = idx;
            this.N = N;

            this.cacheMapRe = cacheMapRe;
            this.cacheMapIm = cacheMapIm;
            this.shiftX = shiftX;
            this.shiftY = shiftY;
        }

        public void run() {
            try {
                startSignal.await();
                doWork();
                doneSignal.countDown();
            } catch (InterruptedException ex) {
            }
        }

        // create cache map for droste
        void doWork() {
            Log.d(TAG, "+++doInBackground2");

            drosteMapRunNative(hCoordinates, vCoordinates, scaleFactor, outputWidth, outputHeight,
                    shiftX, shiftY, cacheMapRe, cacheMapIm, index, N);

            Log.d(TAG, "---doInBackground2 count: " + doneSignal.getCount());
        }
    }

    private static native void drosteMapRunNative(float[] hCoordinates, float[] vCoordinates, float scaleFactor,
                                                  int outputWidth, int outputHeight, float shiftX, float shiftY,
                                                  float[] cacheMapRe, float[] cacheMapIm, int index, int N);

    /**
     * Worker for the still drosteEffect: all of its work is one drosteRun2Native call with its
     * index among N, on the shared output array and framePixels.
     */
    private static class DrosteRunable2 implements Runnable {
        private final CountDownLatch startSignal;
        private final CountDownLatch doneSignal;
        final int srcWidth;
        final int srcHeight;
        final int[] srcAry;
        final float[] hCoordinates;
        final float[] vCoordinates;
        final float scaleFactor;
        final int outputWidth;
        final int outputHeight;
        final int[] output;
        final ArrayList<FramePoint> framePixels;

        private int mode = DROSTE_MODE_RECT;

        Complex base;
        Complex expo;
        Complex result;
        Complex temp1;
        Complex temp2;
        Complex resultTemp;

        private int index;
        private int N;
        float zoom;
        float shiftX;
        float shiftY;
        float offsetX;
        float offsetY;

        DrosteRunable2(CountDownLatch startSignal, CountDownLatch doneSignal, int srcWidth,
                       int srcHeight, int[] srcAry, float[] hCoordinates, float[] vCoordinates,
                       float scaleFactor, int outputWidth, int outputHeight, int[] output, int idx,
                       int N, int mode, float zoom, float shiftX, float shiftY, float offsetX,
                       float offsetY, ArrayList<FramePoint> framePixels) {
            this.startSignal = startSignal;
            this.doneSignal = doneSignal;
            this.srcWidth = srcWidth;
            this.srcHeight = srcHeight;
            this.srcAry = srcAry;
            this.hCoordinates = hCoordinates;
            this.vCoordinates = vCoordinates;
            this.scaleFactor = scaleFactor;
            this.outputWidth = outputWidth;
            this.outputHeight = outputHeight;
            this.output = output;

            this.base = new Complex(0f, 0f);
            this.expo = new Complex(SPIRAL_NUMBER * 1f, SPIRAL_NUMBER * 1f * (float)Math.log(scaleFactor) / PI_X2);
            this.result = new Complex(0f, 0f);
            this.temp1 = new Complex(0f, 0f);
            this.temp2 = new Complex(0f, 0f);
            this.resultTemp = new Complex(0f, 0f);

            this.index = idx;
            this.N = N;
            this.mode = mode;
            // zoom 0..100 becomes a factor from 1 to 1/scaleFactor; with scaleFactor 0.2, zoom 0
            // gives 1, 50 gives 3 and 100 gives 5.
            this.zoom = (1.0f / scaleFactor - 1.0f) / 100 * zoom + 1.0f;
            this.shiftX = shiftX;
            this.shiftY = shiftY;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.framePixels = framePixels;
        }

        public void run() {
            try {
                startSignal.await();
                doWork();
                doneSignal.countDown();
            } catch (InterruptedException ex) {
            }
        }

        void doWork() {
            drosteRun2Native(srcWidth, srcHeight, srcAry, hCoordinates, vCoordinates, scaleFactor,
                    outputWidth, outputHeight, output, index, N, mode, zoom, shiftX, shiftY,
                    offsetX, offsetY, framePixels);

            Log.d(TAG, "---doInBackground2 count: " + doneSignal.getCount());
        }
    }

    private static native void drosteRun2Native(int srcWidth, int srcHeight, int[] srcAry, float[] hCoordinates,
                                                float[] vCoordinates, float scaleFactor, int outputWidth,
                                                int outputHeight, int[] output, int index, int N, int mode,
                                                float zoom, float shiftX, float shiftY, float offsetX,
                                                float offsetY, ArrayList<FramePoint> framePixels);

    /**
     * Java form of the droste mapping for a column band. It takes the complex power, divides by
     * zoom through Complex.dividedBy, scales the point into the band between the inner bound
     * scaleFactor and the outer bound 1, and samples croppedSrc there. RECT uses square bounds and
     * OVAL uses circles through result.r().
     */
    private static class DrosteRunable implements Runnable {
        private final CountDownLatch startSignal;
        private final CountDownLatch doneSignal;
        final int croppedWidth;
        final int croppedHeight;
        final int[] croppedSrc;
        final float[] hCoordinates;
        final float[] vCoordinates;
        final float scaleFactor;
        final int outputWidth;
        final int outputHeight;
        final int[] output;

        private int mode = DROSTE_MODE_RECT;

        Complex base;
        Complex expo;
        Complex result;
        Complex temp1;
        Complex temp2;
        Complex resultTemp;

        private int index;
        private int N;
        float zoom;

        DrosteRunable(CountDownLatch startSignal, CountDownLatch doneSignal, int croppedWidth,
                      int croppedHeight, int[] croppedSrc, float[] hCoordinates, float[] vCoordinates,
                      float scaleFactor, int outputWidth, int outputHeight, int[] output, int idx,
                      int N, int mode, float zoom) {
            this.startSignal = startSignal;
            this.doneSignal = doneSignal;
            this.croppedWidth = croppedWidth;
            this.croppedHeight = croppedHeight;
            this.croppedSrc = croppedSrc;
            this.hCoordinates = hCoordinates;
            this.vCoordinates = vCoordinates;
            this.scaleFactor = scaleFactor;
            this.outputWidth = outputWidth;
            this.outputHeight = outputHeight;
            this.output = output;

            this.base = new Complex(0f, 0f);
            this.expo = new Complex(SPIRAL_NUMBER * 1f, SPIRAL_NUMBER * 1f * (float)Math.log(scaleFactor) / PI_X2);
            this.result = new Complex(0f, 0f);
            this.temp1 = new Complex(0f, 0f);
            this.temp2 = new Complex(0f, 0f);
            this.resultTemp = new Complex(0f, 0f);

            this.index = idx;
            this.N = N;
            this.mode = mode;
            this.zoom = zoom;
        }

        public void run() {
            try {
                startSignal.await();
                doWork();
                doneSignal.countDown();
            } catch (InterruptedException ex) {
            }
        }

        void doWork() {
            // The columns are split evenly by integer division, as in the other workers.
            int begin = index * outputWidth / N;
            int end = (index + 1) * outputWidth / N;
            float offset_x = 0f;
            float offset_y = 0f;
            Complex temp = new Complex(0f, 0f);
            temp.exponential();

            try {
                startSignal.await();
                Log.d(TAG, "+++doInBackground2");

                for (int y = 0; y < outputHeight; y++) {
                    base.im = vCoordinates[y] + offset_y;
                    for (int x = begin; x < end; x++) {
                        base.re = hCoordinates[x] - offset_x;

                        // catch zero
                        if (base.abs2() < 0.f) {
                            result.re = 0;
                            result.im = 0;
                        } else {
                            Complex.cPow(base, expo, result, temp1, temp2);
                            // enlarge zoom
                            Complex.dividedBy(zoom, result);
                        }

                        // The point is shrunk by scaleFactor while it lies outside the outer
                        // bound, at most MAX_RECURRENCE (10) times.
                        for (int j = 0; j < MAX_RECURRENCE; j++) {
                            if (mode == DROSTE_MODE_RECT) {
                                if (((Math.abs(result.re) > 1f) || (Math.abs(result.im) > 1f))) {
                                    result.re *= scaleFactor;
                                    result.im *= scaleFactor;
                                } else {
                                    break;
                                }
                            } else if (mode == DROSTE_MODE_OVAL) {
                                if (result.r() > 1f) {
                                    result.re *= scaleFactor;
                                    result.im *= scaleFactor;
                                } else {
                                    break;
                                }
                            }
                        }

                        // Then it is enlarged by 1/scaleFactor while it lies inside the inner
                        // bound, so it ends in the band between scaleFactor and 1, where
                        // croppedSrc holds the picture without nesting.
                        for (int j = 0; j < MAX_RECURRENCE; j++) {
                            if (mode == DROSTE_MODE_RECT) {
                                if ((Math.abs(result.re) < scaleFactor) && (Math.abs(result.im) < scaleFactor)) {
                                    result.re /= scaleFactor;
                                    result.im /= scaleFactor;
                                } else {
                                    break;
                                }
                            } else if (mode == DROSTE_MODE_OVAL) {
                                if (result.r() < scaleFactor) {
                                    result.re /= scaleFactor;
                                    result.im /= scaleFactor;
                                } else {
                                    break;
                                }
                            }
                        }

                        // convert the base result from [-1,1] to [0,1]
                        result.re = (result.re + 1f) / 2f;
                        result.im = (result.im + 1f) / 2f;

                        int r = (int) (result.im * croppedHeight);
                        int c = (int) (result.re * croppedWidth);

                        if (r > croppedHeight - 1) {
                            r = croppedHeight - 1;
                            Log.d(TAG, "(r > croppedHeight - 1), x: " + x + ", y: " + y);
                        }
                        if (c > croppedWidth - 1) {
                            c = croppedWidth - 1;
                            Log.d(TAG, "(c > croppedWidth - 1), x: " + x + ", y: " + y);
                        }

                        int pixel = croppedSrc[croppedWidth * r + c];

                        output[outputWidth * y + x] = pixel;
                    }
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            Log.d(TAG, "---doInBackground2 count: " + doneSignal.getCount());
        }
    }

    /**
     * Reusable worker for DrostePlay's animation. Decoder keeps one per looper thread, calls set,
     * posts it for each frame, and drosteRun3Native renders this worker's share of the frame from
     * the cached map.
     */
    private static class DrosteRunable3 implements Runnable {
        private CountDownLatch startSignal;
        private CountDownLatch doneSignal;
        int srcWidth;
        int srcHeight;
        int[] srcAry;
        float[] cacheMapRe;
        float[] cacheMapIm;
        float scaleFactor;
        int outputWidth;
        int outputHeight;
        int[] output;

        private int mode = DROSTE_MODE_RECT;

        Complex result;
        Complex resultTemp;
        float zoom;
        float shiftX;
        float shiftY;
        float offsetX;
        float offsetY;

        private int index;
        private int N;

        DrosteRunable3() {
            this.result = new Complex(0f, 0f);
            this.resultTemp = new Complex(0f, 0f);
        }

        /**
         * set must be called before each post, since every frame brings a new output array, new
         * latches and the current zoom.
         */
        void set(CountDownLatch startSignal, CountDownLatch doneSignal, int srcWidth, int srcHeight,
                 int[] srcAry, float[] cacheMapRe, float[] cacheMapIm, float scaleFactor,
                 int outputWidth, int outputHeight, int[] output, int idx, int N, int mode,
                 float zoom, float shiftX, float shiftY, float offsetX, float offsetY) {
            this.startSignal = startSignal;
            this.doneSignal = doneSignal;
            this.srcWidth = srcWidth;
            this.srcHeight = srcHeight;
            this.srcAry = srcAry;
            this.scaleFactor = scaleFactor;
            this.outputWidth = outputWidth;
            this.outputHeight = outputHeight;
            this.output = output;

            this.index = idx;
            this.N = N;
            this.mode = mode;
            this.zoom = zoom;
            this.shiftX = shiftX;
            this.shiftY = shiftY;
            this.offsetX = offsetX;
            this.offsetY = offsetY;

            this.cacheMapRe = cacheMapRe;
            this.cacheMapIm = cacheMapIm;
        }

        /**
         * An ArrayIndexOutOfBoundsException from the native call is logged and clears this
         * worker's output reference. The latch is still counted down, so Decoder does not wait on
         * a worker that failed this way.
         */
        public void run() {
            try {
                startSignal.await();
                try {
                    doWork();
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    output = null;
                }
                doneSignal.countDown();
            } catch (InterruptedException ex) {
            }
        }

        void doWork() {
            drosteRun3Native(srcWidth, srcHeight, srcAry, cacheMapRe, cacheMapIm, scaleFactor, outputWidth,
                    outputHeight, output, index, N, mode, zoom, shiftX, shiftY, offsetX, offsetY);
        }
    }

    /**
     * DrostePlay's Player calls this on its own thread; the bitmap passed is the shared output,
     * which is rewritten for every frame and recycled by clear.
     */
    public interface DrosteListener {

        /**
         * next frame for DrostePlay.
         * @param b  output bitmap
         * @param zoom    0 - 100;  0: no zoom   100: max zoom
         */
        void onNextFrame2(Bitmap b, float zoom);
    }

    /**
     *
     * DrostePlay
     *
     * Use producer-consumer pattern
     *
     */
    public static class DrostePlay {
        /**
         * Animated droste zoom. init crops and frames the picture and builds a coordinate map
         * once. A Decoder thread then renders frames at rising zoom on four looper threads into a
         * queue of ten, and a Player thread shows one every 76 ms (1000/13 truncated) through the
         * listener.
         */
        private static final float FRAME_RATE = 13f;
        /**
         * The output pixel budget is 720*720 = 518400. For example, a 4000x3000 input gives rate
         * sqrt(12000000/518400) = 4.81 and an 831x623 output.
         */
        private static final int LIMIT_LENGTH = 720 * 720;
        private Bitmap output;
        /**
         * Guards the output bitmap: Player's setPixels and listener call, and clear's recycle, all
         * run under it.
         */
        private Object lock;

        /**
         * With capacity 10, put blocks the decoder when the player falls behind or is paused,
         * which bounds memory to ten frame arrays plus the one being built.
         */
        private ArrayBlockingQueue<Frame> mQueue;
        private final int queueSize = 10;

        private Decoder decoder;
        private Player player;
        private Thread mPlayerThread = null;
        private Thread mDecoderThread = null;
        private DrosteListener mListener;

        private int outputWidth;
        private int outputHeight;

        private float[] cacheMapRe;
        private float[] cacheMapIm;

        private static DrostePlay sInstance = null;

        /**
         * The current zoom factor; Decoder reads it for each frame, raises it from 1 towards
         * 1/scaleFactor and wraps it back to 1.
         */
        float zoom = 1.0f;
        private int[] srcAry;
        private int srcWidth;
        private int srcHeight;
        private float scaleFactor;
        private int mode;
        private float shiftX;
        private float shiftY;
        private float offsetX;
        private float offsetY;
        /**
         * Speed from 0 to 100; init and reset set it back to 0, and each new Decoder takes its
         * zoomGap from it.
         */
        private float speed = 0f;
        /** Frame type used by init: 0 none, 1 white, 2 black. */
        private int mFrameType = 1;

        private State state;

        private DrostePlay() {
            lock = new Object();
            state = State.INACTIVE;
        }

        /**
         * getInstacnce.
         * @return
         */
        public static synchronized DrostePlay getInstacnce() {
            // A single shared player: a later call resets the existing instance, stopping any
            // playback and dropping its listener, so the caller gets it back INACTIVE and must
            // call init again.
            if (sInstance == null) {
                sInstance = new DrostePlay();
            } else {
                sInstance.reset();
            }
            return sInstance;
        }

        /**
         * init.
         * @param input
         * @param regionIn    region to effect
         * @param mode       DROSTE_MODE_RECT,  DROSTE_MODE_OVAL
         * @param listener  listener.onNextFrame2  is the callback when the next frame generated
         */
        /** Droste animation with a frame type from the editor; the shape is the droste mode. */
        public void init(Bitmap input, Rect regionIn, int frameType, int shape, DrosteListener listener) {
            // frameType 0 draws no frame, 2 draws a black one and any other value a white one. The
            // field is set only for the nested init and is restored to 1 in finally, so calling
            // the four-argument init directly always frames in white.
            mFrameType = frameType;
            try {
                init(input, regionIn, shape, listener);
            } finally {
                mFrameType = 1;
            }
        }

        /**
         * Prepares a playback and requires state INACTIVE. It shrinks the output to the pixel
         * budget and fits the outer box around regionIn as drosteEffect does. It draws frames on a
         * copy, runs four CacheMapRunnable workers to fill the coordinate cache, stores the crop
         * and geometry for Decoder, and ends in READY.
         */
        public void init(Bitmap input, Rect regionIn, final int mode, DrosteListener listener) {
            Log.i(TAG, "DrostePlay init");

            if (state != State.INACTIVE) {
                throw new IllegalStateException("state error, current state: " + state);
            }

            speed = 0f;

            int srcWidth = input.getWidth();
            int srcHeight = input.getHeight();

            int outputWidth = srcWidth;
            int outputHeight = srcHeight;
            int length = outputWidth * outputHeight;
            // Dividing both sides by the square root of the area ratio keeps the aspect ratio and
            // brings the area under the budget.
            if (length > LIMIT_LENGTH) {
                float rate = (float) Math.sqrt(length / (float) LIMIT_LENGTH);
                outputWidth = (int) (outputWidth / rate);
                outputHeight = (int) (outputHeight / rate);
            }

            boolean drawFrame = mFrameType != 0;

            // The cache arrays hold one entry per output pixel and are allocated before regionIn
            // is checked.
            cacheMapRe = new float[outputWidth * outputHeight];
            cacheMapIm = new float[outputWidth * outputHeight];

            Log.d(TAG, "DrostePlay init, input.width: " + input.getWidth() + ", input.height: " +
                    input.getHeight() + ", mode: " + mode + ", outputHeight: " + outputHeight + ", outputWidht: " + outputWidth);

            if ((regionIn.left < 0) ||(regionIn.top < 0) || (regionIn.right >= srcWidth) ||
                (regionIn.bottom >= srcHeight)) {
                throw new IllegalArgumentException("regionIn error. regionIn must within image."
                        + "current regionIn: " + regionIn);
            }

            if ((outputWidth < 1) || (outputHeight < 1)) {
                throw new IllegalArgumentException("output width and height must greater than 0"
                        + "current outputWidth: " + outputWidth + ", outputHeight: " + outputHeight);
            }

            Rect regionOut = new Rect();

            int left;
            int right;
            int top;
            int bottom;

            float ratio1 = ((float)srcWidth / regionIn.width());
            float ratio2 = ((float)srcHeight / regionIn.height());

            // Same outer box as drosteEffect: it spans the side along which the inner region fits
            // fewer times, keeps the inner aspect on the other side, and is shifted back inside
            // when it would cross a border.
            if (ratio1 < ratio2) {
                Log.d(TAG, "full width");
                left = 0;
                right = srcWidth - 1;
                int deltaY = (int)(regionIn.height() * ratio1 / 2.0f);
                int remainTop = 0;
                int remainBottom = 0;
                top = 0;
                bottom = srcHeight - 1;

                if (regionIn.centerY() - deltaY < 0) {
                    remainBottom = -(regionIn.centerY() - deltaY);
                } else {
                    top = regionIn.centerY() - deltaY;
                }

                if (regionIn.centerY() + deltaY > srcHeight - 1) {
                    remainTop = (regionIn.centerY() + deltaY) - (srcHeight - 1);
                } else {
                    bottom = regionIn.centerY() + deltaY;
                }

                top = top - remainTop;
                bottom = bottom + remainBottom;
            } else {
                Log.d(TAG, "full height");
                top = 0;
                bottom = srcHeight - 1;
                int deltaX = (int)(regionIn.width() * ratio2 / 2.0f);
                int remainLeft = 0;
                int remainRight = 0;
                left = 0;
                right = srcWidth - 1;

                if (regionIn.centerX() - deltaX < 0) {
                    remainRight = -(regionIn.centerX() - deltaX);
                } else {
                    left = regionIn.centerX() - deltaX;
                }

                if (regionIn.centerX() + deltaX > srcWidth - 1) {
                    remainLeft = (regionIn.centerX() + deltaX) - (srcWidth - 1);
                } else {
                    right = regionIn.centerX() + deltaX;
                }

                left = left - remainLeft;
                right = right + remainRight;
            }

            if (left < 0) {
                left = 0;
            }
            if (top < 0) {
                top = 0;
            }
            if (right >= srcWidth) {
                right = srcWidth - 1;
            }
            if (bottom >= srcHeight) {
                bottom = srcHeight - 1;
            }

            regionOut.set(left, top, right, bottom);

            float ratioIn = (float)regionIn.height() / regionIn.width();
            float ratioOut = (float)regionOut.height() / regionOut.width();

            Log.d(TAG, "ratioIn: " + ratioIn + "ratioOut: " + ratioOut);

            Log.d(TAG, "init, regionIn: " + regionIn + ", regionOut: " + regionOut
                    + ", outputWidth: " + outputWidth + ", outputHeight: " + outputHeight);

            Bitmap srcFrameBitmap = input;
            if (drawFrame) {
                float frameWidthRatio = 0.02f;

                // draw frame for both regionOut and regionIn
                if (mode == DROSTE_MODE_RECT) {
                    frameWidthRatio = 0.009f;
                } else if (mode == DROSTE_MODE_OVAL) {
                    frameWidthRatio = 0.009f;
                }

                // Here both shapes use 0.9% of the shorter side, made odd; for example, a
                // 1080-pixel side gives 9.
                float smallS = Math.min(input.getWidth(), input.getHeight());
                int frameWidth = (int) (smallS * frameWidthRatio);
                if (frameWidth % 2 == 0) {
                    frameWidth++;
                }
                Log.d(TAG, "frameWidth: " + frameWidth);
                srcFrameBitmap = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(srcFrameBitmap);
                canvas.drawBitmap(input, 0f, 0f, null);

                Paint paint = new Paint();
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(mFrameType == 2 ? Color.BLACK : FRAME_COLOR);
                paint.setStrokeWidth(frameWidth);

                int gap = frameWidth / 2;
                Rect region = new Rect(regionOut.left + gap, regionOut.top + gap,
                        regionOut.right - gap, regionOut.bottom - gap);

                // RECT draws rectangles at the inset regionOut and at regionIn; OVAL draws
                // anti-aliased ovals at both.
                if (mode == DROSTE_MODE_RECT) {
                    canvas.drawRect(region, paint);
                    paint.setAntiAlias(false);
                    canvas.drawRect(regionIn, paint);
                } else if (mode == DROSTE_MODE_OVAL) {

                    paint.setAntiAlias(true);
                    canvas.drawOval(new RectF(region), paint);
                    canvas.drawOval(new RectF(regionIn), paint);
                }

            }

            // srcAry holds the outer box's pixels; every frame samples this crop, not the whole
            // picture.
            int srcWidth2 = regionOut.width();
            int srcHeight2 = regionOut.height();
            int[] srcAry = new int[srcWidth2 * srcHeight2];
            srcFrameBitmap.getPixels(srcAry, 0, srcWidth2, regionOut.left, regionOut.top,
                    srcWidth2, srcHeight2);

            if (drawFrame) {
                srcFrameBitmap.recycle();
            }

            float xScale = (float) regionIn.width() / srcWidth2;
            float yScale = (float) regionIn.height() / srcHeight2;
            float scaleFactor = Math.max(xScale, yScale);

            Log.d(TAG, "xScale: " + xScale + ", yScale: " + yScale + ", scaleFactor: " + scaleFactor);

            float[] hCoordinates = new float[outputWidth];
            float[] vCoordinates = new float[outputHeight];

            for (int i = 0; i < outputHeight; i++) {
                vCoordinates[i] = 2f * ((float) i / outputHeight) - 1f;
            }

            for (int i = 0; i < outputWidth; i++) {
                hCoordinates[i] = 2f * (i / (outputWidth + 0.01f)) - 1f;
            }

            // shift for picture that regionIn center not in the regionOut center
            float rc1 = regionOut.centerX();
            float rc2 = regionOut.centerY();
            float c1 = regionIn.centerX();
            float c2 = regionIn.centerY();
            // Same shift and geometric offset sum as in drosteEffect, in half-crop units.
            float shiftX = (c1 - rc1) / ((float)srcWidth2 * 0.5f);
            float shiftY = (c2 - rc2) / ((float)srcHeight2 * 0.5f);
            float offsetX = shiftX;
            float offsetY = shiftY;
            for (int i = 0; i < 15; i++) {
                offsetX = shiftX + offsetX * scaleFactor;
                offsetY = shiftY + offsetY * scaleFactor;
            }
            Log.d(TAG, "srcCx: " + rc1 + ", innerCx: " + c1 + ", shiftX: " + shiftX +
                    ", offsetX: " + offsetX);
            Log.d(TAG, "srcCy: " + rc2 + ", innerCy: " + c2 + ", shiftY: " + shiftY +
                    ", offsetY: " + offsetY);

            Log.d(TAG, "---init");

            Log.d(TAG, "+++droste map");
            // Decoder needs the complete cache map, so this thread waits on doneSignal; an
            // interrupt is only logged and init carries on.
            CountDownLatch startSignal = new CountDownLatch(1);
            CountDownLatch doneSignal = new CountDownLatch(DROSTE_PROCESS_THREAD_NUM);

            for (int i = 0; i < DROSTE_PROCESS_THREAD_NUM; i++) {
                new Thread(new CacheMapRunnable(startSignal, doneSignal, hCoordinates, vCoordinates,
                        scaleFactor, outputWidth, outputHeight, shiftX, shiftY, cacheMapRe,
                        cacheMapIm, i, DROSTE_PROCESS_THREAD_NUM)).start();
            }

            try {
                startSignal.countDown();
                doneSignal.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The geometry fields are set only after the map is built; Decoder reads them on its
            // own thread for every frame.
            this.mode = mode;
            this.srcWidth = srcWidth2;
            this.srcHeight = srcHeight2;
            this.srcAry = srcAry;
            this.scaleFactor = scaleFactor;
            this.outputWidth = outputWidth;
            this.outputHeight = outputHeight;
            this.shiftX = shiftX;
            this.shiftY = shiftY;
            this.offsetX = offsetX;
            this.offsetY = offsetY;

            // The output is created under the same lock that Player and clear hold while they use
            // it.
            synchronized (lock) {
                output = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
            }

            mQueue = new ArrayBlockingQueue<Frame>(queueSize);

            mListener = listener;

            // The zoom loops over one nesting level, from 1 up to 1/scaleFactor; for example,
            // scaleFactor 0.2 gives 1 to 5.
            float zoomBegin = 1f;
            float zoomEnd = 1.0f / scaleFactor;
            // Constructing Decoder starts its four looper threads at once, and their handlers
            // appear asynchronously.
            decoder = new Decoder(zoomBegin, zoomEnd);
            player = new Player(outputWidth, outputHeight);

            state = State.READY;
            Log.d(TAG, "---drost map");
        }

        /**
         * start the play
         */
        public void start() {
            // Moves from READY to ACTIVE. The decoder thread is created once per init and runs
            // until reset, while a fresh player thread starts on each start.
            Log.i(TAG, "drostePlay start");

            if (state != State.READY) {
                throw new IllegalStateException("state error, current state: " + state);
            }

            decoder.decoding = true;
            if (mDecoderThread == null) {
                Log.d(TAG, "create decorder thread");
                mDecoderThread = new Thread(decoder);
                mDecoderThread.start();
            }

            Log.d(TAG, "create player thread");
            player.playing = true;
            mPlayerThread = new Thread(player);
            mPlayerThread.start();

            state = State.ACTIVE;
        }

        /**
         * pause the play
         */
        public void pause() {
            // Moves from ACTIVE to PAUSE. Only the player stops, and the interrupt wakes it from
            // take or sleep; the decoder keeps going until the queue holds ten frames and then
            // blocks in put.
            Log.i(TAG, "drostePlay pause");

            if (state != State.ACTIVE) {
                throw new IllegalStateException("state error, current state: " + state);
            }

            if (player != null) {
                player.playing = false;
            }

            if (mPlayerThread != null) {
                mPlayerThread.interrupt();
                mPlayerThread = null;
                if (state == State.ACTIVE) {
                    state = State.PAUSE;
                }
            }
        }

        /**
         * resume the play
         */
        public void resume() {
            // Moves from PAUSE to ACTIVE with a new thread over the same Player and queue, so
            // playback continues with the frames already decoded.
            Log.i(TAG, "drostePlay resume");

            if (state != State.PAUSE) {
                throw new IllegalStateException("state error, current state: " + state);
            }

            if (mPlayerThread != null) {
                Log.w(TAG, "state error.");
                return;
            }

            if (player != null) {
                player.playing = true;
            }
            mPlayerThread = new Thread(player);
            mPlayerThread.start();

            if (state == State.PAUSE) {
                state = State.ACTIVE;
            }
        }

        /**
         * reset the state
         */
        public void reset() {
            // Returns any other state to INACTIVE: it stops both loops, quits the looper threads
            // and drops the threads, player, decoder and listener. Clearing the queue frees room
            // for a decoder blocked in put. The single empty Frame enqueued afterwards, with its
            // null array, makes a player blocked in take leave its loop.
            Log.i(TAG, "drostePlay reset");

            if (state == State.INACTIVE) {
                Log.w(TAG, "DrostePlay reset, state error, current state: " + state);
                return;
            }

            if (player != null) {
                player.playing = false;
            }

            if (decoder != null) {
                decoder.reset();
            }

            mPlayerThread = null;
            mDecoderThread = null;
            player = null;
            decoder = null;

            if (mQueue != null) {
                mQueue.clear();
                try {
                    mQueue.put(new Frame());
                } catch (InterruptedException e) {
                }
            }
            mListener = null;

            speed = 0f;

            state = State.INACTIVE;
        }

        /**
         * clear the play
         */
        public void clear() {
            // reset plus recycling the shared output under lock, so a player inside its locked
            // section finishes first; a new init creates a fresh output.
            Log.i(TAG, "drostePlay clear");
            reset();
            synchronized (lock) {
                if (output != null) {
                    output.recycle();
                }
            }
        }

        public State getState() {
            return state;
        }

        /**
         * set the droste play speed
         * speed:  0 - 100;   0: no zoom.    100: max zoom.
         * @param speed
         */
        public void setSpeed(float speed) {
            // speed must be in 0..100, otherwise IllegalArgumentException is thrown; a running
            // decoder uses the new step from its next frame.
            if (speed < 0 || speed > 100) {
                throw new IllegalArgumentException("speed must be 0 - 100, current: " + speed);
            }
            this.speed = speed;
            if (decoder != null) {
                decoder.zoomGap = calDrosteZoomGap(speed);
            }
        }

        private float calDrosteZoomGap(float speed) {
            // The zoom step per frame grows linearly from 0.006 at speed 0 to 0.060 at speed 100,
            // with 50 giving 0.033. At speed 0, going from 1 to 5 takes about 667 frames.
            return (6f + 54f / 100f * speed) / 1000f;
        }

        /**
         *
         * Player Class
         *
         * Consumer
         *
         */
        private class Player implements Runnable {
            /**
             * Consumer: takes frames from the queue, copies each into the shared output bitmap
             * under lock, hands it to the listener and then sleeps. It remembers the size it was
             * built for and quits if a later init has set a different one.
             */
            boolean playing = false;
            int duration = (int)(1000f / FRAME_RATE);
            int outputW;
            int outputH;

            Player(int w, int h) {
                outputW = w;
                outputH = h;
            }

            public void run() {
                try {
                    while (playing) {
                        if ((outputW != outputWidth) || (outputH != outputHeight)) {
                            break;
                        }
                        Frame frame = mQueue.take();
                        // A null frame, or one with a null array like the one reset enqueues, ends
                        // the loop.
                        if ((frame == null) || (frame.byteArray == null)) {
                            break;
                        }
                        synchronized (lock) {
                            int[] showData = frame.byteArray;
                            float zoom = frame.zoom;
                            try {
                                // setPixels on an output that clear has recycled throws
                                // IllegalStateException, which is logged, and the loop goes on.
                                output.setPixels(showData, 0, outputWidth, 0, 0, outputWidth, outputHeight);
                                if (mListener != null) {
                                    mListener.onNextFrame2(output, zoom);
                                }
                            } catch (ArrayIndexOutOfBoundsException e) {
                                e.printStackTrace();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        }

                        // The fixed sleep after each frame caps playback at 13 frames a second;
                        // the interrupt from pause lands either here or in take.
                        Thread.sleep(duration);
                    }
                } catch (InterruptedException e) {
                }
            }
        }

        /**
         *
         * Decoder Class
         *
         * Producer
         *
         */
        private class Decoder implements Runnable {
            /**
             * Producer: for each frame it posts four DrosteRunable3 jobs to its looper threads,
             * waits for them, queues the frame and advances the zoom.
             */
            boolean decoding = false;
            float zoomBegin = 1f;
            /**
             * zoomGap starts from the speed at construction time; init sets speed to 0 just
             * before, so a new playback runs at the slowest step until setSpeed is called.
             */
            float zoomGap = calDrosteZoomGap(speed);
            float zoomEnd;
            DrosteRunable3[] drosteRunables;
            LooperThread[] loopThreads;

            Decoder(float zoomBegin, float zoomEnd) {
                Log.d(TAG, "zoomBegin: " + zoomBegin + ", zoomEnd: " + zoomEnd
                        + ", zoomGap: " + zoomGap);
                this.zoomBegin = zoomBegin;
                this.zoomEnd = zoomEnd;

                drosteRunables = new DrosteRunable3[DROSTE_PROCESS_THREAD_NUM];
                loopThreads = new LooperThread[DROSTE_PROCESS_THREAD_NUM];
                // The looper threads start here, and each thread's mHandler stays null until its
                // run has got that far; the NullPointerException catch in run handles that window.
                for (int i = 0; i < DROSTE_PROCESS_THREAD_NUM; i++) {
                    drosteRunables[i] = new DrosteRunable3();
                    loopThreads[i] = new LooperThread();
                    loopThreads[i].start();
                }
            }

            public void run() {
                while (decoding) {
                    if (FxConstants.DEBUG) {
                        Log.d(TAG, "+++sprial");
                    }

                    CountDownLatch startSignal = new CountDownLatch(1);
                    CountDownLatch doneSignal = new CountDownLatch(DROSTE_PROCESS_THREAD_NUM);

                    Frame frame = new Frame();
                    // Each frame gets a new array, because the queue may still hold earlier frames
                    // the player has not shown yet.
                    frame.byteArray = new int[outputWidth * outputHeight];

                    // The zoom reported to the listener is computed from the same zoom this frame
                    // is rendered at.
                    frame.zoom = calZoomForListener(zoom);

                    boolean retry = false;
                    for (int j = 0; j < DROSTE_PROCESS_THREAD_NUM; j++) {
                        try {
                            DrosteRunable3 runable = drosteRunables[j];
                            LooperThread looper = loopThreads[j];
                            boolean posted = false;
                            if (runable != null) {
                                runable.set(startSignal, doneSignal, srcWidth, srcHeight,
                                        srcAry, cacheMapRe, cacheMapIm, scaleFactor, outputWidth,
                                        outputHeight, frame.byteArray, j, DROSTE_PROCESS_THREAD_NUM, mode,
                                        zoom, shiftX, shiftY, offsetX, offsetY);
                                if (looper != null) {
                                    posted = looper.mHandler.post(runable);
                                }
                            }
                            // A worker that could not be posted is counted down here instead, so
                            // await still returns. retry then keeps the partly filled frame out of
                            // the queue and leaves the zoom unchanged, so the same zoom is
                            // rendered again.
                            if (!posted) {
                                retry = true;
                                doneSignal.countDown();
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            retry = true;
                            doneSignal.countDown();
                        }
                    }

                    try {
                        startSignal.countDown();
                        doneSignal.await();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }

                    if (FxConstants.DEBUG) {
                        Log.d(TAG, "---sprial");
                    }

                    if (!retry) {
                        try {
                            // Frames that finish after reset has cleared decoding are dropped.
                            if ((frame.byteArray != null) && (decoding == true)) {
                                mQueue.put(frame);
                            }
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }

                        // The zoom wraps to zoomBegin once it reaches zoomEnd; for example, with
                        // step 0.033 and end 5, one loop takes about 122 frames.
                        zoom = zoom + zoomGap;
                        if (zoom >= zoomEnd) {
                            zoom = zoomBegin;
                        }
                    }
                }
            }

            /**
             * Maps zoom 1..zoomEnd linearly to 0..100; for example, with zoomEnd 5, zoom 3 gives
             * 50.
             */
            private float calZoomForListener(float zoom) {
                return (zoom - 1f) * (100f / (zoomEnd - 1f));
            }

            /**
             * Stops the loop and quits each looper with quitSafely, which still handles messages
             * already due. The arrays are cleared, so a run loop in the middle of a frame finds
             * null entries and treats that frame as a retry.
             */
            void reset() {
                decoding = false;
                for (int i = 0; i < DROSTE_PROCESS_THREAD_NUM; i++) {
                    if (loopThreads[i] != null) {
                        loopThreads[i].mHandler.getLooper().quitSafely();
                    }
                    drosteRunables[i] = null;
                    loopThreads[i] = null;
                }
            }
        }

        /**
         * Lifecycle: INACTIVE becomes READY through init, READY becomes ACTIVE through start,
         * ACTIVE and PAUSE switch through pause and resume, and reset returns any state to
         * INACTIVE.
         */
        public enum State {
            ACTIVE,
            READY,
            INACTIVE,
            PAUSE
        }

        /**
         * One decoded frame: ARGB pixels of the output size and the 0..100 zoom reported with
         * them. A null array is reset's stop signal.
         */
        private class Frame {
            int[] byteArray;
            float zoom;
        }

        /**
         * A thread with its own Looper so that DrosteRunable3 jobs can be posted to it; mHandler
         * is null until run creates it, and quitting the looper ends the thread.
         */
        private class LooperThread extends Thread {
            public Handler mHandler;

            public void run() {
                Looper.prepare();
                mHandler = new Handler();
                Looper.loop();
            }
        }
    }

    /**
     * Writes a single pixel of des, (srcX, srcY), as the kernel-weighted mean of src around it,
     * replacing neighbours beyond the borders with the nearest border pixel. The sum is divided by
     * the kernel's total, and the result is opaque because Color.rgb sets alpha to 255. A kernel
     * width of 5 covers offsets -2..2, and an even width of 4 covers -2..1.
     */
    private static void filter2d(int[] src, int[] des, float[] kernal, int kernalW, int srcX,
                                int srcY, int srcWidth, int srcHeight) {
        int begin = -(kernalW / 2);
        int end = kernalW / 2;

        if (!isOdd(kernalW)) {
            end--;
        }
        int kernalIdxShift = -begin;

        float sumR = 0f;
        float sumG = 0f;
        float sumB = 0f;

        int col;
        int row;
        int srcIdx;
        int r;
        int g;
        int b;
        int kernalIdx;

        for (int i = begin; i <= end; i++) {
            for (int j = begin; j <= end; j++) {
                col = srcX + i;
                row = srcY + j;
                if (col < 0) {
                    col = 0;
                }
                if (col > srcWidth - 1) {
                    col = srcWidth - 1;
                }
                if (row < 0) {
                    row = 0;
                }
                if (row > srcHeight - 1) {
                    row = srcHeight - 1;
                }

                srcIdx = (row) * srcWidth + col;
                r = (src[srcIdx] >> 16) & 0xff;
                g = (src[srcIdx] >> 8) & 0xff;
                b = src[srcIdx] & 0xff;

                // The kernel is row-major with rows along y, so offset (i, j) reads row j+half and
                // column i+half.
                kernalIdx = (j + kernalIdxShift) * kernalW + (i + kernalIdxShift);

                sumR += r * kernal[kernalIdx];
                sumG += g * kernal[kernalIdx];
                sumB += b * kernal[kernalIdx];
            }
        }

        // normalize kernal
        float kernalSum = 0f;
        for (int i = 0; i < kernal.length; i++) {
            kernalSum += kernal[i];
        }

        int colorR = (int)(sumR / kernalSum);
        int colorG = (int)(sumG / kernalSum);
        int colorB = (int)(sumB / kernalSum);

        des[srcY * srcWidth + srcX] = Color.rgb(colorR, colorG, colorB);
    }

    private static boolean isOdd(int number) {
        return ((number & 1) == 1)? true: false;
    }
    //===================================  for drosteEffect end ==================================//

    //===================================  for drosteEffect1 =======================================//
    private static native void drosteRun3Native(int srcWidth, int srcHeight, int[] srcAry, float[] cacheMapRe,
                                                float[] cacheMapIm, float scaleFactor, int outputWidth,
                                                int outputHeight, int[] output, int index, int N, int mode,
                                                float zoom, float shiftX, float shiftY, float offsetX,
                                                float offsetY);
    //===================================  for drosteEffect1 end ===================================//

    //===================================  for polarPanorama =======================================//

    public static final int POLAR_MAX_OUTPUT_SIDE_LENGTH = 1080;
    private static final boolean POLAR_NATIVE_CALCULATE = false;
    private static final int POLAR_MAX_CIRCLE_RADIUS = 540;

    private static native int[] polarPanoramaNative(int[] src, int srcWidth, int srcHeight, boolean flip,
                                                    float rotate, int circleRadius);

    /**
     * Polar disc from the whole panorama, with a default output side of twice the panorama's
     * height.
     */
    public static Bitmap polarPanorama(Bitmap src, boolean flip, float rotate) {
        return polarPanorama(src, flip, rotate, src.getHeight() * 2);
    }

    /**
     * Polar disc from a region of the panorama, with a default output side of twice the panorama's
     * height.
     */
    public static Bitmap polarPanorama(Bitmap src, Rect region, boolean flip, float rotate) {
        return polarPanorama(src, region, flip, rotate, src.getHeight() * 2);
    }

    /**
     * Reads the whole bitmap as row-major ARGB ints and passes them on.
     */
    public static Bitmap polarPanorama(Bitmap src, boolean flip, float rotate, int desSideLength) {
        int height = src.getHeight();
        int width = src.getWidth();

        int[] src_pix = new int[height * width];
        src.getPixels(src_pix, 0, width, 0, 0, width, height);

        return polarPanorama(src_pix, width, height, flip, rotate, desSideLength);
    }

    /**
     * The region must lie inside the picture, with right and bottom as pixel indexes; only its
     * pixels are copied and mapped.
     */
    public static Bitmap polarPanorama(Bitmap src, Rect region, boolean flip, float rotate,
                                       int desSideLength) {
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        if ((region.left < 0) ||(region.top < 0) || (region.right >= srcWidth) ||
            (region.bottom >= srcHeight)) {
            throw new IllegalArgumentException("region error. region must within image."
                    + "current region: " + region + ", srcWidth: " + srcWidth + ", srcHeight: " + srcHeight);
        }

        int[] src_pix = new int[region.width() * region.height()];
        src.getPixels(src_pix, 0, region.width(), region.left, region.top,
                region.width(), region.height());

        return polarPanorama(src_pix, region.width(), region.height(), flip, rotate, desSideLength);
    }

    /**
     * Wraps the panorama into a disc: each output pixel's distance from the centre picks a source
     * row, and its angle picks a source column. The width is mapped to 360 plus 40 degrees, and
     * the first 40 degrees after the seam blend in the columns past 360 so the join fades. The
     * output side is desSideLength rounded down to even, in RGB_565.
     */
    public static Bitmap polarPanorama(int[] src, int srcWidth, int srcHeight, boolean flip,
                                       float rotate, int desSideLength) {
        Log.d(TAG, "polarPanorama, srcWidth: " + srcWidth + ", srcHeight: " + srcHeight
                + ", flip: " + flip + ", rotate: " + rotate + ", desSideLength: " + desSideLength);

        if ((src == null) || (src.length < 1)) {
            throw new IllegalArgumentException("src array error");
        }

        if ((rotate < 0.0f) || (rotate > 360.0f)) {
            throw new IllegalArgumentException("The rotate degree must be 0-360, "
                    + "current rotate: " + rotate);
        }

        if ((srcWidth < 2) || (srcHeight < 2) || (desSideLength < 2)) {
            throw new IllegalArgumentException("srcWidth, srcHeight and desSideLength must "
                    + "greater than 1.");
        }

        int circleRadius = desSideLength / 2;

        int circleImageWidth = circleRadius * 2;
        int circleImageHeight = circleRadius * 2;

        // rotationRad is 2pi minus rotate in radians; rotate 90 gives 3pi/2. rotate 0 gives 2pi,
        // which this check leaves as is, but every angle sum below is reduced by 2pi once it
        // reaches that value.
        float rotationRad = (float)Math.PI * 2 - rotate * ROTATE_UNIT;
        if (rotationRad > PI_X2) {
            rotationRad = rotationRad - PI_X2;
        }

        Log.d(TAG, "rotate: " + rotationRad);

        int blurW = 0;
        srcWidth = srcWidth - blurW;

        // Squared distances are capped at (R-1)^2, so corner pixels outside the circle repeat the
        // outermost ring instead of reading past the last source row.
        int threshold = (circleRadius - 1) * (circleRadius - 1);
        // temp1 is the number of source rows per pixel of radius; a 1000-row panorama with the
        // default side of 2000 gives R = 1000 and one row per pixel.
        float temp1 = (float) srcHeight / circleRadius;
        // temp2 is the number of source columns per radian across 2pi plus 40 degrees. A 4000-wide
        // panorama gives 3999/6.981 = 572.8, so angle 2pi lands on column 3599 and the last 400
        // columns hold the overlap.
        float temp2 = (srcWidth - 1) / (PI_X2 + BLUR_THETA);

        float theta_temp;
        float mappingH;
        float theta1;
        float theta2;
        float theta3;
        float theta4;
        int index1;
        int index2;
        int index3;
        int index4;

        int[] polars = new int[circleImageWidth * circleImageHeight];

        Log.d(TAG, "table +++");
        // Only the top-left quarter is looped; each pixel there also fills its three mirror
        // pixels, which share its distance and source row.
        int h = circleImageHeight / 2;
        int w = circleImageWidth / 2;
        for (int row = 0; row < h; row++) {
            int cY = row - circleRadius;
            int cY_x_cY = cY * cY;
            for (int col = 0; col < w; col++) {
                int cX = col - circleRadius;
                int temp = cX * cX + cY_x_cY;

                if (temp >= threshold) {
                    temp = threshold;
                }

                mappingH = (float) (Math.sqrt(temp) * temp1);

                // theta_temp (atan2 + pi) lies in [0, 2pi]. The mirrored pixels use 2pi - theta
                // (flipped vertically), pi - theta (flipped horizontally) and theta + pi (both);
                // each has the rotation added and is reduced by 2pi once.
                theta_temp = (float) (Math.atan2(cY, cX) + Math.PI);
                theta1 = theta_temp + rotationRad;
                if (theta1 >= PI_X2) {
                    theta1 = theta1 - PI_X2;
                }
                theta2 = PI_X2 - theta_temp + rotationRad;
                if (theta2 >= PI_X2) {
                    theta2 = theta2 - PI_X2;
                }
                theta3 = (float) (Math.PI - theta_temp + rotationRad);
                if (theta3 >= PI_X2) {
                    theta3 = theta3 - PI_X2;
                }
                theta4 = (float) (theta_temp + Math.PI + rotationRad);
                if (theta4 >= PI_X2) {
                    theta4 = theta4 - PI_X2;
                }

                // With flip false, the panorama's bottom row is at the centre and its top row at
                // the rim; flip true is the reverse. For example, radius 500 at one row per pixel
                // reads row 499 of 1000 unflipped and row 500 flipped.
                int idx_temp2 = flip ?
                        ((int) mappingH * srcWidth) : ((srcHeight - (int) mappingH - 1) * srcWidth);

                index1 = idx_temp2 + (int) (theta1 * temp2);
                index2 = idx_temp2 + (int) (theta2 * temp2);
                index3 = idx_temp2 + (int) (theta3 * temp2);
                index4 = idx_temp2 + (int) (theta4 * temp2);

                int row1 = row * circleImageWidth;
                int row2 = (circleImageHeight - row - 1) * circleImageWidth;
                int col2 = circleImageWidth - col - 1;

                // Blur the edge to avoid tear and zigzag
                polars[row1 + col] = src[index1];
                polars[row2 + col] = src[index2];
                polars[row1 + col2] = src[index3];
                polars[row2 + col2] = src[index4];

                // Within 40 degrees after the seam, a pixel mixes its own column with the column
                // one full turn further on, weighted by theta/BLUR_THETA. At 0 only the overlap
                // column counts and at 20 degrees each counts half, so the seam fades instead of
                // tearing.
                if (theta1 < BLUR_THETA) {
                    float theta = theta1 + PI_X2;
                    int index = idx_temp2 + (int) (theta * temp2);
                    polars[row1 + col] = getBlurColor(src, index1, index, theta1);
                }

                if (theta2 < BLUR_THETA) {
                    float theta = theta2 + PI_X2;
                    int index = idx_temp2 + (int) (theta * temp2);
                    polars[row2 + col] = getBlurColor(src, index2, index, theta2);
                }

                if (theta3 < BLUR_THETA) {
                    float theta = theta3 + PI_X2;
                    int index = idx_temp2 + (int) (theta * temp2);
                    polars[row1 + col2] = getBlurColor(src, index3, index, theta3);
                }

                if (theta4 < BLUR_THETA) {
                    float theta = theta4 + PI_X2;
                    int index = idx_temp2 + (int) (theta * temp2);
                    polars[row2 + col2] = getBlurColor(src, index4, index, theta4);
                }
            }
        }

        Log.d(TAG, "table ---");

        Log.d(TAG, "setPixels +++");
        Bitmap finalBmp = Bitmap.createBitmap(circleImageWidth, circleImageHeight,
                Bitmap.Config.RGB_565);
        finalBmp.setPixels(polars, 0, circleImageWidth, 0, 0, circleImageWidth, circleImageHeight);
        Log.d(TAG, "setPixels ---");

        return finalBmp;
    }

    /**
     * Mixes src[index1] with weight theta/BLUR_THETA and src[index2] with the remainder, per RGB
     * channel; the result is opaque.
     */
    private static int getBlurColor(int[] src, int index1, int index2, float theta) {
        int r1 = (src[index1] >> 16) & 0xff;
        int g1 = (src[index1] >> 8) & 0xff;
        int b1 = src[index1] & 0xff;
        int r2 = (src[index2] >> 16) & 0xff;
        int g2 = (src[index2] >> 8) & 0xff;
        int b2 = src[index2] & 0xff;

        float rate1 = theta / BLUR_THETA;
        float rate2 = 1f - rate1;

        int colorR = (int)(r1 * rate1 + r2 * rate2);
        int colorG = (int)(g1 * rate1 + g2 * rate2);
        int colorB = (int)(b1 * rate1 + b2 * rate2);

        return Color.rgb(colorR, colorG, colorB);
    }

    /**
     * Cross-fades the first blurW columns of each row with the last blurW columns, giving the left
     * pixel weight col/blurW, then drops the last blurW columns. For example, with blurW 100,
     * column 0 takes only the right copy and column 50 takes half of each. The result is
     * (width-blurW) x height, and blurW 0 returns a plain copy.
     */
    private static int[] blurEdge(final int[] src_pix, int width, int height, int blurW) {
        int[] des_pix = src_pix.clone();


        int blurRightBeginX = width - blurW;

        float[] rate = new float[blurW];

        for(int row = 0; row < height; row++) {
            int idx = row * width;
            for(int col = 0; col < blurW; col++) {
                int r1 = (src_pix[idx] >> 16) & 0xff;
                int g1 = (src_pix[idx] >> 8) & 0xff;
                int b1 = src_pix[idx] & 0xff;
                int r2 = (src_pix[idx + blurRightBeginX] >> 16) & 0xff;
                int g2 = (src_pix[idx + blurRightBeginX] >> 8) & 0xff;
                int b2 = src_pix[idx + blurRightBeginX] & 0xff;

                if(row == 0) {
                    rate[col] = (float)col / blurW;
                }

                float rate1 = rate[col];
                float rate2 = 1f - rate1;

                int r = (int)(r1 * rate1 + r2 * rate2);
                int g = (int)(g1 * rate1 + g2 * rate2);
                int b = (int)(b1 * rate1 + b2 * rate2);

                des_pix[idx] = Color.rgb(r, g, b);

                idx++;
            }
        }

        int[] des_pix_cut = new int[(width - blurW) * height];
        int i = 0;
        int j = 0;
        int len = width - blurW;
        for(int row = 0; row < height; row++) {
            System.arraycopy(des_pix, i, des_pix_cut, j, len);

            i += width;
            j += len;
        }

        return des_pix_cut;
    }
    //===================================  for polarPanorama end ===================================//

    //===================================  for basic image operation with OpenCV ===================//
    private static Bitmap outputBitmap(int[] array, int outputWidth, int outputHeight) {
        // Wraps an ARGB pixel array in a new bitmap marked as having alpha, so transparent 0
        // pixels stay transparent.
        Log.d(TAG, "+++ output Bitmap");
        Bitmap output = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        output.setHasAlpha(true);
        output.setPixels(array, 0, outputWidth, 0, 0, outputWidth, outputHeight);
        Log.d(TAG, "--- output Bitmap");
        return output;
    }

    /**
     *
     * Canny
     *
     * @param input
     * @param lowThreshold
     * @param highThreshold
     * @return
     */
    public static Bitmap canny(Bitmap input, int lowThreshold, int highThreshold) {
        // Edge image: both thresholds are multiplied by 10 before Canny, so 10 and 20 become 100
        // and 200; edges are white on black.
        int srcWidth = input.getWidth();
        int srcHeight = input.getHeight();

        Log.d(TAG, "canny, srcWidth: " + srcWidth + ", srcHeight: " + srcHeight + ", arg0: "
                + lowThreshold + ", arg1: " + highThreshold);

        Mat srcMat = new Mat();
        Utils.bitmapToMat(input, srcMat);
        Mat desMat = new Mat();
        Imgproc.cvtColor(srcMat, desMat, Imgproc.COLOR_RGBA2GRAY);
        Imgproc.Canny(desMat, desMat, lowThreshold * 10, highThreshold * 10);

        Bitmap output = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(desMat, output);

        return output;
    }

    static Bitmap testFX(Bitmap input, int arg0, int arg1) {
        // Grey picture with Canny edges, taken after a 5x5 blur with thresholds 200 and 150,
        // painted black.
        int srcWidth = input.getWidth();
        int srcHeight = input.getHeight();

        Log.d(TAG, "testFX, srcWidth: " + srcWidth + ", srcHeight: " + srcHeight + ", arg0: "
                + arg0 + ", arg1: " + arg1);

        Mat srcMat = new Mat();
        Utils.bitmapToMat(input, srcMat);


        Mat grayMat = new Mat();
        Imgproc.cvtColor(srcMat, grayMat, Imgproc.COLOR_RGBA2GRAY);
        byte[] desAry = new byte[srcWidth * srcHeight * grayMat.channels()];
        grayMat.get(0, 0, desAry);
        srcMat.release();

        Mat edgeMat = new Mat(srcHeight, srcWidth, CvType.CV_8UC1);
        Mat blurMat = new Mat();
        Imgproc.GaussianBlur(grayMat, blurMat, new Size(5, 5), 1);
        Imgproc.Canny(blurMat, edgeMat, 200, 150);
        blurMat.release();

        byte[] edgeAry = new byte[(int)edgeMat.total()];
        edgeMat.get(0, 0, edgeAry);
        edgeMat.release();
        
        for (int r = 0; r < srcHeight; r++) {
            for(int c = 0; c < srcWidth; c++) {
                int idx = (r * srcWidth + c);
                if (edgeAry[r * srcWidth + c] != 0) {
                    desAry[idx] = 0;
                }
            }
        }

        grayMat.put(0, 0, desAry);
        Bitmap out = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(grayMat, out);

        Log.d(TAG, "---init");

        return out;
    }

    //===================================  for test ===============================================//

    /**
     * createBloom: create the bloom in the background image
     * @param width    background  width
     * @param height  background height
     * @return
     */
    static Bitmap createBloom(int width, int height) {
        // Soft white disc with alpha 255*(1 - d^2), where d is the distance from (R, R) divided by
        // R and R is half the shorter side. For example, d = 0.5 gives alpha 191, and pixels
        // beyond d = 1 are fully transparent. The disc sits at (R, R), which is the centre only
        // for square sizes.
        int[] pixels = new int[width * height];
        float R = Math.min(width, height) / 2;

        float color;
        float dx;
        float dy;
        float r;

        for (int i = 0; i < width; i++) {
            for(int j = 0; j < height; j++) {
                dx = R - i;
                dy = R - j;
                r = (float)(Math.sqrt(dx * dx + dy * dy) / R);

                if (r > 1) {
                    pixels[j * width + i] = 0;
                    continue;
                }

                color = 1 - r * r;

                pixels[j * width + i] = Color.argb((int) (255f * color), 255, 255, 255);
            }
        }

        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, width, 0, 0, width, height);
        return out;
    }

    /**
     * createHalo - create the halo in background image
     *
     * @param width
     * @param height
     * @return
     */
    static Bitmap createHalo(int width, int height) {
        // Ring-shaped white: inside the circle around (R, R), alpha rises linearly with distance,
        // from 0 at the centre to 255 at the rim.
        int[] pixels = new int[width * height];
        float R = Math.min(width, height) / 2;

        float color;
        float dx;
        float dy;
        float r;
        for (int i = 0; i < width; i++) {
            for(int j = 0; j < height; j++) {
                dx = R - i;
                dy = R - j;
                r = (float)(Math.sqrt(dx * dx + dy * dy) / R);

                color = r;
                if (r > 1) {
                    color *= (1f - smoothStep(0.99f, 1.02f, r));
                    pixels[j * width + i] = (int)color;
                } else {
                    pixels[j * width + i] = Color.argb((int)(255f * color), 255, 255, 255);
                }
            }
        }

        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, width, 0, 0, width, height);
        return out;
    }

    /**
     * Hermite step: 0 below a, 1 from b upwards, and 3t^2 - 2t^3 in between, with t scaled to
     * 0..1. For example, a = 0.99, b = 1.02 and x = 1.005 give t = 0.5 and a result of 0.5.
     */
    private static float smoothStep(float a, float b, float x) {
        if (x < a) {
            return 0f;
        }
        if (x >= b) {
            return 1f;
        }
        x = (x - a) / (b - a); //Scale/bias into [0..1] range
        return x * x * (3 - 2 * x);
    }

    //===================================  for test end ===============================================//

    //==================================  for math tools =========================================//

    private static float logbase(float value, float base) {
        // Logarithm of value in base base; a base of 1 gives an infinite or NaN result.
        return (float)(Math.log(value) / Math.log(base));
    }

    private static float fractional(float value) {
        // The part above the floor, in [0,1) for negative values too; for example, -1.25 gives
        // 0.75.
        return (float)(value - Math.floor(value));
    }

    private static float square(float x) {
        return x * x;
    }

    private static float positiveatan2(float y, float x) {
        // Angle in [0, 2pi) instead of atan2's (-pi, pi].
        float result = (float)Math.atan2(y, x);
        if (result < 0) {
            result += PI_X2;
        }
        return result;
    }

    private static float delog(float value, float base) {
        // (base^value - 1)/(base - 1), which maps 0 to 0 and 1 to 1; for example, base 2 and value
        // 0.5 give 0.414.
        return (float)((Math.pow(base, value) - 1f) / (base - 1f));
    }

    private static float findMax(float[] ary) {
        // The search starts at 0, so an array with no positive value, or an empty one, gives 0.
        float max = 0f;
        for (int i = 0; i < ary.length; i++) {
            if (ary[i] > max) {
                max = ary[i];
            }
        }

        return max;
    }

    private static float findMin(float[] ary) {
        // The search starts at 0, so an array with no negative value, or an empty one, gives 0.
        float min = 0f;
        for (int i = 0; i < ary.length; i++) {
            if (ary[i] < min) {
                min = ary[i];
            }
        }

        return min;
    }

    //===================================  for math tools end ===============================================//


    /**
     *
     * CartoonHelper
     *
     * create the data for CARTOON,  must configure first.
     *
     */
    public static class CartoonHelper {
        /**
         * Holds the flattened colours and edge map that createCartoonHelper builds at its working
         * size, and draws them on demand with or without edges; OUT_LEN_LIMIT caps the longer side
         * of an enlarged result at 1080.
         */
        private static final int OUT_LEN_LIMIT = 1080;

        /**
         * cartoonArray is RGB at 3 bytes per pixel and edgeArray is 1 byte per pixel, both
         * row-major over width x height; the outer class fills these fields directly.
         */
        private byte[] cartoonArray;
        private byte[] edgeArray;
        private int width;
        private int height;
        private int cartoonMode = CARTOON_RESOLUTION_HIGH;

        /**
         * Draws cartoonArray into an RGB_565 bitmap of the working size, blackening edge pixels
         * when drawEdge is set. Only when the requested size is larger on both sides is the result
         * enlarged, to that size capped so its longer side is at most 1080.
         */
        public Bitmap createBitmap(boolean drawEdge, int outputW, int outputH) {
            Log.d(TAG, "CartoonHelper, drawEdge: " + drawEdge + ", outputW: " + outputW
                    + ", outputH: " + outputH);

            boolean wBigger = true;
            if (outputW < outputH) {
                wBigger = false;
            }

            // resize for performance
            int len_temp;
            if (wBigger) {
                len_temp = outputW;
            } else {
                len_temp = outputH;
            }

            int limitW = outputW;
            int limitH = outputH;
            // For example, a 4000x3000 request gives a 1080x810 limit, so a 720x540 LOW-mode
            // result is enlarged to 1080x810; a 700x500 request returns the 720x540 working size
            // unscaled.
            if (len_temp > OUT_LEN_LIMIT) {
                float ratio;
                if (wBigger) {
                    limitW = OUT_LEN_LIMIT;
                    ratio = (float)outputH / outputW;
                    limitH = (int) (OUT_LEN_LIMIT * ratio);
                } else {
                    limitH = OUT_LEN_LIMIT;
                    ratio = (float) outputW / outputH;
                    limitW = (int) (OUT_LEN_LIMIT * ratio);
                }
            }

            Log.d(TAG, "limitW: " + limitW + ", limitH: " + limitH);

            Mat desMat = new Mat(height, width, CvType.CV_8UC3);
            if (drawEdge) {
                // Edges are painted on a copy, so cartoonArray stays free of edges for later calls
                // with drawEdge off.
                byte[] desAry = cartoonArray.clone();
                for (int r = 0; r < height; r++) {
                    for(int c = 0; c < width; c++) {
                        int idx = (r * width + c) * 3;
                        if (edgeArray[r * width + c] != 0) {
                            desAry[idx] = 0;
                            desAry[idx + 1] = 0;
                            desAry[idx + 2] = 0;
                        }
                    }
                }
                desMat.put(0, 0, desAry);
            } else {
                desMat.put(0, 0, cartoonArray);
            }

            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Utils.matToBitmap(desMat, result);
            Bitmap bitmap;

            // The enlarged path recycles the intermediate, and the other path returns it as is.
            if ((outputW > width) && (outputH > height)) {
                bitmap = createScaledBitmap(result, limitW, limitH);
                result.recycle();
            } else {
                bitmap = result;
            }

            return bitmap;
        }

        public int getMode() {
            return cartoonMode;
        }
    }

    /*
     * Colour, blending and blur tools used by the effect controllers.
     */

    static {
        // The blur and comic tools below use OpenCV, whichever editor runs them first.
        OpenCVLoader.initDebug();
    }

    /**
     * Copies src into dst (both width x height) through one 256-entry table per channel; alpha is
     * kept.
     */
    public static native void colorProjectionNative(Bitmap src, Bitmap dst, int width, int height,
            int[] rTable, int[] gTable, int[] bTable);

    /**
     * A tone table bent by a parabola: factor 0 keeps every value, a positive factor (up to 2)
     * lifts the middle tones, a negative one lowers them; 0 and 255 stay fixed.
     */
    public static int[] getParabolaProjArr(float factor) {
        // For example, factor 1 at i = 128 gives x = 0.502 and y = 0.502 + 0.25 = 0.752, stored as
        // 192; factor 2 at i = 191 (x = 0.749) gives 1.125, which is clamped to 255.
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            float x = i / 255f;
            float y = x + factor * x * (1f - x);
            table[i] = Math.max(0, Math.min(255, Math.round(y * 255f)));
        }
        return table;
    }

    /** The bitmap with its red, green and blue tones bent by getParabolaProjArr. */
    public static Bitmap getParabolaProjectionBitmap(Bitmap input, float rFactor, float gFactor, float bFactor) {
        // The output has the input's size in ARGB_8888, and each channel gets its own table.
        Bitmap output = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
        colorProjectionNative(input, output, input.getWidth(), input.getHeight(),
                getParabolaProjArr(rFactor), getParabolaProjArr(gFactor), getParabolaProjArr(bFactor));
        return output;
    }

    private static int[] pixelsOf(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private static Bitmap bitmapOf(int[] pixels, int width, int height) {
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        return output;
    }

    private static int clamp(float v) {
        // Rounds to the nearest int and keeps it in 0..255, ready to pack into a channel; for
        // example, 224.4 gives 224 and -3 gives 0.
        return v < 0 ? 0 : (v > 255 ? 255 : Math.round(v));
    }

    /** out = (in - 128) * contrast + 128 + brightness, per channel. */
    public static Bitmap contrastBrightnessBitmap(Bitmap input, float contrast, float brightness) {
        // For example, contrast 1.2 and brightness 10 turn 200 into 72*1.2 + 138 = 224.4, stored
        // as 224; 128 always maps to 128 + brightness. Alpha is copied unchanged.
        int[] p = pixelsOf(input);
        for (int i = 0; i < p.length; i++) {
            int c = p[i];
            p[i] = (c & 0xff000000)
                    | (clamp((((c >> 16) & 0xff) - 128) * contrast + 128 + brightness) << 16)
                    | (clamp((((c >> 8) & 0xff) - 128) * contrast + 128 + brightness) << 8)
                    | clamp(((c & 0xff) - 128) * contrast + 128 + brightness);
        }
        return bitmapOf(p, input.getWidth(), input.getHeight());
    }

    /** Scales the saturation by saturation and turns the hue by hue degrees. */
    public static Bitmap saturateHueBitmap(Bitmap input, float saturation, float hue) {
        // The hue wraps in both directions: 10 degrees turned by -30 gives -20, then 340.
        // Saturation is clamped to 0..1, and alpha is kept.
        int[] p = pixelsOf(input);
        float[] hsv = new float[3];
        for (int i = 0; i < p.length; i++) {
            Color.colorToHSV(p[i], hsv);
            hsv[0] = ((hsv[0] + hue) % 360f + 360f) % 360f;
            hsv[1] = Math.max(0f, Math.min(1f, hsv[1] * saturation));
            p[i] = Color.HSVToColor(Color.alpha(p[i]), hsv);
        }
        return bitmapOf(p, input.getWidth(), input.getHeight());
    }

    /** Gaussian blur with an odd kernel of about kernelSize pixels. */
    public static Bitmap gaussianBlurCV(Bitmap input, int kernelSize) {
        // OR with 1 makes the size odd, as GaussianBlur requires: 4 becomes 5, 5 stays 5 and 0
        // becomes 1. Sigma 0 lets OpenCV derive it from the size, and all four channels, alpha
        // included, are blurred.
        int k = Math.max(1, kernelSize) | 1;
        Mat mat = new Mat();
        Utils.bitmapToMat(input, mat);
        Imgproc.GaussianBlur(mat, mat, new Size(k, k), 0, 0);
        Bitmap output = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, output);
        mat.release();
        return output;
    }

    /**
     * The RenderScript blur of radius (1 to 25): computed here as the same Gaussian with OpenCV,
     * sigma radius / 3 as RenderScript's intrinsic blur uses.
     */
    public static Bitmap gaussianBlurRS(android.content.Context context, Bitmap input, int radius) {
        // The radius is clamped to 1..25; for example, radius 9 gives a 19x19 kernel with sigma 3.
        int r = Math.max(1, Math.min(25, radius));
        Mat mat = new Mat();
        Utils.bitmapToMat(input, mat);
        Imgproc.GaussianBlur(mat, mat, new Size(2 * r + 1, 2 * r + 1), r / 3.0, r / 3.0);
        Bitmap output = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, output);
        mat.release();
        return output;
    }

    /** A copy of dst with src drawn over it (scaled to its size) in the given Porter-Duff mode. */
    public static Bitmap blendBitmapUsingXfermode(Bitmap dst, Bitmap src, android.graphics.PorterDuff.Mode mode) {
        // dst is copied into a mutable ARGB_8888 bitmap, and src is stretched over its whole area
        // with filtering; in Porter-Duff terms the copy is the destination and src the source.
        Bitmap output = dst.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setXfermode(new android.graphics.PorterDuffXfermode(mode));
        canvas.drawBitmap(src, null, new Rect(0, 0, output.getWidth(), output.getHeight()), paint);
        return output;
    }

    /** Pegtop's soft light of blend over base: (1 - 2b) a^2 + 2 b a, per channel. */
    public static Bitmap softlightPegtopNative(Bitmap base, Bitmap blend) {
        // blendImagesNative takes the layer first, so blend goes in as the layer and base as the
        // base.
        return blendImagesNative(blend, base, "SoftLightPegtop");
    }

    /**
     * Blends one channel, with a as the base and b as the layer, both in 0..1. Names not listed,
     * Normal among them, return the layer value. For example, Screen at 0.5 and 0.5 gives 0.75,
     * and Overlay switches on whether the base is below 0.5.
     */
    private static float blendChannel(String method, float a, float b) {
        // a: base, b: blend layer, both 0..1
        switch (method) {
            case "Screen":
                return 1 - (1 - a) * (1 - b);
            case "Multiply":
                return a * b;
            case "Overlay":
                return a < 0.5f ? 2 * a * b : 1 - 2 * (1 - a) * (1 - b);
            case "SoftLightPhotoshop":
                return b < 0.5f ? 2 * a * b + a * a * (1 - 2 * b) : 2 * a * (1 - b) + (float) Math.sqrt(a) * (2 * b - 1);
            case "SoftLightPegtop":
                return (1 - 2 * b) * a * a + 2 * b * a;
            case "Lighten":
                return Math.max(a, b);
            case "Darken":
                return Math.min(a, b);
            default:
                return b;
        }
    }

    /**
     * layer blended over base (same size) by the named method: Normal, Screen, Multiply, Overlay,
     * SoftLightPhotoshop, SoftLightPegtop, Lighten or Darken. The base's alpha is kept.
     */
    public static Bitmap blendImagesNative(Bitmap layer, Bitmap base, String method) {
        // For example, Multiply of base 200 and layer 128 gives 0.784*0.502 = 0.394, stored as
        // 100. The layer is scaled to the base's size if they differ, and the base's alpha is kept
        // while the layer's is ignored.
        int w = base.getWidth(), h = base.getHeight();
        if (layer.getWidth() != w || layer.getHeight() != h) {
            layer = Bitmap.createScaledBitmap(layer, w, h, true);
        }
        int[] a = pixelsOf(base);
        int[] b = pixelsOf(layer);
        for (int i = 0; i < a.length; i++) {
            int ca = a[i], cb = b[i];
            int r = clamp(255 * blendChannel(method, ((ca >> 16) & 0xff) / 255f, ((cb >> 16) & 0xff) / 255f));
            int g = clamp(255 * blendChannel(method, ((ca >> 8) & 0xff) / 255f, ((cb >> 8) & 0xff) / 255f));
            int bl = clamp(255 * blendChannel(method, (ca & 0xff) / 255f, (cb & 0xff) / 255f));
            a[i] = (ca & 0xff000000) | (r << 16) | (g << 8) | bl;
        }
        return bitmapOf(a, w, h);
    }

    /**
     * Indexed by blendingImages' mode clamped to 0..4, so mode -1 gives Normal and mode 7 gives
     * Lighten.
     */
    private static final String[] BLENDING_METHODS = {"Normal", "Screen", "Multiply", "Overlay", "Lighten"};

    /**
     * Double exposure: foreground blended over background by mode (FxConstants.BLENDING_MODE_*),
     * at alpha percent, only where mask (if any) is opaque. The result has the foreground's size.
     */
    public static Bitmap blendingImages(Bitmap foreground, Bitmap background, Bitmap mask, int mode, int alpha) {
        // For each pixel the weight k is alpha/100 times the mask's alpha/255 (1 with no mask),
        // and the output is foreground*(1-k) + blended*k. For example, alpha 60 over an opaque
        // mask turns foreground 100 and blended 200 into 160. The foreground is the base of the
        // blend and the background its layer; both background and mask are scaled to the
        // foreground's size.
        int w = foreground.getWidth(), h = foreground.getHeight();
        Bitmap bg = background.getWidth() == w && background.getHeight() == h ? background
                : Bitmap.createScaledBitmap(background, w, h, true);
        String method = BLENDING_METHODS[Math.max(0, Math.min(BLENDING_METHODS.length - 1, mode))];
        int[] f = pixelsOf(foreground);
        int[] blended = pixelsOf(blendImagesNative(bg, foreground, method));
        int[] m = mask != null ? pixelsOf(mask.getWidth() == w && mask.getHeight() == h ? mask
                : Bitmap.createScaledBitmap(mask, w, h, true)) : null;
        float a = Math.max(0, Math.min(100, alpha)) / 100f;
        for (int i = 0; i < f.length; i++) {
            float k = a * (m != null ? ((m[i] >>> 24) / 255f) : 1f);
            int cf = f[i], cb = blended[i];
            f[i] = (cf & 0xff000000)
                    | (clamp(((cf >> 16) & 0xff) * (1 - k) + ((cb >> 16) & 0xff) * k) << 16)
                    | (clamp(((cf >> 8) & 0xff) * (1 - k) + ((cb >> 8) & 0xff) * k) << 8)
                    | clamp((cf & 0xff) * (1 - k) + (cb & 0xff) * k);
        }
        return bitmapOf(f, w, h);
    }

    /**
     * Comic look: flat colour levels (brightness 0 to 100 moves them, 50 keeps them) with dark
     * edge lines.
     */
    public static Bitmap comicEffect(Bitmap input, int brightness) {
        // Lines: after a 5-pixel median blur, adaptiveThreshold gives 255 where a pixel is
        // brighter than its 9x9 mean minus 5 and 0 elsewhere; 0 pixels become black with the
        // input's alpha.
        int w = input.getWidth(), h = input.getHeight();
        Mat src = new Mat();
        Utils.bitmapToMat(input, src);
        Mat gray = new Mat();
        Imgproc.cvtColor(src, gray, Imgproc.COLOR_RGBA2GRAY);
        Imgproc.medianBlur(gray, gray, 5);
        Mat edges = new Mat();
        Imgproc.adaptiveThreshold(gray, edges, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 9, 5);
        // e holds one byte per pixel in the same row-major order as pixelsOf, so e[i] pairs with
        // p[i].
        byte[] e = new byte[w * h];
        edges.get(0, 0, e);
        src.release();
        gray.release();
        edges.release();
        int[] p = pixelsOf(input);
        // Colours fall into four levels per channel (32, 96, 160 and 224), moved by
        // (brightness-50)*2. For example, channel 150 at brightness 60 lands at 160 + 20 = 180;
        // brightness 0 and 100 shift by -100 and +100.
        float shift = (brightness - 50) * 2f;
        for (int i = 0; i < p.length; i++) {
            int c = p[i];
            if (e[i] == 0) {
                p[i] = (c & 0xff000000);
                continue;
            }
            int r = clamp((((c >> 16) & 0xff) / 64) * 64 + 32 + shift);
            int g = clamp((((c >> 8) & 0xff) / 64) * 64 + 32 + shift);
            int b = clamp(((c & 0xff) / 64) * 64 + 32 + shift);
            p[i] = (c & 0xff000000) | (r << 16) | (g << 8) | b;
        }
        return bitmapOf(p, w, h);
    }

    /**
     * Motion blur: the average of copies of the image moved step by step towards a final place,
     * reached by zooming by 1 + scale and turning by degree about (cx, cy) and shifting by
     * (shiftX, shiftY). A linear blur passes scale 1, degree 0 and the shift; a radial one passes
     * the centre, scale and degree.
     */
    public static Bitmap motionBlur(Bitmap input, float cx, float cy, float scale, float degree,
            float shiftX, float shiftY) {
        // Twelve copies at t = 0, 1/11, ... 1 are averaged. Each copy is the input drawn plain
        // with the moved copy drawn over it, so spots the moved copy leaves uncovered show the
        // unmoved picture. Any non-zero shift makes the blur linear, which ignores scale and
        // degree; otherwise the copy scales by 1 + scale*t and turns by degree*t about (cx, cy).
        final int steps = 12;
        int w = input.getWidth(), h = input.getHeight();
        boolean linear = shiftX != 0 || shiftY != 0;
        float zoom = linear ? 0f : scale;
        // Sums per pixel and channel (alpha, red, green, blue) are kept as longs: four longs, or
        // 32 bytes, per pixel, so a 12-megapixel picture needs about 384 million bytes here.
        long[] sum = new long[w * h * 4];
        Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        int[] p = new int[w * h];
        android.graphics.Matrix m = new android.graphics.Matrix();
        for (int k = 0; k < steps; k++) {
            float t = k / (float) (steps - 1);
            m.reset();
            m.postScale(1 + zoom * t, 1 + zoom * t, cx, cy);
            if (!linear) {
                m.postRotate(degree * t, cx, cy);
            }
            m.postTranslate(shiftX * t, shiftY * t);
            // Clearing to 0 removes the previous step; one frame, canvas, matrix and pixel array
            // are reused across all steps.
            frame.eraseColor(0);
            canvas.drawBitmap(input, 0, 0, null);
            canvas.drawBitmap(input, m, paint);
            frame.getPixels(p, 0, w, 0, 0, w, h);
            for (int i = 0, j = 0; i < p.length; i++) {
                int c = p[i];
                sum[j++] += (c >>> 24);
                sum[j++] += (c >> 16) & 0xff;
                sum[j++] += (c >> 8) & 0xff;
                sum[j++] += c & 0xff;
            }
        }
        // The integer averages truncate, and the frame bitmap is reused as the result.
        for (int i = 0, j = 0; i < p.length; i++) {
            p[i] = ((int) (sum[j++] / steps) << 24) | ((int) (sum[j++] / steps) << 16)
                    | ((int) (sum[j++] / steps) << 8) | (int) (sum[j++] / steps);
        }
        frame.setPixels(p, 0, w, 0, 0, w, h);
        return frame;
    }

    /**
     * Finds the bright spots of a photo: pixels of luminance 220 or more that are the brightest
     * in their neighbourhood.
     */
    public static class LocalMax {
        /**
         * Bright spots: the picture is cut into square cells of radius pixels. Each cell offers
         * its brightest pixel, the first one found on ties, if its luminance reaches THRESHOLD,
         * and the scan stops at MAX_POINTS.
         */
        private static final int THRESHOLD = 220;
        private static final int MAX_POINTS = 200;
        private Bitmap mBitmap;

        public void setBmp(Bitmap bitmap) {
            mBitmap = bitmap;
        }

        public java.util.List<Point> getResult() {
            java.util.List<Point> points = new ArrayList<Point>();
            // Returns an empty list when no usable bitmap is set.
            if (mBitmap == null || mBitmap.isRecycled()) {
                return points;
            }
            int w = mBitmap.getWidth(), h = mBitmap.getHeight();
            int[] p = pixelsOf(mBitmap);
            int[] lum = new int[p.length];
            for (int i = 0; i < p.length; i++) {
                int c = p[i];
                // Luminance uses weights of 299, 587 and 114 per thousand for red, green and blue;
                // pure white gives 255 and pure red 76.
                lum[i] = (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
            }
            // The cell size is a fortieth of the shorter side but at least 2; for example,
            // 1200x800 gives 20 and at most 60x40 cells.
            int radius = Math.max(2, Math.min(w, h) / 40);
            for (int y = 0; y < h && points.size() < MAX_POINTS; y += radius) {
                for (int x = 0; x < w && points.size() < MAX_POINTS; x += radius) {
                    int best = -1, bx = 0, by = 0;
                    for (int yy = y; yy < Math.min(h, y + radius); yy++) {
                        for (int xx = x; xx < Math.min(w, x + radius); xx++) {
                            if (lum[yy * w + xx] > best) {
                                best = lum[yy * w + xx];
                                bx = xx;
                                by = yy;
                            }
                        }
                    }
                    if (best >= THRESHOLD) {
                        points.add(new Point(bx, by));
                    }
                }
            }
            return points;
        }
    }

    /**
     * Bokeh: the photo blurred, with the mask shape stamped in each bright spot's colour over every
     * bright spot, brighter for a larger lighten factor.
     */
    public static class BokehHelper {
        /**
         * mPoints and mColors are parallel lists: entry i is a bright spot and the colour sampled
         * there from the original. mPointsWidth and mPointsHeight hold that original's size and
         * are used to rescale the spots onto mOriBmp.
         */
        private final java.util.List<Point> mPoints = new ArrayList<Point>();
        private final java.util.List<Integer> mColors = new ArrayList<Integer>();
        private int mPointsWidth = 1, mPointsHeight = 1;
        private Bitmap mOriBmp;
        private Bitmap mMaskBmp;
        private float mLightenFactor;

        public BokehHelper(android.content.Context context) {
        }

        /**
         * Replaces the spots; null or recycled input leaves both lists empty. Each point must lie
         * inside original, because getPixel rejects coordinates outside the bitmap.
         */
        public void initLightenMat(java.util.List<Point> points, Bitmap original) {
            mPoints.clear();
            mColors.clear();
            if (points == null || original == null || original.isRecycled()) {
                return;
            }
            mPointsWidth = original.getWidth();
            mPointsHeight = original.getHeight();
            for (Point pt : points) {
                mPoints.add(pt);
                mColors.add(original.getPixel(pt.x, pt.y));
            }
        }

        public void setOriBmp(Bitmap bitmap) {
            mOriBmp = bitmap;
        }

        public int getMaxMaskSize() {
            // A quarter of the original's shorter side, at least 2; returns 2 when no original is
            // set.
            return mOriBmp == null ? 2 : Math.max(2, Math.min(mOriBmp.getWidth(), mOriBmp.getHeight()) / 4);
        }

        public void setMaskBmp(Bitmap mask) {
            mMaskBmp = mask;
        }

        public void setLightenFactor(float factor) {
            mLightenFactor = factor;
        }

        public Bitmap getBokehBmp() {
            if (mOriBmp == null || mOriBmp.isRecycled()) {
                return null;
            }
            // The blur size is half the mask's larger side, at least 3. Without a mask it is 8/2 =
            // 4, which gaussianBlurCV makes 5; a 60-pixel mask blurs with a 31-pixel kernel.
            int maskSize = mMaskBmp != null ? Math.max(mMaskBmp.getWidth(), mMaskBmp.getHeight()) : 8;
            Bitmap output = gaussianBlurCV(mOriBmp, Math.max(3, maskSize / 2));
            if (mMaskBmp == null) {
                return output;
            }
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            // Each stamp is the mask recoloured through SRC_IN, so the mask's alpha gives the
            // shape and the spot colour fills it, then drawn in SCREEN mode so it only brightens.
            // The paint alpha is the lighten factor over 100 times 255, capped at 255.
            paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SCREEN));
            paint.setAlpha(clamp(Math.min(1f, mLightenFactor / 100f) * 255));
            // For example, spots from a 4000x3000 original drawn on a 1000x750 picture scale by
            // 0.25, and each stamp is centred on its spot.
            float sx = output.getWidth() / (float) mPointsWidth;
            float sy = output.getHeight() / (float) mPointsHeight;
            for (int i = 0; i < mPoints.size(); i++) {
                int color = mColors.get(i);
                paint.setColorFilter(new android.graphics.PorterDuffColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN));
                float x = mPoints.get(i).x * sx - mMaskBmp.getWidth() / 2f;
                float y = mPoints.get(i).y * sy - mMaskBmp.getHeight() / 2f;
                canvas.drawBitmap(mMaskBmp, x, y, paint);
            }
            return output;
        }

        /** The same picture as getBokehBmp; this helper keeps no extra buffers to save. */
        public Bitmap getBokehBmpWithMemorySave() {
            return getBokehBmp();
        }

        public void destroyAll() {
            // Drops the references only; the bitmaps belong to the caller and are not recycled
            // here.
            mPoints.clear();
            mColors.clear();
            mOriBmp = null;
            mMaskBmp = null;
        }
    }

    /**
     * Droste with a frame type from the droste controller: 0 none, 1 white, 2 black. The droste
     * only moves pixels, so a black frame is the white one drawn on the inverted photo, the
     * result inverted back.
     */
    public static Bitmap drosteEffect(Bitmap input, Rect regionIn, float zoom, int frameType,
                                      int outputWidth, int outputHeight, int mode) {
        // Types 0 and 1 go straight to the boolean form. Type 2 inverts the picture, draws the
        // usual white frame and inverts back, so the frame comes out black and the picture in its
        // own colours; both intermediate bitmaps are recycled.
        if (frameType != 2) {
            return drosteEffect(input, regionIn, zoom, frameType != 0, outputWidth, outputHeight, mode);
        }
        Bitmap inverted = invert(input);
        Bitmap result = drosteEffect(inverted, regionIn, zoom, true, outputWidth, outputHeight, mode);
        inverted.recycle();
        Bitmap framed = invert(result);
        result.recycle();
        return framed;
    }

    private static Bitmap invert(Bitmap input) {
        // The colour matrix maps each of red, green and blue to 255 - v (30 becomes 225) and keeps
        // alpha, so applying it twice restores the colours.
        Bitmap output = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]{
            -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0})));
        new Canvas(output).drawBitmap(input, 0f, 0f, paint);
        return output;
    }
}
