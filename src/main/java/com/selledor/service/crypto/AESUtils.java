package com.selledor.service.crypto;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESUtils {

    /**
     * Decrypts Base64 text with AES/ECB/PKCS5Padding; the key's UTF-8 bytes (16, 24 or 32) are the
     * AES key. Throws when the text or key does not fit.
     */
    public static String decryptBase64(String data, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
        return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), "UTF-8");
    }
}
