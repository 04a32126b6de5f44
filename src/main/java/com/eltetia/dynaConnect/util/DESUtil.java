/*
 * Encrypts and decrypts strings through one cipher builder that turns the key string into bytes
 * the same way in both directions. A value encrypted with one key therefore decrypts with any key
 * whose first 8 UTF-8 bytes match. Encryption wraps checked errors in IllegalStateException, while
 * decryption passes GeneralSecurityException, such as a padding failure, on to its caller.
 */
package com.eltetia.dynaConnect.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES/CBC/PKCS5Padding for the SITE command argument. Key and IV are both the first 8 UTF-8
 * bytes of the access code, zero-padded. The cipher text is Base64 without line breaks, so it
 * holds no space.
 */
public class DESUtil {

    public String encrypt(String data, String key) {
        try {
            byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String decrypt(String data, String key) throws GeneralSecurityException {
        // Malformed Base64 makes the decoder throw IllegalArgumentException, which is not a
        // GeneralSecurityException and so leaves unchecked past the throws clause.
        byte[] out = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(data));
        return new String(out, StandardCharsets.UTF_8);
    }

    private Cipher cipher(int mode, String key) throws GeneralSecurityException {
        // Keys that differ only after their 8th UTF-8 byte give the same cipher, since copyOf
        // drops everything beyond it.
        byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 8);
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        // Because the IV is rebuilt from the key bytes, decrypt needs nothing but the key and the
        // cipher text. Equal plain texts under one key give equal cipher texts.
        cipher.init(mode, new SecretKeySpec(keyBytes, "DES"), new IvParameterSpec(keyBytes));
        return cipher;
    }
}
