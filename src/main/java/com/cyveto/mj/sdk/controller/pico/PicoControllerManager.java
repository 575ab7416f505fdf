/*
 * Bridges a remote HummingBirdAIDLService to the handlers given in setHandler. start binds the
 * service, and once it connects a dedicated HandlerThread polls about every 10 ms. Each poll
 * reports any change of connection state to the state handler and, while connected, builds a
 * ControllerEventPacket with PicoPacketReceiver and posts it to the data handler. stop quits the
 * thread and unbinds. The getHb* methods are direct queries that return null, -1 or zeros when no
 * service is bound or the remote call throws.
 */
package com.cyveto.mj.sdk.controller.pico;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.cyveto.mj.sdk.controller.ControllerInterface;
import com.cyveto.mj.sdk.controller.utils.Flags;
import com.google.vr.vrcore.controller.api.ControllerEventPacket;
import com.picovr.picovrlib.hummingbird.HummingBirdAIDLService;
import com.picovr.picovrlib.hummingbird.HummingBirdAIDLService.Stub;

import org.json.JSONArray;

public class PicoControllerManager implements ControllerInterface {

    private Context mContext;
    /**
     * This is set in onServiceConnected and cleared in onServiceDisconnected, and every remote
     * call checks it for null first.
     */
    private HummingBirdAIDLService msHbService;
    private Handler picoDataReceiverHandler;
    private HandlerThread picoDataHandlerThread;
    private PicoPacketReceiver packetReceiver;
    /**
     * Both may stay null, and state and data messages are then dropped without notice.
     */
    private Handler mDataHandler, mStateHandler;


    public PicoControllerManager(Context context) {
        mContext = context;
    }

