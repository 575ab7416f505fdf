/*
 * Drives Bluetooth pairing of a motion controller as a singleton whose steps run as messages on a
 * main-looper Handler. start() first unbinds any bonded device named mojing-motion through
 * removeDevice, or otherwise begins a legacy LE scan. A scan match leads to createBond, and the
 * BOND_BONDED broadcast then leads to connectGatt, which hands the connection to ControllerManager
 * with this class's handler as its match handler. A BroadcastReceiver, registered by start() or
 * removePairingInfo(), feeds adapter, bond and HID-input state changes back into that handler, so
 * each step is set off by the broadcast of the one before. canPairing and isRemove decide whether
 * a lost bond restarts pairing or ends it.
 */
package com.cyveto.mj.sdk.controller.mojing2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.cyveto.mj.sdk.controller.ControllerManager;
import com.cyveto.mj.sdk.controller.hid.HidManager;
import com.cyveto.mj.sdk.controller.utils.BluetoothProfileUtil;
import com.cyveto.mj.sdk.controller.utils.ConnectUtil;
import com.cyveto.mj.sdk.controller.utils.ControllerUtils;
import com.cyveto.mj.sdk.controller.utils.Flags;
import com.google.vr.vrcore.controller.api.ControllerAccelEvent;
import com.google.vr.vrcore.controller.api.ControllerButtonEvent;
import com.google.vr.vrcore.controller.api.ControllerEventPacket;
import com.google.vr.vrcore.controller.api.ControllerEventPacket2;
import com.google.vr.vrcore.controller.api.ControllerGyroEvent;
import com.google.vr.vrcore.controller.api.ControllerListenerOptions;
import com.google.vr.vrcore.controller.api.ControllerOrientationEvent;
import com.google.vr.vrcore.controller.api.ControllerTouchEvent;
import com.google.vr.vrcore.controller.api.IControllerListener;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

/*
 * 功能：通过handler形成队列来实现蓝牙配对、连接。
 */
public class PairingManager {

    private static final String TAG = "PairingManager";

    private Context     mContext;

    /**
     * Created lazily by getInstance; the first caller's context is the one kept, and later
     * contexts are ignored.
     */
    private static PairingManager instance;

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Gates HANDLER_START: false until start() runs and false again after onDestroy(), so delayed
     * start messages that arrive after teardown do nothing.
     */
    private boolean                canPairing        = false;
    /**
     * These what-codes share one switch with the Flags codes in handleMessage, so no Flags value
     * used there may equal 0 to 4.
     */
    private final int              HANDLER_START     = 0;
    private final int              HANDLER_DO_BOND   = 1;
    private final int              HANDLER_DO_GATT_CONN   = 2;
    private final int              HANDLER_TIMEOUT   = 3;
    private final int              HANDLER_DESTROY   = 4;

    /**
     * Set once by initControllerName; an LE scan result counts as a match only when the device
     * name equals this exactly.
     */
    private String                 controllerName;

    /**
     * Refreshed from the saved address in start() and removePairingInfo(); removePairingInfo
     * unbinds this address.
     */
    private String matchedAddress;
    /**
     * Told of every bond-state broadcast; start() clears it, so a listener set before start() is
     * dropped.
     */
    private BondStateListener       listener;
    private int controllerType;
    /**
     * The caller's handler; ControllerManager results and scan notices are forwarded to it, and it
     * is set to null once a connection is reported.
     */
    private Handler matchHandler;

    /**
     * The null check is repeated under the class lock so that two racing first calls build only
     * one instance.
     */
    private static synchronized void syncInstance(Context context) {
        if (instance == null) {
            instance = new PairingManager(context);
        }
    }
    /**
     * The unsynchronised null check avoids taking the lock on every call once the instance exists.
     */
    public static PairingManager getInstance(Context context) {
        if (instance == null) {
            syncInstance(context);
        }
        return instance;
    }


    /**
     *
     * 简要描述：构造器。 <br>
     * 
     * @param context
     */
    private PairingManager(final Context context) {
        // The application context is kept because this singleton outlives any single activity and
        // also registers receivers on it.
        mContext = context.getApplicationContext();
        // controllerType is assigned only here, so every scan looks for "mojing-motion" and
        // connectMatch is always given this type.
        controllerType = ControllerManager.CONTROLLER_TYPE_MOJING_MOTION;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        init();
    }

