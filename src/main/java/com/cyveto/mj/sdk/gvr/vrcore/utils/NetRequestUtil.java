/*
 * Builds each server address by joining the base address with a fixed path and hands it to
 * OkHttpUtil, so every call is asynchronous and answers through its callback. GET calls carry
 * their argument in the query string. The activation calls send form fields in insertion order,
 * which the LinkedHashMap keeps.
 */
package com.cyveto.mj.sdk.gvr.vrcore.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The server calls: glasses list, per-app rule and controller activation, all on one base
 * address (the system property "mj.server.url", else http://127.0.0.1:8730).
 */
public class NetRequestUtil {

    private static final String DEFAULT_BASE_URL = "http://127.0.0.1:8730";

    public static String getBaseUrl() {
        // The property is read on each call, so changing it affects the next request without a
        // restart.
        return System.getProperty("mj.server.url", DEFAULT_BASE_URL);
    }

    public static void getGlassesData(OkHttpUtil.ResultCallback<String> callback) {
        OkHttpUtil.get(getBaseUrl() + "/glasses", callback);
    }

    public static void getAppRule(String packageName, OkHttpUtil.ResultCallback<String> callback) {
        // Encoding keeps a package name with reserved characters as one query value; a null name
        // is sent as an empty package_name.
        OkHttpUtil.get(getBaseUrl() + "/app/rule?package_name=" + encode(packageName), callback);
    }

    public static void handActive(String serialNumber, String activeInfo, OkHttpUtil.ResultCallback<String> callback) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("serial_number", serialNumber);
        params.put("active_info", activeInfo);
        OkHttpUtil.post(getBaseUrl() + "/controller/active", params, callback);
    }

    public static void handActiveReport(String id, String serialNumber, String sessionId, int totalTime, OkHttpUtil.ResultCallback<String> callback) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("id", id);
        params.put("serial_number", serialNumber);
        params.put("session_id", sessionId);
        // The total time is sent as its decimal text, e.g. 125 becomes "125". Null values stay in
        // the map and OkHttpUtil sends them as empty fields.
        params.put("total_use_time", String.valueOf(totalTime));
        OkHttpUtil.post(getBaseUrl() + "/controller/report", params, callback);
    }

    /** URL-encodes a query value; null is sent empty. */
    public static String encode(String value) {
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
