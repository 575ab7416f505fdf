/*
 * Tests MjSdkControllerService end to end over the MjRig Bluetooth setup. Each test binds the
 * service, registers a listener that records states as Integers and events as 19-float arrays in
 * got, and has the rig answer all seven information reads. Notifications then drive events,
 * home-button recentering through the controller's reset command and reply, touch actions seen by
 * a GVR listener bound beside it, read retries and listener removal. event() and
 * recenteredInNextEvent() expect exactly one recorded event, so got must be cleared of earlier
 * traffic first.
 */
package com.cyveto.mj.sdk.gvr.vrcore.service;

import static com.cyveto.mj.sdk.gvr.vrcore.service.MjRig.DATA;
import static com.cyveto.mj.sdk.gvr.vrcore.service.MjRig.packet;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.cyveto.mj.sdk.controller.ControllerManager;
import com.cyveto.mojing.input.controller.IMjControllerListener;
import com.cyveto.mojing.input.controller.IMjControllerService;
import com.cyveto.mojing.input.controller.MjControllerEvent;
import com.google.vr.vrcore.controller.api.ControllerEventPacket;
import com.google.vr.vrcore.controller.api.ControllerOrientationEvent;
import com.google.vr.vrcore.controller.api.IControllerListener;
import com.google.vr.vrcore.controller.api.IControllerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class MjSdkControllerServiceTest {
    /**
     * The w of a 60-degree rotation: cos 30° = sqrt(0.75) ≈ 0.866.
     */
    private static final float W60 = (float) Math.sqrt(0.75);
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> got = new ArrayList<>();
    /**
     * When true, the listener throws after recording an event, so the test can check that the
     * service drops it.
     */
    private boolean throwing;
    private MjRig rig;
    private IMjControllerService service;

    private final IMjControllerListener listener = new IMjControllerListener.Stub() {
        @Override
        public void onControllerStateChanged(int controllerId, int state) {
            got.add(state);
        }

        @Override
        public void onControllerEventPacket(MjControllerEvent e) {
            // Index map of the array: 0 timestamp, 1-4 orientation, 5-7 accel, 8-10 gyro, 11 key
            // state, 12 touched, 13-14 touchpad, 15-18 recentered orientation.
            got.add(new float[]{e.getTimestamp(), e.getOrientationX(), e.getOrientationY(), e.getOrientationZ(),
                    e.getOrientationW(), e.getAccelX(), e.getAccelY(), e.getAccelZ(), e.getGyroX(), e.getGyroY(),
                    e.getGyroZ(), e.getKeyState(), e.getTouched(), e.getTouchpadX(), e.getTouchpadY(),
                    e.getRecenteredOrienX(), e.getRecenteredOrienY(), e.getRecenteredOrienZ(), e.getRecenteredOrienW()});
            if (throwing) {
                throw new IllegalStateException("client died");
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        rig = new MjRig();
        service = IMjControllerService.Stub.asInterface(Robolectric.buildService(MjSdkControllerService.class)
                .create().get().onBind(new Intent("com.cyveto.mj.sdk.controller.BIND")));
        assertTrue(service.registerListener("com.example.vr", listener));
        rig.connect(7);
    }

    /** The single event the listener got since the last call. */
    private float[] event() {
        assertEquals(1, got.size());
        return (float[]) got.remove(0);
    }

    /** Home held for more than 800 ms, pose yawed 60 degrees: the app asks the controller to reset. */
    private void holdHome(int ms) throws InterruptedException {
        rig.notify(DATA, packet(ms, 0, 8192, 2, 0, 0));
        // Real time, not looper time, passes between the two home packets, which takes the hold
        // past 800 ms.
        Thread.sleep(900);
        rig.notify(DATA, packet(ms + 1, 0, 8192, 2, 0, 0));
        MjRig.idle(50);
        assertArrayEquals(new byte[]{7}, shadowOf(rig.gatt).getLatestWrittenBytes());
        // The same array as CMD's value, so the reset byte 7 was written through the CMD
        // characteristic.
        assertSame(rig.chars.get(MjRig.CMD).getValue(), shadowOf(rig.gatt).getLatestWrittenBytes());
        // Drops the events of the two home packets, so the next event() sees only what follows.
        got.clear();
    }

    private float[] recenteredInNextEvent(int ms) {
        // x=8192 gives a pose tilted 60 degrees about x; only the recentered quaternion, indices
        // 15-18, is returned.
        rig.notify(DATA, packet(ms, 8192, 0, 0, 0, 0));
        float[] e = event();
        return new float[]{e[15], e[16], e[17], e[18]};
    }

    @Test
    public void boundServiceConnectsTheControllerAndDeliversStatesEventsAndBattery() {
        assertEquals(GvrControllerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Only the two state changes from the connection made in setUp have been delivered so far.
        assertEquals(List.of(2003, 2001), got);
        got.clear();
        Intent battery = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.cyveto.mj.action.CONTROLLER_BATTERY_LEVEL_CHANGED".equals(i.getAction()))
                .findFirst().get();
        assertEquals(80, battery.getIntExtra("level", -1));

        rig.notify(DATA, packet(7, 8192, 0, 0x81, 51, 102));
        // The same packet as in the MatrixOne test: 0.5 and W60 come from x=8192, accel and gyro
        // from the fixed packet bytes, touch from 51/255 and 102/255, and the recentered pose is
        // identity.
        assertArrayEquals(new float[]{7e6f, 0.5f, 0, 0, W60, 2, -1, 10, 0.5f, -0.25f, 0, 1, 1, 0.2f, 0.4f, 0, 0, 0, 1},
                event(), 1e-4f);

        // Under a Disable rule the motion data is disturbed.
        ControllerManager.getLivedInstance().setAppRule("Disable");
        rig.notify(DATA, packet(8, 8192, 0, 0, 0, 0));
        float[] e = event();
        // Undisturbed, this packet would give e[1] = 0.5 and e[5] = 2; the assertion only bounds
        // them by 0.2 and 0.8.
        assertTrue(Math.abs(e[1]) <= 0.2f && Math.abs(e[5]) <= 0.8f);
    }

    /** A GVR app bound beside the MJ-SDK one, its listener calls going to the handler. */
    private static void bindGvr(InvocationHandler handler) throws Exception {
        IControllerListener gvr = (IControllerListener) Proxy.newProxyInstance(
                MjSdkControllerServiceTest.class.getClassLoader(), new Class<?>[]{IControllerListener.class}, handler);
        IControllerService.Stub.asInterface(Robolectric.buildService(GvrControllerService.class).create().get()
                .onBind(new Intent("com.google.vr.vrcore.controller.BIND"))).registerListener(1, "gvr", gvr);
        MjRig.idle(0);
    }

    @Test
    public void aHeldTouchIsOneDownThenMovesThenUp() throws Exception {
        List<Integer> actions = new ArrayList<>();
        bindGvr((p, m, a) -> {
            if (m.getName().equals("onControllerEventPacket")) {
                ControllerEventPacket e = (ControllerEventPacket) a[0];
                for (int i = 0; i < e.getTouchEventCount(); i++) actions.add(e.getTouchEvent(i).action);
            }
            return null;
        });
        // Three packets touching (51, 102), then one without touch: action 1 for the first, 2 for
        // each held one, 3 on release.
        for (int ms = 1; ms <= 3; ms++) rig.notify(DATA, packet(ms, 0, 0, 0, 51, 102));
        rig.notify(DATA, packet(4, 0, 0, 0, 0, 0));
        assertEquals(List.of(1, 2, 2, 3), actions);
    }

    @Test
    public void aFailedOrEmptyDeviceNameReadIsAskedAgainAndTheReadsGoOn() {
        Supplier<Long> nameReads = () -> ShadowLog.getLogsForTag("GvrController").stream()
                .filter(l -> l.msg.startsWith("BluetoothGattMJ readGenericAccess readCharacteristic")).count();
        long asked = nameReads.get();
        // A failed name read, injected straight into the callback, must make the app ask for 2a00
        // once more, which shows as one more log line.
        shadowOf(rig.gatt).getGattCallback().onCharacteristicRead(rig.gatt, rig.chars.get("2a00"), BluetoothGatt.GATT_FAILURE);
        assertEquals(asked + 1, (long) nameReads.get());
        // An empty answer; read("2a27") next fails unless the app has already moved on to ask for
        // 2a27.
        rig.read("2a00");
        rig.read("2a27", (byte) 'h');
    }

    @Test
    public void holdingHomeRecentersThroughTheControllerAndTheLocalBroadcastRecentersAtOnce() throws Exception {
        List<ControllerOrientationEvent> recentered = new ArrayList<>();
        bindGvr((p, m, a) -> {
            if (m.getName().equals("onControllerRecentered")) {
                recentered.add((ControllerOrientationEvent) a[0]);
            }
            return null;
        });
        got.clear();

        holdHome(1);
        // Reply (7, 0) accepts the reset, so the GVR listener gets one recenter, with qy 0.5 from
        // the 60-degree yaw.
        rig.notify(MjRig.REPLY, (byte) 7, (byte) 0);
        assertEquals(1, recentered.size());
        assertEquals(0.5f, recentered.get(0).qy, 1e-4f);

        assertArrayEquals(new float[]{0, 0.5f, 0, W60}, recenteredInNextEvent(3), 1e-4f);

        // The local broadcast recenters with no reset command and no reply.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.cyveto.mj.sdk.controller.action.MANUALLY_RECENTER"));
        MjRig.idle(0);
        assertArrayEquals(new float[]{0.5f, 0, 0, W60}, recenteredInNextEvent(4), 1e-4f);
    }

    @Test
    public void aRefusedResetDoesNotRecenterButNoReplyWithin150msDoes() throws Exception {
        holdHome(1);
        // Reply (7, 1) refuses the reset: even 200 ms later the recentered pose is still identity,
        // compared exactly.
        rig.notify(MjRig.REPLY, (byte) 7, (byte) 1);
        MjRig.idle(200);
        assertArrayEquals(new float[]{0, 0, 0, 1}, recenteredInNextEvent(3), 0);

        holdHome(4);
        // No reply this time; after 150 ms the recenter happens anyway.
        MjRig.idle(150);
        assertArrayEquals(new float[]{0, 0.5f, 0, W60}, recenteredInNextEvent(6), 1e-4f);
    }

    @Test
    public void unregisterStopsEventsAndDisconnectsLaterAndAThrowingListenerIsDropped() throws Exception {
        got.clear();
        throwing = true;
        // The first packet reaches the listener, which throws; the service then drops it, so the
        // second packet is not delivered.
        rig.notify(DATA, packet(1, 0, 0, 0, 0, 0));
        rig.notify(DATA, packet(2, 0, 0, 0, 0, 0));
        assertEquals(1, got.size());

        throwing = false;
        assertTrue(service.registerListener("com.example.vr", listener));
        got.clear();
        service.unregisterListener();
        rig.notify(DATA, packet(3, 0, 0, 0, 0, 0));
        assertTrue(got.isEmpty());
        assertFalse(shadowOf(rig.gatt).isClosed());
        // The disconnect waits: the GATT is still open right after unregistering and is closed
        // once 600 ms of looper time have passed.
        MjRig.idle(600);
        assertTrue(shadowOf(rig.gatt).isClosed());
    }
}
