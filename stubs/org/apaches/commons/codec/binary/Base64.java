// Stand-in for a repackaged commons-codec (org.apaches), which no registry here serves: hands on to the JDK's Base64.
package org.apaches.commons.codec.binary;

public class Base64 {

    /**
     * The data in base64, on one line.
     */
    public static String encodeBase64String(byte[] binaryData) {
        return java.util.Base64.getEncoder().encodeToString(binaryData);
    }
}
