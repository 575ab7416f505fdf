/* Stand-in for Google VR's IVrCoreLoggingService binder interface (not the real library): the app only names the type. */
package com.google.vr.vrcore.logging.api;

public interface IVrCoreLoggingService extends android.os.IInterface {
}
