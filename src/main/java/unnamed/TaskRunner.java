package unnamed;

/**
 * Runs on the event thread for SessionController: puts a dialog on screen (and
 * changes the state), or ends a finished task: clears it, moves to the state that
 * follows it, shows that screen and the task's result text over it.
 */
public class TaskRunner implements Runnable
{
	private static final Logger logger = Logger.getLogger( TaskRunner.class );

	private final SessionController controller;
	private final Task task;
	private final int status;
	private final String message;
	private final Dialog dialog;
	private final boolean base;
	private final int state;

	/** Ends a task that finished with the given status (0 success) and result text. */
	public TaskRunner( SessionController controller, Task task, int status, String message )
	{
		this.controller = controller;
		this.task = task;
		this.status = status;
		this.message = message;
		this.dialog = null;
		this.base = false;
		// -1 means no state change; finish works out its own state.
		this.state = -1;
	}

	/** Shows a dialog; base: it becomes the screen to return to; state: the new state or -1. */
	public TaskRunner( SessionController controller, Dialog dialog, boolean base, int state )
	{
		this.controller = controller;
		this.task = null;
		this.status = 0;
		this.message = null;
		this.dialog = dialog;
		this.base = base;
		this.state = state;
	}

	public void run()
	{
		try {
			// The constructor used is known by task: only the finishing one sets it.
			if ( task != null ) {
				finish();
			}
			else {
				show( dialog, base, state );
			}
		}
		catch ( RuntimeException e ) {
			// Logged, so the event thread keeps running after a failed screen change.
			logger.error( "screen change failed", e );
			e.printStackTrace();
		}
	}

	private void show( final Dialog d, final boolean asBase, final int newState )
	{
		// The state is set and the views told to update before the dialog is shown, even when the
		// dialog is null.
		if ( newState != -1 ) {
			controller.setState( newState );
			// the file views' commands depend on the state (new connection, other views)
			final FileView[] views = FileView.getAllViews();
			for ( int i = 0; views != null && i < views.length; i++ ) {
				views[ i ].scheduleUpdate();
			}
		}
		if ( d == null ) {
			logger.warn( "no dialog to show for state " + controller.getState() );
			return;
		}
		// an overlay (about, info, question, progress) reports isBkSource(); the base screen does not
		d.setBkSource( !asBase && d != controller.getLastBase() );
		controller.setShown( d, asBase );
		App.instance.getFocusManager().show( d );
	}

	private void finish()
	{
		controller.clearTask( task );

		final boolean success = status == 0;
		if ( task instanceof SyncTask ) {
			( ( SyncTask ) task ).onEvent( controller, status, message );
		}

		final FileView current = controller.getCurrentFileView();
		// After a disconnect the current view may no longer be registered.
		if ( current != null && !FileView.isRegistered( current ) ) {
			// its connection was closed (disconnect): show the view that is left
			controller.setCurrentFileView( null );
		}
		if ( task.getKind() == 19 && task instanceof SyncTask ) {
			// the view of the new connection is shown, or forgotten when the connect failed
			final FileView view = FileView.findViewByFilesystem( ( ( SyncTask ) task ).getFileSystem() );
			if ( view != null && success ) {
				controller.setCurrentFileView( view );
			}
			else if ( view != null ) {
				FileView.unregisterView( view );
			}
		}

		if ( ( task.getKind() == 27 || task.getKind() == 29 ) && success && controller.getCurrentFileView() != null ) {
			// a saved or removed filter: back from its editor to the filter list, built again
			controller.getCurrentFileView().setPopupMenu( null );
			controller.getCurrentFileView().setSideMenu( controller.createFilterMenu() );
		}

		// The next state depends on the current state, the task and whether it succeeded.
		int next = controller.getTaskState( controller.getState(), task, success );
		Dialog screen = null;
		// Only here is the last base kept; states 14, 15 and 30 to 33 get a new view even when a
		// failure keeps them.
		if ( !success && next == controller.getState() && !( next == 14 || next == 15 || next >= 30 && next <= 33 ) ) {
			// failed in place: the screen stays as it is, with what the user entered (a file view's
			// state shows its view's live dialog: the copy menu that started a failed copy is gone)
			screen = controller.getLastBase();
		}
		if ( screen == null ) {
			screen = controller.createView( next );
		}
		if ( screen == null ) {
			// With no view for that state, state 1's view is used; if that is null too, show sets
			// state 1 and shows nothing.
			next = 1;
			screen = controller.createView( next );
		}
		if ( logger.isDebugEnabled() ) {
			logger.debug( "task " + task.getKind() + " ended (" + status + "), next state " + next );
		}
		show( screen, true, next );

		// The result text comes after the base screen, as an overlay over it.
		if ( message != null && message.length() > 0 ) {
			// Tasks that are not SyncTasks get an empty title.
			final String title = task instanceof SyncTask ? ( ( SyncTask ) task ).getDescription() : "";
			final Dialog note = success ? controller.createInfoView( title, message )
					: controller.createAlert( Messages.get( 34 ), message );
			controller.setPendingBase( true );
			show( note, false, -1 );
		}
	}
}
