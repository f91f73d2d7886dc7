/*
 * Consumer whose accept may throw RemoteException; the two-argument Result.protect takes one.
 */
package app.eldalia.sdk.external;

import android.os.RemoteException;

@SuppressWarnings("RemoteException")
@FunctionalInterface
public interface ThrowingConsumer<T>
{
	void accept(T t) throws RemoteException;
}
