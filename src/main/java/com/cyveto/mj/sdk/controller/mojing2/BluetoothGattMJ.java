/*
 * Finds, bonds and opens a GATT link to a motion controller picked out by a device-name substring,
 * then reads its device information and turns its notified packets into ControllerEventPacket
 * objects. startScan asks for the HID input-device profile proxy. HidServiceListener then connects
 * a controller already attached over HID, falls back to bonded devices in getBondedDevices, and
 * finally falls back to the base class scan. BluetoothReceiver continues the same connectDevice
 * path after bond-state and HID connection broadcasts. Once connected, the battery descriptor
 * write starts a chain of characteristic reads, each issued from the previous read's callback,
 * with a timeout and retry handling, ending with notifications enabled. The GATT handle, handler
 * messages and flags are shared with BluetoothGattBase.
 */
package com.cyveto.mj.sdk.controller.mojing2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.cyveto.mj.sdk.controller.BluetoothGattBase;
import com.cyveto.mj.sdk.controller.ControllerInfo;
import com.cyveto.mj.sdk.controller.ControllerManager;
import com.cyveto.mj.sdk.controller.hid.HidManager;
import com.cyveto.mj.sdk.controller.utils.BlackPhoneList;
import com.cyveto.mj.sdk.controller.utils.BluetoothProfileUtil;
import com.cyveto.mj.sdk.controller.utils.ConnectUtil;
import com.cyveto.mj.sdk.controller.utils.ControllerUtils;
import com.cyveto.mj.sdk.controller.utils.Flags;
import com.cyveto.mj.sdk.gvr.vrcore.utils.MatrixOneUtils;
import com.google.vr.vrcore.controller.api.ControllerEventPacket;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * 连接Mojing手柄
 * 1.获取Bond Device
 * 2.如果没有Bonded device，去广播扫描蓝牙设备并连接
 */
public class BluetoothGattMJ extends BluetoothGattBase{

    private static final String TAG = "BluetoothGattMJ";
    private MJController controller;
    private MJPacketReceiver packetReceiver;
    /**
     * Points the base class at this controller's data service and characteristic and sets the name
     * substring used to filter devices. HandleVerify is given this instance so it can call back
     * into the connection.
     */
    public BluetoothGattMJ(Context mContext) {
        super(mContext);
        DATA_UPDATE_SERVICE_UUID = UUID.fromString("622f5b2a-60da-4484-929a-69e3a9140258");
        DATA_UPDATE_CHARACTERISTIC_UUID = UUID.fromString("ffb4a651-c224-420b-a134-13d3aba313fb");
        needConnectDeviceName = CONTROLLER_NAME;

        handleVerify = new HandleVerify(this.mContext, this);
    }
    
    /**
     * Returns the current GATT handle, which connectDevice and connectGatt replace. It is null
     * before the first attempt and after a link to a different device has been closed in
     * connectDevice.
     */
    public BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    /**
     * Registers HandleVerify's receiver ahead of the base start; stop undoes this with
     * unregisterReceiver.
     */
    @Override
    public void start(){
        handleVerify.registerReceiver();
        super.start();
    }

