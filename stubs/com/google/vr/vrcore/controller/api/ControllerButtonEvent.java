/* Stand-in for Google VR's ControllerButtonEvent (not the real library): only the members this app uses. */
package com.google.vr.vrcore.controller.api;

public class ControllerButtonEvent {
    public int controllerId;
    public long timestampNanos;
    public int button;
    public boolean down;
}
