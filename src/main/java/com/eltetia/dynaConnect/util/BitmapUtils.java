/*
 * Turns a Bitmap into a one-line JPEG Base64 string, and writes such a string out as a file. The
 * two helpers share no state, so the second writes whatever string the caller passes.
 */
package com.eltetia.dynaConnect.util;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    /** The bitmap as JPEG, Base64 on one line (it goes into a listing line). */
    public static String bitmapToString(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90 of 100; the stream grows as needed, so no output size is fixed in advance.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Saves an encoded thumbnail string as the text file at path. */
    public static void bitmapStrPath(String data, String path) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(path)) {
            // getBytes() uses the platform default charset, and Base64 text is plain ASCII, so the
            // bytes are the same under any common default.
            fos.write(data.getBytes());
        }
    }
}
