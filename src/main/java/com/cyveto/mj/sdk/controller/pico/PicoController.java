/*
 * Decodes the 19-byte value of one characteristic into motion, touchpad and button fields.
 * bytesToEvent points the single reusable GattEventPacket at the bytes and pulls fixed-width
 * fields off it in order with readBits. It then turns the counts into a quaternion, accelerations,
 * rates and touch values, and stretches the 9-bit packet clock into a growing nanosecond timestamp
 * using lastTimestamp and rolloverOffset. doMass may then rescale the results.
 */
package com.cyveto.mj.sdk.controller.pico;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.cyveto.mj.sdk.controller.utils.ByteUtil;
import com.cyveto.mj.sdk.gvr.vrcore.utils.DaydreamCheckUtil;

import java.util.concurrent.TimeUnit;

public class PicoController {

    /**
     * Every bytesToEvent call overwrites and returns this same object, so a caller that keeps
     * results across calls must copy them first.
     */
    private GattEventPacket gattEventPacket = new GattEventPacket();
    /**
     * These hold the last 9-bit clock value and the total added for wraps so far, so the timestamp
     * keeps growing when the counter goes from 511 back to 0.
     */
    private int lastTimestamp;
    private long rolloverOffset;

    public static class GattEventPacket {

        static final String TAG = GattEventPacket.class.getSimpleName();

        /**
         * 三轴加速器数据
         */
        public float accelX;
        public float accelY;
        public float accelZ;

        public boolean[] buttons;
        public float gyroX;
        public float gyroY;
        public float gyroZ;
        public float orientationW;
        public float orientationX;
        public float orientationY;
        public float orientationZ;
        public int nPosition;
        float[] rotationAngles = new float[3];
        float[] quaternion = new float[4];
        public long timestamp;
        /**
         * True if the touchpad is being touched.
         */
        public boolean touchpadTouched;
        /**
         * Touchpad x position when the touchpad is being touched.  Value range 0..1.
         */
        public float touchpadX;
        /**
         * Touchpad y position when the touchpad is being touched.  Value range 0..1.
         */
        public float touchpadY;
        public byte[] buffer;
        public int timeMillis;

        /**
         * There are seven button slots, and bytesToEvent sets only indices 1, 2, 3, 5 and 6, so 0
         * and 4 stay false.
         */
        public GattEventPacket() {
            this.buttons = new boolean[7];
            this.buffer = null;
            this.nPosition = 0;
            this.timeMillis = 0;
        }

        /**
         * Maps a count onto a full turn: 4095 gives 2π and 1024 gives about 1.571.
         */
        public static float angle2radian(int count) {
            return (float) (6.283185307179586D * count / 4095.0D);
        }

        /**
         * Linear scale: a count of 4095 gives 78.4 and -4095 gives -78.4.
         */
        static float getGravity(int count) {
            return 78.4F * count / 4095.0F;
        }

        static float toGyroRate(int count) {
            return (float) (6433.981754551896D * count / 4095.0D / 180.0D);
        }

        /**
         * Reads the next nBits (1 to 16) most-significant-bit first, starting at bit nPosition,
         * then advances nPosition and sign-extends when bSignBit is set. Example: nPosition 9 and
         * nBits 5 give start_byte 1, bit_length 6, one byte and tail_bits 2, so the result is
         * (buffer[1] >> 2) & 0x1F. The caller must supply a buffer long enough for every bit read.
         */
        public final int readBits(int nBits, boolean bSignBit) {
            // An out-of-range width logs and returns 0 without moving nPosition.
            if ((nBits <= 0) || (nBits > 16)) {
                Log.i(TAG, "45Invalid number of bits to unpack: " + nBits);
                return 0;
            }
            int start_byte = nPosition / 8;
            int bit_length = nBits + nPosition - (start_byte << 3);
            int byte_length = (bit_length + 7) / 8;
            int tail_bits = (byte_length << 3) - bit_length;

            int result = 0;
            for (int i = start_byte; i < (start_byte + byte_length); i++) {
                result <<= 8;
                result |= (0xFF & this.buffer[i]);
            }
            result >>= tail_bits;
            result &= (1 << nBits) - 1;

            this.nPosition += nBits;
            if (bSignBit) {

                if ((result & ((1 << nBits) - 1)) != 0) {

                    // A set top bit means negative: for 13 bits, 0x1FFF becomes -1 and 0x1000
                    // becomes -4096.
                    if ((result >> (nBits - 1)) != 0) {

                        result |= -1 << nBits;
                    }
                }

            }
            return result;
        }
    }

