/*
 * Encrypts and decrypts passwords with AES-GCM under a key made from any string. encrypt draws a
 * fresh random IV on each call and joins the Base64 IV and the Base64 ciphertext-with-tag by a
 * colon. decrypt splits that text, decodes both halves and lets doFinal check the tag, so a wrong
 * key or altered text ends in a GeneralSecurityException rather than in wrong output.
 */
package com.zensadex.wifire.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM password encryption. A password is stored as "base64(iv):base64(ciphertext and tag)".
 */
public class CryptoUtils {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    /**
     * The AES key is the SHA-256 hash of the key string, so any key string gives a key.
     */
    public static class EncryptionKeys {
        final SecretKeySpec key;

        public EncryptionKeys(String keyString) {
            try {
                // SHA-256 yields 32 bytes, so every key string gives a 256-bit AES key.
                key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(keyString.getBytes(StandardCharsets.UTF_8)), "AES");
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Holds an encrypted password as stored; it is read only when decrypted.
     */
    public static class EncryptedPassword {
        private final String value;

        public EncryptedPassword(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public static EncryptedPassword encrypt(String plaintext, EncryptionKeys keys) throws UnsupportedEncodingException, GeneralSecurityException {
        byte[] iv = new byte[12];
        // Because each call draws a fresh 12-byte IV, the same password encrypted twice gives
        // different stored text.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, keys.key, new GCMParameterSpec(128, iv));
        byte[] data = cipher.doFinal(plaintext.getBytes("UTF-8"));
        // NO_WRAP keeps line breaks out, and the Base64 alphabet has no colon, so the split in
        // decrypt finds exactly two parts.
        return new EncryptedPassword(Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(data, Base64.NO_WRAP));
    }

    public static String decrypt(EncryptedPassword password, EncryptionKeys keys) throws UnsupportedEncodingException, GeneralSecurityException {
        String[] parts = password.value.split(":");
        if (parts.length != 2) {
            throw new GeneralSecurityException("Not an encrypted password");
        }
        byte[] iv, data;
        try {
            iv = Base64.decode(parts[0], Base64.NO_WRAP);
            data = Base64.decode(parts[1], Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            // Bad Base64 is reported as a GeneralSecurityException, the same type a failed tag
            // check raises.
            throw new GeneralSecurityException(e);
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, keys.key, new GCMParameterSpec(128, iv));
        return new String(cipher.doFinal(data), "UTF-8");
    }
}
