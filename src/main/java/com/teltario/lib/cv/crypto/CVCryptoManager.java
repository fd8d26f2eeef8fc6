/*
 * Public entry point for the content vendor's file encryption and for SHA-1 digests. Encryption
 * always goes through DataCipher. Decryption tries DataCipher first and, only below Android N,
 * falls back to native methods from libraries that the static block loads on those versions only.
 * Empty paths and failures come back as 0 or "" rather than exceptions.
 */
package com.teltario.lib.cv.crypto;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CVCryptoManager {
    static {
        // The native decrypt methods are callable only when these libraries were loaded, which is
        // why each fallback below is gated on the same SDK check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            System.loadLibrary("crypto");
            System.loadLibrary("CV-crypto");
        }
    }

    //Encrypt the text into the file at outFilePath; returns 1 on success, 0 otherwise
    public int encrypt(Context context, String inText, String outFilePath) {
        return encrypt(inText, outFilePath);
    }

    /**
     * Returns 0 for a null or empty path without touching the file; otherwise returns DataCipher's
     * 1 or 0.
     */
    public int encrypt(String inText, String outFilePath) {
        if (TextUtils.isEmpty(outFilePath)) {
            return 0;
        }
        return DataCipher.encrypt(inText, outFilePath);
    }

    //Same as encrypt
    public int encryptPurchase(Context context, String inText, String outFilePath) {
        return encrypt(inText, outFilePath);
    }

    //Decrypt the file written by DataCipher.encrypt() and return its content.
    //Below android N, falls back to the native decryption when that fails.
    public String decryptNonNative(Context context, String inFilePath) throws FileNotFoundException {
        String decStr = "";

        if (TextUtils.isEmpty(inFilePath)) {
            return decStr;
        }

        decStr = DataCipher.decrypt(inFilePath);

        // The native fallback runs only when the Java result is empty, for example when the file
        // is not in DataCipher's format.
        if (android.text.TextUtils.isEmpty(decStr) && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            decStr = decrypt(context, inFilePath);
        }

        return decStr;
    }

    //Decrypt the IAB info file and return its content
    public String decryptPurchaseNonNative(Context context, String purchasedFilePath) {
        String purchasedStr = "";

        if (TextUtils.isEmpty(purchasedFilePath)) {
            return purchasedStr;
        }

        purchasedStr = DataCipher.decrypt(purchasedFilePath);

        if (android.text.TextUtils.isEmpty(purchasedStr)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                purchasedStr = decryptPurchase(context, purchasedFilePath);
            }
        }

        return purchasedStr;
    }

    public native String decrypt(Context context, String input);
    public native String decryptPurchase(Context context, String input);

    //SHA-1 of the message with a fixed suffix, as lowercase hex
    public String digest(String sign) {
        try {
            String caltmp = sign + "SALT_PLACEHOLDER";
            MessageDigest SHA1 = MessageDigest.getInstance("SHA-1");

            SHA1.update(caltmp.getBytes("UTF-8"));
            byte[] sha1hash = SHA1.digest();
            return convertToHex(sha1hash);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first. For byte 0xA5 (-91), the
     * sign-extended int shifted right by 4 and masked gives 10 ('a'), then the low nibble gives 5,
     * so the output is "a5".
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            int halfbyte = (b >>> 4) & 0x0F;
            // Makes the do-while run exactly twice per byte: once with the high nibble and once
            // with the low nibble.
            int twoHalfs = 0;
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + (char) halfbyte)
                        : (char) ('a' + (char) (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while (twoHalfs++ < 1);
        }
        return buf.toString();
    }
}
