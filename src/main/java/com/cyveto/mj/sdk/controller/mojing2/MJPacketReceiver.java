/*
 * Converts each parsed controller sample into a new VR core ControllerEventPacket holding sensor,
 * touch and button events. receiveEventPacket runs the sensor, touchpad and button steps in that
 * order on one packet. The touch and button steps compare against the last* fields and emit only
 * transitions, so one instance must see a single controller's samples in arrival order. The state
 * has no synchronization. matrixResendHomeUp clears the home state so that a held home button
 * reports a fresh press.
 */
package com.cyveto.mj.sdk.controller.mojing2;

import com.cyveto.mj.sdk.controller.ControllerManager;
import com.google.vr.vrcore.controller.api.ControllerAccelEvent;
import com.google.vr.vrcore.controller.api.ControllerButtonEvent;
import com.google.vr.vrcore.controller.api.ControllerEventPacket;
import com.google.vr.vrcore.controller.api.ControllerGyroEvent;
import com.google.vr.vrcore.controller.api.ControllerOrientationEvent;
import com.google.vr.vrcore.controller.api.ControllerTouchEvent;

import java.util.Random;

/**
 * 魔镜手柄数据处理，并把数据转换成 VRCORE 的事件包
 */
public class MJPacketReceiver {

	private Random random = new Random();
	// pre
	private float lastTouchX;
	private float lastTouchY;
	/**
	 * 0 before any touch, then 1 for down, 2 for move and 3 for up.
	 */
	private int lastTouchAction;
	private boolean lastClick;
	private boolean lastApp;
	private boolean lastHome;
	private boolean lastVolumeUp;
	private boolean lastVolumeDown;
	private boolean lastTrigger;
	// 为 true 时持续按住 home 会重复发送按下事件
	private boolean isNewRestoration = false;
	public ControllerEventPacket receiveEventPacket(MJController.GattEventPacket controllerState) {
		if(controllerState == null ){
			return null;
		}
		// A fresh packet per sample; the three steps only append events to it.
		ControllerEventPacket packet = new ControllerEventPacket();
		// sensor event
		receiveSensor(packet,controllerState);
		// touch event
		receiveTouchpad(packet,controllerState);
		// button event
		receiveButton(packet,controllerState);
		return packet;
	}

