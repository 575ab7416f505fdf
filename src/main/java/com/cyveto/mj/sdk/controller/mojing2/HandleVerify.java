/*
 * Drives controller activation over BLE and relays controller recentering. Once notifications are
 * enabled on the command notify characteristic, it reads the use time, then the long serial number
 * in five chunks, then the activation info in two chunks. Each command is a write whose first byte
 * is the command code, and each reply comes back through sendBroadcast as an ACTION_GATT_SEND_DATA
 * broadcast that the registered receiver dispatches on its first byte. With serial and activation
 * info assembled it calls the activation service, writes the returned info back to the controller,
 * and on a zero status reports the activation. Recentering writes a reset command and reports
 * success on a matching reply or after a 150 ms timeout.
 */
package com.cyveto.mj.sdk.controller.mojing2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.cyveto.mj.sdk.controller.SampleGattAttributes;
import com.cyveto.mj.sdk.controller.utils.ByteUtil;
import com.cyveto.mj.sdk.gvr.vrcore.utils.NetRequestUtil;
import com.cyveto.mj.sdk.gvr.vrcore.utils.NetworkUtil;
import com.cyveto.mj.sdk.gvr.vrcore.utils.OkHttpUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理手柄激活上报
 */
public class HandleVerify {

    private static final String TAG = "HandleVerify";

    private Context mContext;
    private BluetoothGattMJ bluetoothGattMJ;

    public static final String ACTION_GATT_SEND_DATA = "ACTION_GATT_SEND_DATA";
    public static final String EXTRA_DATA = "EXTRA_DATA";
    public static final String EXTRA_LOG = "EXTRA_LOG";

    /**
     * Command codes sent as the first byte of every write and found as the first byte of every
     * reply; the receiver dispatches on them.
     */
    public final static byte WRITE_ACTIVE_INFO_CMD = 0x0001;

    public final static byte READ_ACTIVE_INFO_CMD = 0x0002;
    public final static byte READ_USE_TIME_CMD = 0x0003;
    public final static byte READ_SERIALNUMBER_LONG_CMD = 0x0004;

    public final static byte ENTER_OTA_CMD = 0x0005;

    public final static byte GEOMAGNETIC_CALIBRATION_CMD = 0x0006;
    public final static byte Orientation_Reset_CMD = 0x0007;

    /**
     * Commands go to the write characteristic of this service and replies arrive on the notify
     * characteristic.
     */
    private UUID DATA_UPDATE_SERVICE_UUID;
    private UUID DATA_WRITE_CMD_CHARACTERISTIC_UUID;
    private UUID DATA_NOTIFY_CMD_CHARACTERISTIC_UUID;

    /**
     * Chunk buffers keyed by the index carried in byte 1 of each reply; each is cleared when its
     * read command is sent.
     */
    private HashMap<String, String> serialNumberLongMap = new HashMap<>();
    private HashMap<String, String> activeInfoMap = new HashMap<>();

    /**
     * Values returned by the activation service, kept for handActiveReport.
     */
    private String activeInfoId, sessionId;
    private int totalTime;

    /**
     * Tracks registration so unregisterReceiver does not unregister twice, which Android rejects
     * with an IllegalArgumentException.
     */
    private boolean registerReceiver;

    public HandleVerify(Context mContext, BluetoothGattMJ bluetoothGattMJ) {

        this.mContext = mContext;
        this.bluetoothGattMJ = bluetoothGattMJ;

        DATA_UPDATE_SERVICE_UUID = UUID.fromString("622f5b2a-60da-4484-929a-69e3a9140258");
        DATA_WRITE_CMD_CHARACTERISTIC_UUID = UUID.fromString("efe23fde-a013-4409-961e-2d9bb9148c7d");
        DATA_NOTIFY_CMD_CHARACTERISTIC_UUID = UUID.fromString("efe23fdf-a013-4409-961e-2d9bb9148c7d");

    }

    /**
     * Receives the replies that sendBroadcast re-broadcasts, so registerReceiver must have run
     * before any reply arrives. Empty payloads and unknown codes are ignored.
     */
    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("GvrController", TAG+" onReceive.action="+intent.getAction());

