/*
 * Plain decoded state filled by MiVRController: three button flags, touch flag and position,
 * orientation quaternion parts and a nanosecond timestamp, all starting at false or zero.
 */
package com.cyveto.mj.sdk.controller.mivr;

public class MiVRControllerState {

    private final int ButtonCount = 3;

    public boolean[] buttonStates = new boolean[ButtonCount];
    public boolean isTouching = false;
    public float orientationW = 0.0f;
    public float orientationX = 0.0f;
    public float orientationY = 0.0f;
    public float orientationZ = 0.0f;
    public float touchPosX = 0.0f;
    public float touchPosY = 0.0f;
    public long timestamp;

    public MiVRControllerState() {

    }
}
