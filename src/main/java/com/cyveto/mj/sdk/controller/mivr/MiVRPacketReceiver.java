/*
 * Turns one MiVRControllerState snapshot into a ControllerEventPacket of orientation,
 * accelerometer, gyro, touch and button events. receiveEventPacket fills one packet in a fixed
 * order: sensors, then touchpad, then buttons. Each step appends its events to that same packet.
 * The instance keeps the last button and touch states between calls, and emits button and touch
 * events only when a frame differs from that stored state. For that reason one receiver must be
 * fed the frames of one controller, in order.
 */
package com.cyveto.mj.sdk.controller.mivr;

import com.google.vr.vrcore.controller.api.ControllerAccelEvent;
import com.google.vr.vrcore.controller.api.ControllerButtonEvent;
import com.google.vr.vrcore.controller.api.ControllerEventPacket;
import com.google.vr.vrcore.controller.api.ControllerGyroEvent;
import com.google.vr.vrcore.controller.api.ControllerOrientationEvent;
import com.google.vr.vrcore.controller.api.ControllerTouchEvent;

import java.util.Random;

public class MiVRPacketReceiver {


    /**
     * Pressed state of each button in the previous frame. Each new frame is compared against these
     * fields, so a down or up event is emitted only on a change.
     */
    private boolean lastClick;
    private boolean lastApp;
    private boolean lastHome;

    /**
     * Last touched point. It is kept so the release event can be placed where the finger was,
     * because a frame without touch has both coordinates at zero.
     */
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Holds 1, 2 or 3 from the last emitted touch event, or 0 before any touch. Both 3 and 0 mean
     * the next touch starts with a down.
     */
    private int lastTouchAction;
    private Random random = new Random();
    /**
     * When true, a held home button sends a new down event on every frame, not only on the press.
     */
    private boolean isNewRestoration = false;

    /**
     * Returns null for a null state. Otherwise the packet always holds one orientation, one accel
     * and one gyro event, and touch or button events only when something changed.
     */
    public ControllerEventPacket receiveEventPacket(MiVRControllerState packet) {
        if (packet == null) {
            return null;
        }

        ControllerEventPacket eventPacket = new ControllerEventPacket();
        receiveSensor(eventPacket, packet);
        receiveTouchpad(eventPacket, packet);
        receiveButton(eventPacket, packet);
        return eventPacket;
    }

    /**
     * 处理按键
     */
    public void receiveButton(ControllerEventPacket eventPacket, MiVRControllerState controllerState) {

        if (controllerState == null) {
            return;
        }

        // The array needs at least three entries: index 0 is click, 1 is app and 2 is home. A
        // shorter array throws ArrayIndexOutOfBoundsException.
        boolean[] newButtons = controllerState.buttonStates;

        // 按键码：1 click，3 app，2 home
        if (newButtons[0] && !lastClick) {
            // Edge detection: over three frames pressed, pressed, released, the click button gives
            // one down on the first frame, nothing on the second and one up on the third.
            lastClick = true;
            addButton(eventPacket, controllerState.timestamp, 1, true);
        } else if (!newButtons[0] && lastClick) {
            lastClick = false;
            addButton(eventPacket, controllerState.timestamp, 1, false);
        }

        if ((newButtons[1] && !lastApp)) {
            lastApp = true;
            addButton(eventPacket, controllerState.timestamp, 3, true);
        } else if (!newButtons[1] && lastApp) {
            lastApp = false;
            addButton(eventPacket, controllerState.timestamp, 3, false);
        }

        // Unlike click and app, the down branch here also runs while isNewRestoration is true,
        // even if home is already down.
        if (newButtons[2] && (isNewRestoration || !lastHome)) {
            lastHome = true;
            addButton(eventPacket, controllerState.timestamp, 2, true);
        } else if (!newButtons[2] && lastHome) {
            lastHome = false;
            addButton(eventPacket, controllerState.timestamp, 2, false);

        }

    }

    private void addButton(ControllerEventPacket eventPacket, long time, int keyCode, boolean isDown) {

        ControllerButtonEvent action = eventPacket.addButtonEvent();
        // Every button event carries controller id 6. The state's timestamp is stored as
        // timestampNanos with no conversion.
        action.controllerId = 6;
        action.timestampNanos = time;
        action.down = isDown;
        action.button = keyCode;
    }

    /**
     * 处理触摸板事件
     */
    public void receiveTouchpad(ControllerEventPacket eventPacket, MiVRControllerState controllerState) {
        if (controllerState == null) {
            return;
        }
        boolean isTouch = false;
        // A touch is recognised only by a non-zero coordinate, so a finger exactly at (0, 0) reads
        // as no touch.
        if (controllerState.touchPosX != 0f || controllerState.touchPosY != 0f) {
            isTouch = true;
        }
        // 触摸动作：1 按下，2 移动，3 抬起
        if (isTouch) {
            // The first frame with a touch sends 1 (down), and each later touch frame sends 2
            // (move), so a long touch emits 1,2,2,2…
            if (lastTouchAction == 1 || lastTouchAction == 2) {
                lastTouchAction = 2;
            } else {
                lastTouchAction = 1;
            }
            ControllerTouchEvent action = eventPacket.addTouchEvent();
            action.timestampNanos = controllerState.timestamp;
            action.controllerId = 1;
            action.fingerId = 1;
            action.action = lastTouchAction;

            action.x = controllerState.touchPosX;
            action.y = controllerState.touchPosY;
            lastTouchX = action.x;
            lastTouchY = action.y;
        } else if (lastTouchAction == 1 || lastTouchAction == 2) {
            lastTouchAction = 3;
            ControllerTouchEvent action = eventPacket.addTouchEvent();
            action.timestampNanos = controllerState.timestamp;
            action.controllerId = 1;
            action.fingerId = 1;
            action.action = lastTouchAction;

            action.x = lastTouchX;
            action.y = lastTouchY;
        }
    }

    /**
     * 处理传感器事件
     */
    public void receiveSensor(ControllerEventPacket eventPacket, MiVRControllerState controllerState) {

        if (controllerState == null) {
            return;
        }

        ControllerOrientationEvent action = eventPacket.addOrientationEvent();
        action.timestampNanos = controllerState.timestamp;
        action.controllerId = 5;
        action.qx = controllerState.orientationX;
        action.qy = controllerState.orientationY;
        // The output is (x, y, -z, -w), which is the negation of (-x, -y, z, w). Since q and -q
        // describe the same rotation, this equals that form.
        action.qz = -controllerState.orientationZ;
        action.qw = -controllerState.orientationW;

        // One random value in [0, 1) is added to all three axes around a gravity vector on y. For
        // example, r = 0.25 gives (0.25, 10.05, 0.25).
        float r = random.nextFloat();
        ControllerAccelEvent actionAccel = eventPacket.addAccelEvent();
        actionAccel.timestampNanos = controllerState.timestamp;
        actionAccel.controllerId = 3;
        actionAccel.x = -0f + r;
        actionAccel.y = 9.8f + r;
        actionAccel.z = 0f + r;

        ControllerGyroEvent actionGyro = eventPacket.addGyroEvent();
        actionGyro.timestampNanos = controllerState.timestamp;
        actionGyro.controllerId = 2;
        // The gyro is always reported as a zero rotation rate.
        actionGyro.x = 0f;
        actionGyro.y = 0f;
        actionGyro.z = 0f;


    }
}
