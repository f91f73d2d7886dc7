/*
 * Wraps an ISdkService so each getter runs inside Result.protect, turning a thrown RemoteException
 * or any other Throwable into an error Result instead of an exception. SdkServiceConnection builds
 * one around the binder interface and hands it to the connection callback.
 */
package app.eldalia.sdk.external;

public class SdkServiceAdapter implements ISdkServiceSafe
{
	public final ISdkService service;
	
	public SdkServiceAdapter(ISdkService service)
	{
		this.service = service;
	}
	
	@Override
	public Result<String> getDeviceId()
	{
		// The method reference is called inside protect's try block. A dead remote process
		// therefore becomes Result.error with the exception's toString text rather than reaching
		// the caller.
		return Result.protect(service::getDeviceId);
	}

	@Override
	public Result<String> getDeviceSerial()
	{
		return Result.protect(service::getDeviceSerial);
	}

	@Override
	public Result<String> getDeviceTitle()
	{
		return Result.protect(service::getDeviceTitle);
	}

	@Override
	public Result<String[]> getDeviceTags()
	{
		// The array result passes through unchanged; a null array from the service gives an ok
		// Result with a null value.
		return Result.protect(service::getDeviceTags);
	}

	@Override
	public Result<String> getOrgId()
	{
		return Result.protect(service::getOrgId);
	}

	@Override
	public Result<String> getOrgTitle()
	{
		return Result.protect(service::getOrgTitle);
	}

	@Override
	public Result<String> getOrgSlug()
	{
		return Result.protect(service::getOrgSlug);
	}

	@Override
	public Result<String> getMacAddressFixed()
	{
		return Result.protect(service::getMacAddressFixed);
	}

	@Override
	public Result<String> getMacAddressRandom()
	{
		return Result.protect(service::getMacAddressRandom);
	}

	@Override
	public Result<String> getIsAuthenticated()
	{
		return Result.protect(service::getIsAuthenticated);
	}

	@Override
	public Result<String> getAccessToken()
	{
		return Result.protect(service::getAccessToken);
	}

	@Override
	public Result<String> getRefreshToken()
	{
		return Result.protect(service::getRefreshToken);
	}

	@Override
	public Result<String> getExpiresDateUtc()
	{
		return Result.protect(service::getExpiresDateUtc);
	}

	@Override
	public Result<String> getIsInitialized()
	{
		return Result.protect(service::getIsInitialized);
	}

	@Override
	public Result<String> getFingerprint()
	{
		return Result.protect(service::getFingerprint);
	}
}
