/*
 * Shared fixtures for the controller-kind tests. They store a matched controller of a given type
 * and connect the ControllerManager to a recording GVR listener. They also complete a GATT
 * connection with services built here and push characteristic changes into the controller's GATT
 * callback. The tests must call connect before gatt, because gatt reads the GATT that the
 * controller opened while connecting. Every test's listener calls pass through await, which lets
 * the fake clock advance while it waits.
 */
package com.cyveto.mj.sdk.controller.kinds;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Looper;

import com.cyveto.mj.sdk.controller.ControllerInfo;
import com.cyveto.mj.sdk.controller.ControllerManager;
import com.cyveto.mj.sdk.controller.utils.ControllerUtils;
import com.google.vr.vrcore.controller.api.*;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Shared set-up for the controller-kind tests: a recording GVR listener and a connected GATT. */
class Kinds {
    static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * Expands a 16-bit Bluetooth short ID into the Bluetooth base UUID, e.g. "2902" gives
     * 00002902-0000-1000-8000-00805f9b34fb.
     */
    static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Queues every event packet and every state change, so tests take them in the order they came,
     * across threads.
     */
    static class Listener extends IControllerListener.Stub {
        final LinkedBlockingQueue<ControllerEventPacket> packets = new LinkedBlockingQueue<>();
        final LinkedBlockingQueue<Integer> states = new LinkedBlockingQueue<>();

        ControllerEventPacket next() throws InterruptedException {
            return await(packets);
        }

        int state() throws InterruptedException {
            return await(states);
        }

        /**
         * Only the state change and onControllerEventPacket callbacks are recorded; the other
         * callbacks do nothing or return a fixed value.
         */
        public int getApiVersion() { return 1; }
        public void onControllerStateChanged(int id, int state) { states.add(state); }
        public void deprecatedOnControllerTouchEvent(ControllerTouchEvent e) { }
        public void deprecatedOnControllerOrientationEvent(ControllerOrientationEvent e) { }
        public boolean deprecatedOnControllerButtonEventV1(ControllerButtonEvent e) { return false; }
        public void deprecatedOnControllerButtonEvent(ControllerButtonEvent e) { }
        public void deprecatedOnControllerAccelEvent(ControllerAccelEvent e) { }
        public void deprecatedOnControllerGyroEvent(ControllerGyroEvent e) { }
        public ControllerListenerOptions getOptions() { return null; }
        public void onControllerEventPacket(ControllerEventPacket p) { packets.add(p); }
        public void onControllerRecentered(ControllerOrientationEvent o) { }
        public void onControllerEventPacket2(ControllerEventPacket2 p) { }
    }

    /** The next item, letting the (fake) clock and the main looper run while waiting. */
    static <T> T await(LinkedBlockingQueue<T> queue) throws InterruptedException {
        // Waits up to about 5 s of real time, in 100 polls of 50 ms, while the fake clock moves 10
        // ms after each empty poll, 1 s in all. If the queue stays empty, the test fails.
        for (int i = 0; i < 100; i++) {
            T t = queue.poll(50, TimeUnit.MILLISECONDS);
            if (t != null) return t;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        throw new AssertionError("nothing arrived");
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Saves a matched controller of the type, registers the listener and connects. */
    static ControllerManager connect(int type, Listener listener) {
        // The adapter must be enabled before connect, and both the controller info and the matched
        // address are saved under the same ADDRESS.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ControllerInfo info = new ControllerInfo();
        info.setAddress(ADDRESS);
        info.setControllerType(type);
        ControllerUtils.saveControllerInfo(context(), info);
        ControllerUtils.saveMatchedAddress(context(), ADDRESS);
        ControllerManager manager = ControllerManager.getInstance(context());
        manager.registerListener("key", listener);
        manager.connect();
        // Runs what connect posted to the main looper, such as opening the GATT, before the test
        // continues.
        ShadowLooper.idleMainLooper();
        return manager;
    }

    /** The GATT the controller opened, given the service it offers, connected and discovered. */
    static BluetoothGatt gatt(BluetoothGattService service) {
        // Takes the first GATT opened to ADDRESS; if the controller opened none, get(0) throws.
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(service);
        // Adds the service before the connection is reported, so it is there to be found when the
        // controller runs discovery.
        shadowOf(gatt).notifyConnection(ADDRESS);
        ShadowLooper.idleMainLooper();
        return gatt;
    }

    static BluetoothGattService service(String serviceId, String... characteristicIds) {
        BluetoothGattService s = new BluetoothGattService(uuid(serviceId), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String id : characteristicIds) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
            c.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), 0));
            s.addCharacteristic(c);
        }
        return s;
    }

    static void notify(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
        c.setValue(value);
        // Calls the controller's GATT callback directly on the test's thread, as if the remote
        // device had sent the value.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
    }
}
