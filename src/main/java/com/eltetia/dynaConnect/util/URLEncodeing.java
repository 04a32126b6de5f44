/*
 * One static decoder for %-escaped paths; it hands back the input unchanged when decoding fails.
 */
package com.eltetia.dynaConnect.util;

import java.net.URLDecoder;

public class URLEncodeing {
    /** Decodes %xx escapes (UTF-8) in a path taken from a shared URI; no path gives "". */
    public static String toURLDecoder(String str) {
        if (str == null) {
            return "";
        }
        try {
            // URLDecoder reads '+' as a space, so '+' is escaped first to stay a plus: "a+b%20c"
            // gives "a+b c". A '%' without two hex digits after it throws, and the raw string is
            // returned.
            return URLDecoder.decode(str.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return str;
        }
    }
}
