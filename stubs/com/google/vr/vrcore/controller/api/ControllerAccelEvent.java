/* Stand-in for Google VR's ControllerAccelEvent (not the real library): only the members this app uses. */
package com.google.vr.vrcore.controller.api;

public class ControllerAccelEvent {
    public int controllerId;
    public long timestampNanos;
    public float x;
    public float y;
    public float z;
}
