/*
 * Checks, on a device model set to MatrixOne, that the controller service feeds the surface
 * compositor only while the compositor's feeding control has it enabled. Each test builds an
 * MjRig, creates GvrControllerService, and takes the feedingControl instance out of the
 * SurfaceComposerMessenger singleton by reflection. What reached the compositor is read back from
 * its "sendMessage" log lines, in the order they were sent.
 */
package com.cyveto.mj.sdk.gvr.vrcore.service;

import static com.cyveto.mj.sdk.gvr.vrcore.service.MjRig.DATA;
import static com.cyveto.mj.sdk.gvr.vrcore.service.MjRig.packet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;

import com.cyveto.mj.sdk.controller.ControllerManager;
import com.cyveto.mj.sdk.controller.mojing2.BluetoothGattMJ;
import com.cyveto.surfacecomposerlib.IFeedingControl;
import com.cyveto.surfacecomposerlib.SurfaceComposerMessenger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MatrixOneFeedingControlTest {
    private MjRig rig;
    private IFeedingControl control;

    @Before
    public void setUp() {
        // Set before the rig and the service exist, so the model is already in place when the
        // service is created.
        ShadowBuild.setModel("MatrixOne");
        rig = new MjRig();
        Robolectric.buildService(GvrControllerService.class).create();
        control = ReflectionHelpers.getField(SurfaceComposerMessenger.getInstance(), "feedingControl");
    }

    /** What the compositor was sent. */
    private static List<String> sent() {
        // Keeps only SurfaceComposer log lines that start with "sendMessage " and cuts those 12
        // characters off, leaving the message text in sending order.
        return ShadowLog.getLogsForTag("SurfaceComposer").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("sendMessage ")).map(m -> m.substring(12)).collect(Collectors.toList());
    }

    @Test
    public void enabledByTheCompositorTheControllerFeedsItStatesPacketsEventsAndTheRecenter() throws Exception {
        control.onEnabled(true);
        rig.connect(4);
        // Worked example: x=8192 is 8192/16384 = 0.5, so w = sqrt(1 - 0.25) ≈ 0.866; ms 7 becomes
        // timestamp 7000000; touch bytes 51 and 102 become 51/255 = 0.2 and 102/255 = 0.4; keys
        // 0x81 shows up as keyState 1 with touched true.
        byte[] first = packet(7, 8192, 0, 0x81, 51, 102);
        rig.notify(DATA, first);
        rig.notify(DATA, packet(8, 0, 8192, 2, 0, 0));   // home down, yawed 60 degrees
        // A real sleep between the two home packets, so the press spans 900 ms of wall time; the
        // reply (7, 0) below then lets the recenter go through.
        Thread.sleep(900);
        rig.notify(DATA, packet(9, 0, 8192, 2, 0, 0));   // still held
        MjRig.idle(50);
        rig.notify(MjRig.REPLY, (byte) 7, (byte) 0);
        shadowOf(rig.gatt).notifyDisconnection(MjRig.ADDR);
        MjRig.idle(0);

        List<String> sent = sent();
        assertEquals(List.of("state=1", "state=2", "raw=" + Arrays.toString(first),
                "timestamp=7000000 keyState=1 orientation=0.5,0.0,0.0,0.86602545 touched=true touchpad=0.2,0.4"),
                sent.subList(0, 4));
        // Indices 4 to 7 belong to the two home packets; after them come the reset reply's raw
        // bytes, the 60-degree yaw about y as the recentered pose, then state 0 from the
        // disconnection.
        assertEquals(List.of("raw=[7, 0]", "recentered=0.0,0.5,0.0,0.86602545", "state=0"), sent.subList(8, 11));
    }

    @Test
    public void disabledByTheCompositorTheControllerIsNotConnectedAndSentNothing() throws Exception {
        control.onEnabled(false);
        MjRig.idle(0);
        assertTrue(shadowOf(rig.device).getBluetoothGatts().isEmpty());

        control.onEnabled(true);
        rig.connect(4);
        rig.notify(DATA, packet(2, 0, 0, 0, 0, 0));
        int n = sent().size();
        // Two states, one raw packet and one event, as in the first test.
        assertEquals(4, n);
        control.onEnabled(false);
        MjRig.idle(0);
        rig.notify(DATA, packet(3, 0, 0, 1, 0, 0));
        assertEquals(n, sent().size());
    }

    /**
     * connectMatch for Daydream opens a GATT first; connect then closes that GATT and ends with a
     * BluetoothGattMJ controller for the matched mojing-motion device.
     */
    @Test
    public void connectStopsAMatchOfAnotherTypeAndConnectsTheMojingMotion() {
        ControllerManager manager = ControllerManager.getLivedInstance();
        manager.connectMatch(ControllerManager.CONTROLLER_TYPE_DAYDREAM);
        BluetoothGatt daydream = shadowOf(rig.device).getBluetoothGatts().get(0);
        manager.connect();
        assertTrue(manager.getController() instanceof BluetoothGattMJ);
        assertTrue(shadowOf(daydream).isClosed());
    }
}
