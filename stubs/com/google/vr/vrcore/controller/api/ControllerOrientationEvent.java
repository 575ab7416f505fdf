/* Stand-in for Google VR's ControllerOrientationEvent (not the real library): only the members this app uses. */
package com.google.vr.vrcore.controller.api;

public class ControllerOrientationEvent {
    public int controllerId;
    public long timestampNanos;
    public float qx;
    public float qy;
    public float qz;
    public float qw;
}
