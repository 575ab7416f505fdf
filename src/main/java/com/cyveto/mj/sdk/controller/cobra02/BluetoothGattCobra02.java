/*
 * Specialises the shared GATT connection base for the Cobra02 controller. The constructor points
 * the inherited service and data UUID fields at the COBRA02 constants and sets the device name to
 * look for. After notifications are enabled through the base class, a delayed task writes a rate
 * command to the command characteristic. Each incoming characteristic then goes through
 * receiveEvent, which parses it with Cobra02Controller and converts it with Cobra02PacketReceiver
 * before handing the result to sendControllMsg.
 */
package com.cyveto.mj.sdk.controller.cobra02;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.cyveto.mj.sdk.controller.BluetoothGattBase;
import com.cyveto.mj.sdk.controller.SampleGattAttributes;
import com.cyveto.mj.sdk.controller.utils.Flags;
import com.google.vr.vrcore.controller.api.ControllerEventPacket;

import java.util.UUID;

public class BluetoothGattCobra02 extends BluetoothGattBase {

    public BluetoothGattCobra02(Context mContext) {
        super(mContext);
        DATA_UPDATE_SERVICE_UUID = UUID.fromString(SampleGattAttributes.DATA_UPDATE_SERVICE_UUID_COBRA02);
        DATA_UPDATE_CHARACTERISTIC_UUID = UUID.fromString(SampleGattAttributes.DATA_UPDATE_CHARACTERISTIC_UUID_COBRA02);
        DATA_UPDATE_COMMAND_CHARACTERISTIC_UUID = UUID.fromString(SampleGattAttributes.DATA_UPDATE_COMMAND_CHARACTERISTIC_UUID_COBRA02);
        needConnectDeviceName = "cobra02";
    }

    protected UUID DATA_UPDATE_COMMAND_CHARACTERISTIC_UUID;
 

    /**
     * The read, write and descriptor-write callbacks do nothing for this device.
     */
    @Override
    public void characteristicRead(BluetoothGattCharacteristic characteristic) {

    }

    @Override
    public void characteristicWrite(BluetoothGattCharacteristic characteristic) {

    }

    @Override
    public void descriptorWrite(BluetoothGattDescriptor descriptor) {

    }
    
    /**
     * The passed value is ignored, and notifications are always enabled with
     * ENABLE_NOTIFICATION_VALUE.
     */
    @Override
    protected void notifyRemoteGatt(byte[] value){
    	super.notifyRemoteGatt(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    	// The command write runs 750 ms later on controllHandler rather than inside this call. A
    	// missing GATT, service or command characteristic at that moment is reported as a
    	// disconnect.
    	controllHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(mBluetoothGatt == null){
					sendConnectMsg(Flags.HANDLER_WHAT_BLUETOOTH_DISCONNECTED);
					return;
				}
				BluetoothGattService mBluetoothGattService = mBluetoothGatt.getService(DATA_UPDATE_SERVICE_UUID);				
				if (mBluetoothGattService == null) {				        	
		        	sendConnectMsg(Flags.HANDLER_WHAT_BLUETOOTH_DISCONNECTED);
					return;
				}
	    		
				// Only the first two bytes are set, and the other 18 bytes of the 20-byte payload
				// stay zero.
				byte[] bArray = new byte[20] ;
				BluetoothGattCharacteristic bGattChara = mBluetoothGattService.getCharacteristic(DATA_UPDATE_COMMAND_CHARACTERISTIC_UUID);
				if(bGattChara == null){
					sendConnectMsg(Flags.HANDLER_WHAT_BLUETOOTH_DISCONNECTED);
					return;
				}
		    	bArray[0] = 0;
		    	bArray[1] = 0x20;
	
//		    	对于每个数据头（数据头即0-1 byte），手柄回传一个数据包（00：30hz, 10：60hz, 20：90hz, 30:120hz）
//			    03.设置传输速率为90hz
//			    	发送：0x20 00
//			    	成功：0x20 00
//			    	失败：不回传数据
//			    	第二个字节（0x00）的bit4至bit7位，0=30hz, 1=60hz, 2=90hz, 3=120hz. 
				
				bGattChara.setValue(bArray);
				// The boolean only says whether the write was started; it is logged and otherwise
				// not acted on.
				boolean result = mBluetoothGatt.writeCharacteristic(bGattChara);
		    	Log.i("GvrController", "writeCharacteristic result=" + result);	    						
			}
		}, 750);
    	
    }
    private Cobra02Controller controller;
 
    @Override
    public void receiveEvent(BluetoothGattCharacteristic characteristic) {

        // The controller and receiver are created lazily and then kept, because each holds state
        // across packets: the native setup flag, and the button and touch history.
        if (controller == null) {
            controller = new Cobra02Controller();
        }
        Cobra02Controller.GattEventPacket eventPacket = controller.bytesToEvent(characteristic);
        // Null means the characteristic was not the COBRA02 data characteristic, so nothing is
        // sent.
        if (eventPacket == null) {
            return;
        }
        if (packetReceiver == null) {
            packetReceiver = new Cobra02PacketReceiver();
        }

        ControllerEventPacket eventPacker = packetReceiver.receiveEventPacket(eventPacket);
        if (eventPacker != null) {
            sendControllMsg(eventPacker);
        }
    }

    private Cobra02PacketReceiver packetReceiver;

}
