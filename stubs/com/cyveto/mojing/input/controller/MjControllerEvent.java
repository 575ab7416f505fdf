/* Stand-in for the Mojing SDK's MjControllerEvent (not the real library): only the members this app calls (setters, recycle()), plus their getters so a listener can read the event. */
package com.cyveto.mojing.input.controller;

/**
 * One controller sample handed to an IMjControllerListener. The sender reuses one instance, so
 * recycle() puts every field back to its initial value (identity quaternions, zeros).
 */
public class MjControllerEvent {

    private long timestamp = 0L;
    private float orientationX = 0f;
    private float orientationY = 0f;
    private float orientationZ = 0f;
    private float orientationW = 1f;
    private float recenteredOrienX = 0f;
    private float recenteredOrienY = 0f;
    private float recenteredOrienZ = 0f;
    private float recenteredOrienW = 1f;
    private float accelX = 0f;
    private float accelY = 0f;
    private float accelZ = 0f;
    private float gyroX = 0f;
    private float gyroY = 0f;
    private float gyroZ = 0f;
    private int keyState = 0;
    private int touched = 0;
    private float touchpadX = 0f;
    private float touchpadY = 0f;

    public void recycle() {
        timestamp = 0L;
        orientationX = 0f;
        orientationY = 0f;
        orientationZ = 0f;
        orientationW = 1f;
        recenteredOrienX = 0f;
        recenteredOrienY = 0f;
        recenteredOrienZ = 0f;
        recenteredOrienW = 1f;
        accelX = 0f;
        accelY = 0f;
        accelZ = 0f;
        gyroX = 0f;
        gyroY = 0f;
        gyroZ = 0f;
        keyState = 0;
        touched = 0;
        touchpadX = 0f;
        touchpadY = 0f;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public float getOrientationX() {
        return orientationX;
    }

    public void setOrientationX(float orientationX) {
        this.orientationX = orientationX;
    }

    public float getOrientationY() {
        return orientationY;
    }

    public void setOrientationY(float orientationY) {
        this.orientationY = orientationY;
    }

    public float getOrientationZ() {
        return orientationZ;
    }

    public void setOrientationZ(float orientationZ) {
        this.orientationZ = orientationZ;
    }

    public float getOrientationW() {
        return orientationW;
    }

    public void setOrientationW(float orientationW) {
        this.orientationW = orientationW;
    }

    public float getRecenteredOrienX() {
        return recenteredOrienX;
    }

    public void setRecenteredOrienX(float recenteredOrienX) {
        this.recenteredOrienX = recenteredOrienX;
    }

    public float getRecenteredOrienY() {
        return recenteredOrienY;
    }

    public void setRecenteredOrienY(float recenteredOrienY) {
        this.recenteredOrienY = recenteredOrienY;
    }

    public float getRecenteredOrienZ() {
        return recenteredOrienZ;
    }

    public void setRecenteredOrienZ(float recenteredOrienZ) {
        this.recenteredOrienZ = recenteredOrienZ;
    }

    public float getRecenteredOrienW() {
        return recenteredOrienW;
    }

    public void setRecenteredOrienW(float recenteredOrienW) {
        this.recenteredOrienW = recenteredOrienW;
    }

    public float getAccelX() {
        return accelX;
    }

    public void setAccelX(float accelX) {
        this.accelX = accelX;
    }

    public float getAccelY() {
        return accelY;
    }

    public void setAccelY(float accelY) {
        this.accelY = accelY;
    }

    public float getAccelZ() {
        return accelZ;
    }

    public void setAccelZ(float accelZ) {
        this.accelZ = accelZ;
    }

    public float getGyroX() {
        return gyroX;
    }

    public void setGyroX(float gyroX) {
        this.gyroX = gyroX;
    }

    public float getGyroY() {
        return gyroY;
    }

    public void setGyroY(float gyroY) {
        this.gyroY = gyroY;
    }

    public float getGyroZ() {
        return gyroZ;
    }

    public void setGyroZ(float gyroZ) {
        this.gyroZ = gyroZ;
    }

    public int getKeyState() {
        return keyState;
    }

    public void setKeyState(int keyState) {
        this.keyState = keyState;
    }

    public int getTouched() {
        return touched;
    }

    public void setTouched(int touched) {
        this.touched = touched;
    }

    public float getTouchpadX() {
        return touchpadX;
    }

    public void setTouchpadX(float touchpadX) {
        this.touchpadX = touchpadX;
    }

    public float getTouchpadY() {
        return touchpadY;
    }

    public void setTouchpadY(float touchpadY) {
        this.touchpadY = touchpadY;
    }
}
