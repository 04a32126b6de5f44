/*
 * Gathers device helpers: finding the phone IPv4 address the PC can reach, receiver registration,
 * clipboard access, service and Wi-Fi checks, permission checks, contact reading, the
 * battery-optimisation prompt and screen switching. The static methods read the app-wide
 * DynaApp.ip and DynaApp.getApp(). The instance methods keep no state and work only on the Context
 * or Activity they are given.
 */
package com.eltetia.dynaConnect.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.bean.ContactData;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;

public class DeviceUtil {

    /**
     * The phone's IPv4 address: that of a Wi-Fi (wlan) or Wi-Fi Direct (p2p) interface when one is
     * up, else the first other non-loopback one; "" when there is none.
     */
    public static String getIp() {
        String ip = "";
        try {
            // DynaApp.ip is resolved to raw bytes once, so each interface address can be compared
            // with it. A value that cannot be resolved throws into the catch below, and "" comes
            // back before any interface is checked.
            byte[] pc = TextUtils.isEmpty(DynaApp.ip) ? null : InetAddress.getByName(DynaApp.ip).getAddress();
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    InetAddress address = ia.getAddress();
                    if (address instanceof Inet4Address) {
                        // The address on the PC's subnet is the one the PC can reach.
                        if (pc != null && pc.length == 4 && sameSubnet(address.getAddress(), pc, ia.getNetworkPrefixLength())) {
                            return address.getHostAddress();
                        }
                        // With no subnet match, the first IPv4 address is kept as a fallback, and
                        // every later wlan or p2p address replaces it, so the last Wi-Fi one seen
                        // wins.
                        if (ip.isEmpty() || ni.getName().startsWith("wlan") || ni.getName().startsWith("p2p")) {
                            ip = address.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A null interface list makes Collections.list throw and also ends up here. The
            // address found so far, possibly "", is then returned.
            e.printStackTrace();
        }
        return ip;
    }

    private static boolean sameSubnet(byte[] a, byte[] b, int prefix) {
        int mask = prefix == 0 ? 0 : -1 << (32 - prefix);
        // getInt reads big-endian, which is the byte order of getAddress(), so the first octet
        // lands in the top byte the mask keeps.
        return ((ByteBuffer.wrap(a).getInt() ^ ByteBuffer.wrap(b).getInt()) & mask) == 0;
    }

    /** The app's own broadcasts only reach it: not exported on Android 13 and later. */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // The export flag argument exists from Android 13; older versions take only the
        // two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * For the two chars around a cut: true when they are one emoji (a surrogate pair), so the cut
     * keeps one char more rather than split it.
     */
    public static boolean containsEmoji(String str) {
        // Only the first two chars are tested. "a😀" gives false, while a string that starts with
        // an emoji gives true; null and one-char strings give false.
        return str != null && str.length() > 1 && Character.isSurrogatePair(str.charAt(0), str.charAt(1));
    }

    /** The clipboard's text, or "" when it holds none. */
    public String getPrimaryClip(Activity activity) {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = cm.getPrimaryClip();
        // getPrimaryClip returns null when the clipboard is empty or the app may not read it at
        // that moment.
        if (clip == null || clip.getItemCount() == 0) {
            return "";
        }
        // coerceToText also turns a URI or intent item into text, so clips that are not text still
        // yield a string.
        CharSequence text = clip.getItemAt(0).coerceToText(activity);
        return text == null ? "" : text.toString();
    }

    public void updatePrimaryClip(Activity activity, String text) {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // "text" is the clip's label, not its content.
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /** Whether this app's service of that class name is running. */
    public boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A match needs the full class name, equal to what ComponentName.getClassName() returns.
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    public boolean isOpenWifi(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A null WifiManager, as on a device without Wi-Fi, counts as Wi-Fi off.
        return wm != null && wm.isWifiEnabled();
    }

    /** True when every permission given is granted. */
    public boolean checkPermission(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            // Stops at the first permission not granted; an empty array returns true.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Name and number of every phone number in the contacts, by name. */
    public ArrayList<ContactData> readContacts() {
        ArrayList<ContactData> list = new ArrayList<>();
        String[] cols = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        // Without the contacts permission the query throws SecurityException to the caller. A null
        // cursor is covered by the loop test, and try-with-resources does not close a null
        // resource.
        try (Cursor cursor = DynaApp.getApp().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                cols, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC")) {
            while (cursor != null && cursor.moveToNext()) {
                // Indexes 0 and 1 follow the order of cols. A contact with several numbers gives
                // one entry per number.
                list.add(new ContactData(cursor.getString(0), cursor.getString(1)));
            }
        }
        return list;
    }

    /** Closes every screen of the app and ends its process. */
    public void exitApp(Activity activity) {
        // finishAffinity closes this task's screens first. killProcess then ends the process, so
        // nothing runs after it, services included.
        activity.finishAffinity();
        Process.killProcess(Process.myPid());
    }

    /**
     * Lets the app keep running in the background (its servers and the PC link): asks the user to
     * exempt it from battery optimisation when it is not yet.
     */
    public void backgrounder(Activity activity) {
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // Before Android M there is no battery optimisation to leave, and an app already exempt
        // gets no prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !pm.isIgnoringBatteryOptimizations(activity.getPackageName())) {
            try {
                // The catch covers devices with no screen that handles this request, so the call
                // then returns quietly.
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getVersionName(Context context) {
        try {
            // Flags 0 ask only for the basic package info, which holds versionName.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public void goActivity(Activity activity, Class<?> cls, boolean finish) {
        activity.startActivity(new Intent(activity, cls));
        // finish() comes after startActivity, so the new screen still opens and the current one
        // leaves the back stack.
        if (finish) {
            activity.finish();
        }
    }
}
