/*
 * Holds one frame of controller data and converts it to and from a fixed byte layout. The layout
 * is a tag, a version byte, a zero byte and two status bytes, followed by two 96-byte Controller
 * blocks. parseFrom reads this layout into a new instance, or gives null when the packet is too
 * short, and toBytes writes it back from the current fields. Controller A's status is a bit field
 * that connectA, resetA and onTouchA set or clear, the last two from Android touch actions. The
 * nested Controller carries the key bytes, touch position, ten sensor floats and a timestamp.
 */
package com.cyveto.mj.sdk.controller.mojing;

import android.view.MotionEvent;

import com.cyveto.mj.sdk.controller.utils.ByteUtil;

/**
 * 手柄数据类
 */

public class MojingController {

    public MojingController() {

    }


    private String tag = "MJ";//2字节
    private byte version = 1;// 1.数据格式大改动，需要重新解析该数据（固件/APK需要提示用于升级）2.1字节
    private byte zero = 0;// 0.现阶段都为0；如果有其它模式，各手柄模式升级后再来说。3.  1字节
    private int joystickAstatus = 0;//1.手柄已连接&手柄运动唤醒;2.该手柄已被复位;3.预留;4.预留;5.触摸板是否有触点;6.预留;7.预留;8.预留
    private int joystickBstatus = 0;// 暂时用不到
    private Controller joystickA;
    private Controller joystickB;


    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * The byte is widened with sign, so a stored 0xFF reads back as -1.
     */
    public int getVersion() {
        return version;
    }

    public void setVersion(byte version) {
        this.version = version;
    }

    public int getZero() {
        return zero;
    }

    public void setZero(byte zero) {
        this.zero = zero;
    }

    public int getJoystickAstatus() {
        return joystickAstatus;
    }

    public void setJoystickAstatus(int joystickAstatus) {
        this.joystickAstatus = joystickAstatus;
    }

    public int getJoystickBstatus() {
        return joystickBstatus;
    }

    public void setJoystickBstatus(byte joystickBstatus) {
        this.joystickBstatus = joystickBstatus;
    }

    public Controller getJoystickA() {
        return joystickA;
    }

    public void setJoystickA(Controller joystickA) {
        this.joystickA = joystickA;
    }

    public Controller getJoystickB() {
        return joystickB;
    }

    public void setJoystickB(Controller joystickB) {
        this.joystickB = joystickB;
    }

    /**
     * Single-bit masks for the status values, where bitN equals 1 << N.
     */
    private static final int bit0 = 0x0001;
    private static final int bit1 = 0x0002;
    private static final int bit2 = 0x0004;
    private static final int bit3 = 0x0008;
    private static final int bit4 = 0x0010;
    private static final int bit5 = 0x0020;
    private static final int bit6 = 0x0040;
    private static final int bit7 = 0x0080;

