/*
 * Device helpers for a MatrixOne: a model check against Build.MODEL, a default-glasses selection
 * taken from the app's channel meta-data, and forwarding of a recentered orientation to the
 * surface composer. Both actions return early when the device, the channel or the event is
 * missing.
 */
package com.cyveto.mj.sdk.gvr.vrcore.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.cyveto.mj.sdk.controller.utils.ControllerUtils;
import com.cyveto.surfacecomposerlib.SurfaceComposerMessenger;
import com.google.vr.vrcore.controller.api.ControllerOrientationEvent;

public class MatrixOneUtils {

    private static final String TAG = "MatrixOneUtils";
    private static final String MATRIX_ONE_MODEL = "MatrixOne";
    /** The application meta-data holding the partner channel id. */
    private static final String META_DATA_CHANNEL = "CHANNEL";

    public static boolean isMatrixOne() {
        // The match ignores case, so a model reported as matrixone also counts.
        return MATRIX_ONE_MODEL.equalsIgnoreCase(Build.MODEL);
    }

    /**
     * On a MatrixOne, selects the default glasses of the app's channel, unless a selection was
     * saved before.
     */
    public static void matrixOneHeadViewer(Context context) {
        if (!isMatrixOne()) {
            return;
        }
        String channel = ControllerUtils.getCustomMetaData(context, META_DATA_CHANNEL);
        Log.i("GvrController", TAG + " matrixOneHeadViewer channel=" + channel);
        // An absent or empty channel returns here, so GlassesManager is only ever given a
        // non-empty channel.
        if (TextUtils.isEmpty(channel)) {
            return;
        }
        GlassesManager.setDefaultGlasses(context, channel, "0", true);
    }

    /**
     * Passes the recentered orientation quaternion to the surface composer.
     */
    public static void notifySurfaceFlingerRecentered(ControllerOrientationEvent orientationEvent) {
        if (orientationEvent == null) {
            return;
        }
        Log.i("GvrController", TAG + " notifySurfaceFlingerRecentered qx=" + orientationEvent.qx + ",qy=" + orientationEvent.qy
                + ",qz=" + orientationEvent.qz + ",qw=" + orientationEvent.qw);
        try {
            // The four quaternion parts are passed in x, y, z, w order. Any exception from the
            // messenger is printed and dropped, so a failure here never reaches the caller.
            SurfaceComposerMessenger.getInstance().sendMessage(orientationEvent.qx, orientationEvent.qy,
                    orientationEvent.qz, orientationEvent.qw);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
