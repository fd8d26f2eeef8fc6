package com.teltario.collage.promotion;

import android.content.Context;
import android.graphics.Bitmap;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Finds frontal faces in a bitmap's pixels with OpenCV's cascade classifier, trained data from the
 * haarcascade_frontalface_alt2.xml asset.
 */
class PhotoFaceDetector {
    private static final String CASCADE_ASSET = "haarcascade_frontalface_alt2.xml";
    private static CascadeClassifier sClassifier;

    static synchronized int findFaces(Context context, Bitmap bitmap) throws IOException {
        if (!OpenCVLoader.initDebug()) {
            throw new IOException("OpenCV is not available");
        }
        if (sClassifier == null) {
            File cascade = new File(context.getCacheDir(), CASCADE_ASSET);
            if (!cascade.exists()) {
                try (InputStream in = context.getAssets().open(CASCADE_ASSET);
                     OutputStream out = new FileOutputStream(cascade)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                }
            }
            CascadeClassifier classifier = new CascadeClassifier(cascade.getAbsolutePath());
            if (classifier.empty()) {
                cascade.delete();
                throw new IOException("cannot read " + CASCADE_ASSET);
            }
            sClassifier = classifier;
        }
        Mat rgba = new Mat();
        Mat gray = new Mat();
        MatOfRect faces = new MatOfRect();
        try {
            Utils.bitmapToMat(bitmap, rgba);
            Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY);
            Imgproc.equalizeHist(gray, gray);
            sClassifier.detectMultiScale(gray, faces);
            return faces.toArray().length;
        } finally {
            rgba.release();
            gray.release();
            faces.release();
        }
    }
}
