package com.velnora.eric.calibrebox.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File names and cache keys derived from remote paths.
 */
public final class FileNames {

    /**
     * A safe local file name and disk-cache key for a path: the hash of the path, so it matches
     * [a-z0-9_-]{1,64} whatever the path holds.
     */
    public static String fileNameFor(String path) {
        return hash(path);
    }

    /**
     * MD5 of the UTF-8 text, as 32 lower-case hex digits.
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(32);
            for (byte b : digest) {
                builder.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