    /**
     * Keeps bit1 set while the gesture is DOWN or MOVE and clears it on any other action. For
     * example, status 0x01 with ACTION_DOWN becomes 0x03, and returns to 0x01 on ACTION_UP.
     */
    public void resetA(int action) {
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            joystickAstatus = joystickAstatus | bit1;
        } else {
            joystickAstatus = joystickAstatus & (~bit1);
        }
    }

    /**
     * Sets bit0, which UdpManager reads as the active flag. Only setJoystickAstatus can clear it
     * again.
     */
    public void connectA() {
        joystickAstatus = joystickAstatus | bit0;
    }

    /**
     * Same rule as resetA but on bit4, the touch flag that MojingPacketReceiver checks before it
     * emits touch events.
     */
    public void onTouchA(int action) {
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)
            joystickAstatus = joystickAstatus | bit4;
        else
            joystickAstatus = joystickAstatus & (~bit4);
    }



    public byte[] toBytes() {
        // The tag is encoded with the platform default charset. The layout expects two bytes,
        // which holds for an ASCII tag such as the default "MJ".
        byte[] tagByte = tag.getBytes();
        byte versionByte = version;
        byte zeroByte = zero;
        byte joystickbA = ByteUtil.getFirstBytes(joystickAstatus);
        byte joystickbB = ByteUtil.getFirstBytes(joystickBstatus);
        // Both controllers must be set; a null joystickA or joystickB throws NullPointerException
        // here.
        byte[] controllerA = joystickA.toBytes();
        byte[] controllerB = joystickB.toBytes();

        // With a two-byte tag, this is 2 + 4 + 96 + 96 = 198 bytes, the size parseFrom reads.
        byte[] result = new byte[tagByte.length + 1 + 1 + 1 + 1 + controllerA.length + controllerB.length];

        int num = 0;
        System.arraycopy(tagByte, 0, result, num, tagByte.length);
        num += tagByte.length;
        result[num] = versionByte;
        num += 1;
        result[num] = zeroByte;
        num += 1;
        result[num] = joystickbA;
        num += 1;
        result[num] = joystickbB;
        num += 1;
        System.arraycopy(controllerA, 0, result, num, controllerA.length);
        num += controllerA.length;
        System.arraycopy(controllerB, 0, result, num, controllerB.length);


        return result;
    }


    /**
     * Reads bytes 0 to 197: tag 0-1, version 2, zero 3, status A 4, status B 5, controller A 6-101
     * and controller B 102-197. Bytes past 197 are ignored, and the tag is not checked.
     */
    public static MojingController parseFrom(byte[] packet) {
        if (packet == null)
            return null;

        MojingController controller = null;

        try {
            controller = new MojingController();

            controller.setTag(new String(packet, 0, 2));
            controller.setVersion(packet[2]);
            controller.setZero(packet[3]);
            // Each status byte is sign-extended to int, so a set bit 7 gives a negative value. The
            // low-bit masks used elsewhere still test correctly on it.
            controller.setJoystickAstatus(packet[4]);
            controller.setJoystickBstatus(packet[5]);

            byte[] controllerBytesA = new byte[96];
            System.arraycopy(packet, 6, controllerBytesA, 0, controllerBytesA.length);
            Controller controllerA = Controller.parseFrom(controllerBytesA);
            controller.setJoystickA(controllerA);

            byte[] controllerBytesB = new byte[96];
            System.arraycopy(packet, 6 + 96, controllerBytesB, 0, controllerBytesB.length);
            Controller controllerB = Controller.parseFrom(controllerBytesB);
            controller.setJoystickB(controllerB);

        } catch (IndexOutOfBoundsException e) {
            // A packet shorter than 198 bytes ends here, through either the String constructor or
            // arraycopy. The result is then null rather than a partly filled object.
            e.printStackTrace();
            controller = null;
        }
        return controller;
    }


    /**
     * Per-controller block, 96 bytes on the wire: version 0, keyMapID 1, touchX 2, touchY 3,
     * keyStatus 4-7, sensor floats 8-47, time 48-51, backup floats 52-91 and backup time 92-95.
     */
    public static final class Controller {


        public Controller() {

        }

        private byte version = 1;// 	1.数据格式大改动，需要重新解析该数据（固件/APK需要提示用于升级）2.为保持兼容性设置的数值，理论上无用途，无需关注
        private byte keyMapID = 0;// 保持兼容性设置的数值，理论上无用途，无需关注
        private byte touchX = 0;
        private byte touchY = 0;
        private byte[] keyStatus = new byte[4];// 4字节，只用到前1个字节，后3个字节暂时无用
        private float[] lastSensorData = new float[10];//40 字节，（四个四元数， 三个加速度，三个角速度）
        private int time;//4字节，时间戳

        /**
         * toBytes writes this array and timeBak at offsets 52 to 95. parseFrom does not read them
         * back, so a parsed Controller has them at their initial zeros.
         */
        private float[] lastSensorDataBak = new float[10];//备份，不用发送//40 字节，（四个四元数， 三个加速度，三个角速度）
        private int timeBak;//备份，不用发送//4字节，时间戳

        /**
         * Snapshots the current sensor values and time into the backup fields. Because the array
         * is cloned, later writes to lastSensorData's elements leave the backup unchanged.
         */
        public void reset() {
            //备份最后一次数据
            lastSensorDataBak = lastSensorData.clone();
            timeBak = time;
        }

        public byte getVersion() {
            return version;
        }

        public void setVersion(byte version) {
            this.version = version;
        }

        public byte getKeyMapID() {
            return keyMapID;
        }

        public void setKeyMapID(byte keyMapID) {
            this.keyMapID = keyMapID;
        }

        public byte getTouchX() {
            return touchX;
        }

        public void setTouchX(byte touchX) {
            this.touchX = touchX;
        }

        public byte getTouchY() {
            return touchY;
        }

        public void setTouchY(byte touchY) {
            this.touchY = touchY;
        }

        /**
         * Returns the live array, which parseFrom fills in place, so a caller's writes change this
         * controller.
         */
        public byte[] getKeyStatus() {
            return keyStatus;
        }

        public void setKeyStatus(byte[] keyStatus) {
            this.keyStatus = keyStatus;
        }

        public float[] getLastSensorData() {
            return lastSensorData;
        }

        public void setLastSensorData(float[] lastSensorData) {
            this.lastSensorData = lastSensorData;
        }

        public int getTime() {
            return time;
        }

        public void setTime(int time) {
            this.time = time;
        }

        public float[] getLastSensorDataBak() {
            return lastSensorDataBak;
        }

        public void setLastSensorDataBak(float[] lastSensorDataBak) {
            this.lastSensorDataBak = lastSensorDataBak;
        }

        public int getTimeBak() {
            return timeBak;
        }

        public void setTimeBak(int timeBak) {
            this.timeBak = timeBak;
        }

        public byte[] toBytes() {

            //40字节(10个元素，40个字节)
            byte[] lastSensorDataBytes = new byte[4 * lastSensorData.length];
            // Each float takes four bytes at i * 4. The layout therefore holds only while
            // ByteUtil.getBytes returns four bytes per value.
            for (int i = 0; i < lastSensorData.length; i++) {
                byte[] fBytes = ByteUtil.getBytes(lastSensorData[i]);
                System.arraycopy(fBytes, 0, lastSensorDataBytes, i * 4, fBytes.length);
            }

            //4个字节
            byte[] timeBytes = ByteUtil.getBytes(time);


            //40字节(10个元素，40个字节)
            byte[] lastSensorDataBytesBak = new byte[4 * lastSensorDataBak.length];
            for (int i = 0; i < lastSensorDataBak.length; i++) {
                byte[] fBytes = ByteUtil.getBytes(lastSensorDataBak[i]);
                System.arraycopy(fBytes, 0, lastSensorDataBytesBak, i * 4, fBytes.length);
            }

            //4个字节
            byte[] timeBytesBak = ByteUtil.getBytes(timeBak);


            // The fixed size is 96 = 4 single bytes + 4 key bytes + 40 + 4 + 40 + 4. These offsets
            // assume keyStatus has four entries and both sensor arrays have ten.
            byte[] result = new byte[1 + 1 + 1 + 1 + 4 + 40 + 4 + 40 + 4];
            int num = 0;
            result[num] = version;
            num += 1;
            result[num] = keyMapID;
            num += 1;
            result[num] = touchX;
            num += 1;
            result[num] = touchY;
            num += 1;
            System.arraycopy(keyStatus, 0, result, num, keyStatus.length);
            num += keyStatus.length;
            System.arraycopy(lastSensorDataBytes, 0, result, num, lastSensorDataBytes.length);
            num += lastSensorDataBytes.length;
            System.arraycopy(timeBytes, 0, result, num, timeBytes.length);
            num += timeBytes.length;
            System.arraycopy(lastSensorDataBytesBak, 0, result, num, lastSensorDataBytesBak.length);
            num += lastSensorDataBytesBak.length;
            System.arraycopy(timeBytesBak, 0, result, num, timeBytesBak.length);

            return result;
        }

        /**
         * Reads only the first 52 bytes: header, keys, sensor floats and time. A block shorter
         * than that yields null, and the backup fields keep their defaults.
         */
        public static Controller parseFrom(byte[] packet) {

            if (packet == null)
                return null;

            Controller controller = null;

            try {

                controller = new Controller();

                controller.setVersion(packet[0]);
                controller.setKeyMapID(packet[1]);
                controller.setTouchX(packet[2]);
                controller.setTouchY(packet[3]);

                // Copies straight into the new controller's own keyStatus array, so exactly four
                // bytes are taken.
                System.arraycopy(packet, 4, controller.getKeyStatus(), 0, controller.getKeyStatus().length);

                byte[] lastSensorDataBytes = new byte[40];
                System.arraycopy(packet, 8, lastSensorDataBytes, 0, lastSensorDataBytes.length);
                byte[] fBytes = new byte[4];
                int position = 0;
                // Float i comes from bytes 8 + 4i to 11 + 4i. For example, float 4, the first
                // accelerometer value, comes from bytes 24 to 27.
                for (int i = 0; i < controller.getLastSensorData().length; i++) {
                    System.arraycopy(lastSensorDataBytes, position, fBytes, 0, fBytes.length);
                    position += fBytes.length;
                    controller.getLastSensorData()[i] = ByteUtil.getFloat(fBytes);
                }


                byte[] timeBytes = new byte[4];
                System.arraycopy(packet, 8 + 40, timeBytes, 0, timeBytes.length);
                controller.setTime(ByteUtil.getInt(timeBytes));
            } catch (IndexOutOfBoundsException e) {

                e.printStackTrace();
                controller = null;
            }
            return controller;
        }
    }
}
