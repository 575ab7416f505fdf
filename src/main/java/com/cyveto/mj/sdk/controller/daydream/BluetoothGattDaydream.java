/*
 * Receives notifications from a Bluetooth LE controller and turns each one into a
 * ControllerEventPacket that is passed on through the inherited send methods. The constructor sets
 * the inherited service and characteristic UUIDs and the device name to look for. receiveEvent
 * decodes the characteristic with DaydreamController and then has DaydreamPacketReceiver build the
 * packet. Both helpers are kept across calls, so button and touch state carries from one
 * notification to the next.
 */
package com.cyveto.mj.sdk.controller.daydream;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import com.cyveto.mj.sdk.controller.BluetoothGattBase;
import com.google.vr.vrcore.controller.api.ControllerEventPacket;

import java.util.UUID;

public class BluetoothGattDaydream extends BluetoothGattBase {

    private DaydreamController daydreamController;
    private DaydreamPacketReceiver daydreamPacketReceiver;
    public static final String CONTROLLER_NAME = "Daydream controller";

    public BluetoothGattDaydream(Context mContext) {
        super(mContext);
        // These are assigned after super() returns, so they overwrite whatever the base
        // constructor left in these inherited fields.
        DATA_UPDATE_SERVICE_UUID = UUID.fromString("0000fe55-0000-1000-8000-00805f9b34fb");
        DATA_UPDATE_CHARACTERISTIC_UUID = UUID.fromString("00000001-1000-1000-8000-00805f9b34fb");
        needConnectDeviceName = CONTROLLER_NAME;
    }

    @Override
    public void receiveEvent(BluetoothGattCharacteristic characteristic) {
        // Both helpers are created on first use and then reused; a fresh receiver would forget
        // held buttons and touches and emit spurious down events.
        if (daydreamController == null) {
            daydreamController = new DaydreamController();
        }
        DaydreamController.GattEventPacket controllerEvent = daydreamController.bytesToEvent(characteristic);
        // An undecodable notification is dropped before the receiver sees it, so its edge state is
        // untouched.
        if (controllerEvent == null) {
            return;
        }
        if (daydreamPacketReceiver == null) {
            daydreamPacketReceiver = new DaydreamPacketReceiver();
        }
        ControllerEventPacket eventPacket = daydreamPacketReceiver.receiverEventPacket(controllerEvent);
        if (eventPacket != null) {
            // The same packet object goes to both outputs, in this order.
            sendMessageToSF(eventPacket);
            sendControllMsg(eventPacket);
        }
    }

    @Override
    public void characteristicWrite(BluetoothGattCharacteristic characteristic) {

    }

    @Override
    public void characteristicRead(BluetoothGattCharacteristic characteristic) {

    }

    @Override
    public void descriptorWrite(BluetoothGattDescriptor descriptor) {

    }

}
