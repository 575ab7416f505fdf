/*
 * Configures the shared GATT base for one controller: the constructor sets the service and
 * characteristic UUIDs and the device name to connect to, and each notified characteristic goes to
 * receiveEvent, which decodes it with a lazily created PicoController. The read, write and
 * descriptor callbacks do nothing.
 */
package com.cyveto.mj.sdk.controller.pico;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import com.cyveto.mj.sdk.controller.BluetoothGattBase;

import java.util.UUID;

public class BluetoothGattPico extends BluetoothGattBase {

    private PicoController picoController;
    private PicoPacketReceiver picoPacketReceiver;

    public BluetoothGattPico(Context mContext) {
        super(mContext);

        DATA_UPDATE_SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
        DATA_UPDATE_CHARACTERISTIC_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

        needConnectDeviceName = "Pico Controller";
    }

    @Override
    public void characteristicRead(BluetoothGattCharacteristic characteristic) {

    }

    @Override
    public void characteristicWrite(BluetoothGattCharacteristic characteristic) {

    }

    @Override
    public void descriptorWrite(BluetoothGattDescriptor descriptor) {
    }

    @Override
    public void receiveEvent(BluetoothGattCharacteristic characteristic) {
        // The controller keeps clock-rollover state between packets, so it is created once and
        // reused for every notification.
        if (picoController == null) {
            picoController = new PicoController();
        }
        PicoController.GattEventPacket eventPacket = picoController.bytesToEvent(characteristic);
        // bytesToEvent returns null for another characteristic or for a value shorter than 19
        // bytes.
        if (eventPacket == null) {
            return;
        }

        if (picoPacketReceiver == null) {
            picoPacketReceiver = new PicoPacketReceiver();
        }
    }

}
