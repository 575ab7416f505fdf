/*
 * Measures how often controller events arrive and how much the gap between wall-clock arrival time
 * and the orientation event timestamp varies, then logs a summary every 10 seconds. Callers feed
 * it through either receiveEvent overload. start() begins a handler thread whose message computes
 * the average, logs, clears every counter and reschedules itself; stop() ends that loop. The
 * counters are written by the callers' thread and read and cleared by the handler thread.
 */
package com.cyveto.mj.sdk.controller.mojing2;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.vr.vrcore.controller.api.ControllerEventPacket;

/**
 * 调试手柄的帧率 时间差异
 */
public class DebugController {
    private static final String TAG = "DebugController";

    private int count;
    private long count02;
    private long minDTime;
    private long maxDTime;
    private double avDTime;

    private long timestamp;
    private long timesum;

    private long differenceTime;
    private long ddTime;
    private long lastDifferenceTime;

    private HandlerThread handlerThread;
    private Handler handler;


    public void receiveEvent(ControllerEventPacket mEventPacket) {

        // Gap between now and the first orientation event's timestamp, converted from nanoseconds
        // to milliseconds; ddTime is how much that gap changed since the previous packet, e.g.
        // gaps of 5 then 8 ms give 3.
        differenceTime = System.currentTimeMillis() - mEventPacket.getOrientationEvent(0).timestampNanos / 1000000;
        ddTime = differenceTime - lastDifferenceTime;

        // A zero baseline, as after clear(), means there is no previous gap, so this packet only
        // seeds it and is not counted.
        if (lastDifferenceTime == 0) {
            lastDifferenceTime = differenceTime;
            return;
        }

        lastDifferenceTime = differenceTime;

        // The first counted sample sets both extremes, so min is not stuck at the cleared value of
        // zero.
        if (count02 == 0) {
            maxDTime = ddTime;
            minDTime = ddTime;
        }

        if (ddTime >= maxDTime) {
            maxDTime = ddTime;
        }
        if (ddTime <= minDTime) {
            minDTime = ddTime;
        }

        timesum += ddTime;

        count02++;
    }

    public void receiveEvent() {
        count++;
    }

    private class DebugHandler extends Handler {
        public DebugHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            // Skips the average when no samples arrived, avoiding division by zero; count/10 below
            // is integer division over the 10-second window, so 95 events log FPS=9.
            if (count02!=0)
                avDTime=timesum/(double) count02;

            Log.i("GvrController", TAG+" FPS=" + count/10 + ",minDTime=" + minDTime + ",maxDTime=" + maxDTime
                    + ",avDTime=" + avDTime);

            clear();

            Handler debugHandler = handler;
            if (debugHandler!=null) {
                debugHandler.sendEmptyMessageDelayed(0, 10000);
            }

        }
    }

    public void start() {
        clear();

        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        handler = new DebugHandler(handlerThread.getLooper());
        // Zero delay makes the first report fire at once; each report then schedules the next one
        // 10 s later.
        handler.sendEmptyMessageDelayed(0, 0);
    }

    private void clear() {
        timestamp = 0;
        count = 0;
        count02 = 0;
        minDTime = 0;
        maxDTime = 0;
        avDTime = 0;
        timesum = 0;
        lastDifferenceTime = 0;
    }

    public void stop() {

        if (handler != null) {
            handler.removeMessages(0);
        }

        handler = null;
        clear();
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }

    }

}
