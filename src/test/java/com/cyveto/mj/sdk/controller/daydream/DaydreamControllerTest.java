/*
 * Unit tests for DaydreamController's packet decoder: they build 20-byte notifications bit by bit
 * and check every decoded field, the wraparound of the 9-bit millisecond time, each button's slot,
 * and the inputs that return null.
 */
package com.cyveto.mj.sdk.controller.daydream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DaydreamControllerTest {
    private static final UUID DATA = UUID.fromString("00000001-1000-1000-8000-00805f9b34fb");

    /** Writes fields MSB first, the way the controller packs them. */
    public static class Bits {
        /**
         * One full notification is 20 bytes; the fields written here take 152 bits
         * (9+5+9×13+8+8+5), so the last byte stays zero.
         */
        public final byte[] bytes = new byte[20];
        int position;

        public Bits put(int value, int nBits) {
            // Writes the low nBits of value from the highest bit down, so a negative value
            // contributes its two's-complement low bits and put(-1, 13) sets thirteen ones. For
            // example put(5, 3) at position 0 sets bits 0 and 2, giving bytes[0] = 0xA0.
            for (int i = nBits - 1; i >= 0; i--, position++) {
                if (((value >> i) & 1) != 0) {
                    bytes[position >> 3] |= (byte) (0x80 >> (position & 7));
                }
            }
            return this;
        }
    }

    static BluetoothGattCharacteristic characteristic(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, 0, 0);
        c.setValue(value);
        return c;
    }

    @Test
    public void decodesEveryFieldOfATwentyBytePacket() {
        byte[] packet = new Bits().put(100, 9).put(0, 5)
                .put(1024, 13).put(0, 13).put(0, 13)          // rotation vector: π/2 about x
                .put(2048, 13).put(-2048, 13).put(0, 13)      // accel
                .put(180, 13).put(-1, 13).put(0, 13)          // gyro
                .put(255, 8).put(51, 8)                       // touch
                .put(0x1F, 5).bytes;                          // all five buttons

        DaydreamController.GattEventPacket event = new DaydreamController().bytesToEvent(characteristic(DATA, packet));

        // The expected quaternion is (sin h, 0, 0, cos h) with h = π·1024/4095, from the raw x
        // component 1024.
        double half = Math.PI * 1024 / 4095;
        assertEquals(Math.sin(half), event.orientationX, 1e-5);
        assertEquals(0f, event.orientationY, 1e-6);
        assertEquals(0f, event.orientationZ, 1e-6);
        assertEquals(Math.cos(half), event.orientationW, 1e-5);
        assertEquals(78.4f * 2048 / 4095, event.accelX, 1e-4);
        assertEquals(-78.4f * 2048 / 4095, event.accelY, 1e-4);
        assertEquals(0f, event.accelZ, 0);
        assertEquals(6433.981754551896 * 180 / 4095 / 180, event.gyroX, 1e-4);
        assertEquals(-6433.981754551896 / 4095 / 180, event.gyroY, 1e-5);
        // Touch bytes 255 and 51 map to 255/255 = 1 and 51/255 = 0.2.
        assertEquals(1f, event.touchpadX, 1e-6);
        assertEquals(0.2f, event.touchpadY, 1e-6);
        assertArrayEquals(new boolean[]{false, true, true, true, false, true, true}, event.buttons);
        // The raw 100 is milliseconds, reported as 100 × 1,000,000 nanoseconds.
        assertEquals(100_000_000L, event.timestamp);
    }

    @Test
    public void eachButtonBitHasItsOwnSlotAndTimeWrapsAt512ms() {
        DaydreamController controller = new DaydreamController();
        // Zero-filling 5 + 13×9 + 16 bits skips straight from the time field to the button bits.
        Bits home = new Bits().put(500, 9).put(0, 5 + 13 * 9 + 16).put(0x02, 5);
        assertArrayEquals(new boolean[]{false, false, true, false, false, false, false},
                controller.bytesToEvent(characteristic(DATA, home.bytes)).buttons.clone());
        Bits volumeDown = new Bits().put(10, 9).put(0, 5 + 13 * 9 + 16).put(0x01, 5);
        DaydreamController.GattEventPacket event = controller.bytesToEvent(characteristic(DATA, volumeDown.bytes));
        assertArrayEquals(new boolean[]{false, false, false, false, false, false, true}, event.buttons);
        // Time went from 500 to 10, below the previous value, so one 512 ms wrap is expected: (512
        // + 10) ms.
        assertEquals((512L + 10) * 1_000_000L, event.timestamp);
        // All-zero rotation bits decode to the identity orientation, w = 1.
        assertEquals(1f, event.orientationW, 0);
    }

    @Test
    public void dropsOtherCharacteristicsAndShortPackets() {
        DaydreamController controller = new DaydreamController();
        // A characteristic other than DATA is ignored, as is an 18-byte value, one byte short of
        // the 152 bits a packet needs.
        assertNull(controller.bytesToEvent(characteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"), new byte[20])));
        assertNull(controller.bytesToEvent(characteristic(DATA, new byte[18])));
    }
}
