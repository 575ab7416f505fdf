/* Stand-in for Google VR's HeadTrackingState (not the real library): the app only names the type. */
package com.google.vr.vrcore.common.api;

public class HeadTrackingState {
}
