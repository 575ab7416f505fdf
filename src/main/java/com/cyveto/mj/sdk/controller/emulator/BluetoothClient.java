/*
 * Connects to a bonded Bluetooth device over RFCOMM and forwards each protobuf message it reads to
 * the controller handler, while status codes (scanning, connected, disconnected, not supported) go
 * to the message handler. start() launches a search thread that retries bonded devices until one
 * connects; that thread then launches a reader thread and ends. A read failure closes the socket
 * and starts a new search thread, so search and read threads alternate over the life of the
 * client. stop() clears both loop flags, closes the socket and drops the handlers; the flags are
 * never set back to true, so a later start() finds the search loop already ended.
 */
package com.cyveto.mj.sdk.controller.emulator;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import com.cyveto.mj.sdk.controller.ControllerInterface;
import com.cyveto.mj.sdk.controller.utils.Flags;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Set;
import java.util.UUID;

public class BluetoothClient implements ControllerInterface {
	private static final String TAG = BluetoothClient.class.getName();
	private Handler msgHandler; // 消息的handler real
	private Handler controllHandler; // 手柄格式的handler vrcore

	private Context context;
	private BluetoothSocket bluetoothSocket;
	private ReadableByteChannel readableByteChannel;
	private WritableByteChannel writableByteChannel;
	/**
	 * Both flags are read from worker threads, hence volatile; each loop checks its flag only at
	 * the top of a pass, so a pass already blocked in connect or read is not ended by the flag
	 * alone.
	 */
	private volatile boolean isSearchingDevice = true;
	private volatile boolean isReadByteChannel = true;

	public BluetoothClient(Context context) {
		this.context = context;

	}

	@Override
	public void start() {
		searchBluetoothDevice();
	}

	@Override
	public void stop() {
		// Sent before the handlers are nulled below, because sendEmptyMsg skips a null handler.
		sendEmptyMsg(Flags.HANDLER_WHAT_BLUETOOTH_DISCONNECTED);
		isSearchingDevice = false;
		isReadByteChannel = false;
		stopBluetoothSocket();

		context = null;
		msgHandler = null;
		controllHandler = null;
	}

	@Override
	public void setHandler(Handler dataflowHandler, Handler controllerHandler) {
		this.msgHandler = dataflowHandler;
		this.controllHandler = controllerHandler;
	}

	/**
	 * Closes the channel before the socket; if closing the channel throws, the socket close is
	 * skipped, but both fields are still nulled so the search loop sees no open channel.
	 */
	public void stopBluetoothSocket() {
		try {
			if (readableByteChannel != null)
				readableByteChannel.close();
			if (bluetoothSocket != null)
				bluetoothSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println(TAG + "  断开蓝牙连接IOException");
		}
		readableByteChannel = null;
		bluetoothSocket = null;
	}

	public void searchBluetoothDevice() {
		// 循环查找已配对设备,直到连接成功或停止
		new Thread() {
			@Override
			public void run() {
				super.run();
				while (isSearchingDevice) {
					BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					if (mBluetoothAdapter == null)
					{
						sendEmptyMsg(Flags.HANDLER_WHAT_BLUETOOTH_NOT_SUPPORTED);
						break;
					}
					if (mBluetoothAdapter.isEnabled()) {
						Set<BluetoothDevice> bluetoothDeviceList = mBluetoothAdapter.getBondedDevices();
						foreachBluetoothDeviceList(bluetoothDeviceList);
						// foreachBluetoothDeviceList leaves the channel set only when a connect
						// succeeded; otherwise this pass reports scanning and the loop retries at
						// once.
						if (readableByteChannel != null && readableByteChannel.isOpen()) {
							readFromByteChannel();
							sendEmptyMsg(Flags.HANDLER_WHAT_BLUETOOTH_CONNECTED);
							return;
						}
					}
					sendEmptyMsg(Flags.HANDLER_WHAT_BLUETOOTH_SCANNING);
				}
			}
		}.start();
	}

	private void foreachBluetoothDeviceList(Set<BluetoothDevice> bluetoothDeviceList) {
		if (bluetoothDeviceList == null || bluetoothDeviceList.size() == 0)
			return;
		// Tries each bonded device in turn and keeps the first that accepts the connection; a
		// failed connect closes its socket before the next try.
		for (BluetoothDevice bleDevice : bluetoothDeviceList) {
			try {
				bluetoothSocket = bleDevice
						.createInsecureRfcommSocketToServiceRecord(UUID.fromString("ab001ac1-d740-4abb-a8e6-1cb5a49628fa"));
				bluetoothSocket.connect();
				readableByteChannel = Channels.newChannel(bluetoothSocket.getInputStream());
				break;
			} catch (IOException e) {
				e.printStackTrace();
				stopBluetoothSocket();
			}
		}
	}

	/**
	 * Reads protobuf messages from the Bluetooth byte channel.
	 */

	private void readFromByteChannel() {
		// 启用子线程读取蓝牙数据
		new Thread() {
			@Override
			public void run() {
				super.run();
				while (isReadByteChannel) {
					try {
						if (readableByteChannel != null) {
							MessageNano phoneEventObject = ProtoUtils.readFromChannel(readableByteChannel);
							sendObjMsg(phoneEventObject);
						}
					} catch (IOException e) {
						e.printStackTrace();
						// On a read error the link is torn down and a fresh search thread started;
						// the break then ends this thread, so one reader runs per connection.
						stopBluetoothSocket();
						searchBluetoothDevice();
						break;
					}
				}
			}
		}.start();
	}

	private void sendEmptyMsg(int type) {
		if (msgHandler != null)
			msgHandler.sendEmptyMessage(type);
	}

	/**
	 * 发送收到的数据至手柄的handler
	 * 
	 * @param obj
	 */
	private void sendObjMsg(Object obj) {
		if (controllHandler != null)
			controllHandler.obtainMessage(Flags.HANDLER_WHAT_SEND_MESSAGE, obj).sendToTarget();
	}

}