            if (ACTION_GATT_SEND_DATA.equals(intent.getAction())) {
                byte[] extraData = intent.getByteArrayExtra(EXTRA_DATA);

                if (extraData == null || extraData.length == 0) {
                    return;
                }

                Log.i("GvrController", TAG+" extraData[0]="+extraData[0]);

                if (extraData[0] == READ_USE_TIME_CMD) {
                    dealUseTime(extraData);
                } else if (extraData[0] == READ_SERIALNUMBER_LONG_CMD) {
                    dealSerialNumberLong(extraData);
                } else if (extraData[0] == READ_ACTIVE_INFO_CMD) {
                    dealActiveInfo(extraData);
                } else if (extraData[0] == WRITE_ACTIVE_INFO_CMD) {
                    dealWriteActiveInfoStatue(extraData);
                } else if (extraData[0] == Orientation_Reset_CMD) {
                    // Cancelling the timeout before handling the reply means the reply alone
                    // decides the outcome; a reply with a non-zero status then reports nothing.
                    handler.removeMessages(HANDLER_WHAT_NOTIFY_TIMEOUT);
                    dealWriteRecentered(extraData);
                }


            }

        }
    };

    /**
     * Ensures success is reported at most once per recentering request, whether the reply or the
     * timeout comes first; notifyControllerRecentered resets it.
     */
    private boolean hasRecentered=false;

    private void notifyControllerRecenteredSuccess() {
        if (hasRecentered) {
            Log.i("GvrController", TAG+" notifyControllerRecenteredSuccess hasRecentered true.");
            return;
        }
        if (bluetoothGattMJ != null) {
            Log.i("GvrController", TAG+" notifyControllerRecenteredSuccess");
            bluetoothGattMJ.notifyControllerRecenteredSuccess();
            // Set only after the forward succeeds, so without bluetoothGattMJ a later trigger
            // tries again.
            hasRecentered=true;
        } else {
            Log.i("GvrController", TAG+" bluetoothGattMJ==null");
        }
    }

    /**
     * Sends the one-byte reset command and arms a 150 ms timeout; the write itself runs 20 ms
     * later, so the timeout counts from this call.
     */
    public void notifyControllerRecentered() {
        Log.i("GvrController", TAG+" notifyControllerRecentered");
        hasRecentered=false;
        byte[] newByte = new byte[1];
        newByte[0] = Orientation_Reset_CMD;
        writeCharacteristic(DATA_UPDATE_SERVICE_UUID, DATA_WRITE_CMD_CHARACTERISTIC_UUID, newByte);
        handler.sendEmptyMessageDelayed(HANDLER_WHAT_NOTIFY_TIMEOUT,NOTIFY_TIMEOUT);
        Log.i("GvrController", TAG+" Send timeout handler,delay "+NOTIFY_TIMEOUT+"ms");
    }

    /**
     * Reply layout: code byte, then the use time as text. A value below 32767 continues to the
     * serial number read, e.g. "120"; a larger or empty value ends the chain here, while text that
     * fails to parse still continues through the catch.
     */
    public void dealUseTime(byte[] extraData) {
        try {
            byte[] newData = Arrays.copyOfRange(extraData, 1, extraData.length);
            String usetime = new String(newData).trim();
            showActiveLog("使用时间：" + usetime);
            if (!TextUtils.isEmpty(usetime) && Integer.valueOf(usetime) < 32767) {
                readSerialNumberLong();
            }
        } catch (Exception e) {
            e.printStackTrace();
            readSerialNumberLong();//必须调用
        }
    }

    /**
     * Reply layout: code, chunk index, then a text chunk. Once five distinct indexes are stored
     * the activation info is read; a repeated index overwrites its entry and does not advance the
     * count.
     */
    public void dealSerialNumberLong(byte[] extraData) {
        byte[] newData = Arrays.copyOfRange(extraData, 2, extraData.length);

        String serialNumber = new String(newData).trim();
        showActiveLog("序列号长码：" + serialNumber);

        serialNumberLongMap.put("serialNumberKey" + extraData[1], serialNumber);

        if (serialNumberLongMap.size() == 5) {
            readActiveInfo();
        }
    }

    /**
     * Joins chunks 0 to 4 in order and strips spaces; a missing chunk appends the text "null". The
     * result must be exactly 76 characters, otherwise null is returned and logged.
     */
    public String getSerialNumberLong() {
        StringBuilder sbSerialNumber = new StringBuilder();
        sbSerialNumber.append(serialNumberLongMap.get("serialNumberKey0"));
        sbSerialNumber.append(serialNumberLongMap.get("serialNumberKey1"));
        sbSerialNumber.append(serialNumberLongMap.get("serialNumberKey2"));
        sbSerialNumber.append(serialNumberLongMap.get("serialNumberKey3"));
        sbSerialNumber.append(serialNumberLongMap.get("serialNumberKey4"));

        String serialNumber = sbSerialNumber.toString().replace(" ", "");

        if (serialNumber.length() == 76) {
            return serialNumber;
        } else {
            showActiveLog("序列号必须是76字节");
            return null;
        }

    }

    /**
     * Stores the hex form of a slice that starts after the code and index bytes, keyed by the
     * index byte; the second distinct index triggers the activation request.
     */
    public void dealActiveInfo(byte[] extraData) {
        showActiveLog("激活信息：" + ByteUtil.bytes2hex(extraData));

        String activeInfo = ByteUtil.bytes2hex(extraData, 2, 18);

        activeInfoMap.put("activeInfoKey" + extraData[1], activeInfo);

        if (activeInfoMap.size() == 2) {
            handActive();
        }
    }

    /**
     * Joins chunks 0 and 1 and strips spaces; the result must be 64 hex characters, that is 32
     * bytes, or null is returned.
     */
    public String getActiveInfo() {
        StringBuilder sbActiveInfo = new StringBuilder();
        sbActiveInfo.append(activeInfoMap.get("activeInfoKey0"));
        sbActiveInfo.append(activeInfoMap.get("activeInfoKey1"));

        String activeInfo = sbActiveInfo.toString().replace(" ", "");

        if (activeInfo.length() == 64) {
            return activeInfo;
        } else {
            showActiveLog("激活信息必须是32字节");
            return null;
        }

    }

    /**
     * Expects exactly five bytes: the code, then a four-byte status decoded by ByteUtil.getInt;
     * other lengths are ignored. Status 0 means the controller accepted the written info and
     * triggers the report.
     */
    public void dealWriteActiveInfoStatue(byte[] extraData) {
        if (extraData.length == 5) {
            byte[] newData = Arrays.copyOfRange(extraData, 1, extraData.length);

            int statue = ByteUtil.getInt(newData);
            showActiveLog("写入激活信息的结果：" + statue);

            if (statue == 0) {
                showActiveLog("手柄激活上报");
                handActiveReport();
            }
        }

    }

    /**
     * Success needs exactly the code followed by 0; any other second byte or any extra bytes only
     * logs, and the receiver has already cancelled the timeout.
     */
    public void dealWriteRecentered(byte[] extraData) {
        if (extraData.length < 2) {
            Log.i("GvrController", TAG+" dealWriteRecentered extraData invalid.");
            return;
        }

        if (extraData.length == 2 && extraData[1] == 0 && bluetoothGattMJ != null) {
            notifyControllerRecenteredSuccess();
        } else {
            Log.i("GvrController", TAG+" extraData[0]="+extraData[0]+",extraData[1]="+extraData[1]);
        }
    }

    /**
     * Does nothing unless both assembled values passed their length checks. On a response with
     * code 0 and a non-empty extra.active_info, it stores id, session_id and total_use_time for
     * the later report, then writes the hex-decoded info to the controller, whose status reply is
     * handled by dealWriteActiveInfoStatue. Request and JSON errors only log.
     */
    public void handActive() {
        String serialNumber = getSerialNumberLong();
        String activeInfo = getActiveInfo();

        if (serialNumber == null || activeInfo == null) {
            return;
        }

        NetRequestUtil.handActive(serialNumber, activeInfo, new OkHttpUtil.ResultCallback<String>() {

            @Override
            public void onError(Request request, Exception e) {
                showActiveLog("手柄激活接口调取失败");
            }

            @Override
            public void onResponse(String response, String url) {
                showActiveLog("手柄激活接口调取成功");
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject resultJo = new JSONObject(response);
                        showActiveLog("result=" + resultJo.toString());
                        int code = resultJo.getInt("code");
                        if (code == 0) {
                            JSONObject extraJo = resultJo.getJSONObject("extra");
                            if (extraJo != null) {
                                String activeInfo = extraJo.getString("active_info");
                                if (!TextUtils.isEmpty(activeInfo)) {
                                    activeInfoId = extraJo.getString("id");
                                    sessionId = extraJo.getString("session_id");
                                    totalTime = extraJo.getInt("total_use_time");
                                    showActiveLog("往手柄写入激活信息：" + activeInfo);
                                    writeActiveInfo(ByteUtil.hex2bytes(activeInfo));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * Sends the id, session and use time saved from handActive's response together with the
     * reassembled serial; it runs after the controller returns status 0.
     */
    public void handActiveReport() {
        String serialNumber = getSerialNumberLong();
        if (serialNumber == null) {
            return;
        }
        NetRequestUtil.handActiveReport(activeInfoId, serialNumber, sessionId, totalTime, new OkHttpUtil.ResultCallback<String>() {

            @Override
            public void onError(Request request, Exception e) {
                showActiveLog("手柄上报接口调取失败");
            }

            @Override
            public void onResponse(String response, String url) {
                showActiveLog("手柄上报接口调取成功");
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject resultJo = new JSONObject(response);
                        int code = resultJo.getInt("code");
                        if (code == 0) {
                            showActiveLog("手柄激活上报成功");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * Walks from the wrapper to the GATT connection, service and characteristic, returning null at
     * the first missing link.
     */
    public BluetoothGattCharacteristic getCharacteristic(UUID SERVICE_UUID, UUID CHARACTERISTIC_UUID) {
        if (bluetoothGattMJ == null) {
            return null;
        }

        BluetoothGatt mBluetoothGatt = bluetoothGattMJ.getBluetoothGatt();
        if (mBluetoothGatt == null) {
            return null;
        }

        BluetoothGattService gattService = mBluetoothGatt.getService(SERVICE_UUID);
        if (gattService == null) {
            return null;
        }

        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(CHARACTERISTIC_UUID);

        return characteristic;
    }

    /**
     * Runs on the main looper 20 ms later, so the GATT objects are looked up when the write
     * actually happens; if any is gone by then, the write is dropped.
     */
    public void writeCharacteristic(final UUID SERVICE_UUID, final UUID CHARACTERISTIC_UUID, final byte[] arrayOfByte) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                BluetoothGattCharacteristic characteristic = getCharacteristic(SERVICE_UUID, CHARACTERISTIC_UUID);
                if (characteristic == null) {
                    return;
                }
                characteristic.setValue(arrayOfByte);
                if (bluetoothGattMJ == null) {
                    return;
                }
                BluetoothGatt mBluetoothGatt = bluetoothGattMJ.getBluetoothGatt();
                if (mBluetoothGatt == null) {
                    return;
                }
                mBluetoothGatt.writeCharacteristic(characteristic);
            }
        }, 20);
    }

    /**
     * Enables notifications locally, then writes ENABLE_NOTIFICATION_VALUE to the client
     * configuration descriptor so the controller starts sending values.
     */
    public void setCharacteristicNotification(final UUID SERVICE_UUID, final UUID CHARACTERISTIC_UUID) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                BluetoothGattCharacteristic characteristic = getCharacteristic(SERVICE_UUID, CHARACTERISTIC_UUID);
                if (characteristic == null) {
                    return;
                }
                if (bluetoothGattMJ == null) {
                    return;
                }
                BluetoothGatt mBluetoothGatt = bluetoothGattMJ.getBluetoothGatt();
                if (mBluetoothGatt == null) {
                    return;
                }
                mBluetoothGatt.setCharacteristicNotification(characteristic, true);

                BluetoothGattDescriptor descriptor = characteristic
                        .getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mBluetoothGatt.writeDescriptor(descriptor);
            }
        }, 20);
    }

    public void readUseTime() {
        showActiveLog("读取使用时间");
        byte[] newByte = new byte[1];
        newByte[0] = READ_USE_TIME_CMD;
        writeCharacteristic(DATA_UPDATE_SERVICE_UUID, DATA_WRITE_CMD_CHARACTERISTIC_UUID, newByte);
    }

    public void readSerialNumberLong() {
        showActiveLog("读取序列号长码");
        // Clearing before sending drops chunks from an earlier read, so the five-chunk count
        // starts fresh.
        serialNumberLongMap.clear();
        byte[] newByte = new byte[1];
        newByte[0] = READ_SERIALNUMBER_LONG_CMD;
        writeCharacteristic(DATA_UPDATE_SERVICE_UUID, DATA_WRITE_CMD_CHARACTERISTIC_UUID, newByte);
    }

    public void readActiveInfo() {
        showActiveLog("读取激活信息");
        // Cleared for the same reason, so the two-chunk count starts fresh.
        activeInfoMap.clear();
        byte[] newByte = new byte[1];
        newByte[0] = READ_ACTIVE_INFO_CMD;
        writeCharacteristic(DATA_UPDATE_SERVICE_UUID, DATA_WRITE_CMD_CHARACTERISTIC_UUID, newByte);
    }

    /**
     * Prefixes the payload with WRITE_ACTIVE_INFO_CMD, so n bytes of info become an n+1 byte
     * write.
     */
    public void writeActiveInfo(byte[] arrayOfByte) {
        byte[] newByte = new byte[arrayOfByte.length + 1];
        newByte[0] = WRITE_ACTIVE_INFO_CMD;
        for (int i = 0; i < arrayOfByte.length; i++) {
            newByte[i + 1] = arrayOfByte[i];
        }
        writeCharacteristic(DATA_UPDATE_SERVICE_UUID, DATA_WRITE_CMD_CHARACTERISTIC_UUID, newByte);
    }

    public void characteristicWrite(BluetoothGattCharacteristic characteristic) {

    }

    /**
     * Forwards only values from the notify characteristic; values from other characteristics are
     * ignored.
     */
    public void sendBroadcast(BluetoothGattCharacteristic characteristic) {
        String uuid = characteristic.getUuid().toString();
        if (uuid.equals(DATA_NOTIFY_CMD_CHARACTERISTIC_UUID.toString())) {
            sendBroadcast(ACTION_GATT_SEND_DATA, characteristic.getValue());
        }
    }

    public void sendBroadcast(String action, byte[] extraData) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra(EXTRA_DATA, extraData);
        if (mContext == null) {
            return;
        }
        // Limiting the intent to this app's package keeps controller replies from reaching other
        // apps.
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    /**
     * Prints the message and broadcasts it as ACTION_SHOW_LOG under EXTRA_LOG; with no context
     * only the print happens.
     */
    public void showActiveLog(String log) {
        System.out.println("showActiveLog--> " + log);
        Intent intent = new Intent();
        intent.setAction("ACTION_SHOW_LOG");
        intent.putExtra(EXTRA_LOG, log);
        if (mContext == null) {
            return;
        }
        mContext.sendBroadcast(intent);
    }


    public void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_SEND_DATA);
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mGattUpdateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mGattUpdateReceiver, intentFilter);
        }
        registerReceiver = true;
    }

    public void unregisterReceiver() {
        if (registerReceiver) {
            registerReceiver = false;
            mContext.unregisterReceiver(mGattUpdateReceiver);
        }
    }

    /**
     * Message code and delay in milliseconds for the recentering timeout.
     */
    private final int HANDLER_WHAT_NOTIFY_TIMEOUT=1;
    private final int NOTIFY_TIMEOUT=150;

    /**
     * Runs on the main looper; when the timeout fires, an unanswered reset is reported as success.
     */
    private Handler handler = new Handler(Looper.getMainLooper()){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_WHAT_NOTIFY_TIMEOUT:
                    Log.i("GvrController", TAG+" HANDLER_WHAT_NOTIFY_TIMEOUT");
                    notifyControllerRecenteredSuccess();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sequences setup from descriptor-write completions. The first listed characteristic's
     * descriptor leads to enabling notifications on the command channel. Once that channel's
     * descriptor is written, the use-time read starts the activation chain, but only when the
     * network is available, since later steps call the server.
     */
    public void descriptorWrite(BluetoothGattDescriptor descriptor) {
        if (descriptor == null) {
            return;
        }
        String uuid = descriptor.getCharacteristic().getUuid().toString();
        if (uuid.equals("ffb4a651-c224-420b-a134-13d3aba313fb")) {
            Log.i("GvrController", TAG+" DATA_UPDATE_CHARACTERISTIC_UUID_MJ");
            setCharacteristicNotification(DATA_UPDATE_SERVICE_UUID, DATA_NOTIFY_CMD_CHARACTERISTIC_UUID);
        } else if (uuid.equals(DATA_NOTIFY_CMD_CHARACTERISTIC_UUID.toString())) {
            if (NetworkUtil.networkEnable(mContext)) {
                readUseTime();
            }
        } else if (uuid.equals("031827e5-09cc-45a4-a59b-4d024138cbbe")) {
        }
    }

}
