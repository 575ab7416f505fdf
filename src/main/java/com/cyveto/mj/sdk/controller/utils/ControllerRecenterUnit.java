/*
 * Follows a controller's orientation packet by packet and resets its heading after a long press of
 * the home button. Each packet's first orientation event is copied into newOrientation and its
 * first button event is checked. Once button 2 is held past Flags.RECENTERED_TIME, the class
 * either posts a handler message or calls recentered, which builds a y-axis correction from the
 * last pose. With isNewRecenter set, each packet's first orientation is then overwritten with that
 * correction times the raw pose, and recentered reports to the stored listener.
 */
package com.cyveto.mj.sdk.controller.utils;

import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.cyveto.mj.sdk.controller.ControllerManager;
import com.cyveto.mj.sdk.gvr.vrcore.utils.MatrixOneUtils;
import com.google.vr.sdk.controller.Orientation;
import com.google.vr.vrcore.controller.api.ControllerButtonEvent;
import com.google.vr.vrcore.controller.api.ControllerEventPacket;
import com.google.vr.vrcore.controller.api.ControllerOrientationEvent;
import com.google.vr.vrcore.controller.api.IControllerListener;

public class ControllerRecenterUnit {
    private String TAG = "ControllerRecenterUnit";
    private boolean isHomeDown;
    /**
     * Milliseconds of a home press still waiting to trigger; 0 means none is pending.
     */
    private long    homeButtonDownTimestamp;
    private boolean isNewRecenter;
    private boolean enableSF;
    private boolean enableMjSdk;

    private Handler                  handler;
    private IControllerListener      gvrListener;
    private Orientation      controllerPoseInSensorSpace;
    private Orientation      startFromSensorTransformation;
    private ControllerOrientationEvent recenteredOrientation;
    /**
     * Reused copy of the latest raw orientation. It stays null until a packet with an orientation
     * event arrives.
     */
    private ControllerOrientationEvent newOrientation;
    /**
     * Working quaternion holding the corrected pose of the last packet, which is also what the
     * listener receives on recenter.
     */
    private float             x;
    private float             y;
    private float             z;
    private float             w;

    /**
     * isNewRecenter is fixed here and picks the path recenter takes. If handler is null, long
     * presses on a CONTROLLER_TYPE_MOJING_MOTION controller are only logged.
     */
    public ControllerRecenterUnit(boolean isNewRecenter, Handler handler) {
        controllerPoseInSensorSpace = new Orientation();
        startFromSensorTransformation = new Orientation();
        this.isNewRecenter = isNewRecenter;
        this.handler = handler;
    }

    /**
     * Without isNewRecenter the packet is only read; with it, its first orientation event is
     * overwritten.
     */
    public void recenter(ControllerEventPacket controllerEventPacket, IControllerListener controllerListener) throws RemoteException{
        if (isNewRecenter){
            recenteredOrientation(controllerEventPacket, controllerListener);
        }else {
            mjOperation(controllerEventPacket);
            checkRecenter(controllerEventPacket);
        }
    }


    /**
     * 开启新的原点矫正时，用原点矫正后的结果值替换事件包中的姿态
     */
    private void recenteredOrientation(ControllerEventPacket controllerEventPacket, IControllerListener controllerListener) throws RemoteException{
        this.gvrListener = controllerListener;
        // A packet with no orientation event returns here, so its button events are not checked on
        // this path. The listener is still stored first.
        if (controllerEventPacket == null || controllerEventPacket.getOrientationEventCount() < 1)  return;

        //调用mj中原点矫正操作
        mjOperation(controllerEventPacket);

        // If this packet triggers recentered, the new correction already applies to this packet's
        // own pose below, though it was computed from the previous packet's pose.
        checkRecenter(controllerEventPacket);

        //以下将原点矫正的结果应用到事件包
        setOrientationInSensorSpace(controllerEventPacket.getOrientationEvent(0).qx,
                controllerEventPacket.getOrientationEvent(0).qy,
                controllerEventPacket.getOrientationEvent(0).qz,
                controllerEventPacket.getOrientationEvent(0).qw);
        // The packet is changed in place, so the caller's packet now carries the corrected pose.
        controllerEventPacket.getOrientationEvent(0).qx = x;
        controllerEventPacket.getOrientationEvent(0).qy = y;
        controllerEventPacket.getOrientationEvent(0).qz = z;
        controllerEventPacket.getOrientationEvent(0).qw = w;
    }



    private void mjOperation(ControllerEventPacket controllerEventPacket){
        if (controllerEventPacket == null || controllerEventPacket.getOrientationEventCount() < 1) return;

        if (newOrientation == null)newOrientation = new ControllerOrientationEvent();
        newOrientation.timestampNanos = controllerEventPacket.getOrientationEvent(0).timestampNanos;

        newOrientation.qx = controllerEventPacket.getOrientationEvent(0).qx;
        newOrientation.qy = controllerEventPacket.getOrientationEvent(0).qy;
        newOrientation.qz = controllerEventPacket.getOrientationEvent(0).qz;
        newOrientation.qw = controllerEventPacket.getOrientationEvent(0).qw;
    }

