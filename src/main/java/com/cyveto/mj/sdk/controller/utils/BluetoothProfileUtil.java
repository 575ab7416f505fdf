package com.cyveto.mj.sdk.controller.utils;

import android.bluetooth.BluetoothProfile;

import java.lang.reflect.Field;

/**
 * The input-device (HID host) profile number is hidden on older platforms
 * (BluetoothProfile.INPUT_DEVICE) and a system API on newer ones (BluetoothProfile.HID_HOST).
 */
public class BluetoothProfileUtil {
    private static final int INPUT_DEVICE_DEFAULT = 4;

    public static int getInputDeviceConstant() {
        // INPUT_DEVICE is tried first, and the first name found wins.
        String[] names = {"INPUT_DEVICE", "HID_HOST"};
        for (String name : names) {
            try {
                Field field = BluetoothProfile.class.getField(name);
                // A static field, so no instance is passed.
                return field.getInt(null);
            } catch (NoSuchFieldException e) {
                // try the next name
            } catch (IllegalAccessException e) {
                // try the next name
            }
        }
        // Used when neither field exists or can be read.
        return INPUT_DEVICE_DEFAULT;
    }
}
