/* Stand-in for Google VR's IControllerListener binder interface (not the real library): only the members this app calls or overrides. */
package com.google.vr.vrcore.controller.api;

import android.os.RemoteException;

public interface IControllerListener extends android.os.IInterface {

    int getApiVersion() throws RemoteException;

    void onControllerStateChanged(int controllerId, int newState) throws RemoteException;

    void deprecatedOnControllerTouchEvent(ControllerTouchEvent event) throws RemoteException;

    void deprecatedOnControllerOrientationEvent(ControllerOrientationEvent event) throws RemoteException;

    boolean deprecatedOnControllerButtonEventV1(ControllerButtonEvent event) throws RemoteException;

    void deprecatedOnControllerButtonEvent(ControllerButtonEvent event) throws RemoteException;

    void deprecatedOnControllerAccelEvent(ControllerAccelEvent event) throws RemoteException;

    void deprecatedOnControllerGyroEvent(ControllerGyroEvent event) throws RemoteException;

    ControllerListenerOptions getOptions() throws RemoteException;

    void onControllerEventPacket(ControllerEventPacket packet) throws RemoteException;

    void onControllerRecentered(ControllerOrientationEvent orientation) throws RemoteException;

    void onControllerEventPacket2(ControllerEventPacket2 packet) throws RemoteException;

    abstract class Stub extends android.os.Binder implements IControllerListener {
        private static final String DESCRIPTOR = "com.google.vr.vrcore.controller.api.IControllerListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IControllerListener asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (IControllerListener) iin;
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }
}
