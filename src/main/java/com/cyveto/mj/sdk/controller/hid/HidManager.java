/*
 * Checks whether the controller that ControllerManager reports as connected is also connected over
 * the Bluetooth input-device (HID) profile, and in connect mode starts that HID connection.
 * getHidState and connectHid store the target ControllerInfo and a mode in businessType, then
 * request an asynchronous input-device profile proxy; HidServiceListener compares the proxy's
 * connected devices with the target address. With no match, query mode reports disconnected, while
 * connect mode registers BluetoothReceiver, asks ConnectUtil to connect and arms a 30 s timeout on
 * a main-looper Handler. Results reach the single HidStateListener through stateChanged; the proxy
 * callback, the timeout and a failed connect then call destory, which clears the listener and
 * posts the receiver's unregistration, while a matching connected broadcast cancels the timeout
 * and posts the unregistration itself.
 */
package com.cyveto.mj.sdk.controller.hid;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.cyveto.mj.sdk.controller.ControllerInfo;
import com.cyveto.mj.sdk.controller.ControllerManager;
import com.cyveto.mj.sdk.controller.utils.BluetoothProfileUtil;
import com.cyveto.mj.sdk.controller.utils.ConnectUtil;
import com.cyveto.mj.sdk.controller.utils.ControllerUtils;

import java.util.List;
import java.util.Set;

/**
 * Hid功能管理类
 */
public class HidManager {

    /**
     * Receives a BluetoothProfile state constant and the matching device; device is null when the
     * result comes from a missing controller, Bluetooth being off, no matching HID device, a lost
     * proxy, a failed connect or the timeout.
     */
    public interface HidStateListener {
        public void stateChanged(int state, BluetoothDevice device);
    }

    /**
     * Kept from the first getInstance call; used to request the profile proxy, register and
     * unregister the receiver and reach ControllerManager.
     */
    private Context mContext;
    /**
     * 当前已经连接上手柄的信息，如果没有连接就为null
     */
    private ControllerInfo controllerInfo;
    private final static String TAG = "HidManager";

    /**
     * Only one listener is held; destory sets it to null, so results produced after destory are
     * logged but not delivered.
     */
    private HidStateListener mListener;

    /**
     * Name fragment that getBondedDevices requires in a bonded device's name.
     */
    private final static String deviceName = "mojing-motion";
    private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    private final static int HANLDER_HID_CONN_TIMEOUT = 1;
    /**
     * 30000 ms, so the connect attempt started by onServiceConnected is given 30 seconds before
     * timeout reports disconnected.
     */
    private final static int HID_CONN_TIMEOUT = 30000;
    private final static int HANLDER_UNREGISTE_HID_RECEIVER = 2;
    /**
     * Runs on the main looper, so timeout and receiver unregistration happen on the main thread;
     * destory posts the unregistration rather than calling it, so it runs after the current
     * callback, such as onReceive, has returned.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case HANLDER_HID_CONN_TIMEOUT:
                Log.i("GvrController", "HidManager HANLDER_HID_CONN_TIMEOUT");
                timeout();
                break;

            case HANLDER_UNREGISTE_HID_RECEIVER:
                Log.i("GvrController", "HidManager HANLDER_UNREGISTE_HID_RECEIVER");
                unregisterHidReceiver();
                break;
            }
        }
    };

    private static volatile HidManager instance;

    /**
     * Double-checked creation: getInstance tests without the lock, and this synchronized method
     * tests again so concurrent first callers create only one instance. The field is volatile, so
     * a thread that sees it non-null also sees a fully built instance.
     */
    private static synchronized void syncInstance(Context context) {
        if (instance == null) {
            instance = new HidManager(context);
        }
    }

    /**
     * The context from the first call is kept; contexts passed later are ignored because the
     * instance already exists.
     */
    public static HidManager getInstance(Context context) {
        if (instance == null) {
            syncInstance(context);
        }
        return instance;
    }

    private HidManager(Context context) {
        this.mContext = context;
    }

    public void setListener(HidStateListener listener) {
        this.mListener = listener;
    }

    /**
     * Reached only if the 30 s message was not removed by a matching connected broadcast or a
     * failed connect result; it reports before destory because destory clears the listener.
     */
    private void timeout() {
        stateChanged(BluetoothProfile.STATE_DISCONNECTED, null);
        destory();
    }

