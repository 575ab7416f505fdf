/*
 * Tests BluetoothGattMJ's command exchange over a shadowed GATT link. setUp connects to device A,
 * exposes one service with three characteristics and acknowledges the first descriptor write. Each
 * test then plays the controller: reply() sends a notification on efe23fdf and returns the bytes
 * last written to efe23fde. The exchange shown writes 3, then 4, whose answer comes in five parts,
 * then 2, whose answer comes in two parts. After that it posts to an HTTP server read from the
 * mj.server.url property, and may write a command 1 back and send a report.
 */
package com.cyveto.mj.sdk.controller.mojing2;

import static com.cyveto.mj.sdk.controller.hid.HidManagerTest.A;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cyveto.mj.sdk.TestSupport;
import com.cyveto.mj.sdk.controller.utils.ControllerUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HandleVerifyTest {
    /**
     * The serial has 76 characters: serial() sends four parts of 15 and then a fifth made of a
     * space and the last 16.
     */
    private static final String SN = "MJ0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ01"; // 76

    /** A full UUID, or the first part of one of the command characteristics. */
    private static UUID uuid(String head) {
        // An 8-character head gets the fixed suffix; for example, "efe23fdf" becomes
        // "efe23fdf-a013-4409-961e-2d9bb9148c7d". Longer strings must already be full UUIDs.
        return UUID.fromString(head + (head.length() == 8 ? "-a013-4409-961e-2d9bb9148c7d" : ""));
    }

    private Context ctx;
    private BluetoothGatt gatt;
    private BluetoothGattCallback cb;
    private BluetoothGattCharacteristic notify;
    private AutoCloseable server;
    /**
     * The HttpServer's handler thread adds requests while the test thread reads them, so a
     * copy-on-write list avoids concurrent-modification errors.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        ctx = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // A is bonded and saved as the matched address before mj.start(), so the GATT that start()
        // opens is the one these shadows drive.
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(A)));
        ControllerUtils.saveMatchedAddress(ctx, A);
        BluetoothGattMJ mj = new BluetoothGattMJ(ctx);
        mj.start();
        gatt = mj.getBluetoothGatt();

        BluetoothGattService service = new BluetoothGattService(uuid("622f5b2a-60da-4484-929a-69e3a9140258"), 0);
        for (String u : new String[]{"ffb4a651-c224-420b-a134-13d3aba313fb", "efe23fdf", "efe23fde"}) {
            // 8 | 16 are PROPERTY_WRITE and PROPERTY_NOTIFY, so each characteristic can be both
            // written and notified.
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(u), 8 | 16, 0);
            // Each characteristic gets the standard Client Characteristic Configuration
            // descriptor, 0x2902, which notification setup writes to.
            c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
            service.addCharacteristic(c);
        }
        // Kept so that reply() can set values on this characteristic and raise
        // onCharacteristicChanged for it.
        notify = service.getCharacteristic(uuid("efe23fdf"));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(A);
        idle();
        // The callback is fetched only after the connection is notified and the looper idled.
        cb = shadowOf(gatt).getGattCallback();
        // notifications on the data characteristic are on: HandleVerify turns on the command ones
        cb.onDescriptorWrite(gatt, service.getCharacteristics().get(0).getDescriptors().get(0), 0);
        idle();
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.close();
        }
        System.clearProperty("mj.server.url");
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls about 250 times, 20 ms apart, idling the main looper each time so posted callbacks
        // run, and fails if the condition never holds.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The controller's reply, a notification on efe23fdf; returns the bytes last written to efe23fde. */
    private byte[] reply(int cmd, int part, String text, int... raw) {
        // A negative part drops the part byte; for example, reply(3, -1, "1200") sends 0x03
        // followed by the ASCII bytes of "1200".
        byte[] head = part < 0 ? new byte[]{(byte) cmd} : new byte[]{(byte) cmd, (byte) part};
        byte[] t = text.getBytes(StandardCharsets.US_ASCII);
        // copyOf pads with zeros up to the full length, and the text and raw bytes are then copied
        // in after the header.
        byte[] v = Arrays.copyOf(head, head.length + t.length + raw.length);
        System.arraycopy(t, 0, v, head.length, t.length);
        for (int i = 0; i < raw.length; i++) {
            v[head.length + t.length + i] = (byte) raw[i];
        }
        notify.setValue(v);
        cb.onCharacteristicChanged(gatt, notify);
        idle();
        // Returns the latest write, so each call shows the command the code sent in answer to this
        // notification.
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    private byte[] serial(String sn) {
        // Parts 0 to 3 each carry characters i*15 to i*15+14 of the serial.
        for (int i = 0; i < 4; i++) {
            reply(4, i, sn.substring(i * 15, i * 15 + 15));
        }
        // The last part carries a space and then characters 60 onward.
        return reply(4, 4, " " + sn.substring(60));
    }

    private byte[] activeInfo(int first, int second) {
        // Both parts are 16 bytes: sixteen zeros in the first.
        reply(2, first, "", new int[16]);
        // 0xab and 1 to 15 in the second; in hex they form the active_info string asserted in the
        // second test.
        return reply(2, second, "", 0xab, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15);
    }

    private void ownServer(String activeAnswer) throws Exception {
        // Port 0 lets the system choose a free port, which is then read back for the URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            // The decoded body is appended after "?", so an assertion compares path and form
            // fields as one string.
            requests.add(path + "?" + URLDecoder.decode(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
            // Only paths ending in "active" get the answer passed in; every other path, such as
            // the report, gets {"code":0}.
            byte[] body = (path.endsWith("active") ? activeAnswer : "{\"code\":0}").getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        http.start();
        server = () -> http.stop(0);
        // Every request in the test goes to this server, because it is set through the system
        // property that tearDown clears.
        System.setProperty("mj.server.url", "http://127.0.0.1:" + http.getAddress().getPort());
    }

    @Test
    public void readsUseTimeSerialAndActivationAndTheRefusingServerGetsNothingWritten() throws Exception {
        // The server from TestSupport is used here.
        server = TestSupport.startServer()::stop;
        // The write of command 3 already happened during setUp.
        assertArrayEquals(new byte[]{3}, shadowOf(gatt).getLatestWrittenBytes());
        assertArrayEquals(new byte[]{4}, reply(3, -1, "1200"));
        // Each step's answer makes the next command the latest write: the use-time answer leads to
        // 4, and the full serial leads to 2.
        assertArrayEquals(new byte[]{2}, serial(SN));
        activeInfo(0, 1);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> String.valueOf(i.getStringExtra("EXTRA_LOG")).startsWith("result={\"code\":1")));
        // The refusal is only logged in a broadcast; no command 1 follows, so the latest write
        // stays {2}.
        assertArrayEquals(new byte[]{2}, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void aLongUseTimeABadSerialOrAMissingActivationPartStopsTheChain() throws Exception {
        ownServer("{\"code\":1}");
        // Answering "32767" leaves command 3 as the latest write, so the exchange does not move
        // on; the "32766" answer that follows does let it move on.
        assertArrayEquals(new byte[]{3}, reply(3, -1, "32767"));
        reply(3, -1, "32766");
        // Dropping the first character and adding a space gives 75 characters of serial content,
        // against 76 in SN.
        assertArrayEquals(new byte[]{2}, serial(SN.substring(1) + " "));   // 75 characters
        activeInfo(0, 1);
        serial(SN);
        // Activation parts 0 and 5 do not form a pair, so this round sends nothing.
        activeInfo(0, 5);
        serial(SN);
        activeInfo(0, 1);
        waitFor(() -> requests.size() > 0);
        // The 200 ms pause gives any late second request time to arrive before the count is
        // checked.
        Thread.sleep(200);
        // Of three rounds, only the last one, with the full serial and parts 0 and 1, reaches the
        // server.
        assertEquals(1, requests.size());
        assertEquals("/controller/active?serial_number=" + SN + "&active_info="
                + "00000000000000000000000000000000ab0102030405060708090a0b0c0d0e0f", requests.get(0));
    }

    @Test
    public void anAcceptedActivationIsWrittenBackAndItsWriteResultZeroSendsTheReport() throws Exception {
        // The answer's active_info "C0FFEE" is sent back as command 1 followed by bytes c0, ff and
        // ee, for four bytes in all, which is what the wait below checks.
        ownServer("{\"code\":0,\"extra\":{\"active_info\":\"C0FFEE\",\"id\":\"7\",\"session_id\":\"s9\",\"total_use_time\":42}}");
        reply(3, -1, "0");
        serial(SN);
        activeInfo(0, 1);
        waitFor(() -> shadowOf(gatt).getLatestWrittenBytes().length == 4);
        assertArrayEquals(new byte[]{1, (byte) 0xc0, (byte) 0xff, (byte) 0xee}, shadowOf(gatt).getLatestWrittenBytes());
        // A write result starting with 1 sends no report.
        reply(1, -1, "", 1, 0, 0, 0);
        // A write result of 0 sends the report.
        reply(1, -1, "", 0, 0, 0, 0);
        waitFor(() -> requests.size() == 2);
        Thread.sleep(200);
        assertTrue(requests.get(0).startsWith("/controller/active?"));
        // The report's id, session_id and total_use_time come from the extra object of the
        // accepted activation answer, and serial_number from the serial that was read.
        assertEquals("/controller/report?id=7&serial_number=" + SN + "&session_id=s9&total_use_time=42", requests.get(1));
        assertEquals(2, requests.size());
    }
}
