/*
 * Converts each parsed COBRA02 state into a ControllerEventPacket. Every call adds one
 * orientation, one accel and one gyro event, then adds touch and button events only when their
 * state changed since the previous call. The last-seen button and touch fields make the instance
 * stateful, so the same receiver must see every packet in order. A fresh instance treats keys
 * already held, or a touch already in progress, as new presses.
 */
package com.cyveto.mj.sdk.controller.cobra02;

import com.google.vr.vrcore.controller.api.ControllerAccelEvent;
import com.google.vr.vrcore.controller.api.ControllerButtonEvent;
import com.google.vr.vrcore.controller.api.ControllerEventPacket;
import com.google.vr.vrcore.controller.api.ControllerGyroEvent;
import com.google.vr.vrcore.controller.api.ControllerOrientationEvent;
import com.google.vr.vrcore.controller.api.ControllerTouchEvent;

public class Cobra02PacketReceiver {
	
    /**
     * Null input gives null, which BluetoothGattCobra02 treats as nothing to send.
     */
    public ControllerEventPacket receiveEventPacket(Cobra02Controller.GattEventPacket controllerState) {
    	if (controllerState == null){
    		return null;
    	}
        ControllerEventPacket packet = new ControllerEventPacket();
        receiveSensor(packet, controllerState);
        receiveTouchpad(packet, controllerState);
        receiveButton(packet, controllerState);
        return packet;
    }


    /**
     * Last known pressed state per button, compared with each new keyState so that only down and
     * up transitions emit events.
     */
    private boolean lastClick = false;
    private boolean lastHome = false;
    private boolean lastApp = false;
    private boolean lastVolumeDown = false;
    private boolean lastVolumeUp = false;
    /**
     * While true, every packet with home held emits another home-down event instead of only the
     * first one; it starts false.
     */
    private boolean isNewRestoration = false;
    
    public void receiveButton(ControllerEventPacket packet, Cobra02Controller.GattEventPacket controllerState) {
    	if (controllerState == null){
    		return;
    	}
    // keyState bits: 0x01 click, 0x02 home, 0x04 app, 0x08 volume down, 0x10 volume up
    	
    
   boolean isClick = (controllerState.keyState & 0x01) != 0;
    // Example: keyState going 0x00, 0x01, 0x01, 0x00 gives click down on the second packet,
    // nothing on the third and click up on the fourth.
    if (isClick && !lastClick){
    	lastClick = true;
    	addButton(packet, controllerState.timestamp, 1, true);
    } else if (!isClick && lastClick){
    	lastClick = false;
    	addButton(packet, controllerState.timestamp, 1, false);
    }

    boolean isHome = (controllerState.keyState & 0x02) != 0;

    if (isHome && (isNewRestoration || !lastHome)){
    	lastHome = true;
    	addButton(packet, controllerState.timestamp, 2, true);
    } else if (!isHome && lastHome){
    	lastHome = false;
    	addButton(packet, controllerState.timestamp, 2, false);
    }
    
    boolean isApp = (controllerState.keyState & 0x04) != 0;
    if (isApp && !lastApp){
    	lastApp = true;
    	addButton(packet, controllerState.timestamp, 3, true);
    } else if (!isApp && lastApp){
    	lastApp = false;
    	addButton(packet, controllerState.timestamp, 3, false);
    }

    // Volume up is checked before volume down, so when both change in one packet the volume-up
    // event (button 5) is added before the volume-down event (button 6).
    boolean isVolumeUp = (controllerState.keyState & 0x10) != 0;
    if (isVolumeUp && !lastVolumeUp){
    	lastVolumeUp = true;
    	addButton(packet, controllerState.timestamp, 5, true);
    } else if (!isVolumeUp && lastVolumeUp){
    	lastVolumeUp = false;
    	addButton(packet, controllerState.timestamp, 5, false);
    }
    
    
    boolean isVolumeDown= (controllerState.keyState & 0x08) != 0;
    if (isVolumeDown && !lastVolumeDown){
    	lastVolumeDown = true;
    	addButton(packet, controllerState.timestamp, 6, true);
    } else if (!isVolumeDown && lastVolumeDown){
    	lastVolumeDown = false;
    	addButton(packet, controllerState.timestamp, 6, false);
    }

}

    
    /**
     * Each button event gets a fixed controllerId and the packet's parse timestamp.
     */
    private void addButton(ControllerEventPacket packet, long time, int type, boolean isDown) {
        ControllerButtonEvent oe = packet.addButtonEvent();
        oe.controllerId = 6;
        oe.timestampNanos = time;
        oe.down = isDown;
        oe.button = type;
    }




