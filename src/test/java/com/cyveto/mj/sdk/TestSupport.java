package com.cyveto.mj.sdk;

import com.cyveto.mj.sdk.controller.ControllerManager;
import com.cyveto.mj.sdk.controller.hid.HidManager;
import com.cyveto.mj.sdk.controller.mojing2.OTAManager;
import com.cyveto.mj.sdk.controller.mojing2.PairingManager;
import com.mojing.remote.download.OTADownloadUtils;

import standin.server.StandInServer;

import java.lang.reflect.Field;

/**
 * The app's singletons outlive a test in Robolectric's shared sandbox: each test starts from none.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static void resetSingletons() {
        for (Class<?> c : new Class<?>[]{ControllerManager.class, OTAManager.class, PairingManager.class,
                HidManager.class, OTADownloadUtils.class}) {
            try {
                // Each listed class must keep a static field named exactly "instance", or every
                // test fails here with AssertionError.
                Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                // The field is static, so the target object is null.
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the stand-in server on a free port and points the app at it. */
    public static StandInServer startServer() {
        // Port 0 lets the OS pick a free port, and baseUrl reports the port it chose.
        StandInServer server = StandInServer.start(0);
        // Must be set before any app code builds a request, or that request goes to the default
        // server.
        System.setProperty("mj.server.url", server.baseUrl());
        return server;
    }
}
