/*
 * Returns whether this app holds the given permission, using Context.checkSelfPermission, which
 * exists from API 23 on.
 */
package com.cyveto.mj.sdk.gvr.vrcore.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtil {

    public static boolean checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
