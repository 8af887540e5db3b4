package unnamed;

/**
 * Thrown to stop a running process; may keep the task that caused the stop.
 */
public class ProcessStoppedException extends RuntimeException
{
	/**
	 * Public and volatile, so another thread can set or read it without locking.
	 */
	public volatile boolean stopRequested = false;
	private Task cause;
	public ProcessStoppedException() 
	{ 
		super("Process stopped!"); 
	}
	public ProcessStoppedException(Task cause)
	{
		this();
		this.cause = cause;
	}
	/**
	 * Drops the reference to the task that caused the stop.
	 */
	public void clearCause()
	{
		// The only write to cause outside the constructors, and it holds this exception's monitor.
		synchronized(this) { cause = null; }
	}

}
