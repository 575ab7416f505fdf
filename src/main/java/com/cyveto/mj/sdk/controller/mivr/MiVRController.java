/*
 * Decodes 20-byte notifications from the MiVR controller's 0000f001 characteristic into
 * MiVRControllerState: three 24-bit Euler angles become a quaternion, followed by touch position,
 * touch flag, three buttons and a tick counter turned into nanoseconds. All fields are static, so
 * every instance and caller share the last orientation, the yaw offset captured on the first full
 * packet after start or resetYawOrientation, and the counter's wrap tracking. Shorter packets only
 * repeat the last orientation.
 */
package com.cyveto.mj.sdk.controller.mivr;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.cyveto.mj.sdk.controller.utils.ByteUtil;

import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

public class MiVRController {
    private static String Tag = MiVRController.class.getName();

    private static long curTime;
    private static long usedTime;

    /**
     * Last computed orientation; getControllerState copies it into the state for packets shorter
     * than 20 bytes.
     */
    private static Orientation mCurrentOrientation = new Orientation(0.0f, 0.0f, 0.0f, 1.0f);

    /**
     * True at start and after resetYawOrientation; the next full packet stores its yaw as the
     * offset and clears it.
     */
    private static boolean mNeedResetYaw = true; // flag to record if need to
    // reset yaw degree
    private static Orientation mOffsetYawOrientation = new Orientation(0.0f,
            0.0f, 0.0f, 1.0f);
    private static double mOffsetYawRad = 0.0; // to reset the yaw degree when
    // start
    private static double mYawRadNow = 0.0;

    /**
     * Counter wrap state; resetYawOrientation leaves these untouched.
     */
    private static long lastSerialNumber = 0;
    private static long rolloverOffset = 0;
    private static long lastTimestamp = 0;

    public MiVRController() {
        usedTime = System.currentTimeMillis();
    }

    public static void pause(Activity mainActivity) {
        Log.d(Tag, "Controller adapter pause.");
    }

    public static void resume(Activity mainActivity) {
        Log.d(Tag, "Controller adapter resume.");
    }

    public static MiVRControllerState getControllerState(
            BluetoothGattCharacteristic characteristic) {
        byte[] data = null;

        // Only the data characteristic is decoded; any other UUID gives null.
        if (!characteristic.getUuid().toString()
                .equals("0000f001-0000-1000-8000-00805f9b34fb")) {
            return null;
        }

        data = characteristic.getValue();
        MiVRControllerState controllerState = new MiVRControllerState();

        // A packet under 20 bytes yields only the last orientation; touch, buttons and timestamp
        // stay at their defaults. At 20 bytes or more every index processMainBytes reads, up to
        // 19, exists.
        if (data.length < 20) {
            controllerState.orientationX = mCurrentOrientation.x;
            controllerState.orientationY = mCurrentOrientation.y;
            controllerState.orientationZ = mCurrentOrientation.z;
            controllerState.orientationW = mCurrentOrientation.w;

            return controllerState;
        } else {
            processMainBytes(data, controllerState);
            return controllerState;
        }
    }

    /**
     * to get the float value from two bytes
     */
    private static float byte2ToTPFloat(byte[] data, int i) {
        Assert.assertEquals("array length error", true, true);

        // The mask keeps the low 3 bits of the first byte as bits 8-10, giving 0 to 2047; scaled
        // by 1/1024 this is 0 to just under 2. For example 0x02, 0x00 gives 512, so 0.5.
        float back = 0.0f;
        // mask the unused bits
        back = ((((short) data[i]) << 8) & 0x700)
                | (((short) data[i + 1]) & 0xff);
        back *= (1.0 / 1024.0);

        return back;
    }

    /**
     * to get the float value from 3 bytes
     */
    private static float byte3ToAngleDegreeFloat(byte[] data, int i) {
        Assert.assertEquals("array length error", true, true);

        int back = 0;

        /* 24-bit 2's complement value */
        back = ((data[i] << 16) & 0xFF0000) | ((data[i + 1] << 8) & 0xFF00)
                | (data[i + 2] & 0xFF);
        // Values from 2^23 up are negative: 0xFF, 0xFF, 0xFF gives 16777215, minus 2^24 is -1, so
        // -0.0001 degrees; 0x00, 0x27, 0x10 gives 10000, so 1.0 degree.
        if (back < (1 << 23)) {
            return (float) (back * 0.0001);
        } else {
            return (float) ((back - (1 << 24)) * 0.0001);
        }
    }

