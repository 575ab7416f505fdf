/*
 * Both public calls go through invokeHid. It asks the default adapter for a proxy of the
 * input-device profile, looks up connect or disconnect(BluetoothDevice) on the proxy's class by
 * reflection and invokes it. It then reports the boolean to the listener and closes the proxy. The
 * result normally arrives later in onServiceConnected, but the two early failures (no adapter, or
 * the proxy request refused) report false on the calling thread.
 */
package com.cyveto.mj.sdk.controller.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Connects or disconnects a bonded controller on the input-device (HID host) profile through the
 * profile proxy's hidden connect/disconnect(BluetoothDevice).
 */
public class ConnectUtil {
    private static final String TAG = "ConnectUtil";

    public interface HidConnListener {
        void callConnResult(boolean isSuccess);
    }

    public static void connectHid(Context context, BluetoothDevice device, HidConnListener listener) {
        invokeHid(context, device, listener, "connect");
    }

    public static void disconnectHid(Context context, BluetoothDevice device, HidConnListener listener) {
        invokeHid(context, device, listener, "disconnect");
    }

    private static void invokeHid(Context context, final BluetoothDevice device,
                                  final HidConnListener listener, final String methodName) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Log.i("GvrController", TAG + " " + methodName + "Hid: no bluetooth adapter.");
            report(listener, false);
            return;
        }
        // getProfileProxy returns false when the request cannot be made at all. Otherwise the
        // listener below is called later with the proxy.
        boolean opened = adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                boolean result = false;
                try {
                    Method method = proxy.getClass().getMethod(methodName, BluetoothDevice.class);
                    // Any reflection failure leaves result false, including a missing method or a
                    // null return that fails to unbox, so the listener is still told once.
                    result = (Boolean) method.invoke(proxy, device);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.i("GvrController", TAG + " " + methodName + "Hid device=" + device + ",result=" + result);
                report(listener, result);
                // Closed after reporting, so each call opens and releases its own proxy.
                adapter.closeProfileProxy(profile, proxy);
            }

            @Override
            public void onServiceDisconnected(int profile) {
            }
        }, BluetoothProfileUtil.getInputDeviceConstant());
        if (!opened) {
            Log.i("GvrController", TAG + " " + methodName + "Hid: getProfileProxy failed.");
            report(listener, false);
        }
    }

    /**
     * The listener may be null, in which case the result is dropped.
     */
    private static void report(HidConnListener listener, boolean result) {
        if (listener != null) {
            listener.callConnResult(result);
        }
    }
}
