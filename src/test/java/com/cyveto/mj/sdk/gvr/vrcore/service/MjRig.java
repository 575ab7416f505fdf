/*
 * Builds a Robolectric Bluetooth setup in which a bonded device named "mojing-motion" at ADDR is
 * the saved matched controller and reports connected for profile 4, with vendor, battery, device
 * information and generic access services ready for discovery. Tests create it first, since its
 * constructor resets the SDK singletons. They then call connect to answer the app's connection and
 * reads, then notify to push values through the GATT callback. read and notify invoke the
 * callbacks on the test thread and then idle loopers, so the app has handled each call when it
 * returns.
 */
package com.cyveto.mj.sdk.gvr.vrcore.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.cyveto.mj.sdk.TestSupport;
import com.cyveto.mj.sdk.controller.ControllerManager;
import com.cyveto.mj.sdk.controller.utils.ControllerUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** A matched, bonded, HID-connected "mojing-motion" controller on Robolectric's Bluetooth shadows. */
class MjRig {
    static final String ADDR = "00:11:22:33:44:55";
    static final String DATA = "ffb4a651-c224-420b-a134-13d3aba313fb";
    static final String CMD = "efe23fde-a013-4409-961e-2d9bb9148c7d";
    static final String REPLY = "efe23fdf-a013-4409-961e-2d9bb9148c7d";
    /** Device information and generic access, in the order the app reads them. */
    static final String[] READS = {"2a29", "2a24", "2a28", "2a25", "2a00", "2a27", "2a26"};

    final BluetoothDevice device;
    /**
     * Keyed by the short string each characteristic was declared with (DATA, "2a19", ...), not by
     * the expanded UUID.
     */
    final Map<String, BluetoothGattCharacteristic> chars = new HashMap<>();
    final List<BluetoothGattService> services = new ArrayList<>();
    BluetoothGatt gatt;

    MjRig() {
        TestSupport.resetSingletons();
        // Cleared so a key state left by an earlier test does not carry into this one.
        ReflectionHelpers.setStaticField(ControllerUtils.class, "keyState", 0);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDR);
        shadowOf(device).setName("mojing-motion");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // The proxy answers by return type: list methods give the single device, int methods give
        // STATE_CONNECTED, and boolean methods compare the proxy with the first argument by
        // identity; everything else returns null.
        shadowOf(adapter).setProfileProxy(4, (BluetoothProfile) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BluetoothProfile.class}, (p, m, a) -> m.getReturnType() == List.class
                        ? Collections.singletonList(device) : m.getReturnType() == int.class
                        ? (Object) BluetoothProfile.STATE_CONNECTED : m.getReturnType() == boolean.class ? p == a[0] : null));
        ControllerUtils.saveMatchedAddress(RuntimeEnvironment.getApplication(), ADDR);
        service("622f5b2a-60da-4484-929a-69e3a9140258", DATA, CMD, REPLY);
        service("180f", "2a19");
        service("180a", "2a29", "2a24", "2a28", "2a25", "2a27", "2a26");
        service("1800", "2a00");
    }

    static String uuid(String s) {
        // Four-character ids are expanded into the Bluetooth base UUID, e.g. "2a19" becomes
        // 00002a19-0000-1000-8000-00805f9b34fb, and longer strings come back unchanged. intern()
        // gives one shared instance per id, which matters because Handler.hasMessages matches the
        // message object by identity.
        return s.length() > 4 ? s : ("0000" + s + "-0000-1000-8000-00805f9b34fb").intern();
    }

    private void service(String uuid, String... characteristics) {
        BluetoothGattService s = new BluetoothGattService(UUID.fromString(uuid(uuid)), 0);
        for (String c : characteristics) {
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.fromString(uuid(c)),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            // 2902 is the standard client characteristic configuration descriptor, added to every
            // characteristic so notifications can be enabled on any of them.
            ch.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(uuid("2902")), 0));
            s.addCharacteristic(ch);
            chars.put(c, ch);
        }
        services.add(s);
    }

    /** Connects the GATT the app opened and answers the battery read, then the first n reads of READS. */
    void connect(int n) {
        idle(0);
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        for (BluetoothGattService s : services) {
            shadowOf(gatt).addDiscoverableService(s);
        }
        shadowOf(gatt).notifyConnection(ADDR);
        // 100 ms of looper time lets discovery finish and the battery read be requested before it
        // is answered.
        idle(100);
        read("2a19", (byte) 80);
        for (int i = 0; i < n; i++) {
            // Each reply is 'v', the index and 0. read fails unless the app has already asked for
            // this characteristic, so the answers must follow the app's order.
            read(READS[i], (byte) 'v', (byte) i, (byte) 0);
        }
        idle(0);
    }

    /** Answers a read the app has asked for (its read timeout carries the UUID; generic access has none). */
    void read(String c, byte... value) {
        Handler h = ReflectionHelpers.getField(ControllerManager.getLivedInstance().getController(), "handler");
        // A message with code 70 and the expanded UUID as its object marks a pending read; 2a00 is
        // let through without one.
        assertTrue("read " + c, c.equals("2a00") || h.hasMessages(70, uuid(c)));
        chars.get(c).setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, chars.get(c), BluetoothGatt.GATT_SUCCESS);
    }

    /** One notification, then waits until the app's "Msg" thread has handled it. */
    void notify(String c, byte... value) {
        chars.get(c).setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, chars.get(c));
        idle(0);
        Handler h = ReflectionHelpers.getField(ControllerManager.getLivedInstance(), "threadHandler");
        shadowOf(h.getLooper()).idle();
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs whatever falls due; 0 runs only what is
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The stand-in parser's layout: ms, orientation x/y (z 0) in 1/16384, gyro, accel, keys, touch. */
    static byte[] packet(int ms, int x, int y, int keys, int tx, int ty) {
        // 20 bytes, with 16-bit values written low byte first. Bytes 8-13 are gyro 500, -250, 0,
        // which the service reports as 0.5, -0.25, 0. Bytes 14-16 are accel 4, -2, 20, reported as
        // 2, -1, 10. Keys and touch x/y are the last three bytes, and only the low 16 bits of ms
        // are kept.
        return new byte[]{(byte) ms, (byte) (ms >> 8), (byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8), 0, 0,
                (byte) 0xf4, 1, 6, (byte) 0xff, 0, 0, 4, -2, 20, (byte) keys, (byte) tx, (byte) ty};
    }
}