    /**
     * Mode read by onServiceConnected: 1 from getHidState only reports, 0 from connectHid also
     * starts an HID connection when no match is found. It is one field on the singleton, so the
     * later of two overlapping calls decides the mode for both.
     */
    private int businessType = 0;

    /**
     * 查询是否有和该手机连接上的hid设备，结果通过HidStateListener回调。
     * 
     * businessType = 1
     * 
     * 无需开启扫描。
     */
    public void getHidState() {
        Log.i("GvrController", "HidManager getHidState");
        // The target is whatever device ControllerManager currently reports; its address is what
        // the proxy's connected devices are compared with.
        controllerInfo = ControllerManager.getInstance(mContext).getConnectedDeviceInfo();

        // A null info or an empty address ends the query at once with a disconnected report,
        // without requesting the profile proxy or calling destory.
        if (controllerInfo == null || "".equals(controllerInfo.getAddress())) {
            Log.i("GvrController", "HidManager controllerInfo==null, return.");
            stateChanged(BluetoothProfile.STATE_DISCONNECTED, null);
            return;
        }

        businessType = 1;
        getConnectedDevices();
    }

    /**
     * 连接双模手柄，如果手机和手柄已经连接，此方法无效。
     * 
     * businessType = 0
     */
    public void connectHid() {
        Log.i("GvrController", "HidManager connectHid");
        controllerInfo = ControllerManager.getInstance(mContext).getConnectedDeviceInfo();

        if (controllerInfo == null || "".equals(controllerInfo.getAddress())) {
            Log.i("GvrController", "HidManager controllerInfo==null, return.");
            stateChanged(BluetoothProfile.STATE_DISCONNECTED, null);
            return;
        }
        Log.i("GvrController", "HidManager controllerInfo=" + controllerInfo.toString());

        // The address is saved through ControllerUtils and also set on ControllerManager before
        // the connection attempt starts.
        ControllerUtils.saveKeepBondAddress(mContext, controllerInfo.getAddress());
        ControllerManager.getInstance(mContext.getApplicationContext())
                .setKeepBondAddress(controllerInfo.getAddress());

        businessType = 0;
        getConnectedDevices();
    }

    /**
     * Clears the listener before anything else, so callers must report through stateChanged first;
     * the receiver is unregistered later via the handler, and any dialog is cancelled now.
     */
    public void destory() {
        Log.i("GvrController", "HidManager destory");
        mListener = null;
        handler.sendEmptyMessage(HANLDER_UNREGISTE_HID_RECEIVER);
        hideDialog();
    }

    /**
     * Creates the proxy listener once and reuses it. With the adapter disabled it reports
     * disconnected without destory; otherwise getProfileProxy returns at once and the result
     * arrives later in HidServiceListener.onServiceConnected.
     */
    private void getConnectedDevices() {
        Log.i("GvrController", "HidManager getConnectedDevices");
        if (serviceListener == null) {
            serviceListener = new HidServiceListener();
        }

        if (!mBluetoothAdapter.isEnabled()) {
            stateChanged(BluetoothProfile.STATE_DISCONNECTED, null);
            Log.i("GvrController", "HidManager !mBluetoothAdapter.isEnabled(), return.");
            return;
        }

        mBluetoothAdapter.getProfileProxy(mContext, serviceListener,
                BluetoothProfileUtil.getInputDeviceConstant());
    }

    /**
     * Cancelled and cleared by hideDialog whenever a connected or disconnected state is reported,
     * and by destory.
     */
    private AlertDialog dialog;
    private BluetoothProfile.ServiceListener serviceListener;

