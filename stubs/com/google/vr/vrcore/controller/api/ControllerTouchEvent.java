/* Stand-in for Google VR's ControllerTouchEvent (not the real library): only the members this app uses. */
package com.google.vr.vrcore.controller.api;

public class ControllerTouchEvent {
    public int controllerId;
    public long timestampNanos;
    public int fingerId;
    public int action;
    public float x;
    public float y;
}