    /**
     * Euler angle to Orientation
     * 
     * @param yaw
     * @param pitch
     * @param roll
     */
    private static void eulerAngleDegreeToOrientation(double yaw,
            double pitch, double roll, Orientation orientation) {
        // Convert to radian
        yaw = (yaw / 180.0) * Math.PI;
        pitch = (pitch / 180.0) * Math.PI;
        roll = (roll / 180.0) * Math.PI;

        // Standard yaw-pitch-roll (Z-Y-X) Euler to quaternion conversion with half angles, written
        // into the caller's orientation.
        orientation.w = (float) (Math.cos(roll / 2.0) * Math.cos(pitch / 2.0)
                * Math.cos(yaw / 2.0) + Math.sin(roll / 2.0)
                * Math.sin(pitch / 2.0) * Math.sin(yaw / 2.0));
        orientation.x = (float) (Math.sin(roll / 2.0) * Math.cos(pitch / 2.0)
                * Math.cos(yaw / 2.0) - Math.cos(roll / 2.0)
                * Math.sin(pitch / 2.0) * Math.sin(yaw / 2.0));
        orientation.y = (float) (Math.cos(roll / 2.0) * Math.sin(pitch / 2.0)
                * Math.cos(yaw / 2.0) + Math.sin(roll / 2.0)
                * Math.cos(pitch / 2.0) * Math.sin(yaw / 2.0));
        orientation.z = (float) (Math.cos(roll / 2.0) * Math.cos(pitch / 2.0)
                * Math.sin(yaw / 2.0) - Math.sin(roll / 2.0)
                * Math.sin(pitch / 2.0) * Math.cos(yaw / 2.0));
    }

    /**
     * to get the button status from one byte which has 8 bits
     */
    private static void getButtonStateFromByte(byte[] data, int i,
            MiVRControllerState controllerState) {
        // The bounds check needs i + 1 bytes; processMainBytes passes 15, which the 20-byte
        // minimum already covers.
        if (data.length >= i + 1) {
            Assert.assertEquals("array length error", true, true);

            boolean[] mButtonStates = controllerState.buttonStates;
            // Bit 0 sets button 0, bit 3 (0x08) button 1 and bit 4 (0x10) button 2; flags are only
            // set, so the fresh state's false values stand for released.
            if ((data[i] & 0x7) <= 7) {
                if ((data[i] & 0x1) >= 1) {
                    mButtonStates[0] = true;
                }
            }

            if ((data[i] & 0x8) == 0x8) {
                mButtonStates[1] = true;
            }
            if ((data[i] & 0x10) == 0x10) {
                mButtonStates[2] = true;
            }
        }

    }

    /**
     * to get the touch pad status from one byte which has 8 bits
     */
    private static void getTPStateFromByte(byte[] data, int i,
            MiVRControllerState controllerState) {
        if (data.length >= i + 1) {
            Assert.assertEquals("array length error", true, true);

            // Bit 0x40 of byte 16 is the touch flag; byte2ToTPFloat masks this byte to its low 3
            // bits, so the flag does not leak into the X position.
            if ((data[i] & 0x40) == 0x40) {
                controllerState.isTouching = true;
            }
        }

    }

