/*
 * Runs two scenes in order on one main looper and one set of Bluetooth shadows, and the
 * StandInServer on port 8730 is stopped in finally even if a scene throws. In the first scene, a
 * saved Daydream-type controller is connected by hand through its GATT shadow, and packets are
 * built bit by bit with DaydreamControllerTest.Bits. The second clears the saved controller info
 * and lets MjRig connect, answer reads and send packets. Every app listener is a dynamic proxy
 * that prints each call, so the output is the only result; nothing is asserted.
 */
package com.cyveto.mj.sdk.gvr.vrcore.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.cyveto.mj.sdk.controller.ControllerInfo;
import com.cyveto.mj.sdk.controller.ControllerManager;
import com.cyveto.mj.sdk.controller.daydream.DaydreamControllerTest;
import com.cyveto.mj.sdk.controller.utils.ControllerUtils;
import com.cyveto.mojing.input.controller.IMjControllerListener;
import com.cyveto.mojing.input.controller.IMjControllerService;
import com.cyveto.mojing.input.controller.MjControllerEvent;
import com.google.vr.vrcore.common.api.IDaydreamListener;
import com.google.vr.vrcore.common.api.IDaydreamManager;
import com.google.vr.vrcore.common.api.IVrCoreSdkService;
import com.google.vr.vrcore.controller.api.ControllerEventPacket;
import com.google.vr.vrcore.controller.api.IControllerListener;
import com.google.vr.vrcore.controller.api.IControllerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

import standin.server.StandInServer;

