/*
 * Static text helpers in a class that cannot be instantiated.
 */
package com.eltetia.dynaConnect.recordvideo;

public final class StringUtils {

    private StringUtils() {
        // not instantiable
    }

    /**
     * The length to keep of a UTF-8 text so that it fits in maxLength bytes without splitting a
     * character: the cut moves back over continuation bytes (10xxxxxx).
     */
    public static int getUtf8TruncationIndex(byte[] utf8, int maxLength) {
        int len = utf8.length;
        if (len <= maxLength) {
            return len;
        }
        len = maxLength;
        // utf8[maxLength] is the first byte dropped; when it continues a character, the cut moves
        // back to that character's lead byte. For example, maxLength 2 over 61 C3 A9 returns 1.
        while ((utf8[len] & 0xc0) == 0x80) {
            len--;
        }
        return len;
    }
}
