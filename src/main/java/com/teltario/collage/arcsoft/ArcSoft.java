/*
 * Java front for a native face detection and recognition library. A static block tries to load the
 * library once when the class is loaded and records whether that worked. The native methods then
 * take int pixel arrays with their width and height. Callers should check IsLoad first, since
 * calling a native method whose library never loaded throws UnsatisfiedLinkError.
 */
package com.teltario.collage.arcsoft;

/**
 * 
 * Interface of ArcSoft Library<br>
 * To get face detection information.
 *
 */
public class ArcSoft {
    private final String TAG = "ArcSoft";

    private static boolean LOAD_LIB_SUCCESS = false;
        /**
         * A failed load only prints a warning and leaves the flag false, so the class still loads
         * without the library.
         */
        static
        {
            try
            {
                System.loadLibrary("jni_face_detection_collage");
                LOAD_LIB_SUCCESS = true;
            }catch( UnsatisfiedLinkError e) {
                System.err.println("WARNING: Could not load library!");
             }
        }
    public boolean IsLoad()
    {
        return LOAD_LIB_SUCCESS;
    }
    
    public native boolean linkLib();
    
    public native void initArcsoftFaceDetection();
    public native void uninitArcsoftFaceDetection();
    
    public native void initArcsoftFaceRecognition();
    public native void uninitArcsoftFaceRecognition();
    
    public native int[] getFaceInfo(int[] pixels, int nWidth, int nHeight);
    public native int[] getFaceInfoThreadSafe(int[] pixels, int nWidth, int nHeight);
    
    public native byte[] extractFRFeature(int[] pixels, int[] facePosition, int nWidth, int nHeight);
    public native float FacePairMatching(byte[] feature0, byte[] feature1);
    
    public native int hasface(int[] pixels, int nWidth, int nHeight);
    
    
 }
