/*
 * Static helpers for a Bluetooth controller service. Most methods persist small settings in the
 * private "controller" SharedPreferences file, a few read OTA state through PreferencesUtils, and
 * the keep-bond address is also mirrored to a file on external storage. updateMatrixEventMap and
 * updateMjSdkEvent flatten a ControllerEventPacket into a key/value map or an MjControllerEvent.
 * Both fold button presses into one static keyState bitmask that carries over between packets. The
 * two status converters translate between codes 0 to 3 and the Flags status codes, and checkMd5sum
 * verifies a downloaded file on a worker thread and reports the result through a Handler.
 */
package com.cyveto.mj.sdk.controller.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.cyveto.mj.sdk.controller.ControllerInfo;
import com.cyveto.mj.sdk.controller.ControllerManager;
import com.cyveto.mj.sdk.gvr.vrcore.utils.FileUtil;
import com.cyveto.mojing.input.controller.MjControllerEvent;
import com.google.vr.vrcore.controller.api.ControllerButtonEvent;
import com.google.vr.vrcore.controller.api.ControllerEventPacket;
import com.google.vr.vrcore.controller.api.ControllerOrientationEvent;
import com.google.vr.vrcore.controller.api.ControllerTouchEvent;
import com.mojing.remote.utils.MD5Sum;
import com.mojing.remote.utils.PreferencesUtils;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

public class ControllerUtils {
	private static final String  TAG = "ControllerUtils";
	private static boolean app;
	private static boolean home;
	private static boolean volumeDown;
	private static boolean volumeUp;
	private static boolean click;
	
	/**
	 * True only for an exact, case-sensitive match of both Build.BRAND and Build.MODEL.
	 */
	public static boolean isPicoGoblin() {
		String brand = Build.BRAND;
		String model = Build.MODEL;
		return "Pico".equals(brand) && "Pico Goblin".equals(model);
	}
	
