package com.cyveto.mj.sdk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.cyveto.mj.sdk.TestSupport;
import com.cyveto.mj.sdk.controller.pico.PicoController;
import com.cyveto.mj.sdk.controller.utils.Flags;
import com.cyveto.mj.sdk.gvr.vrcore.service.GvrBindSdkService;
import com.cyveto.mj.sdk.gvr.vrcore.service.GvrControllerService;
import com.cyveto.mj.sdk.gvr.vrcore.utils.DaydreamCheckUtil;
import com.google.vr.vrcore.common.api.IDaydreamListener;
import com.google.vr.vrcore.common.api.IDaydreamManager;
import com.google.vr.vrcore.common.api.IVrCoreSdkService;
import com.google.vr.vrcore.controller.api.ControllerEventPacket;
import com.google.vr.vrcore.controller.api.ControllerButtonEvent;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GvrBindSdkServiceTest {
    private static final String PKG = "com.vr.app";
    private final Application ctx = RuntimeEnvironment.getApplication();
    private final ComponentName app = new ComponentName(PKG, "Vr");
    private StandInServer server;
    private HttpServer mock;

    static class Listener extends IDaydreamListener.Stub {
        /**
         * volatile so the test thread polling in await sees increments made on the thread that
         * delivers the recenter.
         */
        volatile int recentered;

        @Override
        public void recenterHeadTracking() {
            recentered++;
        }
    }

    /** Runs the main looper (and its clock) until done, for the HTTP answers and the event thread. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // At most 250 rounds of 20 ms real sleep plus 20 ms of main-looper time, about five
        // seconds, before the final assert fails the test.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    /** A tiny server giving one answer to every request; mj.server.url points at it. */
    public static HttpServer serve(String body) throws Exception {
        // Port 0 lets the system pick a free loopback port, which is then read back for the URL.
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", ex -> {
            byte[] b = body.getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        s.start();
        System.setProperty("mj.server.url", "http://127.0.0.1:" + s.getAddress().getPort());
        return s;
    }

    /** One Pico packet through the real decoder, which scrambles it when the rule in force is Disable. */
    private static float picoAccelX() {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"), 0, 0);
        // The same fixed bytes on every call, so two calls differ only by the rule in force.
        byte[] packet = new byte[19];
        Arrays.fill(packet, (byte) 0x35);
        c.setValue(packet);
        return new PicoController().bytesToEvent(c).accelX;
    }

    private IDaydreamManager bind() throws Exception {
        // Creates a fresh service and returns its Daydream manager, skipping the checks the first
        // test makes on the binding itself.
        GvrBindSdkService service = Robolectric.buildService(GvrBindSdkService.class).create().get();
        return IVrCoreSdkService.Stub.asInterface(service.onBind(new Intent(GvrBindSdkService.GVRSERVICE_ACTION))).getDaydreamManager();
    }

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        if (mock != null) mock.stop(0);
        // Clearing the property stops a later test from reaching a server this one has already
        // stopped.
        System.clearProperty("mj.server.url");
    }

    @Test
    public void aBoundAppIsCheckedWithTheRuleServerAndItsDisableScramblesTheDecoder() throws Exception {
        float clean = picoAccelX();
        server = TestSupport.startServer();
        ServiceController<GvrBindSdkService> sc = Robolectric.buildService(GvrBindSdkService.class).create();
        assertEquals(GvrControllerService.class.getName(), shadowOf(ctx).getNextStartedService().getComponent().getClassName());
        Intent intent = new Intent(GvrBindSdkService.GVRSERVICE_ACTION);
        IVrCoreSdkService sdk = IVrCoreSdkService.Stub.asInterface(sc.get().onBind(intent));
        assertSame(sdk, sc.get().onBind(intent));
        assertTrue(sdk.initialize(1));
        IDaydreamManager manager = sdk.getDaydreamManager();
        assertSame(manager, sdk.getDaydreamManager());

        assertTrue(manager.registerListener(app, new Listener()));
        ControllerManager cm = ControllerManager.getLivedInstance();
        assertEquals(PKG, cm.getCallingPackageName());
        // Right after registering, the rule is still undefined because the server's answer arrives
        // asynchronously.
        assertEquals(Flags.APP_RULE_UNDEFINED, cm.getAppRule());
        await(() -> Flags.APP_RULE_DISABLE.equals(cm.getAppRule()));
        assertEquals(Flags.APP_RULE_DISABLE, DaydreamCheckUtil.getRule(ctx, PKG));
        float scrambled = picoAccelX();
        // clean != 0 keeps the bound meaningful: with a zero reference, a scrambled value of zero
        // would pass.
        assertTrue(clean != 0 && Math.abs(scrambled) <= 0.4f * Math.abs(clean));
    }

    @Test
    public void anEnableAnswerLeavesTheDataAndReachesOnlyTheCurrentCaller() throws Exception {
        float clean = picoAccelX();
        mock = serve("{\"code\":0,\"rule\":\"Enable\"}");
        IDaydreamManager manager = bind();
        manager.registerListener(app, new Listener());
        ControllerManager cm = ControllerManager.getLivedInstance();
        await(() -> Flags.APP_RULE_ENABLE.equals(cm.getAppRule()));
        // A delta of 0 requires the Enable rule to leave the decoder output exactly unchanged.
        assertEquals(clean, picoAccelX(), 0f);

        // another app binds and leaves before its answer comes: the answer is saved, not applied
        ComponentName other = new ComponentName("other.app", "Vr");
        cm.setIsGear(true);
        manager.registerListener(other, new Listener());
        assertFalse(manager.unregisterListener(other));
        assertFalse(cm.isGear());
        assertNull(cm.getCallingPackageName());
        await(() -> Flags.APP_RULE_ENABLE.equals(DaydreamCheckUtil.getRule(ctx, "other.app")));
        // The late answer for other.app is saved under its package but not applied, so the live
        // rule stays undefined.
        assertEquals(Flags.APP_RULE_UNDEFINED, cm.getAppRule());
    }

    @Test
    public void theSavedRuleHoldsAtOnceAndWhenTheServerCannotBeAsked() throws Exception {
        DaydreamCheckUtil.saveRule(ctx, PKG, Flags.APP_RULE_ENABLE);
        // The rule request to port 1 is expected to fail, leaving only the saved rule to go by.
        System.setProperty("mj.server.url", "http://127.0.0.1:1");
        IDaydreamManager manager = bind();
        manager.registerListener(app, new Listener());
        ControllerManager cm = ControllerManager.getLivedInstance();
        // The saved rule applies during registerListener itself, before any request completes.
        assertEquals(Flags.APP_RULE_ENABLE, cm.getAppRule());
        // the failed request falls back to the rule saved by then
        DaydreamCheckUtil.saveRule(ctx, PKG, Flags.APP_RULE_DISABLE);
        await(() -> Flags.APP_RULE_DISABLE.equals(cm.getAppRule()));

        // no network: the stand-in (which says Disable) is not asked, the saved rule stays
        server = TestSupport.startServer();
        // Removing the active network should keep the app from asking; the rule is then switched
        // to Enable so only a server answer could move it to Disable.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        DaydreamCheckUtil.saveRule(ctx, PKG, Flags.APP_RULE_ENABLE);
        manager.registerListener(app, new Listener());
        // A fixed wait rather than await, since the expected outcome is that nothing changes.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Flags.APP_RULE_ENABLE, cm.getAppRule());
    }

    private static ControllerEventPacket packet(long time, boolean homeDown) {
        ControllerEventPacket p = new ControllerEventPacket();
        // An identity orientation, qw 1, stamped with the given time so the test can tell which
        // packet was recentered.
        p.addOrientationEvent().qw = 1;
        p.getOrientationEvent(0).timestampNanos = time;
        if (homeDown) {
            ControllerButtonEvent home = p.addButtonEvent();
            // Button 2 is the home button, as holdHome's comment and the recenter it triggers
            // show.
            home.button = 2;
            home.down = true;
        }
        return p;
    }

    /** Holds home on the mojing-motion controller past the recenter time. */
    private static void holdHome(BluetoothGattBase controller, long time) throws InterruptedException {
        controller.sendControllMsg(packet(time, true));
        // One second of real time between press and release is what makes this a long hold.
        Thread.sleep(1000);
        controller.sendControllMsg(packet(time, false));
    }

    @Test
    public void aControllerRecenterTellsTheDaydreamListenerUntilItUnregisters() throws Exception {
        server = TestSupport.startServer();
        IDaydreamManager manager = bind();
        Listener listener = new Listener();
        manager.registerListener(app, listener);
        ControllerManager cm = ControllerManager.getLivedInstance();
        cm.connect(ControllerManager.CONTROLLER_TYPE_MOJING_MOTION);
        BluetoothGattBase controller = (BluetoothGattBase) cm.getController();

        holdHome(controller, 1);
        // The first hold happens while the listener is registered, so it is told exactly once.
        await(() -> listener.recentered == 1);

        manager.unregisterListener(app);
        holdHome(controller, 2);
        // The controller still recenters after unregistering, shown by the recentered
        // orientation's timestamp 2.
        await(() -> cm.getRecenteredOrientation().timestampNanos == 2);
        // A short grace period lets any late delivery to the listener show up before the count is
        // checked.
        Thread.sleep(100);
        assertEquals(1, listener.recentered);
    }
}
