/*
 * encrypt and decrypt both derive the AES key from the key string through keyFor, so any string
 * works as a key and the same string is needed both ways. decrypt reads the IV back from the first
 * 16 decoded bytes and deciphers only the bytes after them.
 */
package app.support;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts short strings for local storage (the card fields of StripeAccount). AES/CBC/PKCS5Padding
 * under the SHA-256 of the key string; a random 16-byte IV is prepended to the cipher text and the
 * whole is Base64 (NO_WRAP). decrypt(key, encrypt(key, s)) gives s back.
 */
public class ValueCrypto {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private static SecretKeySpec keyFor(String key) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // SHA-256 gives 32 bytes, so the key is always AES-256 whatever the length of the key
        // string.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        return new SecretKeySpec(digest, "AES");
    }

    public static String encrypt(String key, String plain) throws NoSuchPaddingException, NoSuchAlgorithmException, UnsupportedEncodingException {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV per call makes two encryptions of the same value differ from each
        // other.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        SecretKeySpec secret = keyFor(key);
        byte[] encrypted;
        try {
            cipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(iv));
            encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
        } catch (GeneralSecurityException e) {
            // Failures in init and doFinal surface unchecked; the declared exceptions come only
            // from getInstance, keyFor and getBytes.
            throw new IllegalStateException("Cannot encrypt", e);
        }
        // Example: a 4-byte value pads to one 16-byte block, so out is 32 bytes and the Base64
        // text is 44 characters.
        byte[] out = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * A value that does not decrypt under this key (not made by encrypt, or corrupt) is reported
     * as NoSuchPaddingException with the cause attached, so the callers' catches apply.
     */
    public static String decrypt(String key, String base64) throws NoSuchPaddingException, NoSuchAlgorithmException, UnsupportedEncodingException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        SecretKeySpec secret = keyFor(key);
        try {
            byte[] in = Base64.decode(base64, Base64.NO_WRAP);
            // A Base64 error, or a decoded input shorter than 16 bytes, throws
            // IllegalArgumentException here; the catch turns it into the same failure as a bad
            // padding.
            cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), "UTF-8");
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            NoSuchPaddingException failure = new NoSuchPaddingException("Cannot decrypt value");
            failure.initCause(e);
            throw failure;
        }
    }
}
