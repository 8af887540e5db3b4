package unnamed;

/**
 * A CodedException thrown by the controller's checks of user input.
 */
public class TaskException extends CodedException
{
	public TaskException( int code, String message )
	{
		super( code, message );
	}

	public TaskException( int code, String message, Throwable cause )
	{
		super( code, message, cause );
	}
}
