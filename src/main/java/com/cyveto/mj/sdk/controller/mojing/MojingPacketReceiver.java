/*
 * Converts a parsed MojingController frame into a ControllerEventPacket, using only controller A.
 * receiveEventPacket runs the sensor, touchpad and button steps in that order on one packet. Raw
 * sensor counts are scaled into m/s² and rad/s. The touch position comes from the A block and the
 * touch flag from the status byte, while key bits become edge-triggered button events. Button and
 * touch state is kept in fields between calls, so frames must arrive in order through one
 * instance. Controller time is treated as milliseconds and converted to nanoseconds.
 */
package com.cyveto.mj.sdk.controller.mojing;

import com.cyveto.mj.sdk.controller.utils.ByteUtil;
import com.google.vr.vrcore.controller.api.ControllerAccelEvent;
import com.google.vr.vrcore.controller.api.ControllerButtonEvent;
import com.google.vr.vrcore.controller.api.ControllerEventPacket;
import com.google.vr.vrcore.controller.api.ControllerGyroEvent;
import com.google.vr.vrcore.controller.api.ControllerOrientationEvent;
import com.google.vr.vrcore.controller.api.ControllerTouchEvent;

import java.util.concurrent.TimeUnit;

/**
 * 处理原始数据的类
 */

public class MojingPacketReceiver {


    /**
     * Pressed state of each key in the previous frame. A change against these fields is what
     * produces a down or up event.
     */
    private boolean lastClick;
    private boolean lastApp;
    private boolean lastHome;
    private boolean lastVolumeUp;
    private boolean lastVolumeDown;

    private float lastTouchX;
    private float lastTouchY;
    private int lastTouchAction;
    /**
     * When true, a held home key sends another down event on every frame, not only on the press.
     */
    private boolean isNewRestoration = false;

    /**
     * 处理原始数据
     */
    public ControllerEventPacket receiveEventPacket(MojingController packet) {
        if (packet == null) {
            return null;
        }

        ControllerEventPacket eventPacket = new ControllerEventPacket();
        // Sensors come from controller A only; no step in this class reads joystickB.
        receiveSensor(eventPacket, packet.getJoystickA());
        receiveTouchpad(eventPacket, packet);
        receiveButton(eventPacket, packet);
        return eventPacket;
    }

    /**
     * 处理按键事件
     */
    public void receiveButton(ControllerEventPacket eventPacket, MojingController mojingController) {

        if (mojingController == null) {
            return;
        }
        MojingController.Controller controller = mojingController.getJoystickA();
        if (controller == null) {
            return;
        }

        // Only the first key byte is read. Its bits are 0x01 click, 0x02 app, 0x04 home, 0x08
        // volume down and 0x10 volume up. For example, keyStatus[0] = 0x05 means click and home
        // are held.
        byte[] keyStatus = controller.getKeyStatus();
        int click = keyStatus[0] & 0x01;
        int app = keyStatus[0] & 0x02;
        int home = keyStatus[0] & 0x04;
        int volumeDown = keyStatus[0] & 0x08;
        int volumeUp = keyStatus[0] & 0x10;


        int self = mojingController.getJoystickAstatus();
        int resetA = self & 0x02;

        // 按键码：1 click，2 home，3 app，5 音量+，6 音量-
        if (click == 0x01 && !lastClick) {
            // Every key follows the same edge rule: a down event only when the bit is set and the
            // stored state is up, and an up event only on the reverse. A key held over many frames
            // therefore gives one down.
            lastClick = true;
            addButton(eventPacket, controller.getTime(), 1, true);
        } else if (click != 0x01 && lastClick) {
            lastClick = false;
            addButton(eventPacket, controller.getTime(), 1, false);
        }

        // The home down branch also fires while isNewRestoration is true, even when home is
        // already held.
        if (home == 0x04 && (isNewRestoration || !lastHome)) {
            lastHome = true;
            addButton(eventPacket, controller.getTime(), 2, true);
        } else if (home != 0x04 && lastHome) {
            lastHome = false;
            addButton(eventPacket, controller.getTime(), 2, false);

        }

        if ((app == 0x02 && !lastApp)) {
            lastApp = true;
            addButton(eventPacket, controller.getTime(), 3, true);
        } else if (app != 0x02 && lastApp) {
            lastApp = false;
            addButton(eventPacket, controller.getTime(), 3, false);
        }

        if ((volumeUp == 0x10 && !lastVolumeUp)) {
            lastVolumeUp = true;
            addButton(eventPacket, controller.getTime(), 5, true);
        } else if (volumeUp != 0x10 && lastVolumeUp) {
            lastVolumeUp = false;
            addButton(eventPacket, controller.getTime(), 5, false);
        }

        if ((volumeDown == 0x08 && !lastVolumeDown)) {
            lastVolumeDown = true;
            addButton(eventPacket, controller.getTime(), 6, true);
        } else if (volumeDown != 0x08 && lastVolumeDown) {
            lastVolumeDown = false;
            addButton(eventPacket, controller.getTime(), 6, false);
        }


    }

