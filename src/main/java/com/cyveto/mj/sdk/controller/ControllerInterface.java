package com.cyveto.mj.sdk.controller;

import android.os.Handler;

/**
 * Contract for a controller source driven by two handlers, one for connection status messages and
 * one for controller data.
 */
public interface ControllerInterface {
    public void setHandler(Handler statusHandler, Handler dataHandler);
    public void start();
    public void stop();
}
