package com.mojing.remote.utils;

import com.cyveto.mj.sdk.gvr.vrcore.utils.NetRequestUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Utils {

    /**
     * The firmware update query: {base}/ota/check?hardware=H&model=M&firmware=F&serial=S&debug=D,
     * each value URL-encoded (a null value is sent empty).
     */
    public static String getDownloadUrl(String hardware, String model, String firmware, String serial, int debugFlag) {
        return NetRequestUtil.getBaseUrl() + "/ota/check"
                + "?hardware=" + encode(hardware)
                + "&model=" + encode(model)
                + "&firmware=" + encode(firmware)
                + "&serial=" + encode(serial)
                + "&debug=" + debugFlag;
    }

    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
