/*
 * Controller service for MJ-SDK clients that, before the base class is created, checks whether
 * GvrControllerService appears among the running services and starts it if not. Binding, unbinding
 * and destruction only log and defer to BaseControllerService.
 */
package com.cyveto.mj.sdk.gvr.vrcore.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.List;

/**
 * MJ-SDK 使用的服务
 */
public class MjSdkControllerService extends BaseControllerService {

    private static final String TAG = "MjSdkControllerService";

    @Override
    public void onCreate() {
        // Runs before super.onCreate, so GvrControllerService is requested before the base setup
        // begins.
        checkService();
        super.onCreate();
    }

    /**
     * 检测服务
     */
    private void checkService() {
        if(!isServiceRunning(GvrControllerService.class.getName())){
            Log.i("GvrController", TAG + " GvrControllerService is not running, startService.");
            startService(new Intent(this,GvrControllerService.class));
        }
    }

    /**
     * 判断服务是否在运行
     */
    private boolean isServiceRunning(String serviceName) {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Only up to 100 entries are returned, and from API 26 only the caller's own services; a
        // service that is not in the list counts as not running, and starting it again only
        // delivers onStartCommand.
        List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(100);
        if (runningServices == null || runningServices.size() < 1) {
            return false;
        }
        boolean isRunningService = false;
        for (ActivityManager.RunningServiceInfo rsInfo : runningServices) {
            // Compares fully qualified class names and stops at the first match.
            if (rsInfo.service.getClassName().equals(serviceName)) {
                isRunningService = true;
                break;
            }
        }
        return isRunningService;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.i("GvrController", TAG + " onBind=" + this);
        return super.onBind(intent);
    }

    @Override
    public void onDestroy() {
        Log.i("GvrController", TAG + " onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("GvrController", TAG + " onUnbind");
        return super.onUnbind(intent);
    }
}
