/* Stand-in for Google VR's IControllerService binder interface (not the real library): only the members this app implements. */
package com.google.vr.vrcore.controller.api;

import android.os.RemoteException;

public interface IControllerService extends android.os.IInterface {

    boolean registerListener(int controllerId, String key, IControllerListener listener) throws RemoteException;

    boolean unregisterListener(String key) throws RemoteException;

    abstract class Stub extends android.os.Binder implements IControllerService {
        private static final String DESCRIPTOR = "com.google.vr.vrcore.controller.api.IControllerService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IControllerService asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (IControllerService) iin;
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }
}
