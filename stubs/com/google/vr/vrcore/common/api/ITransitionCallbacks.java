/* Stand-in for Google VR's ITransitionCallbacks binder interface (not the real library): the app only names the type. */
package com.google.vr.vrcore.common.api;

public interface ITransitionCallbacks extends android.os.IInterface {
}
