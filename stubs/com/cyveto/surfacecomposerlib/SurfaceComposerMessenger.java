/* Stand-in for the surface composer library's SurfaceComposerMessenger (not the real library, no system compositor here): only the members this app calls; each message is logged under the "SurfaceComposer" tag. */
package com.cyveto.surfacecomposerlib;

import android.util.Log;

import java.util.Arrays;

public class SurfaceComposerMessenger {

    private static final String TAG = "SurfaceComposer";

    private static SurfaceComposerMessenger instance;

    private IFeedingControl feedingControl;

    private SurfaceComposerMessenger() {
    }

    public static synchronized SurfaceComposerMessenger getInstance() {
        if (instance == null) {
            instance = new SurfaceComposerMessenger();
        }
        return instance;
    }

    /**
     * Keeps the control the compositor would call back with onEnabled; the last one registered
     * replaces any earlier one.
     */
    public void registerController(IFeedingControl control) {
        feedingControl = control;
        Log.i(TAG, "registerController " + control);
    }

    /** Connection state of the controller. */
    public void sendMessage(int state) {
        Log.i(TAG, "sendMessage state=" + state);
    }

    /** Raw controller packet bytes. */
    public void sendMessage(byte[] raw) {
        Log.i(TAG, "sendMessage raw=" + Arrays.toString(raw));
    }

    /** Recentered orientation quaternion. */
    public void sendMessage(float x, float y, float z, float w) {
        Log.i(TAG, "sendMessage recentered=" + x + "," + y + "," + z + "," + w);
    }

    /** One controller sample: orientation quaternion and touchpad. */
    public void sendMessage(long timestamp, int keyState, float ox, float oy, float oz, float ow,
                            boolean touched, float tx, float ty) {
        Log.i(TAG, "sendMessage timestamp=" + timestamp + " keyState=" + keyState
                + " orientation=" + ox + "," + oy + "," + oz + "," + ow
                + " touched=" + touched + " touchpad=" + tx + "," + ty);
    }
}
