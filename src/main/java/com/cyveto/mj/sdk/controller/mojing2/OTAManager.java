/*
 * Runs a controller firmware upgrade through one shared instance tied to the first Context passed
 * in. doUpgrade picks up the connected controller's info, and checkBatteryLevel reads the phone
 * battery with a receiver that fires once. startUpgrade then asks OTADownloadUtils to check the
 * server, handing it the main-thread handler. Most later steps come back through that handler: MD5
 * check, cleanup of old files, download, and finally the upgrade screen plus a ready broadcast.
 * The upgrading flag blocks a second doUpgrade until the handler clears it. upgradingDeviceScan
 * separately looks for the saved controller address over BLE for up to ten seconds.
 */
package com.cyveto.mj.sdk.controller.mojing2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.cyveto.mj.sdk.controller.ControllerInfo;
import com.cyveto.mj.sdk.controller.ControllerManager;
import com.cyveto.mj.sdk.controller.utils.ControllerUtils;
import com.mojing.remote.R;
import com.mojing.remote.common.BatteryLevelLowActivity;
import com.mojing.remote.download.OTADownloadUtils;
import com.mojing.remote.otanordic.DfuActivity;
import com.mojing.remote.utils.PreferencesUtils;
import com.mojing.remote.utils.Utils;

import java.io.File;
import java.io.FilenameFilter;

public class OTAManager {

	private static final String TAG = "OTAManager";
	
	private ControllerInfo mDeviceInfo;
	private Context mContext;
	
	/**
	 * Set to 1 only when the ONLINE_OFFLINE meta-data equals "0", otherwise 0, and passed
	 * unchanged to Utils.getDownloadUrl.
	 */
	private int debugFlag = 0;
	
	private static OTAManager instance;
	
	private static synchronized void syncInstance(Context context) {
		if (instance == null) {
			instance = new OTAManager(context);
		}
	}

	/**
	 * The unlocked null check skips synchronization once the instance exists, and syncInstance
	 * checks again under the class lock so only one instance is built. Contexts passed in later
	 * calls are ignored.
	 */
	public static OTAManager getInstance(Context context) {
		if (instance == null) {
			syncInstance(context);
		}
		return instance;
	}
	
	private OTAManager(Context mContext) {
		this.mContext = mContext;
		String debugStr = ControllerUtils.getCustomMetaData(mContext, "ONLINE_OFFLINE");
		if("0".equals(debugStr)) {
			Log.i("GvrController","OTAManager  debugFlag=1");
			debugFlag = 1;
		} else {
			Log.i("GvrController","OTAManager  debugFlag=0");
			debugFlag = 0;			
		}
	}
	
	/**
	 * Set by every doUpgrade call and by upgradingDeviceScan. When true, low-battery cases post a
	 * message, and isShowDialog allows the screen.
	 */
	private boolean upgradeImmediately = false;
	private boolean upgrading = false;

	/**
	 * Cancels a pending scan timeout and posts the stop message, so stopBleScan runs on the main
	 * looper.
	 */
	public void onDestroy() {
		Log.i("GvrController", "OTAManager onDestroy");
		mHandler.removeMessages(SCAN_DEVICE_TIME_OUT);
		mHandler.sendEmptyMessage(MSG_SCAN_DEVICE_FOR_UPGRADE_STOP);
	}
	
	/**
	 * Info set through setControllerInfo takes priority, because ControllerManager is asked only
	 * when none is cached. upgradeImmediately is stored before the early returns, so it changes
	 * even when this call returns without doing anything.
	 */
	public void doUpgrade(boolean upgradeImmediately) {
		this.upgradeImmediately = upgradeImmediately;
		
		if (mDeviceInfo == null) {
			mDeviceInfo = ControllerManager.getInstance(mContext).getConnectedDeviceInfo();
		}
		
		if (mDeviceInfo == null)
			return;
		
		if (upgrading) {
			Log.i("GvrController", "OTAManager doUpgrade upgrading, return.");
			return;
		}
		
		checkBatteryLevel();
	}
	
	/**
	 * upgrading is set before the server check so that repeated doUpgrade calls are ignored until
	 * a terminal handler case clears it.
	 */
	private void startUpgrade() {
		String requestUrl = Utils.getDownloadUrl(mDeviceInfo.getHardwareRevision(), mDeviceInfo.getModelNumber(), mDeviceInfo.getFirmwareRevision(), mDeviceInfo.getSerialNumber(), debugFlag);
		Log.i("GvrController", "OTAManager doUpgrade checkServerUpdate.");
		upgrading = true;
		OTADownloadUtils.getInstance(mContext, mHandler).checkServerUpdate(requestUrl);
	}

