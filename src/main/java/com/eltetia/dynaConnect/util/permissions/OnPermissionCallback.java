package com.eltetia.dynaConnect.util.permissions;

import java.util.List;

/**
 *  权限申请回调接口
 */
public interface OnPermissionCallback {
    /** 用户通过了权限 */
    void onGranted(List<String> permissions, boolean all);

    /** 用户拒绝了权限 */
    default void onDenied(List<String> permissions, boolean never) {
    }
}
