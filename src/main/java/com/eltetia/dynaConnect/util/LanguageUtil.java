/*
 * Spots a change in the system language by comparing the activity's first locale with one kept in
 * a static field, and restarts the app at a given screen when they differ. The field lives as long
 * as the process. The first call only records the locale, and each later call compares against the
 * last locale recorded.
 */
package com.eltetia.dynaConnect.util;

import android.app.Activity;
import android.content.Intent;

import java.util.Locale;

public class LanguageUtil {
    /** The language the running process started with. */
    private static Locale language;

    /**
     * When the system language changed while the app ran, the app starts again at startClass
     * (in a fresh task) so every screen takes the new language, and this returns true.
     */
    public static boolean isLanguageChanged(Activity activity, Class<?> startClass) {
        Locale current = activity.getResources().getConfiguration().getLocales().get(0);
        // A null field means this is the first check in the process. It records the locale and
        // returns false, so a fresh launch never restarts.
        if (language == null || language.equals(current)) {
            language = current;
            return false;
        }
        // Updated before restarting, so the restarted screen's own check sees an equal locale and
        // returns false instead of restarting again.
        language = current;
        Intent intent = new Intent(activity, startClass);
        // NEW_TASK with CLEAR_TASK removes every screen of the task, so none stays in the old
        // language.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
        return true;
    }
}
