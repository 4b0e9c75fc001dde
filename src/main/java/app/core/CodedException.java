package app.core;

/**
 * An exception that carries an error code alongside its message.
 */
public class CodedException extends Exception
{

	private String errorCode;

	/**
	 * The error code is stored as given and may be null.
	 */
	public CodedException(String errorCode, String message)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public String getErrorCode()
	{
		return errorCode;
	}

}
