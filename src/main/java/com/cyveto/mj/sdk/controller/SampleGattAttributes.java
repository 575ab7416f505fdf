/*
 * Holds UUID strings for the Bluetooth GATT services, characteristics and descriptor used by the
 * controller code, grouped by device family. Cobra02Controller compares a characteristic's
 * UUID.toString() directly against these strings. UUID.toString() produces lowercase hex, so any
 * constant compared that way must be written in lowercase to match.
 */
package com.cyveto.mj.sdk.controller;

public class SampleGattAttributes {
    public static final String DATA_UPDATE_SERVICE_UUID_DD = "0000fe55-0000-1000-8000-00805f9b34fb";
    public static final String DATA_UPDATE_CHARACTERISTIC_UUID_DD = "00000001-1000-1000-8000-00805f9b34fb";

    public static final String DATA_UPDATE_SERVICE_UUID_PICO = "0000ffe0-0000-1000-8000-00805f9b34fb";
	public static final String DATA_UPDATE_CHARACTERISTIC_UUID_PICO = "0000fff1-0000-1000-8000-00805f9b34fb";

    /**
     * The XM service and data characteristic strings are identical to the COBRA02 ones below, so a
     * device exposing that service matches both families.
     */
    public static final String DATA_UPDATE_SERVICE_UUID_XM = "0000f000-0000-1000-8000-00805f9b34fb";
    public static final String DATA_UPDATE_CHARACTERISTIC_UUID_XM = "0000f001-0000-1000-8000-00805f9b34fb";
    
    public static final String DATA_UPDATE_SERVICE_UUID_MJ = "622f5b2a-60da-4484-929a-69e3a9140258";
    public static final String DATA_UPDATE_CHARACTERISTIC_UUID_MJ = 	"ffb4a651-c224-420b-a134-13d3aba313fb";    

	/**
	 * The MJ command and firmware channels each pair a write characteristic with a notify
	 * characteristic whose first field differs by one.
	 */
	public static final String DATA_WRITE_CMD_CHARACTERISTIC_UUID_MJ = "efe23fde-a013-4409-961e-2d9bb9148c7d";
	public static final String DATA_NOTIFY_CMD_CHARACTERISTIC_UUID_MJ = "efe23fdf-a013-4409-961e-2d9bb9148c7d";

	public static final String FIRMWARE_WRITE_CMD_CHARACTERISTIC_UUID_MJ = "031827e4-09cc-45a4-a59b-4d024138cbbe";
	public static final String FIRMWARE_NOTIFY_CMD_CHARACTERISTIC_UUID_MJ = "031827e5-09cc-45a4-a59b-4d024138cbbe";

	public static final String WRITE_SERIALNUMBER_LONG_CHARACTERISTIC_UUID_MJ = "efe23fc2-a013-4409-961e-2d9bb9148c7d";
    
    /**
     * COBRA02 adds a third characteristic in the same service, and BluetoothGattCobra02 writes its
     * rate-setting command to it.
     */
    public static final String DATA_UPDATE_SERVICE_UUID_COBRA02 = "0000f000-0000-1000-8000-00805f9b34fb";
    public static final String DATA_UPDATE_CHARACTERISTIC_UUID_COBRA02 = "0000f001-0000-1000-8000-00805f9b34fb";
    public static final String DATA_UPDATE_COMMAND_CHARACTERISTIC_UUID_COBRA02 = "0000f002-0000-1000-8000-00805f9b34fb";

    public static final String CONTROLLER_CLOSE_CHARACTERISTIC_UUID = "00000002-1000-1000-8000-00805f9b34fb";

  /**
   * These are the standard Bluetooth SIG Battery Service and Battery Level characteristic (0x180F
   * and 0x2A19).
   */
  public static final String BATTERY_SERVICE_UUID = "0000180F-0000-1000-8000-00805f9b34fb";
  public static final String BATTERY_LEVEL_MANUFACTURER_UUID = "00002a19-0000-1000-8000-00805f9b34fb";


	/**
	 * Standard Device Information service (0x180A). The constants after it are its standard
	 * characteristics, plus the generic Device Name characteristic (0x2A00).
	 */
	public final static String MJMT_DEVICEINOF_S_UUID = "0000180a-0000-1000-8000-00805f9b34fb";
	public final static String MJMT_DEVICE_NAME = "00002a00-0000-1000-8000-00805f9b34fb";
	public final static String MJMT_DDEVCEINFO_C_MANUFACTURER_UUID = "00002a29-0000-1000-8000-00805f9b34fb";//制造商
	public final static String MJMT_DDEVCEINFO_C_FIRMWARE_REVISION_UUID = "00002a26-0000-1000-8000-00805f9b34fb";//固件号
	public final static String MJMT_DDEVCEINFO_C_PNP_ID_UUID = "00002a50-0000-1000-8000-00805f9b34fb";//产品号型号
	public final static String MJMT_DDEVCEINFO_C_HARDWARE_REVISION_UUID = "00002a27-0000-1000-8000-00805f9b34fb";//硬件版本号
	public final static String MJMT_DDEVCEINFO_C_SERIAL_NUMBER_UUID = "00002a25-0000-1000-8000-00805f9b34fb";//序列号
	public final static String MJMT_DDEVCEINFO_C_SOFTWARE_REVISION_UUID = "00002a28-0000-1000-8000-00805f9b34fb";//软件版本号
	public final static String MJMT_DDEVCEINFO_C_MODEL_NUMBER_UUID = "00002a24-0000-1000-8000-00805f9b34fb";//模型号


	/**
	 * Client Characteristic Configuration descriptor (0x2902), the standard descriptor written to
	 * turn on notifications or indications for a characteristic.
	 */
	public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
