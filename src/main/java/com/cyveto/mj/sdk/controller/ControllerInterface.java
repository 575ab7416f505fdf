package com.cyveto.mj.sdk.controller;

import android.os.Handler;

/**
 * Contract for a controller source driven by two handlers, one for controller messages and one for
 * file browsing.
 */
public interface ControllerInterface {
    public void setHandler(Handler controllerHandler, Handler fileExploreHandler);
    public void start();
    public void stop();
}
