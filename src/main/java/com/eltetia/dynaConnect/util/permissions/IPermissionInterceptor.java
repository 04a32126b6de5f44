/*
 * Supplies default behaviour for a permission request and its outcome. requestPermissions passes a
 * copy of the permission list, the callback and this interceptor to
 * PermissionFragment.beginRequest. grantedPermissions and deniedPermissions forward their lists
 * and flags to the callback unchanged, and do nothing when the callback is null. Implementations
 * may override any of these methods.
 */
package com.eltetia.dynaConnect.util.permissions;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 *  权限请求拦截器
 */
public interface IPermissionInterceptor {
    default void requestPermissions(Activity activity, OnPermissionCallback callback, List<String> permissions) {
        // 进行权限请求
        PermissionFragment.beginRequest(activity, new ArrayList<>(permissions), this, callback);
    }

    /** 授权权限 */
    default void grantedPermissions(Activity activity, List<String> allPermissions, List<String> grantedPermissions, boolean all, OnPermissionCallback callback) {
        if (callback == null) {
            return;
        }
        callback.onGranted(grantedPermissions, all);
    }

    /** 拒绝权限 */
    default void deniedPermissions(Activity activity, List<String> allPermissions, List<String> deniedPermissions, boolean never, OnPermissionCallback callback) {
        if (callback == null) {
            return;
        }
        callback.onDenied(deniedPermissions, never);
    }
}