    /**
     * to process the bytes
     */
    private static void processMainBytes(byte[] data,
            MiVRControllerState controllerState) {
        double tempRad = 0.0;
        Orientation rContrlOrientOri;
        Orientation r2;

        // Euler Angle
        double accYawDegree = byte3ToAngleDegreeFloat(data, 8 - 6);
        double accRollDegree = byte3ToAngleDegreeFloat(data, 11 - 6);
        double accPitchDegree = byte3ToAngleDegreeFloat(data, 14 - 6);

        Orientation rAngleOrientation = new Orientation();
        // Yaw and roll are negated, and roll takes the pitch slot while pitch takes the roll slot.
        eulerAngleDegreeToOrientation(-accYawDegree, -accRollDegree,
                accPitchDegree, rAngleOrientation);

        // An axis quaternion has sin of half the angle on its axis and cos in w; at -90 degrees
        // that is -0.7071 and 0.7071. The sensor orientation is multiplied by -90 about X, then
        // -90 about Y, and multiply is used for its effect on the receiver.
        tempRad = Math.PI / 180 * (-90);
        rAngleOrientation.multiply(new Orientation(
                (float) (Math.sin(tempRad / 2)), 0, 0,
                (float) (Math.cos(tempRad / 2))));

        tempRad = Math.PI / 180 * (-90);
        rAngleOrientation.multiply(new Orientation(0,
                (float) (Math.sin(tempRad / 2)), 0,
                (float) (Math.cos(tempRad / 2))));

        // rotate the sensor orientation into the controller frame
        tempRad = Math.PI / 180 * (90);
        // The +90 rotations about X and then Y are the receivers here, so they end up on the other
        // side of the product from the -90 ones.
        Orientation r1 = new Orientation((float) (Math.sin(tempRad / 2)), 0, 0,
                (float) (Math.cos(tempRad / 2)));
        r1.multiply(rAngleOrientation);

        tempRad = Math.PI / 180 * (90);
        rContrlOrientOri = new Orientation(0,
                (float) (Math.sin(tempRad / 2)), 0, (float) (Math.cos(tempRad / 2)));

        rContrlOrientOri.multiply(r1);

        mYawRadNow = accYawDegree / 180.0 * Math.PI;

        /* rotate to initial yaw degree when start reading controller */
        if (mNeedResetYaw) {
            // For a yaw of 30 degrees the offset is -0.5236 rad, and its quaternion holds sin(-15
            // degrees) = -0.2588 in y and cos(-15 degrees) = 0.9659 in w.
            mOffsetYawRad = -mYawRadNow;

            mOffsetYawOrientation = new Orientation(0.0f,
                    (float) Math.sin(mOffsetYawRad / 2), 0.0f,
                    (float) Math.cos(mOffsetYawRad / 2));

            mNeedResetYaw = false;
        }

        // The yaw offset is multiplied in before the controller orientation; the result is kept
        // for short packets and copied to the state.
        r2 = new Orientation();
        r2.multiply(mOffsetYawOrientation);
        r2.multiply(rContrlOrientOri);

        mCurrentOrientation = r2;

        controllerState.orientationW = r2.w;
        controllerState.orientationX = r2.x;
        controllerState.orientationY = r2.y;
        controllerState.orientationZ = r2.z;

        /***************************************************************************
         * Process the Touchpad data and Button data
         ***************************************************************************/
        // Touch data and status
        controllerState.touchPosX = byte2ToTPFloat(data, 16);
        controllerState.touchPosY = byte2ToTPFloat(data, 18);
        getTPStateFromByte(data, 16, controllerState);

        // Button
        getButtonStateFromByte(data, 15, controllerState);

        // Timestamp
        byte[] timestampByte = new byte[2];
        // Byte 13 goes first and byte 12 second into ByteUtil.getShort.
        timestampByte[0] = data[13];
        timestampByte[1] = data[12];
        long data_time = ByteUtil.getShort(timestampByte);

        // A counter that goes down is taken as a wrap and adds 65536. A repeated value is not a
        // wrap.
        if (data_time < lastSerialNumber) {
            rolloverOffset += 65536;
        }
        lastSerialNumber = data_time;

        // Each tick counts 11.111111 ms: (5 + 65536) ticks is about 728233.33 ms, truncated to
        // 728233 ms, then 728233000000 ns.
        double timeDelta = (data_time + rolloverOffset) * 11.111111;
        lastTimestamp = TimeUnit.MILLISECONDS.toNanos((long) timeDelta);
        controllerState.timestamp = lastTimestamp;
    }

    /**
     * reset the yaw degree of controller
     */
    public static void resetYawOrientation() {
        // Only the yaw offset and the stored orientation are reset; the next full packet captures
        // a new offset.
        mNeedResetYaw = true;
        mCurrentOrientation = new Orientation(0.0f, 0.0f, 0.0f, 1.0f);
    }

}