    private void checkRecenter(ControllerEventPacket controllerEventPacket){
        // Only the first button event counts. A press of button 2 starts the timer, and any other
        // first event, including its release, clears it, so letting go early cancels.
        if (controllerEventPacket.getButtonEventCount() > 0){
            ControllerButtonEvent home = controllerEventPacket.getButtonEvent(0);
            isHomeDown = home.button == 2 && home.down;
            if(isHomeDown) {
                homeButtonDownTimestamp = System.currentTimeMillis();
                Log.i("GvrController", TAG + " homeButtonDown");
            } else homeButtonDownTimestamp = 0;
        }
        // Packets with no button events leave the timer running, so the first packet after the
        // threshold triggers. Resetting to 0 below makes each press fire once.
        long returnStamp = System.currentTimeMillis() - homeButtonDownTimestamp;
        if (homeButtonDownTimestamp != 0 && returnStamp > Flags.RECENTERED_TIME){
            //当当前类型为mj控制器时，不执行recenter
            if (ControllerManager.getLivedInstance().getControllerType() == ControllerManager.CONTROLLER_TYPE_MOJING_MOTION) {
                sendMessageToMjController();
            } else {
                recentered();
            }
            homeButtonDownTimestamp = 0;
        }
    }

    private void sendMessageToMjController(){
        Log.i("GvrController",TAG + " sendRecenteredMessageToMjController");
        if (handler != null) handler.sendEmptyMessage(ControllerManager.HANDLER_RECENTERED_NOTIFY_MJ_CONTROLLER);
    }


    /**
     * Same steps as recentered, but any exception from the listener call is caught, not just
     * RemoteException. Both read newOrientation, which an earlier packet must have filled.
     */
    public void recenteredManually() {
        Log.i("GvrController", TAG + " Recentered");
        if (recenteredOrientation == null) recenteredOrientation = new ControllerOrientationEvent();
        recenteredOrientation.timestampNanos = newOrientation.timestampNanos;
        recenteredOrientation.qx = newOrientation.qx;
        recenteredOrientation.qy = newOrientation.qy;
        recenteredOrientation.qz = newOrientation.qz;
        recenteredOrientation.qw = newOrientation.qw;
        setStartFromSensorTransformation();

        try {
            if (isNewRecenter && gvrListener != null) {
                ControllerOrientationEvent ncoe = new ControllerOrientationEvent();
                ncoe.timestampNanos = newOrientation.timestampNanos;
                ncoe.qx = x;
                ncoe.qy = y;
                ncoe.qz = z;
                ncoe.qw = w;
                gvrListener.onControllerRecentered(ncoe);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (MatrixOneUtils.isMatrixOne()){
            MatrixOneUtils.notifySurfaceFlingerRecentered(recenteredOrientation);
        }
    }

    public void recentered(){
        Log.i("GvrController", TAG + " Recentered");
        if (recenteredOrientation == null) recenteredOrientation = new ControllerOrientationEvent();
        recenteredOrientation.timestampNanos = newOrientation.timestampNanos;
        recenteredOrientation.qx = newOrientation.qx;
        recenteredOrientation.qy = newOrientation.qy;
        recenteredOrientation.qz = newOrientation.qz;
        recenteredOrientation.qw = newOrientation.qw;
        // controllerPoseInSensorSpace changes only in setOrientationInSensorSpace, which runs only
        // when isNewRecenter is set.
        setStartFromSensorTransformation();

        try {
            if (isNewRecenter && gvrListener != null) {
                ControllerOrientationEvent ncoe = new ControllerOrientationEvent();
                ncoe.timestampNanos = newOrientation.timestampNanos;
                // x..w were computed for the last packet with the previous correction, so the
                // listener gets that pose. The new correction first shows in the next packet.
                ncoe.qx = x;
                ncoe.qy = y;
                ncoe.qz = z;
                ncoe.qw = w;
                gvrListener.onControllerRecentered(ncoe);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // The raw recentered orientation, not the corrected x..w, is passed on here.
        if (MatrixOneUtils.isMatrixOne()){
            MatrixOneUtils.notifySurfaceFlingerRecentered(recenteredOrientation);
        }
    }

    public void cleanDaydreamData(){
    }

    private void set(Orientation orientation){
        set(orientation.x,
                orientation.y,
                orientation.z,
                orientation.w);
    }

    private void set(float x, float y , float z, float w){
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    /**
     * Replaces the working quaternion with the Hamilton product current × orientation. With a
     * current value of (0,0,0,1), the result equals orientation.
     */
    private void multiply(Orientation orientation){
        float ox = x;
        float oy = y;
        float oz = z;
        float ow = w;

        x = +ow*orientation.x + ox*orientation.w + oy*orientation.z - oz*orientation.y;
        y = +ow*orientation.y + oy*orientation.w + oz*orientation.x - ox*orientation.z;
        z = +ow*orientation.z + oz*orientation.w + ox*orientation.y - oy*orientation.x;
        w = +ow*orientation.w - ox*orientation.x - oy*orientation.y - oz*orientation.z;
    }

    private void setOrientationInSensorSpace(float qx, float qy, float qz, float qw){
        controllerPoseInSensorSpace.set(qx, qy, qz, qw);
        set(startFromSensorTransformation);
        multiply(controllerPoseInSensorSpace);
    }

    /**
     * Builds a rotation about the y axis by minus the second Euler angle of the last pose. For an
     * angle of π/2 that is (0, -0.7071, 0, 0.7071).
     */
    private void setStartFromSensorTransformation(){
        float[] angles = controllerPoseInSensorSpace.toEulerAngles(new float[3]);
        startFromSensorTransformation = new Orientation(0f
                , (float)Math.sin(-angles[1]/2)
                , 0f
                , (float)Math.cos(angles[1]/2));
    }

    /**
     * Returns the shared object that each recenter overwrites; it is null before the first
     * recenter.
     */
    public ControllerOrientationEvent getRecenteredOrientation() {
        return recenteredOrientation;
    }

    public boolean isEnableSF() {
        return enableSF;
    }

    public void setEnableSF(boolean enableSF) {
        this.enableSF = enableSF;
    }

    public boolean isEnableMjSdk() {
        return enableMjSdk;
    }

    public void setEnableMjSdk(boolean enableMjSdk) {
        this.enableMjSdk = enableMjSdk;
    }
}
