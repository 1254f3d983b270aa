package com.bt.voiceapps.dolby.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    /**
     * Returns the MD5 digest of the text's UTF-8 bytes as 32 lowercase hex characters, written by
     * SHA1's hex conversion.
     *
     * @param text the text to hash
     * @return the hex digest
     */
    public static String toMD5(String text) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this cannot happen.
            throw new IllegalStateException(e);
        }
        return SHA1.convertToHex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
    }
}
