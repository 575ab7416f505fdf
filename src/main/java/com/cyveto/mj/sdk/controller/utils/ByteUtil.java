package com.cyveto.mj.sdk.controller.utils;

/**
 * Byte helpers for the controller packets. Ints and floats are 4 bytes little-endian (the first
 * byte is the low one); getShort reads 2 bytes with the first byte as the high one.
 */
public class ByteUtil {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** The low-order byte of the int. */
    public static byte getFirstBytes(int data) {
        // For example, 0x1234 gives 0x34.
        return (byte) (data & 0xff);
    }

    /** 4 bytes, little-endian. */
    public static byte[] getBytes(int data) {
        byte[] bytes = new byte[4];
        // For example, 0x01020304 gives the bytes 04 03 02 01.
        bytes[0] = (byte) (data & 0xff);
        bytes[1] = (byte) ((data >> 8) & 0xff);
        bytes[2] = (byte) ((data >> 16) & 0xff);
        bytes[3] = (byte) ((data >> 24) & 0xff);
        return bytes;
    }

    /** The IEEE 754 bits of the float, 4 bytes little-endian. */
    public static byte[] getBytes(float data) {
        return getBytes(Float.floatToIntBits(data));
    }

    /** The first 4 bytes as a little-endian int. */
    public static int getInt(byte[] bytes) {
        // Only bytes 0 to 3 are read, and a shorter array throws. The & 0xff stops sign extension:
        // without it, byte 0x80 would OR in 0xffffff80.
        return (bytes[0] & 0xff)
                | ((bytes[1] & 0xff) << 8)
                | ((bytes[2] & 0xff) << 16)
                | ((bytes[3] & 0xff) << 24);
    }

    /** The first 4 bytes as the little-endian bits of a float. */
    public static float getFloat(byte[] bytes) {
        return Float.intBitsToFloat(getInt(bytes));
    }

    /** The first 2 bytes, the first one high. */
    public static short getShort(byte[] bytes) {
        // Big-endian, unlike getInt. For example, the bytes 12 34 give 0x1234.
        return (short) (((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff));
    }

    /** Two lowercase hex characters. */
    public static String bytes2hex(byte b) {
        // b >> 4 sign-extends a negative byte, and & 0x0f drops those bits. For example, (byte)
        // 0xA5 gives "a5".
        return new String(new char[]{HEX[(b >> 4) & 0x0f], HEX[b & 0x0f]});
    }

    /** Two hex characters per byte, no separator. */
    public static String bytes2hex(byte[] bytes) {
        return bytes2hex(bytes, 0, bytes.length);
    }

    /** The bytes from start (inclusive) to end (exclusive), two hex characters each. */
    public static String bytes2hex(byte[] bytes, int start, int end) {
        StringBuilder sb = new StringBuilder((end - start) * 2);
        for (int i = start; i < end; i++) {
            sb.append(HEX[(bytes[i] >> 4) & 0x0f]);
            sb.append(HEX[bytes[i] & 0x0f]);
        }
        return sb.toString();
    }

    /** Two hex characters (either case) per byte. */
    public static byte[] hex2bytes(String hex) {
        // An odd length drops the last character, and a non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /** For logs: "null", or the bytes as space-separated hex. */
    public static String bytesToString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(bytes2hex(bytes[i]));
        }
        return sb.toString();
    }
}
