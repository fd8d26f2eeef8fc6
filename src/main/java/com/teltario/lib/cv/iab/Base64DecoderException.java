/*
 * Checked exception carrying an optional detail message, adding no state.
 */
package com.teltario.lib.cv.iab;

public class Base64DecoderException extends Exception {
    public Base64DecoderException()
    {
        super();
    }

    public Base64DecoderException(String s) {
        super(s);
    }
}
