package com.cyveto.mj.sdk.controller.daydream;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.concurrent.TimeUnit;

/**
 * Parses the Daydream controller's 19-byte notification packet (the 152-bit layout PicoController
 * reads). It keeps one reusable GattEventPacket and the time rollover state across calls, so one
 * instance serves one controller stream.
 */
public class DaydreamController {
    /**
     * Compared as a lowercase string, the form UUID.toString produces.
     */
    private static final String DATA_CHARACTERISTIC_UUID = "00000001-1000-1000-8000-00805f9b34fb";

    private final GattEventPacket gattEventPacket = new GattEventPacket();
    /**
     * Bit cursor for readBits. It is reset to 0 at the start of each packet.
     */
    private int position;
    /**
     * Starts at 0, so a first packet whose time is 0 already counts as a wrap and adds 512.
     */
    private int lastTimeMillis;
    private long rolloverOffset;

    /**
     * Mutable result object: bytesToEvent returns the same instance every call.
     */
    public static class GattEventPacket {
        /**
         * Buttons: 1 click, 2 home, 3 app, 5 volume up, 6 volume down (0 and 4 unused).
         */
        public boolean[] buttons = new boolean[7];
        public long timestamp;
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
        /**
         * Touch position 0..1; (0, 0) means not touched.
         */
        public float touchpadX;
        public float touchpadY;
    }

    /**
     * Returns null for another characteristic or for fewer than 19 bytes, otherwise the shared
     * packet. Layout, MSB first: 9-bit time, 5 skipped bits, three 13-bit signed angles (a rotation
     * vector), three 13-bit signed accel, three 13-bit signed gyro, 8-bit touch x and y, 5 button
     * bits.
     */
    public GattEventPacket bytesToEvent(BluetoothGattCharacteristic characteristic) {
        if (!DATA_CHARACTERISTIC_UUID.equals(characteristic.getUuid().toString())) {
            return null;
        }
        byte[] bytes = characteristic.getValue();
        if (bytes == null || bytes.length < 19) {
            return null;
        }
        // The same instance comes back every call, so a caller must copy any values it keeps
        // before the next packet is parsed.
        GattEventPacket pack = gattEventPacket;
        position = 0;

        int timeMillis = readBits(bytes, 9, false);
        readBits(bytes, 5, false);

        float f1 = angle2radian(readBits(bytes, 13, true));
        float f2 = angle2radian(readBits(bytes, 13, true));
        float f3 = angle2radian(readBits(bytes, 13, true));

        pack.accelX = getGravity(readBits(bytes, 13, true));
        pack.accelY = getGravity(readBits(bytes, 13, true));
        pack.accelZ = getGravity(readBits(bytes, 13, true));

        pack.gyroX = toGyroRate(readBits(bytes, 13, true));
        pack.gyroY = toGyroRate(readBits(bytes, 13, true));
        pack.gyroZ = toGyroRate(readBits(bytes, 13, true));

        // Dividing by 255 maps 0..255 onto 0..1. For example, 128 gives about 0.502.
        pack.touchpadX = readBits(bytes, 8, false) / 255.0F;
        pack.touchpadY = readBits(bytes, 8, false) / 255.0F;

        // These five bits end at bit 152 (9 + 5 + 9×13 + 8 + 8 + 5), the last bit of byte 18.
        int nButtons = readBits(bytes, 5, false);
        // buttons[0] and buttons[4] are never written and stay false.
        pack.buttons[1] = (nButtons & 0x8) != 0;
        pack.buttons[2] = (nButtons & 0x2) != 0;
        pack.buttons[3] = (nButtons & 0x4) != 0;
        pack.buttons[5] = (nButtons & 0x10) != 0;
        pack.buttons[6] = (nButtons & 0x1) != 0;

        // Rotation vector (axis × angle) to quaternion (cos(θ/2), sin(θ/2)·axis); a zero vector
        // is the identity.
        float mag = f1 * f1 + f2 * f2 + f3 * f3;
        if (mag > 0.0F) {
            float length = (float) Math.sqrt(mag);
            // Half the rotation angle; dividing sin by length normalises the axis. For example,
            // the vector (π, 0, 0) gives w = cos(π/2) = 0 and x = 1.
            float rad = 0.5F * length;
            float s = (float) Math.sin(rad) / length;
            pack.orientationW = (float) Math.cos(rad);
            pack.orientationX = s * f1;
            pack.orientationY = s * f2;
            pack.orientationZ = s * f3;
        } else {
            pack.orientationW = 1.0F;
            pack.orientationX = 0.0F;
            pack.orientationY = 0.0F;
            pack.orientationZ = 0.0F;
        }

        // The 9-bit time counter wraps at 512 ms: any non-increasing value adds 512.
        if (timeMillis <= lastTimeMillis) {
            rolloverOffset += 512L;
        }
        lastTimeMillis = timeMillis;
        // For example, offset 1024 and time 100 give 1124 ms, which is 1,124,000,000 ns.
        pack.timestamp = TimeUnit.MILLISECONDS.toNanos(rolloverOffset + timeMillis);
        return pack;
    }

    /**
     * Reads nBits MSB-first from the current bit position, two's-complement signed if asked.
     */
    private int readBits(byte[] bytes, int nBits, boolean signed) {
        int result = 0;
        for (int i = 0; i < nBits; i++, position++) {
            // position >> 3 picks the byte and 7 - (position & 7) picks the bit, counted from the
            // top. For example, position 10 is bit 5 of byte 1 (mask 0x20).
            result = (result << 1) | ((bytes[position >> 3] >> (7 - (position & 7))) & 1);
        }
        // For example, the 13 bits 0x1FFF read as 8191 and become -1. Signed 13-bit values span
        // -4096..4095.
        if (signed && (result & (1 << (nBits - 1))) != 0) {
            result -= 1 << nBits;
        }
        return result;
    }

    /** 4095 counts are 2π radians. */
    private static float angle2radian(int count) {
        return (float) (6.283185307179586D * count / 4095.0D);
    }

    /** 4095 counts are 78.4 m/s². */
    private static float getGravity(int count) {
        // For example, 4095 counts give 78.4, which is eight times 9.8 m/s².
        return 78.4F * count / 4095.0F;
    }

    /** Same gyro scale as PicoController. */
    private static float toGyroRate(int count) {
        return (float) (6433.981754551896D * count / 4095.0D / 180.0D);
    }
}
