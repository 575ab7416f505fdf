/*
 * Runs the firmware update exchange in three independent steps, each finishing asynchronously on
 * an HTTP callback thread. checkServerUpdate parses the server's answer and, for a newer version,
 * writes the download details to PreferencesUtils. downloadFile later reads the stored filePath
 * back, so it depends on a successful check having run first. Each outcome reaches the caller only
 * as an empty message code on the current handler, so the data itself travels through the
 * preferences. sendReport posts the stored target_version and deviceId and only logs the answer.
 */
package com.mojing.remote.download;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.cyveto.mj.sdk.gvr.vrcore.utils.NetRequestUtil;
import com.cyveto.mj.sdk.gvr.vrcore.utils.OkHttpUtil;
import com.mojing.remote.utils.PreferencesUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Talks to the firmware update server: asks for a newer version, downloads the firmware file
 * and reports a finished download. Results go to the handler given to getInstance with
 * OTAManager's message codes.
 */
public class OTADownloadUtils {

    private static final String TAG = "OTADownloadUtils";

    public static final int REPORT_TYPE_DOWNLOAD = 1;

    private static final int MSG_NETWORK_ERROR = 0x0043;
    private static final int MSG_UPDATE_VERSION_READY = 0x0050;
    private static final int MSG_DOWNLOAD_COMPLETED = 0x0053;
    private static final int MSG_NO_VERSIONT_UPDATE = 0x0057;
    private static final int MSG_CHECK_VERSION_ERROR = 0x0058;

    /**
     * One shared instance per process, created by whichever getInstance overload runs first and
     * never cleared by this class.
     */
    private static OTADownloadUtils instance;

    private final Context mContext;
    private Handler mHandler;

    private OTADownloadUtils(Context context) {
        // Keeping the application context lets the singleton outlive any activity that created it;
        // the given context is used only when getApplicationContext returns null.
        Context appContext = context.getApplicationContext();
        mContext = appContext != null ? appContext : context;
    }

    /**
     * The handler given here replaces the one held before.
     */
    public static synchronized OTADownloadUtils getInstance(Context context, Handler handler) {
        if (instance == null) {
            instance = new OTADownloadUtils(context);
        }
        instance.mHandler = handler;
        return instance;
    }

    /**
     * Unlike the other overload, this leaves the current handler as it is, so messages keep going
     * to whatever handler was set last, or nowhere if none was.
     */
    public static synchronized OTADownloadUtils getInstance(Context context) {
        if (instance == null) {
            instance = new OTADownloadUtils(context);
        }
        return instance;
    }

    private void sendMessage(int what) {
        // Read once into a local so a handler swapped by getInstance on another thread cannot
        // change between the null check and the send; with no handler the result is dropped
        // silently.
        Handler handler = mHandler;
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }

