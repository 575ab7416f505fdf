/*
 * Checks the controller kind connected as type 3, which reads phone events from a Bluetooth socket
 * instead of GATT. setUp bonds the controller's address, because the client looks for its peer
 * among bonded devices. The test then waits for a connected socket through reflection and writes
 * length-prefixed protobuf events into that socket's input feeder. The packets arriving at the GVR
 * listener show how each event type is mapped. tearDown stops the controller, ending its reading
 * thread before the next test resets the singletons.
 */
package com.cyveto.mj.sdk.controller.kinds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.cyveto.mj.sdk.TestSupport;
import com.cyveto.mj.sdk.controller.ControllerManager;
import com.cyveto.mj.sdk.controller.emulator.Protos;
import com.google.protobuf.nano.MessageNano;
import com.google.vr.vrcore.controller.api.ControllerEventPacket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EmulatorTest {
    private final Kinds.Listener listener = new Kinds.Listener();
    private ControllerManager manager;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The controller's address must be among the bonded devices for the client to find a
        // device to connect to.
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(Kinds.ADDRESS)));
        manager = Kinds.connect(3, listener);
    }

    @After
    public void tearDown() {
        manager.getController().stop();
    }

    /** The socket the client has connected, once it has one other than the given one. */
    private BluetoothSocket socket(BluetoothSocket other) throws Exception {
        // Reads the client's private socket field directly; the field name must match the
        // controller class, otherwise getDeclaredField throws.
        Field f = manager.getController().getClass().getDeclaredField("bluetoothSocket");
        f.setAccessible(true);
        // Polls for up to about 5 s, 100 tries 50 ms apart; skipping the given socket lets a test
        // wait for a reconnect rather than find the old link again.
        for (int i = 0; i < 100; i++) {
            BluetoothSocket s = (BluetoothSocket) f.get(manager.getController());
            if (s != null && s != other && s.isConnected()) {
                return s;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no connected socket");
    }

    static void send(OutputStream out, Protos.PhoneEvent event) throws Exception {
        byte[] body = MessageNano.toByteArray(event);
        // Frames each message with its byte length as a 4-byte big-endian int, ByteBuffer's
        // default order, followed by the body; e.g. a 10-byte body is preceded by 0, 0, 0, 10.
        out.write(ByteBuffer.allocate(4).putInt(body.length).array());
        out.write(body);
        out.flush();
    }

    /**
     * Builds an empty event carrying only its type; the caller sets the matching payload field.
     */
    static Protos.PhoneEvent event(int type) {
        Protos.PhoneEvent e = new Protos.PhoneEvent();
        e.type = type;
        return e;
    }

    @Test
    public void phoneEventsReachTheGvrListener() throws Exception {
        OutputStream in = shadowOf(socket(null)).getInputStreamFeeder();
        // The state 3 report comes once the socket is connected, before any event has been
        // written.
        assertEquals(3, listener.state());
        Protos.PhoneEvent key = event(6);
        key.keyEvent = new Protos.PhoneEvent.KeyEvent();
        key.keyEvent.code = 82;
        key.keyEvent.action = 1;
        Protos.PhoneEvent motion = event(1);
        motion.motionEvent = new Protos.PhoneEvent.MotionEvent();
        motion.motionEvent.timestamp = 7;
        motion.motionEvent.action = 2;
        Protos.PhoneEvent.MotionEvent.Pointer pointer = new Protos.PhoneEvent.MotionEvent.Pointer();
        pointer.id = 1;
        pointer.normalizedX = 0.25f;
        pointer.normalizedY = 0.75f;
        motion.motionEvent.pointers = new Protos.PhoneEvent.MotionEvent.Pointer[]{pointer};
        Protos.PhoneEvent gyro = event(2);
        gyro.gyroscopeEvent = new Protos.PhoneEvent.GyroscopeEvent();
        gyro.gyroscopeEvent.timestamp = 8;
        gyro.gyroscopeEvent.x = 1;
        gyro.gyroscopeEvent.y = 2;
        gyro.gyroscopeEvent.z = 3;
        Protos.PhoneEvent accel = event(3);
        accel.accelerometerEvent = new Protos.PhoneEvent.AccelerometerEvent();
        accel.accelerometerEvent.x = 4;
        accel.accelerometerEvent.y = 5;
        accel.accelerometerEvent.z = 6;
        Protos.PhoneEvent orientation = event(5);
        orientation.orientationEvent = new Protos.PhoneEvent.OrientationEvent();
        orientation.orientationEvent.x = 0.5f;
        orientation.orientationEvent.y = 0.5f;
        orientation.orientationEvent.z = -0.5f;
        orientation.orientationEvent.w = 0.5f;
        for (Protos.PhoneEvent e : new Protos.PhoneEvent[]{key, motion, gyro, accel, orientation}) {
            send(in, e);
        }

        ControllerEventPacket p = listener.next();
        // The type 6 key event with code 82 and action 1 arrives as button 3 released.
        assertTrue(p.getButtonEvent(0).button == 3 && !p.getButtonEvent(0).down);
        p = listener.next();
        // The motion event keeps its action and timestamp, and the first pointer's normalized
        // coordinates become the touch position unchanged.
        assertEquals(2, p.getTouchEvent(0).action);
        assertEquals(7, p.getTouchEvent(0).timestampNanos);
        assertEquals(0.25f, p.getTouchEvent(0).x, 0);
        assertEquals(0.75f, p.getTouchEvent(0).y, 0);
        p = listener.next();
        assertEquals(8, p.getGyroEvent(0).timestampNanos);
        // Gyroscope (1, 2, 3) arrives as (-1, -3, 2), which is x negated, then y taken from z
        // negated, then z taken from y.
        assertEquals(-1f, p.getGyroEvent(0).x, 0);
        assertEquals(-3f, p.getGyroEvent(0).y, 0);
        assertEquals(2f, p.getGyroEvent(0).z, 0);
        p = listener.next();
        // The accelerometer uses the same mapping: (4, 5, 6) arrives as (-4, -6, 5).
        assertEquals(-4f, p.getAccelEvent(0).x, 0);
        assertEquals(-6f, p.getAccelEvent(0).y, 0);
        assertEquals(5f, p.getAccelEvent(0).z, 0);
        p = listener.next();
        // The orientation vector (0.5, 0.5, -0.5) maps the same way to (-0.5, 0.5, 0.5), while w
        // is kept as 0.5.
        assertEquals(-0.5f, p.getOrientationEvent(0).qx, 1e-6);
        assertEquals(0.5f, p.getOrientationEvent(0).qy, 1e-6);
        assertEquals(0.5f, p.getOrientationEvent(0).qz, 1e-6);
        assertEquals(0.5f, p.getOrientationEvent(0).qw, 1e-6);
    }

    @Test
    public void endOfStreamSearchesAgainAndReconnects() throws Exception {
        BluetoothSocket first = socket(null);
        // Closing the feeder ends the socket's input stream, which should make the client search
        // again and open a second socket.
        shadowOf(first).getInputStreamFeeder().close();
        BluetoothSocket second = socket(first);
        // State 3 is reported once for each connection, so it arrives twice in total.
        assertEquals(3, listener.state());
        assertEquals(3, listener.state());
        Protos.PhoneEvent key = event(6);
        key.keyEvent = new Protos.PhoneEvent.KeyEvent();
        key.keyEvent.code = 3;
        send(shadowOf(second).getInputStreamFeeder(), key);
        // A key event with code 3 on the new socket arrives as button 2, which shows events are
        // read from the reconnected link.
        assertTrue(listener.next().getButtonEvent(0).button == 2);
    }
}
