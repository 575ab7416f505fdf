package com.cyveto.mj.sdk.gvr.vrcore.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public class ClassUtil {

    /**
     * The class of the top running task's top activity; null when it cannot be found or is not a
     * class of this process.
     */
    public static Class<?> getTopActivity(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Asks for the single top task only. Any failure, including a missing permission,
            // falls into the catch below and gives null.
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (tasks == null || tasks.isEmpty()) {
                return null;
            }
            ComponentName topActivity = tasks.get(0).topActivity;
            if (topActivity == null) {
                return null;
            }
            // Class.forName succeeds only for classes loadable in this process. Otherwise
            // ClassNotFoundException is caught and null returned.
            return Class.forName(topActivity.getClassName());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True when the top activity is one of this app's own.
     */
    public static boolean isAlowedActivity(Context context) {
        Class<?> topClass = getTopActivity(context);
        if (topClass == null) {
            return false;
        }
        String name = topClass.getName();
        // A plain prefix test, so any class name beginning with one of these strings passes. No
        // top activity gives false.
        return name.startsWith(context.getPackageName())
                || name.startsWith("com.cyveto.mj")
                || name.startsWith("com.mojing.remote");
    }
}
