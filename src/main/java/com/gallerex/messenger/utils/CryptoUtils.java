/*
 * Two static helpers that hash or sign bytes and return the result as single-line Base64; NO_WRAP
 * keeps line breaks out of the encoded string.
 */
package com.gallerex.messenger.utils;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

/**
 * This class provides means for simple cryptographic needs.
 */
public final class CryptoUtils {

    /**
     * SneakyThrows lets the checked exception from getInstance escape without a throws clause.
     */
    @SneakyThrows
    public static String md5Base64(byte[] bytes) {
        final MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(bytes);
        return Base64.encodeToString(md5.digest(), Base64.NO_WRAP);
    }

    public static String hmacSha1Base64(String key, String data) {
        try {
            // Both key and data are turned into bytes with getBytes, so the platform default
            // charset applies.
            final SecretKey secretKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");
            final Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(secretKey);
            return Base64.encodeToString(mac.doFinal(data.getBytes()), Base64.NO_WRAP);
        } catch (final GeneralSecurityException e) {
            Logger.error("EncryptionUtils", e);
        }
        // Reached only when the try block failed, so callers get an unchecked exception rather
        // than a null result.
        throw new IllegalArgumentException();
    }
}
