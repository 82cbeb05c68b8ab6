/*
 * Encrypts a string with AES in CBC mode with PKCS5 padding and returns Base64 text; decrypt
 * reverses this. Both use the same fixed initialization vector and the UTF-8 bytes of secretKey as
 * the key, which must be 16, 24 or 32 bytes for AES to accept it.
 */
package com.bellenor.tt.transit.android.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtils {

    private static final String INIT_VECTOR = "encryptionIntVec";

    public static String encrypt(String text, String secretKey) throws Exception {
        IvParameterSpec iv = new IvParameterSpec(INIT_VECTOR.getBytes("UTF-8"));
        SecretKeySpec skeySpec = new SecretKeySpec(secretKey.getBytes("UTF-8"), "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

        // The plaintext uses the platform default charset, as does new String in decrypt, so a
        // round trip needs the same default on both sides.
        byte[] encrypted = cipher.doFinal(text.getBytes());

        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

    public static String decrypt(String code, String secretKey) throws Exception {
        IvParameterSpec iv = new IvParameterSpec(INIT_VECTOR.getBytes("UTF-8"));
        SecretKeySpec skeySpec = new SecretKeySpec(secretKey.getBytes("UTF-8"), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

        byte[] decrypted = cipher.doFinal(Base64.decode(code, Base64.DEFAULT));

        return new String(decrypted);
    }

}
