/*
 * Receives binding events for one bind attempt and applies them to the owning Sdk under its lock.
 * Each callback first checks that it is still the Sdk's current connection, so events from
 * attempts already replaced by a retry or disconnect are ignored. On connect it stops retries and
 * delivers an adapter over the binder interface. A died binding reports dead=true and restarts
 * retries, while a plain disconnect only notifies the callback with false.
 */
package app.eldalia.sdk.external;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public final class SdkServiceConnection implements ServiceConnection
{
	private static final String TAG = "XRDM-SDK-External";

	public final Sdk sdk;

	public SdkServiceConnection(Sdk sdk)
	{
		this.sdk = sdk;
	}

	@Override
	@SuppressWarnings("GuardedBy")
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		synchronized (sdk.lock)
		{
			if (sdk.connection != this)
			{
				Log.w(TAG, "Not handling connected service: Disconnected.");
				return;
			}

			Log.d(TAG, "Stopping retries: Service connected.");

			sdk.retrying = false;
			sdk.retryDelay = 1_000L;

			sdk.handler.removeCallbacks(sdk.retryRunnable);

			// asInterface returns null only for a null binder; that case is treated as a failed
			// connection and retried.
			ISdkService concreteService = ISdkService.Stub.asInterface(service);

			if (concreteService == null)
			{
				Log.wtf(TAG, "Starting retries: Service connected but binder is invalid.");
				sdk.startRetries();
			}
			else
			{
				sdk.callback.onConnected(new SdkServiceAdapter(concreteService));
			}
		}
	}

	@Override
	@SuppressWarnings("GuardedBy")
	public final void onServiceDisconnected(ComponentName name)
	{
		synchronized (sdk.lock)
		{
			if (sdk.connection != this)
			{
				Log.w(TAG, "Not handling disconnected service: Disconnected.");
				return;
			}

			Log.e(TAG, "Starting retries: Service disconnected.");

			sdk.callback.onDisconnected(false);
		}
	}

	@Override
	@SuppressWarnings("GuardedBy")
	public final void onBindingDied(ComponentName name)
	{
		synchronized (sdk.lock)
		{
			if (sdk.connection != this)
			{
				Log.w(TAG, "Not starting retries for dead binding: Disconnected.");
				return;
			}

			Log.e(TAG, "Starting retries: Binding died.");

			sdk.callback.onDisconnected(true);
			sdk.startRetries();
		}

	}
}
