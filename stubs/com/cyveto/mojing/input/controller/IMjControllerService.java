/* Stand-in for the Mojing SDK's IMjControllerService binder interface (not the real library): only the members this app calls. */
package com.cyveto.mojing.input.controller;

import android.os.RemoteException;

public interface IMjControllerService extends android.os.IInterface {

    boolean registerListener(String callingName, IMjControllerListener listener) throws RemoteException;

    void unregisterListener() throws RemoteException;

    abstract class Stub extends android.os.Binder implements IMjControllerService {
        private static final String DESCRIPTOR = "com.cyveto.mojing.input.controller.IMjControllerService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMjControllerService asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null here, where AIDL-generated code wraps it in
            // a proxy.
            return (IMjControllerService) iin;
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }
}
