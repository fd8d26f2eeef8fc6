/*
 * Stand-in for the platform's face detector (android.media.FaceDetector), whose native library does not
 * run under Robolectric: it finds frontal faces in the bitmap with the served OpenCV and its trained
 * cascade (haarcascade_frontalface_alt2.xml beside this file, from OpenCV). The detector's own Java keeps
 * its checks; only its native detection is replaced. Used by the launcher and by the tests.
 */
package com.teltario.phone;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@Implements(FaceDetector.class)
public class ShadowFaceDetector {
    private static CascadeClassifier classifier;
    private Rect[] faces = new Rect[0];

    /** Finds the faces and returns their count; one classifier, used by one thread at a time. */
    @Implementation
    protected int fft_detect(Bitmap bitmap) throws IOException {
        synchronized (ShadowFaceDetector.class) {
            if (classifier == null) {
                OpenCVLoader.initDebug();
                File cascade = File.createTempFile("haarcascade", ".xml");
                try (InputStream in = ShadowFaceDetector.class.getResourceAsStream("haarcascade_frontalface_alt2.xml")) {
                    Files.copy(in, cascade.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                classifier = new CascadeClassifier(cascade.getPath());
                cascade.delete();
            }
            Mat rgba = new Mat();
            Mat gray = new Mat();
            MatOfRect found = new MatOfRect();
            Utils.bitmapToMat(bitmap, rgba);
            Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY);
            Imgproc.equalizeHist(gray, gray);
            classifier.detectMultiScale(gray, found);
            faces = found.toArray();
            rgba.release();
            gray.release();
            found.release();
            return faces.length;
        }
    }

    /** The i-th face: the point between its eyes, which lie on the upper part of the face box, and their distance. */
    @Implementation
    protected void fft_get_face(FaceDetector.Face face, int i) {
        Rect r = faces[i];
        ReflectionHelpers.setField(face, "mMidPointX", r.x + r.width / 2f);
        ReflectionHelpers.setField(face, "mMidPointY", r.y + r.height * 0.4f);
        ReflectionHelpers.setField(face, "mEyesDist", r.width * 0.4f);
    }
}
