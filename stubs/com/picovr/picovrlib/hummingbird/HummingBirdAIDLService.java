/* Stand-in for Pico's HummingBirdAIDLService binder interface (not the real library): only the members this app calls, none throwing a checked exception. */
package com.picovr.picovrlib.hummingbird;

public interface HummingBirdAIDLService extends android.os.IInterface {

    /** Bluetooth address of the connected controller. */
    String getConnectDeviceMac();

    /** 0 not connected, 1 connecting, 2 connected. */
    int getConnectionState();

    /** Orientation quaternion, ordered w, x, y, z. */
    float[] getHBSensorState();

    /** Key and touch state; PicoPacketReceiver uses it only when it has exactly eight entries. */
    int[] getHBKeyEvent();

    /** x, y, z. */
    float[] getAngularVelocity();

    /** x, y, z. */
    float[] getAcceleration();

    abstract class Stub extends android.os.Binder implements HummingBirdAIDLService {
        private static final String DESCRIPTOR = "com.picovr.picovrlib.hummingbird.HummingBirdAIDLService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static HummingBirdAIDLService asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (HummingBirdAIDLService) iin;
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }
}
