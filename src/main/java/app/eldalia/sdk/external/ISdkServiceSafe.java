/*
 * Offers the same fifteen queries as ISdkService, but each returns a Result carrying either the
 * value or the error text, so callers need not catch RemoteException.
 */
package app.eldalia.sdk.external;

public interface ISdkServiceSafe
{
	Result<String> getDeviceId();
	Result<String> getDeviceSerial();
	Result<String> getDeviceTitle();
	Result<String[]> getDeviceTags();
	Result<String> getOrgId();
	Result<String> getOrgTitle();
	Result<String> getOrgSlug();
	Result<String> getMacAddressFixed();
	Result<String> getMacAddressRandom();
	Result<String> getIsAuthenticated();
	Result<String> getAccessToken();
	Result<String> getRefreshToken();
	Result<String> getExpiresDateUtc();
	Result<String> getIsInitialized();
	Result<String> getFingerprint();
}
