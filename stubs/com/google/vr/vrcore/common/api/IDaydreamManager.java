/* Stand-in for Google VR's IDaydreamManager binder interface (not the real library): only the members this app implements. */
package com.google.vr.vrcore.common.api;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.os.RemoteException;

public interface IDaydreamManager extends android.os.IInterface {

    boolean registerListener(ComponentName componentName, IDaydreamListener listener) throws RemoteException;

    boolean unregisterListener(ComponentName componentName) throws RemoteException;

    int prepareVr(ComponentName componentName, HeadTrackingState headTrackingState) throws RemoteException;

    boolean deprecatedLaunchInVr(PendingIntent pendingIntent) throws RemoteException;

    void registerDaydreamIntent(PendingIntent pendingIntent) throws RemoteException;

    void unregisterDaydreamIntent() throws RemoteException;

    boolean launchInVr(PendingIntent pendingIntent, ComponentName componentName) throws RemoteException;

    boolean launchVrHome() throws RemoteException;

    boolean launchVrTransition(ITransitionCallbacks callbacks) throws RemoteException;

    boolean exitFromVr(PendingIntent pendingIntent) throws RemoteException;

    void handleInsertionIntoHeadset(byte[] data) throws RemoteException;

    void handleRemovalFromHeadset() throws RemoteException;

    /**
     * No onTransact override, so calls from another process never reach these methods, unlike
     * AIDL-generated stubs.
     */
    abstract class Stub extends android.os.Binder implements IDaydreamManager {
        private static final String DESCRIPTOR = "com.google.vr.vrcore.common.api.IDaydreamManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDaydreamManager asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null here, where AIDL-generated code wraps it in
            // a proxy.
            return (IDaydreamManager) iin;
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }
}
