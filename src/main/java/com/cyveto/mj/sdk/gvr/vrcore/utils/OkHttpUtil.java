/*
 * Wraps OkHttp's enqueue so each request runs on OkHttp's own threads and its outcome is posted to
 * the main looper. get and post build the request, enqueue sorts the answer into success or
 * failure, and the two send methods move the result to the main thread. The client and the handler
 * are created lazily under the class lock and then shared by every request, so one OkHttpClient
 * serves all calls.
 */
package com.cyveto.mj.sdk.gvr.vrcore.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Asynchronous GET and form POST on one OkHttpClient. The callbacks run on the main looper; a
 * failed call or an answer outside 2xx goes to onError, any other answer's body to onResponse.
 */
public class OkHttpUtil {

    private static final String TAG = "OkHttpUtil";

    /**
     * Stays null until getClient first runs. It is reached only through that synchronized getter,
     * so two threads cannot create two clients.
     */
    private static OkHttpClient client;
    private static Handler delivery;

    /** The one client of the app's requests. */
    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    private static synchronized Handler getDelivery() {
        if (delivery == null) {
            delivery = new Handler(Looper.getMainLooper());
        }
        return delivery;
    }

    public static void get(String url, ResultCallback<String> callback) {
        Log.i("GvrController", TAG + " get url=" + url);
        Request request = new Request.Builder().url(url).get().build();
        enqueue(request, callback);
    }

    public static void post(String url, Map<String, String> params, ResultCallback<String> callback) {
        Log.i("GvrController", TAG + " post url=" + url);
        FormBody.Builder builder = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // A null value is sent as an empty field, so its key still reaches the server.
                builder.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
        }
        Request request = new Request.Builder().url(url).post(builder.build()).build();
        enqueue(request, callback);
    }

    private static void enqueue(final Request request, final ResultCallback<String> callback) {
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendFailedCallback(request, e, callback);
            }

            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody body = response.body();
                try {
                    // A non-2xx answer, e.g. 404, becomes an IOException "Unexpected code 404" and
                    // goes to onError without its body being read.
                    if (!response.isSuccessful()) {
                        sendFailedCallback(request, new IOException("Unexpected code " + response.code()), callback);
                        return;
                    }
                    // body.string() reads the whole body on this background thread, so the
                    // main-thread callback gets a finished string; a missing body gives "".
                    String result = body != null ? body.string() : "";
                    sendSuccessCallback(result, request.url().toString(), callback);
                } catch (IOException e) {
                    sendFailedCallback(request, e, callback);
                } finally {
                    // Closing in finally releases the response on every path, including the early
                    // return for a failed status and a failed read.
                    response.close();
                }
            }
        });
    }

    private static void sendFailedCallback(final Request request, final Exception e, final ResultCallback<String> callback) {
        Log.i("GvrController", TAG + " request failed url=" + request.url() + ",e=" + e);
        // A null callback still gets the failure logged, but nothing is posted.
        if (callback == null) {
            return;
        }
        getDelivery().post(new Runnable() {
            @Override
            public void run() {
                callback.onError(request, e);
            }
        });
    }

    private static void sendSuccessCallback(final String result, final String url, final ResultCallback<String> callback) {
        if (callback == null) {
            return;
        }
        getDelivery().post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(result, url);
            }
        });
    }

    /**
     * Subclasses receive both methods on the main thread. The url passed to onResponse is the
     * request's address as text.
     */
    public abstract static class ResultCallback<T> {
        public abstract void onError(Request request, Exception e);

        public abstract void onResponse(T response, String url);
    }
}
