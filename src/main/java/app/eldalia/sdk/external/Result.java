/*
 * Holds either a value or an error message. Result.protect runs a remote call and turns any
 * Throwable into an error result carrying its toString text.
 */
package app.eldalia.sdk.external;

public class Result<T>
{
	public final Object value;
	public final String error;

	public Result(Object value, String error)
	{
		this.value = value;
		this.error = error;
	}

	public static <U> Result<U> ok(U value)
	{
		return new Result<>(value, null);
	}

	public static <U> Result<U> error(String error)
	{
		return new Result<>(null, error);
	}

	/**
	 * Depends only on error being non-null, so ok(null) counts as success, and so does passing
	 * null to error().
	 */
	public boolean isError()
	{
		return error != null;
	}

	public boolean isOk()
	{
		return !isError();
	}

	public String getError()
	{
		return error;
	}

	@SuppressWarnings("unchecked")
	public T getValue()
	{
		return (T) value;
	}

	public static <T, U> Result<U> protect(T host, ThrowingConsumer<T> consumer)
	{
		try
		{
			consumer.accept(host);
			return ok(null);
		}
		catch (Throwable e)
		{
			return error(e.toString());
		}
	}

	public static <U> Result<U> protect(ThrowingSupplier<U> supplier)
	{
		try
		{
			return ok(supplier.get());
		}
		catch (Throwable e)
		{
			return error(e.toString());
		}
	}
}