    private class HidServiceListener implements BluetoothProfile.ServiceListener {

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // Callbacks for any other profile are ignored.
            if (profile == BluetoothProfileUtil.getInputDeviceConstant()) {
                List<BluetoothDevice> deviceList = proxy.getConnectedDevices();
                if (deviceList != null) {
                    for (BluetoothDevice device : deviceList) {
                        // A device matches only by an address equal to the target's; names are not
                        // checked here.
                        if (device != null && device.getAddress().equals(controllerInfo.getAddress())) {
                            Log.i("GvrController", "HidManager Device hid has connected. Name="
                                    + device.getName() + ", Address=" + device.getAddress());

                            if (mBluetoothAdapter != null) {
                                // The proxy is closed before reporting on both the match and the
                                // no-match path.
                                mBluetoothAdapter.closeProfileProxy(profile, proxy);
                            }
                            stateChanged(BluetoothProfile.STATE_CONNECTED, device);
                            destory();
                            return;
                        }
                    }
                }

                Log.i("GvrController", "HidManager No hid connected device.");
                if (mBluetoothAdapter != null) {
                    mBluetoothAdapter.closeProfileProxy(profile, proxy);
                }

                // connectHid has already returned on an empty address, so in mode 0 this test
                // passes; the timeout is armed right after the connect request.
                if (businessType == 0
                        && !TextUtils.isEmpty(controllerInfo.getAddress())) {// 双模手柄连接
                    doHidConn(mBluetoothAdapter.getRemoteDevice(controllerInfo.getAddress()));
                    handler.sendEmptyMessageDelayed(HANLDER_HID_CONN_TIMEOUT, HID_CONN_TIMEOUT);
                } else if (businessType == 1) {
                    // 单模手柄已断开等情况
                    stateChanged(BluetoothProfile.STATE_DISCONNECTED, null);
                    destory();
                }
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            Log.i("GvrController", "HidManager onServiceDisconnected.");
            stateChanged(BluetoothProfile.STATE_DISCONNECTED, null);
            destory();
        }

    }

    /**
     * Both final states cancel any dialog; CONNECTING and DISCONNECTING, which arrive only from
     * the receiver, go straight to the listener. The listener may already be null after destory.
     */
    private void stateChanged(int state, BluetoothDevice device) {
        Log.i("GvrController", "HidManager stateChanged state=" + stateToString(state)
                + getDeviceLog(device) + ",mListener=" + mListener);
        switch (state) {
        case BluetoothProfile.STATE_CONNECTED:
            hideDialog();
            break;

        case BluetoothProfile.STATE_DISCONNECTED:
            hideDialog();
            break;
        }
        if (mListener != null) {
            mListener.stateChanged(state, device);
        }
    }

    private String getDeviceLog(BluetoothDevice device) {
        String log = null;
        if (device == null) {
            log = ", device=null";
        } else {
            log = ", device name=" + device.getName() + ",Address=" + device.getAddress();
        }

        return log;
    }

    /**
     * Used only for the stateChanged log; a value outside the four cases leaves stateStr null,
     * which concatenation prints as null.
     */
    private String stateToString(int state) {
        String stateStr = null;
        switch (state) {
        case BluetoothProfile.STATE_CONNECTED:
            stateStr = "CONNECTED(";
            break;

        case BluetoothProfile.STATE_CONNECTING:
            stateStr = "CONNECTING(";
            break;

        case BluetoothProfile.STATE_DISCONNECTED:
            stateStr = "DISCONNECTED(";
            break;

        case BluetoothProfile.STATE_DISCONNECTING:
            stateStr = "DISCONNECTING(";
            break;
        }
        return stateStr + "(" + state + ")";
    }

    private void hideDialog() {
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
    }

    /**
     * Static and non-null from registHidReceiver until unregisterHidReceiver nulls it, so the next
     * registration builds a new receiver.
     */
    private static BluetoothReceiver mReceiver;

