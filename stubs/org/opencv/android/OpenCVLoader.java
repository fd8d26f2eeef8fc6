/*
 * Stand-in for OpenCV's Android loader (org.opencv.android.OpenCVLoader), which no served OpenCV
 * package holds. It hands on to the served org.openpnp:opencv, whose nu.pattern.OpenCV loads the
 * native library bundled for this machine (x86-64 or Arm64).
 */
package org.opencv.android;

public class OpenCVLoader {
    private static boolean sLoaded;

    /** Loads the OpenCV native library once; true when it is ready to use. */
    public static synchronized boolean initDebug() {
        if (!sLoaded) {
            try {
                nu.pattern.OpenCV.loadLocally();
                sLoaded = true;
            } catch (Throwable e) {
                System.err.println("OpenCVLoader: " + e);
            }
        }
        return sLoaded;
    }
}
