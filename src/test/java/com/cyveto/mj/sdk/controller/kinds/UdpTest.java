/*
 * Tests UdpManager by building MojingController frames, serialising each one to 198 bytes and
 * sending it to port 16169 on loopback. The manager reports states through one Handler, which
 * passes on msg.what, and packets through another, which passes on msg.obj. The test collects both
 * in blocking queues that Kinds.await drains. The first test walks through connect, packet, touch
 * hold, disconnect and stop. The second checks that stopping before the socket opens still frees
 * the port.
 */
package com.cyveto.mj.sdk.controller.kinds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyveto.mj.sdk.controller.mojing.MojingController;
import com.cyveto.mj.sdk.controller.mojing.UdpManager;
import com.google.vr.vrcore.controller.api.ControllerEventPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class UdpTest {
    /**
     * Both queues are filled on the main looper, so ShadowLooper must be idled before a message
     * can appear in them.
     */
    private final LinkedBlockingQueue<Integer> states = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();

    /**
     * The what flag decides whether the queue receives the message's integer what or its obj
     * payload.
     */
    private Handler handler(final LinkedBlockingQueue queue, final boolean what) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The raw queue type lets one helper feed either the Integer queue or the Object
                // queue.
                queue.add(what ? msg.what : msg.obj);
            }
        };
    }

    /**
     * Every frame carries the same controller A data; active adds connectA() and onTouchA(0),
     * while an inactive frame leaves A disconnected and untouched.
     */
    static void send(boolean active) throws Exception {
        MojingController frame = new MojingController();
        MojingController.Controller a = new MojingController.Controller();
        // The touch x of 51 is checked later as 0.2 in the packet.
        a.setTouchX((byte) 51);
        a.setKeyStatus(new byte[]{0x14, 0, 0, 0});
        a.setLastSensorData(new float[]{0.5f, -0.5f, 0.5f, 0.5f, 2048, 0, 0, 32768, 0, 0});
        // A time of 1500 comes back as a timestampNanos of 1_500_000_000, and the touch and button
        // timestamps match it.
        a.setTime(1500);
        frame.setJoystickA(a);
        frame.setJoystickB(new MojingController.Controller());
        if (active) {
            frame.connectA();
            frame.onTouchA(0);
        }
        byte[] bytes = frame.toBytes();
        // The frame size is fixed, so a change to toBytes() that alters the length fails here
        // before anything is sent.
        assertEquals(198, bytes.length);
        // The try-with-resources closes the sending socket after each datagram, so no sender holds
        // a port between sends.
        try (DatagramSocket out = new DatagramSocket()) {
            out.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("127.0.0.1"), 16169));
        }
    }

    @Test
    public void framesOnPort16169BecomeStatesAndEvents() throws Exception {
        UdpManager udp = new UdpManager();
        udp.setHandler(handler(states, true), handler(events, false));
        udp.start();
        // The first state appears as soon as start() runs, before any datagram is received.
        assertEquals(2003, (int) Kinds.await(states));
        // the socket is bound once an inactive frame is answered
        do {
            // Datagrams sent before the manager binds its socket are lost, so inactive frames are
            // repeated until one produces a state; poll() also removes that state from the queue.
            send(false);
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        } while (states.poll() == null);

        // The first active frame only changes the state to 2001 and produces no packet; packets
        // begin with the next active frame.
        send(true);
        assertEquals(2001, (int) Kinds.await(states));
        assertTrue(events.isEmpty());
        send(true);
        // Kinds.await returns an Object, so the cast relies on the events handler carrying a
        // packet in msg.obj.
        ControllerEventPacket p = (ControllerEventPacket) Kinds.await(events);
        assertEquals(1_500_000_000L, p.getOrientationEvent(0).timestampNanos);
        assertEquals(-0.5f, p.getOrientationEvent(0).qx, 0);
        assertEquals(0.5f, p.getOrientationEvent(0).qy, 0);
        assertEquals(9.8f, p.getAccelEvent(0).x, 0.01f);
        assertEquals(Math.toRadians(5000), p.getGyroEvent(0).x, 1e-3);
        assertEquals(0.2f, p.getTouchEvent(0).x, 1e-6);
        assertEquals(1, p.getTouchEvent(0).action);
        // The key status set in send() yields exactly two button events, buttons 2 and 5.
        assertEquals(2, p.getButtonEventCount());
        assertTrue(p.getButtonEvent(0).button == 2 && p.getButtonEvent(1).button == 5);
        assertEquals(1_500_000_000L, p.getButtonEvent(0).timestampNanos);
        assertEquals(1_500_000_000L, p.getTouchEvent(0).timestampNanos);
        // the touch is held: the next frames are moves
        for (int i = 0; i < 2; i++) {
            send(true);
            assertEquals(2, ((ControllerEventPacket) Kinds.await(events)).getTouchEvent(0).action);
        }

        // an inactive frame disconnects: the next active one only reconnects
        send(false);
        // An inactive frame is reported as state 2000, and the active frame after it gives state
        // 2001 again instead of a packet.
        assertEquals(2000, (int) Kinds.await(states));
        send(true);
        assertEquals(2001, (int) Kinds.await(states));

        // stop() runs on its own thread so that, if it blocks, the 5000 ms join ends and the
        // assertion fails instead of the test hanging.
        Thread stop = new Thread(udp::stop);
        stop.start();
        stop.join(5000);
        assertFalse("stop() hangs", stop.isAlive());
        assertEquals(2000, (int) Kinds.await(states));
        // Binding 16169 here throws if the manager still holds the port, and the socket is closed
        // at once so later tests can bind it.
        new DatagramSocket(16169).close();
    }

    @Test
    public void aStopBeforeTheSocketIsOpenLeavesThePortFree() throws Exception {
        // The latch keeps the worker thread inside the handler until the test has called stop().
        CountDownLatch stopped = new CountDownLatch(1);
        UdpManager udp = new UdpManager();
        // Overriding sendMessageAtTime makes the caller's thread, which is the worker, block
        // inside the send itself; returning true accepts every message without queueing it. The
        // events handler is null because no frames are sent in this test.
        udp.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                // Only state 2003 is held back; the worker is stopped while it waits on the latch.
                if (msg.what == 2003) {
                    try {
                        stopped.await();       // the worker opens its socket only after stop()
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
                return true;
            }
        }, null);
        udp.start();
        udp.stop();
        stopped.countDown();
        // The worker finishes on its own thread after the latch opens, so binding is retried every
        // 50 ms.
        for (int i = 0; ; i++) {
            Thread.sleep(50);
            try {
                new DatagramSocket(16169).close();
                return;
            } catch (SocketException e) {
                // After the 41st failed attempt, about two seconds, the last SocketException is
                // rethrown.
                if (i == 40) throw e;
            }
        }
    }
}