    /**
     * Asks the update server. A newer version stores ota_download_url, ota_md5, fileName,
     * filePath (in the external cache dir) and target_version, then posts 0x50; no "version"
     * posts 0x57; any other answer 0x58; a failed request 0x43.
     */
    public void checkServerUpdate(String url) {
        Log.i("GvrController", TAG + " checkServerUpdate url=" + url);
        OkHttpUtil.get(url, new OkHttpUtil.ResultCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                Log.i("GvrController", TAG + " checkServerUpdate network error: " + e.getMessage());
                sendMessage(MSG_NETWORK_ERROR);
            }

            @Override
            public void onResponse(String body, String url) {
                Log.i("GvrController", TAG + " checkServerUpdate answer=" + body);
                // The answer is parsed and stored on the callback thread before the code is
                // posted, so a handler that reads the preferences on 0x50 sees the new values.
                sendMessage(handleCheckAnswer(body));
            }
        });
    }

    private int handleCheckAnswer(String body) {
        try {
            JSONObject json = new JSONObject(body);
            // A missing code defaults to -1 and so counts as an error, like any nonzero code.
            if (json.optInt("code", -1) != 0) {
                return MSG_CHECK_VERSION_ERROR;
            }
            String version = json.optString("version", null);
            if (TextUtils.isEmpty(version)) {
                return MSG_NO_VERSIONT_UPDATE;
            }
            String fileName = json.optString("file_name", null);
            String md5 = json.optString("md5", null);
            String downloadUrl = json.optString("url", null);
            // All three fields are checked before anything is written, so an incomplete answer
            // leaves the values from an earlier check untouched: code 0, version "2", file_name
            // "fw.bin" but no md5 returns 0x58 with no preference changed.
            if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(md5) || TextUtils.isEmpty(downloadUrl)) {
                return MSG_CHECK_VERSION_ERROR;
            }
            // The download target is the server's file name inside the app's external cache
            // directory.
            File filePath = new File(mContext.getExternalCacheDir(), fileName);
            PreferencesUtils.putString(mContext, "ota_download_url", downloadUrl);
            PreferencesUtils.putString(mContext, "ota_md5", md5);
            PreferencesUtils.putString(mContext, "fileName", fileName);
            PreferencesUtils.putString(mContext, "filePath", filePath.getAbsolutePath());
            PreferencesUtils.putString(mContext, "target_version", version);
            return MSG_UPDATE_VERSION_READY;
        } catch (JSONException e) {
            Log.i("GvrController", TAG + " checkServerUpdate bad answer: " + e.getMessage());
            return MSG_CHECK_VERSION_ERROR;
        }
    }

    /**
     * Writes the file at url to the stored filePath and posts 0x53, or 0x43 on any failure.
     */
    public void downloadFile(String url) {
        Log.i("GvrController", TAG + " downloadFile url=" + url);
        // The target path comes from the last successful checkServerUpdate, not from the url
        // argument.
        final String filePath = PreferencesUtils.getString(mContext, "filePath");
        // These early failures post 0x43 synchronously on the caller's thread, whereas every later
        // outcome is posted from OkHttp's callback thread.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(filePath)) {
            Log.i("GvrController", TAG + " downloadFile url or filePath is empty.");
            sendMessage(MSG_NETWORK_ERROR);
            return;
        }
        Request request;
        try {
            // OkHttp's builder throws IllegalArgumentException for a URL it cannot parse, such as
            // one without an http or https scheme; that is mapped to the same network error code.
            request = new Request.Builder().url(url).get().build();
        } catch (IllegalArgumentException e) {
            Log.i("GvrController", TAG + " downloadFile bad url: " + e.getMessage());
            sendMessage(MSG_NETWORK_ERROR);
            return;
        }
        OkHttpUtil.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("GvrController", TAG + " downloadFile network error: " + e.getMessage());
                sendMessage(MSG_NETWORK_ERROR);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    ResponseBody body = response.body();
                    // A non-2xx status such as 404 is treated like a lost connection rather than
                    // being written to the file.
                    if (!response.isSuccessful() || body == null) {
                        Log.i("GvrController", TAG + " downloadFile failed, code=" + response.code());
                        sendMessage(MSG_NETWORK_ERROR);
                        return;
                    }
                    File file = new File(filePath);
                    File parent = file.getParentFile();
                    // Creates the cache directory on first use; if it still cannot be created,
                    // FileOutputStream below throws an IOException, which becomes 0x43.
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    InputStream in = body.byteStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        // Copies in 8 KB chunks so the firmware file is never held in memory
                        // whole; the inner finally closes the file even when a read fails midway.
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    } finally {
                        out.close();
                    }
                    Log.i("GvrController", TAG + " downloadFile completed, " + file.length() + " bytes to " + filePath);
                    sendMessage(MSG_DOWNLOAD_COMPLETED);
                } catch (IOException e) {
                    Log.i("GvrController", TAG + " downloadFile write error: " + e.getMessage());
                    sendMessage(MSG_NETWORK_ERROR);
                } finally {
                    // Closing the response releases the body stream and its connection on every
                    // path, including the early return for a failed status.
                    response.close();
                }
            }
        });
    }

    /**
     * Tells the update server about the firmware (target_version) of the controller (deviceId).
     * Only logged, nothing is posted to the handler.
     */
    public void sendReport(int type) {
        // Either value is null when its key has never been stored.
        String version = PreferencesUtils.getString(mContext, "target_version");
        String serial = PreferencesUtils.getString(mContext, "deviceId");
        Log.i("GvrController", TAG + " sendReport type=" + type + ", version=" + version + ", serial=" + serial);
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("type", String.valueOf(type));
        params.put("version", version);
        params.put("serial", serial);
        OkHttpUtil.post(NetRequestUtil.getBaseUrl() + "/ota/report", params, new OkHttpUtil.ResultCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                Log.i("GvrController", TAG + " sendReport failed: " + e.getMessage());
            }

            @Override
            public void onResponse(String response, String url) {
                Log.i("GvrController", TAG + " sendReport answer=" + response);
            }
        });
    }
}
