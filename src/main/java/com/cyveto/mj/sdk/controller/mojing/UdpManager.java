/*
 * Receives controller frames as UDP datagrams on port 16169 on a background thread, parses each
 * into a MojingController and passes the result on through two Android Handlers. statusHandler
 * gets empty messages with Flags codes for scanning, connected and disconnected. dataHandler gets
 * ControllerEventPackets as message objects with what 0. setHandler should run before start, since
 * a missing handler simply drops its messages. The socket and flag are volatile because stop
 * writes them from the caller's thread while the receive thread reads them.
 */
package com.cyveto.mj.sdk.controller.mojing;

import android.os.Handler;

import com.cyveto.mj.sdk.controller.ControllerInterface;
import com.cyveto.mj.sdk.controller.utils.Flags;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * UDP管理类
 */
public class UdpManager implements ControllerInterface {
    private Handler statusHandler;
    private Handler dataHandler;
    private MojingPacketReceiver mjPacketReceiver;
    private volatile DatagramSocket socket;
    /**
     * Read and written only on the receive thread. It records whether CONNECTED has been sent for
     * the current run of active frames.
     */
    private boolean isConnected;
    private volatile boolean flag;

    @Override
    public void setHandler(Handler statusHandler, Handler dataHandler) {
        this.statusHandler = statusHandler;
        this.dataHandler = dataHandler;
    }
    private static final int port = 16169;

    /**
     * 启动接收数据线程
     */
    @Override
    public void start() {
        flag = true;
        // Blocking receive loop. stop() closing the socket makes receive() throw, which ends the
        // thread and reports 2000 a second time. A stop() that comes before the socket is open
        // ends the loop at once, and the thread closes the socket itself.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    setStatusHandler(Flags.HANDLER_WHAT_BLUETOOTH_SCANNING);
                    // A fresh receiver is created on each start, so button and touch state from an
                    // earlier session does not carry over.
                    mjPacketReceiver = new MojingPacketReceiver();
                    DatagramSocket datagramSocket = new DatagramSocket(port);
                    socket = datagramSocket;
                    // One buffer is reused for every datagram. receive overwrites it, so each
                    // frame is parsed synchronously before the next receive.
                    byte[] receiveData = new byte[1024];
                    DatagramPacket receivePacket = new DatagramPacket(receiveData,
                            receiveData.length);
                    while (flag) {
                        datagramSocket.receive(receivePacket);
                        receiveData(receivePacket);
                    }
                    datagramSocket.close();
                } catch (SocketException e) {
                    e.printStackTrace();
                    setStatusHandler(Flags.HANDLER_WHAT_BLUETOOTH_DISCONNECTED);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatusHandler(Flags.HANDLER_WHAT_BLUETOOTH_DISCONNECTED);
                }
            }
        }).start();
    }

    /**
     * 停止接收数据
     */
    @Override
    public void stop() {
        flag = false;
        if (socket != null){
            socket.close();
            socket = null;
        }
        setStatusHandler(Flags.HANDLER_WHAT_BLUETOOTH_DISCONNECTED);
    }

    private void receiveData(DatagramPacket receivePacket) {
        if (receivePacket == null || mjPacketReceiver == null) {
            return;
        }
        MojingController mojingController = MojingController.parseFrom(receivePacket.getData());
        if (mojingController == null)
            return;
        int states = mojingController.getJoystickAstatus();
        // Bit 0 of status A, the bit connectA sets, decides whether the frame counts as active.
        int joystickAstatus = states & 0x0001;
        boolean isActive = joystickAstatus == 1;

        // The first active frame only reports CONNECTED and is not forwarded; later active frames
        // are forwarded as event packets. Every inactive frame reports DISCONNECTED. For example,
        // frames active, active, inactive, active give CONNECTED, data, DISCONNECTED, CONNECTED.
        if (isConnected && isActive) {
            sendDataToHandler(mjPacketReceiver.receiveEventPacket(mojingController));
        } else if (isActive) {
            setStatusHandler(Flags.HANDLER_WHAT_BLUETOOTH_CONNECTED);
            isConnected = true;
        } else if (!isActive) {
            setStatusHandler(Flags.HANDLER_WHAT_BLUETOOTH_DISCONNECTED);
            isConnected = false;
        }
    }

    /**
     * 设置连接状态的回调信息
     * @param connectState 回调状态
     */
    private void setStatusHandler(int connectState) {
        if (statusHandler != null) {
            statusHandler.sendEmptyMessage(connectState);
        }
    }


    /**
     * 发送数据
     *
     * @param message 数据
     */
    private void sendDataToHandler(Object message) {
        if (message == null || dataHandler == null) {
            return;
        }
        // obtainMessage takes a pooled Message, and sendToTarget posts it to the handler's thread,
        // so the packet is consumed off the receive thread.
        dataHandler.obtainMessage(0, message).sendToTarget();
    }
}