	/**
	 * Tied to the main looper, so every case runs on the UI thread, which the Toast and
	 * startActivity calls rely on. Messages from the scan callback and from the deletion thread
	 * also arrive here.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SCAN_DEVICE_FOR_UPGRADE:
				Log.i("GvrController", "OTAManager start scan the device");
				break;
			case MSG_SCAN_DEVICE_FOR_UPGRADE_STOP:
				Log.i("GvrController", "OTAManager stop scan the device");
				stopBleScan();
				break;
			case SCAN_DEVICE_TIME_OUT:
				Log.i("GvrController", "OTAManager scan device time out");
				stopBleScan();
				break;
			// Runs the same MD5 check on the stored filePath as after a download, with this
			// handler passed in for the result.
			case MSG_UPDATE_VERSION_READY:
				Log.i("GvrController", "OTAManager MSG_UPDATE_VERSION_READY,prepare to download");
				ControllerUtils.checkMd5sum(PreferencesUtils.getString(mContext, "filePath"),
						mContext, mHandler);
				break;
			case MSG_COMPARE_MD5_OK:
				Log.i("GvrController", "OTAManager MSG_COMPARE_MD5_OK");
				// Records ota_status 3, reports the download and queues the upgrade screen.
				// upgrading is cleared because the remaining step is only the dialog.
				PreferencesUtils.putInt(mContext, "ota_status", 3);
				
				Log.i("GvrController", "OTAManager COMPAREMD5_OK END");
				
				OTADownloadUtils.getInstance(mContext).sendReport(OTADownloadUtils.REPORT_TYPE_DOWNLOAD);
				mHandler.obtainMessage(MSG_SHOW_UPGRADE_DIALOG).sendToTarget();
				
				upgrading = false;
				break;
			
			case MSG_DOWNLOAD_COMPLETED:
				Log.i("GvrController", "OTAManager MSG_DOWNLOAD_COMPLETED");
				ControllerUtils.checkMd5sum(
						PreferencesUtils.getString(mContext, "filePath"),
						mContext, mHandler);
				Log.i("GvrController", "OTAManager MSG_DOWNLOAD_COMPLETED END");
				break;
			case MSG_UPDATE_VERSION_READY_TWO:
				// Posted by deleteFiles once old files are removed. Starts the download from the
				// URL stored under ota_download_url.
				String downloadPath = PreferencesUtils.getString(mContext, "ota_download_url");
				OTADownloadUtils.getInstance(mContext, mHandler).downloadFile(downloadPath);
				Log.i("GvrController", "OTAManager MSG_UPDATE_VERSION_READY ,upinfolist size is not null, END");
				
				break;
			case MSG_CHECK_INTERNET_WORK:
				Log.i("GvrController", "OTAManager MSG_CHECK_INTERNET_WORK: device info already read,check network");
				break;
			case MSG_NETWORK_AVAILABLE:
				Log.i("OTAManager", "MSG_NETWORK_AVAILABLE : network available,so check internet");
				break;
			case MSG_CHECK_PHONE_BATTERY:
				Log.i("GvrController", "OTAManager MSG_CHECK_PHONE_BATTERY :check current device battery level");
				break;
			case MSG_CHECK_REMOTE_INFO:
				Log.i("GvrController", "OTAManager MSG_CHECK_REMOTE_INFO : read remote info");
				// Calls doUpgrade again with the mode of the last request, so a retry keeps the
				// immediate or background choice.
				doUpgrade(OTAManager.this.upgradeImmediately);
				break;
			case MSG_DOWNLOAD_CHECK:
				Log.i("GvrController", "OTAManager MSG_CHECK_DOWNLOAD_STATUS");
				break;
			case MSG_READ_REMOTE_INFO_FAILED:
				Log.i("GvrController", "OTAManager read remote info failed");
				Toast.makeText(mContext, R.string.upgrade_read_remote_characteristic_failed, Toast.LENGTH_SHORT).show();
				break;
			case MSG_GET_REMOTE_SERVICE_FAILED:
				Log.i("GvrController", "OTAManager get remote service failed");
				Toast.makeText(mContext, R.string.upgrade_get_remote_service_failed, Toast.LENGTH_SHORT).show();
				break;
			case MSG_NO_VERSIONT_UPDATE:
				Log.i("GvrController", "OTAManager no version to upgrade");
				upgrading = false;
				break;
			case MSG_CHECK_VERSION_ERROR:
				Log.i("GvrController", "OTAManager check version failed");
				Toast.makeText(mContext, R.string.upgrade_check_version_error, Toast.LENGTH_SHORT).show();
				upgrading = false;
				break;
			case MSG_PHONE_BATTERY_LEVEVL_LOW:
				Log.i("GvrController", "OTAManager MSG_PHONE_BATTERY_LEVEVL_LOW :current device battery level is lower than 10%");
				// Low-battery screens pass through isShowDialog as well, so the same rules can
				// suppress them.
				showBatteryLowDialog(true);
				break;
			case MSG_REMOTE_BATTERY_LEVEVL_LOW:
				Log.i("GvrController", "OTAManager MSG_REMOTE_BATTERY_LEVEVL_LOW: remote battery level is lowwer than 5");
				showBatteryLowDialog(false);
				break;
			case MSG_NETWORK_ERROR:
				Log.i("GvrController", "OTAManager some thing was wrong ,so stop RemoteOTAService");
				Toast.makeText(mContext, R.string.upgrade_network_error, Toast.LENGTH_SHORT).show();
				upgrading = false;
				break;
			case MSG_DELETE_FILE:
				Log.i("GvrController", "OTAManager MSG_DELETE_FILE ,delete other useless files");
				// Deletion runs on a worker thread, so upgrading is cleared here even though that
				// thread may still post MSG_UPDATE_VERSION_READY_TWO to start a download.
				deleteFiles();
				upgrading = false;
				break;
			
			case MSG_USB_MODE_ERROR: {
				Log.i("GvrController", "OTAManager MSG_USB_MODE_ERROR ,device usb mode error,shuld change usb mode");
				upgrading = false;
				break;
			}

			case MSG_WAITE_FOR_SHOW_DIALOG: {
				Log.i("GvrController", "OTAManager wait to show dialog");
				break;
			}

			case MSG_SHOW_UPGRADE_DIALOG:
				Log.i("GvrController", "OTAManager MSG_SHOW_UPGRADE_DIALOG : send upgrade ready broadcast and show dialog");
				showDialogAndSendBroadcast();
	            break;
				
			default:
				break;
				
			}
		}
	};
	
	private void stopBleScan() {
		// mAdapter is set only in upgradingDeviceScan, so before any scan this does nothing.
		if (mAdapter != null) {
			mAdapter.stopLeScan(callback);
		}
	}
	
	/**
	 * With no stored filePath this returns at once and no download is triggered. Otherwise the
	 * file work runs off the main looper.
	 */
	private void deleteFiles() {
		String filePath = PreferencesUtils.getString(mContext, "filePath");
		if (TextUtils.isEmpty(filePath)) {
			Log.i("GvrController", "OTAManager delete files ,but file path is null");
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				File path = new File(mContext.getExternalCacheDir().getPath());
				// If the external cache directory does not exist, it is created and the download
				// starts with nothing to delete.
				if (!path.exists()) {
					path.mkdir();
					mHandler.sendEmptyMessage(MSG_UPDATE_VERSION_READY_TWO);
				} else {
					String name = PreferencesUtils.getString(mContext, "fileName");
					if (TextUtils.isEmpty(name)) {
						Log.i("GvrController", "OTAManager upgrade name from server is null");
						return;
					}
					// Files of the same firmware family share the name prefix up to the last "V".
					// A name without a "V" keeps its whole name as the prefix.
					String subName = name.lastIndexOf("V") < 0 ? name : name.substring(0, name.lastIndexOf("V") + 1);
					
					// For a stored name such as abcV2.bin, lastIndexOf finds the V at index 3 and
					// subName is abcV, so abcV1.bin and abcV2.bin are both deleted.
					Log.i("GvrController", "OTAManager subName:" +subName);
					
					File[] listFiles = path.listFiles(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String filename) {
							// contains rather than startsWith, so the prefix matches anywhere in a
							// file name.
							return filename.contains(subName);
						}
					});
					if (listFiles != null) {
						for (File file : listFiles) {
							// Only plain files are removed and matching directories stay.
							// listFiles gives null on an I/O error, which is why that check comes
							// first.
							if (file.isFile()) {
								file.delete();
							}
						}
					}
					// The download is posted whatever the delete calls returned.
					mHandler.sendEmptyMessage(MSG_UPDATE_VERSION_READY_TWO);
				}

			}
		}).start();

	}
	
	private boolean forDebugTest = true;
	public void showDialogAndSendBroadcast() {
		if (!isShowDialog()) {
			return;
		}
		showUpgradeDialog();
		sendUpdateReadyBoradcast();
	}

	/**
	 * The screen is allowed in three cases: OTA state upgrading together with the first-start
	 * flag, upgradeImmediately, or ControllerUtils.ifOtaUpdate. The first case is checked first
	 * and clears the flag, so it fires once even when upgradeImmediately would also allow the
	 * screen.
	 */
	private boolean isShowDialog() {
		if (ControllerUtils.isOtaStateUpgrading(mContext) && ControllerUtils.getFisrtStartFlag(mContext)) {
			Log.i("GvrController", "OTAManager isShowDialog isOtaStateUpgrading + FisrtStartFlag=true, showDialog.");
			ControllerUtils.setFisrtStartFlag(mContext, false);
			return true;
		} else if (upgradeImmediately) {
			Log.i("GvrController", "OTAManager isShowDialog upgradeImmediately=true, showDialog.");
			return true;
		} else {
			if (!ControllerUtils.ifOtaUpdate(mContext)) {
				Log.i("GvrController", "OTAManager isShowDialog ifOtaUpdateToday=false, return.");
				return false;
			} else {
				Log.i("GvrController", "OTAManager isShowDialog gatt conn business return true.");
				return true;
			}
		}
	
	}
	
	private void sendUpdateReadyBoradcast() {
		Intent broadcast = new Intent("com.mojing.remote.ACTION_REMOTE_UPDATE_READY");
		// Carries the target_version string stored in preferences; it is null-safe only as far as
		// PreferencesUtils returns.
		broadcast.putExtra("target_version", PreferencesUtils.getString(mContext, "target_version"));
		mContext.sendBroadcast(broadcast);
	}
	
	private void showUpgradeDialog() {
		Intent dialog = new Intent(mContext, DfuActivity.class);
		// NEW_TASK is required to start an Activity from a Context that is not an Activity.
		// SINGLE_TOP reuses the screen when it is already on top.
		dialog.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(dialog);
	}
	
	private void showBatteryLowDialog(boolean isPhoneBatteryLow) {
		if (!isShowDialog()) {
			return;
		}
		Intent dialog = new Intent(mContext, BatteryLevelLowActivity.class);
		dialog.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		
		dialog.putExtra("isPhoneBatteryLow", isPhoneBatteryLow);
		mContext.startActivity(dialog);
	}

	/**
	 * Caches the info for doUpgrade and copies its fields into preferences. deviceMac is the value
	 * the scan callback matches against, and the firmware revision is stored under two keys.
	 */
	public void setControllerInfo(ControllerInfo data) {
		this.mDeviceInfo = data;
		PreferencesUtils.putString(mContext, "deviceMac", data.getAddress());
		PreferencesUtils.putString(mContext, "deviceName", data.getName());
		PreferencesUtils.putString(mContext, "deviceId", data.getSerialNumber());
		PreferencesUtils.putString(mContext, "deviceBoard", data.getHardwareRevision());
		PreferencesUtils.putString(mContext, "curfirmwarever", data.getFirmwareRevision());
		PreferencesUtils.putString(mContext, "remote_version", data.getFirmwareRevision());
		
	}
	
	/**
	 * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current state at
	 * once, and the receiver unregisters itself after that first delivery. A missing level extra
	 * reads as -1 and counts as low.
	 */
	private void checkBatteryLevel() {
		Log.i("GvrController", "OTAManager Controller battery level is " + mDeviceInfo.getBatteryLevel());
		BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int rawLevel = intent.getIntExtra("level", -1);
				Log.i("GvrController", "OTAManager phone battery level is " + rawLevel);
				// Example: a phone at 50 with the controller at 8 posts the remote-low message
				// only in immediate mode. Otherwise it ends quietly, and upgrading stays false
				// because startUpgrade never ran.
				if (rawLevel >= 10) {
					if (mDeviceInfo != null && mDeviceInfo.getBatteryLevel() < 10) {
						if (upgradeImmediately)
							mHandler.sendEmptyMessage(MSG_REMOTE_BATTERY_LEVEVL_LOW);
					} else {
						startUpgrade();
					}
				} else {
					if (upgradeImmediately)
						mHandler.sendEmptyMessage(MSG_PHONE_BATTERY_LEVEVL_LOW);
				}

				mContext.unregisterReceiver(this);
			}
		};
		IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		mContext.registerReceiver(batteryLevelReceiver, batteryLevelFilter);
	}
	
	/**
	 * Forces immediate mode and resets hasFound. It stops any earlier scan that used the same
	 * callback before starting a new one, then arms a timeout that stops it.
	 */
	public void upgradingDeviceScan() {
		Log.i("GvrController", "OTAManager upgradingDeviceScan");
		upgradeImmediately = true;
		hasFound = false;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		stopBleScan();
		mAdapter.startLeScan(callback);
		mHandler.sendEmptyMessageDelayed(SCAN_DEVICE_TIME_OUT,
				SCAN_DEVICE_TIME_OUT_TIME); // 10s
	}
	
	private boolean hasFound = false;
	/**
	 * Only posts to the handler, so stopping the scan and showing the screen happen on the main
	 * looper.
	 */
	private BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Results can keep arriving after a match until the stop message is handled, and each
			// one just sends the stop again.
			if (hasFound) {
				Log.i("GvrController", "OTAManager onLeScan hasFound=true, stop scan return.");
				mHandler.removeMessages(SCAN_DEVICE_TIME_OUT);
				mHandler.sendEmptyMessage(MSG_SCAN_DEVICE_FOR_UPGRADE_STOP);
				return;
			}
			String address = device.getAddress();
			String name = device.getName();
			Log.i("GvrController", "OTAManager onLeScan: device: name=" + name + ", address=" + address);
      String mAddress = PreferencesUtils.getString(mContext, "deviceMac");
      
			// Compares with the deviceMac saved by setControllerInfo using exact string equality,
			// so letter case must match.
			if (mAddress.equals(address)) {
				Log.i("GvrController", "OTAManager scan the device ,so start to upgrade");
				hasFound = true;
				mHandler.removeMessages(SCAN_DEVICE_TIME_OUT);
				mHandler.sendEmptyMessage(MSG_SCAN_DEVICE_FOR_UPGRADE_STOP);
				mHandler.sendEmptyMessage(MSG_SHOW_UPGRADE_DIALOG);
			}

		}
	};

	private BluetoothAdapter mAdapter;

	/**
	 * Handler message codes grouped by stage. The switch relies only on their being distinct.
	 */
	private static final int MSG_CHECK_PHONE_BATTERY = 0x0010;
	private static final int MSG_PHONE_BATTERY_LEVEVL_LOW = 0x0011;
	
	private static final int MSG_CHECK_REMOTE_INFO = 0x0020;
	private static final int MSG_REMOTE_BATTERY_LEVEVL_LOW = 0x0021;
	private static final int MSG_READ_REMOTE_INFO_FAILED = 0x0022;
	private static final int MSG_GET_REMOTE_SERVICE_FAILED = 0x0023;
	
	private static final int MSG_CHECK_INTERNET_WORK = 0x0040;
	private static final int MSG_NETWORK_AVAILABLE = 0x0042;
	private static final int MSG_NETWORK_ERROR = 0x0043;

	private static final int MSG_UPDATE_VERSION_READY = 0x0050;
	private static final int MSG_DOWNLOAD_CHECK = 0x0051;
	private static final int MSG_DOWNLOAD_COMPLETED = 0x0053;
	private static final int MSG_COMPARE_MD5_OK = 0x0054;
	private static final int MSG_UPDATE_VERSION_READY_TWO = 0x0055;
	private static final int MSG_NO_VERSIONT_UPDATE = 0x0057;
	private static final int MSG_CHECK_VERSION_ERROR = 0x0058;
	private static final int MSG_DELETE_FILE = 0x0059;
	private static final int MSG_USB_MODE_ERROR = 0x005a;
	
	private static final int MSG_SHOW_UPGRADE_DIALOG = 0x0060;
	
	private static final int MSG_SCAN_DEVICE_FOR_UPGRADE = 0x0080;
	private static final int MSG_SCAN_DEVICE_FOR_UPGRADE_STOP = 0x0081;
	private static final int SCAN_DEVICE_TIME_OUT = 0x0082;
	
	private static final int MSG_WAITE_FOR_SHOW_DIALOG = 0x0090;
	
	/**
	 * Milliseconds, as sendEmptyMessageDelayed expects, so the scan times out after ten seconds.
	 */
	private static final int SCAN_DEVICE_TIME_OUT_TIME = 10 * 1000;

}
