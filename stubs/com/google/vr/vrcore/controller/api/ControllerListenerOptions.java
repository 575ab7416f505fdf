/* Stand-in for Google VR's ControllerListenerOptions (not the real library): the app only names the type. */
package com.google.vr.vrcore.controller.api;

public class ControllerListenerOptions {
}
