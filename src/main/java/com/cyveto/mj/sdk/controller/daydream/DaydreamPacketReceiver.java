/*
 * Converts one decoded controller event into a ControllerEventPacket. Orientation, accelerometer
 * and gyroscope events are added for every input, while button and touch events are added only
 * when a state changes. Per-instance fields remember the previous button flags and touch phase, so
 * one instance must see the events in the order they arrive.
 */
package com.cyveto.mj.sdk.controller.daydream;

import com.google.vr.vrcore.controller.api.ControllerAccelEvent;
import com.google.vr.vrcore.controller.api.ControllerButtonEvent;
import com.google.vr.vrcore.controller.api.ControllerEventPacket;
import com.google.vr.vrcore.controller.api.ControllerGyroEvent;
import com.google.vr.vrcore.controller.api.ControllerOrientationEvent;
import com.google.vr.vrcore.controller.api.ControllerTouchEvent;

public class DaydreamPacketReceiver {
    private boolean lastClick;
    private boolean lastHome;
    private boolean lastApp;
    private boolean lastVolumeUp;
    private boolean lastVolumeDown;
    private int lastTouchAction = 0;
    private float lastTouchX, lastTouchY;
    // When set, every home press reports a down event, even while home is already held
    private boolean isNewRestoration = false;

    /**
     * Returns null only for null input, which makes the caller skip sending; otherwise it returns
     * a packet even when no button or touch changed, with events added in the order the calls
     * below run.
     */
    public ControllerEventPacket receiverEventPacket(DaydreamController.GattEventPacket gattEventPacket) {
        ControllerEventPacket eventPacket = new ControllerEventPacket();
        if (gattEventPacket == null) {
            return null;
        }
        receiveOrientation(eventPacket, gattEventPacket);

        receiveAccelerator(eventPacket, gattEventPacket);

        receiveGyroscope(eventPacket, gattEventPacket);

        receiveButton(eventPacket, gattEventPacket);

        receiveTouchpad(eventPacket, gattEventPacket);

        return eventPacket;
    }

    public void receiveButton(ControllerEventPacket eventPacket, DaydreamController.GattEventPacket event) {
        if (event == null) {
            return;
        }
        // Exactly seven flags are required, and indices 0 and 4 are never read; any other length
        // adds no button events and keeps the old state, so a release is reported only once a
        // valid array arrives.
        if (event.buttons == null || event.buttons.length != 7) {
            return;
        }

        // Edge detection: if click is true in three packets in a row and then false, this gives
        // one down event on the first packet, nothing on the next two, and one up event on the
        // fourth.
        if (event.buttons[1] && !lastClick) {
            lastClick = true;
            addButton(eventPacket, event.timestamp, 1, true);
        } else if (!event.buttons[1] && lastClick) {
            lastClick = false;
            addButton(eventPacket, event.timestamp, 1, false);
        }

        // The down branch is taken whenever the flag is true and isNewRestoration is set, even if
        // lastHome is already true.
        if(event.buttons[2] && (isNewRestoration || !lastHome)){
            lastHome = true;
            addButton(eventPacket, event.timestamp, 2, true);
        } else if (!event.buttons[2] && lastHome) {
            lastHome = false;
            addButton(eventPacket, event.timestamp, 2, false);
        }

        if (event.buttons[3] && !lastApp) {
            lastApp = true;
            addButton(eventPacket, event.timestamp, 3, true);
        } else if (!event.buttons[3] && lastApp) {
            lastApp = false;
            addButton(eventPacket, event.timestamp, 3, false);
        }

        if (event.buttons[5] && !lastVolumeUp) {
            lastVolumeUp = true;
            addButton(eventPacket, event.timestamp, 5, true);
        } else if (!event.buttons[5] && lastVolumeUp) {
            lastVolumeUp = false;
            addButton(eventPacket, event.timestamp, 5, false);
        }

        if (event.buttons[6] && !lastVolumeDown) {
            lastVolumeDown = true;
            addButton(eventPacket, event.timestamp, 6, true);
        } else if (!event.buttons[6] && lastVolumeDown) {
            lastVolumeDown = false;
            addButton(eventPacket, event.timestamp, 6, false);
        }


    }