    protected void registHidReceiver() {
        Log.i("GvrController", "HidManager registReceiver");
        if (mReceiver == null) {
            mReceiver = new BluetoothReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED");
        mContext.registerReceiver(mReceiver, filter);
    }

    /**
     * Exceptions from unregisterReceiver, such as the IllegalArgumentException Android throws for
     * a receiver that is not registered, are printed and swallowed; in that case the field stays
     * set.
     */
    protected void unregisterHidReceiver() {
        try {
            if (mReceiver != null) {
                Log.i("GvrController", "HidManager unregisterReceiver");
                mContext.unregisterReceiver(mReceiver);
                mReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles broadcasts registered by registHidReceiver, whose filter holds the input-device
     * connection-state action.
     */
    private class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent
                        .getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    Log.i("GvrController", "HidManager STATE_TURNING_OFF");
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    Log.i("GvrController", "HidManager STATE_TURNING_OFF");
                    break;
                case BluetoothAdapter.STATE_ON:
                    Log.i("GvrController", "HidManager STATE_ON");
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    Log.i("GvrController", "HidManager STATE_TURNING_ON");
                    break;
                }
            } else if (action.equals("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED")) {
                // Missing extras default to disconnected.
                int currentState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
                        BluetoothProfile.STATE_DISCONNECTED);
                int previousState = intent.getIntExtra(
                        BluetoothProfile.EXTRA_PREVIOUS_STATE,
                        BluetoothProfile.STATE_DISCONNECTED);

                Log.i("GvrController", "HidManager ACTION_CONNECTION_STATE_CHANGED previousState = "
                        + previousState + ",currentState = " + currentState);

                boolean isConnected = (currentState == BluetoothProfile.STATE_CONNECTED);

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // A connected broadcast for any device other than the target is dropped;
                // non-connected states are forwarded for whatever device the broadcast names.
                if (isConnected) {
                    if (device == null || !device.getAddress().equals(controllerInfo.getAddress())) {
                        Log.i("GvrController",
                                "HidManager Hid connected,but not gatt connected device, return.device="
                                        + device);
                        return;
                    }
                }

                // For the target's connection the timeout is cancelled and unregistration posted
                // before reporting; destory is not called, so the listener stays set.
                if (isConnected) {
                    handler.removeMessages(HANLDER_HID_CONN_TIMEOUT);
                    handler.sendEmptyMessage(HANLDER_UNREGISTE_HID_RECEIVER);
                }
                stateChanged(currentState, device);
            }
        }
    }

    @SuppressWarnings("unused")
    private void getBondedDevices() {
        Log.i("GvrController", "HidManager getBondedDevices");
        if (mBluetoothAdapter == null) {
            Log.i("GvrController", "HidManager mBluetoothAdapter == null");
            return;
        }
        Set<BluetoothDevice> deviceSet = mBluetoothAdapter.getBondedDevices();
        if (deviceSet == null || deviceSet.size() == 0) {
            Log.i("GvrController", "HidManager deviceSet == null || deviceSet.size() == 0, return.");
            return;
        }

        BluetoothDevice newBondedDevice = null;
        for (BluetoothDevice device : deviceSet) {
            if (device == null) {
                continue;
            }
            // 手柄名称需包含mojing-motion
            if (device.getName() == null || !device.getName().contains(deviceName)) {
                Log.i("GvrController", "HidManager not mojing-motion,break.");
                continue;
            }
            if (controllerInfo != null && controllerInfo.getAddress() != null
                    && controllerInfo.getAddress().equals(device.getAddress())) {
                newBondedDevice = device;
                // 去获取连接状态
                doHidConn(device);
                break;
            } else {
                Log.i("GvrController",
                        "HidManager Bonded device, but not gatt connected device, break.");
            }
        }

        if (newBondedDevice == null) {
            stateChanged(BluetoothProfile.STATE_DISCONNECTED, null);
            destory();
        }

        Log.i("GvrController", "HidManager newBondedDevice=" + newBondedDevice);
    }

    // 不管是否连接都去连一下，这样可以触发连接状态的广播。
    private void doHidConn(BluetoothDevice device) {
        Log.i("GvrController", "HidManager doHidConn, device Name=" + device.getName()
                + ",Address=" + device.getAddress());
        // The receiver is registered before the connect request so the connection-state broadcast
        // it triggers is not missed.
        registHidReceiver();
        ConnectUtil.connectHid(mContext, device, new ConnectUtil.HidConnListener() {

            @Override
            public void callConnResult(boolean isSuccess) {
                Log.i("GvrController", "HidManager callConnResult=" + isSuccess);
                // Only failure is handled here: it reports disconnected, cancels the timeout and
                // calls destory. Success is left to the receiver's broadcast.
                if (!isSuccess) {
                    stateChanged(BluetoothProfile.STATE_DISCONNECTED, null);
                    handler.removeMessages(HANLDER_HID_CONN_TIMEOUT);
                    destory();
                }
            }

        });
    }
}
