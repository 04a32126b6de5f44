/*
 * Sends messages to logcat at four levels under one shared tag, so all app lines filter together.
 */
package com.eltetia.dynaConnect.util;

import android.util.Log;

/**
 * The app's log: every line goes to logcat under one tag.
 */
public class Logs {
    private static final String TAG = "dynaConnect";

    public static void d(String msg) {
        // String.valueOf turns a null message into the text "null".
        Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
