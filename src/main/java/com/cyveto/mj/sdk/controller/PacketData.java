/*
 * Mutable output object that the native GetPacketData fills with one parsed controller sample.
 * Cobra02Controller reuses a single instance for every packet.
 */
package com.cyveto.mj.sdk.controller;

public class PacketData {
    public int keyState;
    public boolean touched;
    public float touchpadX;
    public float touchpadY;
    public float orientationX;
    public float orientationY;
    public float orientationZ;
    public float orientationW;
    public float accelX;
    public float accelY;
    public float accelZ;
    public float gyroX;
    public float gyroY;
    public float gyroZ;
    public long timestamp;
}