    private void addButton(ControllerEventPacket eventPacket, long time, int keyCode, boolean isDown) {

        ControllerButtonEvent action = eventPacket.addButtonEvent();
        action.controllerId = 6;
        // The controller time is treated as milliseconds; for example, a time of 1500 becomes
        // 1,500,000,000 ns.
        action.timestampNanos = TimeUnit.MILLISECONDS.toNanos(time);
        action.down = isDown;
        action.button = keyCode;
    }

    /**
     * 处理触摸事件
     */
    public void receiveTouchpad(ControllerEventPacket eventPacket, MojingController mojingController) {

        if (mojingController == null) {
            return;
        }
        MojingController.Controller controller = mojingController.getJoystickA();
        if (controller == null) {
            return;
        }

        int self = mojingController.getJoystickAstatus();

        // Touch presence comes from bit 0x10 of the status byte, not from the coordinates. A touch
        // at position 0 is therefore still reported.
        int isTounch = self & 0x10;


        // Each touch byte is padded into a four-byte array for ByteUtil.getInt, and the resulting
        // integer is divided by 255.
        byte[] px = new byte[]{controller.getTouchX(), 0, 0, 0};
        byte[] py = new byte[]{controller.getTouchY(), 0, 0, 0};

        float touchX = ByteUtil.getInt(px);
        float touchY = ByteUtil.getInt(py);
        touchX /= 255;
        touchY /= 255;

        boolean isTouch = false;
        if (isTounch == 0x10)
            isTouch = true;
        // 触摸动作：1 按下，2 移动，3 抬起
        if (isTouch) {
            // Down 1 on the first touched frame, move 2 after it. Release 3 is sent once, at the
            // last touched point.
            if (lastTouchAction == 1 || lastTouchAction == 2) {
                lastTouchAction = 2;
            } else {
                lastTouchAction = 1;
            }
            ControllerTouchEvent action = eventPacket.addTouchEvent();
            action.timestampNanos = TimeUnit.MILLISECONDS.toNanos(controller.getTime());
            action.controllerId = 1;
            action.fingerId = 1;
            action.action = lastTouchAction;

            action.x = touchX;
            action.y = touchY;
            lastTouchX = action.x;
            lastTouchY = action.y;
        } else if (lastTouchAction == 1 || lastTouchAction == 2) {
            lastTouchAction = 3;
            ControllerTouchEvent action = eventPacket.addTouchEvent();
            action.timestampNanos = TimeUnit.MILLISECONDS.toNanos(controller.getTime());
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
    public void receiveSensor(ControllerEventPacket eventPacket, MojingController.Controller controller) {

        if (controller == null) {
            return;
        }

        long x = System.nanoTime();
        float[] s = controller.getLastSensorData();
        // If a sensor array set through setLastSensorData has a length other than ten, the frame
        // gives no sensor events at all.
        if (s.length != 10)
            return;

        long timestamp = TimeUnit.MILLISECONDS.toNanos(controller.getTime());
        ControllerOrientationEvent action = eventPacket.addOrientationEvent();
        action.timestampNanos = timestamp;
        action.controllerId = 5;
        // Only x and y change sign. This is the same rotation as (x, y, -z, -w), because q and -q
        // are equivalent.
        action.qx = -s[0];// 4元数
        action.qy = -s[1];
        action.qz = s[2];
        action.qw = s[3];


        ControllerAccelEvent actionAccel = eventPacket.addAccelEvent();
        actionAccel.timestampNanos = timestamp;
        actionAccel.controllerId = 2;
        // Raw accelerometer counts are multiplied by 0.000488 g per count, then by 9.8 m/s². For
        // example, a raw 2048 gives about 0.999 g, or 9.79 m/s².
        float acc = 0.000488f;
        float g = 9.8f;
        actionAccel.x = s[4] * acc * g;
        actionAccel.y = s[5] * acc * g;
        actionAccel.z = s[6] * acc * g;

        ControllerGyroEvent actionGyro = eventPacket.addGyroEvent();
        actionGyro.timestampNanos = timestamp;
        actionGyro.controllerId = 3;
        // Raw gyro counts map 32768 to 5000 degrees per second, then degrees are converted to
        // radians. For example, a raw 6554 is about 1000 °/s, or 17.45 rad/s.
        actionGyro.x = s[7] * 5000.0f / 32768.0f * 3.1415925f / 180.0f;// 弧度
        actionGyro.y = s[8] * 5000.0f / 32768.0f * 3.1415925f / 180.0f;// 弧度
        actionGyro.z = s[9] * 5000.0f / 32768.0f * 3.1415925f / 180.0f;// 弧度
    }
}
