/*
 * Drives GvrControllerService end to end under Robolectric's Bluetooth shadows: a bonded, saved
 * controller is connected by the service, and notifications pushed into the shadow GATT come back
 * out as GVR controller states and event packets. A dynamic-proxy listener funnels both callbacks
 * into one queue, so each test reads states and packets in the order they were delivered. The
 * tests cover decoding through the service, the delayed disconnect after unbind or unregister, and
 * the fallback for an unknown saved controller type.
 */
package com.cyveto.mj.sdk.controller.daydream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cyveto.mj.sdk.TestSupport;
import com.cyveto.mj.sdk.controller.ControllerInfo;
import com.cyveto.mj.sdk.controller.ControllerManager;
import com.cyveto.mj.sdk.controller.utils.ControllerUtils;
import com.cyveto.mj.sdk.gvr.vrcore.service.GvrControllerService;
import com.google.vr.vrcore.controller.api.ControllerEventPacket;
import com.google.vr.vrcore.controller.api.IControllerListener;
import com.google.vr.vrcore.controller.api.IControllerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A GVR client binds GvrControllerService and gets a Daydream controller's states and events. */
@RunWith(RobolectricTestRunner.class)
public class DaydreamServiceTest {
    private static final String ADDR = "AA:BB:CC:DD:EE:01";
    private static final UUID DATA = UUID.fromString("00000001-1000-1000-8000-00805f9b34fb");

