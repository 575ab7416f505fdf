/*
 * Keeps one process-wide instance that builds a controller implementation for a numeric type,
 * starts it, and passes its output to several clients: an IControllerListener, an
 * IMjControllerListener, the SurfaceComposerMessenger and a reflectively loaded MjMessageListener.
 * The controller gets two handlers through setHandler. `handler` runs on the main looper and
 * handles connection status, device info, battery and disconnect messages. `threadHandler` runs on
 * a worker HandlerThread and handles event packets and recenter messages. connect() must run
 * before events can flow, because it sets up both handlers, the controller and the local recenter
 * receiver in that order. Teardown is asynchronous: onDestroy posts a delayed
 * HANDLER_WHAT_DO_DISCONNECT, and doDisconnect tears down only while neither SF nor mj sdk access
 * is enabled.
 */
package com.cyveto.mj.sdk.controller;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.cyveto.mj.sdk.controller.cobra02.BluetoothGattCobra02;
import com.cyveto.mj.sdk.controller.daydream.BluetoothGattDaydream;
import com.cyveto.mj.sdk.controller.emulator.BluetoothClient;
import com.cyveto.mj.sdk.controller.emulator.ProtoReceiverUtils;
import com.cyveto.mj.sdk.controller.emulator.Protos;
import com.cyveto.mj.sdk.controller.mivr.BluetoothGattMiVR;
import com.cyveto.mj.sdk.controller.mojing2.BluetoothGattMJ;
import com.cyveto.mj.sdk.controller.mojing2.OTAManager;
import com.cyveto.mj.sdk.controller.pico.PicoControllerManager;
import com.cyveto.mj.sdk.controller.utils.ControllerRecenterUnit;
import com.cyveto.mj.sdk.controller.utils.ControllerUtils;
import com.cyveto.mj.sdk.controller.utils.Flags;
import com.cyveto.mj.sdk.controller.utils.JsonHelper;
import com.cyveto.mj.sdk.controller.utils.MojingJson;
import com.cyveto.mj.sdk.gvr.vrcore.utils.ClassUtil;
import com.cyveto.mj.sdk.gvr.vrcore.utils.DaydreamCheckUtil;
import com.cyveto.mj.sdk.gvr.vrcore.utils.MatrixOneUtils;
import com.cyveto.mojing.input.controller.IMjControllerListener;
import com.cyveto.mojing.input.controller.MjControllerEvent;
import com.cyveto.surfacecomposerlib.SurfaceComposerMessenger;
import com.google.vr.sdk.controller.Controller;
import com.google.vr.vrcore.common.api.IDaydreamListener;
import com.google.vr.vrcore.controller.api.ControllerEventPacket;
import com.google.vr.vrcore.controller.api.ControllerOrientationEvent;
import com.google.vr.vrcore.controller.api.IControllerListener;
import com.mojing.remote.otanordic.DfuActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class ControllerManager {

    private static final String TAG = "ControllerManager";
    /**
     * Volatile, so the unlocked null check in getInstance sees an instance that syncInstance has
     * fully constructed.
     */
    private static volatile ControllerManager instance = null;
    /**
     * Set only by initController and replaced on each new connection; doDisconnect stops it but
     * keeps the reference.
     */
    private ControllerInterface controller;
    /**
     * Bound to handlerThread's looper; it is null between destroyHandler and initHandler, so
     * senders check it first.
     */
    private Handler threadHandler;
    /**
     * When set, it receives a copy of every message the main handler processes, before the switch
     * acts on it.
     */
    private Handler matchHandler;

    private IControllerListener mControllerListener;
    //gvr接入的listener
    private String gvrListenerStr;//gvr注册的listener的class::toString()
    private boolean enabledGvr;
    //是否有gvr接入就是当前的gvr的listener是否存在

    private IMjControllerListener mjControllerListener;
    //直接接入mjsdk的listener
    private boolean enabledMjSdk;
    //是否mjsdk接入

    private boolean enabledSF;
    //是否SF开启了手柄主控

    private boolean isGear;
    private boolean isMatrix;

    private HandlerThread handlerThread;
    /**
     * Built from the BluetoothDevice on connection and later extended by updateControllerInfo;
     * both steps persist it through ControllerUtils.
     */
    private ControllerInfo mConnectedDeviceInfo;
    /**
     * Starts from the saved controller info, or CONTROLLER_TYPE_MOJING_MOTION when none is saved;
     * initController overwrites it with the type it actually creates.
     */
    private int controllerType;
    /**
     * Last client state passed to onControllerStatusChanged (0 to 3); connect replays it to a new
     * client, and clear resets it to 0.
     */
    private int status;
    private Context mContext;
    /**
     * True from the start of a connection until doDisconnect completes; connect uses it to choose
     * between replaying the status and building a new controller.
     */
    private boolean allowedConnect = false;
    private String matchedAddress;
    private MjControllerEvent mjControllerEvent;
    private String callingPackageName;//调用方包名
    private String appRule;

    /**
     * Stays null when ControllerBusiness cannot be loaded or constructed; callback checks it for
     * null before use.
     */
    private MjMessageListener mjMessageListener = null;

    /**
     * Synchronized second null check, so only one instance is created even when several threads
     * pass the unlocked check together.
     */
    private static synchronized void syncInstance(Context context) {
        if (instance == null) {
            instance = new ControllerManager(context);
        }
    }

    //能放心使用，所有持有该context的都调用销毁时必须清空
    public static ControllerManager getInstance(Context mContext) {
        // The first check skips the class lock once the instance exists.
        if (instance == null) {
            syncInstance(mContext);
        }
        return instance;
    }

    //只能用来获取已存在的实例，可能为null
    public static ControllerManager getLivedInstance() {
        return instance;
    }

    public static final int CONTROLLER_TYPE_UNKNOW = -1;
    public static final int CONTROLLER_TYPE_DAYDREAM = 1;
    public static final int CONTROLLER_TYPE_MIVR = 2;
    public static final int CONTROLLER_TYPE_MJ_EMULATOR = 3;
    public static final int CONTROLLER_TYPE_MOJING_MOTION = 4;
    public static final int CONTROLLER_TYPE_COBRA02 = 5;
    public static final int CONTROLLER_TYPE_PICO = 6;

    public ControllerInterface getController() {
        return controller;
    }

    /**
     * The argument may be null, in which case mContext stays null; MojingJson and ControllerUtils
     * receive the raw argument, not the application context.
     */
    private ControllerManager(Context mContext) {
        if (mContext != null) {
            this.mContext = mContext.getApplicationContext();
        }
        // The package name from the JSON helper is the only entry ever added to _allowed_apps,
        // which isAllowedApp searches.
        JsonHelper jsonHelper = MojingJson.getJsonHelper(mContext);
        if (jsonHelper != null) {
            String packageName = jsonHelper.getPackageName();
            _allowed_apps.add(packageName);
            Log.i(TAG, "ControllerManager: getPackageName:" + packageName);
        }
        ControllerInfo info = ControllerUtils.getControllerInfo(mContext);
        // Example: with no saved info, controllerType starts as 4 (CONTROLLER_TYPE_MOJING_MOTION).
        controllerType = info == null ? CONTROLLER_TYPE_MOJING_MOTION : info.getControllerType();
        isMatrix = MatrixOneUtils.isMatrixOne();
        Log.i("GvrController", "ControllerManager isMatrix=" + isMatrix);

        try{
            // The business class needs a public constructor taking a Context; each listed
            // reflective failure is only printed and leaves mjMessageListener null.
            Class<?> clazz = Class.forName("com.cyveto.mj.sdk.controller.business.ControllerBusiness");
            Constructor constructor = clazz.getConstructor(Context.class);
            mjMessageListener = (MjMessageListener) constructor.newInstance(this.mContext);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver localReceiver;

    /**
     * Each call creates and registers a new LocalReceiver for MANUALLY_RECENTER broadcasts sent
     * inside this process.
     */
    private void registerLocalReceiver() {
        Log.i("GvrController", "ControllerManager registerLocalReceiver");
        localBroadcastManager = LocalBroadcastManager.getInstance(this.mContext);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cyveto.mj.sdk.controller.action.MANUALLY_RECENTER");
        localReceiver = new LocalReceiver();
        localBroadcastManager.registerReceiver(localReceiver, intentFilter);
    }

    /**
     * Both fields keep their values after unregistering.
     */
    private void unregisterLocalReceiver() {
        Log.i("GvrController", "ControllerManager unregisterLocalReceiver localReceiver=" + localReceiver);
        if (localBroadcastManager != null && localReceiver != null) {
            localBroadcastManager.unregisterReceiver(localReceiver);
        }
    }

    public MjMessageListener getControllerBusiness() {
        return mjMessageListener;
    }

    /**
     * Passes the recenter request to the worker thread, so recenteredManually runs on the same
     * thread as event processing.
     */
    private class LocalReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("GvrController", " LocalReceiver, action=" + action);
            // When the worker thread has been destroyed, threadHandler is null and the broadcast
            // is ignored.
            if ("com.cyveto.mj.sdk.controller.action.MANUALLY_RECENTER".equals(action) && threadHandler != null) {
                threadHandler.sendEmptyMessage(HANDLER_RECENTERED_BY_LOCAL_BROADCAST_RECEIVER);
            }
        }
    }

    //接入原则，如果是已经连接的，会先返回给客户端连接状态，再执行应该的业务，并且这时候是没有开始新连接的。
    //如果此时存在推荐设备，那么此时客户端获取到连接状态回调后，更新ui，再调用开始连接方法即可
    public synchronized void connect() {
        // This device check comes before the PICO and matched-address checks, so on such a device
        // CONTROLLER_TYPE_MOJING_MOTION is always used.
        if (isMatrix) {
            connect(CONTROLLER_TYPE_MOJING_MOTION);
            return;
        }
        //PICO设备直接使用PICO控制器
        if(ControllerUtils.isPicoGoblin()){
            connect(CONTROLLER_TYPE_PICO);
            return;
        }

        // The address is reloaded from storage on every call, replacing any address set by
        // buildControllerInfo.
        matchedAddress = ControllerUtils.getMatchedAddress(mContext);
        // The OTA scan starts only when an upgrade is recorded for this address and the
        // first-start flag is also set.
        if (ControllerUtils.isOTAUpgrading(mContext, matchedAddress) && ControllerUtils.getFisrtStartFlag(mContext)) {
            //首次连接时，如果在升级，就尝试扫描
            Log.i("GvrController", "ControllerManager OTA upgrading, upgradingDeviceScan.");
            OTAManager.getInstance(mContext).upgradingDeviceScan();
        }
        // With no saved address, the client receives a disconnected status and no controller is
        // started; an existing connection is left as it is.
        if (TextUtils.isEmpty(matchedAddress)) {
            //没有推荐设备
            if (handler != null) {
                handler.sendEmptyMessage(Flags.HANDLER_WHAT_BLUETOOTH_DISCONNECTED);//返回没有推荐设备的情况
            }
            Log.i("GvrController", "ControllerManager matchedAddress isEmpty, return.");
            return;
        }
        connect(controllerType);
    }

    public void connect(int controllerType) {
        // Cancels a delayed disconnect posted by onDestroy, so reconnecting within that delay
        // keeps the current connection.
        if (handler != null) {
            handler.removeMessages(Flags.HANDLER_WHAT_DO_DISCONNECT);
        }
        //顶层是DfuActivity时不连接
        Class cls = ClassUtil.getTopActivity(mContext);
        // Classes are compared by simple name; when DfuActivity is on top, a delayed disconnect is
        // scheduled instead of a connection.
        if (cls != null && !TextUtils.isEmpty(cls.getSimpleName()) && cls.getSimpleName().equals(DfuActivity.class.getSimpleName())) {
            Log.i("GvrController", "ControllerManager startConnect topClass is DfuActivity, stop and return.");
            onDestroy();
            return;
        }
        // Example: type 4 is active and allowedConnect is true, and connect(4) is called again; no
        // controller is created, the worker thread is rebuilt, both handlers are given to the
        // existing controller, and the converted last status is posted for the new client.
        if (allowedConnect && this.controllerType == controllerType) {
            Log.i("GvrController", "ControllerManager Has a connection before, callback previous status to client. status=" + Controller.ConnectionStates.toString(status) + "(" + status + ").");
            // destroyHandler nulls handlerThread, so initHandler always starts a fresh worker
            // thread here.
            destroyHandler();
            initHandler();
            if (controller != null) {
                controller.setHandler(handler, threadHandler);
            }
            if (handler != null) {
                // gvrControllerStatusToMj maps the stored client state to a Flags message code, so
                // the main handler repeats its usual notifications.
                handler.sendEmptyMessage(ControllerUtils.gvrControllerStatusToMj(status));
            }
        } else {
            Log.i("GvrController", "ControllerManager Start a new connection. allowedConnect=" + allowedConnect + ",last controllerType=" + this.controllerType + ",new controllerType=" + controllerType);
            // A connection of another type that is still allowed is stopped, with its receiver,
            // before the new controller replaces it.
            if (allowedConnect) {
                destroyController();
                unregisterLocalReceiver();
            }
            allowedConnect = true;
            destroyHandler();
            initHandler();
            // initController must run before setHandler and start, because it replaces
            // `controller` and leaves it non-null.
            initController(controllerType);
            controller.setHandler(handler, threadHandler);
            controller.start();//开始连接
            // The update methods only reached the previous controller, so the current SF, mj sdk
            // and gvr flags are pushed into the new one.
            updateClientStatus();//更新保存的客户端的接入状态到controller

            // Each new connection registers a fresh receiver. It is unregistered in doDisconnect, or
            // above when another new connection replaces this one.
            registerLocalReceiver();//开始连接就注册localReceiver,doDisconnect会反注册
        }

        // Runs on both paths, so a replayed connection can also switch on the data log.
        if (controller != null && controller instanceof BluetoothGattBase && ControllerUtils.isOpenControllerDataLog(mContext)) {
            ((BluetoothGattBase) controller).openControllerDataLog();
        }
    }

    /**
     * Only BluetoothGattBase subclasses receive the three flags; other implementations get none of
     * them.
     */
    private void updateClientStatus() {
        if (controller instanceof BluetoothGattBase) {
            ((BluetoothGattBase) controller).setEnabledSF(enabledSF);
        }
        if (controller instanceof BluetoothGattBase) {
            ((BluetoothGattBase) controller).setEnabledMjSdk(enabledMjSdk);
        }
        if (controller instanceof BluetoothGattBase) {
            ((BluetoothGattBase) controller).setEnabledGvr(enabledGvr);
        }
    }

    /**
     * Unlike connect, this skips the DfuActivity check and the receiver registration, and keeps an
     * existing worker thread, because initHandler does nothing when one exists.
     */
    public void connectMatch(int controllerType) {
        Log.i("GvrController", "ControllerManager start match connect. type=" + controllerType);
        destroyController();
        initHandler();
        initController(controllerType);
        updateClientStatus();
        allowedConnect = true;
        controller.setHandler(handler, threadHandler);
        controller.start();
    }

    /**
     * Pass null to stop mirroring messages.
     */
    public void setMatchHandler(Handler handler) {
        matchHandler = handler;
    }

    public String getAppRule() {
        return appRule;
    }

    public void setAppRule(String appRule) {
        Log.i("GvrController", "ControllerManager setAppRule appRule=" + appRule);
        this.appRule = appRule;
    }

    /**
     * This is the only rule update that also persists the rule through DaydreamCheckUtil.saveRule.
     */
    public void networkUpdateAppRule(String packageName, String rule) {
        Log.i("GvrController", "ControllerManager networkUpdateAppRule packageName=" + packageName + ",rule=" + rule);
        updateAppRule(packageName, rule);
        DaydreamCheckUtil.saveRule(mContext, packageName, rule);
    }

    /**
     * Linear scan that logs each entry; a null packageName never matches.
     */
    public boolean isAllowedApp(String packageName) {
        for (String appname : _allowed_apps) {
            Log.i("GvrController", "ControllerManager isInMjApp appname=" + appname);
            if (appname.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    public void setCallingPackageName(String packageName) {
        Log.i("GvrController", "ControllerManager setCallingPackageName packageName=" + packageName);
        callingPackageName = packageName;
    }

    public String getCallingPackageName() {
        return callingPackageName;
    }

    public void newCallerUpdateAppRule(String packageName, String rule) {
        Log.i("GvrController", "ControllerManager newCallerUpdateAppRule packageName=" + packageName + ",rule=" + rule);
        updateAppRule(packageName, rule);
    }

    public void networkErrorUpdateAppRule(String packageName, String rule) {
        Log.i("GvrController", "ControllerManager networkErrorUpdateAppRule packageName=" + packageName + ",rule=" + rule);
        updateAppRule(packageName, rule);
    }

    //只更新当前调用方的规则
    private void updateAppRule(String packageName, String rule) {
        if (packageName != null && !"".equals(packageName) && rule != null && !"".equals(rule)) {
            if (packageName.equals(callingPackageName)) {
                setAppRule(rule);
            }
        }
    }

    /**
     * Has an effect only while the current controller is a BluetoothGattMJ.
     */
    public void setKeepBondAddress(String address) {
        if (controller != null && controller instanceof BluetoothGattMJ) {
            ((BluetoothGattMJ) controller).setKeepBondAddress(address);
        }
    }

    /**
     * The main handler handles -2000; the worker ThreadHandler handles -2001 and -2002, and
     * LocalReceiver posts -2002.
     */
    public static final int HANDLER_RECENTERED_NOTIFY_MJ_CONTROLLER = -2000;
    public static final int HANDLER_RECENTERED_NOTIFY_MJ_CONTROLLER_SUCCESS = -2001;
    public static final int HANDLER_RECENTERED_BY_LOCAL_BROADCAST_RECEIVER = -2002;

    //子线程处理居中消息和手柄事件
    private class ThreadHandler extends Handler {

        public ThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Marks the recenter, recenters head tracking through the IDaydreamListener, then
            // notifies the business listener.
            if (msg.what == HANDLER_RECENTERED_NOTIFY_MJ_CONTROLLER_SUCCESS) {
                if (recenterUnit != null) {
                    Log.i("GvrController", "ControllerManager HANDLER_RECENTERED_NOTIFY_MJ_CONTROLLER_SUCCESS");
                    recenterUnit.recentered();
                    recenterHeadTracking();
                    mjMessageListener.sendMessage(MjMessageType.CONTROLLER_RECENTERED, null);
                }
            }
            // The SUCCESS message above is not excluded here, so it also reaches the else branch
            // with a null obj. sendMessageToMjSdk() and callback() return early on a null packet,
            // which makes that harmless.
            if (msg.what == HANDLER_RECENTERED_BY_LOCAL_BROADCAST_RECEIVER && recenterUnit != null) {
                Log.i("GvrController", "ControllerManager HANDLER_RECENTERED_BY_LOCAL_BROADCAST_RECEIVER");
                recenterUnit.recenteredManually();
            } else {
                //原生定制器和其他
                if (controller != null && controller instanceof BluetoothClient) {
                    onControllerEventPacket((Protos.PhoneEvent) msg.obj);
                } else {
                    if (controller != null) {
                        onControllerEventPacket((ControllerEventPacket) msg.obj);
                    }
                }
            }
        }
    }

    private IDaydreamListener iDaydreamListener;

    public void setDaydreamListener(IDaydreamListener iDaydreamListener) {
        this.iDaydreamListener = iDaydreamListener;
    }

    /**
     * A RemoteException from the remote listener is only printed.
     */
    private void recenterHeadTracking() {
        try {
            if (iDaydreamListener != null) {
                iDaydreamListener.recenterHeadTracking();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created with the field on the main looper, so status handling and disconnects always run on
     * the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            if (matchHandler != null) {
                // The copy shares msg.obj with the original message.
                matchHandler.obtainMessage(msg.what, msg.obj).sendToTarget();
            }
            switch (msg.what) {
                case HANDLER_RECENTERED_NOTIFY_MJ_CONTROLLER:
                    Log.i("GvrController", "ControllerManager HANDLER_RECENTERED_NOTIFY_MJ_CONTROLLER");
                    // The cast depends on initController pairing CONTROLLER_TYPE_MOJING_MOTION
                    // with BluetoothGattMJ.
                    if (controllerType == CONTROLLER_TYPE_MOJING_MOTION) {
                        ((BluetoothGattMJ) controller).notifyControllerRecentered();
                    }
                    break;
                case Flags.HANDLER_WHAT_DO_DISCONNECT:
                    Log.i("GvrController", "ControllerManager HANDLER_WHAT_DO_DISCONNECT");
                    //发送断开连接的消息
                    mjMessageListener.sendMessage(MjMessageType.CONTROLLER_DISCONNECTED, 1);
                    ControllerUtils.saveOpenControllerDataLog(mContext, false);//断开，重置自动记录日志功能，需要调用后才开启自动记录
                    doDisconnect();
                    break;
                case Flags.HANDLER_WHAT_SEND_DEVICE_INFO_MESSAGE:
                    updateControllerInfo(msg);
                    break;
                case Flags.HANDLER_WHAT_BLUETOOTH_DISCONNECTED:
                    mjMessageListener.sendMessage(MjMessageType.CONTROLLER_DISCONNECTED, 0);

                    // Client states are 0 disconnected, 1 scanning, 2 connecting and 3 connected;
                    // SF receives 0, 1 or 2, and the mj sdk receives the raw Flags code.
                    onControllerStatusChanged(0);//返回给客户端断开
                    sendStatusMsgToSF(0);//返回给SF断开
                    sendStatusMsgToMjSdk(msg.what);//返回给mjsdk
                    break;
                case Flags.HANDLER_WHAT_BLUETOOTH_CONNECTED:
                    if (!isMatrix) {
                        OTAManager.getInstance(mContext).onDestroy();//当手柄连接成功，就内存释放OTA对象
                    }

                    // Info is built first, so CONTROLLER_CONNECTED carries the new device; with a
                    // null obj the previous info, possibly null, is sent.
                    buildControllerInfo(msg.obj);
                    mjMessageListener.sendMessage(MjMessageType.CONTROLLER_CONNECTED, mConnectedDeviceInfo);

                    onControllerStatusChanged(3);//返回给客户端连接
                    sendStatusMsgToSF(2);//返回给SF连接
                    sendStatusMsgToMjSdk(msg.what);//返回给mjsdk
                    break;
                case Flags.HANDLER_WHAT_BLUETOOTH_WAITTING_FOR_CONNECT:
                    mjMessageListener.sendMessage(MjMessageType.CONTROLLER_CONNECTING, null);

                    onControllerStatusChanged(2);//返回给客户端正在连接
                    break;
                case Flags.HANDLER_WHAT_BLUETOOTH_SCANNING:
                    onControllerStatusChanged(1);
                    sendStatusMsgToSF(1);//返回给SF断开
                    sendStatusMsgToMjSdk(msg.what);
                    break;
                case Flags.HANDLER_WHAT_BATTERY_LEVEL_CHANGED:
                    batteryLevelChanged(msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * msgObj must be an Integer. The level goes out as a normal Context broadcast, not through the
     * LocalBroadcastManager.
     */
    private void batteryLevelChanged(Object msgObj) {
        if (msgObj == null) {
            return;
        }
        int batteryLevel = (int) msgObj;
        Log.i("GvrController", "ControllerManager batteryLevelChanged, sendBroadcast batteryLevel=" + batteryLevel);
        Intent intent = new Intent();
        intent.setAction("com.cyveto.mj.action.CONTROLLER_BATTERY_LEVEL_CHANGED");
        intent.putExtra("level", batteryLevel);
        mContext.sendBroadcast(intent);
    }

    //关闭主控没有额外的清理，还是有断开连接的清理，但是需要注意的是需要手动执行一下关闭消息，而不是等中断消息来
    private synchronized void doDisconnect() {
        if (!allowedConnect) {
            Log.i("GvrController", "ControllerManager Had destroyed.");
            return;
        }
        //SF或mjsdk仍在接入时不断开
        if (isEnabledSF() || isEnabledMjSdk()) {
            Log.i("GvrController", "ControllerManager Do not dis,isEnabledSF=" + isEnabledSF() + ",isEnabledMjSdk=" + isEnabledMjSdk());
            return;
        }

        if (!isMatrix) {
            OTAManager.getInstance(mContext).onDestroy();
        }
        unregisterLocalReceiver();

        allowedConnect = false;
        destroyController();
        destroyHandler();
        clear();
    }

    //在通知页，进后台不断开手柄
    public void seInNotifyPage() {
        Log.i("GvrController", "ControllerManager seInNotifyPage remove HANDLER_WHAT_DO_DISCONNECT");
        if (handler != null) {
            handler.removeMessages(Flags.HANDLER_WHAT_DO_DISCONNECT);
        }
    }

    /**
     * Exceptions from the messenger are printed and swallowed, so status handling continues.
     */
    private void sendStatusMsgToSF(int connecedStatus) {
        Log.i("GvrController", "ControllerManager sendStatusMsgToSF isEnabledSF=" + isEnabledSF());
        if (enabledSF) {
            //处理SF相关逻辑
            try {
                SurfaceComposerMessenger.getInstance().sendMessage(connecedStatus);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The mj sdk receives the Flags message code as its state value, not the client state number.
     */
    private void sendStatusMsgToMjSdk(int connecedStatus) {
        Log.i("GvrController", "ControllerManager sendStatusMsgToMjSdk isEnabledMjSdk=" + isEnabledMjSdk());
        if (enabledMjSdk && mjControllerListener != null) {
            //处理mjsdk相关逻辑
            try {
                mjControllerListener.onControllerStateChanged(0, connecedStatus);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * msgObj must be a BluetoothDevice; a fresh ControllerInfo replaces the old one, dropping
     * fields that updateControllerInfo added earlier.
     */
    private void buildControllerInfo(Object msgObj) {
        if (msgObj == null) {
            return;
        }
        BluetoothDevice device = (BluetoothDevice) msgObj;
        this.matchedAddress = device.getAddress();

        mConnectedDeviceInfo = new ControllerInfo();
        mConnectedDeviceInfo.setControllerType(controllerType);
        mConnectedDeviceInfo.setName(device.getName());
        mConnectedDeviceInfo.setShowName(device.getName() + "(" + device.getAddress() + ")");
        mConnectedDeviceInfo.setAddress(device.getAddress());
        mConnectedDeviceInfo.setType(device.getType());
        ControllerUtils.saveControllerInfo(mContext, mConnectedDeviceInfo);
    }

    //延时获取到设备信息并进行更新
    private void updateControllerInfo(Message msg) {
        if (msg.obj == null) {
            return;
        }
        if (mConnectedDeviceInfo == null) {
            mConnectedDeviceInfo = new ControllerInfo();
        }
        ControllerInfo info = (ControllerInfo) msg.obj;
        mConnectedDeviceInfo.setManufacturer(info.getManufacturer());
        mConnectedDeviceInfo.setModelNumber(info.getModelNumber());
        mConnectedDeviceInfo.setSoftwareRevision(info.getSoftwareRevision());
        mConnectedDeviceInfo.setSerialNumber(info.getSerialNumber());
        ControllerUtils.saveControllerInfo(mContext, mConnectedDeviceInfo);
    }

    //回调线程
    private void onControllerEventPacket(Protos.PhoneEvent event) {
        // Emulator events are converted into ControllerEventPacket before the shared callback
        // path.
        callback(ProtoReceiverUtils.msgToControllerEventPacket(event));
    }

    //回调线程
    private void onControllerEventPacket(ControllerEventPacket evt) {
        //最后要直接发送到接入方
        sendMessageToMjSdk(evt);
        callback(evt);
    }

    /**
     * One MjControllerEvent is created once and updated for each packet, so the listener receives
     * the same object each time.
     */
    public void sendMessageToMjSdk(ControllerEventPacket evt) {
        if (evt == null) {
            return;
        }
        if (isEnabledMjSdk() && mjControllerListener != null) {
            if (mjControllerEvent == null) {
                mjControllerEvent = new MjControllerEvent();
            }
            // getLivedInstance() returns this singleton, so the orientation comes from this
            // manager's recenter unit and is null before the first event.
            ControllerUtils.updateMjSdkEvent(mjControllerEvent, evt, getLivedInstance().getRecenteredOrientation());
            try {
                mjControllerListener.onControllerEventPacket(mjControllerEvent);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("GvrController", "ControllerManager sendMessageToMjSdk exception.");
                //回调失败就解除mjsdk的注册
                unregisterListener();
            }
        }
    }

    //回调线程
    private void callback(ControllerEventPacket evt) {
        // Each packet goes to the business listener, then the recenter unit, then the gvr
        // listener, in that order.
        if (evt == null) {
            return;
        }

        try{
            if(mjMessageListener != null){
                mjMessageListener.sendMessage(MjMessageType.CONTROLLER_EVENT_CHANGED,evt);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        //必须每次都能调用到
        if (recenterUnit == null) {
            recenterUnit = new ControllerRecenterUnit(true, handler);
            recenterUnit.setEnableSF(enabledSF);
            recenterUnit.setEnableMjSdk(enabledMjSdk);
        }
        try {
            // Runs on every packet, even when no gvr listener is registered; the listener passed
            // in may be null.
            recenterUnit.recenter(evt, mControllerListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        //注册了gvr的listener，才会进来
        if (mControllerListener == null) {
            return;
        }

        try {
            mControllerListener.onControllerEventPacket(evt);
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.i("GvrController", "ControllerManager RemoteException call destroy.");
            //出现异常就进行置空，避免重试
            enabledGvr = false;
            updateClientStatus();
            mControllerListener = null;
            onDestroy();
        }
    }

    //合作应用列表
    private List<String> _allowed_apps = new ArrayList<>();

    /**
     * An empty or null caller counts as inside the app. Example: a caller of null returns true,
     * and "com.other" returns false.
     */
    public boolean isInMjApp() {
        if (TextUtils.isEmpty(callingPackageName)) {
            return true;
        }
        if ("com.cyveto.mj".equals(callingPackageName)) {
            return true;
        }
        if ("com.cyveto.mj.vrplayer".equals(callingPackageName)) {
            return true;
        }
        return false;
    }

    /**
     * status is stored even with no listener, so connect can replay the latest state.
     */
    private void onControllerStatusChanged(int newState) {
        Log.i("GvrController", "ControllerManager onControllerStateChanged state=" + Controller.ConnectionStates.toString(newState) + ", " + newState);
        status = newState;
        if (mControllerListener == null) {
            return;
        }
        try {
            mControllerListener.onControllerStateChanged(0, newState);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public boolean isGear() {
        return isGear;
    }

    public void setIsGear(boolean isGear) {
        this.isGear = isGear;
    }

    //根据时机进行获取
    public ControllerInfo getConnectedDeviceInfo() {
        // A non-null field is returned as is, so callers share and can change the live object.
        if (mConnectedDeviceInfo != null) {
            return mConnectedDeviceInfo;
        }
        // This local variable shadows the field; it falls back to saved info and then to an empty
        // ControllerInfo, and is not stored back into the field.
        ControllerInfo mConnectedDeviceInfo = ControllerUtils.getControllerInfo(mContext);
        if (mConnectedDeviceInfo == null) {
            mConnectedDeviceInfo = new ControllerInfo();
        }
        if (this.mConnectedDeviceInfo != null) {
            mConnectedDeviceInfo.setName(this.mConnectedDeviceInfo.getName());
            mConnectedDeviceInfo.setAddress(this.mConnectedDeviceInfo.getAddress());

            mConnectedDeviceInfo.setControllerType(this.mConnectedDeviceInfo.getControllerType());

            mConnectedDeviceInfo.setSerialNumber(this.mConnectedDeviceInfo.getSerialNumber());
            mConnectedDeviceInfo.setSoftwareRevision(this.mConnectedDeviceInfo.getSoftwareRevision());
            mConnectedDeviceInfo.setModelNumber(this.mConnectedDeviceInfo.getModelNumber());
            mConnectedDeviceInfo.setManufacturer(this.mConnectedDeviceInfo.getManufacturer());

            mConnectedDeviceInfo.setFirmwareRevision(this.mConnectedDeviceInfo.getFirmwareRevision());
            mConnectedDeviceInfo.setHardwareRevision(this.mConnectedDeviceInfo.getHardwareRevision());
            mConnectedDeviceInfo.setBatteryLevel(this.mConnectedDeviceInfo.getBatteryLevel());
        }
        return mConnectedDeviceInfo;
    }

    /**
     * packageName is kept as the key that unregisterListener(String) must match; APP_REGISTER
     * carries callingPackageName instead.
     */
    public void registerListener(String packageName, IControllerListener cListener) {
        Log.i("GvrController", "ControllerManager gvr registerListener.");
        mControllerListener = cListener;
        gvrListenerStr = packageName;
        if (recenterUnit != null) {
            recenterUnit.cleanDaydreamData();
        }

        mjMessageListener.sendMessage(MjMessageType.APP_REGISTER, callingPackageName);
        updateEnableGvr(true);
    }

    public void unregisterListener(String packageName) {
        // "-1" means use the stored key. Business notification and clearing of the caller happen
        // before the key check, so they also happen on a mismatch.
        if ("-1".equals(packageName)) {
            packageName = gvrListenerStr;
        }

        //非魔镜应用时记录最后的调用方包名
        if (!isInMjApp()) {
            ControllerUtils.saveLastCallingPackageName(mContext, callingPackageName);
        }
        mjMessageListener.sendMessage(MjMessageType.APP_UNREGISTER, callingPackageName);

        callingPackageName = null;
        if (packageName != null && !packageName.equals(gvrListenerStr)) {
            Log.i("GvrController", "ControllerManager gvr unregisterListener failed, str not match.");
            return;
        }
        Log.i("GvrController", "ControllerManager gvr unregisterListener.");
        mControllerListener = null;
        updateEnableGvr(false);
    }


    /**
     * Unlike the SF and mj sdk updates, this does not touch the recenter unit.
     */
    private void updateEnableGvr(boolean enable) {
        enabledGvr = enable;
        if (controller instanceof BluetoothGattBase) {
            ((BluetoothGattBase) controller).setEnabledGvr(enable);
        }
    }

    /**
     * APP_REGISTER carries callingPackageName as set through setCallingPackageName.
     */
    public void registerListener(String callingName, IMjControllerListener iMjControllerListener) {
        Log.i("GvrController", "ControllerManager mj sdk registerListener.");
        mjControllerListener = iMjControllerListener;
        updateEnableMjSdk(true);
        mjMessageListener.sendMessage(MjMessageType.APP_REGISTER, callingPackageName);
    }

    public void unregisterListener() {
        //非魔镜应用时记录最后的调用方包名
        if (!isInMjApp()) {
            ControllerUtils.saveLastCallingPackageName(mContext, callingPackageName);
        }

        mjMessageListener.sendMessage(MjMessageType.APP_UNREGISTER, callingPackageName);
        callingPackageName = null;
        Log.i("GvrController", "ControllerManager mj sdk unregisterListener.");
        mjControllerListener = null;
        updateEnableMjSdk(false);
    }


    private void updateEnableMjSdk(boolean enable) {
        enabledMjSdk = enable;
        if (recenterUnit != null) {
            recenterUnit.setEnableMjSdk(enabledMjSdk);
        }
        if (controller instanceof BluetoothGattBase) {
            ((BluetoothGattBase) controller).setEnabledMjSdk(enabledMjSdk);
        }
    }

    /**
     * Public entry for SF access; the flag reaches the recenter unit and a BluetoothGattBase
     * controller.
     */
    public void feedingControlChanged(boolean enabled) {
        updateEnableSF(enabled);
    }

    private void updateEnableSF(boolean enable) {
        enabledSF = enable;
        if (recenterUnit != null) {
            recenterUnit.setEnableSF(enabledSF);
        }
        if (controller instanceof BluetoothGattBase) {
            ((BluetoothGattBase) controller).setEnabledSF(enabledSF);
        }
    }

    public boolean isEnabledSF() {
        return enabledSF;
    }

    public boolean isEnabledMjSdk() {
        return enabledMjSdk;
    }

    /**
     * The delay is 500 ms by default, 5000 ms on such a device, and 2000 ms when in the app with
     * an allowed activity on top. Each call moves the single pending disconnect to now plus the
     * delay. Example: calls at 0 ms and 400 ms with 500 ms make the disconnect run at 900 ms.
     */
    public void onDestroy() {
        long delayedTime = 500;
        if (isMatrix) {
            //手柄不会随意断开，那么解绑也没有问题
            delayedTime = 5000;
        } else {
            if (isInMjApp()) {
                if (ClassUtil.isAlowedActivity(mContext)) {
                    delayedTime = 2000;
                }
            }
        }
        if (handler != null) {
            if (handler.hasMessages(Flags.HANDLER_WHAT_DO_DISCONNECT)) {
                handler.removeMessages(Flags.HANDLER_WHAT_DO_DISCONNECT);

                handler.sendEmptyMessageDelayed(Flags.HANDLER_WHAT_DO_DISCONNECT, delayedTime);
            } else {
                Log.i("GvrController", "ControllerManager onDestroy(), do disconnect delayed " + delayedTime + "ms.");
                handler.sendEmptyMessageDelayed(Flags.HANDLER_WHAT_DO_DISCONNECT, delayedTime);
            }
        }
    }

    //非常重要：关闭时要清空所有状态标签
    public void onDestroyImmediately() {
        Log.i("GvrController", "ControllerManager onDestroyImmediately");
        if (!isMatrix) {
            OTAManager.getInstance(mContext).onDestroy();
        }
        enabledGvr = false;
        enabledMjSdk = false;
        enabledSF = false;
        // The listeners themselves stay registered.
        updateClientStatus();

        if (handler != null) {
            handler.removeMessages(Flags.HANDLER_WHAT_DO_DISCONNECT);
            handler.sendEmptyMessageDelayed(Flags.HANDLER_WHAT_DO_DISCONNECT, 0);
        }
    }

    /**
     * Only status is reset.
     */
    private void clear() {
        status = 0;
    }

    /**
     * Stops the current controller without dropping the reference.
     */
    private void destroyController() {
        if (controller != null) {
            controller.stop();
        }
    }

    private ControllerRecenterUnit recenterUnit;

    /**
     * Null until the first event packet creates the recenter unit.
     */
    public ControllerOrientationEvent getRecenteredOrientation() {
        if (recenterUnit != null) {
            return recenterUnit.getRecenteredOrientation();
        }
        return null;
    }

    /**
     * quit() discards messages still pending on the worker looper, so events posted there before
     * quitting are dropped.
     */
    private void destroyHandler() {
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
            threadHandler = null;
        }
    }

    /**
     * Keeps an existing worker thread; it builds a new one only after destroyHandler.
     */
    private void initHandler() {
        if (handlerThread == null) {
            handlerThread = new HandlerThread("Msg");
            handlerThread.start();
            threadHandler = new ThreadHandler(handlerThread.getLooper());
        }
    }

    /**
     * An unknown type falls back to the default implementation and rewrites controllerType.
     * Example: -1 becomes 1 (CONTROLLER_TYPE_DAYDREAM).
     */
    private void initController(int type) {
        controllerType = type;
        switch (type) {
            case ControllerManager.CONTROLLER_TYPE_MOJING_MOTION://MOJING2
                controller = new BluetoothGattMJ(mContext);
                break;
            case CONTROLLER_TYPE_DAYDREAM:
                controller = new BluetoothGattDaydream(mContext);
                break;
            case CONTROLLER_TYPE_MIVR:
                controller = new BluetoothGattMiVR(mContext);
                break;
            case CONTROLLER_TYPE_COBRA02:
                controller = new BluetoothGattCobra02(mContext);
                break;
            case CONTROLLER_TYPE_PICO:
                controller = new PicoControllerManager(mContext);
                break;
            case CONTROLLER_TYPE_MJ_EMULATOR:
                controller = new BluetoothClient(mContext);
                break;
            default:
                controllerType = CONTROLLER_TYPE_DAYDREAM;
                controller = new BluetoothGattDaydream(mContext);
        }
    }

    public int getControllerType() {
        return controllerType;
    }
}