/**
 * The start (README): Robolectric plays Android, the host. It starts the stand-in server, creates
 * the app's three services, binds them as a VR app and an MJ-SDK app would, lets stand-in
 * controllers (Robolectric's Bluetooth shadows) connect and send packets, and prints what the apps
 * receive, one line each. Left out of the test run; `mvn -q test -Dtest=AppStart` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * The services, broadcasts and preferences in both scenes share this one Application.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private static void print(String line) {
        System.out.println(line);
    }

    /** An app's listener: prints each call it receives. */
    @SuppressWarnings("unchecked")
    private static <T> T printing(Class<T> type, String who) {
        // The proxy implements only the given listener interface, and each call prints one line of
        // the caller's label, the method name and each argument.
        return (T) Proxy.newProxyInstance(AppStart.class.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            // asBinder gets null and prints nothing.
            if (m.getName().equals("asBinder")) return null;
            StringBuilder line = new StringBuilder(who + " " + m.getName());
            for (Object arg : a == null ? new Object[0] : a) line.append(' ').append(describe(arg));
            print(line.toString());
            // Methods returning boolean get false and all others get null, so any return value the
            // service reads is a fixed answer.
            return m.getReturnType() == boolean.class ? false : null;
        });
    }

    private static String describe(Object o) {
        // Packets print only their first orientation, accel and gyro events, but every button and
        // touch event.
        if (o instanceof ControllerEventPacket) {
            ControllerEventPacket p = (ControllerEventPacket) o;
            String s = String.format("orientation=(%.3f %.3f %.3f %.3f) accel=(%.2f %.2f %.2f) gyro=(%.2f %.2f %.2f)",
                    p.getOrientationEvent(0).qx, p.getOrientationEvent(0).qy, p.getOrientationEvent(0).qz,
                    p.getOrientationEvent(0).qw, p.getAccelEvent(0).x, p.getAccelEvent(0).y, p.getAccelEvent(0).z,
                    p.getGyroEvent(0).x, p.getGyroEvent(0).y, p.getGyroEvent(0).z);
            for (int i = 0; i < p.getButtonEventCount(); i++) {
                s += " button" + p.getButtonEvent(i).button + (p.getButtonEvent(i).down ? "=down" : "=up");
            }
            for (int i = 0; i < p.getTouchEventCount(); i++) {
                s += String.format(" touch(action %d %.2f %.2f)", p.getTouchEvent(i).action, p.getTouchEvent(i).x, p.getTouchEvent(i).y);
            }
            return s;
        }
        // Events from the MJ-SDK listener print orientation, key state, touched flag and touchpad
        // position.
        if (o instanceof MjControllerEvent) {
            MjControllerEvent e = (MjControllerEvent) o;
            return String.format("orientation=(%.3f %.3f %.3f %.3f) keyState=%d touched=%d touch=(%.2f %.2f)",
                    e.getOrientationX(), e.getOrientationY(), e.getOrientationZ(), e.getOrientationW(),
                    e.getKeyState(), e.getTouched(), e.getTouchpadX(), e.getTouchpadY());
        }
        // Any other argument prints through String.valueOf, so null prints as "null".
        return String.valueOf(o);
    }

    private static void idle() throws InterruptedException {
        // Five rounds, each idling the main looper and then sleeping 100 ms, give background
        // threads time to post work and let that work run.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
    }

    private static <S extends Service> S create(Class<S> cls) {
        // The line is printed before the service is built, so it precedes anything the service
        // logs while it starts.
        print("android: create " + cls.getSimpleName());
        return Robolectric.buildService(cls).create().get();
    }

    @Test
    public void start() throws Exception {
        // A fixed port, unlike the tests, which take one from TestSupport.
        StandInServer server = StandInServer.start(8730);
        print("stand-in server: " + server.baseUrl());
        // The receiver prints the controller battery broadcasts, with -1 when the level extra is
        // missing.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The level comes from the "level" int extra.
                print("broadcast " + intent.getAction() + " level=" + intent.getIntExtra("level", -1));
            }
        }, new IntentFilter("com.cyveto.mj.action.CONTROLLER_BATTERY_LEVEL_CHANGED"));
        // The second scene runs only after the first, which matters because it replaces the saved
        // controller info.
        try {
            daydream();
            mojingMotion();
        } finally {
            server.stop();
        }
    }

    /** A VR app binds the SDK and controller services and meets a Daydream controller. */
    private void daydream() throws Exception {
        // This address is used in the adapter shadow, the saved matched address and the saved
        // controller info.
        String address = "AA:BB:CC:DD:EE:01";
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("Daydream controller");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // The address and the controller type are both saved before any service is created.
        ControllerUtils.saveMatchedAddress(app, address);
        ControllerInfo info = new ControllerInfo();
        info.setAddress(address);
        info.setControllerType(ControllerManager.CONTROLLER_TYPE_DAYDREAM);
        // Saving info with CONTROLLER_TYPE_DAYDREAM marks the matched controller's kind before the
        // services start.
        ControllerUtils.saveControllerInfo(app, info);

        Intent sdkIntent = new Intent(GvrBindSdkService.GVRSERVICE_ACTION);
        // The binder from onBind is wrapped with Stub.asInterface, so calls stay in process.
        IVrCoreSdkService sdk = IVrCoreSdkService.Stub.asInterface(create(GvrBindSdkService.class).onBind(sdkIntent));
        print("VR app: initialize -> " + sdk.initialize(1));
        // The listener registered with the Daydream manager prints under its own label.
        IDaydreamManager daydreamManager = sdk.getDaydreamManager();
        daydreamManager.registerListener(new ComponentName("com.example.vrapp", "com.example.vrapp.Main"),
                printing(IDaydreamListener.class, "VR app: daydream listener"));
        // Waits up to 20 idle rounds, about ten seconds, for the rule to leave "Undefined"; the
        // line below prints whatever rule holds then, which may still be "Undefined".
        for (int i = 0; i < 20 && "Undefined".equals(ControllerManager.getLivedInstance().getAppRule()); i++) {
            idle();
        }
        // getLivedInstance is read again at print time instead of being kept from the loop.
        print("VR app: rule in force -> " + ControllerManager.getLivedInstance().getAppRule());

        Intent gvrIntent = new Intent("com.google.vr.vrcore.controller.BIND");
        GvrControllerService gvrService = create(GvrControllerService.class);
        // Both services are bound and their listeners registered before the controller connects,
        // so the first packets reach both apps.
        IControllerService gvr = IControllerService.Stub.asInterface(gvrService.onBind(gvrIntent));
        gvr.registerListener(0, "vrapp", printing(IControllerListener.class, "VR app:"));
        Intent mjIntent = new Intent("com.cyveto.mj.sdk.controller.BIND");
        MjSdkControllerService mjService = create(MjSdkControllerService.class);
        IMjControllerService mj = IMjControllerService.Stub.asInterface(mjService.onBind(mjIntent));
        mj.registerListener("com.example.mjapp", printing(IMjControllerListener.class, "MJ-SDK app:"));
        // The idle gives the services time to open the GATT that the next step reads from the
        // device shadow.
        idle();

        print("Daydream controller: connects");
        // The first GATT the device opened is the one used here.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The service, characteristic and 0x2902 descriptor form the minimum discoverable layout
        // for the connection to enable notifications.
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("0000fe55-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(
                UUID.fromString("00000001-1000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        data.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(address);
        idle();
        // Each row is time in ms, buttons, touch x and touch y; the third row has no buttons and
        // no touch.
        int[][] packets = {{100, 0x08, 200, 60}, {110, 0x08, 210, 70}, {120, 0, 0, 0}};
        for (int[] p : packets) {
            print("Daydream controller: sends time=" + p[0] + "ms buttons=" + p[1] + " touch=" + p[2] + "," + p[3]);
            // The fields are packed in the order and bit widths given, with the nine 13-bit values
            // the same in every packet, so only time, touch and buttons change.
            data.setValue(new DaydreamControllerTest.Bits().put(p[0], 9).put(0, 5)
                    .put(300, 13).put(100, 13).put(-50, 13)
                    .put(0, 13).put(0, 13).put(420, 13)
                    .put(10, 13).put(-10, 13).put(0, 13)
                    .put(p[2], 8).put(p[3], 8).put(p[1], 5).bytes);
            // Raising onCharacteristicChanged is how the test sends a notification, and the idle
            // after each one lets it be delivered before the next packet.
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data);
            idle();
        }

        print("VR app: unbinds; MJ-SDK app: unregisters and unbinds");
        // Both apps let go, and the 3 s idle gives the deferred disconnect time to close the GATT
        // whose state is printed.
        gvrService.onUnbind(gvrIntent);
        mj.unregisterListener();
        mjService.onUnbind(mjIntent);
        // The closed flag printed next is read after this idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        print("Daydream controller: GATT closed=" + shadowOf(gatt).isClosed());
    }

    /** The app starts again with a mojing-motion controller matched; an MJ-SDK app binds. */
    private void mojingMotion() throws Exception {
        print("android: the app restarts; the matched controller is now a mojing-motion");
        // Saved controller info is cleared, so the second scene does not start with the Daydream
        // type.
        ControllerUtils.saveControllerInfo(app, null);
        // MjRig's gatt field provides the GATT whose closed state is printed at the end.
        MjRig rig = new MjRig();
        Intent mjIntent = new Intent("com.cyveto.mj.sdk.controller.BIND");
        MjSdkControllerService mjService = create(MjSdkControllerService.class);
        IMjControllerService mj = IMjControllerService.Stub.asInterface(mjService.onBind(mjIntent));
        mj.registerListener("com.example.mjapp", printing(IMjControllerListener.class, "MJ-SDK app:"));
        print("mojing-motion controller: connects and answers the battery and device-information reads");
        // MjRig.READS.length is passed so the rig answers every battery and device-information
        // read.
        rig.connect(MjRig.READS.length);
        idle();
        // Each row is time in ms, x, y, keys, touch x and touch y for MjRig.packet; the third row
        // has no keys and no touch.
        int[][] packets = {{100, 0, 0, 0x01, 128, 64}, {110, 2000, 1000, 0x01, 140, 70}, {120, 4000, 2000, 0, 0, 0}};
        for (int[] p : packets) {
            print("mojing-motion controller: sends time=" + p[0] + "ms x=" + p[1] + " y=" + p[2] + " keys=" + p[3] + " touch=" + p[4] + "," + p[5]);
            // Unlike the first scene, the packets are sent back to back with no idle between them.
            rig.notify(MjRig.DATA, MjRig.packet(p[0], p[1], p[2], p[3], p[4], p[5]));
        }
        // A single idle after the last packet lets the queued deliveries run before unbinding.
        idle();
        print("MJ-SDK app: unregisters and unbinds");
        mj.unregisterListener();
        mjService.onUnbind(mjIntent);
        // The same 3 s idle as in the first scene, before the GATT's closed state is printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        print("mojing-motion controller: GATT closed=" + shadowOf(rig.gatt).isClosed());
    }
}
