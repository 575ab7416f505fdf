/*
 * Adapts the MiVR controller to BluetoothGattBase: the constructor sets the inherited data service
 * and characteristic UUIDs and needConnectDeviceName, and receiveEvent turns each characteristic
 * notification into a ControllerEventPacket. MiVRController's static getControllerState decodes
 * the bytes, MiVRPacketReceiver converts the state, and a non-null packet goes to both
 * sendMessageToSF and sendControllMsg.
 */
package com.cyveto.mj.sdk.controller.mivr;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import com.cyveto.mj.sdk.controller.BluetoothGattBase;
import com.google.vr.vrcore.controller.api.ControllerEventPacket;

import java.util.UUID;

public class BluetoothGattMiVR extends BluetoothGattBase {

    public static final String CONTROLLER_NAME = "MiVR_";

    private MiVRController xiaomiController;
    private MiVRPacketReceiver xiaomiPacketReceiver;

    public BluetoothGattMiVR(Context context) {
        super(context);

        DATA_UPDATE_SERVICE_UUID = UUID
                .fromString("0000f000-0000-1000-8000-00805f9b34fb");
        DATA_UPDATE_CHARACTERISTIC_UUID = UUID
                .fromString("0000f001-0000-1000-8000-00805f9b34fb");

        needConnectDeviceName = CONTROLLER_NAME;
    }

    @Override
    public void receiveEvent(BluetoothGattCharacteristic characteristic) {
        // The instance is only created; decoding goes through static methods, and the constructor
        // just stamps MiVRController's shared usedTime.
        if (xiaomiController == null) {
            xiaomiController = new MiVRController();
        }

        MiVRControllerState xiaomiControllerState = MiVRController
                .getControllerState(characteristic);
        // Null means the characteristic is not 0000f001, so nothing is sent.
        if (xiaomiControllerState == null) {
            return;
        }

        if (xiaomiPacketReceiver == null) {
            xiaomiPacketReceiver = new MiVRPacketReceiver();
        }

        ControllerEventPacket controllerEventPacket = xiaomiPacketReceiver
                .receiveEventPacket(xiaomiControllerState);
        if (controllerEventPacket != null) {
            sendMessageToSF(controllerEventPacket);
            sendControllMsg(controllerEventPacket);
        }
    }

    /**
     * Reads, writes and descriptor writes are ignored.
     */
    @Override
    public void characteristicRead(BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public void characteristicWrite(
            BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public void descriptorWrite(BluetoothGattDescriptor descriptor) {
    }

}
