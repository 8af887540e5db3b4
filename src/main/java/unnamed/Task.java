package unnamed;

/**
 * A job that runs on its own thread while the controller shows its progress dialog
 * (implemented by SyncTask).
 */
public interface Task extends Runnable
{
	/** Status values for setStatus: 0 success, 1 cancel, 2 error, 3 fatal, 4 disconnect. */

	int getKind();

	/** The dialog shows a Stop button (4). */
	boolean hasCancelButton();

	/** The dialog shows a Disconnect button (5). */
	boolean hasDisconnectButton();

	void setDialog( DisplayPanel dialog );

	DisplayPanel getDialog();

	boolean isFinished();

	void markFinished();

	/** The user cancelled a choice the task offered. */
	boolean isCancelled();

	void pause();

	void resume();

	/**
	 * Takes one of the five status values listed at the top.
	 */
	void setStatus( int status );

	CommandSource getManager();

	void checkActive() throws CodedException;

	void showProgressMessage( String message );

	void setProgress( int percentage );
}
