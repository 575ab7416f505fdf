/*
 * Constants shared by the controller code: the log tag, Handler message codes, connection status
 * codes, a battery broadcast action, a recenter interval and app rule strings.
 */
package com.cyveto.mj.sdk.controller.utils;

public class Flags {
	public static final String TAG_LIFE_CYCLE = "GvrController";
	public static final boolean OPEN_OTA = true;
	
	public final static int HANDLER_WHAT_SEND_MESSAGE = 1000;
	public final static int HANDLER_WHAT_SEND_DEVICE_INFO_MESSAGE = 1002;
	public final static int HANDLER_WHAT_DO_DISCONNECT = 1001;
	public final static int HANDLER_WHAT_DO_CONNECT = 1011;
	
	public final static int HANDLER_WHAT_BLUETOOTH_CONNECTED_TIMEOUT = -1;
	/**
	 * Codes 2000 to 2003 are the four values that ControllerUtils maps to and from status codes 0
	 * to 3; the other codes here pass through those converters unchanged.
	 */
	public final static int HANDLER_WHAT_BLUETOOTH_DISCONNECTED = 2000;
	public final static int HANDLER_WHAT_BLUETOOTH_CONNECTED = 2001;
	public final static int HANDLER_WHAT_BLUETOOTH_WAITTING_FOR_CONNECT = 2002;
	public final static int HANDLER_WHAT_BLUETOOTH_SCANNING = 2003;
	public final static int HANDLER_WHAT_BLUETOOTH_NOT_SUPPORTED = 2004;
	public final static int HANDLER_WHAT_BATTERY_LEVEL_CHANGED = 2005;
	
	public final static String ACTION_CONTROLLER_BATTERY_LEVEL_CHANGED = "com.cyveto.mj.action.CONTROLLER_BATTERY_LEVEL_CHANGED";
	
	public final static long RECENTERED_TIME = 800;

	public static String APP_RULE_ENABLE = "Enable";
	public static String APP_RULE_DISABLE = "Disable";
	public static String APP_RULE_UNDEFINED = "Undefined";
}
