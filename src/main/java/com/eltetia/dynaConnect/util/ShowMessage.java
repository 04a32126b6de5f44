/*
 * Shows plain dialogs and toasts. Each dialog is built fresh on the given activity and shown at
 * once, so that activity's window must still be attached.
 */
package com.eltetia.dynaConnect.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.eltetia.dynaConnect.R;

public class ShowMessage {

    /** A message with an OK button that only closes it. */
    public static void showDialog(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    public static void showToast(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    /**
     * Tells a remote screen that the PC link is gone. It cannot be dismissed otherwise: OK closes
     * the screen, which has nothing to command any more.
     */
    public static void showOfflineDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.connect_status)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> activity.finish())
                .show();
    }
}
