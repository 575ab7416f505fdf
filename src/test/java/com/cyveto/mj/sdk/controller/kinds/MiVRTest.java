/*
 * Checks the controller kind connected as type 2, which decodes 20-byte GATT notifications into
 * GVR orientation, touch, button and accel events. setUp resets the saved yaw before each test,
 * because the first yaw is taken as zero. It then opens a GATT whose service f000 has only the
 * data characteristic f001. packet builds notifications in the layout given in its comment, and
 * assertOrientation compares the decoded quaternion within 1e-4.
 */
package com.cyveto.mj.sdk.controller.kinds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.cyveto.mj.sdk.TestSupport;
import com.cyveto.mj.sdk.controller.mivr.MiVRController;
import com.google.vr.vrcore.controller.api.ControllerButtonEvent;
import com.google.vr.vrcore.controller.api.ControllerEventPacket;
import com.google.vr.vrcore.controller.api.ControllerOrientationEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiVRTest {
    private final Kinds.Listener listener = new Kinds.Listener();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic data;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        MiVRController.resetYawOrientation();
        Kinds.connect(2, listener);
        gatt = Kinds.gatt(Kinds.service("f000", "f001"));
        data = gatt.getService(Kinds.uuid("f000")).getCharacteristic(Kinds.uuid("f001"));
    }

    /** Angles in 1/10000 degree (24-bit, big-endian), counter little-endian, buttons, touch. */
    static byte[] packet(int yaw, int roll, int pitch, int counter, int buttons, int touchX, int touchY) {
        byte[] b = new byte[20];
        int[] angles = {yaw, roll, pitch};
        for (int i = 0; i < 3; i++) {
            // Each angle fills 3 bytes from offset 2, most significant first; e.g. 900000, which
            // is 90°, gives bytes 0x0D, 0xBB, 0xA0 at offsets 8 to 10 for pitch.
            b[2 + 3 * i] = (byte) (angles[i] >> 16);
            b[3 + 3 * i] = (byte) (angles[i] >> 8);
            b[4 + 3 * i] = (byte) angles[i];
        }
        // The counter is stored low byte first at offsets 12 and 13; e.g. 180 gives 0xB4 then 0.
        b[12] = (byte) counter;
        b[13] = (byte) (counter >> 8);
        b[15] = (byte) buttons;
        // The touch coordinates are 16-bit big-endian values; 512 gives bytes 2, 0 and is expected
        // to read as 0.5, while 256 reads as 0.25.
        b[16] = (byte) (touchX >> 8);
        b[17] = (byte) touchX;
        b[18] = (byte) (touchY >> 8);
        b[19] = (byte) touchY;
        return b;
    }

    static void assertOrientation(ControllerEventPacket p, float x, float y, float z, float w) {
        ControllerOrientationEvent o = p.getOrientationEvent(0);
        assertEquals(x, o.qx, 1e-4);
        assertEquals(y, o.qy, 1e-4);
        assertEquals(z, o.qz, 1e-4);
        assertEquals(w, o.qw, 1e-4);
    }

    @Test
    public void notificationsReachTheGvrListenerAsEvents() throws Exception {
        assertEquals(1, listener.state());
        assertEquals(3, listener.state());

        // pitch 90°: a quarter turn about z in the controller frame (z and w sent negated)
        Kinds.notify(gatt, data, packet(0, 0, 900000, 90, 0x01, 512, 256));
        ControllerEventPacket p = listener.next();
        assertOrientation(p, 0, 0, 0.70711f, -0.70711f);
        assertEquals(1, p.getTouchEvent(0).action);
        assertEquals(0.5f, p.getTouchEvent(0).x, 0);
        assertEquals(0.25f, p.getTouchEvent(0).y, 0);
        ControllerButtonEvent click = p.getButtonEvent(0);
        assertTrue(click.button == 1 && click.down);
        // The button event has the same timestamp as the orientation event of the packet it came
        // in.
        assertEquals(p.getOrientationEvent(0).timestampNanos, click.timestampNanos);
        // Pitch 90° with the controller at rest should put gravity, about 9.8, on the y axis.
        assertEquals(9.8f, p.getAccelEvent(0).y, 1f);

        Kinds.notify(gatt, data, packet(0, 0, 900000, 180, 0x18, 0, 0));
        p = listener.next();
        // 90 counts of the sequence counter are one second
        assertEquals(1_000_000_000L, p.getOrientationEvent(0).timestampNanos - click.timestampNanos, 1_000_000L);
        assertEquals(3, p.getTouchEvent(0).action);
        // A zero touch ends the touch with action 3, and button byte 0x18 together with the
        // release of 0x01 gives three button events.
        assertEquals(3, p.getButtonEventCount());
    }

    @Test
    public void aHeldTouchIsOneDownThenMoves() throws Exception {
        for (int counter = 1; counter <= 3; counter++) {
            Kinds.notify(gatt, data, packet(0, 0, 0, counter, 0, 512, 256));
            // Counter 1 starts the touch with action 1, and counters 2 and 3 give action 2 while
            // the touch is held.
            assertEquals(counter == 1 ? 1 : 2, listener.next().getTouchEvent(0).action);
        }
    }

    @Test
    public void firstYawIsZeroAndShortPacketsRepeatTheLastOrientation() throws Exception {
        Kinds.notify(gatt, data, packet(300000, 0, 0, 1, 0, 0, 0));
        // The first yaw, 30°, becomes the zero point, so the orientation is the identity with w
        // sent negated.
        assertOrientation(listener.next(), 0, 0, 0, -1);
        // yaw -60° after a start at 30°: a quarter turn back about y
        Kinds.notify(gatt, data, packet(-600000, 0, 0, 2, 0, 0, 0));
        assertOrientation(listener.next(), 0, -0.70711f, 0, -0.70711f);
        // A 19-byte notification is too short to decode, so the last orientation is sent again
        // with timestamp 0.
        Kinds.notify(gatt, data, new byte[19]);
        ControllerEventPacket p = listener.next();
        assertOrientation(p, 0, -0.70711f, 0, -0.70711f);
        assertEquals(0, p.getOrientationEvent(0).timestampNanos);
    }
}
