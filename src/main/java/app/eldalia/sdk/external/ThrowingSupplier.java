/*
 * Supplier whose get may throw RemoteException; SdkServiceAdapter passes binder getters as these.
 */
package app.eldalia.sdk.external;

import android.os.RemoteException;

@SuppressWarnings("RemoteException")
@FunctionalInterface
public interface ThrowingSupplier<R>
{
	R get() throws RemoteException;
}
