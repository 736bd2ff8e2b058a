/*
 * Decrypts a byte array with AES in CBC mode with PKCS5 padding, turning the key and IV strings
 * into UTF-8 bytes; null cipher text gives null.
 */
package io.dcloud.uniappxv;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class AesDecrypter {
    public static byte[] decrypt(String aesKey, String iv, byte[] cipherText) {
        if (cipherText == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] keyBytes = aesKey.getBytes(StandardCharsets.UTF_8);
            byte[] ivBytes = iv.getBytes(StandardCharsets.UTF_8);
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            // Mode 2 is Cipher.DECRYPT_MODE; a key not 16, 24 or 32 bytes, an IV not 16 bytes, or
            // bad padding throws, and the catch turns that into null.
            cipher.init(2, keySpec, ivSpec);
            return cipher.doFinal(cipherText);
        } catch (Exception e) {
            return null;
        }
    }
}
