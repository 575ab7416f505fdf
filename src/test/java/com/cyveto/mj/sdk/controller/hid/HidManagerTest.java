/*
 * Checks how the HID manager reports and drives the input-device link of the stored controller.
 * Both tests run against Robolectric's shadow Bluetooth adapter. The static hid helper installs a
 * proxy in place of the input-device service, so each test chooses which devices it reports as
 * linked and records every connect or disconnect asked of it. The manager's listener output goes
 * to heard, and the proxy's calls go to calls. Each test compares those lists after driving the
 * fake main-looper clock.
 */
package com.cyveto.mj.sdk.controller.hid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cyveto.mj.sdk.TestSupport;
import com.cyveto.mj.sdk.controller.ControllerInfo;
import com.cyveto.mj.sdk.controller.utils.ControllerUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HidManagerTest {
    /**
     * The one controller address used throughout, stored as the controller and used for the remote
     * device.
     */
    public static final String A = "00:11:22:33:44:55";

    /** The input-device profile as ConnectUtil sees it: hidden connect/disconnect(BluetoothDevice). */
    public interface Hid extends BluetoothProfile {
        boolean connect(BluetoothDevice device);

        boolean disconnect(BluetoothDevice device);
    }

    /**
     * Puts an input-device service on the shadow adapter (profile 4) holding the given HID links;
     * each connect/disconnect it is asked for lands in calls. Its equals is false, so the shadow's
     * closeProfileProxy keeps it and calls no onServiceDisconnected (the platform calls none).
     */
    public static void hid(List<BluetoothDevice> links, List<String> calls) {
        // Only getConnectedDevices, connect, disconnect, hashCode and toString have answers of
        // their own; every other method, equals included, gets false.
        Hid proxy = (Hid) Proxy.newProxyInstance(Hid.class.getClassLoader(), new Class<?>[]{Hid.class},
                (p, m, a) -> {
                    switch (m.getName()) {
                        case "getConnectedDevices": return links;
                        case "connect": case "disconnect":
                            calls.add(m.getName() + " " + ((BluetoothDevice) a[0]).getAddress());
                            return true;
                        case "hashCode": return 0;
                        case "toString": return "hid";
                        default: return false;
                    }
                });
        // Each call replaces the adapter's service, so a test can change the reported links
        // between manager calls.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(4, proxy);
    }

    private Context ctx;
    private BluetoothDevice dev;
    private final List<String> heard = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        // Resetting the singletons before each test stops the manager and stored controller state
        // of one test from reaching the next.
        TestSupport.resetSingletons();
        ctx = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        dev = adapter.getRemoteDevice(A);
    }

    private HidManager manager() {
        HidManager m = HidManager.getInstance(ctx);
        // Records a state alone, or the state, a space and the address, e.g. "2
        // 00:11:22:33:44:55"; the listener is set again each time because the manager is a shared
        // instance.
        m.setListener((state, device) -> heard.add(state + (device == null ? "" : " " + device.getAddress())));
        return m;
    }

    private void storeController() {
        ControllerInfo info = new ControllerInfo();
        info.setAddress(A);
        ControllerUtils.saveControllerInfo(ctx, info);
    }

    @Test
    public void hidStateIsConnectedOnlyForTheStoredControllersLink() {
        hid(Collections.singletonList(dev), calls);
        // No controller is stored, so the state is 0 even though the service lists the device.
        manager().getHidState();                       // no controller stored
        storeController();
        manager().getHidState();
        hid(Collections.emptyList(), calls);
        // With the link gone the state drops back to 0, and no call ever asked the service to
        // connect or disconnect.
        manager().getHidState();
        assertEquals(Arrays.asList("0", "2 " + A, "0"), heard);
        assertEquals(0, calls.size());
    }

    @Test
    public void connectHidConnectsKeepsTheAddressAndTimesOutAfter30s() {
        storeController();
        hid(Collections.emptyList(), calls);
        manager().connectHid();
        assertEquals(Collections.singletonList("connect " + A), calls);
        assertEquals(A, ControllerUtils.getKeepBondAddress(ctx));
        // 29.9 s of fake time gives no report, while 30.1 s gives a single 0, so the timeout lies
        // between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(29900));
        assertEquals(0, heard.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Collections.singletonList("0"), heard);

        // a CONNECTED broadcast for the controller ends the wait: no timeout follows
        heard.clear();
        manager().connectHid();
        ctx.sendBroadcast(new Intent("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED")
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, dev));
        // 31 s is past the 30 s timeout, so a late 0 would show up here after the connected
        // report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(Collections.singletonList("2 " + A), heard);
    }
}
