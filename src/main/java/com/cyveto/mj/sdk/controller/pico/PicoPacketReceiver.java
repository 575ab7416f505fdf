/*
 * Turns the remote service's arrays into one ControllerEventPacket per poll. receiverEventPacket
 * reads the sensor, acceleration and key arrays and passes them to the receive* methods, which
 * append orientation, acceleration, button and touch events that share one wall-clock time.
 * Buttons and touch keep state across calls and emit edges such as press, release, touch down,
 * move and up rather than levels, so one instance must be reused for successive polls.
 */
package com.cyveto.mj.sdk.controller.pico;

import com.google.vr.vrcore.controller.api.ControllerAccelEvent;
import com.google.vr.vrcore.controller.api.ControllerButtonEvent;
import com.google.vr.vrcore.controller.api.ControllerEventPacket;
import com.google.vr.vrcore.controller.api.ControllerGyroEvent;
import com.google.vr.vrcore.controller.api.ControllerOrientationEvent;
import com.google.vr.vrcore.controller.api.ControllerTouchEvent;
import com.picovr.picovrlib.hummingbird.HummingBirdAIDLService;

public class PicoPacketReceiver {

    // 0 none, 1 down, 2 move, 3 up
    private int lastTouchAction = 0;
    /**
     * This is the position of the latest touch event, reused for the up event, which has no
     * position of its own.
     */
    private float lastTouchX;
    private float lastTouchY;
    private boolean lastClick, lastApp, lastHome, lastVolumeUp, lastVolumeDown;

    /**
     * When true, a held home key emits a down event on every call instead of only on its press
     * edge.
     */
    private boolean isNewRestoration = false;

    public ControllerEventPacket receiverEventPacket(HummingBirdAIDLService msHbService) {
        ControllerEventPacket packet = new ControllerEventPacket();

        if (msHbService == null) {
            return null;
        }

        // Milliseconds times 1,000,000 gives nanoseconds, but the resolution is still one
        // millisecond.
        long timeNanos = System.currentTimeMillis()*1000000;

        float[] sensors = msHbService.getHBSensorState();
        receiveOrientation(packet, sensors, timeNanos);

        float[] accel = msHbService.getAcceleration();
        receiveAccelerator(packet, accel, timeNanos);

        int[] button_event = msHbService.getHBKeyEvent();
        receiveButton(packet, button_event, timeNanos);

        int[] touch_event = msHbService.getHBKeyEvent();
        receiveTouchpad(packet, touch_event, timeNanos);

        return packet;
    }

    /**
     * Emits events only on changes: a key going from up to down adds a down event, down to up adds
     * an up event, and an unchanged key adds nothing. The button codes used are click 1, home 2,
     * app 3, volume up 5 and volume down 6.
     */
    public void receiveButton(ControllerEventPacket packet, int[] keyEvent, long timeNanos) {
        if (keyEvent == null || keyEvent.length < 8) {
            return;
        }

        boolean touchFlag = keyEvent[1] == 1;
        boolean touchpadFlag = keyEvent[0] == 1;
        boolean appFlag = keyEvent[3] == 1;
        boolean clickFlag = keyEvent[4] == 1;
        boolean homeFlag = keyEvent[2] == 1;
        boolean volumeUpFlag = keyEvent[5] == 1;
        boolean volumeDownFlag = keyEvent[6] == 1;

        // Together with the check above, only arrays of exactly eight entries are used, and any
        // value other than 1 counts as released.
        if (keyEvent == null || keyEvent.length != 8) {
            return;
        }

        if (clickFlag && !lastClick) {
            lastClick = true;
            addButton(packet, timeNanos, 1, true);
        } else if (!clickFlag && lastClick) {
            lastClick = false;
            addButton(packet, timeNanos, 1, false);
        }

        if (homeFlag && (isNewRestoration || !lastHome)) {
            lastHome = true;
            addButton(packet, timeNanos, 2, true);
        } else if (!homeFlag && lastHome) {
            lastHome = false;
            addButton(packet, timeNanos, 2, false);
        }

        if (appFlag && !lastApp) {
            lastApp = true;
            addButton(packet, timeNanos, 3, true);
        } else if (!appFlag && lastApp) {
            lastApp = false;
            addButton(packet, timeNanos, 3, false);
        }

        if (volumeUpFlag && !lastVolumeUp) {
            lastVolumeUp = true;
            addButton(packet, timeNanos, 5, true);
        } else if (!volumeUpFlag && lastVolumeUp) {
            lastVolumeUp = false;
            addButton(packet, timeNanos, 5, false);
        }

        if (volumeDownFlag && !lastVolumeDown) {
            lastVolumeDown = true;
            addButton(packet, timeNanos, 6, true);
        } else if (!volumeDownFlag && lastVolumeDown) {
            lastVolumeDown = false;
            addButton(packet, timeNanos, 6, false);
        }

    }