    /**
     * Last bond state taken from an ACTION_BOND_STATE_CHANGED broadcast, BOND_NONE until one
     * arrives.
     */
    private int bondState = BluetoothDevice.BOND_NONE;
    private BluetoothProfile.ServiceListener serviceListener;
    /**
     * HID-connected device list from the latest profile callback that was not on the isMatrixOne
     * path.
     */
    private List<BluetoothDevice> connectedDeviceList;
    /**
     * Device last handed to connectHid, kept so hidConnectedTimeout can remove its bond.
     */
    private BluetoothDevice hidConnDevice;
    private ControllerEventPacket mEventPacket;
    /**
     * Latest decoded notification and, in mEventPacket, its converted form; both are overwritten
     * on every receiveEvent call.
     */
    private MJController.GattEventPacket controllerEvent;
    /**
     * Filled one at a time by the device-information read chain and copied into ControllerInfo
     * when the serial number arrives.
     */
    private String manufacturer;
    private String modelNumber;
    private String softwareRevision;
    private String serialNumber;
    private BluetoothReceiver mReceiver;
    private OTAManager otaManager;
    /**
     * Fetched from ControllerManager's connected-device info on each serial or battery read, then
     * extended with name, hardware and firmware revision by later reads.
     */
    private ControllerInfo controllerInfo;
    private HandleVerify handleVerify;
    /**
     * connectDevice and getBondedDevices match this as a substring. BluetoothReceiver compares a
     * bonded device's name to the same text exactly, so a name with a suffix can be connected from
     * the bonded list but is ignored on BOND_BONDED.
     */
    public static final String CONTROLLER_NAME = "mojing-motion";
    /**
     * Clears the read retry counters so the next connection gets a fresh retry for each read,
     * drops both broadcast receivers, and asks the remote side to stop notifying before the base
     * teardown runs.
     */
    @Override
    public void stop(){
        Log.i("GvrController", "BluetoothGattMJ stop");
        retrys = new int[5];
        handleVerify.unregisterReceiver();
        unregisterHidReceiver();
        notifyRemoteGatt(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        super.stop();
    }

    /** 不支持hid list */
    private boolean isHidCannotConnectedPhone() {
        // Lowercases the phone model before the lookup, so BlackPhoneList entries only match when
        // stored in lowercase.
        return BlackPhoneList.list.contains(Build.MODEL.toLowerCase());
    }
    
    @Override
    protected void innerGattClose() {
        Log.i("GvrController", "BluetoothGattMJ innerGattClose");
        super.innerGattClose();
    }

    /**
     * 1. 判断是否连接手柄，没有链接则不处理
     * 2. 检查是否有连接到手机的设备，如果有则直接连接
     * 3. 如果没有链接则到匹配列表里面搜索是否有链接手机的设备
     * 4. 如果有则查找并进行链接
     * 5. 如果没有则开启蓝牙搜索并建立链接
     */
    public void startScan() {
        // 手柄不在线或者已经连接则不扫描
        if (!allowedConnect) {
            return;
        }

        // Resets all five retry counters so this connection attempt can again retry each tracked
        // device-information read once.
        retrys = new int[5];

        // 手机与手柄没有连接，则搜索已经连接到手机的设备
        getConnectedDevices();
    }

    /**
     * Sets the address that HidServiceListener and getBondedDevices treat as the preferred
     * controller; null or empty turns that preference off.
     */
    public void setKeepBondAddress(String address) {
        keepBondAddress = address;
    }

    /**
     * Only forwards once MJPacketReceiver exists, which is after the first decoded notification in
     * receiveEvent; before that the call does nothing.
     */
    public void matrixResendHomeUp(){
        if(packetReceiver!=null){
            packetReceiver.matrixResendHomeUp();
        }
    }
    
    /**
     * Receives the proxy requested in getConnectedDevices and picks the connection route. Every
     * path past the profile check closes the proxy before returning.
     */
    private class HidServiceListener implements  BluetoothProfile.ServiceListener {  
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {  
            // Callbacks for any profile other than the input-device one are ignored.
            if (profile != BluetoothProfileUtil.getInputDeviceConstant())
                return;  
              
            List<BluetoothDevice> deviceList = proxy.getConnectedDevices();
            // On the isMatrixOne path, bonded devices are never consulted. Each HID-connected
            // device is tried in turn, and the HID receiver is registered to wait for a connection
            // broadcast when none is accepted.
            if(MatrixOneUtils.isMatrixOne()){
                if(deviceList == null || deviceList.size() == 0){
                    Log.i("GvrController", "BluetoothGattMJ deviceList.isEmpty()=true, RECEIVER_HID_CONNECTED_MSG.");
                    
                    // 因为手柄初次连接到M1，会重启蓝牙，该方法获取到的connectedDeviceList有延时，在该方案中会影响到手柄的正常连接，所以延时2s后获取
                    sendConnectMsg(Flags.HANDLER_WHAT_BLUETOOTH_DISCONNECTED);
                    // Listening for the HID connection broadcast lets BluetoothReceiver open GATT
                    // once the controller attaches, instead of starting a scan here.
                    registHidReceiver();
                    
                    if(mBluetoothAdapter!=null)
                        mBluetoothAdapter.closeProfileProxy(profile, proxy);
                    return;
                }
                
                boolean isConnected = false;
                for(BluetoothDevice device : deviceList){
                    // connectDevice returns true for any device whose name contains the target
                    // text, whether it reused a live link or started a new one, so the loop stops
                    // at the first such device.
                    isConnected = connectDevice(device);
                    if(isConnected)
                        break;
                }
                if(!isConnected)
                    registHidReceiver();
                
                if(mBluetoothAdapter!=null)
                    mBluetoothAdapter.closeProfileProxy(profile, proxy);
                return;
            }
            
            connectedDeviceList = deviceList;
            // Without a preferred address, bonded devices are tried next. With one, the HID list
            // is searched for it: found means its GATT is opened directly, otherwise the
            // bonded-device fallback runs. Example: if keepBondAddress equals the second entry's
            // address, isHidConnected becomes true there and the loop breaks.
            if(keepBondAddress == null || "".equals(keepBondAddress)){
                getBondedDevices();
            }else{
                boolean isHidConnected = false;
                if(deviceList != null){
                    for(BluetoothDevice d : deviceList){
                        isHidConnected = d.getAddress().equals(keepBondAddress);
                        if(isHidConnected)
                            break;
                    }
                }
                Log.i("GvrController", "BluetoothGattMJ isHidConnected=" + isHidConnected);
                if(!isHidConnected){
                    getBondedDevices();
                }else{
                    // connectDevice still rejects this device if its name lacks the target
                    // substring.
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(keepBondAddress);
                    connectDevice(device);
                }
            }
            
            if(mBluetoothAdapter!=null)
                mBluetoothAdapter.closeProfileProxy(profile, proxy);
        }  
        public void onServiceDisconnected(int profile) {  
        }  
    }

    /**
     * Starts pairing with the HID receiver already registered so the bond-state broadcast is
     * caught. A refused createBond unregisters it, clears hasScanSuccessed and queues
     * HANDLER_WHAT_BIND_TIMEOUT after 3000 ms to try again. An accepted one queues the same
     * message after BIND_TIMEOUT.
     */
    @Override
    protected void doBond(BluetoothDevice bluetoothDevice) {
        cleanHandlerMsg();
        registHidReceiver();
        boolean result = bluetoothDevice.createBond();
        Log.i("GvrController", "BluetoothGattMJ doBond result=" + result);
        if(!result){
            Log.i("GvrController", "BluetoothGattMJ Bond error. This device cannot be connected. Retry conn, delayed 3000ms.");
            hasScanSuccessed = false;
            unregisterHidReceiver();
            handler.sendEmptyMessageDelayed(HANDLER_WHAT_BIND_TIMEOUT, 3000L); // 连接出错重新尝试
        }else{
            Log.i("GvrController", "BluetoothGattMJ Send timeout handler after 10000ms.");
            handler.sendEmptyMessageDelayed(HANDLER_WHAT_BIND_TIMEOUT, BIND_TIMEOUT);
        }
    }
    
    /**
     * Starts the service class named below, passing the controller's address as the "address"
     * extra.
     */
    private void startOTAService(BluetoothDevice device){
        Log.i("GvrController", "BluetoothGattMJ startOTAService deviceName=" + device.getName() + ",Address=" + device.getAddress());
        Intent intent = new Intent();
        intent.setClassName(mContext, "com.mojing.remote.otaservice.RemoteOTAService");
        intent.putExtra("address", device.getAddress());
        mContext.startService(intent);
    }
    
    /**
     * Calls the hidden BluetoothDevice.removeBond through reflection; any reflection failure
     * leaves the result false. Saved auto-bond info is cleared whatever the result, but a null
     * device returns early and leaves it untouched.
     */
    public boolean removeBond(BluetoothDevice device){
        
        if(device == null){
            Log.i("GvrController", "BluetoothGattMJ removeBond device==null");
            return false;
        }
        
        boolean result = false;
        try {
            Method removeBondMethod = BluetoothDevice.class
                    .getMethod("removeBond");
            result = (Boolean) removeBondMethod.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("GvrController", "BluetoothGattMJ removeBond Name=" + device.getName() + ",Address=" + device.getAddress() + ",result=" + result);
        ControllerUtils.saveAutoBondInfo(mContext, null);
        return result;
    }
    
    /**
     * Same reflective pattern for createBond, which is also public and is called directly by
     * doBond. Any failure is logged and yields false.
     */
    public boolean createBond(BluetoothDevice device){
        boolean result = false;
        try {
            Method creMethod = BluetoothDevice.class
                    .getMethod("createBond");
            result = (Boolean) creMethod.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("GvrController", "BluetoothGattMJ createBond result=" + result);
        return result;
    }
    
    /**
     * 获取已经连接到手机的设备，回调中进行处理绑定情况
     */
    private void getConnectedDevices(){
        // One HidServiceListener is created and reused. getProfileProxy returns at once, and the
        // connection decision is made later in its onServiceConnected.
        Log.i("GvrController", "BluetoothGattMJ getConnectedDevices");
        if (serviceListener == null)
            serviceListener = new HidServiceListener();
        mBluetoothAdapter.getProfileProxy(mContext, serviceListener, BluetoothProfileUtil.getInputDeviceConstant());  
    }
    
    /**
     * Runs when no usable HID-connected controller was found, and does nothing without an adapter.
     * An empty bonded set falls back to the base scan. If the preferred address is bonded but not
     * HID-connected, its bond is removed and the HID receiver registered; the BOND_NONE broadcast
     * that follows queues START_CONN. Otherwise the first bonded device whose name contains the
     * target text is connected, and the base scan runs when none is.
     */
    private void getBondedDevices(){
    	Log.i("GvrController", "BluetoothGattMJ getBondedDevices");
        if(mBluetoothAdapter!=null){
            Set<BluetoothDevice> deviceSet = mBluetoothAdapter.getBondedDevices();
            if (deviceSet == null || deviceSet.size() == 0) {
                Log.i("GvrController", "BluetoothGattMJ deviceSet == null || deviceSet.size() == 0, return.");
                super.startScan();
                return;
            }
            
            boolean hadBond = false;
            // keepBond
            if(keepBondAddress != null && !"".equals(keepBondAddress)){
                for (BluetoothDevice device : deviceSet) {
                    if(device == null)
                        continue;
                    // Example: with three bonded devices where the second has keepBondAddress,
                    // hadBond turns true on the second and the loop breaks.
                    hadBond = device.getAddress().equals(keepBondAddress);
                    if(hadBond){
                        break;
                    }
                }
                if(hadBond){
                    Log.i("GvrController", "BluetoothGattMJ keepBond device has had bonded but hid not connected.");
                    removeBond(mBluetoothAdapter.getRemoteDevice(keepBondAddress));
                    registHidReceiver();
                    return;
                }
            }
            
            boolean doConnResult = false;
            Iterator iterator = deviceSet.iterator();
            // 获取已经绑定的设备
            while (iterator.hasNext()) {
                BluetoothDevice device = (BluetoothDevice) iterator.next();
                
                if(device == null)
                    continue;
                
                if(device.getName() != null && device.getName().contains(needConnectDeviceName)){
                    doConnResult = connectDevice(device);
                    
                    if(doConnResult)
                        break;
                }else{
                    // Despite the log text, the loop moves on to the next bonded device.
                    Log.i("GvrController", "BluetoothGattMJ " + device.getName() + " not controller,break.");
                }
            }
            
            if(!doConnResult){
                super.startScan();
            }
        }
    }

    /**
     * Before reconnecting to the stored pairedDeviceAddress, checks that it is still bonded. If it
     * is, the base reconnect runs; if not, including when the bonded set is empty or null, doBond
     * pairs it again.
     */
    @Override
    protected void connectToPairedController() {
        Set<BluetoothDevice> deviceSet = mBluetoothAdapter.getBondedDevices();
        boolean isPairedDeviceBonded = false;
        if (deviceSet != null && deviceSet.size() != 0) {
            for (BluetoothDevice device : deviceSet) {
                if(device == null)
                    continue;
                if(device.getAddress().equals(pairedDeviceAddress)){
                    isPairedDeviceBonded = true;
                    break;
                }
            }
        }else{
            isPairedDeviceBonded = false;
        }
        if(isPairedDeviceBonded){
            super.connectToPairedController();
        }else{
            Log.i("GvrController", "BluetoothGattMJ pairedDevice not bond, do bond.");
            doBond(mBluetoothAdapter.getRemoteDevice(pairedDeviceAddress));
        }
    }

    /**
     * Registers the receiver first so a HID connection broadcast reaching STATE_CONNECTED leads to
     * connectDevice. Remembers the device and queues the HID connection timeout message.
     */
    private void connectHid(BluetoothDevice device){
        registHidReceiver();
        hidConnDevice = device;
        ConnectUtil.connectHid(mContext, device, null);
        if(handler!=null)
            handler.sendEmptyMessageDelayed(HANDLER_WHAT_HID_CONN_TIMEOUT, HID_CONN_TIMEOUT);
    }
    
    /**
     * Removes the bond of the device last passed to connectHid, so the next attempt has to pair
     * again. Nothing happens if connectHid never ran.
     */
    @Override
    protected void hidConnectedTimeout() {
        Log.i("GvrController", "BluetoothGattMJ hidConnectedTimeout call removeBond, device=" + hidConnDevice);
        if(hidConnDevice!=null)
            removeBond(hidConnDevice);
    }

    /**
     * Returns false only for a device whose name is null or lacks the target text. A GATT to
     * another address is closed and cleared, a connected GATT to this address is reused, and
     * otherwise a fresh connectGatt is started. Example: with a link to device A open and device B
     * passed in, A is closed, mBluetoothGatt becomes null and connectGatt opens B.
     */
    private boolean connectDevice(BluetoothDevice device){
        Log.i("GvrController", "BluetoothGattMJ do connect,device name=" + device.getName() + ", MAC=" + device.getAddress());
        String deviceName = device.getName();
        if (deviceName == null || !deviceName.contains(needConnectDeviceName)) {
            Log.i("GvrController", "BluetoothGattMJ not controller,return.");
            return false;
        }
        
        // connected to the other device
        if(mBluetoothGatt != null && !mBluetoothGatt.getDevice().getAddress().equals(device.getAddress())){
            Log.i("GvrController", "BluetoothGattMJ close histroy device,MAC=" + mBluetoothGatt.getDevice().getAddress());
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        
        // connected to the same device, use system callback
        if(mBluetoothGatt != null && mBluetoothGatt.getDevice().getAddress().equals(device.getAddress())){
            // gattConnectStatus is the base field kept up to date by the GATT callback.
            if(gattConnectStatus == BluetoothProfile.STATE_CONNECTED){
                Log.i("GvrController", "BluetoothGattMJ mBluetoothGatt!=null, same controller, use gatt system callback, return.");
                return true;
            }
            // The stale handle for the same device is closed here and replaced by the connectGatt
            // call below.
            mBluetoothGatt.close();
            Log.i("GvrController", "BluetoothGattMJ mBluetoothGatt!=null, same controller, gattConnectStatus!=connected, close gatt.");
        }
        
        cleanHandlerMsg();
        Log.i("GvrController", "BluetoothGattMJ currentThread=" + Thread.currentThread().getName());
        // One GattCallback instance is reused across reconnections.
        if(mBluetoothGattCallback == null)
            mBluetoothGattCallback = new GattCallback();
        
        connectGatt(device);
        return true;
    }
    
    /**
     * Removes any queued STOP_CONN and HANDLER_WHAT_BONDED_CONN_TIMEOUT so a single STOP_CONN,
     * CONN_TIMEOUT from now, guards this attempt. With autoConnect false, Android makes a direct
     * connection attempt rather than waiting in the background.
     */
    private void connectGatt(BluetoothDevice device){
        Log.i("GvrController", "BluetoothGattMJ Call method---device.connectGatt(),"+mBluetoothGattCallback);
        Log.i("GvrController", "BluetoothGattMJ Call method---device.connectGatt(), send timeout handler message delayed 3000ms.");
        handler.removeMessages(STOP_CONN);
        handler.removeMessages(HANDLER_WHAT_BONDED_CONN_TIMEOUT);
        handler.sendEmptyMessageDelayed(STOP_CONN, CONN_TIMEOUT); // 连接出错重新尝试
        mBluetoothGatt = device.connectGatt(mContext, false, mBluetoothGattCallback);
    }

    /** 接收传感器数据 */
    public void receiveEvent(BluetoothGattCharacteristic characteristic){
        // Handles each notification. The base handling and the HandleVerify broadcast always run.
        // The first notification since isConnHid was cleared also triggers HidManager.connectHid,
        // and the flag keeps it from repeating. Decoding runs only when at least one of the Gvr,
        // SF or MjSdk outputs is enabled. A null result from bytesToEvent or from the packet
        // receiver ends processing without sending anything.
        super.receiveEvent(characteristic);
        handleVerify.sendBroadcast(characteristic);
        
        if(!isConnHid){
            HidManager.getInstance(mContext).connectHid();
            isConnHid = true;
        }
        
        if(!enabledGvr && !enabledSF && !enabledMjSdk)
            return;
        
        if(controller == null)
            controller = new MJController();
        
        controllerEvent = controller.bytesToEvent(characteristic);
        if(controllerEvent == null)
            return;
        
        if(packetReceiver == null)
            packetReceiver = new MJPacketReceiver();
        
        mEventPacket = packetReceiver.receiveEventPacket(controllerEvent);
        
        if(mEventPacket != null){
            sendMessageToSF(mEventPacket);
            
            if (debugController != null) {
                debugController.receiveEvent(mEventPacket);
            }
            
            sendControllMsg(mEventPacket);
        }
    }
    
    /**
     * Write completions are only forwarded to HandleVerify.
     */
    public void characteristicWrite(android.bluetooth.BluetoothGattCharacteristic characteristic){
        handleVerify.characteristicWrite(characteristic);
    }
    
    /**
     * Every descriptor write goes to HandleVerify. A completed write on the battery
     * characteristic's descriptor also starts the device-information chain with the manufacturer
     * read.
     */
    public void descriptorWrite(android.bluetooth.BluetoothGattDescriptor descriptor){
        handleVerify.descriptorWrite(descriptor);
        if("00002a19-0000-1000-8000-00805f9b34fb".equals(descriptor.getCharacteristic().getUuid().toString())){
            Log.i("GvrController", "BluetoothGattMJ descriptorWrite batteryWrite success.");
            readDeviceInformation("00002a29-0000-1000-8000-00805f9b34fb");
        }
    }

    /**
     * Reuses the single BluetoothReceiver. When isMatrixOne is true, bond-state changes are not
     * subscribed to, so only HID connection broadcasts drive the connection there.
     */
    protected void registHidReceiver(){
        Log.i("GvrController", "BluetoothGattMJ registReceiver");
        if(mReceiver == null)
            mReceiver = new BluetoothReceiver();
        IntentFilter filter = new IntentFilter();
        // MatrixOne配对完成后不用connectHid
        if(!MatrixOneUtils.isMatrixOne())
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED");
        mContext.registerReceiver(mReceiver, filter);
    }
    /**
     * Nulling the field makes a repeated call a no-op, and the next registHidReceiver builds a new
     * receiver.
     */
    protected void unregisterHidReceiver(){
        if(mReceiver != null){
            Log.i("GvrController", "BluetoothGattMJ unregisterReceiver");
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
    
    private class BluetoothReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {  
                int state = intent.getIntExtra(  
                        BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);  
                switch (state) {  
                case BluetoothAdapter.STATE_OFF:  
                    Log.i("GvrController", "BluetoothGattMJ STATE_TURNING_OFF");  
                    break;  
                case BluetoothAdapter.STATE_TURNING_OFF:  
                    Log.i("GvrController", "BluetoothGattMJ STATE_TURNING_OFF");  
                    break;  
                case BluetoothAdapter.STATE_ON:  
                    Log.i("GvrController", "BluetoothGattMJ STATE_ON");  
                    break;  
                case BluetoothAdapter.STATE_TURNING_ON:  
                    Log.i("GvrController", "BluetoothGattMJ STATE_TURNING_ON");  
                    break;  
                }  
            }else if(action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)){
                // The -1 default for a missing extra matches no case below.
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                bondState = state;
                switch (state) {  
                // With the bond gone, pending messages are cleared, the receiver is dropped and
                // START_CONN is queued after CONN_TIMEOUT to begin again.
                case BluetoothDevice.BOND_NONE:  
                    Log.i("GvrController", "BluetoothGattMJ BOND_NONE");  
                    cleanHandlerMsg();
                    unregisterHidReceiver();
                    hasScanSuccessed = false;
                    handler.sendEmptyMessageDelayed(START_CONN, CONN_TIMEOUT); // 连接出错重新尝试
                    break;  
                case BluetoothDevice.BOND_BONDING:  
                    Log.i("GvrController", "BluetoothGattMJ BOND_BONDING");  
                    break;  
                case BluetoothDevice.BOND_BONDED:
                    BluetoothDevice bluetoothDevice = intent
                                .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);  
                    if(bluetoothDevice != null && ("mojing-motion".equals(bluetoothDevice.getName()))){
                        Log.i("GvrController", "BluetoothGattMJ BOND_BONDED name=" + bluetoothDevice.getName() + ",Address=" + bluetoothDevice.getAddress());
                    }else{
                        Log.i("GvrController", " not mojing-motion");
                        break;
                    }
                    // 第一次绑定
                    if(TextUtils.isEmpty(pairedDeviceAddress)){
                        BluetoothGattMJ.super.connectToPairedController();
                        unregisterHidReceiver();
                        break;
                    }else{
                        cleanHandlerMsg();
                        stopScan(false);
                        connectDevice(bluetoothDevice);
                    }
                    break;  
                } 
            }else if(action.equals("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED")){
                // A missing extra reads as 0; only STATE_CONNECTED leads to a connection attempt.
                int currentState = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 0);
                int previousState = intent.getIntExtra("android.bluetooth.profile.extra.PREVIOUS_STATE", 0);
                Log.i("GvrController", "BluetoothGattMJ ACTION_CONNECTION_STATE_CHANGED previousState = " + previousState + ",currentState = " + currentState);
                boolean isConnected = currentState == BluetoothProfile.STATE_CONNECTED;
                if(isConnected){
                    // Any existing GATT handle, connected or not, blocks a new attempt from this
                    // broadcast.
                    if(mBluetoothGatt!=null){
                        Log.i("GvrController", "BluetoothGattMJ mBluetoothGatt!=null, do not call->device.connectGatt, return.");
                        return;
                    }
                    cleanHandlerMsg();
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    boolean result = connectDevice(device);
                    // The receiver is dropped only when connectDevice accepted the device;
                    // otherwise it keeps listening.
                    if(result)
                        unregisterHidReceiver();
                }
            }else if(action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                Log.i("GvrController", "BluetoothGattMJ ACTION_ACL_DISCONNECTED this=" + this);
            }
            
        }
    }
    
    public void notifyControllerRecentered() {
        if(handleVerify!=null){
            handleVerify.notifyControllerRecentered();
        }
    }
    
    /**
     * Posts the recenter-success message to controllHandler when one is set.
     */
    public void notifyControllerRecenteredSuccess() {
        if(controllHandler!=null)
            controllHandler.sendEmptyMessage(ControllerManager.HANDLER_RECENTERED_NOTIFY_MJ_CONTROLLER_SUCCESS);
    }

    /**
     * One counter per tracked read: index 0 manufacturer (2a29), 1 model number (2a24), 2 software
     * revision (2a28), 3 serial number (2a25), 4 battery (2a19). They are reset in startScan and
     * stop.
     */
    private int[] retrys = new int[5];
    /**
     * Each tracked read gets one retry: the first failure moves its counter from 0 to 1 and
     * reissues the read, and the second sees 1 < 1 as false and gives up.
     */
    private static final int retryCount = 1;

    /**
     * Each result is stored and the next read is requested from here, so one read is outstanding
     * at a time. The order is manufacturer, model, software revision, serial, then either
     * notifications or device name, hardware revision and firmware revision. Any result first
     * cancels the pending read timeout.
     */
    @Override
    public void characteristicRead(BluetoothGattCharacteristic characteristic){
        handler.removeMessages(HANDLER_WHAT_READ_INFO_TIMEOUT);
        int length = characteristic.getValue().length;
        // A value ending in a zero byte is treated as null-terminated and that byte is cut off, so
        // the string does not carry a trailing NUL. An empty value is read as an empty string.
        if(length>0 && characteristic.getValue()[characteristic.getValue().length-1]==0){
            length=characteristic.getValue().length-1;
        }
        String value = new String(characteristic.getValue(), 0, length);
        Log.i("GvrController", "BluetoothGattMJ characteristicRead uuid=" + characteristic.getUuid().toString() + ",value=" + value);
        if("00002a29-0000-1000-8000-00805f9b34fb".equals(characteristic.getUuid().toString())){
            manufacturer = value;
            readDeviceInformation("00002a24-0000-1000-8000-00805f9b34fb");
        }else if("00002a24-0000-1000-8000-00805f9b34fb".equals(characteristic.getUuid().toString())){
            modelNumber = value;
            readDeviceInformation("00002a28-0000-1000-8000-00805f9b34fb");
        }else if("00002a28-0000-1000-8000-00805f9b34fb".equals(characteristic.getUuid().toString())){
            softwareRevision = value;
            readDeviceInformation("00002a25-0000-1000-8000-00805f9b34fb");
        }else if("00002a25-0000-1000-8000-00805f9b34fb".equals(characteristic.getUuid().toString())){
            // The serial number closes the Device Information reads; the four strings go into
            // ControllerInfo and MJController.
            serialNumber = value;
            controllerInfo = ControllerManager.getInstance(mContext).getConnectedDeviceInfo();
            controllerInfo.setManufacturer(manufacturer);
            controllerInfo.setModelNumber(modelNumber);
            controllerInfo.setSoftwareRevision(softwareRevision);
            controllerInfo.setSerialNumber(serialNumber);
            if(controller==null){
                controller = new MJController();
            }
            controller.setControllerInfo(controllerInfo);
            // When isMatrixOne is true, the device name, hardware and firmware reads and the
            // upgrade step are skipped and notifications are enabled straight away.
            if(MatrixOneUtils.isMatrixOne()){
                Log.i("GvrController", "BluetoothGattMJ isMatrixOne.");
                notifyRemoteGatt(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }else{
                Log.i("GvrController", "BluetoothGattMJ Perform the upgrade process.");
                readGenericAccess();
            }
        }else if("00002a19-0000-1000-8000-00805f9b34fb".equals(characteristic.getUuid().toString())){
            handler.removeMessages(HANDLER_WHAT_READ_INFO_TIMEOUT);
            // The level is the first byte read as unsigned 8-bit, so a byte of 0x64 gives 100.
            int batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            controllerInfo = ControllerManager.getInstance(mContext).getConnectedDeviceInfo();
            controllerInfo.setBatteryLevel(batteryLevel);
            if(connectHandler!=null)
                connectHandler.obtainMessage(Flags.HANDLER_WHAT_BATTERY_LEVEL_CHANGED, Integer.valueOf(batteryLevel)).sendToTarget();
            
            displayBatteryEnableNotify();
        }else if("00002a00-0000-1000-8000-00805f9b34fb".equals(characteristic.getUuid().toString())){
            controllerInfo.setName(value);
            readDeviceInformation("00002a27-0000-1000-8000-00805f9b34fb");
        }else if("00002a27-0000-1000-8000-00805f9b34fb".equals(characteristic.getUuid().toString())){
            controllerInfo.setHardwareRevision(value);
            readDeviceInformation("00002a26-0000-1000-8000-00805f9b34fb");
        }else if("00002a26-0000-1000-8000-00805f9b34fb".equals(characteristic.getUuid().toString())){
            // Firmware revision is the last read: the upgrade check runs with the completed
            // ControllerInfo, then notifications are enabled.
            controllerInfo.setFirmwareRevision(value);
            if(otaManager == null)
                otaManager = OTAManager.getInstance(mContext);
            otaManager.setControllerInfo(controllerInfo);
            otaManager.doUpgrade(false);
            
            notifyRemoteGatt(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
    }
        

    /**
     * Reads the device name from the Generic Access service. It returns false when the service or
     * characteristic is absent, and then no further read in the chain is requested from here.
     * Unlike readDeviceInformation, it queues no read timeout.
     */
    private boolean readGenericAccess(){
        Log.i("GvrController", "BluetoothGattMJ readGenericAccess");
        final UUID SERVICE_GENERIC_ACCESS = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
        // 获取匹配的服务，无则退出
        BluetoothGattService genericAccessService = mBluetoothGatt
                .getService(SERVICE_GENERIC_ACCESS);
        if (genericAccessService == null) {
            Log.i("GvrController", "BluetoothGattMJ readGenericAccess genericAccessService == null");
            return false;
        }
        // 获取设备名称特征，无则退出
        BluetoothGattCharacteristic deviceNameCharacteristic = genericAccessService.getCharacteristic(
                UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb"));
        if (deviceNameCharacteristic == null) {
            Log.i("GvrController", "BluetoothGattMJ readGenericAccess deviceName Characteristic==null");
            return false;
        }
        boolean result = mBluetoothGatt.readCharacteristic(deviceNameCharacteristic);
        Log.i("GvrController", "BluetoothGattMJ readGenericAccess readCharacteristic result=" + result);
        return result;
    }

    /**
     * Removes any pending read timeout. It returns false without queuing a new one when there is
     * no GATT handle or the service or characteristic is missing. Otherwise the read is issued and
     * a timeout carrying the UUID is queued even if readCharacteristic returned false, so a
     * refused read still reaches the retry path.
     */
    @Override
    protected boolean readDeviceInformation(String characterUuid) {
        handler.removeMessages(HANDLER_WHAT_READ_INFO_TIMEOUT);
        if(mBluetoothGatt==null) return false;
        // 获取匹配的服务，无则退出
        BluetoothGattService service = mBluetoothGatt
                .getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
        if (service == null) {
            Log.i("GvrController", "BluetoothGattMJ readDeviceInformation UUID=" + characterUuid + ", service == null return.");
            return false;
        }
        // 获取匹配的特征，无则退出
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(
                UUID.fromString(characterUuid));
        if (characteristic == null) {
            Log.i("GvrController", "BluetoothGattMJ readDeviceInformation UUID=" + characterUuid + ", characteristic == null return.");
            return false;
        }
        Log.i("GvrController", "BluetoothGattMJ readDeviceInformation UUID=" + characterUuid + ", uuid match up, do read.");
        boolean result = mBluetoothGatt.readCharacteristic(characteristic);
        handler.sendMessageDelayed(handler.obtainMessage(HANDLER_WHAT_READ_INFO_TIMEOUT, characterUuid), READ_INFO_TIMEOUT);
        return result;
    }
    
    /**
     * The message object is the UUID queued by readDeviceInformation; a null one is ignored,
     * otherwise the timeout counts as a read failure with GATT_FAILURE.
     */
    @Override
    protected void readInfoTimeout(Object obj){
        Log.i("GvrController", "BluetoothGattMJ readInfoTimeout obj=" + obj);
        if(obj==null) return;
        onCharacteristicReadFailed((String)obj, BluetoothGatt.GATT_FAILURE);
    }

    /**
     * Counts the failure against the UUID's slot and reissues the read until the slot's retry is
     * spent. UUIDs without a slot, such as device name, hardware or firmware revision, leave
     * isSecondFailed false and are reissued on every failure. Example: the manufacturer read times
     * out twice; the first time retrys[0] goes from 0 to 1 and the read is repeated, and the
     * second time nothing further is requested, so the chain stops there.
     */
    @Override
    protected void onCharacteristicReadFailed(String uuid, int status){
        handler.removeMessages(HANDLER_WHAT_READ_INFO_TIMEOUT);
        boolean isSecondFailed = false;
        if("00002a29-0000-1000-8000-00805f9b34fb".equals(uuid)){
            // 尝试读取这个特征
            if(retrys[0]<retryCount) retrys[0]++;
            else isSecondFailed=true;
        }else if("00002a24-0000-1000-8000-00805f9b34fb".equals(uuid)){
            if(retrys[1]<retryCount) retrys[1]++;
            else isSecondFailed=true;
        }else if("00002a28-0000-1000-8000-00805f9b34fb".equals(uuid)){
            if(retrys[2]<retryCount) retrys[2]++;
            else isSecondFailed=true;
        }else if("00002a25-0000-1000-8000-00805f9b34fb".equals(uuid)){
            if(retrys[3]<retryCount) retrys[3]++;
            else isSecondFailed=true;
        }else if("00002a19-0000-1000-8000-00805f9b34fb".equals(uuid)){
            if(retrys[4]<retryCount) retrys[4]++;
            else isSecondFailed=true;
        }
        if(isSecondFailed){
            Log.i("GvrController", "BluetoothGattMJ onCharacteristicRead failed UUID="+uuid+",status="+status+",try again failed, do nothing...");
        }else{
            Log.i("GvrController", "BluetoothGattMJ onCharacteristicRead failed UUID="+uuid+",status="+status+",try again...");
            // Battery is retried through the base display path and the device name through the
            // Generic Access service, because neither is read from the Device Information service.
            if("00002a19-0000-1000-8000-00805f9b34fb".equals(uuid)){
                super.displayBattery();
            }else if("00002a00-0000-1000-8000-00805f9b34fb".equals(uuid)){
                readGenericAccess();
            }else{
                readDeviceInformation(uuid);
            }
        }
    }
}