    /**
     * Holds state integers and ControllerEventPacket objects together in delivery order; tests
     * cast by what they expect next.
     */
    private final LinkedBlockingQueue<Object> got = new LinkedBlockingQueue<>();
    private final Intent intent = new Intent("com.google.vr.vrcore.controller.BIND");
    private GvrControllerService service;
    private IControllerService api;
    private IControllerListener listener;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic data;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The controller must be enabled and bonded in the shadow adapter before the service looks
        // for it.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(ADDR)));
        // The proxy records onControllerStateChanged's second argument, the state, and
        // onControllerEventPacket's first, the packet, and returns null for the void callbacks.
        listener = (IControllerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IControllerListener.class}, (p, m, a) -> {
                    if (m.getName().equals("onControllerStateChanged")) got.add(a[1]);
                    if (m.getName().equals("onControllerEventPacket")) got.add(a[0]);
                    return null;
                });
    }

    /** Saves a matched controller of the given type, binds the service, registers and connects. */
    private void bindAndConnect(int controllerType) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Saved before the service is created, since they pick the device and the controller type
        // it connects.
        ControllerUtils.saveMatchedAddress(ctx, ADDR);
        ControllerInfo info = new ControllerInfo();
        info.setAddress(ADDR);
        info.setControllerType(controllerType);
        ControllerUtils.saveControllerInfo(ctx, info);

        service = Robolectric.buildService(GvrControllerService.class, intent).create().get();
        api = IControllerService.Stub.asInterface(service.onBind(intent));
        assertTrue(api.registerListener(0, "key", listener));
        // The state change from registering is posted to the main looper, so it must be idled
        // before the first state, 1, can be polled.
        ShadowLooper.idleMainLooper();
        assertEquals(1, got.poll());

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR);
        // The GATT in the device shadow exists only once the service has tried to connect, which
        // registering starts.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService fe55 = new BluetoothGattService(
                UUID.fromString("0000fe55-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The data characteristic and its 0x2902 descriptor are placed in a discoverable service
        // so the connect path can find them and write the descriptor.
        data = new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        data.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        fe55.addCharacteristic(data);
        shadow().addDiscoverableService(fe55);
        // After the connection is reported and the looper idled, state 3 is expected.
        shadow().notifyConnection(ADDR);
        ShadowLooper.idleMainLooper();
        assertEquals(3, got.poll());
    }

    private ShadowBluetoothGatt shadow() {
        return shadowOf(gatt);
    }

    private void notify(BluetoothGattCharacteristic c, byte[] value) {
        c.setValue(value);
        // Calls the GATT callback directly, standing in for the stack delivering a notification.
        shadow().getGattCallback().onCharacteristicChanged(gatt, c);
    }

    private ControllerEventPacket nextPacket() throws InterruptedException {
        // Waits up to two seconds and returns null if nothing arrived, so a missing packet fails
        // an assert instead of blocking.
        return (ControllerEventPacket) got.poll(2, TimeUnit.SECONDS);
    }

    private static byte[] packet(int time, int buttons) {
        // Same bit layout as DaydreamControllerTest's packet, with the time and the five button
        // bits as parameters.
        return new DaydreamControllerTest.Bits().put(time, 9).put(0, 5)
                .put(1024, 13).put(0, 13).put(0, 13)          // rotation vector: pi/2 about x
                .put(2048, 13).put(-2048, 13).put(0, 13)      // accel
                .put(180, 13).put(-1, 13).put(0, 13)          // gyro
                .put(255, 8).put(51, 8)                       // touch
                .put(buttons, 5).bytes;
    }

    @Test
    public void boundClientGetsStatesAndEventsAndUnbindDisconnectsAfterTheDelay() throws Exception {
        bindAndConnect(ControllerManager.CONTROLLER_TYPE_DAYDREAM);
        assertTrue(ControllerManager.getLivedInstance().getController() instanceof BluetoothGattDaydream);
        // The service's onCreate must run exactly once for one create and bind.
        assertEquals(1, ShadowLog.getLogsForTag("GvrController").stream()
                .filter(l -> l.msg.equals("BaseControllerService onCreate")).count());
        assertEquals(1, shadow().getLatestWrittenBytes()[0]);   // notifications enabled on 0x2902

        notify(data, packet(100, 0x08));                         // click pressed
        ControllerEventPacket p = nextPacket();
        double half = Math.PI * 1024 / 4095;
        assertEquals(Math.sin(half), p.getOrientationEvent(0).qx, 1e-5);
        assertEquals(Math.cos(half), p.getOrientationEvent(0).qw, 1e-5);
        assertEquals(100_000_000L, p.getOrientationEvent(0).timestampNanos);
        assertEquals(78.4f * 2048 / 4095, p.getAccelEvent(0).x, 1e-4);
        assertEquals(-78.4f * 2048 / 4095, p.getAccelEvent(0).y, 1e-4);
        // Raw gyro 180 gives 6433.98… × 180 / 4095 / 180, which reduces to the value asserted
        // here.
        assertEquals(6433.981754551896 / 4095, p.getGyroEvent(0).x, 1e-4);
        assertEquals(-6433.981754551896 / 4095 / 180, p.getGyroEvent(0).y, 1e-5);
        assertEquals(1, p.getTouchEventCount());
        // Touch action is 1 on the first packet and 2 on the next, while the touch values stay the
        // same.
        assertEquals(1, p.getTouchEvent(0).action);
        assertEquals(1f, p.getTouchEvent(0).x, 1e-6);
        assertEquals(0.2f, p.getTouchEvent(0).y, 1e-6);
        assertEquals(1, p.getButtonEventCount());
        // Button bits 0x08 are expected as GVR button 1.
        assertEquals(1, p.getButtonEvent(0).button);
        assertTrue(p.getButtonEvent(0).down);

        notify(data, packet(110, 0));                            // click released
        p = nextPacket();
        assertEquals(1, p.getButtonEventCount());
        assertEquals(1, p.getButtonEvent(0).button);
        assertFalse(p.getButtonEvent(0).down);
        assertEquals(2, p.getTouchEvent(0).action);

        service.onUnbind(intent);
        ShadowLooper.idleMainLooper();
        // Unbinding does not close the GATT at once; only after 500 ms of looper time is it closed
        // and state 0 delivered.
        assertFalse(shadow().isClosed());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shadow().isClosed());
        assertEquals(0, got.poll());
    }

    @Test
    public void unregisterStopsDeliveryAtOnceAndQueuesTheDisconnect() throws Exception {
        bindAndConnect(ControllerManager.CONTROLLER_TYPE_DAYDREAM);
        assertTrue(api.unregisterListener("key"));
        notify(data, packet(100, 0x08));
        // Unlike unbind, delivery stops immediately: nothing arrives within 300 ms, while the
        // close still waits for the looper delay.
        assertNull(got.poll(300, TimeUnit.MILLISECONDS));
        assertFalse(shadow().isClosed());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shadow().isClosed());
        // No state follows the close here, because the listener is already gone.
        assertNull(got.poll());
    }

    @Test
    public void unknownSavedTypeFallsBackToDaydreamAndOtherCharacteristicsAreDropped() throws Exception {
        bindAndConnect(99);
        // Type 99 matches no known controller, so Daydream is expected.
        assertEquals(ControllerManager.CONTROLLER_TYPE_DAYDREAM, ControllerManager.getLivedInstance().getControllerType());
        // This notification comes from another characteristic and must be dropped, so its press
        // never reaches the client.
        notify(new BluetoothGattCharacteristic(UUID.fromString("00000002-1000-1000-8000-00805f9b34fb"), 0, 0),
                packet(100, 0x08));
        notify(data, packet(120, 0));
        ControllerEventPacket p = nextPacket();
        assertEquals(120_000_000L, p.getOrientationEvent(0).timestampNanos);
        // Because the dropped press was never seen, the release produces no button event, and the
        // first packet received is the one stamped 120 ms.
        assertEquals(0, p.getButtonEventCount());
    }
}
