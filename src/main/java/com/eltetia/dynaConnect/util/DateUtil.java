/*
 * Holds a tap throttle with static state that every caller shares, plus two date formatters. The
 * formatters build a new SimpleDateFormat on each call, so calls from different threads share no
 * formatter state.
 */
package com.eltetia.dynaConnect.util;

import com.eltetia.dynaConnect.app.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    private static long lastClickTime;

    /** True when this tap comes within Config.MIN_CLICK_DELAY_TIME ms of the last one taken. */
    public static boolean isClickTooFast() {
        long now = System.currentTimeMillis();
        // A rejected tap leaves lastClickTime unchanged, so a burst is measured from the last
        // accepted tap. With a 500 ms delay, taps at 0, 300 and 600 ms give false, true, false.
        // Because the field starts at 0, the first tap always passes.
        if (now - lastClickTime < Config.MIN_CLICK_DELAY_TIME) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    /** Date and time as the PC rows show it: yyyy/MM/dd HH:mm. */
    public static String getDate(long time) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date(time));
    }

    /** The day only: yyyy/MM/dd. */
    public static String getDatedd(long time) {
        return new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(new Date(time));
    }
}
