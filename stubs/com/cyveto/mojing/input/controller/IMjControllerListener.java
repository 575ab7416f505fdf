/* Stand-in for the Mojing SDK's IMjControllerListener binder interface (not the real library): only the members this app calls. */
package com.cyveto.mojing.input.controller;

import android.os.RemoteException;

public interface IMjControllerListener extends android.os.IInterface {

    void onControllerStateChanged(int controllerId, int state) throws RemoteException;

    void onControllerEventPacket(MjControllerEvent event) throws RemoteException;

    abstract class Stub extends android.os.Binder implements IMjControllerListener {
        private static final String DESCRIPTOR = "com.cyveto.mojing.input.controller.IMjControllerListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMjControllerListener asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process has no local interface and gives null here, where
            // AIDL-generated code wraps it in a proxy.
            return (IMjControllerListener) iin;
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }
}
