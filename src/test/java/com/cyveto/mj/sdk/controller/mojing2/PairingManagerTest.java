/*
 * Tests PairingManager's handling of scanning, bonding and connecting, and its removal of a
 * pairing, using Robolectric's Bluetooth shadows. Each test drives bond and HID broadcasts that
 * carry dev, then drains the main looper so receivers run before the assertions. Match states
 * reach the seen list through a main-looper Handler. The HidManagerTest.hid helper fixes which
 * devices count as HID-connected and records disconnect calls in calls.
 */
package com.cyveto.mj.sdk.controller.mojing2;

import static com.cyveto.mj.sdk.controller.hid.HidManagerTest.A;
import static com.cyveto.mj.sdk.controller.hid.HidManagerTest.hid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyveto.mj.sdk.TestSupport;
import com.cyveto.mj.sdk.controller.ControllerManager;
import com.cyveto.mj.sdk.controller.utils.ControllerUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PairingManagerTest {
    private Context ctx;
    private BluetoothAdapter adapter;
    private BluetoothDevice dev;
    private PairingManager pm;
    /**
     * Collects each msg.what the match handler receives, in order.
     */
    private final List<Integer> seen = new ArrayList<>();
    /**
     * Filled by HidManagerTest.hid with entries such as "disconnect " plus an address.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        ctx = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        dev = adapter.getRemoteDevice(A);
        shadowOf(dev).setName("mojing-motion");
        // setCreatedBond(true) makes the shadow's createBond() report success.
        shadowOf(dev).setCreatedBond(true);
        pm = PairingManager.getInstance(ctx);
        // A main-looper Handler runs only when the test idles the looper.
        pm.setMatchHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                seen.add(msg.what);
            }
        });
    }

    private void bonded(BluetoothDevice... devices) {
        // Replaces the adapter's whole bonded set, so calling it with no arguments empties the
        // set.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(devices)));
    }

    private void send(Intent intent) {
        // Every broadcast carries dev as EXTRA_DEVICE, which is what the receivers read.
        ctx.sendBroadcast(intent.putExtra(BluetoothDevice.EXTRA_DEVICE, dev));
        // The looper is drained so the receivers have run when send() returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void bond(int state) {
        send(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
    }

    @Test
    public void startScansBondsAndConnectsTheController() {
        // With no bonded devices, start() goes straight to scanning.
        bonded();
        pm.start();
        // The shadow holds a single LE scan callback, which receives dev once with an RSSI of -40.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(dev, -40, new byte[0]);
        shadowOf(Looper.getMainLooper()).idle();
        // After that one result, scanning has stopped and dev is bonded.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertEquals(BluetoothDevice.BOND_BONDED, dev.getBondState());

        // The bond broadcast is sent only after dev is in the bonded set.
        bonded(dev);
        bond(BluetoothDevice.BOND_BONDED);
        // The cast relies on the manager's controller being a BluetoothGattMJ.
        BluetoothGatt gatt = ((BluetoothGattMJ) ControllerManager.getInstance(ctx).getController()).getBluetoothGatt();
        assertEquals(A, gatt.getDevice().getAddress());
        // Clearing the saved address before the connection shows the connection itself stores A
        // again.
        ControllerUtils.saveMatchedAddress(ctx, null);
        shadowOf(gatt).notifyConnection(A);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(A, ControllerUtils.getMatchedAddress(ctx));
        // The first state seen is 2003 and the last is 2001.
        assertEquals(2003, (int) seen.get(0));
        assertEquals(2001, (int) seen.get(seen.size() - 1));

        pm.onDestroy();                                // ControllerManager's deferred disconnect
        // Idling 2000 ms lets the deferred disconnect run and close the GATT.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void anOldBondedControllerIsUnbondedFirstAndItsBondNoneRestartsPairing() {
        // dev is already bonded with no HID link, so start() removes the bond and does not scan
        // yet.
        shadowOf(dev).setBondState(BluetoothDevice.BOND_BONDED);
        bonded(dev);
        // No device is HID-connected.
        hid(Collections.emptyList(), calls);
        pm.start();
        assertEquals(BluetoothDevice.BOND_NONE, dev.getBondState());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        bonded();
        // The BOND_NONE broadcast starts a new scan, which appears within the 2000 ms idle.
        bond(BluetoothDevice.BOND_NONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        pm.onDestroy();
        // onDestroy stops the scan right away, with no looper idling needed.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void removePairingInfoDropsTheHidLinkOrTheBondThenClearsTheAddress() {
        List<Integer> states = new ArrayList<>();
        // Each bond state the manager reports is added to states.
        pm.setListener(states::add);
        // Even with no saved address, the listener gets BOND_NONE once.
        pm.removePairingInfo();
        assertEquals(Collections.singletonList(BluetoothDevice.BOND_NONE), states);

        // HID-connected: the link is dropped; its DISCONNECTED removes the bond
        ControllerUtils.saveMatchedAddress(ctx, A);
        // dev is bonded and HID-connected.
        shadowOf(dev).setBondState(BluetoothDevice.BOND_BONDED);
        hid(Collections.singletonList(dev), calls);
        // removePairingInfo only disconnects the HID link; the bond stays until the link reports
        // that it is down.
        pm.removePairingInfo();
        assertEquals(Collections.singletonList("disconnect " + A), calls);
        assertEquals(BluetoothDevice.BOND_BONDED, dev.getBondState());
        send(new Intent("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED")
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        // The DISCONNECTED broadcast on the input profile removes the bond.
        assertEquals(BluetoothDevice.BOND_NONE, dev.getBondState());
        // Only the BOND_NONE broadcast that follows clears the saved address and notifies the
        // listener a second time.
        bond(BluetoothDevice.BOND_NONE);
        assertNull(ControllerUtils.getMatchedAddress(ctx));
        assertEquals(Arrays.asList(BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_NONE), states);

        // no HID link: the bond is removed at once
        ControllerUtils.saveMatchedAddress(ctx, A);
        // setCreatedBond and setBondState put dev back in a bonded state for the second case.
        shadowOf(dev).setCreatedBond(true);
        shadowOf(dev).setBondState(BluetoothDevice.BOND_BONDED);
        hid(Collections.emptyList(), calls);
        pm.removePairingInfo();
        assertEquals(BluetoothDevice.BOND_NONE, dev.getBondState());
        // calls still holds only the earlier disconnect, so this case removed the bond without
        // touching HID.
        assertEquals(1, calls.size());
    }
}
