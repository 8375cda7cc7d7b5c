/*
 * Hashes a file's contents with MD5. It reads the file in 8 KB chunks, so the file never has to
 * fit in memory, and returns the digest as a hex string.
 */
package com.zenrilin.watchapkassistant.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Util {

    /**
     * The file's MD5 as 32 lowercase hex digits, leading zeros kept; null when it can't be read.
     */
    public static String getFileMD5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x pads each byte to two digits, so 0x0a becomes "0a" and 0xff becomes "ff".
                // The 16 digest bytes therefore always make 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // Every failure, such as a missing file or a read error, is printed and becomes null,
            // so callers must check for null.
            e.printStackTrace();
            return null;
        }
    }
}
