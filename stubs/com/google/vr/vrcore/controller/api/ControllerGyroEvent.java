/* Stand-in for Google VR's ControllerGyroEvent (not the real library): only the members this app uses. */
package com.google.vr.vrcore.controller.api;

public class ControllerGyroEvent {
    public int controllerId;
    public long timestampNanos;
    public float x;
    public float y;
    public float z;
}
