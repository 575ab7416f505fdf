/* Stand-in for the surface composer library's IFeedingControl binder interface (not the real library): only the members this app calls. */
package com.cyveto.surfacecomposerlib;

import android.os.RemoteException;

public interface IFeedingControl extends android.os.IInterface {

    void onEnabled(boolean enabled) throws RemoteException;

    abstract class Stub extends android.os.Binder implements IFeedingControl {
        private static final String DESCRIPTOR = "com.cyveto.surfacecomposerlib.IFeedingControl";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IFeedingControl asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null here, unlike AIDL-generated stubs, which
            // wrap such a binder in a Proxy.
            return (IFeedingControl) iin;
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }
}
