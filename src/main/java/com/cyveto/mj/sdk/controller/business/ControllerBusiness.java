package com.cyveto.mj.sdk.controller.business;

import android.content.Context;
import android.util.Log;

import com.cyveto.mj.sdk.controller.MjMessageListener;
import com.cyveto.mj.sdk.controller.MjMessageType;

/**
 * The business listener ControllerManager loads by reflection (constructor taking a Context) and
 * tells about each lifecycle event. It only logs what it is told.
 */
public class ControllerBusiness implements MjMessageListener {
    private static final String TAG = "ControllerBusiness";

    /**
     * The context is not kept. The constructor must still take one, because ControllerManager
     * looks up exactly this signature by reflection.
     */
    public ControllerBusiness(Context context) {
        Log.i("GvrController", TAG + " created");
    }

    @Override
    public void sendMessage(MjMessageType type, Object obj) {
        Log.i("GvrController", TAG + " sendMessage type=" + type + ",obj=" + obj);
    }
}
