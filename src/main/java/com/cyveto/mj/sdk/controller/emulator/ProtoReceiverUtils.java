/*
 * Converts a phone event decoded from protobuf into a controller event packet.
 * msgToControllerEventPacket picks one converter by the event's type; each converter returns early
 * when its sub-event is null, otherwise it appends events to the shared packet: one event for
 * sensor and button types, one per pointer for touch. Accelerometer, gyroscope and orientation
 * vectors are remapped from the phone's axes to the controller's: x becomes -x, y becomes -z and z
 * becomes y.
 */
package com.cyveto.mj.sdk.controller.emulator;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.google.vr.vrcore.controller.api.ControllerAccelEvent;
import com.google.vr.vrcore.controller.api.ControllerButtonEvent;
import com.google.vr.vrcore.controller.api.ControllerEventPacket;
import com.google.vr.vrcore.controller.api.ControllerGyroEvent;
import com.google.vr.vrcore.controller.api.ControllerOrientationEvent;
import com.google.vr.vrcore.controller.api.ControllerTouchEvent;

public class ProtoReceiverUtils {


    /**
     * Returns null only for null input; an unknown type, or a type whose sub-event is null, yields
     * an empty packet. Each converter sets controllerId to the same number as the case that
     * selects it, e.g. type 3 gives an accel event with controllerId 3.
     */
    public static ControllerEventPacket msgToControllerEventPacket(Protos.PhoneEvent phoneEvent) {
        if (phoneEvent == null)
            return null;
        ControllerEventPacket packet = new ControllerEventPacket();
        switch (phoneEvent.type) {
            case 3:
                msgToAccelEvent(packet, phoneEvent);
                break;
            case 2:
                msgToGyroEvent(packet, phoneEvent);
                break;
            case 1:
                msgToTouchEvent(packet, phoneEvent);
                break;
            case 6:
                msgToButtonEvent(packet, phoneEvent);
                break;
            case 5:
                msgToOrientationEvent(packet, phoneEvent);
                break;
        }
        return packet;
    }


    private static void msgToButtonEvent(ControllerEventPacket packet, Protos.PhoneEvent phoneEvent) {
        if (phoneEvent == null)
            return;
        if (phoneEvent.keyEvent == null)
            return;
        ControllerButtonEvent buttonEvent = packet.addButtonEvent();
        buttonEvent.controllerId = 6;
        // Unlike the sensor converters, the timestamp is taken here on receipt, not from the phone
        // event; any action other than ACTION_DOWN counts as a release.
        buttonEvent.timestampNanos = System.nanoTime();
        buttonEvent.down = phoneEvent.keyEvent.action == KeyEvent.ACTION_DOWN;
        // Android key codes mapped to controller buttons
        switch (phoneEvent.keyEvent.code) {
            case KeyEvent.KEYCODE_HOME:
                buttonEvent.button = 2;
                break;
            case KeyEvent.KEYCODE_ENTER:
                buttonEvent.button = 1;
                break;
            case KeyEvent.KEYCODE_MENU:
                buttonEvent.button = 3;
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                buttonEvent.button = 5;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                buttonEvent.button = 6;
                break;
        }
    }

    private static void msgToAccelEvent(ControllerEventPacket packet, Protos.PhoneEvent phoneEvent) {
        if (phoneEvent == null)
            return;
        if (phoneEvent.accelerometerEvent == null)
            return;
        ControllerAccelEvent accelEvent = packet.addAccelEvent();
        accelEvent.timestampNanos = phoneEvent.accelerometerEvent.timestamp;
        accelEvent.controllerId = 3;
        // Example: a phone reading (1, 2, 3) becomes (-1, -3, 2).
        accelEvent.x = -phoneEvent.accelerometerEvent.x;
        accelEvent.y = -phoneEvent.accelerometerEvent.z;
        accelEvent.z = phoneEvent.accelerometerEvent.y;
    }

    private static void msgToGyroEvent(ControllerEventPacket packet, Protos.PhoneEvent phoneEvent) {
        if (phoneEvent == null)
            return;
        if (phoneEvent.gyroscopeEvent == null)
            return;
        ControllerGyroEvent gyroEvent = packet.addGyroEvent();
        gyroEvent.timestampNanos = phoneEvent.gyroscopeEvent.timestamp;
        gyroEvent.controllerId = 2;
        // Same remap as the accelerometer, so a rate of (0.5, 0, -1) becomes (-0.5, 1, 0).
        gyroEvent.x = -phoneEvent.gyroscopeEvent.x;
        gyroEvent.y = -phoneEvent.gyroscopeEvent.z;
        gyroEvent.z = phoneEvent.gyroscopeEvent.y;
    }

    public static void msgToOrientationEvent(ControllerEventPacket packet, Protos.PhoneEvent phoneEvent) {
        if (phoneEvent == null)
            return;
        if (phoneEvent.orientationEvent == null)
            return;
        ControllerOrientationEvent event = packet.addOrientationEvent();
        event.timestampNanos = phoneEvent.orientationEvent.timestamp;
        event.controllerId = 5;
        event.qx = -phoneEvent.orientationEvent.x;
        event.qy = -phoneEvent.orientationEvent.z;
        event.qz = phoneEvent.orientationEvent.y;
        // w is copied unchanged, while the vector part takes the same axis remap as the sensors.
        event.qw = phoneEvent.orientationEvent.w;
    }


    public static void msgToTouchEvent(ControllerEventPacket packet, Protos.PhoneEvent phoneEvent) {
        if (phoneEvent == null)
            return;
        if (phoneEvent.motionEvent == null)
            return;
        Protos.PhoneEvent.MotionEvent.Pointer[] pointers = phoneEvent.motionEvent.pointers;
        if (pointers == null || pointers.length == 0)
            return;
        // Every pointer gets its own touch event sharing the motion's action and timestamp; an
        // action not listed below leaves action unassigned on all of them.
        for (Protos.PhoneEvent.MotionEvent.Pointer pointer : pointers) {
            ControllerTouchEvent event = packet.addTouchEvent();
            // Android motion actions mapped to controller touch actions
            switch (phoneEvent.motionEvent.action) {
                case MotionEvent.ACTION_DOWN:
                    event.action = 1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    event.action = 2;
                    break;
                case MotionEvent.ACTION_UP:
                    event.action = 3;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    event.action = 4;
                    break;
            }
            event.timestampNanos = phoneEvent.motionEvent.timestamp;
            event.controllerId = 1;
            // Coordinates and pointer id are passed through as sent, without scaling.
            event.x = pointer.normalizedX;
            event.y = pointer.normalizedY;
            event.fingerId = pointer.id;
        }
    }
}