    /**
     * Bound to the main looper, so scan callbacks, receiver events and ControllerManager messages
     * all run one at a time on the main thread.
     */
    private Handler handler;

    /**
     * A null device is ignored, so a connected message without a device leaves the saved address
     * as it was.
     */
    private void saveMatchedInfo(BluetoothDevice device){
        if (device == null){
            return;
        }
        ControllerUtils.saveMatchedAddress(mContext, device.getAddress());
    }

    /**
     *
     * 简要描述：初始化。 <br>
     *
     */
    private void init() {
        // 初始化配对搜索处理handler
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Codes 0 to 4 are internal steps; the Flags connected code and every other code
                // come from ControllerManager through connectGatt's setMatchHandler.
                switch (msg.what) {
                case HANDLER_START:
                    Log.i("GvrController","PairingManager HANDLER_START,canPairing="+canPairing);
                    // A start request is dropped when pairing is not active, for example after
                    // onDestroy() or before start() was first called.
                    if(canPairing)
                    start();
                    break;
                case HANDLER_DO_BOND:
                    doBind((BluetoothDevice) msg.obj);
                    break;
                case HANDLER_DO_GATT_CONN:
                    connectGatt();
                    break;
                case HANDLER_TIMEOUT:
                    Log.i("GvrController","PairingManager HANDLER_TIMEOUT");
                    // Tears down the scan, the receiver and the ControllerManager connection, then
                    // retries from the start after 2000 ms; start() registers the receiver again.
                    stopBleScan();
                    unregisterReceiver();
                    ControllerManager.getInstance(mContext).onDestroyImmediately();
                    ControllerManager.getInstance(mContext).onDestroy();
                    this.sendEmptyMessageDelayed(HANDLER_START, 2000);
                    break;

                case HANDLER_DESTROY:
                    Log.i("GvrController","PairingManager HANDLER_DESTROY");
                    onDestroy();
                    break;
                case Flags.HANDLER_WHAT_BLUETOOTH_CONNECTED:
                    // 保存匹配设备地址并转发给matchHandler
                    saveMatchedInfo((BluetoothDevice) msg.obj);
                    // Forwarded before matchHandler is set to null below, so the caller gets
                    // exactly this one connected notice.
                    if (matchHandler != null){
                        matchHandler.obtainMessage(msg.what, msg.obj).sendToTarget();
                    }
                    // Pairing is complete here, so bond and HID broadcasts stop being watched.
                    unregisterReceiver();
                    matchHandler = null;
                    break;
                default:
                    // Any other code, such as connection progress or failure from
                    // ControllerManager, goes to the caller unchanged when one is set.
                    if (matchHandler != null){
                        matchHandler.obtainMessage(msg.what, msg.obj).sendToTarget();
                    }
                    break;
                }
            }
        };
        // Must follow the controllerType assignment in the constructor, since the name is chosen
        // from it.
        initControllerName(controllerType);
    }


    /**
     *
     * Description: start from step 1
     */
    public void start() {
        Log.i("GvrController","PairingManager start");
        registReceiver();
        // HID handling from an earlier session is torn down before pairing begins again.
        HidManager.getInstance(mContext).destory();
        ControllerUtils.removeOtaCancelTimestamp(mContext);
        matchedAddress = ControllerUtils.getMatchedAddress(mContext);
        // isRemove is reset so that a later BOND_NONE restarts pairing instead of ending it.
        isRemove = false;
        canPairing = true;
        listener = null;
        // Without an adapter the receiver stays registered and no scan or unbinding takes place.
        if (mBluetoothAdapter == null) {
            Log.i("GvrController","PairingManager mBluetoothAdapter == null");
            return;
        }

        Set<BluetoothDevice> bondedList = mBluetoothAdapter.getBondedDevices();
        // The caller is told that scanning has begun before either path, unbinding or scanning, is
        // chosen.
        if(matchHandler!=null){
            matchHandler.sendEmptyMessage(Flags.HANDLER_WHAT_BLUETOOTH_SCANNING);
        }

        // With no bonded devices there is nothing to unbind, so the scan starts at once.
        if (bondedList == null || bondedList.isEmpty()) {
            startBleScan();
            return;
        }

        // Only the first bonded device named mojing-motion with an address is handled; unbinding
        // it ends with a BOND_NONE broadcast that calls start() again 2000 ms later, and the scan
        // then begins.
        for (BluetoothDevice temp : bondedList) {
            String address = temp.getAddress();
            if(!"mojing-motion".equals(temp.getName())){
                continue;
            }

            Log.i("GvrController","PairingManager temp name="+temp.getName()+",address="+temp.getAddress());

            if (!TextUtils.isEmpty(address)) {
                removeDevice(address);
                return;
            } else {
                Log.i("GvrController","PairingManager bondedList temp address isEmpty.");
            }
        }
        // Reached when no bonded device was named mojing-motion or each such device had an empty
        // address.
        startBleScan();
    }

    /**
     * Reports only whether the GPS provider is enabled; network location is not taken into
     * account.
     */
    public boolean isLocalOpen() {
        Log.i("GvrController","PairingManager isLocalOpen");
        LocationManager locationManager = (LocationManager) mContext
                .getSystemService(Context.LOCATION_SERVICE);
        final boolean gpsAvaliable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsAvaliable) {
            return false;
        } else {
            return true;
        }
    }

    /**
     *
     * 简要描述：打开系统GPS <br>
     * 
     */
    private void openLocal() {
        // Opens the system location settings from the application context kept in mContext.
        Log.i("GvrController","PairingManager openGPS");
        // 转到手机设置界面，用户设置GPS
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        mContext.startActivity(intent);
    }

    /**
     * Kept so that stopBleScan can stop the scan that is currently running; it is replaced on each
     * startBleScan call.
     */
    private BluetoothAdapter.LeScanCallback scanCallback;

    /**
     *
     * 简要描述： 启动摇杆广播扫描 <br>
     */
    private void startBleScan() {
        Log.i("GvrController","PairingManager startBleScan");
        // A scan that is still running is stopped before its callback is replaced.
        stopBleScan();
        scanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                Log.i("GvrController","PairingManager onLeScan,name="+device.getName()+",address="+device.getAddress()+",rssi="+rssi);
                // The name is compared exactly; a device with no name never matches, because
                // equals(null) returns false.
                if (controllerName.equals(device.getName())) {
                    // The scan stops at the first match, so only one device is passed on, and the
                    // work is posted to handler so that it runs on the main looper.
                    mBluetoothAdapter.stopLeScan(this);
                    // Because controllerName is always "mojing-motion" here, a match always leads
                    // to bonding first; the direct connection branch is taken only for other
                    // names.
                    if("mojing-motion".equals(controllerName)){
                        handler.obtainMessage(HANDLER_DO_BOND, device).sendToTarget();
                    }else{
                        handler.obtainMessage(HANDLER_DO_GATT_CONN, device).sendToTarget();
                    }

                }
            }
        };
        mBluetoothAdapter.startLeScan(scanCallback);
    }

    /**
     * Can be reached from the scan, from BOND_BONDED or from a failed unbind; the message object
     * is never read, so the null sent by removeBondFailedBusiness works the same way.
     */
    public void connectGatt(){
        Log.i("GvrController","PairingManager connectGatt");
        // Routes ControllerManager results into handler instead of straight to the caller, so the
        // connected case can save the address and unregister the receiver first.
        ControllerManager.getInstance(mContext).setMatchHandler(handler);
        // The listener ignores every event, so its registration only gives ControllerManager a
        // client under the "PairingManager" key.
        ControllerManager.getInstance(mContext).registerListener("PairingManager",new IControllerListener.Stub() {
            @Override
            public int getApiVersion() throws RemoteException {
                return 0;
            }

            @Override
            public void onControllerStateChanged(int i, int i1) throws RemoteException {

            }

            @Override
            public void deprecatedOnControllerTouchEvent(ControllerTouchEvent controllerTouchEvent) throws RemoteException {

            }

            @Override
            public void deprecatedOnControllerOrientationEvent(ControllerOrientationEvent controllerOrientationEvent) throws RemoteException {

            }

            @Override
            public boolean deprecatedOnControllerButtonEventV1(ControllerButtonEvent controllerButtonEvent) throws RemoteException {
                return false;
            }

            @Override
            public void deprecatedOnControllerButtonEvent(ControllerButtonEvent controllerButtonEvent) throws RemoteException {

            }

            @Override
            public void deprecatedOnControllerAccelEvent(ControllerAccelEvent controllerAccelEvent) throws RemoteException {

            }

            @Override
            public void deprecatedOnControllerGyroEvent(ControllerGyroEvent controllerGyroEvent) throws RemoteException {

            }

            @Override
            public ControllerListenerOptions getOptions() throws RemoteException {
                return null;
            }

            @Override
            public void onControllerEventPacket(ControllerEventPacket controllerEventPacket) throws RemoteException {

            }

            @Override
            public void onControllerRecentered(ControllerOrientationEvent controllerOrientationEvent) throws RemoteException {

            }

            @Override
            public void onControllerEventPacket2(ControllerEventPacket2 controllerEventPacket2) throws RemoteException {

            }

        });

        // Starts the match connection for the fixed controller type; its progress comes back
        // through handler.
        ControllerManager.getInstance(mContext).connectMatch(controllerType);
    }

    /**
     *
     * 简要描述： 蓝牙外设配对 <br>
     * @param bluetoothDevice
     */
    protected void doBind(BluetoothDevice bluetoothDevice) {
    	if(matchHandler!=null){
    		matchHandler.sendEmptyMessage(Flags.HANDLER_WHAT_BLUETOOTH_SCANNING);
    	}
        // Starting the bond only; the outcome arrives later as ACTION_BOND_STATE_CHANGED, handled
        // in BluetoothReceiver.
        boolean result = bluetoothDevice.createBond();
        Log.i("GvrController","PairingManager doBond result="+result);
    }

    /**
     * Turns system broadcasts into handler messages, so each pairing step is started by the result
     * of the step before it.
     */
    private class BluetoothReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int blue_state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (blue_state) {
                case BluetoothAdapter.STATE_TURNING_ON:
                    Log.i("GvrController", "PairingManager STATE_TURNING_ON");
                    break;
                case BluetoothAdapter.STATE_ON:
                    Log.i("GvrController", "PairingManager STATE_ON");
                    // When the adapter comes on, pairing restarts after a 1000 ms delay, but only
                    // if canPairing is still true when the message arrives.
                    handler.sendEmptyMessageDelayed(HANDLER_START, 1000);
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    Log.i("GvrController", "PairingManager STATE_TURNING_OFF");
                    break;
                case BluetoothAdapter.STATE_OFF:
                    Log.i("GvrController", "PairingManager STATE_OFF");
                    break;
                default:
                    break;
                }
            } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,-1);
                // The listener hears every bond state, including -1 when the extra is missing,
                // before the state is acted on here.
                onStateChanged(bondState);
                switch (bondState) {
                case BluetoothDevice.BOND_NONE:
                    Log.i("GvrController", "PairingManager BOND_NONE this="+this);
                    // During removePairingInfo a lost bond clears the saved address and ends
                    // pairing; otherwise pairing restarts 2000 ms later, which scans because the
                    // bond is now gone.
                    if (isRemove) {
                        ControllerUtils.saveMatchedAddress(mContext, null);
                        handler.sendEmptyMessage(HANDLER_DESTROY);
                    } else {
                        handler.sendEmptyMessageDelayed(HANDLER_START, 2000);
                    }
                    break;
                case BluetoothDevice.BOND_BONDING:
                    Log.i("GvrController", "PairingManager BOND_BONDING");
                    break;
                case BluetoothDevice.BOND_BONDED:

                    BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // Bonds with other devices are ignored; for the controller a connection is
                    // queued and its address saved.
                    if(bluetoothDevice!=null&&"mojing-motion".equals(bluetoothDevice.getName())){
                        Log.i("GvrController", "PairingManager BOND_BONDED name=" + bluetoothDevice.getName() + ",Address=" + bluetoothDevice.getAddress());
                        handler.obtainMessage(HANDLER_DO_GATT_CONN,bluetoothDevice).sendToTarget();
                        ControllerUtils.saveMatchedAddress(mContext, bluetoothDevice.getAddress());
                    }else {
                        Log.i("GvrController", " not mojing-motion");
                    }

                    break;
                default:
                    break;
                }
            }else if(action.equals("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED")){
                // 获得当前和之前的连接状态
                int currentState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                // Both extras default to 0, which equals BluetoothProfile.STATE_DISCONNECTED, so a
                // broadcast without a state is handled as a disconnect.
                int previousState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, 0);
                Log.i("GvrController",
                        "PairingManager ACTION_CONNECTION_STATE_CHANGED previousState = " + previousState + ",currentState = " + currentState);
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if(bluetoothDevice==null||!"mojing-motion".equals(bluetoothDevice.getName())){
                    Log.i("GvrController", " not mojing-motion");
                    return;
                }

                // After removeDevice drops the HID link, this is the step that finally removes the
                // bond.
                boolean disconnected = currentState == BluetoothProfile.STATE_DISCONNECTED;
                if (disconnected) {
                    boolean result = removeBond(bluetoothDevice.getAddress());
                    removeBondFailedBusiness(bluetoothDevice.getAddress(),result);
                }
            }
        }
    }

    /**
     * When the unbind fails outside removePairingInfo, the existing bond is reused: a connection
     * is queued and the address saved again.
     */
    private void removeBondFailedBusiness(String address,boolean result){
        if (!result && !isRemove){
            Log.i("GvrController", "PairingManager removeBond=false && pairingPage, use old device.");
            handler.obtainMessage(HANDLER_DO_GATT_CONN, null).sendToTarget();
            ControllerUtils.saveMatchedAddress(mContext, address);
        }
    }

    /**
     * Set only by removePairingInfo and cleared by start(); it decides whether BOND_NONE ends or
     * restarts pairing.
     */
    private boolean isRemove = false;
    /**
     * The receiver is registered first, so the BOND_NONE caused by the unbind below is seen and
     * leads to HANDLER_DESTROY.
     */
    public void removePairingInfo() {
        Log.i("GvrController","PairingManager removePairingInfo matchedAddress="+matchedAddress);
        registReceiver();
        matchedAddress = ControllerUtils.getMatchedAddress(mContext);
        isRemove = true;
        // With no saved address there is nothing to unbind, so listeners are told BOND_NONE at
        // once and the receiver registered above is released.
        if (TextUtils.isEmpty(matchedAddress)) {
            unregisterReceiver();
            onStateChanged(BluetoothDevice.BOND_NONE);
            return;
        }
        removeDevice(matchedAddress);
    }

    /**
     * Unbinding takes two steps: a controller still connected over HID is only disconnected here,
     * and the input broadcast later removes the bond; otherwise the bond is removed at once.
     */
    private void removeDevice(final String address) {
        Log.i("GvrController","PairingManager removeDevice address="+address);
        // The existing ControllerManager connection is closed before the link is touched.
        ControllerManager.getInstance(mContext).onDestroyImmediately();
        Log.i("GvrController","PairingManager get connectedDevices");
        // The proxy arrives asynchronously, so this method returns before any disconnect or unbind
        // has taken place.
        mBluetoothAdapter.getProfileProxy(mContext, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceDisconnected(int profile) {
            }

            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {

                // 当profile不是hid设备时,直接return
                if (profile != BluetoothProfileUtil.getInputDeviceConstant()) {
                    return;
                }
                // The list is copied out before the proxy is closed just below, because the proxy
                // is not used after that.
                List<BluetoothDevice> connectedDevices = proxy.getConnectedDevices();

                if (mBluetoothAdapter != null) {
                    mBluetoothAdapter.closeProfileProxy(profile, proxy);
                }

                // 如果动柄已经是hid连接，则断hid连接。
                if ((connectedDevices != null) && !connectedDevices.isEmpty()) { // 通知hid断连
                    // Only the device whose address matches is disconnected; if the list holds
                    // only other devices, neither disconnect nor unbind happens.
                    for (BluetoothDevice device : connectedDevices) {
                        if (device != null && address.equals(device.getAddress())) {
                            Log.i("GvrController","PairingManager device hid connected ,do disconnectHid.");
                            ConnectUtil.disconnectHid(mContext, mBluetoothAdapter.getRemoteDevice(address), null);
                            break;
                        }
                    }
                } else { //hid未连接，直接取消配对
					Log.i("GvrController","PairingManager connectedDevices == null || connectedDevices.isEmpty()");
                	// No HID link exists, so the bond is removed directly and a failure is handled
                	// the same way as in the receiver.
                	boolean result = removeBond(address);
                	removeBondFailedBusiness(address,result);
                }
            }

        }, BluetoothProfileUtil.getInputDeviceConstant());
    }


    /**
     * Does nothing until setListener is called after start(), since start() clears the listener.
     */
    private void onStateChanged(int state) {
        Log.i("GvrController","PairingManager onStateChanged state="+state+",listener="+listener);
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    /**
     * 
     * 简要描述：取消配对 <br>
     * @param address
     * @return
     */
    private boolean removeBond(final String address) {
        // getRemoteDevice returns a device object for any valid address string, even one that is
        // not bonded.
        BluetoothDevice btDevice = mBluetoothAdapter.getRemoteDevice(address);
        boolean result = false;
        try {
            // removeBond is looked up by reflection, so a missing method or a failed invoke is
            // caught and reported as false.
            Method removeBondMethod = BluetoothDevice.class.getMethod("removeBond");
            result = (Boolean) removeBondMethod.invoke(btDevice);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Logging uses btDevice, so a device is needed even when the unbind failed.
        Log.i("GvrController","PairingManager removeBond Name="+btDevice.getName()+",Address="+btDevice.getAddress()+",result="+result);
        return result;
    }

    /**
     * Non-null exactly while a receiver is registered; both registReceiver and unregisterReceiver
     * rely on this.
     */
    private BluetoothReceiver  mReceiver;

    /**
     *
     * 简要描述：添加启动搜索Receiver <br>
     *
     */
    protected void registReceiver() {
    	// Makes repeated calls from start() and removePairingInfo harmless; only one receiver is
    	// ever registered at a time.
    	if(mReceiver!=null){
    		Log.i("GvrController","PairingManager registReceiver ,mReceiver!=null,return;");
    		return;
    	}
		
        mReceiver = new BluetoothReceiver();
        Log.i("GvrController","PairingManager registReceiver mReceiver="+mReceiver);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED");
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Bond, HID input connection and adapter state broadcasts all go to the same receiver
        // instance.
        mContext.registerReceiver(mReceiver, filter);

    }

    /**
     * 
     * 简要描述：取消注册 <br>
     */
    protected void unregisterReceiver() {
        // Safe to call more than once; the field is cleared so that a later registReceiver creates
        // a new receiver.
        if (mReceiver != null) {
			Log.i("GvrController","PairingManager unregisterReceiver mReceiver="+mReceiver);
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * ControllerManager is given the caller's handler now; connectGatt later replaces it with this
     * class's handler.
     */
    public void setMatchHandler(Handler handler) {
        this.matchHandler = handler;
        ControllerManager.getInstance(mContext).setMatchHandler(handler);
    }


    /**
     *
     * 简要描述：停止配对并释放资源 <br>
     *
     */
    public void onDestroy() {
        Log.i("GvrController","PairingManager onDestroy");
        // Cleared first so that any pending HANDLER_START message becomes a no-op; pending
        // messages are not removed from the queue.
        canPairing = false;
        stopBleScan();
        unregisterReceiver();
        ControllerManager.getInstance(mContext).onDestroyImmediately();
        ControllerManager.getInstance(mContext).onDestroy();

    }

    /**
     *
     * 简要描述：停止摇杆蓝牙广播扫描 <br>
     *
     */
    private void stopBleScan() {
    	Log.i("GvrController","PairingManager stopBleScan");
        // Nothing happens before the first scan; the callback is not cleared, so later calls stop
        // the last scan again.
        if (scanCallback != null) {
            mBluetoothAdapter.stopLeScan(scanCallback);
        }
    }


    /**
     * 简要描述：摇杆配对状态监听器
     *
     */
    public interface BondStateListener {
        /**
         * 简要描述：配对状态（BluetoothDevice.BOND_NONE、
         *            BluetoothDevice.BOND_BONDING、
         *            BluetoothDevice.BOND_BONDED）
         * 
         * @param state 配对状态
         */
        void onStateChanged(int state);
    }

    /**
     * 
     * 简要描述：设置监听器 <br>
     * @param listener
     */
    public void setListener(BondStateListener listener) {
        // Must be called after start(), which resets the listener to null.
        this.listener = listener;
    }


    /**
     * Description: 根据蓝牙类型初始化摇杆名称
     * 
     * @param controllerType 类型
     */
    private void initControllerName(final int controllerType) {
        // The chosen name is matched exactly against LE scan results in startBleScan.
        switch (controllerType) {
            case ControllerManager.CONTROLLER_TYPE_DAYDREAM:
                controllerName = "Daydream controller";
                break;
            case ControllerManager.CONTROLLER_TYPE_MIVR:
                controllerName = "MiVR_";
                break;
            case ControllerManager.CONTROLLER_TYPE_MOJING_MOTION:
                controllerName = "mojing-motion";
                break;

            // An unknown type leaves controllerName null, and startBleScan would then throw on the
            // first scan result.
            default:
                break;
        }
    }


}
