package com.cyveto.mj.sdk.gvr.vrcore.utils;

/**
 * The one worker thread for the glasses selection and its files.
 */
public class GlassesProxy extends SingleThreadProxy {

    /**
     * volatile is needed for the double-checked locking below, so no thread sees a half-built
     * instance.
     */
    private static volatile GlassesProxy instance;

    private GlassesProxy() {
    }

    public static GlassesProxy getInstance() {
        if (instance == null) {
            synchronized (GlassesProxy.class) {
                if (instance == null) {
                    instance = new GlassesProxy();
                }
            }
        }
        return instance;
    }
}
