/*
 * Tests OTAManager.doUpgrade against a StandInServer started for each test, or against an
 * HttpServer that mj.server.url points to. Each test sets controller details through manager() and
 * the phone battery through a sticky ACTION_BATTERY_CHANGED broadcast. Outcomes are read from the
 * ota_status and filePath preferences, started activities, broadcasts, toasts and log lines under
 * the GvrController tag. The work runs off the main thread, so the tests wait by idling the looper
 * in a loop.
 */
package com.cyveto.mj.sdk.controller.mojing2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.cyveto.mj.sdk.TestSupport;
import com.cyveto.mj.sdk.controller.ControllerInfo;
import com.cyveto.mj.sdk.controller.utils.ControllerUtils;
import com.mojing.remote.R;
import com.mojing.remote.common.BatteryLevelLowActivity;
import com.mojing.remote.otanordic.DfuActivity;
import com.mojing.remote.utils.MD5Sum;
import com.mojing.remote.utils.PreferencesUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OTAManagerTest {
    /**
     * This one Application backs preferences, broadcasts, the cache directory and started
     * activities in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private HttpServer mock;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
        if (mock != null) mock.stop(0);
        System.clearProperty("mj.server.url");
    }

    private void phoneBattery(int level) {
        // The broadcast is sticky, so the level stays readable after it is sent, and each call
        // replaces the previous level.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level));
    }

    private OTAManager manager(String firmware, int battery) {
        // These fields form the version-check query; for example, "HW 2" is sent as "HW+2", as the
        // second test asserts.
        ControllerInfo info = new ControllerInfo();
        info.setAddress("AA:BB:CC:DD:EE:FF");
        info.setName("mojing-motion");
        info.setHardwareRevision("HW 2");
        info.setModelNumber("mojing-motion");
        info.setFirmwareRevision(firmware);
        info.setSerialNumber("SN0001");
        info.setBatteryLevel(battery);
        // getInstance returns the shared manager, which setUp clears with resetSingletons, so each
        // test begins fresh.
        OTAManager manager = OTAManager.getInstance(app);
        manager.setControllerInfo(info);
        return manager;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Idles the looper before each sleep and once more after the loop, so work posted just
        // before the condition turned true also runs.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    private static boolean logged(String text) {
        // Matches a substring of any message logged under the tag, not a whole line.
        return ShadowLog.getLogsForTag("GvrController").stream().anyMatch(l -> l.msg.contains(text));
    }

    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void newerFirmwareIsDownloadedCheckedAndOffered() throws Exception {
        phoneBattery(10);
        OTAManager manager = manager("V1.0.0", 10);
        manager.doUpgrade(false);

        // The wait is for ota_status 3; at that point the file must already be in the external
        // cache directory and recorded in filePath.
        waitFor(() -> PreferencesUtils.getInt(app, "ota_status", 0) == 3);
        File file = new File(app.getExternalCacheDir(), StandInServer.FIRMWARE_FILE_NAME);
        assertEquals(file.getAbsolutePath(), PreferencesUtils.getString(app, "filePath"));
        // Comparing MD5 sums shows the download is complete and unchanged.
        assertEquals(StandInServer.FIRMWARE_MD5, new MD5Sum().getFileMD5Sum(file));
        Intent dfu = nextActivity();
        assertEquals(DfuActivity.class.getName(), dfu.getComponent().getClassName());
        // findFirst().get() throws if no ready broadcast was sent, which fails the test.
        Intent ready = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.mojing.remote.ACTION_REMOTE_UPDATE_READY".equals(i.getAction())).findFirst().get();
        assertEquals("V1.1.0", ready.getStringExtra("target_version"));
        // The report is sent after the offer, so the test waits for its logged answer separately.
        waitFor(() -> logged("sendReport answer={\"code\":0}"));

        // The screen shows the ready version; Cancel holds the prompt back for the day.
        DfuActivity activity = Robolectric.buildActivity(DfuActivity.class, dfu).setup().get();
        // The target version shown comes from the activity's launch intent.
        assertEquals("V1.1.0", text(activity, R.id.dfu_target_version));
        activity.findViewById(R.id.dfu_cancel).performClick();
        assertTrue(activity.isFinishing());
        // After Cancel, ifOtaUpdate returns false.
        assertFalse(ControllerUtils.ifOtaUpdate(app));

        // The next check finds the good file: no new download, no prompt today.
        file.setLastModified(1000000L);
        // ota_status is reset to 0 so the wait below sees this new run reach 3 again; the
        // lastModified set above acts as a marker that a new download would overwrite.
        PreferencesUtils.putInt(app, "ota_status", 0);
        manager.doUpgrade(false);
        waitFor(() -> PreferencesUtils.getInt(app, "ota_status", 0) == 3);
        // An unchanged lastModified shows the good file was reused instead of downloaded again.
        assertEquals(1000000L, file.lastModified());
        assertNull(nextActivity());
        app.getSharedPreferences("controller", 0).edit().putString("OtaCancelTimestamp", "20000101").commit();
        // With an earlier cancel timestamp stored, ifOtaUpdate returns true again.
        assertTrue(ControllerUtils.ifOtaUpdate(app));
    }

    @Test
    public void noNewerVersionBadAnswerOrNetworkErrorEndTheAttempt() throws Exception {
        phoneBattery(80);
        // Firmware equal to the offered version gives "no version to upgrade" and no toast.
        OTAManager manager = manager("V1.1.0", 80);
        manager.doUpgrade(false);
        waitFor(() -> logged("no version to upgrade"));
        assertEquals(0, ShadowToast.shownToastCount());

        StringBuilder query = new StringBuilder();
        mock = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mock.createContext("/", ex -> {
            // The raw query is recorded so the exact parameters and their encoding can be
            // compared.
            query.append(ex.getRequestURI().getRawQuery());
            // A body that is not JSON leads to the upgrade_check_version_error toast.
            byte[] body = "not json".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        mock.start();
        System.setProperty("mj.server.url", "http://127.0.0.1:" + mock.getAddress().getPort());
        manager.doUpgrade(false);
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        // The query sends the fields set in manager(), with debug=0.
        assertEquals("hardware=HW+2&model=mojing-motion&firmware=V1.1.0&serial=SN0001&debug=0", query.toString());
        assertEquals(app.getString(R.string.upgrade_check_version_error), ShadowToast.getTextOfLatestToast());

        // With the mock stopped, the connection fails, and each of the next two attempts shows the
        // network-error toast, bringing the count to 2 and then 3.
        mock.stop(0);
        for (int n = 2; n <= 3; n++) {
            manager.doUpgrade(false);
            // The loop variable is copied into a final local so the lambda can capture it.
            final int count = n;
            waitFor(() -> ShadowToast.shownToastCount() == count);
            assertEquals(app.getString(R.string.upgrade_network_error), ShadowToast.getTextOfLatestToast());
        }
        // No attempt in this test starts an activity.
        assertNull(nextActivity());
    }

    @Test
    public void lowBatteryIsShownOnlyWhenUpgradingNow() throws Exception {
        // A phone level of 10 passed in the first test, while 9 here is treated as low.
        phoneBattery(9);
        OTAManager manager = manager("V1.0.0", 80);
        manager.doUpgrade(false);
        ShadowLooper.idleMainLooper();
        // With doUpgrade(false) the low battery starts nothing; only doUpgrade(true) shows a
        // screen.
        assertNull(nextActivity());
        manager.doUpgrade(true);
        ShadowLooper.idleMainLooper();
        // The message text shows which side was low: the phone here, the controller in the second
        // half.
        Activity phone = Robolectric.buildActivity(BatteryLevelLowActivity.class, nextActivity()).setup().get();
        assertEquals(app.getString(R.string.battery_low_phone), text(phone, R.id.battery_low_message));

        phoneBattery(80);
        // manager() sets the new controller info on the same singleton.
        manager = manager("V1.0.0", 9);
        manager.doUpgrade(false);
        ShadowLooper.idleMainLooper();
        assertNull(nextActivity());
        manager.doUpgrade(true);
        ShadowLooper.idleMainLooper();
        Activity remote = Robolectric.buildActivity(BatteryLevelLowActivity.class, nextActivity()).setup().get();
        assertEquals(app.getString(R.string.battery_low_controller), text(remote, R.id.battery_low_message));
        // The pause and idle let any background check finish, proving that no toast and no
        // target_version come from a low-battery call.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(PreferencesUtils.getString(app, "target_version"));
    }
}
