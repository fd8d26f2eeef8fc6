/*
 * Encrypts a string into a file and decrypts it back, using AES/CBC/PKCS5Padding with a key and IV
 * built in code by createCipher. encrypt Base64-encodes the UTF-8 text before encrypting, and
 * decrypt reverses both steps, so only files written by encrypt decode back to text. Both methods
 * report errors they catch as 0 or "" instead of throwing.
 */
package com.teltario.lib.cv.crypto;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DataCipher {

    /**
     * Returns a cipher ready for the given mode, or null if any step throws. Encrypt and decrypt
     * must derive an identical key and IV here, so changing any constant makes existing files
     * unreadable.
     */
    public static Cipher createCipher(int cipherMode) {
        try {
            String theTruth = String.valueOf(new Boolean(!false));
            int A = (int) theTruth.charAt(theTruth.length() - 1) - 1;
            int[] B = new int[]{1, 1, 1, 1, 2, 2, 2, 2};
            int[] C = new int[]{-3, 15, 17, 15, -1, 0, 1, 2};
            char[] k = new char[B.length];

            // Builds the eight-character key text from the constants A, B and C, one character per
            // array position.
            for (int i = 0; i < B.length; i++) {
                k[i] =(char) ( A/B[i] + C[i]);
            }
            String key = new String(k);

            byte[] finalkey;
            MessageDigest mdEnc = MessageDigest.getInstance("MD5");
            // MD5 of the key text written twice yields 16 bytes, which SecretKeySpec uses as an
            // AES-128 key.
            mdEnc.update((key + key).getBytes("UTF-8")); // Password
            finalkey = mdEnc.digest();

            SecretKeySpec skeySpec;
            skeySpec = new SecretKeySpec(finalkey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // The IV text is the key with '#' inserted at index 4. Arrays.copyOf zero-pads or
            // truncates its UTF-8 bytes to the 16 bytes that CBC requires.
            String tmpiv = new StringBuilder(key).insert(key.length() / 2, '#').toString(); // Initialization vector
            byte[] byteiv = tmpiv.getBytes("UTF-8");
            byte[] szvec = Arrays.copyOf(byteiv, 16);

            IvParameterSpec ivspec = new IvParameterSpec(szvec);
            cipher.init(cipherMode, skeySpec, ivspec);
            return cipher;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns 1 once the data has been written and 0 if the cipher or the file fails. A null input
     * throws NullPointerException out of this method after the streams are closed.
     */
    public static int encrypt(String input, String path) {
        int isEncrypt = 0;
        Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);
        if (cipher == null) {
            return isEncrypt;
        }

        FileOutputStream fos = null;
        CipherOutputStream cos = null;
        try {
            fos = new FileOutputStream(path);
            cos = new CipherOutputStream(fos, cipher);

            byte[] streambyte = Base64.encode(input.getBytes("UTF-8"), Base64.DEFAULT);

            // CipherOutputStream holds back the final padded block until it is closed, which
            // happens in the finally block.
            cos.write(streambyte, 0, streambyte.length);
            fos.flush();
            isEncrypt = 1;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeClosableObject(cos);
            closeClosableObject(fos);
        }
        return isEncrypt;
    }

    /**
     * Returns the decoded text, or "" on any exception, including a missing file, a bad cipher or
     * invalid Base64.
     */
    public static String decrypt(String pathfile) {
        String decStr = "";

        Cipher dcipher = createCipher(Cipher.DECRYPT_MODE);
        if (dcipher == null) {
            return decStr;
        }

        FileInputStream fis = null;
        ByteArrayOutputStream ous = null;
        CipherOutputStream cos = null;
        try {
            fis = new FileInputStream(pathfile);
            ous = new ByteArrayOutputStream();
            cos = new CipherOutputStream(ous, dcipher);

            int read = 0;
            byte[] buf = new byte[4096]; // Allocate a temporary buffer
            // Reads in 4096-byte chunks and decrypts into memory, so the whole plaintext is held
            // in the ByteArrayOutputStream.
            while ((read = fis.read(buf)) != -1) {
                cos.write(buf, 0, read);
            }
            ous.flush();

            // cos must be closed before toByteArray: closing it processes the last block and
            // removes the padding, and without that the tail of the data would be missing.
            closeClosableObject(cos);
            closeClosableObject(ous);
            closeClosableObject(fis);

            byte[] decrptiontoStream = ous.toByteArray();
            decStr = new String(Base64.decode(decrptiontoStream, Base64.DEFAULT), "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Also closes the streams when an exception skipped the closes inside the try block.
            closeClosableObject(cos);
            closeClosableObject(ous);
            closeClosableObject(fis);
        }
        return decStr;
    }

    /**
     * Null-safe close that swallows IOException, so cleanup in finally blocks cannot replace the
     * method's return value.
     */
    public static void closeClosableObject(Closeable closeableObj) {
        if(null != closeableObj) {
            try {
                closeableObj.close();
            } catch (IOException e) {
                // ignore it
            }
        }
    }
}
