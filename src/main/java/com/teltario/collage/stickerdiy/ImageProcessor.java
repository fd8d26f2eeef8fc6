package com.teltario.collage.stickerdiy;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * The colours (RGBA for the preview Mats, one label value for the watershed masks) and the Mat
 * helpers shared by the cut-out containers.
 */
public class ImageProcessor {
    public static final Scalar sTrans = new Scalar(0, 0, 0, 0);
    /** The dim veil laid over what is not cut out. */
    public static final Scalar sTrans2 = new Scalar(0, 0, 0, 128);
    public static final Scalar sBlack = new Scalar(0);
    public static final Scalar sWhite = new Scalar(255, 255, 255, 255);
    public static final Scalar sRed = new Scalar(255, 0, 0, 128);
    public static final Scalar sPurple = new Scalar(128, 0, 128, 128);
    /** Watershed labels: strokes drawn by the user and the frame around them. */
    public static final Scalar sForeground = new Scalar(255);
    public static final Scalar sBackground = new Scalar(128);

    /** Turns an (A)RGB colour into an opaque RGBA Scalar, reusing scalar when one is given. */
    public static Scalar intToScalar(Scalar scalar, int color) {
        double[] rgba = {Color.red(color), Color.green(color), Color.blue(color), 255};
        if (scalar == null) {
            return new Scalar(rgba);
        }
        scalar.set(rgba);
        return scalar;
    }

    /** Shows an RGBA (or gray) Mat in the view and returns the bitmap, or null for an empty Mat. */
    public static Bitmap showMatAsImage(Mat mat, ImageView imageView) {
        if (mat == null || mat.empty()) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, bitmap);
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
        return bitmap;
    }

    /** Joins all contours into one, so that one outline and one bounding box cover every stroke. */
    public static List<MatOfPoint> combineContour(List<MatOfPoint> contours) {
        List<Point> points = new ArrayList<Point>();
        for (MatOfPoint contour : contours) {
            points.addAll(contour.toList());
        }
        MatOfPoint combined = new MatOfPoint();
        combined.fromList(points);
        List<MatOfPoint> result = new ArrayList<MatOfPoint>();
        result.add(combined);
        return result;
    }

    public static Rect combineContourRect(List<MatOfPoint> contours) {
        return Imgproc.boundingRect(combineContour(contours).get(0));
    }
}
