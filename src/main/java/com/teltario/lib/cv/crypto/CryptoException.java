/*
 * Checked exception that carries only a message string.
 */
package com.teltario.lib.cv.crypto;

public class CryptoException extends Exception {

    public CryptoException(String msg) {
        super(msg);
    }
}
