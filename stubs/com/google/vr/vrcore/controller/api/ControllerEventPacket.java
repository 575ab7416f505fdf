/* Stand-in for Google VR's ControllerEventPacket (not the real library): only the members this app calls. */
package com.google.vr.vrcore.controller.api;

import java.util.ArrayList;

/**
 * Holds the events of one controller update, per kind in the order they were added. Each add
 * method appends a new event and returns it for the caller to fill.
 */
public class ControllerEventPacket {
    private final ArrayList<ControllerAccelEvent> accelEvents = new ArrayList<ControllerAccelEvent>();
    private final ArrayList<ControllerButtonEvent> buttonEvents = new ArrayList<ControllerButtonEvent>();
    private final ArrayList<ControllerGyroEvent> gyroEvents = new ArrayList<ControllerGyroEvent>();
    private final ArrayList<ControllerOrientationEvent> orientationEvents = new ArrayList<ControllerOrientationEvent>();
    private final ArrayList<ControllerTouchEvent> touchEvents = new ArrayList<ControllerTouchEvent>();

    public ControllerAccelEvent addAccelEvent() {
        ControllerAccelEvent event = new ControllerAccelEvent();
        accelEvents.add(event);
        return event;
    }

    public ControllerAccelEvent getAccelEvent(int index) {
        return accelEvents.get(index);
    }

    public int getAccelEventCount() {
        return accelEvents.size();
    }

    public ControllerButtonEvent addButtonEvent() {
        ControllerButtonEvent event = new ControllerButtonEvent();
        buttonEvents.add(event);
        return event;
    }

    public ControllerButtonEvent getButtonEvent(int index) {
        return buttonEvents.get(index);
    }

    public int getButtonEventCount() {
        return buttonEvents.size();
    }

    public ControllerGyroEvent addGyroEvent() {
        ControllerGyroEvent event = new ControllerGyroEvent();
        gyroEvents.add(event);
        return event;
    }

    public ControllerGyroEvent getGyroEvent(int index) {
        return gyroEvents.get(index);
    }

    public int getGyroEventCount() {
        return gyroEvents.size();
    }

    public ControllerOrientationEvent addOrientationEvent() {
        ControllerOrientationEvent event = new ControllerOrientationEvent();
        orientationEvents.add(event);
        return event;
    }

    public ControllerOrientationEvent getOrientationEvent(int index) {
        return orientationEvents.get(index);
    }

    public int getOrientationEventCount() {
        return orientationEvents.size();
    }

    public ControllerTouchEvent addTouchEvent() {
        ControllerTouchEvent event = new ControllerTouchEvent();
        touchEvents.add(event);
        return event;
    }

    public ControllerTouchEvent getTouchEvent(int index) {
        return touchEvents.get(index);
    }

    public int getTouchEventCount() {
        return touchEvents.size();
    }
}
