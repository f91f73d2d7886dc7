/*
 * Receives the wrapped service once bound; dead is true only when the binding died.
 */
package app.eldalia.sdk.external;

public interface IConnectionCallback
{
	void onConnected(ISdkServiceSafe service);
	void onDisconnected(boolean dead);
}
