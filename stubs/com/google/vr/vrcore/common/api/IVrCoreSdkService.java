/* Stand-in for Google VR's IVrCoreSdkService binder interface (not the real library): only the members this app implements. */
package com.google.vr.vrcore.common.api;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.vr.vrcore.logging.api.IVrCoreLoggingService;

public interface IVrCoreSdkService extends android.os.IInterface {

    boolean initialize(int sdkVersion) throws RemoteException;

    IDaydreamManager getDaydreamManager() throws RemoteException;

    IVrCoreLoggingService getLoggingService() throws RemoteException;

    boolean setClientOptions(ComponentName componentName, Bundle options) throws RemoteException;

    abstract class Stub extends android.os.Binder implements IVrCoreSdkService {
        private static final String DESCRIPTOR = "com.google.vr.vrcore.common.api.IVrCoreSdkService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IVrCoreSdkService asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (IVrCoreSdkService) iin;
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }
}
