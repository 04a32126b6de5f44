/*
 * Collects permission names, then either reports them granted at once or passes them to the
 * interceptor to request. The interceptor is an anonymous IPermissionInterceptor with no
 * overrides, so every call goes to the interface's default methods.
 */
package com.eltetia.dynaConnect.util.permissions;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Permission request builder: XXPermissions.with(activity).permission(...).request(callback).
 * Permissions already granted are reported at once; the rest are asked for through the
 * interceptor and PermissionFragment.
 */
public class XXPermissions {
    private final Activity activity;
    private final List<String> permissions = new ArrayList<>();
    private final IPermissionInterceptor interceptor = new IPermissionInterceptor() {
    };

    private XXPermissions(Activity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String permission) {
        // Duplicates are dropped, so each permission is checked and reported once, in order of
        // first addition.
        if (!permissions.contains(permission)) {
            permissions.add(permission);
        }
        return this;
    }

    public void request(OnPermissionCallback callback) {
        // An empty list has nothing denied, so it reports granted with true and asks nothing.
        if (PermissionFragment.getDenied(activity, permissions).isEmpty()) {
            // The same list goes in as both asked and granted, since none is denied.
            interceptor.grantedPermissions(activity, permissions, permissions, true, callback);
        } else {
            interceptor.requestPermissions(activity, callback, permissions);
        }
    }
}