    private void addButton(ControllerEventPacket packet, long timeNanos, int button, boolean down) {
        ControllerButtonEvent event = packet.addButtonEvent();
        event.controllerId = 6;
        event.timestampNanos = timeNanos;
        event.down = down;
        event.button = button;
    }

    /**
     * Reads x from index 1 and y from index 0, flipping y to 255 - y when it is nonzero, so 55
     * becomes 200 and 0 stays 0. While touching it emits action 1 on the first sample and 2 after
     * that. The first non-touching sample then emits 3 at the last position, and later idle
     * samples emit nothing. Coordinates stay as raw 0..255 values.
     */
    public void receiveTouchpad(ControllerEventPacket packet, int[] touchEvent, long timeNanos) {
        if (touchEvent == null || touchEvent.length < 8) {
            return;
        }
        int realTouchX = touchEvent[1];
        int realTouchY = touchEvent[0];

        if (realTouchY != 0) {
            realTouchY = 255 - realTouchY;
        }

        boolean touching = (realTouchX != 0 || realTouchY != 0);

        if (touching) {
            if (lastTouchAction == 1 || lastTouchAction == 2) {
                lastTouchAction = 2;
            } else {
                lastTouchAction = 1;
            }
            ControllerTouchEvent event = packet.addTouchEvent();
            event.timestampNanos = timeNanos;
            event.controllerId = 1;
            event.fingerId = 1;
            event.action = lastTouchAction;
            event.x = realTouchX;
            event.y = realTouchY;
            lastTouchX = event.x;
            lastTouchY = event.y;
        } else if (lastTouchAction == 1 || lastTouchAction == 2) {

            lastTouchAction = 3;
            ControllerTouchEvent event = packet.addTouchEvent();
            event.timestampNanos = timeNanos;
            event.controllerId = 1;
            event.fingerId = 1;
            event.action = lastTouchAction;
            event.x = lastTouchX;
            event.y = lastTouchY;
        }
    }

    /**
     * Reads the array as w, x, y, z and negates x and y; any elements past index 3 are ignored.
     */
    public void receiveOrientation(ControllerEventPacket packet, float[] sensors, long timeNanos) {
        if (sensors == null || sensors.length < 4) {
            return;
        }

        ControllerOrientationEvent event = packet.addOrientationEvent();
        event.timestampNanos = timeNanos;
        event.controllerId = 5;

        event.qx = -1 * sensors[1];
        event.qy = -1 * sensors[2];
        event.qz = sensors[3];
        event.qw = sensors[0];
    }

    /**
     * Copies the decoded rates and keeps the packet's rollover-extended timestamp instead of
     * wall-clock time; a null packet adds nothing.
     */
    public void receiveGyroscope(ControllerEventPacket packet, PicoController.GattEventPacket gattEvent) {
        if (gattEvent == null) {
            return;
        }

        ControllerGyroEvent event = packet.addGyroEvent();
        event.timestampNanos = gattEvent.timestamp;
        event.controllerId = 2;
        event.x = gattEvent.gyroX;
        event.y = gattEvent.gyroY;
        event.z = gattEvent.gyroZ;
    }

    /**
     * Only null is screened here, so the array must hold at least three values, read as x, y and
     * z.
     */
    public void receiveAccelerator(ControllerEventPacket packet, float[] accelerator, long timeNanos) {
        if (accelerator == null) {
            return;
        }

        ControllerAccelEvent event = packet.addAccelEvent();
        event.timestampNanos = timeNanos;
        event.controllerId = 3;
        event.x = accelerator[0];
        event.y = accelerator[1];
        event.z = accelerator[2];
    }
}
