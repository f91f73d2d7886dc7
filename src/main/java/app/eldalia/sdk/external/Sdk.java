/*
 * Manages one binding to the external service and retries until it connects. connect stores the
 * context and callback, then calls bindService. A refused or failed bind, a locked user, an
 * invalid binder or a died binding each start retries, which post retry on the main-thread handler
 * with a growing delay. Each retry unbinds the current attempt, queues the next one and binds
 * again, until SdkServiceConnection clears retrying on success or disconnect clears all state;
 * lock guards these fields.
 */
package app.eldalia.sdk.external;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.UserManager;
import android.util.Log;

public final class Sdk
{
	public final Handler handler = new Handler(Looper.getMainLooper());

	public final Runnable retryRunnable = this::retry;
	public final Object lock = new Object();
	
	public Context context;
	public IConnectionCallback callback;
	public UserManager userManager;
	public SdkServiceConnection connection;
	
	public boolean retrying;

	/**
	 * Delay for the next queued retry: posts go out at 1000, 2000 and 4000 ms, then 5000 ms each
	 * time, because each post doubles it up to the 5000 cap.
	 */
	public long retryDelay = 1_000L;

	private static final String TAG = "XRDM-SDK-External";

	public final void bindService()
	{
		// Binding still goes ahead while the user is locked; the queued retry unbinds and rebinds
		// later if no service has connected by then.
		if (!userManager.isUserUnlocked())
		{
			Log.e(TAG, "Starting retries: User is locked.");
			startRetries();
		}
		
		// A fresh connection object per bind lets callbacks from an earlier, already-unbound
		// attempt see that they are stale by comparing against this field.
		connection = new SdkServiceConnection(this);
		
		Intent intent = new Intent();
		intent.setClassName("app.eldalia.client", "app.eldalia.client.ExternalSdkService");

		try
		{
			if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT))
			{
				Log.e(TAG, "Starting retries: Service not found or missing permission to bind.");
				startRetries();
			}
		}
		catch (SecurityException e)
		{
			Log.e(TAG, "Starting retries: Service not found or missing permission to bind.", e);
			startRetries();
		}
	}

	public final void retry()
	{
		synchronized (lock)
		{
			if (connection == null)
			{
				Log.d(TAG, "Not retrying: Disconnected.");
				return;
			}
			
			if (!retrying)
			{
				Log.d(TAG, "Not retrying: Connected.");
				return;
			}
			
			// Releases the previous attempt before binding again; setting the field to null makes
			// late callbacks from that attempt be ignored.
			context.unbindService(connection);
			connection = null;
			
			Log.v(TAG, String.format("Queueing retry to run in %d ms.", retryDelay));

			handler.postDelayed(retryRunnable, retryDelay);
			retryDelay = Math.min(retryDelay * 2, 5_000);
			
			bindService();
		}
	}

	public final void startRetries()
	{
		if (retrying)
		{
			Log.v(TAG, "Not starting retries: Already retrying.");
			return;
		}
		
		retrying = true;
		retryDelay = 1_000L;

		Log.v(TAG, String.format("Queueing retry to run in %d ms.", retryDelay));

		handler.postDelayed(retryRunnable, retryDelay);
		retryDelay = Math.min(retryDelay * 2, 5_000);
	}

	public void connect(Context context, IConnectionCallback callback) throws SdkException
	{
		synchronized (lock)
		{
			if (this.context != null)
			{
				Log.e(TAG, "Not connecting: Already connected.");
				throw new SdkException();
			}

			this.context = context;
			
			userManager = context.getSystemService(UserManager.class);
			
			this.callback = callback;
			
			Log.i(TAG, "Connecting.");
			
			bindService();
		}
	}

	public void disconnect()
	{
		synchronized (lock)
		{
			if (this.context == null)
			{
				Log.i(TAG, "Not disconnecting: Already disconnected.");
				return;
			}
			
			Log.i(TAG, "Disconnecting.");
			
			context.unbindService(connection);
			connection = null;
			handler.removeCallbacks(retryRunnable);
			retrying = false;
			
			context = null;
			userManager = null;
			callback = null;
		}
	}

	public static final class SdkException extends Exception 
    { 
        public SdkException() 
        { 
            super("SDK is already connected."); 
        } 
    }
}
