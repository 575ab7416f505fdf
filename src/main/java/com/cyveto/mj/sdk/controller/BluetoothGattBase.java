/*
 * Keeps one Bluetooth LE GATT link to a controller and reports its progress as status codes to an
 * outside handler. start() gets the adapter, and startConnect() either scans by device name or
 * connects straight to a stored address. Results from GattCallback, which the platform calls on
 * its own thread, are posted to `handler` on the main looper. There gattConnected/gattDisconnected
 * and the timers (a 10 s STOP_CONN watchdog, then a START_CONN retry 3 s later) run one after
 * another. After service discovery the code enables data notifications or reads the battery;
 * notifications then go to receiveEvent or to the battery status. stop() clears allowedConnect,
 * which every reconnect path checks.
 */
package com.cyveto.mj.sdk.controller;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.cyveto.mj.sdk.controller.mojing2.DebugController;
import com.cyveto.mj.sdk.controller.utils.ByteUtil;
import com.cyveto.mj.sdk.controller.utils.ControllerUtils;
import com.cyveto.mj.sdk.controller.utils.Flags;
import com.cyveto.mj.sdk.gvr.vrcore.utils.ClassUtil;
import com.cyveto.surfacecomposerlib.SurfaceComposerMessenger;
import com.google.vr.vrcore.controller.api.ControllerEventPacket;
import com.mojing.remote.otanordic.DfuActivity;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Abstract base for the controller link; subclasses supply the read/write/descriptor hooks and may
 * override the empty timeout and bond hooks. The UUID and device-name fields below are never
 * assigned in this class, so they must be set before scanning or discovery reaches them.
 */
@TargetApi(21)
public abstract class BluetoothGattBase implements ControllerInterface {

    private static final String TAG = "BluetoothGattBase";

    protected Context mContext;
    protected BluetoothAdapter mBluetoothAdapter;
    protected BluetoothGatt mBluetoothGatt;
    /**
     * Gate for all automatic activity. start() sets it to true and stop() sets it to false;
     * startScan, the stopScan restart, the reconnect in gattDisconnected and gattConnected each
     * read it before acting.
     */
    protected boolean allowedConnect = false;
    /**
     * connectHandler receives Flags status codes through sendConnectMsg, and battery levels from
     * notifications; controllHandler receives HANDLER_WHAT_SEND_MESSAGE through sendControllMsg
     * and is cleared by stop().
     */
    protected Handler connectHandler;
    protected Handler controllHandler;

    /**
     * Message codes for `handler`: START_CONN reruns startConnect, STOP_CONN is the 10 s watchdog
     * posted when a scan or direct connect begins, and CONN_TIMEOUT is the delay before each
     * retry.
     */
    protected static final int START_CONN = 10;
    protected static final int STOP_CONN = 20;
    protected static final int CONN_TIMEOUT = 3000;//ms
    protected static final int RECEIVER_HID_CONNECTED_MSG = 31;
    protected static final int GATT_CONNECTED = 40;
    protected static final int GATT_DISCONNECTED = 41;

    /**
     * `handler` dispatches all of these codes, but within this class only READ_INFO_TIMEOUT (from
     * displayBattery) and READ_INFO_IN_MAIN_THREAD (after discovery) are ever posted.
     */
    protected static final int HANDLER_WHAT_BIND_TIMEOUT = 50;
    protected static final int BIND_TIMEOUT = 10000;//ms
    protected static final int HANDLER_WHAT_HID_CONN_TIMEOUT = 60;
    protected static final int HID_CONN_TIMEOUT = 10000;//ms
    protected static final int HANDLER_WHAT_READ_INFO_TIMEOUT = 70;
    protected static final int READ_INFO_TIMEOUT = 5000;//ms
    protected static final int HANDLER_WHAT_READ_INFO_IN_MAIN_THREAD = 80;
    protected static final int READ_INFO_IN_MAIN_THREAD_DELAY_TIME = 100;//ms
    protected static final int HANDLER_WHAT_BONDED_CONN_TIMEOUT = 90;
    protected static final int BONDED_CONN_TIMEOUT = 3000;//ms

    /**
     * notifyRemoteGatt looks up this service and then this characteristic to turn on data
     * notifications; while either is null, that lookup returns nothing and the method exits early.
     */
    protected UUID DATA_UPDATE_SERVICE_UUID;
    protected UUID DATA_UPDATE_CHARACTERISTIC_UUID;
    /**
     * Scan results match when their name contains this text; the exact value "mojing-motion" also
     * selects the bond path in the scan and the battery-read path after discovery.
     */
    protected String needConnectDeviceName;
    protected String pairedDeviceAddress;
    protected String keepBondAddress;
    /**
     * Set by the first matching scan result so that later results delivered before the scan stops
     * do not open a second connection; startScan, stop and both restart timeouts reset it.
     */
    protected boolean hasScanSuccessed;

