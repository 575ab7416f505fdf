/*
 * Turns a raw COBRA02 data characteristic into a GattEventPacket by passing its bytes to the
 * native parser and copying the parsed fields across. The PacketData and the returned
 * GattEventPacket are each single instances reused on every call. A caller must therefore read the
 * result before the next call overwrites it.
 */
package com.cyveto.mj.sdk.controller.cobra02;

import android.bluetooth.BluetoothGattCharacteristic;

import com.cyveto.mj.sdk.controller.NativeUtils;
import com.cyveto.mj.sdk.controller.PacketData;
import com.cyveto.mj.sdk.controller.SampleGattAttributes;

public class Cobra02Controller  {

    private static String Tag = Cobra02Controller.class.getName();

    private  GattEventPacket gattEventPacket = new GattEventPacket();

    public static class GattEventPacket {
        public float orientationX;
        public float orientationY;
        public float orientationZ;
        public float orientationW;
        public float gyroX;
        public float gyroY;
        public float gyroZ;
        public float accelX;
        public float accelY;
        public float accelZ;
        public boolean touched;
        public float touchpadX;
        public float touchpadY;
        public int keyState;
        public long timestamp;
    }
    
    private PacketData packetData;

    public GattEventPacket bytesToEvent(BluetoothGattCharacteristic characteristic) {
    	// Any other characteristic yields null. The match is a string comparison against the
    	// lowercase constant, which works because UUID.toString() emits lowercase hex.
    	if (!characteristic.getUuid().toString().equals(SampleGattAttributes.DATA_UPDATE_CHARACTERISTIC_UUID_COBRA02)){
    		return null;
    	}
    	byte[] data = characteristic.getValue();
    	
        // the native parser is configured once, before the first packet
        if(null == packetData){
    		NativeUtils.SetJoystick("Ximmerse", "cobra02", "1");
    		packetData = new PacketData();
    	}
    	
    	NativeUtils.GetPacketData(data, packetData);
    	
    	
    	// The timestamp comes from System.nanoTime() at parse time, not from the device data, so
    	// every event built from this packet shares it.
    	gattEventPacket.timestamp = System.nanoTime();
    	
        gattEventPacket.orientationX = packetData.orientationX;
        gattEventPacket.orientationY = packetData.orientationY;
        gattEventPacket.orientationZ = packetData.orientationZ;
        gattEventPacket.orientationW = packetData.orientationW;
        
        gattEventPacket.gyroX = packetData.gyroX;
        gattEventPacket.gyroY = packetData.gyroY;
        gattEventPacket.gyroZ = packetData.gyroZ;
        
        gattEventPacket.accelX = packetData.accelX;
        gattEventPacket.accelY = packetData.accelY;
        gattEventPacket.accelZ = packetData.accelZ;
                    
        gattEventPacket.touched = packetData.touched;
        gattEventPacket.touchpadX = packetData.touchpadX;
        gattEventPacket.touchpadY = packetData.touchpadY;
        
        gattEventPacket.keyState = packetData.keyState;
    	
        return gattEventPacket;
    }
    
    
}
