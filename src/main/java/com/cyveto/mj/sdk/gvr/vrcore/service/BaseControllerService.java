/*
 * Bound service that routes clients of both binder kinds to the single ControllerManager of the
 * application context. onCreate creates the manager and onBind picks a binder by the intent's
 * action. registerListener stores the listener and connects, while unregisterListener and onUnbind
 * call onDestroy on the manager. Each binder is created on first use and then reused, so every
 * client of the same kind in one service instance gets the same binder object.
 */
package com.cyveto.mj.sdk.gvr.vrcore.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Log;

import com.cyveto.mj.sdk.controller.ControllerManager;
import com.cyveto.mojing.input.controller.IMjControllerListener;
import com.cyveto.mojing.input.controller.IMjControllerService;
import com.google.vr.vrcore.controller.api.IControllerListener;
import com.google.vr.vrcore.controller.api.IControllerService;

/**
 * Base of GvrControllerService and MjSdkControllerService: keeps ControllerManager alive and
 * hands GVR clients an IControllerService, MJ-SDK clients an IMjControllerService, chosen by the
 * bound intent's action.
 */
public class BaseControllerService extends Service {

    private static final String TAG = "BaseControllerService";

    public static final String GVR_CONTROLLER_ACTION = "com.google.vr.vrcore.controller.BIND";
    public static final String MJ_SDK_CONTROLLER_ACTION = "com.cyveto.mj.sdk.controller.BIND";

    /**
     * Created lazily in onBind and kept for the service's life. Service lifecycle callbacks run on
     * the main thread, so the null checks below need no lock.
     */
    private GvrControllerBinder gvrControllerBinder;
    private MjControllerBinder mjControllerBinder;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("GvrController", TAG + " onCreate");
        initGvrController();
    }

    /**
     * Makes sure ControllerManager exists for the application context; the instance is a
     * singleton, so calling this again does nothing more.
     */
    protected void initGvrController() {
        ControllerManager.getInstance(getApplicationContext());
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // A null intent counts as having no action, so it falls through to the choice by service
        // class.
        String action = intent == null ? null : intent.getAction();
        Log.i("GvrController", TAG + " onBind action=" + action);
        boolean mjSdk;
        if (MJ_SDK_CONTROLLER_ACTION.equals(action)) {
            mjSdk = true;
        } else if (GVR_CONTROLLER_ACTION.equals(action)) {
            mjSdk = false;
        } else {
            // No (or another) action: each service hands its own kind of binder.
            mjSdk = this instanceof MjSdkControllerService;
        }
        // Example: a GvrControllerService bound with the MJ SDK action still returns the MJ
        // binder, because a known action wins over the service's own class.
        if (mjSdk) {
            if (mjControllerBinder == null) {
                mjControllerBinder = new MjControllerBinder();
            }
            return mjControllerBinder;
        }
        if (gvrControllerBinder == null) {
            gvrControllerBinder = new GvrControllerBinder();
        }
        return gvrControllerBinder;
    }

    /**
     * The client is gone: ControllerManager disconnects after its delay unless a client
     * connects again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("GvrController", TAG + " onUnbind");
        // The cached binders are not cleared, so a later bind on this service instance returns the
        // same objects.
        ControllerManager.getInstance(getApplicationContext()).onDestroy();
        return super.onUnbind(intent);
    }

    private class GvrControllerBinder extends IControllerService.Stub {
        @Override
        public boolean registerListener(int controllerId, String key, IControllerListener listener) throws RemoteException {
            Log.i("GvrController", TAG + " gvr registerListener controllerId=" + controllerId + ", key=" + key);
            ControllerManager controllerManager = ControllerManager.getInstance(getApplicationContext());
            // The listener is stored before connect is called. controllerId is only logged; the
            // key alone identifies the listener.
            controllerManager.registerListener(key, listener);
            controllerManager.connect();
            return true;
        }

        @Override
        public boolean unregisterListener(String key) throws RemoteException {
            Log.i("GvrController", TAG + " gvr unregisterListener key=" + key);
            ControllerManager controllerManager = ControllerManager.getInstance(getApplicationContext());
            controllerManager.unregisterListener(key);
            // Returns true whatever the key. onDestroy follows the removal, so the manager may
            // disconnect once its delay passes.
            controllerManager.onDestroy();
            return true;
        }
    }

    private class MjControllerBinder extends IMjControllerService.Stub {
        @Override
        public boolean registerListener(String callingName, IMjControllerListener listener) throws RemoteException {
            Log.i("GvrController", TAG + " mj sdk registerListener callingName=" + callingName);
            ControllerManager controllerManager = ControllerManager.getInstance(getApplicationContext());
            controllerManager.registerListener(callingName, listener);
            controllerManager.connect();
            return true;
        }

        @Override
        public void unregisterListener() throws RemoteException {
            Log.i("GvrController", TAG + " mj sdk unregisterListener");
            ControllerManager controllerManager = ControllerManager.getInstance(getApplicationContext());
            // Takes no key, so which MJ SDK listener is removed is up to the manager. onDestroy is
            // then called, as on the GVR path.
            controllerManager.unregisterListener();
            controllerManager.onDestroy();
        }
    }
}
