/*
 * Turns Bluetooth GATT notifications from the controller into a GattEventPacket of orientation,
 * gyro, accel, touch and key data. bytesToEvent accepts only one fixed characteristic UUID. On the
 * first packet it configures the native parser with the device info from setControllerInfo, then
 * lets NativeUtils fill a PacketData and copies each field across. The same PacketData and
 * GattEventPacket are reused on every call, so each result is overwritten by the next one.
 * setControllerInfo must run before the first packet; later changes never reach SetJoystick once
 * PacketData exists.
 */
package com.cyveto.mj.sdk.controller.mojing2;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.cyveto.mj.sdk.controller.ControllerInfo;
import com.cyveto.mj.sdk.controller.NativeUtils;
import com.cyveto.mj.sdk.controller.PacketData;
import com.cyveto.mj.sdk.controller.mivr.Orientation;
import com.cyveto.mj.sdk.gvr.vrcore.utils.DaydreamCheckUtil;

/**
 * 魔镜手柄数据源处理
 */
public class MJController {

	private static String Tag = MJController.class.getName();

	/**
	 * The one instance every successful bytesToEvent call returns, so a caller holding it sees it
	 * change on the next call.
	 */
	private GattEventPacket gattEventPacket = new GattEventPacket();

	/**
	 * Null until the first parsed packet; its creation also marks that SetJoystick has already
	 * been called.
	 */
	private PacketData packetData;
	private Orientation orientation = new Orientation(); //四元数转欧拉角


	// parser input: device info used to select the native protocol
	private ControllerInfo controllerInfo;

	public void setControllerInfo(ControllerInfo controllerInfo) {
		this.controllerInfo = controllerInfo;
	}

	public GattEventPacket bytesToEvent(
			BluetoothGattCharacteristic characteristic) {

		// Any other characteristic gets null before the device info is even checked.
		if (!characteristic.getUuid().toString()
				.equals("ffb4a651-c224-420b-a134-13d3aba313fb")) {
			return null;
		}
		byte[] bytes = characteristic.getValue();

		// the native protocol parser needs the device info
		if (controllerInfo == null) {
			Log.i("GvrController", " bytesToEvent failed,device info unknow.");
			return null;
		}
		// SetJoystick must precede the first GetPacketData, and it runs only once per instance.
		if (packetData == null) {
			NativeUtils.SetJoystick(controllerInfo.getManufacturer(), controllerInfo.getModelNumber(), controllerInfo.getSoftwareRevision());
			packetData = new PacketData();
		}
		NativeUtils.GetPacketData(bytes, packetData);

		gattEventPacket.timestamp = packetData.timestamp;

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
		// Runs after the copy, so any scaling changes only the returned packet and never
		// packetData.
		doMass(gattEventPacket);
		return gattEventPacket;
	}
	private void doMass(GattEventPacket gattEventPacket) {
		if(!DaydreamCheckUtil.isDoMass(null,null)) return ;
		// Math.random() lies in [0,1), so per lies in (-0.4, 0.4]. For example, r = 0.25 gives 0.4
		// - 0.2 = 0.2, shrinking each component to a fifth; r above 0.5 also flips its sign.
		double per = 0.4+ (Math.random()*(-0.8));
		gattEventPacket.orientationX *= per;
		gattEventPacket.orientationY *= per;
		gattEventPacket.orientationZ *= per;
		// W is rebuilt from the scaled x, y and z. For a unit input their squares sum to at most
		// 0.16, so the root argument stays at least 0.84, and W comes out non-negative whatever
		// sign it had.
		gattEventPacket.orientationW = (float) Math.sqrt(1f-gattEventPacket.orientationX*gattEventPacket.orientationX-gattEventPacket.orientationY*gattEventPacket.orientationY-gattEventPacket.orientationZ*gattEventPacket.orientationZ);
		gattEventPacket.gyroX *= per;
		gattEventPacket.gyroY *= per;
		gattEventPacket.gyroZ *= per;
		gattEventPacket.accelX *= per;
		gattEventPacket.accelY *= per;
		gattEventPacket.accelZ *= per;
	}

	/**
	 * Flat holder for one parsed sample, filled field by field from PacketData.
	 */
	public static class GattEventPacket {
		static final String TAG = MJController.GattEventPacket.class
				.getSimpleName();

		/**
		 * Arbitrary base timestamp, with nanosecond resolution.
		 */
		public long timestamp;
		// quaternion
		public float orientationX;
		public float orientationY;
		public float orientationZ;
		public float orientationW;

		// gyro unit: rad/s
		public float gyroX;
		public float gyroY;
		public float gyroZ;

		// acc unit: m/s^2
		public float accelX;
		public float accelY;
		public float accelZ;

		// touch/key
		public boolean touched;
		/**
		 * Touch x coordinate on the touch pad.
		 */
		public float touchpadX;
		/**
		 * Touch y coordinate on the touch pad.
		 */
		public float touchpadY;

		public int keyState;
	}
}
