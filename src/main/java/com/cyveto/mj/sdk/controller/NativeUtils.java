/*
 * Loads the nativeutils library when the class is first used, and exposes native joystick setup
 * and packet parsing.
 */
package com.cyveto.mj.sdk.controller;

public class NativeUtils {
    public static final String TAG =  "NativeUtils";
    static {
        System.loadLibrary("nativeutils");
    }
    public static native void SetJoystick(String manuID, String productID, String hid);
    public static native boolean GetPacketData(byte[] values, PacketData data);
}