	/**
	 * A null info calls clear(), which empties the whole "controller" preferences file, not just
	 * the controller fields, so matched, auto-bond, keep-bond, OTA and flag keys written by the
	 * other methods here are erased too. commit() writes synchronously on the calling thread.
	 */
	public static void saveControllerInfo(Context context,  ControllerInfo info) {
		SharedPreferences pref = context.getSharedPreferences("controller", Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		if (info == null) {
			editor.clear();
		} else {
			editor.putString("Name", info.getName());
			editor.putString("ShowName", info.getShowName());
			editor.putString("Address", info.getAddress());
			editor.putInt("Type", info.getType());
			editor.putInt("ControllerState", info.getControllerState());
			editor.putInt("ControllerType", info.getControllerType());
			editor.putString("Manufacturer", info.getManufacturer());
			editor.putString("SerialNumber", info.getSerialNumber());
			editor.putString("ModelNumber", info.getModelNumber());
			editor.putString("SoftwareRevision", info.getSoftwareRevision());
		}

		editor.commit();
	}
	
	/**
	 * An empty or missing "Address" means nothing was saved, and null is returned, so callers must
	 * handle null. Only the address, names, type, state and controller type are restored; the
	 * serial number has its own getter below, and ControllerType falls back to
	 * CONTROLLER_TYPE_MOJING_MOTION when absent.
	 */
	public static ControllerInfo getControllerInfo(Context context) {
		SharedPreferences pref = context.getSharedPreferences("controller", Context.MODE_PRIVATE);
		ControllerInfo info = new ControllerInfo();
		String address = pref.getString("Address", "");

		if (null == address || "".equals(address)) {
			return null;
		} else {
			info.setAddress(address);
			info.setName(pref.getString("Name", ""));
			info.setShowName(pref.getString("ShowName", ""));
			info.setType(pref.getInt("Type", 0));
			info.setControllerState(pref.getInt("ControllerState", 0));
			info.setControllerType(pref.getInt("ControllerType", ControllerManager.CONTROLLER_TYPE_MOJING_MOTION));
		}

		return info;
	}
	
	public static void saveMatchedAddress(Context context, String address) {
		SharedPreferences pref = context.getSharedPreferences("controller", Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		// Passing null to putString removes the entry, so getMatchedAddress then returns null.
		editor.putString("MatchedAddress", address);
		boolean result = editor.commit();
        Log.i(Flags.TAG_LIFE_CYCLE, "ControllerUtils saveMatchedAddress address=" + address + ",result=" + result);
	}
	
	/**
	 * Returns null, not an empty string, when no address has been saved.
	 */
	public static String getMatchedAddress(Context context) {
		SharedPreferences pref = context.getSharedPreferences("controller", Context.MODE_PRIVATE);
		String address = pref.getString("MatchedAddress", null);
        Log.i(Flags.TAG_LIFE_CYCLE, "ControllerUtils getMatchedAddress address=" + address);
		return address;
	}
	
	/**
	 * Returns "" when no info was saved or after saveControllerInfo(null) cleared the file.
	 */
	public static String getControllerSerialNumber(Context context) {
		SharedPreferences pref = context.getSharedPreferences("controller", Context.MODE_PRIVATE);
		return pref.getString("SerialNumber", "");
	}
	
	
	/**
	 * Button bitmask kept between calls and shared by updateMatrixEventMap and updateMjSdkEvent:
	 * button code 1 maps to bit 1, 2 to bit 2, 3 to bit 4, 6 to bit 8 and 5 to bit 0x10. A bit
	 * stays set until some packet carries the matching up event.
	 */
	private static int keyState  = 0;
	/**
	 * The map is cleared first, so a null packet or one without an orientation sample leaves it
	 * empty. Only the first sample of each kind is used. Accel and gyro keys are present only when
	 * the packet has those samples, while keyState and the three touch keys are always written.
	 */
	public static void updateMatrixEventMap(HashMap<String, Object> eventMap, ControllerEventPacket event) {
		eventMap.clear();
		if (event == null) {
			return ;
		}
		if (event.getOrientationEventCount() == 0) {
			return ;
		}

		eventMap.put("timestamp", event.getOrientationEvent(0).timestampNanos);
		eventMap.put("orientationX", event.getOrientationEvent(0).qx);
		eventMap.put("orientationY", event.getOrientationEvent(0).qy);
		eventMap.put("orientationZ", event.getOrientationEvent(0).qz);
		eventMap.put("orientationW", event.getOrientationEvent(0).qw);
	
		if (event.getAccelEventCount() > 0) {
			eventMap.put("accelEventX", event.getAccelEvent(0).x);
			eventMap.put("accelEventY", event.getAccelEvent(0).y);
			eventMap.put("accelEventZ", event.getAccelEvent(0).z);
		}
		if (event.getGyroEventCount() > 0) {
			eventMap.put("gyroEventX", event.getGyroEvent(0).x);
			eventMap.put("gyroEventY", event.getGyroEvent(0).y);
			eventMap.put("gyroEventZ", event.getGyroEvent(0).z);
		}
		if (event.getButtonEventCount() > 0) {
			for (int i = 0;  i < event.getButtonEventCount();  i++) {
				ControllerButtonEvent buttonEvent = event.getButtonEvent(i);
				// Each event sets or clears one bit, in packet order. Example: starting from 0,
				// code 1 down then code 3 down gives 1 | 4 = 5, and a later code 1 up gives 5 & ~1
				// = 4.
				if (buttonEvent.button == 3) {
					keyState = buttonEvent.down ? keyState | 4 : keyState & (~4);
				}
				if (buttonEvent.button == 1) {
					keyState = buttonEvent.down ? keyState | 1 : keyState & (~1);
				}
				if (buttonEvent.button == 2) {
					keyState = buttonEvent.down ? keyState | 2 : keyState & (~2);
				}
				if (buttonEvent.button == 6) {
					keyState = buttonEvent.down ? keyState | 8 : keyState & (~8);
				}
				if (buttonEvent.button == 5) {
					keyState = buttonEvent.down ? keyState | 0x10 : keyState & (~0x10);
				}
			}
		}
		eventMap.put("keyState", keyState);
		if (event.getTouchEventCount() > 0) {
			ControllerTouchEvent touchEvent = event.getTouchEvent(0);
			// Touch action 1 or 2 counts as touched; for any other action the coordinates are
			// still reported, but touched is false.
			eventMap.put("touched", (touchEvent.action == 1 || touchEvent.action == 2));
			eventMap.put("touchpadX", touchEvent.x);
			eventMap.put("touchpadY", touchEvent.y);
		} else {
			// With no touch sample the touch state is reset to not touched at 0, 0 instead of
			// keeping earlier values.
			eventMap.put("touched", false);	
			eventMap.put("touchpadX", 0.0f);
			eventMap.put("touchpadY", 0.0f);
		}
	}
	
	/**
	 * A null argument or a packet without orientation returns before recycle(), so mjEvent keeps
	 * whatever it already held. Otherwise the event is recycled and refilled from the first sample
	 * of each kind, using the same keyState bits as updateMatrixEventMap.
	 */
	public static void updateMjSdkEvent(MjControllerEvent mjEvent, ControllerEventPacket event, ControllerOrientationEvent recenteredOrientation) {
		if (event == null  ||  mjEvent == null) {
			return ;
		}
		if (event.getOrientationEventCount() == 0) {
			return ;
		}

		mjEvent.recycle();
		mjEvent.setTimestamp(event.getOrientationEvent(0).timestampNanos);
		mjEvent.setOrientationX(event.getOrientationEvent(0).qx);
		mjEvent.setOrientationY(event.getOrientationEvent(0).qy);
		mjEvent.setOrientationZ(event.getOrientationEvent(0).qz);
		mjEvent.setOrientationW(event.getOrientationEvent(0).qw);
		
		// With no recentered orientation, the identity quaternion (0, 0, 0, 1) is reported,
		// meaning no rotation.
		if (recenteredOrientation != null) {
			mjEvent.setRecenteredOrienX(recenteredOrientation.qx);
			mjEvent.setRecenteredOrienY(recenteredOrientation.qy);
			mjEvent.setRecenteredOrienZ(recenteredOrientation.qz);
			mjEvent.setRecenteredOrienW(recenteredOrientation.qw);
		} else {
			mjEvent.setRecenteredOrienX(0.0f);
			mjEvent.setRecenteredOrienY(0.0f);
			mjEvent.setRecenteredOrienZ(0.0f);
			mjEvent.setRecenteredOrienW(1.0f);
		}
	
		// The accel and gyro setters are called only when samples exist; otherwise they are
		// skipped after recycle().
		if (event.getAccelEventCount() > 0) {
			mjEvent.setAccelX(event.getAccelEvent(0).x);
			mjEvent.setAccelY(event.getAccelEvent(0).y);
			mjEvent.setAccelZ(event.getAccelEvent(0).z);
		}
		if (event.getGyroEventCount() > 0) {
			mjEvent.setGyroX(event.getGyroEvent(0).x);
			mjEvent.setGyroY(event.getGyroEvent(0).y);
			mjEvent.setGyroZ(event.getGyroEvent(0).z);
		}
		if (event.getButtonEventCount() > 0) {
			for (int i = 0;  i < event.getButtonEventCount();  i++) {
				ControllerButtonEvent buttonEvent = event.getButtonEvent(i);
				if (buttonEvent.button == 3) {
					keyState = buttonEvent.down ? keyState | 4 : keyState & (~4);
				}
				if (buttonEvent.button == 1) {
					keyState = buttonEvent.down ? keyState | 1 : keyState & (~1);
				}
				if (buttonEvent.button == 2) {
					keyState = buttonEvent.down ? keyState | 2 : keyState & (~2);
				}
				if (buttonEvent.button == 6) {
					keyState = buttonEvent.down ? keyState | 8 : keyState & (~8);
				}
				if (buttonEvent.button == 5) {
					keyState = buttonEvent.down ? keyState | 0x10 : keyState & (~0x10);
				}
			}
		}
		mjEvent.setKeyState(keyState);
		if (event.getTouchEventCount() > 0) {
			ControllerTouchEvent touchEvent = event.getTouchEvent(0);
			boolean touched = (touchEvent.action == 1 || touchEvent.action == 2);
			// The event stores touch as an int: 1 for action 1 or 2, and 0 otherwise.
			mjEvent.setTouched(touched ? 1 : 0);
			mjEvent.setTouchpadX(touchEvent.x);
			mjEvent.setTouchpadY(touchEvent.y);
		} else {
			mjEvent.setTouched(0);
			mjEvent.setTouchpadX(0f);
			mjEvent.setTouchpadY(0f);
		}	
	}
	
	/**
	 * Unknown codes pass through unchanged. Example: 3 becomes HANDLER_WHAT_BLUETOOTH_CONNECTED
	 * (2001) and 2 becomes 2002, while 7 is returned as 7.
	 */
	public static int gvrControllerStatusToMj(int gvrControllerStatus) {
		int mojingControllerStatus = gvrControllerStatus;
		switch (gvrControllerStatus) {
		case 0:
			mojingControllerStatus = Flags.HANDLER_WHAT_BLUETOOTH_DISCONNECTED;
			break;
		case 1:
			mojingControllerStatus = Flags.HANDLER_WHAT_BLUETOOTH_SCANNING;
			break;
		case 3:
			mojingControllerStatus = Flags.HANDLER_WHAT_BLUETOOTH_CONNECTED;
			break;
		case 2:
			mojingControllerStatus = Flags.HANDLER_WHAT_BLUETOOTH_WAITTING_FOR_CONNECT;
			break;
		default:
			break;
		}
		return mojingControllerStatus;
	}
	
	/**
	 * Inverse of gvrControllerStatusToMj for the four status codes, e.g. 2003 becomes 1. Any other
	 * value, including the other Flags codes, comes back unchanged.
	 */
	public static int mjControllerStatusToGvr(int mojingControllerStatus) {
		int gvrControllerStatus = mojingControllerStatus;
		switch (mojingControllerStatus) {
        case Flags.HANDLER_WHAT_BLUETOOTH_DISCONNECTED:
        	gvrControllerStatus = 0;
            break;
        case Flags.HANDLER_WHAT_BLUETOOTH_CONNECTED:
        	gvrControllerStatus = 3;
            break;
        case Flags.HANDLER_WHAT_BLUETOOTH_WAITTING_FOR_CONNECT:
        	gvrControllerStatus = 2;
            break;
        case Flags.HANDLER_WHAT_BLUETOOTH_SCANNING:
        	gvrControllerStatus = 1;
            break;
		default:
			break;
		}
		return gvrControllerStatus;
	}
	
	private final static String KEY_AUTO_BOND_ADDRESS ="auto_bond_address";
	/**
	 * Written with commit(), so the value is on disk before the method returns.
	 */
	public static void saveAutoBondInfo(Context context, String address) {
        Log.i(Flags.TAG_LIFE_CYCLE, "ControllerUtils saveAutoBondInfo address=" + address);
		SharedPreferences pref = context.getSharedPreferences("controller", Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(KEY_AUTO_BOND_ADDRESS, address).commit();
	}
	
	/**
	 * Returns "" when nothing was saved.
	 */
	public static String getAutoBondInfo(Context context) {
		SharedPreferences pref = context.getSharedPreferences("controller", Context.MODE_PRIVATE);
		String address = pref.getString(KEY_AUTO_BOND_ADDRESS, "");
        Log.i(Flags.TAG_LIFE_CYCLE, "ControllerUtils getAutoBondInfo address=" + address);
		return address;
	}
	
	private final static String KEY_OPEN_CONTROLLER_DATA_LOG ="isOpenControllerDataLog";
	public static void saveOpenControllerDataLog(Context context, boolean isOpen) {
		SharedPreferences pref = context.getSharedPreferences("controller", Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putBoolean(KEY_OPEN_CONTROLLER_DATA_LOG, isOpen).commit();
        Log.i(Flags.TAG_LIFE_CYCLE, "ControllerUtils saveOpenControllerDataLog isOpen=" + isOpen);
	}
	
	/**
	 * Defaults to false until saveOpenControllerDataLog stores a value.
	 */
	public static boolean isOpenControllerDataLog(Context context) {
		SharedPreferences pref = context.getSharedPreferences("controller", Context.MODE_PRIVATE);
		boolean isOpenLog = pref.getBoolean(KEY_OPEN_CONTROLLER_DATA_LOG, false);
        Log.i(Flags.TAG_LIFE_CYCLE, "ControllerUtils isOpenControllerDataLog isOpenLog=" + isOpenLog);
		return isOpenLog;
	}
	
	/**
	 * The keep-bond address is stored both in preferences and in this file at the root of external
	 * storage. getKeepBondAddress can then recover it when the preferences entry is empty, for
	 * example after saveControllerInfo(null) clears the file.
	 */
	private final static String LOCAL_KEEP_BOND_FILE ="/.controller";
	private final static String KEY_KEEP_BOND_ADDRESS = "keep_bond_address";
	public static void saveKeepBondAddress(Context context, String address) {
        Log.i(Flags.TAG_LIFE_CYCLE, "ControllerUtils saveKeepBondDevice address=" + address);
		SharedPreferences pref = context.getSharedPreferences("controller", Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(KEY_KEEP_BOND_ADDRESS, address).commit();
		//Also save in the local file.
		FileUtil.writeFileString(address, new File(Environment.getExternalStorageDirectory().getAbsolutePath() + LOCAL_KEEP_BOND_FILE));
	}
	
	public static String getKeepBondAddress(Context context) {
		SharedPreferences pref = context.getSharedPreferences("controller", Context.MODE_PRIVATE);
		String address = pref.getString(KEY_KEEP_BOND_ADDRESS, "");
		// The file is consulted only when the preference is empty, and its content is returned as
		// FileUtil.readFileString gives it.
		if ("".equals(address)) {
			address = FileUtil.readFileString(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + LOCAL_KEEP_BOND_FILE));
	        Log.i(Flags.TAG_LIFE_CYCLE, "ControllerUtils getKeepBondInfo read from sdcard.");
		}
        Log.i(Flags.TAG_LIFE_CYCLE, "ControllerUtils getKeepBondInfo address=" + address);
		return address;
	}
	
	/**
	 * Reads an application meta-data value from the manifest as a string. Any failure yields "",
	 * as does a missing key. This includes an unknown package and a manifest with no meta-data
	 * block, where info.metaData is null and the lookup throws.
	 */
	public static String getCustomMetaData(Context context, String customKey) {
		String metaData = "";
		/* get meta-data */
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Object o = info.metaData.get(customKey);
			if (o != null) {
				metaData = o.toString();
			}
		} catch (Exception e) {
			metaData = "";
			e.printStackTrace();
		}
		return metaData;
	}
	
	public static String getNotifyType(Context context) {
		// Returns "" when the manifest does not declare this meta-data key.
		String notifyType = getCustomMetaData(context, "com.cyveto.mj.sdk.controller.NotifyType");
        Log.i(Flags.TAG_LIFE_CYCLE, "ControllerUtils getNotifyType notifyType=" + notifyType);
		return notifyType;
	}
	
	/**
	 * Compares the MD5 of the file at filePath with the expected value saved under "ota_md5" in
	 * PreferencesUtils. With no expected value it sends 89 at once on the calling thread.
	 * Otherwise the work runs on a new thread, which sends 84 on a case-insensitive match and 89
	 * when the file is missing, the sums differ or anything throws. The log after start() may
	 * appear before the result.
	 */
	public static void checkMd5sum(final String filePath, Context mContext, final Handler mHandler) {
		String strMd5 = PreferencesUtils.getString(mContext, "ota_md5");
    if(strMd5 != null){
        final String md5 = strMd5;
        new Thread(){
                                       
            public void run(){
                try{
                    File flocalUp = new File(filePath);
                    if (!flocalUp.exists()) {
                        Log.i(Flags.TAG_LIFE_CYCLE, TAG + " file not exists");
                        mHandler.sendEmptyMessage(89);
                        return;
                    }
                    MD5Sum md5Sum = new MD5Sum();
                    String strMd5Up = md5Sum.getFileMD5Sum(flocalUp);
                    
                    if(md5.equalsIgnoreCase(strMd5Up)){
                        mHandler.obtainMessage(84).sendToTarget();;
                        Log.i(Flags.TAG_LIFE_CYCLE, TAG + " MD5 checking is ok, send MSG_COMPARE_MD5_OK");
                    }else{
                        mHandler.sendEmptyMessage(89);
                        Log.i(Flags.TAG_LIFE_CYCLE, TAG + " MD5 checking failed, not equal to the original md5 value. ");
                    }
                }catch(Exception e){
                	Log.i(Flags.TAG_LIFE_CYCLE, TAG + " Md5: " + e.getMessage());
                    mHandler.sendEmptyMessage(89);
                    }
				}
			}.start();

			Log.i(Flags.TAG_LIFE_CYCLE, TAG + " the md5 is not null: " + strMd5);
		} else {
			Log.i(Flags.TAG_LIFE_CYCLE, TAG + " the md5 is  null");
			mHandler.sendEmptyMessage(89);
		}
	}
	
	
	/**
	 * Days are compared as yyyyMMdd strings, which sort in calendar order for four-digit years.
	 * The stored default "0" sorts below any such string, so updates are allowed until a cancel is
	 * saved. After savaOtaCancelTimestamp they are refused for the rest of that day, because today
	 * is then not strictly greater.
	 */
	public static boolean ifOtaUpdate(Context context) {
		SharedPreferences pref = context.getSharedPreferences("controller", Context.MODE_PRIVATE);
		String currentTimeOfDay = getCurrentTimeOfDay();
		String otaCancelTimestamp = pref.getString("OtaCancelTimestamp", "0");
        Log.i(Flags.TAG_LIFE_CYCLE, "ControllerUtils ifOtaUpdate currentTimeOfDay=" + currentTimeOfDay + ",otaCancelTimestamp=" + otaCancelTimestamp);
		return (currentTimeOfDay.compareTo(otaCancelTimestamp) > 0);
	}
	
	public static void savaOtaCancelTimestamp(Context context) {
		SharedPreferences pref = context.getSharedPreferences("controller", Context.MODE_PRIVATE);
		String currentTimeOfDay = getCurrentTimeOfDay();
		pref.edit().putString("OtaCancelTimestamp", currentTimeOfDay).commit();
        Log.i(Flags.TAG_LIFE_CYCLE, "ControllerUtils savaOtaCancelTimestamp currentTimeOfDay=" + currentTimeOfDay);
	}
	
	/**
	 * Removing the key restores the "0" default, so ifOtaUpdate returns true again on the same
	 * day.
	 */
	public static void removeOtaCancelTimestamp(Context context) {
		SharedPreferences pref = context.getSharedPreferences("controller", Context.MODE_PRIVATE);
		boolean result = pref.edit().remove("OtaCancelTimestamp").commit();
        Log.i(Flags.TAG_LIFE_CYCLE, "ControllerUtils removeOtaCancelTimestamp result=" + result);
	}
	
	/**
	 * Calendar.MONTH is zero-based, hence the +1. Month and day are zero-padded to two digits so
	 * that, for four-digit years, every result has the same width and the string comparison in
	 * ifOtaUpdate stays chronological.
	 */
	private static String getCurrentTimeOfDay() {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		String monthStr = "";
		month = month + 1;
		if (month < 10) {
			monthStr = "0" + month;
		} else {
			monthStr = "" + month;
		}
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		String dayStr = "";
		if (day < 10) {
			dayStr = "0" + day;
		} else {
			dayStr = "" + day;
		}
		return year + "" + monthStr + "" + dayStr;
	}
	
	public static void saveLastCallingPackageName(Context context, String packageName) {
		SharedPreferences pref = context.getSharedPreferences("controller", Context.MODE_PRIVATE);
		pref.edit().putString("CallingPackageName", packageName).commit();
        Log.i(Flags.TAG_LIFE_CYCLE, "ControllerUtils saveLastCallingPackageName packageName=" + packageName);
	}
	
	public static String getLastCallingPackageName(Context context) {
		SharedPreferences pref = context.getSharedPreferences("controller", Context.MODE_PRIVATE);
		// Returns null when no package name was saved.
		String packageName = pref.getString("CallingPackageName", null);
        Log.i(Flags.TAG_LIFE_CYCLE, "ControllerUtils getLastCallingPackageName packageName=" + packageName);
		return packageName;
	}
	
	public static void setFisrtStartFlag(Context context, boolean fisrtStartFlag) {
		SharedPreferences pref = context.getSharedPreferences("controller", Context.MODE_PRIVATE);
		pref.edit().putBoolean("FisrtStartFlag", fisrtStartFlag).commit();
        Log.i(Flags.TAG_LIFE_CYCLE, "ControllerUtils setFisrtStartFlag fisrtStartFlag=" + fisrtStartFlag);
	}
	
	public static boolean getFisrtStartFlag(Context context) {
		SharedPreferences pref = context.getSharedPreferences("controller", Context.MODE_PRIVATE);
		// Defaults to false until setFisrtStartFlag stores a value.
		boolean fisrtStartFlag = pref.getBoolean("FisrtStartFlag", false);
        Log.i(Flags.TAG_LIFE_CYCLE, "ControllerUtils getFisrtStartFlag fisrtStartFlag=" + fisrtStartFlag);
		return fisrtStartFlag;
	}
	
	public static void setNotifyInMjApp(Context context, boolean hasNotifyInMjApp) {
		SharedPreferences pref = context.getSharedPreferences("controller", Context.MODE_PRIVATE);
		boolean result = pref.edit().putBoolean("HasNotifyInMjApp", hasNotifyInMjApp).commit();
        Log.i(Flags.TAG_LIFE_CYCLE, "ControllerUtils setNotifyInMjApp hasNotifyInMjApp=" + hasNotifyInMjApp + ", save result=" + result);
	}
	
	public static boolean hasNotifyInMjApp(Context context) {
		SharedPreferences pref = context.getSharedPreferences("controller", Context.MODE_PRIVATE);
		boolean hasNotifyInMjApp = pref.getBoolean("HasNotifyInMjApp", false);
        Log.i(Flags.TAG_LIFE_CYCLE, "ControllerUtils hasNotifyInMjApp hasNotifyInMjApp=" + hasNotifyInMjApp);
		return hasNotifyInMjApp;
	}
	
	/**
	 * True only while upgrade_state is 1 and the non-empty stored "deviceMac" equals address
	 * exactly, case included. An empty or null address gives false.
	 */
	public static boolean isOTAUpgrading(Context context, String address) {

        int state = PreferencesUtils.getInt(context, "upgrade_state", 0);

        if (state != 1)
            return false;

        String mAddress = PreferencesUtils.getString(context, "deviceMac");
        if (TextUtils.isEmpty(mAddress) || TextUtils.isEmpty(address)) {
            return false;
        }

        if (address.equals(mAddress)) {
            return true;
        }
        return false;
	}
	
	/**
	 * Checks only the upgrade state, without matching a device address as isOTAUpgrading does.
	 */
	public static boolean isOtaStateUpgrading(Context context) {

        int state = PreferencesUtils.getInt(context, "upgrade_state", 0);

        if (state == 1)
            return true;
        return false;
	}
	
	
	public static boolean hasDoubleNotify(Context context) {
		SharedPreferences pref = context.getSharedPreferences("controller", Context.MODE_PRIVATE);
		boolean doubleNotifyFlag = pref.getBoolean("DoubleNotifyFlag", false);
		Log.i(Flags.TAG_LIFE_CYCLE, "ControllerUtils hasDoubleNotify doubleNotifyFlag=" + doubleNotifyFlag);
		return doubleNotifyFlag;
	}
	
	/**
	 * Only ever stores true. Within these helpers the flag goes back to false only when
	 * saveControllerInfo(null) clears the whole file.
	 */
	public static void saveDoubleNotifyFlag(Context context) {
		SharedPreferences pref = context.getSharedPreferences("controller", Context.MODE_PRIVATE);
		boolean result = pref.edit().putBoolean("DoubleNotifyFlag", true).commit();
        Log.i(Flags.TAG_LIFE_CYCLE, "ControllerUtils saveDoubleNotifyFlag doubleNotifyFlag=true, result=" + result);
	}
}
