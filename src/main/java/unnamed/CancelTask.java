package unnamed;

/**
 * Ends a task that was stopped (status 1) or disconnected (status 3, 4): it closes the
 * connections the task uses, so that blocked network I/O returns. A cancelled task is
 * first given a moment to notice the cancel by itself.
 */
public class CancelTask extends Thread
{
	private static final Logger logger = Logger.getLogger( CancelTask.class );

	private final Task task;

	public CancelTask( final Task task )
	{
		this.task = task;
	}

	public void run()
	{
		// Only a SyncTask has connections to close; other tasks are left alone.
		if ( !( task instanceof SyncTask ) ) {
			return;
		}
		final SyncTask syncTask = ( SyncTask ) task;

		// A stopped task gets up to 20 × 100 ms = 2 s to finish before its connections are closed.
		if ( syncTask.getStatus() == 1 ) {
			for ( int i = 0; i < 20 && !task.isFinished(); i++ ) {
				try {
					Thread.sleep( 100 );
				}
				catch ( InterruptedException e ) {
					// An interrupt ends this thread without closing anything.
					return;
				}
			}
			if ( task.isFinished() ) {
				return;
			}
		}

		final FileSystem[] fileSystems = syncTask.getAffectedFileSystems();
		if ( fileSystems == null ) {
			return;
		}
		for ( int i = 0; i < fileSystems.length; i++ ) {
			// Each disconnect has its own try, so one failure does not skip the rest.
			try {
				if ( fileSystems[ i ] != null ) {
					fileSystems[ i ].disconnect();
				}
			}
			catch ( Exception e ) {
				logger.warn( "closing connection failed", e );
			}
		}
	}
}