	public void receiveButton(ControllerEventPacket packet, MJController.GattEventPacket controllerState) {
		if(controllerState == null ){return;}
		// keyState bits are 1 click, 2 home, 4 app, 8 volume down, 16 volume up and 32 trigger.
		// For example, keyState 34 sets home and trigger.
		boolean click =  ((controllerState.keyState & 1) != 0);
		boolean home = ((controllerState.keyState & 2) != 0);
		boolean app = ((controllerState.keyState & 4) != 0);
		boolean volumnUp = ((controllerState.keyState & 16) != 0);
		boolean volumnDown = ((controllerState.keyState & 8) != 0);
		boolean trigger = ((controllerState.keyState & 32) != 0);
		// click
		if (click && !lastClick) {
			lastClick = true;
			addButton(packet, controllerState.timestamp, 1,  true);
		} else if (!click && lastClick) {
			lastClick = false;
			addButton(packet, controllerState.timestamp, 1, false);
		}
		// home
		if (home && (isNewRestoration||!lastHome)) {
			lastHome = true;
			addButton(packet, controllerState.timestamp, 2,  true);
		} else if (!home && lastHome) {
			lastHome = false;
			addButton(packet, controllerState.timestamp, 2, false);
		}
		// app
		if (app && !lastApp) {
			lastApp = true;
			addButton(packet, controllerState.timestamp, 3,  true);
		} else if (!app && lastApp) {
			lastApp = false;
			addButton(packet, controllerState.timestamp, 3, false);
		}
		// volumnUp
		if (volumnUp && !lastVolumeUp) {
			lastVolumeUp = true;
			addButton(packet, controllerState.timestamp, 5,  true);
		} else if (!volumnUp && lastVolumeUp) {
			lastVolumeUp = false;
			addButton(packet, controllerState.timestamp, 5, false);
		}
		// volumnDown
		if (volumnDown && !lastVolumeDown) {
			lastVolumeDown = true;
			addButton(packet, controllerState.timestamp, 6,  true);
		} else if (!volumnDown && lastVolumeDown) {
			lastVolumeDown = false;
			addButton(packet, controllerState.timestamp, 6, false);
		}
		// trigger: reported as click, or as 103 on Gear
		if (trigger && !lastTrigger) {
			lastTrigger = true;
			// Trigger reuses click's code 1 unless ControllerManager reports a Gear device. If
			// that lookup throws, the code stays 1, so click and trigger can both add code 1
			// events to one packet.
			int keyCode = 1;
			try {
				if (ControllerManager.getLivedInstance().isGear()) {
					keyCode = 103;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			addButton(packet, controllerState.timestamp, keyCode,  true);
		} else if (!trigger && lastTrigger) {
			lastTrigger = false;
			// The lookup repeats on release, so the up code is chosen then rather than copied from
			// the press.
			int keyCode = 1;
			try {
				if (ControllerManager.getLivedInstance().isGear()) {
					keyCode = 103;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			addButton(packet, controllerState.timestamp, keyCode, false);
		}

	}

	private void addButton(ControllerEventPacket packet, long timestamp, int keyCode, boolean down){
		ControllerButtonEvent button = packet.addButtonEvent();
		// Buttons carry controllerId 6, unlike the 5, 3, 2 and 1 used for orientation, accel, gyro
		// and touch.
		button.controllerId = 6;
		button.timestampNanos = timestamp;
		button.down = down;
		button.button = keyCode;
	}
    /**
	 * Pay attention to the received data type
     */
	public void receiveTouchpad(ControllerEventPacket packet, MJController.GattEventPacket controllerState) {
		if(controllerState == null ){return;}
		// Touch is judged from the coordinates, not from the touched field: a point at exactly
		// (0,0) counts as no touch.
		final boolean touched = (controllerState.touchpadX != 0 || controllerState.touchpadY != 0);
		// touch actions: 1 down, 2 move, 3 up
		if (touched) {
			// A touch that follows 1 or 2 continues as a move; one that follows 0 or 3 starts a
			// new down. For example, samples (0.3,0.5), (0.4,0.5), (0,0) give actions 1, 2, 3.
			if (lastTouchAction == 1 || lastTouchAction == 2) {
				lastTouchAction = 2;
			} else {
				lastTouchAction = 1;
			}
			ControllerTouchEvent touch = packet.addTouchEvent();
			touch.timestampNanos = controllerState.timestamp;
			touch.controllerId = 1;
			touch.fingerId = 1;
			touch.action = lastTouchAction;
			touch.x = controllerState.touchpadX;
			touch.y = controllerState.touchpadY;
			lastTouchX = touch.x;
			lastTouchY = touch.y;
		} else {
			// The up event is sent once; after it the action is 3, so further empty samples add
			// nothing.
			if (lastTouchAction == 1
					|| lastTouchAction == 2) {
				lastTouchAction = 3;
				ControllerTouchEvent touch = packet.addTouchEvent();
				touch.timestampNanos = controllerState.timestamp;
				touch.controllerId = 1;
				touch.fingerId = 1;
				touch.action = lastTouchAction;
				touch.x = lastTouchX;
				touch.y = lastTouchY;
			}
		}
	}
    /**
	 * Pay attention to the received data type
     */
	public void receiveSensor(ControllerEventPacket packet, MJController.GattEventPacket controllerState ) {
		if(controllerState == null ){return;}
		// Every sample adds exactly one orientation, one accel and one gyro event sharing its
		// timestamp, with no change filtering.
		ControllerOrientationEvent orientation = packet.addOrientationEvent();
		orientation.timestampNanos = controllerState.timestamp;
		orientation.controllerId = 5;
		orientation.qx = controllerState.orientationX;
		orientation.qy = controllerState.orientationY;
		orientation.qz = controllerState.orientationZ;
		orientation.qw = controllerState.orientationW;

		// accel
		ControllerAccelEvent accel = packet.addAccelEvent();
		accel.timestampNanos = controllerState.timestamp;
		accel.controllerId = 3;
		accel.x = controllerState.accelX;
		accel.y = controllerState.accelY;
		accel.z = controllerState.accelZ;

		// gyro
		ControllerGyroEvent gyro = packet.addGyroEvent();
		gyro.timestampNanos = controllerState.timestamp;
		gyro.controllerId = 2;
		gyro.x = controllerState.gyroX;
		gyro.y = controllerState.gyroY;
		gyro.z = controllerState.gyroZ;
	}

	/**
	 * home 设置为初始值
	 */
	public void matrixResendHomeUp() {
		// Only home is reset. If home is still held, the next sample adds a new down event; if
		// not, no up event is sent, since lastHome is already false.
		lastHome = false;
	}

}
