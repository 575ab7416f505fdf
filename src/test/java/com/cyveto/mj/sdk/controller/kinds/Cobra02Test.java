/*
 * Checks the controller kind connected as type 5 over GATT. The service offers a data
 * characteristic f001 and a command characteristic f002. Kinds.connect registers the recording
 * listener in setUp, and Kinds.gatt completes the connection and discovery. The tests then use
 * pass to move the fake clock and check which bytes were written last. They also feed
 * notifications and read back the events, or the state changes, that reached the listener.
 */
package com.cyveto.mj.sdk.controller.kinds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.cyveto.mj.sdk.TestSupport;
import com.google.vr.vrcore.controller.api.ControllerEventPacket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Cobra02Test {
    private final Kinds.Listener listener = new Kinds.Listener();

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        Kinds.connect(5, listener);
    }

    /** Advances the clock and gives the event thread time to run what fell due. */
    static void pass(long ms) throws InterruptedException {
        // The fake clock runs first so delayed work falls due, the real sleep gives the
        // controller's own thread time to handle it, and a final idle runs anything that thread
        // posted back to the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsNinetyHertzThenDecodesNotificationsNatively() throws Exception {
        BluetoothGatt gatt = Kinds.gatt(Kinds.service("f000", "f001", "f002"));
        // Right after discovery the last write is {1, 0}, the value of
        // BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE.
        assertArrayEquals(new byte[]{1, 0}, shadowOf(gatt).getLatestWrittenBytes());
        pass(700);
        // At 700 ms nothing further has been written, and by 800 ms a 20-byte command has replaced
        // it, so the command is sent after a delay between the two.
        assertArrayEquals(new byte[]{1, 0}, shadowOf(gatt).getLatestWrittenBytes());
        pass(100);
        byte[] rate = new byte[20];
        rate[1] = 0x20;
        assertArrayEquals(rate, shadowOf(gatt).getLatestWrittenBytes());

        byte[] b = {0, 0, 0, 0x20, 0, 0, 0, 0, (byte) 0xe8, 3, 0x18, (byte) 0xfc, 0, 0, 4, -4, 0, 0x11, 51, (byte) 255};
        Kinds.notify(gatt, gatt.getService(Kinds.uuid("f000")).getCharacteristic(Kinds.uuid("f001")), b);
        ControllerEventPacket p = listener.next();
        assertEquals(0.5f, p.getOrientationEvent(0).qx, 1e-6);
        assertEquals(0.8660254f, p.getOrientationEvent(0).qw, 1e-4);
        assertEquals(1f, p.getGyroEvent(0).x, 1e-6);
        assertEquals(-1f, p.getGyroEvent(0).y, 1e-6);
        assertEquals(2f, p.getAccelEvent(0).x, 0);
        assertEquals(-2f, p.getAccelEvent(0).y, 0);
        assertEquals(0.2f, p.getTouchEvent(0).x, 1e-6);
        assertEquals(1f, p.getTouchEvent(0).y, 0);
        // One notification yields two button events, with button 1 first and button 5 second and
        // held down.
        assertEquals(2, p.getButtonEventCount());
        assertTrue(p.getButtonEvent(0).button == 1 && p.getButtonEvent(1).button == 5 && p.getButtonEvent(1).down);
    }

    @Test
    public void aHeldTouchIsOneDownThenMoves() throws Exception {
        BluetoothGatt gatt = Kinds.gatt(Kinds.service("f000", "f001", "f002"));
        byte[] b = {0, 0, 0, 0x20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 51, 102};
        for (int i = 0; i < 3; i++) {
            Kinds.notify(gatt, gatt.getService(Kinds.uuid("f000")).getCharacteristic(Kinds.uuid("f001")), b);
            // The same held-touch packet gives action 1 the first time and action 2 on each
            // repeat.
            assertEquals(i == 0 ? 1 : 2, listener.next().getTouchEvent(0).action);
        }
    }

    @Test
    public void aMissingCommandCharacteristicReportsDisconnected() throws Exception {
        BluetoothGatt gatt = Kinds.gatt(Kinds.service("f000", "f001"));
        pass(800);
        // Without f002 no command is written, and the state goes 1, 3 and then 0.
        assertArrayEquals(new byte[]{1, 0}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(1, listener.state());
        assertEquals(3, listener.state());
        assertEquals(0, listener.state());
    }
}
