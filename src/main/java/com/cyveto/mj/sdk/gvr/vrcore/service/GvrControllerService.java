/*
 * Controller service built on BaseControllerService that starts GvrBindSdkService when it is
 * created. On MatrixOne devices it registers a binder callback with SurfaceComposerMessenger. Each
 * callback runs initGvrController, passes the enabled flag to ControllerManager and, when the flag
 * is true, connects the controller. Creation also sets the first-start flag and clears the
 * in-Mj-app notify flag; binding and destruction only log and defer to the base class.
 */
package com.cyveto.mj.sdk.gvr.vrcore.service;

import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Log;

import com.cyveto.mj.sdk.controller.ControllerManager;
import com.cyveto.mj.sdk.controller.utils.ControllerUtils;
import com.cyveto.mj.sdk.gvr.vrcore.utils.MatrixOneUtils;
import com.cyveto.surfacecomposerlib.IFeedingControl;
import com.cyveto.surfacecomposerlib.SurfaceComposerMessenger;

/**
 * 控制器service
 */

public class GvrControllerService extends BaseControllerService {

    private static final String TAG = "GvrControllerService";


    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("GvrController", TAG + " onCreate");
        // If GvrBindSdkService is already running, this only delivers onStartCommand to it, so the
        // two services starting each other ends here.
        startService(new Intent(GvrControllerService.this, GvrBindSdkService.class));
        bindSurfaceFlinger();
        ControllerUtils.setFisrtStartFlag(this, true);
        ControllerUtils.setNotifyInMjApp(this,false);
    }


    /**
     * 如果是MatrixOne设备
     * 注册SurfaceFlinger的监听
     */
    private void bindSurfaceFlinger() {
        // On other devices no FeedingControl is created, so feedingControlChanged is never called
        // and the controller is not connected from this class.
        if (!MatrixOneUtils.isMatrixOne()) {
            return;
        }
        Log.i("GvrController", TAG + " Bind surfaceFlinger register callback.");
        SurfaceComposerMessenger.getInstance().registerController(new FeedingControl());
    }

    /**
     * Binder callback object; onEnabled is the only way the surface composer side reaches
     * feedingControlChanged.
     */
    private class FeedingControl extends IFeedingControl.Stub {
        @Override
        public void onEnabled(boolean enabled) throws RemoteException {
            feedingControlChanged(enabled);
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder, so the same object is both the local callback and the
            // IBinder that is sent across.
            return this;
        }
    }

    /**
     * The flag is given to ControllerManager for both true and false; only true connects the
     * controller.
     */
    private void feedingControlChanged(boolean enabled) {
        Log.i("GvrController", TAG + " IFeedingControl changed onEnabled=" + enabled);
        // initGvrController runs on every change and before ControllerManager gets the flag, so
        // setup is done before any connect.
        initGvrController();
        ControllerManager.getInstance(getApplicationContext()).feedingControlChanged(enabled);
        if (enabled) {
            Log.i("GvrController", TAG + " IFeedingControl changed enabled=true, conn.");
            ControllerManager.getInstance(getApplicationContext()).connect();
        }
    }

    @Override
    public void onDestroy() {
        Log.i("GvrController", TAG + " onDestroy");
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.i("GvrController", TAG + " onBind=" + this);
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("GvrController", TAG + " onUnbind");
        return super.onUnbind(intent);
    }

}