    /**
     * The 19-byte minimum matches the fields read below: 9 + 5 + nine 13-bit values + 8 + 8 + 5 =
     * 152 bits, which is exactly 19 bytes.
     */
    public GattEventPacket bytesToEvent(BluetoothGattCharacteristic characteristic) {

        if (!characteristic.getUuid().toString().equals("0000fff1-0000-1000-8000-00805f9b34fb")) {
            return null;
        }
        byte[] bytes = characteristic.getValue();

        StringBuilder stringBuilder = new StringBuilder();
        int n = 0;
        for (byte b : bytes) {
            stringBuilder.append(ByteUtil.bytes2hex(b));
            stringBuilder.append(" ");
            n++;
        }
        Log.i("DebugPico", stringBuilder.toString());

        GattEventPacket pack = this.gattEventPacket;

        if ((bytes == null) || (bytes.length < 19)) {
            return null;
        }

        // nPosition must be reset because the packet object is reused, and each decode has to
        // start at bit 0.
        pack.buffer = bytes;
        pack.nPosition = 0;
        pack.timeMillis = pack.readBits(9, false);

        // Five bits between the clock and the angles are skipped.
        pack.readBits(5, false);

        int nAngleX = pack.readBits(13, true);
        int nAngleY = pack.readBits(13, true);
        int nAngleZ = pack.readBits(13, true);

        int nAccelX = pack.readBits(13, true);
        int nAccelY = pack.readBits(13, true);
        int nAccelZ = pack.readBits(13, true);

        int nGyroX = pack.readBits(13, true);
        int nGyroY = pack.readBits(13, true);
        int nGyroZ = pack.readBits(13, true);

        int nTouchX = pack.readBits(8, false);
        int nTouchY = pack.readBits(8, false);

        int nButtons = pack.readBits(5, false);

        pack.rotationAngles[0] = GattEventPacket.angle2radian(nAngleX);
        pack.rotationAngles[1] = GattEventPacket.angle2radian(nAngleY);
        pack.rotationAngles[2] = GattEventPacket.angle2radian(nAngleZ);

        float[] rotationAngles = pack.rotationAngles;
        float[] quaternion = pack.quaternion;
        // The three angles are treated as a rotation vector: its length is the angle and its
        // direction is the axis, so q = (cos(len/2), sin(len/2)/len · v). Example: (π, 0, 0) gives
        // (0, 1, 0, 0).
        float f1 = rotationAngles[0];
        float f2 = rotationAngles[1];
        float f3 = rotationAngles[2];
        float mag = f1 * f1 + f2 * f2 + f3 * f3;
        // When all three angles are zero this whole block is skipped, so orientation,
        // acceleration, rates, touchpad and buttons keep the previous packet's values.
        if (mag > 0.0F) {
            float length = (float) Math.sqrt(mag);
            float rad = 0.5F * length;
            float s = (float) Math.sin(rad) / length;
            quaternion[0] = (float) Math.cos(rad);
            quaternion[1] = (s * f1);
            quaternion[2] = (s * f2);
            quaternion[3] = (s * f3);

            pack.orientationW = pack.quaternion[0];
            pack.orientationX = pack.quaternion[1];
            pack.orientationY = pack.quaternion[2];
            pack.orientationZ = pack.quaternion[3];

            pack.accelX = GattEventPacket.getGravity(nAccelX);
            pack.accelY = GattEventPacket.getGravity(nAccelY);
            pack.accelZ = GattEventPacket.getGravity(nAccelZ);

            pack.gyroX = GattEventPacket.toGyroRate(nGyroX);
            pack.gyroY = GattEventPacket.toGyroRate(nGyroY);
            pack.gyroZ = GattEventPacket.toGyroRate(nGyroZ);

            pack.touchpadTouched = true;

            // Both axes at zero is read as no touch, and the positions are still stored, scaled
            // from 0..255 to 0..1.
            if ((nTouchX == 0) && (nTouchY == 0)) {
                pack.touchpadTouched = false;
            }

            pack.touchpadX = (nTouchX / 255.0F);
            pack.touchpadY = (nTouchY / 255.0F);

            pack.buttons[3] = ((nButtons & 0x4) != 0);
            pack.buttons[6] = ((nButtons & 0x1) != 0);
            pack.buttons[2] = ((nButtons & 0x2) != 0);
            pack.buttons[1] = ((nButtons & 0x8) != 0);
            pack.buttons[5] = ((nButtons & 0x10) != 0);
        }

        int timeMillis = this.gattEventPacket.timeMillis;
        // A value not greater than the last one counts as one wrap of the 512-step counter.
        // Example: last 510 and now 3 adds 512, so the timestamp becomes the offset plus 3 ms, in
        // nanoseconds. An equal value also counts, and so does a first clock of 0, since
        // lastTimestamp starts at 0.
        if (timeMillis <= lastTimestamp) {
            rolloverOffset += 512L;
        }
        lastTimestamp = timeMillis;
        this.gattEventPacket.timestamp = TimeUnit.MILLISECONDS.toNanos(rolloverOffset + timeMillis);

        //处理质量
        doMass(pack);

        // The a= term is the squared length of the quaternion, which is about 1 when it is unit
        // length.
        Log.e("Controller", "a=" + (pack.orientationX *pack.orientationX + pack.orientationY*pack.orientationY+ pack.orientationZ*pack.orientationZ + pack.orientationW*pack.orientationW)
            + ",qz=" + pack.orientationZ
            + ",qw=" + pack.orientationW
            + ",qy=" + pack.orientationY
            + "qx="+ pack.orientationX
            + ",accelX=" + pack.accelX
            + ",accelY=" + pack.accelY
            + ",accelZ=" + pack.accelZ
            + ",gyroX=" + pack.gyroX
            + ",gyroY=" + pack.gyroY
            + ",gyroZ=" + pack.gyroZ
        );
        return pack;
    }

    /**
     * When isDoMass returns true, this multiplies the quaternion's x, y and z, the rates and the
     * accelerations by one random factor in (-0.4, 0.4]. It then recomputes w as sqrt(1 - x² - y²
     * - z²) so the quaternion stays unit length. Example: Math.random() of 0.25 gives 0.4 - 0.2 =
     * 0.2.
     */
    private void doMass(GattEventPacket pack){
        if (!DaydreamCheckUtil.isDoMass(null, null)) {
            return;
        }

        double ranNum = 0.4 + Math.random() * (0.4+0.4) *(-1);
        pack.orientationX *= ranNum;
        pack.orientationY *= ranNum;
        pack.orientationZ *= ranNum;
        pack.orientationW = (float)Math.sqrt(1- pack.orientationX * pack.orientationX
                - pack.orientationY * pack.orientationY
                - pack.orientationZ * pack.orientationZ);
        pack.gyroX *= ranNum;
        pack.gyroY *= ranNum;
        pack.gyroZ *= ranNum;
        pack.accelX *= ranNum;
        pack.accelY *= ranNum;
        pack.accelZ *= ranNum;
    }
}