    /**
     * The keyCode is the same index used into the buttons array, and it is stored directly as the
     * button code; every button event gets controller id 6.
     */
    private void addButton(ControllerEventPacket eventPacket, long time, int keyCode, boolean isDown) {
        ControllerButtonEvent buttonEvent = eventPacket.addButtonEvent();
        buttonEvent.controllerId = 6;
        buttonEvent.timestampNanos = time;
        buttonEvent.down = isDown;
        buttonEvent.button = keyCode;
    }

    public void receiveTouchpad(ControllerEventPacket eventPacket, DaydreamController.GattEventPacket event) {
        if (event == null) {
            return;
        }
        // Touch is inferred from nonzero coordinates, so a contact exactly at (0,0) reads as
        // released.
        boolean isTouched = event.touchpadX != 0 || event.touchpadY != 0;
        // Example: the touch sequence (0.3,0.5), (0.4,0.5), (0,0) yields down, move, then up at
        // (0.4,0.5); the next touch starts again with down, because the phase is then 3.
        if (isTouched) {
            // 1 = down, 2 = move, 3 = up
            if (lastTouchAction == 1 || lastTouchAction == 2) {
                lastTouchAction = 2;
            } else {
                lastTouchAction = 1;
            }
            ControllerTouchEvent touchEvent = eventPacket.addTouchEvent();
            touchEvent.timestampNanos = event.timestamp;
            touchEvent.controllerId = 1;
            touchEvent.fingerId = 1;
            touchEvent.action = lastTouchAction;

            touchEvent.x = event.touchpadX;
            touchEvent.y = event.touchpadY;
            lastTouchX = touchEvent.x;
            lastTouchY = touchEvent.y;
        } else {
            // An up event is emitted once after down or move; later untouched packets find phase 3
            // (or the initial 0) and add nothing.
            if(lastTouchAction == 1 || lastTouchAction == 2){
                lastTouchAction = 3;
                ControllerTouchEvent touchEvent = eventPacket.addTouchEvent();
                touchEvent.timestampNanos = event.timestamp;
                touchEvent.controllerId = 1;
                touchEvent.fingerId = 1;
                touchEvent.action = lastTouchAction;
                // The current coordinates are zero here, so the up event reuses the last touched
                // position.
                touchEvent.x = lastTouchX;
                touchEvent.y = lastTouchY;
            }
        }
    }

    public void receiveOrientation(ControllerEventPacket eventPacket, DaydreamController.GattEventPacket event) {
        if (event == null) {
            return;
        }
        // The quaternion components are copied unchanged, with controller id 5.
        ControllerOrientationEvent orientationEvent = eventPacket.addOrientationEvent();
        orientationEvent.timestampNanos = event.timestamp;
        orientationEvent.controllerId = 5;
        orientationEvent.qx = event.orientationX;
        orientationEvent.qy = event.orientationY;
        orientationEvent.qz = event.orientationZ;
        orientationEvent.qw = event.orientationW;

    }

    public void receiveGyroscope(ControllerEventPacket eventPacket, DaydreamController.GattEventPacket event) {
        if (event == null) {
            return;
        }
        // The gyroscope axes are copied as given, with controller id 2.
        ControllerGyroEvent gyroEvent = eventPacket.addGyroEvent();
        gyroEvent.timestampNanos = event.timestamp;
        gyroEvent.controllerId = 2;
        gyroEvent.x = event.gyroX;
        gyroEvent.y = event.gyroY;
        gyroEvent.z = event.gyroZ;
    }

    public void receiveAccelerator(ControllerEventPacket eventPacket, DaydreamController.GattEventPacket event) {
        if (event == null) {
            return;
        }
        // The accelerometer axes are copied as given, with controller id 3.
        ControllerAccelEvent accelEvent = eventPacket.addAccelEvent();
        accelEvent.timestampNanos = event.timestamp;
        accelEvent.controllerId = 3;
        accelEvent.x = event.accelX;
        accelEvent.y = event.accelY;
        accelEvent.z = event.accelZ;
    }
}