    // :FIXME 这里需要替换为真正的蓝牙 mac 地址
    private void bindPicoService() {
        // Binds by explicit package and class name with a fixed ble_mac_addr extra, and
        // BIND_AUTO_CREATE starts the service if it is not running.
        String packageName = "com.picovr.hummingbirdsvc";
        String className = "com.picovr.picovrlib.hummingbird.HummingBirdControllerService";
        Intent it = new Intent();
        it.setClassName(packageName, className);
        it.putExtra("ble_mac_addr", "2C:4D:79:19:A7:D8");

        mContext.bindService(it, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindPicoService(){
        if (serviceConnection != null) {
            mContext.unbindService(serviceConnection);
        }

    }

    /**
     * This callback is the only caller of ininPicoHandler, so nothing is polled until the bind
     * succeeds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("GvrController", " onServiceConnected service=" +service);
            msHbService = Stub.asInterface(service);

            try {
                // The MAC is only logged, and if the remote call throws, the trace is printed and
                // the poll loop still starts.
                String blueMac = msHbService.getConnectDeviceMac();

                Log.i("GvrController", " aidlService.getConnectDeviceMac()=" +blueMac);
            } catch (Exception e) {
                e.printStackTrace();
            }

            ininPicoHandler();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            msHbService = null;
        }
    };

    private void ininPicoHandler() {
        // Dedicated looper so the per-poll remote calls stay off the caller's thread. A reconnect
        // of the service quits the previous one first.
        quitPicoHandler();
        picoDataHandlerThread = new HandlerThread("picoDataHandlerThread");
        picoDataHandlerThread.start();
        // Each message polls once and then reposts itself with a 10 ms delay, so one message is in
        // flight at a time. The loop keeps running while the service is unbound or not connected,
        // and it only produces packets in the connected state. Once the thread quits, the repost
        // goes to a dead looper and is dropped, which ends the loop.
        picoDataReceiverHandler = new Handler(picoDataHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msHbService != null) {
                    if (updateConnectionState() == Flags.HANDLER_WHAT_BLUETOOTH_CONNECTED) {
                        if (packetReceiver == null) {
                            packetReceiver = new PicoPacketReceiver();
                        }
                        ControllerEventPacket packet = packetReceiver.receiverEventPacket(msHbService);
                        if (packet != null) {
                            sendControllMsg(packet);
                        }
                    }
                }

                picoDataReceiverHandler.sendEmptyMessageDelayed(0, 10);
            }
        };
        picoDataReceiverHandler.sendEmptyMessageDelayed(0, 0);
    }


    /**
     * Nothing is sent until setHandler supplies a data handler.
     */
    protected void sendControllMsg(Object b) {
        if (mDataHandler == null) {
            return;
        }
        mDataHandler.obtainMessage(Flags.HANDLER_WHAT_SEND_MESSAGE, b).sendToTarget();
    }

    /**
     * -1 means nothing has been reported yet, and start resets it so a new start reports the first
     * known state again. A state that stays -1 is never reported.
     */
    private int lastConnectionState = -1;
    private int updateConnectionState() {
        int connectionState = getHbConnectionState();
        // Codes 0, 1 and 2 map to the Flags constants, while -1 from getHbConnectionState or any
        // other code passes through unchanged and is what reaches the state handler.
        switch (connectionState) {
            case 0: // hb sdk disconnected
                connectionState = Flags.HANDLER_WHAT_BLUETOOTH_DISCONNECTED;
                break;
            case 1: // hb sdk connecting
                connectionState = Flags.HANDLER_WHAT_BLUETOOTH_SCANNING;
                break;
            case 2: // hb sdk connected
                connectionState = Flags.HANDLER_WHAT_BLUETOOTH_CONNECTED;
                break;

        }
        if (connectionState != lastConnectionState) {  // 连接状态改变回调给ui
            if (mStateHandler != null) {
                mStateHandler.sendEmptyMessage(connectionState);//调整成需要使用vrcore 的数据结构
            }
        }
        lastConnectionState = connectionState;
        return connectionState;
    }

    /**
     * Quitting the looper discards pending messages, which stops the poll loop.
     */
    private void quitPicoHandler() {
        if (picoDataHandlerThread != null) {
            picoDataHandlerThread.quit();
            picoDataHandlerThread = null;
        }
    }

    /**
     * Returns the sensor floats as a JSON array string such as "[1.0,0.0,0.0,0.0]", or null when
     * unbound or when the call throws.
     */
    public String getHBSensorState() {
        String sensorString = null;
        if (msHbService != null) {
            try {
                float[] gyro_data = msHbService.getHBSensorState();
                JSONArray jsonArray = new JSONArray();
                for (float data : gyro_data) {
                    jsonArray.put(data);
                }
                sensorString = jsonArray.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sensorString;
    }

    public String getHBKeyEvent() {
        String keyEventString = null;
        if (msHbService != null) {
            try {
                // 返回0，表示对应按键没有被按下，1表示被按下
               int[] key_event = msHbService.getHBKeyEvent();
                JSONArray jsonArray = new JSONArray();
                for (int data : key_event) {
                    jsonArray.put(data);
                }
                keyEventString = jsonArray.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return keyEventString;
    }

    /**
     * Returns 0, 1 or 2 as the service gives it, or -1 when unbound or when the call throws.
     */
    public int getHbConnectionState() {
        int ret = -1;
        if (msHbService != null) {
            try {
                // 返回0表示未连接，1表示连接中，2表示已经连接
                ret = msHbService.getConnectionState();
            } catch (Exception e) {
                e.printStackTrace();
                ret = -1;
            }
        } else {
            Log.d("HbClientActivity", "  HbService not binded.");
            ret = -1;
        }
        return ret;

    }

    /**
     * Returns the service's array, or three zeros when unbound or when the call throws;
     * getHbAcceleration uses the same fallback.
     */
    public float[] getHbAngularVelocity() {
        float [] angularVel=new float[]{0.0f,0.0f,0.0f};
        if (msHbService != null) {
            try {
                angularVel = msHbService.getAngularVelocity();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d("HbClientActivity", "  HbService not binded.");
        }
        return angularVel;
    }

    public float[] getHbAcceleration(){
        float [] acceleration=new float[]{0.0f,0.0f,0.0f};
        if (msHbService != null) {
            try {
                acceleration = msHbService.getAcceleration();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d("HbClientActivity", "  HbService not binded.");
        }
        return acceleration;
    }


    @Override
    public void start() {
        lastConnectionState = -1;
        bindPicoService();
    }

    @Override
    public void stop() {
        // Polling stops before the unbind, and start must be called again to bind and poll.
        quitPicoHandler();
        unbindPicoService();
    }

    @Override
    public void setHandler(Handler stateHandler, Handler dataHandler) {
        mStateHandler = stateHandler;
        mDataHandler = dataHandler;
    }

}
