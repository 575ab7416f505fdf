/*
 * Tests PicoController in two ways. The first binds a HummingBird stub to a fixed component name
 * under a shadowed Build brand and model. It then changes the stub's connection state and key
 * array and reads the states and packets that a Kinds.Listener collects. The second decodes one
 * raw characteristic value and checks that orientation stays exact unless ControllerManager's app
 * rule is "Disable". Singletons are reset before each test, so no manager carries over between
 * them.
 */
package com.cyveto.mj.sdk.controller.kinds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;

import com.cyveto.mj.sdk.TestSupport;
import com.cyveto.mj.sdk.controller.ControllerManager;
import com.cyveto.mj.sdk.controller.pico.PicoController;
import com.google.vr.vrcore.controller.api.ControllerEventPacket;
import com.picovr.picovrlib.hummingbird.HummingBirdAIDLService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PicoTest {

    /** The host's HummingBird service. */
    static class HummingBird extends HummingBirdAIDLService.Stub {
        /**
         * The test thread writes state and keys while another thread reads them through the stub,
         * so volatile makes each new array or state visible to that reader without locking.
         */
        volatile int state = 1;
        volatile int[] keys = new int[8];

        public String getConnectDeviceMac() { return Kinds.ADDRESS; }
        public int getConnectionState() { return state; }
        /**
         * The values come back in the order 0.5, 0.5, -0.5, 0.5, but the first test expects qx
         * -0.5 and qy, qz, qw 0.5, so the controller reorders these components.
         */
        public float[] getHBSensorState() { return new float[]{0.5f, 0.5f, -0.5f, 0.5f}; }
        public int[] getHBKeyEvent() { return keys; }
        public float[] getAngularVelocity() { return new float[3]; }
        public float[] getAcceleration() { return new float[]{1, 2, 9.8f}; }
    }

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
    }

    @Test
    public void aPicoGoblinPollsTheHummingBirdService() throws Exception {
        // The brand and model must be in place before Kinds.connect runs.
        ShadowBuild.setBrand("Pico");
        ShadowBuild.setModel("Pico Goblin");
        HummingBird service = new HummingBird();
        // With this registration, a bindService for that component name gets this stub back as its
        // binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(
                "com.picovr.hummingbirdsvc", "com.picovr.picovrlib.hummingbird.HummingBirdControllerService"), service);
        Kinds.Listener listener = new Kinds.Listener();
        ControllerManager manager = Kinds.connect(6, listener);
        // While the stub reports state 1 with all-zero keys, the listener sees state 1 and no
        // packets at all.
        assertEquals(1, listener.state());
        assertTrue(listener.packets.isEmpty());

        // The keys change before the state does, so the first packet after the switch already
        // carries the pressed button and the touch.
        service.keys = new int[]{55, 100, 0, 0, 1, 0, 0, 0};
        service.state = 2;
        // Stub state 2 shows up as listener state 3.
        assertEquals(3, listener.state());
        ControllerEventPacket p = listener.next();
        assertEquals(-0.5f, p.getOrientationEvent(0).qx, 0);
        assertEquals(0.5f, p.getOrientationEvent(0).qy, 0);
        assertEquals(0.5f, p.getOrientationEvent(0).qz, 0);
        assertEquals(0.5f, p.getOrientationEvent(0).qw, 0);
        assertEquals(9.8f, p.getAccelEvent(0).z, 0);
        assertTrue(p.getButtonEvent(0).button == 1 && p.getButtonEvent(0).down);
        assertEquals(1, p.getTouchEvent(0).action);
        // Dividing the nanosecond timestamp by 1_000_000 gives milliseconds, which must be within
        // 5000 of the wall clock, so timestamps come from the current time and not from the stub.
        assertEquals(System.currentTimeMillis(), p.getOrientationEvent(0).timestampNanos / 1_000_000, 5000);
        // the touch is held: the next polls are moves
        assertEquals(2, listener.next().getTouchEvent(0).action);
        assertEquals(2, listener.next().getTouchEvent(0).action);

        // Setting stub state 0 brings the listener back to 0, and stop() then ends the controller
        // before the next test resets the singletons.
        service.state = 0;
        assertEquals(0, listener.state());
        manager.getController().stop();
    }

    /** Orientation x of a packet whose rotation vector is a quarter turn about x. */
    static float orientationX() {
        // The value is 19 bytes, all zero except b[2], and is decoded directly without any manager
        // or service.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(Kinds.uuid("fff1"), 0, 0);
        byte[] b = new byte[19];
        b[2] = (byte) 0x80;
        c.setValue(b);
        return new PicoController().bytesToEvent(c).orientationX;
    }

    @Test
    public void motionIsScrambledOnlyUnderTheDisableRule() {
        // This is the expected value for the byte pattern set in orientationX(), written in closed
        // form so that a tolerance of 1e-5 suffices.
        float exact = (float) Math.sin(Math.PI * 1024 / 4095);
        assertEquals(exact, orientationX(), 1e-5);
        // Creating the manager alone does not change decoding, and neither does the rule
        // "Undefined"; only "Disable" does.
        ControllerManager manager = ControllerManager.getInstance(Kinds.context());
        assertEquals(exact, orientationX(), 1e-5);
        manager.setAppRule("Undefined");
        assertEquals(exact, orientationX(), 1e-5);
        manager.setAppRule("Disable");
        // Under "Disable" the value falls well below the exact one, which shows the orientation
        // was scrambled instead of passed through.
        assertTrue(Math.abs(orientationX()) < 0.3f);
    }
}
