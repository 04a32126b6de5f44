/*
 * Runs one permission request inside a fragment added to the caller's activity. beginRequest sets
 * the fields and adds it, and onResume starts the flow once. The all-files settings page returns
 * through onActivityResult and the runtime prompt through onRequestPermissionsResult. Both paths
 * end in dispatch, which re-reads every grant, reports to the interceptor and removes the
 * fragment. isGranted and getDenied are package-level, so XXPermissions can check grants before
 * any fragment exists.
 */
package com.eltetia.dynaConnect.util.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Headless fragment that asks for permissions on behalf of its activity and hands the outcome to
 * the interceptor, then removes itself. All-files access (MANAGE_EXTERNAL_STORAGE) goes through
 * its settings page on Android 11 and later, and through the storage permissions before that.
 */
public class PermissionFragment extends Fragment {
    private static final String MANAGE = "android.permission.MANAGE_EXTERNAL_STORAGE";
    /**
     * One code serves both the settings page and the runtime prompt; which callback fires tells
     * them apart.
     */
    private static final int REQUEST_CODE = 1024;

    private ArrayList<String> permissions;
    private IPermissionInterceptor interceptor;
    private OnPermissionCallback callback;
    /**
     * onResume runs again on return from the settings page or the system prompt, and this flag
     * keeps the flow from starting a second time.
     */
    private boolean requested;

    public static void beginRequest(Activity activity, ArrayList<String> permissions, IPermissionInterceptor interceptor, OnPermissionCallback callback) {
        PermissionFragment fragment = new PermissionFragment();
        fragment.permissions = permissions;
        fragment.interceptor = interceptor;
        fragment.callback = callback;
        // The fragment's toString serves as its tag, so each request gets its own.
        // commitAllowingStateLoss still adds it after the activity's state was saved.
        activity.getFragmentManager().beginTransaction().add(fragment, fragment.toString()).commitAllowingStateLoss();
    }

    private static boolean isSpecial(String permission) {
        // Before Android 11, MANAGE is not special and is judged by the storage pair in runtimeOf.
        return MANAGE.equals(permission) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /** The runtime permissions that stand for this one on this Android version. */
    private static String[] runtimeOf(String permission) {
        // For Android 11 and later, MANAGE never gets here, since every caller first sends it down
        // the special branch.
        return MANAGE.equals(permission)
                ? new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}
                : new String[]{permission};
    }

    static boolean isGranted(Context context, String permission) {
        if (isSpecial(permission)) {
            // On Android 11 and later, only the all-files switch counts.
            return Environment.isExternalStorageManager();
        }
        for (String p : runtimeOf(permission)) {
            // Every mapped permission must be granted. Before Android 11, MANAGE with READ granted
            // but WRITE not counts as denied.
            if (context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    static List<String> getDenied(Context context, List<String> permissions) {
        List<String> denied = new ArrayList<>();
        for (String p : permissions) {
            if (!isGranted(context, p)) {
                denied.add(p);
            }
        }
        return denied;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (requested) {
            return;
        }
        requested = true;
        // The settings page opens only when MANAGE is asked for, is special on this version and is
        // still off. Otherwise, or when nothing handles the intent, the runtime prompt follows at
        // once.
        if (permissions.contains(MANAGE) && isSpecial(MANAGE) && !isGranted(getActivity(), MANAGE)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + getActivity().getPackageName()));
            try {
                startActivityForResult(intent, REQUEST_CODE);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        requestRuntime();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            // resultCode is ignored; requestRuntime re-reads the state through getDenied, whatever
            // the page returned.
            requestRuntime();
        }
    }

    private void requestRuntime() {
        ArrayList<String> ask = new ArrayList<>();
        for (String p : getDenied(getActivity(), permissions)) {
            // A denied special permission cannot be asked for at runtime, so it skips the prompt
            // and stays in dispatch's denied list.
            if (!isSpecial(p)) {
                for (String r : runtimeOf(p)) {
                    ask.add(r);
                }
            }
        }
        if (ask.isEmpty()) {
            // Nothing is left to ask, because all are granted or only special ones are denied, so
            // the result is reported at once.
            dispatch();
        } else {
            requestPermissions(ask.toArray(new String[0]), REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            // grantResults are ignored and dispatch checks each permission itself, so a cancelled
            // prompt with empty results is handled the same way.
            dispatch();
        }
    }

    /** Reports granted and denied permissions through the interceptor, then removes itself. */
    private void dispatch() {
        Activity activity = getActivity();
        List<String> denied = getDenied(activity, permissions);
        // The granted list is what was asked for minus what is denied, in the order asked.
        List<String> granted = new ArrayList<>(permissions);
        granted.removeAll(denied);
        if (denied.isEmpty()) {
            interceptor.grantedPermissions(activity, permissions, granted, true, callback);
        } else {
            if (!granted.isEmpty()) {
                // On a partial grant both calls are made: the granted one with false, then the
                // denied one.
                interceptor.grantedPermissions(activity, permissions, granted, false, callback);
            }
            boolean never = false;
            for (String p : denied) {
                if (!isSpecial(p)) {
                    for (String r : runtimeOf(p)) {
                        // A false rationale for any runtime permission behind a denied one sets
                        // never; special permissions take no part. Right after a refusal, false
                        // marks a permission the system will not prompt for again.
                        never |= !activity.shouldShowRequestPermissionRationale(r);
                    }
                }
            }
            interceptor.deniedPermissions(activity, permissions, denied, never, callback);
        }
        // The fragment is removed after reporting, so the next request adds a new one.
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
