/*
 * Computes the SHA-1 digest of a string and returns it as lowercase hexadecimal, 40 characters for
 * the 20-byte hash.
 */
package com.bt.voiceapps.dolby.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1 {
  static String convertToHex(byte[] data) {
    StringBuilder buf = new StringBuilder();
    for (byte aData : data) {
      // The do-while runs exactly twice, first for the high nibble, then the low one. For example,
      // 0x3C gives '3' then 'c'.
      int halfByte = (aData >>> 4) & 0x0F;
      int twoHalves = 0;
      do {
        if ((0 <= halfByte) && (halfByte <= 9))
          buf.append((char) ('0' + halfByte));
        else
          buf.append((char) ('a' + (halfByte - 10)));
        halfByte = aData & 0x0F;
      } while (twoHalves++ < 1);
    }
    return buf.toString();
  }

  public static String getSHA1Hash(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
    MessageDigest md;
    md = MessageDigest.getInstance("SHA-1");
    // ISO-8859-1 encodes one byte per character, so text.length() equals the byte count.
    // Characters outside that set are encoded as '?' before hashing.
    md.update(text.getBytes("iso-8859-1"), 0, text.length());
    byte[] hash = md.digest();
    return SHA1.convertToHex(hash);
  }
}