    /**
     * Coordinates of the last touched packet, reused for the up event because the release packet
     * reads as 0, 0.
     */
    private float lastTouchX = 0;
    private float lastTouchY = 0;
    // 0 = none, 1 = down, 2 = move, 3 = up
    private int lastTouchAction = 0;

    
    public void receiveTouchpad(ControllerEventPacket packet, Cobra02Controller.GattEventPacket controllerState) {
    	if (controllerState == null){
    		return;
    	}
     	// Touch is inferred from nonzero coordinates rather than the touched flag, so a contact
     	// reported at exactly (0, 0) counts as no touch.
     	boolean isTouched = controllerState.touchpadX != 0 || controllerState.touchpadY != 0; 
    	if (isTouched) {
                 // Down on the first touched packet after none or up, and move while the touch
                 // continues. Example: (0.5, 0.2), (0.6, 0.2), (0, 0), (0, 0) gives down, move, up
                 // at (0.6, 0.2), then nothing, because lastTouchAction is already 3.
                 if (lastTouchAction == 1 || lastTouchAction == 2) {
                     lastTouchAction = 2;
                 } else {
                     lastTouchAction = 1;
                 }
                 ControllerTouchEvent tp = packet.addTouchEvent();
                 tp.timestampNanos = controllerState.timestamp;
                 tp.controllerId = 1;
                 tp.fingerId = 1;
                 tp.action = lastTouchAction;
                 tp.x = controllerState.touchpadX; 
                 tp.y = controllerState.touchpadY; 
                 lastTouchX = tp.x;
                 lastTouchY = tp.y;
     	} else if (lastTouchAction == 1 || lastTouchAction == 2) {
     		lastTouchAction = 3;
     		
            ControllerTouchEvent tp = packet.addTouchEvent();
            tp.timestampNanos = controllerState.timestamp;
            tp.controllerId = 1;
            tp.fingerId = 1;
            tp.action = lastTouchAction;
            tp.x = lastTouchX;
            tp.y = lastTouchY;
    	}
    }

    public void receiveSensor(ControllerEventPacket packet, Cobra02Controller.GattEventPacket controllerState) {
    	if (controllerState == null){
    		return;
    	}
        // Sensor events are added on every call, one of each kind, each with its own fixed
        // controllerId.
        ControllerOrientationEvent oe = packet.addOrientationEvent();
        oe.timestampNanos = controllerState.timestamp;
        oe.controllerId = 5;
        oe.qx = controllerState.orientationX;
        oe.qy = controllerState.orientationY;
        oe.qz = controllerState.orientationZ;
        oe.qw = controllerState.orientationW;
        
        ControllerAccelEvent ae = packet.addAccelEvent();
        ae.timestampNanos = controllerState.timestamp;
        ae.controllerId = 3;
        ae.x = controllerState.accelX;
        ae.y = controllerState.accelY;
        ae.z = controllerState.accelZ;        
        
        
        ControllerGyroEvent ge = packet.addGyroEvent();
        ge.timestampNanos = controllerState.timestamp;
        ge.controllerId = 2;
        ge.x = controllerState.gyroX;
        ge.y = controllerState.gyroY;
        ge.z = controllerState.gyroZ;
    }
    
}
