/*
 * Turns text into a lower-case hex SHA-1 digest. A missing algorithm or a missing UTF-8 encoding
 * is rethrown as an unchecked RuntimeException, so callers need no try block.
 */
package com.rallerex.cyphr.comm.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hash helpers.
 */
public class GFHash {

    /** Lower-case hex SHA-1 of the UTF-8 bytes of text. */
    public static String sha1(String text) {
        try {
            // Null text throws NullPointerException here, because getBytes is called on it.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x pads each byte to two digits and prints it as unsigned, so the 20 digest
                // bytes give 40 characters; for example, byte -1 becomes "ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
