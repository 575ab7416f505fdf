/* Stand-in for Google VR's ControllerEventPacket2 (not the real library): the app only names the type. */
package com.google.vr.vrcore.controller.api;

public class ControllerEventPacket2 extends ControllerEventPacket {
}
