/* Stand-in for Google VR's HeadMountedDisplayManager (not the real library): only the members this app calls. */
package com.google.vr.sdk.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the current viewer parameters in the shared preferences "gvr_viewer_params", keys
 * "screen_to_lens_distance" and "inter_lens_distance" (floats, meters).
 */
public class HeadMountedDisplayManager {
    private static final String PREFS_NAME = "gvr_viewer_params";
    private static final String KEY_SCREEN_TO_LENS_DISTANCE = "screen_to_lens_distance";
    private static final String KEY_INTER_LENS_DISTANCE = "inter_lens_distance";

    private final Context context;

    public HeadMountedDisplayManager(Context context) {
        this.context = context;
    }

    /**
     * Saves the parameters; returns whether they were saved (false for null).
     */
    public boolean updateGvrViewerParams(GvrViewerParams params) {
        if (params == null) {
            return false;
        }
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.edit()
                .putFloat(KEY_SCREEN_TO_LENS_DISTANCE, params.getScreenToLensDistance())
                .putFloat(KEY_INTER_LENS_DISTANCE, params.getInterLensDistance())
                .commit();
    }
}
