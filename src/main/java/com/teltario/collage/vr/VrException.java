/*
 * Checked exception whose message is prefixed with the class's simple name and a colon.
 */
package com.teltario.collage.vr;

public class VrException extends Exception{
    private static final String TAG = VrException.class.getSimpleName();

    public VrException(String message){
        super(TAG + ": " + message);
    }
}
