/*
 * Gathers what tasks, file views and the certificate checker call on the controller: screen state
 * and dialog factories, starting and finishing tasks, prompts that block a task, editor state for
 * bookmarks and the sync setup, and file-view creation. Because it extends the lcdui
 * CommandListener, the same object also receives the commands of the native TextBox screens.
 */
package unnamed;

import javax.microedition.lcdui.CommandListener;

/**
 * The controller as its command handler, the tasks, the file views and the
 * certificate checker see it (implemented by SessionController). Also the lcdui
 * CommandListener of the native TextBox screens.
 */
public interface CommandSource extends CommandListener
{
	// state and screens
	int getState();

	int getCurrentForm();

	int getBrowseState();

	/**
	 * Takes the current state, the task and whether it succeeded, and returns an int state.
	 */
	int getTaskState( int state, Task task, boolean success );

	Dialog createView( int state );

	Dialog createDialog( int state, Object data );

	void switchState( Dialog dialog, boolean base, int state );

	void display( Dialog dialog, boolean base );

	void showPanel( DisplayPanel panel, boolean base );

	Dialog getLastBase();

	boolean hasPendingBase();

	void setPendingBase( boolean pending );

	Dialog createQuestion( String message );

	Dialog createAlert( String title, String message );

	Dialog createInfoView( String title, String message );

	Dialog createTitledDialog( String title, String message );

	Dialog createFilterMenu();

	Dialog createFilterEditor( Filter filter );

	Filter getEditedFilter();

	DialogChoice getCommand( int id );

	DialogChoice createChoice( String label );

	Object getDirectoryIcon();

	Object getFilteredDirectoryIcon();

	Object getFileIcon();

	Object getFilteredFileIcon();

	// tasks
	void startTask( Task task );

	Task getActiveTask();

	void onTaskFinished( Task task, int state, String message );

	/**
	 * confirm, showMessage, getTextInput and showDialog each take the calling Task, which ties the
	 * prompt to the task that asks.
	 */
	boolean confirm( String title, String question, Task task );

	void showMessage( String title, String message, Task task );

	String getTextInput( String title, String label, int constraints, String initial, Task task );

	DialogChoice showDialog( Dialog dialog, Task task );

	boolean isQueryPending();

	void setResultButton( Button answer );

	int[] getWaitLock();

	void pause();

	void resume();

	// editors
	boolean isEditing();

	void setEditing( boolean editing );

	void resetEditor();

	boolean isDataModified();

	/**
	 * saveOptions, checkBookmark and readSetup throw the checked TaskException, so callers must
	 * handle or pass on a failure.
	 */
	void saveOptions() throws TaskException;

	void updateScreens();

	Bookmark getBookmark();

	void setBookmark( Bookmark bookmark );

	boolean isBookmarkModified( Bookmark bookmark, boolean includeName );

	void checkBookmark( Bookmark bookmark, boolean updateName ) throws TaskException;

	SyncSetup getSettings();

	void setSync( SyncSetup setup );

	void readSetup( SyncSetup setup ) throws TaskException;

	boolean isAdvancedMode();

	// file views
	FileView createFileView( FileSystem fs );

	FileView getCurrentFileView();

	boolean isRunning();

	boolean isIdle();
}
