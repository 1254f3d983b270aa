package com.bt.voiceapps.dolby.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    /**
     * Returns the MD5 digest of the text's UTF-8 bytes as 32 lowercase hex characters, high nibble
     * first, as SHA1 does.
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
        StringBuilder buf = new StringBuilder();
        for (byte b : md.digest(text.getBytes(StandardCharsets.UTF_8))) {
            buf.append(Character.forDigit((b >>> 4) & 0x0F, 16));
            buf.append(Character.forDigit(b & 0x0F, 16));
        }
        return buf.toString();
    }
}
