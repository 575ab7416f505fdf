/*
 * Tests how GlassesManager chooses glasses from three sources: the list fetched from a local HTTP
 * server or, failing that, the bundled asset; the SDK's own glasses database; and the default or
 * special selection, saved along with its viewer parameters. The server URL comes from the
 * mj.server.url system property, which tearDown clears together with both servers. Tests wait for
 * the manager's work either with await or through selected(), which calls glassDataExists before
 * reading the saved bean.
 */
package com.cyveto.mj.sdk.gvr.vrcore.utils;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.cyveto.mj.sdk.controller.GvrBindSdkServiceTest.await;
import static com.cyveto.mj.sdk.controller.GvrBindSdkServiceTest.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.cyveto.mj.sdk.TestSupport;
import com.cyveto.mj.sdk.controller.GlassFilter;
import com.cyveto.mj.sdk.gvr.vrcore.entity.GlassesNetBean;
import com.cyveto.mj.sdk.gvr.vrcore.entity.GlassesSdkBean;
import com.cyveto.mj.sdk.gvr.vrcore.service.GvrBindSdkService;
import com.cyveto.mojing.MojingSDK;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GlassesManagerTest {
    /**
     * The glasses names from the bundled asset, in the order load() returns them; every fallback
     * case must produce exactly these.
     */
    private static final List<String> ASSET = Arrays.asList("魔镜 标准镜片", "魔镜 大视角镜片", "MatrixOne", "MatrixOne S");
    private final Application ctx = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private HttpServer mock;

    @Before
    public void setUp() {
        // Each test starts from fresh singletons, so no selection from an earlier test remains.
        TestSupport.resetSingletons();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        if (mock != null) mock.stop(0);
        System.clearProperty("mj.server.url");
    }

    private List<GlassesNetBean> load() throws Exception {
        List<List<GlassesNetBean>> got = new ArrayList<>();
        GlassesManager.loadNetGlassesData(ctx, got::add);
        // loadNetGlassesData answers through the callback, not on return; await polls until the
        // first list has arrived.
        await(() -> !got.isEmpty());
        return got.get(0);
    }

    private static List<String> names(List<GlassesNetBean> list) {
        List<String> names = new ArrayList<>();
        for (GlassesNetBean b : list) names.add(b.getGlass_name());
        return names;
    }

    private static String ids(GlassesSdkBean b) {
        // Formats manufacturer/product/glasses ids, then the key and the DD scale, e.g. "1/1/1
        // G1H8J3K6L2Z9X4C7 x1.0"; null when nothing is selected.
        return b == null ? null : b.getManufactureID() + "/" + b.getProductID() + "/" + b.getGlassesID() + " " + b.getGlassesKey() + " x" + b.getDDScale();
    }

    /** The saved selection, once the glasses thread has done the work queued so far. */
    private static String selected() {
        GlassesManager.glassDataExists();
        return ids(GlassesManager.getGlassesSdkBean());
    }

    private void noNetwork() {
        // With no active network the list comes from the asset even though a server is running, as
        // the last case of the list test shows.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private float viewer(String key) {
        SharedPreferences p = ctx.getSharedPreferences("gvr_viewer_params", Context.MODE_PRIVATE);
        return p.getFloat(key, 0);
    }

    @Test
    public void aMatrixOneSelectsItsChannelsGlassesFromTheServerList() throws Exception {
        ShadowBuild.setModel("MatrixOne");
        shadowOf(ctx).grantPermissions(WRITE_EXTERNAL_STORAGE);
        server = TestSupport.startServer();
        // Creating the service with a MatrixOne model is enough to start the default selection.
        Robolectric.buildService(GvrBindSdkService.class).create();
        await(GlassesManager::glassDataExists);
        assertEquals("1/1/1 G1H8J3K6L2Z9X4C7 x1.0", selected());
        assertEquals("Mojing IV", GlassesManager.getGlassesNetBean().getGlass_name());
        assertEquals("G1H8J3K6L2Z9X4C7", MojingSDK.GetDefaultMojingWorld());
        assertEquals(0.042f, viewer("screen_to_lens_distance"), 1e-6f);
        assertEquals(0.06f, viewer("inter_lens_distance"), 1e-6f);
    }

    @Test
    public void aListedGlassesIdTheSdkDoesNotKnowSelectsNothing() throws Exception {
        shadowOf(ctx).grantPermissions(WRITE_EXTERNAL_STORAGE);
        server = TestSupport.startServer();
        GlassesManager.setDefaultGlasses(ctx, "1", "2", false);      // Mojing V: 1/2/1
        // Waits for the manager's "result=" log line, the only sign here that the selection
        // attempt has ended.
        await(() -> ShadowLog.getLogsForTag("GvrController").stream().anyMatch(l -> l.msg.startsWith("result=")));
        // No SDK entry has ids 1/2/1, so nothing is selected and no glasses data is stored.
        assertNull(selected());
        assertFalse(GlassesManager.glassDataExists());
    }

    @Test
    public void theListComesFromTheServerElseFromTheAssetAndIsFilteredByTheSdk() throws Exception {
        server = TestSupport.startServer();
        List<GlassesNetBean> list = load();
        assertEquals(Arrays.asList("Mojing IV", "Mojing V", "Mojing S1"), names(list));
        assertTrue(GlassFilter.GetGlassList(ctx, list));
        // Of the three listed names only Mojing IV is kept by the SDK filter, and GetGlassList
        // reports true.
        assertEquals(Arrays.asList("Mojing IV"), names(list));
        // FilterSpecificGlassList returns false here and leaves the single entry in place.
        assertFalse(GlassFilter.FilterSpecificGlassList(ctx, list));
        assertEquals(1, list.size());

        // Each of the next three cases falls back to the asset: a server answering an empty data
        // array, an unreachable port 1, and the real server with no active network.
        mock = serve("{\"data\":[]}");
        assertEquals(ASSET, names(load()));
        System.setProperty("mj.server.url", "http://127.0.0.1:1");
        assertEquals(ASSET, names(load()));
        System.setProperty("mj.server.url", server.baseUrl());
        noNetwork();
        assertEquals(ASSET, names(load()));
    }

    @Test
    public void theSdkDatabaseIsWalkedByKeyAndAnsweredPerKey() throws Exception {
        List<String> all = new ArrayList<>();
        for (GlassesSdkBean b : GlassesManager.loadSdkGlassesData(ctx)) all.add(ids(b));
        // Four database entries, in this order; only the last has a DD scale other than 1, namely
        // 0.95.
        assertEquals(Arrays.asList("1/1/1 G1H8J3K6L2Z9X4C7 x1.0", "1/1/2 G2V5B8N1M4Q7W0E3 x1.0",
                "206/206/206 G206H1J4K7L0Z3X6 x1.0", "206/2060/2060 G2060W4E7R0T3Y6U x0.95"), all);
        assertEquals("1/1/2 G2V5B8N1M4Q7W0E3 x1.0", ids(GlassesManager.getGlassesInfo("G2V5B8N1M4Q7W0E3")));
        assertNull(GlassesManager.getGlassesInfo("NOKEY"));
        // MX0206 resolves to the key of the 206/206/206 entry; an unmatched code gives the empty
        // string, not null.
        assertEquals("G206H1J4K7L0Z3X6", GlassesManager.getGenerationGlassKey("", "MX0206"));
        assertEquals("", GlassesManager.getGenerationGlassKey("", "XX0000"));
    }

    @Test
    public void theDefaultGoesByGlassesIdElseByChannel() throws Exception {
        shadowOf(ctx).grantPermissions(WRITE_EXTERNAL_STORAGE);
        noNetwork();
        GlassesManager.setDefaultGlasses(ctx, "1", "4", false);
        assertEquals("206/2060/2060 G2060W4E7R0T3Y6U x0.95", selected());
        assertTrue(GlassesManager.getGlassesNetBean().isSelected());
        // The saved distances carry the 0.95 scale: 0.04 × 0.95 = 0.038 and 0.062 × 0.95 = 0.0589.
        assertEquals(0.04f * 0.95f, viewer("screen_to_lens_distance"), 1e-6f);
        assertEquals(0.062f * 0.95f, viewer("inter_lens_distance"), 1e-6f);

        // Each row holds the two arguments passed to setDefaultGlasses and the ids prefix that
        // must be selected; rows run in order with nothing kept from the previous selection.
        String[][] steps = {{"240", "0", "206/206/206"}, {"241", "", "1/1/1"}, {"242", "9", "206/2060/2060"},
                {"237", "0", "206/2060/2060"}};
        for (String[] step : steps) {
            GlassesManager.setDefaultGlasses(ctx, step[0], step[1], false);
            assertTrue(step[0], selected().startsWith(step[2] + " "));
        }
        // a saved selection is kept when the caller asks for that
        GlassesManager.setDefaultGlasses(ctx, "240", "0", true);
        // With 240/0 and keep set to false the result was 206/206/206; with keep set to true the
        // 206/2060/2060 chosen by the last row stays.
        assertTrue(selected().startsWith("206/2060/2060 "));
    }

    @Test
    public void aSpecialSelectionIsSavedOnlyWithTheStoragePermission() throws Exception {
        noNetwork();
        String before = MojingSDK.GetDefaultMojingWorld();
        // Without the storage permission a special selection saves nothing and leaves the SDK's
        // default world as it was.
        shadowOf(ctx).denyPermissions(WRITE_EXTERNAL_STORAGE);
        GlassesManager.setSpecialGlasses(ctx, "1", "1", "2");
        assertNull(selected());
        assertFalse(GlassesManager.glassDataExists());
        assertEquals(before, MojingSDK.GetDefaultMojingWorld());

        shadowOf(ctx).grantPermissions(WRITE_EXTERNAL_STORAGE);
        GlassesManager.setDefaultGlasses(ctx, "1", "3", false);
        // Waits for the default selection to finish before the special one is queued.
        selected();
        GlassesManager.setSpecialGlasses(ctx, "1", "1", "2");
        assertEquals("1/1/2 G2V5B8N1M4Q7W0E3 x1.0", selected());
        GlassesNetBean net = GlassesManager.getGlassesNetBean();
        assertEquals("2", net.getGlass_id());
        assertTrue(net.isSelected());
        assertEquals("G2V5B8N1M4Q7W0E3", MojingSDK.GetDefaultMojingWorld());
        // 0.039 with a scale of 1.0, so a special selection writes the viewer distance too.
        assertEquals(0.039f, viewer("screen_to_lens_distance"), 1e-6f);

        // an update keeps the given list entry and takes the SDK's current data for the same ids
        GlassesSdkBean stale = GlassesManager.getGlassesSdkBean();
        stale.setGlassesKey("OLD");
        net.setGlass_name("mine");
        // Saves the edited bean with no list entry, so the saved key reads OLD until the update.
        GlassesManager.saveGlassesBean(null, stale);
        assertTrue(selected().endsWith(" OLD x1.0"));
        GlassesManager.updateSpecialGlasses(ctx, net, stale);
        // The key is back to the SDK's value for ids 1/1/2, while the list entry's changed name is
        // kept.
        assertEquals("1/1/2 G2V5B8N1M4Q7W0E3 x1.0", selected());
        assertEquals("mine", GlassesManager.getGlassesNetBean().getGlass_name());
    }
}
