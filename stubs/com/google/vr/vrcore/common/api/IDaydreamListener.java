/* Stand-in for Google VR's IDaydreamListener binder interface (not the real library): only the members this app calls. */
package com.google.vr.vrcore.common.api;

import android.os.RemoteException;

public interface IDaydreamListener extends android.os.IInterface {

    void recenterHeadTracking() throws RemoteException;

    abstract class Stub extends android.os.Binder implements IDaydreamListener {
        private static final String DESCRIPTOR = "com.google.vr.vrcore.common.api.IDaydreamListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDaydreamListener asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null here, unlike AIDL-generated code, which
            // returns a proxy.
            return (IDaydreamListener) iin;
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }
}
