/*
 * Stand-in for OpenCV's Android helpers (org.opencv.android.Utils), which no served OpenCV package
 * holds: copies pixels between android.graphics.Bitmap and the served OpenCV's Mat.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {
    static {
        OpenCVLoader.initDebug();
    }

    /** Fills mat with the bitmap's pixels as 8-bit RGBA (CV_8UC4) of the bitmap's size. */
    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0, j = 0; i < pixels.length; i++) {
            int c = pixels[i];
            rgba[j++] = (byte) (c >> 16);
            rgba[j++] = (byte) (c >> 8);
            rgba[j++] = (byte) c;
            rgba[j++] = (byte) (c >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /** Writes an 8-bit gray, RGB or RGBA mat of the bitmap's size into the bitmap. */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (mat.cols() != width || mat.rows() != height) {
            throw new IllegalArgumentException("Mat " + mat.cols() + "x" + mat.rows()
                    + " does not match bitmap " + width + "x" + height);
        }
        int channels = mat.channels();
        Mat bytes = mat;
        if (mat.depth() != CvType.CV_8U) {
            bytes = new Mat();
            mat.convertTo(bytes, CvType.CV_8U);
        }
        byte[] data = new byte[width * height * channels];
        bytes.get(0, 0, data);
        int[] pixels = new int[width * height];
        for (int i = 0, j = 0; i < pixels.length; i++, j += channels) {
            int r = data[j] & 0xff;
            int g = channels >= 3 ? data[j + 1] & 0xff : r;
            int b = channels >= 3 ? data[j + 2] & 0xff : r;
            int a = channels == 4 ? data[j + 3] & 0xff : 0xff;
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        if (bytes != mat) {
            bytes.release();
        }
    }
}
