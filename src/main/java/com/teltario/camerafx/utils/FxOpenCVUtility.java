/*
 * Builds alpha masks and filtered copies of Android bitmaps through OpenCV Mats: one routine marks
 * every pixel whose Lab color lies near the color under each selected point, the others apply a
 * Gaussian blur or a 16-pixel block mosaic. Each public method copies the bitmap into a Mat, works
 * on the Mat or on raw byte arrays, writes into a newly created ARGB_8888 bitmap and releases its
 * Mats. The color-difference helpers take OpenCV 8-bit Lab triples, rescale L from 0..255 to
 * 0..100, and return squared distances, so callers compare them against squared thresholds.
 */
package com.teltario.camerafx.utils;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.exp;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import android.graphics.Bitmap;
import android.util.Log;

import com.teltario.camerafx.FxConstants;
import com.teltario.camerafx.object.FxSelectedPoint;

import java.util.Iterator;
import java.util.Map;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class FxOpenCVUtility {
    private static final String TAG = "FxOpenCVUtility";

    /**
     * Fixed at false, so the per-pixel test always uses the cheaper CIE76 distance.
     */
    private static final boolean USE_CIEDE2000 = false;

    /**
     * Returns null for a null src; otherwise src is left untouched and a new bitmap is returned
     * whose RGB bytes are all zero and whose alpha marks matched pixels. points and logger must be
     * non-null, and each scaled point must fall inside the image.
     */
    public static Bitmap cvtRGB2LAB(Bitmap src, Map<Integer, FxSelectedPoint> points, float scaleX, float scaleY, StringBuilder logger) {
        if (src == null) {
            return null;
        }
        if (FxConstants.DEBUG) {
            Log.d(TAG, "cvtRGB2LAB start!!!!!!!! " + points.size());
        }

        Mat rgb = new Mat();
        Mat lab = new Mat();

        long startTime = System.currentTimeMillis();
        long tmpTime = System.currentTimeMillis();
        Utils.bitmapToMat(src, rgb);
        logger.append("src: " + src.getWidth() + " x " + src.getHeight() + "\n");
        logger.append("bitmap to rgb: " + (System.currentTimeMillis() - tmpTime) + "\n");
        tmpTime = System.currentTimeMillis();
        // OpenCV's 8-bit Lab stores L scaled to 0..255 and a, b shifted by 128; the shift cancels
        // in every difference taken below.
        Imgproc.cvtColor(rgb, lab, Imgproc.COLOR_RGB2Lab);
        logger.append("rgb -> lab: " + (System.currentTimeMillis() - tmpTime) + "\n");
        Size destSize = lab.size();
        // Read as a continuous buffer of 3 bytes per pixel, indexed as (width * row + col) * 3.
        byte[] srcAry = new byte[(int)lab.total() * lab.channels()];
        lab.get(0, 0, srcAry);
        lab.release();

        // Sized for the 4-channel RGBA Mat and zero-filled, so every pixel starts transparent
        // black and only the alpha byte is ever written.
        byte[] desAry = new byte[(int)rgb.total() * rgb.channels()];
        int mostSimalarCount = 0;
        int skip = 0;
        tmpTime = System.currentTimeMillis();
        Iterator<Map.Entry<Integer, FxSelectedPoint>> iter = points.entrySet().iterator();
        double target_lab[] = new double[3];
        double data[] = new double[3];
        while (iter.hasNext()) {
            Map.Entry<Integer, FxSelectedPoint> entry = iter.next();
            Integer index = entry.getKey();
            FxSelectedPoint point = entry.getValue();
            // Per-channel bound derived from the squared threshold; for a threshold of 50,
            // sqrt(25) * 2 gives delta 10 and deltaDouble 100.
            int delta = (int)(Math.sqrt(point.threadhold / 2) * 2);
            double deltaDouble = delta * delta;
            int px = (int)(point.point.x * scaleX);
            int py = (int)(point.point.y * scaleY);
            logger.append("threadholds[" + index + "]: " + point.threadhold + "\n");
            if (FxConstants.DEBUG) {
                Log.e(TAG, "threadholds[" + index + "]: " + point.threadhold + ", [" + px + ", " + py + "]" + ", delta: " + delta);
            }
            // The target color is sampled at the scaled tap position; an out-of-range point would
            // index past srcAry.
            int pos = (src.getWidth() * py + px) * 3;
            target_lab[0] = srcAry[pos] & 0xFF;
            target_lab[1] = srcAry[pos +1] & 0xFF;
            target_lab[2] = srcAry[pos +2] & 0xFF;
            for (int row = 0; row < destSize.height; row++) {
                for (int col = 0; col < destSize.width; col++) {
                    // With several points, a pixel already marked by an earlier point is not
                    // tested again.
                    if (points.size() > 1) {
                        int rgbPos = (src.getWidth() * row + col) * 4;
                        if (desAry[rgbPos +3] == (byte)0xFF) {
                            skip++;
                            continue;
                        }
                    }

                    pos = (src.getWidth() * row + col) * 3;
                    data[0] = srcAry[pos] & 0xFF;
                    data[1] = srcAry[pos +1] & 0xFF;
                    data[2] = srcAry[pos +2] & 0xFF;
                    int deltaA = Math.abs(((int) data[1]) - ((int) target_lab[1]));
                    int deltaB = Math.abs(((int) data[2]) - ((int) target_lab[2]));
                    // Cheap box test on a and b rejects most pixels before the squared a-b
                    // distance and the full distance are computed.
                    if (deltaA > delta || deltaB > delta) {continue;}
                    int deltaAB = (int) Math.pow(deltaA,2) + (int) Math.pow(deltaB,2);
                    if (deltaAB > point.threadhold) {continue;}

                    boolean match = false;
                    double deltaE = 0;
                    // Both distance functions return squared values, hence the comparison with
                    // delta squared rather than delta.
                    deltaE = USE_CIEDE2000 ? CIEDE2000(data, target_lab) : CIE76(data, target_lab);
                    match = deltaE <= deltaDouble ? true : false;
                    if (match) {
                        int rgbPos = (src.getWidth() * row + col) * 4;
                        desAry[rgbPos + 3] = (byte)0xFF;
                        mostSimalarCount++;
                    }
                }
            }
        }
        logger.append("delta color: " + (System.currentTimeMillis() - tmpTime) + "\n");
        // The mask overwrites the image data in rgb, so the blur below acts on the mask alone.
        rgb.put(0, 0, desAry);
        tmpTime = System.currentTimeMillis();
        Size size = new Size(3, 3);
        // A 3x3 blur feathers the mask edges and spreads isolated hits into their neighbors.
        Imgproc.GaussianBlur(rgb, rgb, size, 0);
        rgb.get(0, 0, desAry);
        int size2 = src.getWidth() * src.getHeight();
        for (int i = 0; i < size2; i++) {
            // Alpha at or above 170 snaps to opaque and below 60 to transparent; values in between
            // stay partial, keeping a soft edge.
            float rgbAlpha = desAry[(i * 4) + 3] & 0xFF;
            // push forground
            if (rgbAlpha >= 170.0f) {
                desAry[(i * 4) + 3] = (byte)0xFF;
            } else if(rgbAlpha < 60.0f) {
            //  push background
                desAry[(i * 4) + 3] = 0x00;
            }
        }
        logger.append("GaussianBlur: " + (System.currentTimeMillis() - tmpTime) + "\n");

        rgb.put(0, 0, desAry);
        // A fresh bitmap receives the result, so the caller's src bitmap is never modified.
        src = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        tmpTime = System.currentTimeMillis();
        Utils.matToBitmap(rgb, src);
        logger.append("matToBitmap: " + (System.currentTimeMillis() - tmpTime) + "\n");
        rgb.release();
        logger.append("start -> end: " + (System.currentTimeMillis() - startTime) + "\n");
        if (FxConstants.DEBUG) {
            Log.d(TAG, "cvtRGB2LAB done! ==> " + (System.currentTimeMillis() - startTime) + "ms, count ==> " + mostSimalarCount +", skip: " + skip);
        }
        return src;
    }

    /**
     * blurSize is used for both kernel sides; OpenCV requires it to be positive and odd.
     */
    public static Bitmap blurImage(Bitmap src, int blurSize) {
        long startTime = System.currentTimeMillis();
        Bitmap dst = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Mat rgba = new Mat();
        Utils.bitmapToMat(src, rgba);
        Mat rstRgba = rgba.clone();
        Size ksize = new Size(blurSize, blurSize);
        Imgproc.GaussianBlur(rgba, rstRgba, ksize, 0);
        Utils.matToBitmap(rstRgba, dst);
        rgba.release();
        rstRgba.release();

        Log.d(TAG, "blurImage: " + (System.currentTimeMillis() - startTime) + " ms");
        return dst;
    }

    public static Bitmap doPixelizationBitmap(Bitmap src) {
        long startTime = System.currentTimeMillis();
        Bitmap dst = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Mat rgba = new Mat();
        Utils.bitmapToMat(src, rgba);
        // Block width and height in pixels.
        int W = 16;
        int H = 16;
        Mat rstRgba = rgba.clone();
        int iW, iH;
        Size matSize = rgba.size();
        // Only whole blocks are filled; for a width of 100, iW runs 16..96, so columns 96..99 keep
        // their original pixels from the clone.
        for (iW = W; iW <= matSize.width; iW += W) {
            for (iH = H; iH <= matSize.height; iH += H) {
                // fill each block with the color sampled at its center
                double[] data = rgba.get(iH - (H / 2), iW - (W / 2));
                for (int w = iW - W; w < iW; w++) {
                    for (int h = iH - H; h < iH; h++) {
                        rstRgba.put(h, w, data);
                    }
                }
            }
        }
        Utils.matToBitmap(rstRgba, dst);
        rgba.release();
        rstRgba.release();

        Log.d(TAG, "doPixelizationBitmap: " + (System.currentTimeMillis() - startTime) + " ms");
        return dst;
    }

    /**
     * Maps OpenCV 8-bit Lab to the usual ranges, L 0..100 and a, b centered on zero.
     */
    private static double[] convertOpenCVLAB(double[] color) {
        double l = (color[0] * 100.0) / 255.0;
        double a = color[1] - 128;
        double b = color[2] - 128;
        return new double[]{l, a, b};
    }

    /**
     * Returns the squared Euclidean distance without a square root; L values 255 and 0 give a
     * difference of 100 and a result of 10000.
     */
    public static double CIE76(double[] lab1, double[] lab2){
        double L1 = (lab1[0] * 100.0) / 255.0;
        double a1 = lab1[1];
        double b1 = lab1[2];
        double L2 = (lab2[0] * 100.0) / 255.0;
        double a2 = lab2[1];
        double b2 = lab2[2];
        double L = L2 - L1;
        double a = a2 - a1;
        double b = b2 - b1;

        double DE = L * L  + a * a + b * b;
        return DE;
    }
    
    /**
     * Returns the squared CIEDE2000 difference; L is rescaled as in CIE76 while a and b enter
     * exactly as passed.
     */
    public static double CIEDE2000(double[] lab1, double[] lab2){
        double L1 = (lab1[0] * 100.0) / 255.0;
        double a1 = lab1[1];
        double b1 = lab1[2];
        double L2 = (lab2[0] * 100.0) / 255.0;
        double a2 = lab2[1];
        double b2 = lab2[2];
        double kL = 1;
        double kC = 1;
        double kH = 1;
       /*Step 1: Calculate C1p, C2p, h1p, h2p */
        double C1 = sqrt(pow(a1, 2) + pow(b1, 2));//(2)
        double C2 = sqrt(pow(a2, 2) + pow(b2, 2));//(2)
        double a_C1_C2 = (C1 + C2) / 2.0;

        // G grows the a axis for low mean chroma and approaches zero as mean chroma rises well
        // above 25.
        double G = 0.5 * (1 - sqrt(pow(a_C1_C2, 7) / (pow(a_C1_C2, 7) + pow(25, 7))));//(3)

        double a1p = (1.0 + G) * a1;//(4)
        double a2p = (1.0 + G) * a2;//(4)

        double C1p = sqrt(pow(a1p, 2) + pow(b1, 2));//(5)
        double C2p = sqrt(pow(a2p, 2) + pow(b2, 2));//(5)

        double h1p = ciede2000Step7(b1, a1p);//(7)
        double h2p = ciede2000Step7(b2, a2p);//(7)

         /*Step 2: Calculate dLp, dCp, dHp */
        double dLp = L2 - L1;//(8)
        double dCp = C2p - C1p;//(9)

        double dhp = ciede2000Step10(C1, C2, h1p, h2p);//(10)
        // Converts the hue angle difference into a hue distance scaled by the geometric mean of
        // the primed chromas.
        double dHp = 2.0 * sqrt(C1p * C2p) * sin(radians(dhp) / 2.0);//(11)

        /*Step 3: Calculate CIEDE2000 Color-Difference */
        double a_L = (L1 + L2) / 2.0;//(12)
        double a_Cp = (C1p + C2p) / 2.0;//(13)

        double a_hp = ciede2000Step14(C1, C2, h1p, h2p);//(14)
        double T = 1.0 - 0.17 * cos(radians(a_hp - 30.0))
                + 0.24 * cos(radians(2.0 * a_hp))
                + 0.32 * cos(radians(3.0 * a_hp + 6))
                - 0.20 * cos(radians(4.0 * a_hp - 63.0));//(15)

        // Gaussian centered on a mean hue of 275 degrees, feeding the rotation term RT.
        double d_ro = 30.0 * exp(- pow((a_hp - 275) / 25, 2));//(16)

        double RC = sqrt((pow(a_Cp, 7)) / (pow(a_Cp, 7) + pow(25, 7)));//(17)
        double SL = 1 + (0.015 * pow((a_L - 50), 2)) / sqrt(20 + pow(a_L - 50, 2));//(18)
        double SC = 1 + 0.045 * a_Cp;//(19)
        double SH = 1 + 0.015 * a_Cp * T;//(20)
        // RT couples the chroma and hue terms in the final sum.
        double RT = -2.0 * RC * sin(radians(2.0 * d_ro));//(21)  dRo = 2.0 * d_ro

        double dE = pow(dLp / (SL * kL), 2) + pow(dCp / (SC * kC), 2)
            + pow(dHp / (SH * kH), 2) + (dCp / (SC * kC)) * RT * (dHp / (SH * kH));//(22)
        return dE;
    }

    private static double radians(double d) {
        return d * (PI / 180.0);
    }

    /**
     * Returns the hue angle in degrees within 0..360, wrapping negative atan2 results; both inputs
     * zero give 0.
     */
    private static double ciede2000Step7(double x, double y) {
        double tmphp = 0;
        if (!(x == 0 && y == 0)) { //atan (0,0) is undefined
            tmphp = atan2(x, y) * (180 / PI);//(7) in degrees
            if (!(tmphp >= 0)) {
                tmphp += 360.0;
            }
        }
        return tmphp;
    }

    /**
     * Wraps the hue difference into -180..180, and gives 0 when either chroma is zero; h1p 350 and
     * h2p 10 give -340, plus 360, so 20.
     */
    private static double ciede2000Step10(double C1, double C2, double h1p, double h2p) {
        double dhp = 0;//(10)
        if (C1 * C2 != 0) {
            if (abs(h2p - h1p) <= 180) {
                dhp = h2p - h1p;
            } else if (h2p - h1p > 180.0) {
                dhp = h2p - h1p - 360.0;
            } else if (h2p - h1p < -180) {
                dhp = h2p - h1p + 360.0;
            } else {
                // Reached only when the difference is NaN, since every real value meets one of the
                // branches above.
                throw new Error();
            }
        }
        return dhp;
    }

    /**
     * Mean hue taken on the short arc; h1p 350 and h2p 10 differ by more than 180 with sum 360,
     * giving (360 - 360) / 2 = 0. With a zero chroma the plain sum is returned.
     */
    private static double ciede2000Step14(double C1, double C2, double h1p, double h2p) {
        double a_hp = 0;//(14)
        if (C1 * C2 == 0) {
            a_hp = h1p + h2p;
        } else if (abs(h1p - h2p) <= 180) {
            a_hp = (h1p + h2p) / 2.0;
        } else if ((abs(h1p - h2p) > 180) && ((h1p + h2p) < 360)) {
            a_hp = (h1p + h2p + 360) / 2.0;
        } else if ((abs(h1p - h2p) > 180) && ((h1p + h2p) >= 360)) {
            a_hp = (h1p + h2p - 360) / 2.0;
        } else {
            // Reached only for NaN hues, as every real pair satisfies one branch.
            throw new Error();
        }
        return a_hp;
    }
}