    /**
     * When true, each GATT connection creates and starts a DebugController.
     */
    private boolean DEBUG = false;
    /**
     * Exists only while the adapter is off and the code is waiting for it to come back on.
     */
    private BluetoothReceiver mReceiver;


    /**
     * Keeps the application context, which registerReceiver and connectGatt later use in place of
     * the caller's context.
     */
    public BluetoothGattBase(Context context) {
        this.mContext = context.getApplicationContext();
    }

    @Override
    public void setHandler(Handler info, Handler control) {
        this.connectHandler = info;
        this.controllHandler = control;
    }

    @Override
    public void start() {
        allowedConnect = true;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            sendConnectMsg(Flags.HANDLER_WHAT_BLUETOOTH_NOT_SUPPORTED);
            return;
        }
        startConnect();
    }

    /**
     * Decides the next step in a fixed order: leave if DfuActivity is on top, wait if the adapter
     * is off, return if already connected, else choose between scanning and a direct connect.
     * Example: with no pairedDeviceAddress and no stored address it scans; with a stored address
     * it connects to that one.
     */
    protected void startConnect() {
        Class<?> topClass = ClassUtil.getTopActivity(mContext);
        // The top activity is compared by simple class name. stop() clears allowedConnect, so no
        // timer or callback restarts the connection while that activity is shown.
        if(topClass != null && !TextUtils.isEmpty(topClass.getSimpleName()) && topClass.getSimpleName().equals(DfuActivity.class.getSimpleName())){
            Log.i("GvrController", "BluetoothGattBase startConnect topClass is DfuActivity, stop and return.");
            stop();
            return;
        }
        // The receiver calls start() on STATE_ON, and that call reruns this method.
        if (!mBluetoothAdapter.isEnabled()) {
            registReceiver();
            Log.i("GvrController", "BluetoothGattBase bluetooth disable, waiting for broadcast receiver.");
            sendConnectMsg(Flags.HANDLER_WHAT_BLUETOOTH_DISCONNECTED);
            return;
        }

        // `state` changes only through the one-argument sendConnectMsg, so this matches only when
        // that overload last sent CONNECTED.
        if (state == Flags.HANDLER_WHAT_BLUETOOTH_CONNECTED) {
            Log.i("GvrController", "BluetoothGattBase startConnect, allready connected,return.");
            sendConnectMsg(Flags.HANDLER_WHAT_BLUETOOTH_CONNECTED);
            return;
        }

        String localMatchedAddress = ControllerUtils.getMatchedAddress(mContext);
        // Neither address is known: look for the device by name.
        if (TextUtils.isEmpty(pairedDeviceAddress) && TextUtils.isEmpty(localMatchedAddress)) {
            startScan();
        } else if((!TextUtils.isEmpty(pairedDeviceAddress)) && TextUtils.isEmpty(localMatchedAddress)) {
            Log.i("GvrController", "BluetoothGattBase getMatchedAddress isEmpty, do stop.");
            sendConnectMsg(Flags.HANDLER_WHAT_BLUETOOTH_DISCONNECTED);
            stop();
            return;
        } else {
            pairedDeviceAddress = localMatchedAddress;
            connectToPairedController();
        }
    }

    /**
     * Reuses one receiver instance and listens only for adapter state changes.
     */
    private void registReceiver() {
        Log.i("GvrController", "BluetoothGattBase registReceiver");
        if (mReceiver == null) {
            mReceiver = new BluetoothReceiver();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        mContext.registerReceiver(mReceiver, filter);
    }

    /**
     * Nulling the field makes a second call a no-op, so stop() may call this whether or not the
     * receiver was registered.
     */
    private void unregisterReceiver() {
        if (mReceiver != null) {
            Log.i("GvrController", "BluetoothGattBase unregisterReceiver");
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * Bridges adapter power changes. Turning on ends the wait and restarts the connection; turning
     * off releases the GATT client first.
     */
    private class BluetoothReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (blueState) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.i("GvrController", "BluetoothGattBase STATE_OFF");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.i("GvrController", "BluetoothGattBase STATE_ON");
                        // The receiver is removed before start(), which fetches the adapter again
                        // and runs startConnect with the adapter now enabled.
                        unregisterReceiver();
                        start();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.i("GvrController", "BluetoothGattBase STATE_TURNING_OFF");
                        innerGattClose();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.i("GvrController", "BluetoothGattBase STATE_TURNING_ON");
                        break;
                }
            }
        }
    }

    /**
     * Connects directly to the stored address with autoConnect false. getRemoteDevice throws
     * IllegalArgumentException for a malformed address, and the catch absorbs it, so no watchdog
     * or status is sent in that case.
     */
    protected void connectToPairedController() {
        Log.i("GvrController", "BluetoothGattBase connectToPairedController pairedDeviceAddress=" + pairedDeviceAddress);

        try {
            BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(pairedDeviceAddress);
            if (mBluetoothGattCallback == null) {
                mBluetoothGattCallback = new GattCallback();
            }
            if (bluetoothDevice != null) {
                mBluetoothGatt = bluetoothDevice.connectGatt(mContext, false, mBluetoothGattCallback);
            }

            // Watchdog: if gattConnected has not cancelled it within 10 s, STOP_CONN closes this
            // attempt and schedules a retry.
            handler.sendEmptyMessageDelayed(STOP_CONN, 10000L);

            // The SCANNING status is also used for a direct connect.
            sendConnectMsg(Flags.HANDLER_WHAT_BLUETOOTH_SCANNING);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scan results arrive on a binder thread; devices without a name never match.
     */
    BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            String deviceName = device.getName();
            Log.i("GvrController", "BluetoothGattBase Scanned device. deviceName=" + deviceName + ",mac=" + device.getAddress());

            if (deviceName != null && deviceName.contains(needConnectDeviceName)) {
                Log.i("GvrController", "BluetoothGattBase Scanned device. Have scanned successfully=" + hasScanSuccessed);
                // The scan stops without a restart, and cleanHandlerMsg removes the STOP_CONN
                // watchdog that startScan posted.
                stopScan(false);

                cleanHandlerMsg();

                if (!hasScanSuccessed) {
                    hasScanSuccessed = true;
                    if (mBluetoothGattCallback == null) {
                        mBluetoothGattCallback = new GattCallback();
                    }

                    // Only the exact name "mojing-motion" goes through doBond; any other name that
                    // contains the wanted text connects at once.
                    if (deviceName.equals("mojing-motion")) {
                        doBond(device);
                    } else {
                        mBluetoothGatt = device.connectGatt(mContext, false, mBluetoothGattCallback);
                    }
                }


            }

        }
    };

    /**
     * Bonding hook, empty here, so a "mojing-motion" match makes no connection unless a subclass
     * overrides it.
     */
    protected void doBond(BluetoothDevice device) {}

    /**
     * Cancels the pending timers. hasMsg only records which of the first five were pending so the
     * log shows them; READ_INFO_TIMEOUT and BONDED_CONN_TIMEOUT are removed without being logged.
     * Example: only STOP_CONN pending logs "0,1,0,0,0". GATT_CONNECTED/DISCONNECTED and
     * READ_INFO_IN_MAIN_THREAD are left queued.
     */
    public void cleanHandlerMsg() {
        byte[] hasMsg = new byte[5];
        if (handler.hasMessages(START_CONN)) {
            handler.removeMessages(START_CONN);
            hasMsg[0] = 1;
        }
        if (handler.hasMessages(STOP_CONN)) {
            handler.removeMessages(STOP_CONN);
            hasMsg[1] = 1;
        }
        if (handler.hasMessages(RECEIVER_HID_CONNECTED_MSG)) {
            handler.removeMessages(RECEIVER_HID_CONNECTED_MSG);
            hasMsg[2] = 1;
        }
        if (handler.hasMessages(HANDLER_WHAT_BIND_TIMEOUT)) {
            handler.removeMessages(HANDLER_WHAT_BIND_TIMEOUT);
            hasMsg[3] = 1;
        }
        if (handler.hasMessages(HANDLER_WHAT_HID_CONN_TIMEOUT)) {
            handler.removeMessages(HANDLER_WHAT_HID_CONN_TIMEOUT);
            hasMsg[4] = 1;
        }
        handler.removeMessages(HANDLER_WHAT_READ_INFO_TIMEOUT);
        handler.removeMessages(HANDLER_WHAT_BONDED_CONN_TIMEOUT);
        if (hasMsg[0] == 1 || hasMsg[1] == 1 || hasMsg[2] == 1 || hasMsg[3] == 1 || hasMsg[4] == 1) {
            Log.i("GvrController", "BluetoothGattBase cleanHandlerMsg. " + hasMsg[0] + "," + hasMsg[1] + "," + hasMsg[2] + "," + hasMsg[3] + "," + hasMsg[4]);
        }
    }

    /**
     * Runs on the main looper, so connection events and timers are handled one at a time on one
     * thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_CONN:
                    Log.i("GvrController", "BluetoothGattBase Handler START_CONN.");
                    startConnect();
                    break;
                // Timed out: a GATT attempt is closed; otherwise the scan is stopped with restart
                // requested.
                case STOP_CONN:
                    Log.i("GvrController", "BluetoothGattBase Handler STOP_CONN,connect timeout.");
                    if (mBluetoothGatt != null) {
                        innerGattClose();
                    } else {
                        stopScan(true);
                    }

                    Log.i("GvrController", "BluetoothGattBase Handler looper delayed " + CONN_TIMEOUT + "ms.");
                    // stopScan(true) may already have queued START_CONN. Removing it first leaves
                    // exactly one retry 3000 ms later, and this retry is posted even when
                    // allowedConnect is false.
                    removeMessages(START_CONN);
                    sendEmptyMessageDelayed(START_CONN, CONN_TIMEOUT);
                    break;
                case RECEIVER_HID_CONNECTED_MSG:
                    Log.i("GvrController", "BluetoothGattBase handler msg what=" + msg.what);
                    break;
                // Both GATT messages carry the BluetoothGatt that GattCallback received, in
                // msg.obj.
                case GATT_CONNECTED:
                    gattConnected((BluetoothGatt) msg.obj);
                    break;
                case GATT_DISCONNECTED:
                    gattDisconnected((BluetoothGatt) msg.obj);
                    break;

                case HANDLER_WHAT_BIND_TIMEOUT:
                    Log.i("GvrController", "BluetoothGattBase HANDLER_WHAT_BIND_TIMEOUT.restart");
                    // Clearing the flag lets the next scan result connect again; any queued
                    // START_CONN is dropped because startConnect runs immediately.
                    hasScanSuccessed = false;
                    removeMessages(START_CONN);
                    startConnect();
                    break;

                case HANDLER_WHAT_READ_INFO_IN_MAIN_THREAD:
                    Log.i("GvrController", "BluetoothGattBase HANDLER_WHAT_READ_INFO_IN_MAIN_THREAD");
                    displayBattery();
                    break;
                case HANDLER_WHAT_READ_INFO_TIMEOUT:
                    Log.i("GvrController", "BluetoothGattBase HANDLER_WHAT_READ_INFO_TIMEOUT");
                    readInfoTimeout(msg.obj);
                    break;
                case HANDLER_WHAT_BONDED_CONN_TIMEOUT:
                    Log.i("GvrController", "BluetoothGattBase HANDLER_WHAT_BONDED_CONN_TIMEOUT");
                    bondedDeviceConnTimeout();
                    break;
                case HANDLER_WHAT_HID_CONN_TIMEOUT:
                    Log.i("GvrController", "BluetoothGattBase HANDLER_WHAT_HID_CONN_TIMEOUT.restart");
                    // Same reset as the bind timeout, but the next step is left to the
                    // hidConnectedTimeout hook.
                    hasScanSuccessed = false;
                    removeMessages(START_CONN);
                    hidConnectedTimeout();
                    break;
                // Repeats the step that onServicesDiscovered takes, but from the main thread.
                case 10000:
                    if ("mojing-motion".equals(needConnectDeviceName)) {
                        handler.sendEmptyMessageDelayed(HANDLER_WHAT_READ_INFO_IN_MAIN_THREAD, READ_INFO_IN_MAIN_THREAD_DELAY_TIME);
                    } else {
                        notifyRemoteGatt(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    }
                    break;
            }
        }
    };

    /**
     * Empty timeout hooks; readInfoTimeout receives the msg.obj that displayBattery posted, the
     * battery characteristic UUID string.
     */
    protected void bondedDeviceConnTimeout() {
    }

    protected void readInfoTimeout(Object o) {
    }

    protected void hidConnectedTimeout() {
    }

    /**
     * Requires mBluetoothGatt to be non-null. The callback is dropped too, so the next connect
     * builds a new GattCallback.
     */
    protected void innerGattClose() {
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        mBluetoothGattCallback = null;
    }

    /**
     * These flags are only stored here; the SF checks in receiveEvent and sendMessageToSF ask
     * ControllerManager instead.
     */
    protected boolean enabledGvr;
    protected boolean enabledSF;
    protected boolean enabledMjSdk;
    /**
     * Last newState reported by onConnectionStateChange, written on the binder thread.
     */
    protected int gattConnectStatus;

    public void setEnabledGvr(boolean enabledGvr) {
        Log.i("GvrController", "BluetoothGattBase setEnabledGvr=" + enabledGvr);
        this.enabledGvr = enabledGvr;
    }

    public void setEnabledSF(boolean enabledSF) {
        Log.i("GvrController", "BluetoothGattBase setEnabledSF=" + enabledSF);
        this.enabledSF = enabledSF;
    }

    public void setEnabledMjSdk(boolean enabledMjSdk) {
        Log.i("GvrController", "BluetoothGattBase setEnabledMjSdk=" + enabledMjSdk);
        this.enabledMjSdk = enabledMjSdk;
    }

    /**
     * Once set, this turns on the service dump after discovery and a log line per notification;
     * nothing here turns it off.
     */
    private boolean openDataLog;

    public void openControllerDataLog() {
        Log.i("GvrController", "BluetoothGattBase openControllerDataLog");
        openDataLog = true;
    }

    /**
     * Created lazily by the connect paths and set to null whenever the GATT client is closed.
     */
    public GattCallback mBluetoothGattCallback;

    public class GattCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            gattConnectStatus = newState;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (DEBUG) {
                    if (debugController == null) {
                        debugController = new DebugController();
                    }
                    debugController.start();
                }
                if (handler != null) {
                    handler.obtainMessage(GATT_CONNECTED, gatt).sendToTarget();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (debugController != null) {
                    debugController.stop();
                }
                if (handler != null) {
                    handler.obtainMessage(GATT_DISCONNECTED, gatt).sendToTarget();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.i("GvrController", "BluetoothGattBase onServicesDiscovered");
            if (openDataLog) {
                displayGattServices(gatt.getServices());
            }
            // "mojing-motion" first reads the battery through the main thread after 100 ms. Any
            // other device enables data notifications right here on the callback thread, including
            // that method's 500 ms sleep.
            if("mojing-motion".equals(needConnectDeviceName)) {
                handler.sendEmptyMessageDelayed(HANDLER_WHAT_READ_INFO_IN_MAIN_THREAD, READ_INFO_IN_MAIN_THREAD_DELAY_TIME);
            } else {
                notifyRemoteGatt(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.i("GvrController", "BluetoothGattBase onCharacteristicRead characteristic=" + characteristic.getUuid().toString() + ",status=" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                characteristicRead(characteristic);
            } else {//GATT_FAILURE = 257; GATT_INSUFFICIENT_AUTHENTICATION = 5; GATT_INSUFFICIENT_ENCRYPTION = 15(0xf)
                // Failed reads reach the hook with the characteristic UUID as a string.
                onCharacteristicReadFailed(characteristic.getUuid().toString(), status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.i("GvrController", "BluetoothGattBase onCharacteristicWrite characteristic=" + characteristic.getUuid().toString() + ",status=" + status);
            // Only successful writes reach characteristicWrite; a failed write is only logged.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                characteristicWrite(characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            if (openDataLog) {
                Log.i("debugController", "onCharacteristicChanged characteristic=" + characteristic.getUuid().toString());
            }
            if(debugController !=null){
                debugController.receiveEvent();
            }
            // UUID.toString() is lowercase, so the constant must stay lowercase to match. The
            // first byte is read as an unsigned value from 0 to 255 and posted with an Integer
            // obj.
            if ("00002a19-0000-1000-8000-00805f9b34fb".equals(characteristic.getUuid().toString())) {
                int battery = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                if (connectHandler != null) {
                    connectHandler.obtainMessage(Flags.HANDLER_WHAT_BATTERY_LEVEL_CHANGED, battery).sendToTarget();
                }
            } else {
                receiveEvent(characteristic);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor,
                                     int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor,
                                      int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.i("GvrController", "BluetoothGattBase onDescriptorWrite characteristic=" + descriptor.getUuid().toString() + ",status=" + status);
            // Only successful descriptor writes, such as the notification enable from
            // notifyRemoteGatt, reach descriptorWrite.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                descriptorWrite(descriptor);
            }
        }
    }

    protected void onCharacteristicReadFailed(String uuid, int status) {
    }

    /**
     * Returns false here; subclasses decide what a device-information read does.
     */
    protected boolean readDeviceInformation(String deviceInformationCommand) {
        return false;
    }


    /**
     * Success callbacks, called on the GATT callback thread, not on the main looper.
     */
    public abstract void descriptorWrite(BluetoothGattDescriptor descriptor);

    public abstract void characteristicWrite(BluetoothGattCharacteristic characteristic);

    public abstract void characteristicRead(BluetoothGattCharacteristic characteristic);


    /**
     * Runs on the main thread. Close and reconnect happen only if mBluetoothGatt is still set, so
     * a disconnect after stop(), or after the watchdog has closed the client, just reports
     * DISCONNECTED.
     */
    private void gattDisconnected(BluetoothGatt gatt) {
        if (gatt == null) {
            return;
        }
        Log.i("GvrController", "BluetoothGattBase currentThread=" +Thread.currentThread().getName());
        Log.i("GvrController", "BluetoothGattBase Device disconnected：" + gatt.getDevice().getName() + "," + gatt.getDevice().getAddress() + ",this=" + this);
        sendConnectMsg(Flags.HANDLER_WHAT_BLUETOOTH_DISCONNECTED);
        if (mBluetoothGatt != null) {
            Log.i("GvrController", "BluetoothGattBase gatt disconnected, call->mBluetoothGatt.close().");
            innerGattClose();

            if (allowedConnect) { // 非手动被停止
                Log.i("GvrController", "BluetoothGattBase Abnormal disconnect, handler looper delayed " + CONN_TIMEOUT + "ms.");
                // Clears any earlier START_CONN so the delayed reconnect is not doubled, and the
                // STOP_CONN watchdog of the failed attempt so it cannot close the retry.
                handler.removeMessages(START_CONN);
                handler.removeMessages(STOP_CONN);
                handler.sendEmptyMessageDelayed(START_CONN, CONN_TIMEOUT);
            }
        }

    }

    /**
     * Reset on every GATT connect; nothing in this class reads it.
     */
    protected boolean isConnHid = false;

    /**
     * Runs on the main thread. cleanHandlerMsg removes the STOP_CONN watchdog. If stop() ran while
     * connecting, this late connection is torn down by calling stop() again.
     */
    private void gattConnected(BluetoothGatt gatt) {
        Log.i("GvrController", "BluetoothGattBase Device connected：" + gatt.getDevice().getName() + "," + gatt.getDevice().getAddress() + ".allowedConnect=" + allowedConnect + ",this=" + this);
        isConnHid = false;
        if (gatt == null) {
            Log.i("GvrController", "BluetoothGattBase gatt == null");
            return;
        }
        cleanHandlerMsg();
        if (allowedConnect) {
            sendConnectMsg(Flags.HANDLER_WHAT_BLUETOOTH_CONNECTED, gatt.getDevice());
            // Discovery continues in onServicesDiscovered; a false result is only logged and no
            // retry is made.
            boolean result = gatt.discoverServices();
            Log.i("GvrController", "BluetoothGattBase Call gatt.discoverServices() result=" + result);
        } else {
            stop();
        }
    }

    /**
     * Each scan resets hasScanSuccessed so that its first match connects, and posts the 10 s
     * STOP_CONN watchdog.
     */
    public void startScan() {
        Log.i("GvrController", "BluetoothGattBase Start scan, allowed connect " + allowedConnect);
        if (!allowedConnect) {
            return;
        }

        if (mBluetoothAdapter != null) {
            hasScanSuccessed = false;
            mBluetoothAdapter.startLeScan(scanCallback);
            handler.sendEmptyMessageDelayed(STOP_CONN, 10000L);
            sendConnectMsg(Flags.HANDLER_WHAT_BLUETOOTH_SCANNING);
        }

    }

    /**
     * A retry is queued only when both needToRestart and allowedConnect are true; stop() and a
     * successful match pass false.
     */
    protected void stopScan(boolean needToRestart) {
        Log.i("GvrController", "BluetoothGattBase Stop scan, allowed connect " + allowedConnect + ",isRetry=" + needToRestart);
        if (mBluetoothAdapter != null && scanCallback != null) {
            mBluetoothAdapter.stopLeScan(scanCallback);
        }

        if (allowedConnect && needToRestart) {
            handler.sendEmptyMessageDelayed(START_CONN, CONN_TIMEOUT);
        }

    }

    /**
     * The log reads value[0] and value[1], so value needs at least two bytes; the platform's
     * enable/disable constants have two. setCharacteristicNotification turns on local delivery,
     * and the descriptor write then tells the device to send.
     */
    protected void notifyRemoteGatt(byte[] value) {
        Log.i("GvrController", "BluetoothGattBase notifyRemoteGatt value=" + value[0] + "," + value[1]);

        // Read once: stop() or a timeout on the main thread may null the field meanwhile.
        BluetoothGatt gatt = mBluetoothGatt;
        if(gatt==null){
            return;
        }

        BluetoothGattService dataUpdateService = gatt.getService(DATA_UPDATE_SERVICE_UUID);
        if (dataUpdateService == null) {
            Log.i("GvrController", "BluetoothGattBase notifyRemoteGatt service not found,return.");
            return;
        }

        BluetoothGattCharacteristic dataUpdateCharacteristic = dataUpdateService.getCharacteristic(DATA_UPDATE_CHARACTERISTIC_UUID);
        if (dataUpdateCharacteristic == null) {
            Log.i("GvrController", "BluetoothGattBase notifyRemoteGatt characteristic not found,return.");
            return;
        }

        boolean result = gatt.setCharacteristicNotification(dataUpdateCharacteristic, true);
        Log.i("GvrController", "BluetoothGattBase setCharacteristicNotification result=" + result);
        BluetoothGattDescriptor descriptor = dataUpdateCharacteristic.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        if (descriptor == null) {
            return;
        }
        result = descriptor.setValue(value);
        Log.i("GvrController", "BluetoothGattBase descriptor.setValue result=" + result);
        Log.i("GvrController", "BluetoothGattBase before mBluetoothGatt.writeDescriptor characteristic=" + dataUpdateCharacteristic.getUuid().toString());
        result = gatt.writeDescriptor(descriptor);
        Log.i("GvrController", "BluetoothGattBase after mBluetoothGatt.writeDescriptor result=" + result);

        // Blocks whichever thread called, the GATT callback thread or the main looper, for 500 ms
        // after the descriptor write is queued.
        SystemClock.sleep(500);
    }

    /**
     * The read result arrives in onCharacteristicRead and goes to characteristicRead or
     * onCharacteristicReadFailed. A 5 s READ_INFO_TIMEOUT carrying the UUID string is posted even
     * when readCharacteristic returned false, and only cleanHandlerMsg cancels it.
     */
    protected void displayBattery() {
        if (mBluetoothGatt == null) {
            return;
        }
        Log.i("GvrController", "BluetoothGattBase displayBattery");
        BluetoothGattService batteryService = mBluetoothGatt.getService(UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb"));
        if (batteryService == null) {
            Log.i("GvrController", "BluetoothGattBase batteryService == null");
            return;
        }
        BluetoothGattCharacteristic batteryCharacteristic = batteryService.getCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"));
        if (batteryCharacteristic == null) {
            Log.i("GvrController", "BluetoothGattBase displayBattery batteryCharacteristic == null");
            return;
        }

        boolean readBatteryResult = mBluetoothGatt.readCharacteristic(batteryCharacteristic);
        Log.i("GvrController", "BluetoothGattBase displayBattery readBatteryResult=" + readBatteryResult);
        handler.sendMessageDelayed(handler.obtainMessage(HANDLER_WHAT_READ_INFO_TIMEOUT, "00002a19-0000-1000-8000-00805f9b34fb"), READ_INFO_TIMEOUT);
    }

    /**
     * Uses the same lookup as displayBattery but subscribes instead of reading. Later levels then
     * arrive through the battery branch of onCharacteristicChanged, with no timeout and no sleep.
     */
    protected void displayBatteryEnableNotify() {
        if (mBluetoothGatt == null) {
            return;
        }
        Log.i("GvrController", "BluetoothGattBase displayBattery");
        BluetoothGattService batteryService = mBluetoothGatt.getService(UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb"));
        if (batteryService == null) {
            Log.i("GvrController", "BluetoothGattBase batteryService == null");
            return;
        }
        BluetoothGattCharacteristic batteryCharacteristic = batteryService.getCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"));
        if (batteryCharacteristic == null) {
            Log.i("GvrController", "BluetoothGattBase displayBattery batteryCharacteristic == null");
            return;
        }

        boolean setNotifyResult = mBluetoothGatt.setCharacteristicNotification(batteryCharacteristic, true);
        Log.i("GvrController", "BluetoothGattBase displayBattery setNotifyResult=" + setNotifyResult);

        BluetoothGattDescriptor descriptor = batteryCharacteristic.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        if (descriptor == null) {
            return;
        }
        boolean result = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        Log.i("GvrController", "BluetoothGattBase displayBattery setValue=" + result);
        result = mBluetoothGatt.writeDescriptor(descriptor);
        Log.i("GvrController", "BluetoothGattBase displayBattery writeDescriptor=" + result);
    }

    /**
     * A service whose characteristic list is null ends the whole dump early, skipping the
     * remaining services and the end marker.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        Log.i("GvrController", "service.size()=" + gattServices.size());
        for (BluetoothGattService service : gattServices) {
            Log.i("GvrController", "======");
            Log.i("GvrController", "service=" + service.getUuid());
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            if (characteristics == null) {
                Log.i("GvrController", "characteristics==null");
                return;
            }
            Log.i("GvrController", "characteristics.size()=" + characteristics.size());
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                Log.i("GvrController", "Characteristic uuid=" + characteristic.getUuid() + ",InstanceId=" + characteristic.getInstanceId() + ",Permissions=" + Integer.toHexString(characteristic.getPermissions()) + ",Properties=" + Integer.toHexString(characteristic.getProperties()) + ",WriteType=" + Integer.toHexString(characteristic.getWriteType()) + ",Value=" + ByteUtil.bytesToString(characteristic.getValue()) + ",Descriptors size=" + characteristic.getDescriptors().size());
                for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                    Log.i("GvrController", "    Descriptor uuid=" + descriptor.getUuid() + ",Permissions=" + descriptor.getPermissions());
                }
            }
        }
        Log.i("GvrController", "===end===");
    }

    @Override
    public void stop() {
        Log.i("GvrController", "BluetoothGattBase stop bluetoothGatt=" + mBluetoothGatt + ",thread=" + Thread.currentThread().getName());
        if (debugController != null) {
            debugController.stop();
        }
        allowedConnect = false;
        // With no in-memory address, the next startConnect depends only on the stored matched
        // address.
        pairedDeviceAddress = null;
        unregisterReceiver();
        cleanHandlerMsg();
        stopScan(false);
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            sendConnectMsg(Flags.HANDLER_WHAT_BLUETOOTH_DISCONNECTED);
            Log.i("GvrController", "BluetoothGattBase disconnect  close");
            mBluetoothGatt = null;
            mBluetoothGattCallback = null;
        }
        controllHandler = null;
        hasScanSuccessed = false;
    }

    public String getPairedDeviceAddress() {
        return pairedDeviceAddress;
    }

    private void setPairedDeviceAddress(String pairedDeviceAddress) {
        this.pairedDeviceAddress = pairedDeviceAddress;
    }

    /**
     * Last status code sent through the one-argument sendConnectMsg; startConnect reads it to skip
     * reconnecting.
     */
    private int state = 0;

    protected void sendConnectMsg(int msgId) {
        state = msgId;
        if (connectHandler != null) {
            connectHandler.sendEmptyMessage(msgId);
        }
    }

    /**
     * Carries the device to the listener but leaves `state` unchanged.
     */
    protected void sendConnectMsg(int msgId, BluetoothDevice device) {
        if (connectHandler != null) {
            connectHandler.obtainMessage(msgId, device).sendToTarget();
        }
    }

    protected void sendControllMsg(Object obj) {
        if (controllHandler != null) {
            controllHandler.obtainMessage(Flags.HANDLER_WHAT_SEND_MESSAGE, obj).sendToTarget();
        }
    }

    /**
     * Created on first use and reused for every packet; updateMatrixEventMap refills it in place.
     */
    private HashMap<String, Object> eventMap;

    /**
     * Raw characteristic bytes go to SurfaceComposerMessenger only while a live ControllerManager
     * has SF enabled; otherwise they are dropped.
     */
    public void receiveEvent(BluetoothGattCharacteristic characteristic) {
        if (ControllerManager.getLivedInstance() != null && ControllerManager.getLivedInstance().isEnabledSF()) {
            try {
                SurfaceComposerMessenger.getInstance().sendMessage(characteristic.getValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The casts assume updateMatrixEventMap stored each key with that boxed type; a
     * ClassCastException or any exception from sending is caught and printed, and that packet is
     * lost.
     */
    public void sendMessageToSF(ControllerEventPacket eventPacket) {
        if (ControllerManager.getLivedInstance() != null && ControllerManager.getLivedInstance().isEnabledSF()) {
            if (eventMap == null) {
                eventMap = new HashMap<>();
            }
            try {
                ControllerUtils.updateMatrixEventMap(eventMap, eventPacket);
                if (ControllerManager.getLivedInstance().isEnabledSF()) {
                    SurfaceComposerMessenger.getInstance().sendMessage((Long) eventMap.get("timestamp"),//long
                            (Integer) eventMap.get("keyState"),//int
                            (Float) eventMap.get("orientationX"),//float
                            (Float) eventMap.get("orientationY"),
                            (Float) eventMap.get("orientationZ"),
                            (Float) eventMap.get("orientationW"),
                            (Boolean) eventMap.get("touched"),//bool
                            (Float) eventMap.get("touchpadX"),//float
                            (Float) eventMap.get("touchpadY"));//float
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Started on each connection when DEBUG is set, told of each notification, and stopped on
     * disconnect and in stop().
     */
    protected DebugController debugController;
}
