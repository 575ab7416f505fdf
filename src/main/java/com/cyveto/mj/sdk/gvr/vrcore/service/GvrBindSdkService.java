/*
 * Bound service that answers the VR core SDK bind: onBind returns one shared IVrCoreSdkService
 * stub, and its getDaydreamManager returns one shared IDaydreamManager stub. Registering a
 * Daydream listener passes the listener, the caller's package name and that package's rule to the
 * ControllerManager singleton, and unregistering clears them again. Most other manager calls only
 * log and return fixed values. Controller events and connection states go through a Handler that
 * maps message codes to state numbers and sends each one to every IControllerListener in the
 * listener map. Creating this service also starts GvrControllerService.
 */
package com.cyveto.mj.sdk.gvr.vrcore.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Log;

import com.cyveto.mj.sdk.controller.ControllerManager;
import com.cyveto.mj.sdk.controller.emulator.ProtoReceiverUtils;
import com.cyveto.mj.sdk.controller.emulator.Protos;
import com.cyveto.mj.sdk.controller.utils.Flags;
import com.cyveto.mj.sdk.gvr.vrcore.utils.DaydreamCheckUtil;
import com.cyveto.mj.sdk.gvr.vrcore.utils.MatrixOneUtils;
import com.google.vr.vrcore.common.api.HeadTrackingState;
import com.google.vr.vrcore.common.api.IDaydreamListener;
import com.google.vr.vrcore.common.api.IDaydreamManager;
import com.google.vr.vrcore.common.api.ITransitionCallbacks;
import com.google.vr.vrcore.common.api.IVrCoreSdkService;
import com.google.vr.vrcore.controller.api.ControllerEventPacket;
import com.google.vr.vrcore.controller.api.IControllerListener;
import com.google.vr.vrcore.logging.api.IVrCoreLoggingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GvrBindSdkService extends Service {
    /**
     * Action string that VR core SDK clients bind with; onBind does not read the intent, so any
     * bind to this service gets the same stub.
     */
    public static final String GVRSERVICE_ACTION = "com.google.vr.vrcore.BIND_SDK_SERVICE";
    private static final String TAG = "GvrBindSdkService";
    /**
     * Created on the first onBind and reused for later binds, so all clients share one stub
     * instance.
     */
    private VrCoreSdkService vrCoreSdkService;
    /**
     * Maps a string key to a controller callback; null means there are no listeners, and both
     * dispatch methods then return before doing anything.
     */
    private HashMap<String,IControllerListener> listrners;
    /**
     * Scratch list, cleared and refilled on each event dispatch, that holds the keys of listeners
     * whose call threw.
     */
    private ArrayList<String> deadListener = new ArrayList<String>();
    /**
     * Only type 5 events are forwarded as controller event packets; a null event or any other type
     * is dropped without a call.
     */
    private void transitionMessageNano(Protos.PhoneEvent phoneEvent) {
        if(phoneEvent == null) {
            return;
        }
        switch (phoneEvent.type) {
            case 5:
                onControllerEventPacket(phoneEvent);
                break;
        }
    }

    /**
     * Converts the phone event once and sends the same packet object to each listener; a null
     * packet or a null map ends the call early.
     */
    private void onControllerEventPacket(Protos.PhoneEvent phoneEvent) {
        ControllerEventPacket eventPacket = ProtoReceiverUtils.msgToControllerEventPacket(phoneEvent);
        if (eventPacket == null) {
            return;
        }
        if (listrners == null) {
            return;
        }
        // Failed keys are removed only after the loop, because removing entries from a HashMap
        // while iterating its entry set throws ConcurrentModificationException.
        deadListener.clear();
        for(Map.Entry<String,IControllerListener> entry:listrners.entrySet()){
            IControllerListener listener = entry.getValue();
            try {
                listener.onControllerEventPacket(eventPacket);
            } catch (RemoteException e) {
                e.printStackTrace();
                deadListener.add(entry.getKey());
            }
        }

        for(String entry:deadListener){
            listrners.remove(entry);
        }

        if (listrners != null && listrners.isEmpty()) {
        }
    }

    /**
     * 连接:
     * 0x00:断开
     * 0x01:扫描
     * 0x02:等待连接
     *  0x03:已连接
     */
    private void onControllerStateChanged(int what) {
        // Passes 0 as the first argument and the state code as the second; unlike event dispatch,
        // a listener that throws here stays in the map.
        if (listrners == null) {
            return;
        }

        for(Map.Entry<String,IControllerListener> entry:listrners.entrySet()){
            IControllerListener listener = entry.getValue();
            try {
                listener.onControllerStateChanged(0, what);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the service, which for a Service is the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String msgStr = "";
            switch (msg.what) {
                // Reports state 1, then falls into the next case, so msg.obj must also hold a
                // Protos.PhoneEvent for scanning messages.
                case Flags.HANDLER_WHAT_BLUETOOTH_SCANNING:
                    msgStr = "扫描";
                    onControllerStateChanged(1);
                    // falls through
                case Flags.HANDLER_WHAT_SEND_MESSAGE:
                    onControllerEventPacket((Protos.PhoneEvent) msg.obj);
                    break;
                case Flags.HANDLER_WHAT_BLUETOOTH_DISCONNECTED:
                    msgStr = "连接中断";
                    onControllerStateChanged(0);
                    break;
                case Flags.HANDLER_WHAT_BLUETOOTH_WAITTING_FOR_CONNECT:
                    msgStr = "等待连接";
                    onControllerStateChanged(2);
                    break;
                // msg.obj is used here only in the label text, so it may be any object or null.
                case Flags.HANDLER_WHAT_BLUETOOTH_CONNECTED:
                    msgStr = "已连接(" + msg.obj + ")";
                    onControllerStateChanged(3);
                    break;
            }
        }
    };


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.i("GvrController", TAG + " onBind");
        // Created lazily on the main thread; every bind after the first returns this same
        // instance.
        if (vrCoreSdkService == null) {
            vrCoreSdkService = new VrCoreSdkService();
        }
        return vrCoreSdkService;
    }

    /**
     * Calls from other processes arrive on binder threads, not on the Handler's thread.
     */
    private class VrCoreSdkService extends IVrCoreSdkService.Stub {
        private static final String TAG = "VrCoreSdkService";

        @Override
        public boolean initialize(int sdkVersion) throws RemoteException {
            // Accepts any SDK version and always reports success.
            Log.i("GvrController", "VrCoreSdkService initialize, sdk version=" + sdkVersion);
            return true;
        }

        @Override
        public IDaydreamManager getDaydreamManager() throws RemoteException {
            Log.i("GvrController", "VrCoreSdkService getDaydreamManager");
            // Stores the manager in the outer field, so every caller of getDaydreamManager shares
            // one instance and its listener state.
            if (daydreamManager == null) {
                daydreamManager = new DaydreamManager();
            }
            return daydreamManager;
        }

        @Override
        public IVrCoreLoggingService getLoggingService() throws RemoteException {
            // Clients get no logging service from this stub.
            return null;
        }

        @Override
        public boolean setClientOptions(ComponentName componentName, Bundle bundle) throws RemoteException {
            // The component and bundle are not read; the options are always reported as not
            // applied.
            Log.i("GvrController", "VrCoreSdkService setClientOptions");
            return false;
        }
    }

    /**
     * Filled lazily by getDaydreamManager.
     */
    private DaydreamManager daydreamManager = null;
    private class DaydreamManager extends IDaydreamManager.Stub {
        private static final String TAG = "DaydreamManager";

        @Override
        public boolean registerListener(ComponentName componentName, IDaydreamListener iDaydreamListener) throws RemoteException {
            // componentName and iDaydreamListener must be non-null, since both are dereferenced in
            // this log line before anything else runs.
            Log.i("GvrController", "DaydreamManager registerListener callingPackageName=" + componentName.getPackageName() + ",iDaydreamListener=" + iDaydreamListener.getClass().getSimpleName());
            daydreamListener = iDaydreamListener;
            ControllerManager.getInstance(getApplicationContext()).setDaydreamListener(iDaydreamListener);
            String packageName = componentName.getPackageName();
            ControllerManager.getInstance(getApplicationContext()).setCallingPackageName(packageName);
            // The rule comes from DaydreamCheckUtil for the caller's package and is handed on
            // together with that package name; the check below then runs for the same package.
            ControllerManager.getInstance(getApplicationContext()).newCallerUpdateAppRule(packageName, DaydreamCheckUtil.getRule(getApplicationContext(), packageName));
            DaydreamCheckUtil.daydreamAppCheck(getApplicationContext(), componentName.getPackageName());
            return true;
        }


        @Override
        public int prepareVr(ComponentName componentName, HeadTrackingState headTrackingState) throws RemoteException {
            // headTrackingState is not read and the result is always 0.
            Log.i("GvrController", "DaydreamManager prepareVr");
            Log.i("GvrController", "DaydreamManager componentName=" + componentName.toString());
            return 0;
        }

        @Override
        public boolean unregisterListener(ComponentName componentName) throws RemoteException {
            // componentName is not read; one call clears the listener no matter which client
            // registered it.
            Log.i("GvrController", "DaydreamManager unregisterListener");
            daydreamListener = null;
            ControllerManager.getInstance(getApplicationContext()).setDaydreamListener(null);
            // getLivedInstance may return null, so the gear flag, app rule and listener "-1" are
            // reset only when an instance already exists.
            if(ControllerManager.getLivedInstance() != null){
                ControllerManager.getLivedInstance().setIsGear(false);
                ControllerManager.getLivedInstance().setAppRule(Flags.APP_RULE_UNDEFINED);
                ControllerManager.getLivedInstance().unregisterListener("-1");
            }

            return false;
        }

        @Override
        public boolean deprecatedLaunchInVr(PendingIntent pendingIntent) throws RemoteException {
            // This and the launch and exit calls below only log and return false without using
            // their arguments.
            Log.i("GvrController", "DaydreamManager deprecatedLaunchInVr");
            return false;
        }

        @Override
        public void registerDaydreamIntent(PendingIntent pendingIntent) throws RemoteException {
            Log.i("GvrController", "DaydreamManager registerDaydreamIntent");
        }

        @Override
        public void unregisterDaydreamIntent() throws RemoteException {
            Log.i("GvrController", "DaydreamManager unregisterDaydreamIntent");
        }

        @Override
        public boolean launchInVr(PendingIntent pendingIntent, ComponentName componentName) throws RemoteException {
            Log.i("GvrController", "DaydreamManager launchInVr");
            return false;
        }

        @Override
        public boolean launchVrHome() throws RemoteException {
            Log.i("GvrController", "DaydreamManager launchVrHome");
            return false;
        }

        @Override
        public boolean launchVrTransition(ITransitionCallbacks iTransitionCallbacks) throws RemoteException {
            Log.i("GvrController", "DaydreamManager launchVrTransition");
            return false;
        }

        @Override
        public boolean exitFromVr(PendingIntent pendingIntent) throws RemoteException {
            Log.i("GvrController", "DaydreamManager exitFromVr");
            return false;
        }

        /**
         * Insertion and removal events are accepted and have no effect.
         */
        @Override
        public void handleInsertionIntoHeadset(byte[] bytes) throws RemoteException {

        }

        @Override
        public void handleRemovalFromHeadset() throws RemoteException {

        }
    }

    /**
     * Set by registerListener and cleared by unregisterListener, which also hand the same value to
     * ControllerManager.
     */
    private IDaydreamListener daydreamListener;



    private void metrixOneHeadViewer() {
        MatrixOneUtils.matrixOneHeadViewer(getApplicationContext());
    }

    private boolean isFirst = true;
    /**
     * Clears isFirst the first time it runs on a device that is not MatrixOne; on MatrixOne it
     * leaves the flag set.
     */
    private void controllerMatch() {

        if(isFirst && !MatrixOneUtils.isMatrixOne() ){
            isFirst = false;
        }
    }

    @Override
    public void onCreate() {
        Log.i("GvrController", "GvrBindSdkService onCreate");
        // Head viewer setup and the start of GvrControllerService both happen before
        // super.onCreate.
        metrixOneHeadViewer();
        // GvrControllerService starts this service in turn; for a service that is already running,
        // startService only delivers onStartCommand, so the two do not re-create each other.
        startService(new Intent(GvrBindSdkService.this, GvrControllerService.class));
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.i("GvrController", "GvrBindSdkService onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("GvrController", "GvrBindSdkService onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i("GvrController", "GvrBindSdkService onRebind");
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("GvrController", "GvrBindSdkService onStartCommand startId=" + startId +" "+this.toString());
        // Uses Service's default start mode, START_STICKY for apps targeting API 5 or later, so
        // the system may restart the service after killing it.
        return super.onStartCommand(intent, flags, startId);
    }
}
