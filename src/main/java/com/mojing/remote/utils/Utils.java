package com.mojing.remote.utils;

import com.cyveto.mj.sdk.gvr.vrcore.utils.NetRequestUtil;

public class Utils {

    /**
     * The firmware update query: {base}/ota/check?hardware=H&model=M&firmware=F&serial=S&debug=D,
     * each value URL-encoded (a null value is sent empty).
     */
    public static String getDownloadUrl(String hardware, String model, String firmware, String serial, int debugFlag) {
        // Only the four string values go through encode. The base URL and debugFlag are added as
        // they are, for example debugFlag 1 gives "&debug=1".
        return NetRequestUtil.getBaseUrl() + "/ota/check"
                + "?hardware=" + NetRequestUtil.encode(hardware)
                + "&model=" + NetRequestUtil.encode(model)
                + "&firmware=" + NetRequestUtil.encode(firmware)
                + "&serial=" + NetRequestUtil.encode(serial)
                + "&debug=" + debugFlag;
    }
}
