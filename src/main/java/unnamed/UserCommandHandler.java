/*
 * Routes each user button press to an action chosen by the controller's current numeric state.
 * commandAction runs a fixed chain of checks: commands 4 and 5 on a task, application readiness,
 * command 9, a pending query, and refusal while a task is active. Only after these does it hand
 * off to dispatchByState, which picks one per-state handler. Handlers either move to another state
 * with createView plus switchState, show a dialog with display, or build a Task through
 * App.instance.createTask and start it with controller.startTask. State is shared through the
 * controller (bookmark, sync setup, editing flag, last base, pending query) and through static
 * FileView data such as the current selection and cut mode.
 */
package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * UserCommandHandler - dispatches user commands by the controller's state.
 */
public final class UserCommandHandler implements ButtonListener {

    /**
     * Logger channel.
     */
    private static Logger log =
	Logger.getLogger(UserCommandHandler.class);

    /**
     * Controller - non-null after construction.
     */
    private CommandSource controller = null;

    private final ScriptReader tasks = new ScriptReader();
    
    /**
     * Construct given controller.
     *
     * @param controller non-null.
     */
    public UserCommandHandler(CommandSource controller) {
	// Stored without a null check; every handler dereferences it, and commandAction tests it for
	// null before anything else uses it.
	this.controller = controller;
    }

    /**
     * Handle user query (active wait).
     * The answer is passed to the controller and the waiting task is notified.
     * 
     * @param id
     * @param dialog
     * @return true if a pending query was answered.
     */
    private boolean handleQuery(Button id, Dialog dialog) {
	
	// Acts only when the controller reports a pending query; otherwise false lets commandAction
	// continue with its remaining checks.
	if(controller.isQueryPending()) {
	    if(log.isTraceEnabled())
		log.trace("user query command: "+
                             id.getLabel());
	    
	    // The answer is stored before the notify below, so a thread woken from the wait lock
	    // already finds the chosen button set.
	    controller.setResultButton(id);
	    
	    // The int array is used here only as a lock object obtained from the controller; its
	    // contents are not read.
	    int[] waitMonitor =
		controller.getWaitLock();

	    if(log.isTraceEnabled())
		log.trace("user monitor request: "+
                             id.getLabel());
		
	    
	    // notifyAll must be called while holding the monitor, otherwise Java throws
	    // IllegalMonitorStateException.
	    synchronized(waitMonitor) {
		
		if(log.isTraceEnabled())
		    log.trace("user notify: "+
                                 id.getLabel());
		
		waitMonitor.notifyAll();
	    }

	    return true;
	}

	return false;
    }

    /**
     * Handle task commands - active task can be aborted, or disconnected,
     * but not other commands are available.
     * 
     * @param id
     * @return true if command is part of the task interface.
     */
    private boolean handleTaskCommand(Button id, Dialog dialog) {

	// Runs before the readiness check in commandAction, so these commands are handled even while
	// App.instance is not ready.
	Task task = controller.getActiveTask();
	
	// With an active task, command 5 only sets the task's status to 4 and returns; nothing is
	// started or waited for here.
	if(task != null && id == controller.getCommand(5)) {

	    if(log.isTraceEnabled())
		log.trace("disconnect notify");

	    task.setStatus(4);

	    if(log.isTraceEnabled())
		log.trace("disconnect notify finished");

	    return true;
	}
	else if(task != null && id == controller.getCommand(4)) {

	    if(log.isTraceEnabled())
		log.trace("cancel notify");
	    
	    // Command 4 marks the task with status 1 and then starts a CancelTask for it, returning
	    // without waiting for it.
	    task.setStatus(1);
	    
	    if(log.isTraceEnabled())
		log.trace("cancel notify finished");
	    
	    new CancelTask(task).start();
	    return true;
	}
	else if(task == null && id == controller.getCommand(5)) {
	    
	    // Command 5 with no active task kills every connection and resets the controller to the
	    // view of state 1.
	    log.warn("task probably crashed, we kill all connections!");

	    App.instance.killConnections();

	    /** back to base dialog: */
	    Dialog dialog2 =
		controller.createView(1);
	    controller.switchState(dialog2,
			 true,
			 1);
	    
	    return true;
	}
	else if(controller.hasPendingBase()) {
	    // Any command at all is consumed while a base is pending: the flag is cleared first, and
	    // the last base is then redisplayed.
	    controller.setPendingBase(false);
	    
	    if(log.isTraceEnabled())
		log.trace("showing last base.");
	    
	    controller.display(controller.getLastBase(),
			 false);

	    return true;
	}

	// false tells commandAction that the command still needs handling.
	return false;
    }

    /**
     * Handle a user command on the given dialog.
     */
    public void commandAction(Button id,
			      Dialog dialog) {


	// A null command or a null controller is dropped with a warning before any other check.
	if(id == null) {
	    log.warn("null command!");
	    return;
	}

	if(controller == null) {
	    
	    log.warn("null displayable");
	    return;
	}
	
	
	// Order matters: task commands come first, then readiness, then command 9, then pending
	// queries, and only then the active-task refusal and the per-state dispatch.
	if(handleTaskCommand(id, dialog)) {

	    if(log.isDebugEnabled()) 
		log.debug("command on active task");
	    
	    return;
	}

	// While App.instance is not ready, every remaining command is dropped, leaving only a debug
	// log line.
	if(!App.instance.isReady()) {

	    if(log.isDebugEnabled())
		log.debug("-40");
	    
	    return;
	}
	
	
	
	// Command 9 is handled here for every state except 30 to 33, 14 and 15; in those states it
	// falls through to handleConnectedState, which handles it per dialog.
	if(id == controller.getCommand(9)) {
	    
	    int state =
		controller.getState();

	    if(!(state == 30 ||
		 state == 31 ||
		 state == 32 ||
		 state == 33 ||
		 state == 14 ||
		 state == 15)) {
	    
		// States 7 and 66 are reported as 5: state 66 produces the parameter string "5", while
		// state 12 produces "12".
		if(state == 7 ||
		   state == 66) {
		 
		    state = 5;
		}
		
		// Task kind 8 gets the state as its only parameter, converted to a String by
		// concatenation.
		Task task =
		    App.instance.createTask(8,
					     controller,
					     null,
					     new Object[]{
						 ""+state});
	    
		controller.startTask(task);
	    
		return;
	    }
	}
	
	
	
	// A pending query is answered only if none of the earlier checks consumed the command.
	if(handleQuery(id, dialog)) {

	    if(log.isDebugEnabled())
		log.debug("user query");
	    
	    return;
	}



	// Any other command is refused while a task is active, so per-state handlers run only when the
	// controller reports no active task.
	if(controller.getActiveTask() != null) {
	    log.warn("task still active, rejecting command: "+
                        id.getLabel());
	    
	    return;
	}
	    


	// Reached only with a non-null command, a ready application, no answered query and no active
	// task.
	dispatchByState(id, dialog);
    }
    
    /**
     * dispatch user command by current state.
     *
     * @param id non-null.
     * @param dialog non-null.
     */
    private void dispatchByState(Button id,Dialog dialog) {
	
	// The state is read once here; handlers read it again themselves to choose their return and
	// next states.
	int state =
	    controller.getState();

	switch(state) {
	// Any state not listed below ends in a RuntimeException; placing default first does not change
	// which case matches.
	default:
	    throw
		new RuntimeException("invalid state: "+
                                     state);
	// Grouped states share one handler, which reads the state again to pick its targets; for
	// example, handleMainMenu sends command 8 from 16 to 14 but from 40 to 13.
	case 1:
	case 16:
	case 17:
	case 40:
	case 54:
	    handleMainMenu(id, dialog);
	    break;

	case 2:
	case 18:
	case 19:
	case 37:
	case 41:
	case 55:
	    handleMenuSelection(id, dialog);
	    break;
	    
	case 3:
	case 10:
	case 11:
	case 20:
	case 21:
	case 42:
	case 56:
	    handleListState(id, dialog);
	    break;

	case 4:
	    handleSettingsMenu(id, dialog);
	    break;
	    
	// State 5 and states 22 and 24 share handleState5, which returns 5 to 2, 22 to 18 and 24 to
	// 19.
	case 5:
	case 22:
	case 24:
	    handleState5(id, dialog);
	    break;

	case 7:
	case 66:
	    handleState7(id, dialog);
	    break;

	case 9:
	    handleState9(id, dialog);
	    break;

	case 12:
	    handleState12(id, dialog);
	    break;

	case 13:
	    handleState13(id, dialog);
	    break;

	// All these states go to handleConnectedState, which needs controller.getCurrentFileView() to
	// return a view.
	case 14:
	case 15:
	case 30:
	case 31:
	case 32:
	case 33:
	case 47:
	case 48:
	case 50:
	case 58:
	case 59:
	    handleConnectedState(id, dialog);
	    break;

	case 51:
	    handleState51(id, dialog);
	    break;

	case 52:
	    handleState52(id, dialog);
	    break;

	case 53:
	    handleState53(id, dialog);
	    break;
	    
	case 60:
	    handleScriptState(id, dialog);
	    break;

	case 61:
	    handleState61(id, dialog);
	    break;
	    
	case 63:
	    handleState63(id, dialog);
	    break;
	    
	case 65:
	    
	    handleState65(id, dialog);
	    
	    break;
	}
    }

    
    /**
     * Handle sync creation.
     */
    private void handleState61(Button id, Dialog dialog) {

	// Command 8 returns to state 53; any command other than 8 and 36 is ignored.
	if(id == controller.getCommand(8)) {
	    

	    Dialog dialog2 =
		controller.createView(53);
	    
	    controller.switchState(dialog2,
			 true,
			 53);
	    
	    return;
	}
	else if(id == controller.getCommand(36)) {

	    // Task kind 26 is created with a null file system and null parameters.
	    Task task =
		App.instance.createTask(26,
				controller,
				null,
				null);
	    
	    controller.startTask(task);
	    
	    return;
	}
    }
    
    /**
     * Handle log file (view) state.
     * 
     * @param id
     * @param dialog
     */
    private final void handleState63(Button id,
				     Dialog dialog) {
	
	// Only command 8 is acted on; it returns to state 4.
	if(id == controller.getCommand(8)) {

	    Dialog dialog2 =
		controller.createView(4);
	    
	    controller.switchState(dialog2,
			 true,
			 4);

	    // The editor is reset after switchState, the same order handleState9 and handleState7 use
	    // when they leave.
	    controller.resetEditor();
	    
	    return;
	}
    }

    /**
     * Dispatch user commands of state 9.
     *
     * @param id command
     * @param dialog non-null.
     */
    private final void handleState9(Button id, 
				    Dialog dialog) {

	// When dialog.isBkSource() is true, command 2 leaves to state 4 and command 3 returns to the
	// last base; all other commands are dropped.
	if(dialog.isBkSource()) {

	    if(id == controller.getCommand(2)) {

		Dialog dialog2 =
		    controller.createView(4);
		
		controller.switchState(dialog2,
			     true,
			     4);

		controller.resetEditor();
	    }
	    else if(id == controller.getCommand(3)) {
		controller.display(controller.getLastBase(),
			     true);
	    }

	    return;
	}
	    
	
	if(id == controller.getCommand(8)) {
	    
	    // With modified data, the question dialog is shown and the state stays 9.
	    if(controller.isDataModified()) {
		
		Dialog dialog2 =
		    controller.createQuestion("Data has been modified.  Discard changes?");
		
		controller.display(dialog2,
			     false);
		
		return;
	    }

	    Dialog dialog2 =
		controller.createView(4);
		
	    controller.switchState(dialog2,
			 true,
			 4);

	    controller.resetEditor();
	}
	
	// Command 36 starts task kind 24 with no parameters.
	if(id == controller.getCommand(36)) {
	    
	    Task task = App.instance.createTask(24,
								   controller,
								   null,
								   null);

	    controller.startTask(task);
	    return;
	}
    }
    
    /**
     * Dispatch user commands related to bookmark editor creation/update.
     *
     * @param id command
     * @param dialog non-null.
     */
    private final void handleState7(Button id, 
				    Dialog dialog) {

	// Return state example: state 7 while editing gives 3, state 7 while not editing gives 37, and
	// state 66 gives 10; the initial 1 remains only for any other state.
	int returnState = 1;

	if(controller.getState() == 7) {
	    
	    if(controller.isEditing()) 
		returnState = 3;
	    else 				
		returnState = 37;
	}
	else if(controller.getState() == 66) {

	    returnState = 10;
	}
	

	// Command 2 leaves to the return state and resets the editor; commands 3 and 8 only redisplay
	// the last base.
	if(dialog.isBkSource()) {
	    
	    if(id == controller.getCommand(2)) {
		
		Dialog dialog2 =
		    controller.createView(returnState);
		
		controller.switchState(dialog2,
			     true,
			     returnState);

		controller.resetEditor();
	    }
	    else if(id == controller.getCommand(3) ||
		    id == controller.getCommand(8)) {
		
		controller.display(controller.getLastBase(),
			     true);

	    }

	    return;
	}
	
	if(id == controller.getCommand(8)) {

	    // The second argument true is passed here, whereas handleState5 passes false for the same
	    // check.
	    if(controller.isBookmarkModified(controller.getBookmark(),
			    true)) {
		
		Dialog dialog2 =
		    controller.createQuestion("Data has been modified.  Discard changes?");
		
		controller.display(dialog2,
			     false);

		return;
	    }

	    Dialog dialog2 =
		controller.createView(returnState);
	    
	    controller.switchState(dialog2,
			 true,
			 returnState);

	    controller.resetEditor();
	    return;
	}
	else if(id == controller.getCommand(36)) {
	    
	    
	    try {
		// The copy is only validated; checkBookmark throws TaskException on a problem, and that is
		// shown as an alert below.
		Bookmark bm = 
		    controller.getBookmark().copy();
		
		controller.checkBookmark(bm, true);
		
		// Task kind 0 receives the controller's bookmark itself as its single parameter, not the
		// validated copy.
		Task task = App.instance.createTask(0,
					 controller,
					 null,
					 new Object[]{
					     controller.getBookmark()});
		
		controller.startTask(task);
		return;
	    }
	    catch(TaskException exc) {
		
		// The alert title is message 34 and its body is the exception's message.
		Dialog dialog2 =
		    controller.createAlert(Messages.get(34),
				 exc.getMessage());
		
		controller.display(dialog2, false);
		return;
	    }
	}
    }
    
    /**
     * Dispatch user commands related to bookmark editor creation/update,
     * related to fs viewing.
     *
     * @param id command
     * @param dialog non-null.
     */
    private final void handleState5(Button id, 
				    Dialog dialog) {

	// Example: state 22 gives return state 18; a state other than 5, 22 or 24 keeps 1.
	int returnState = 1;

	if(controller.getState() == 5) {
	    returnState = 2;
	}
	else if(controller.getState() == 22) {
	    returnState = 18;
	}
	else if(controller.getState() == 24) {
	    returnState = 19;
	}

	if(dialog.isBkSource()) {
	    
	    if(id == controller.getCommand(2)) {
		
		Dialog dialog2 =
		    controller.createView(returnState);
		
		controller.switchState(dialog2,
			     true,
			     returnState);

		controller.resetEditor();
	    }
	    else if(id == controller.getCommand(3) ||
		    id == controller.getCommand(8)) {
		
		controller.display(controller.getLastBase(),
			     true);
	    }

	    return;
	}
	
	if(id == controller.getCommand(8)) {

	    if(controller.isBookmarkModified(controller.getBookmark(),
			    false)) {
		
		Dialog dialog2 =
		    controller.createQuestion("Data has been modified.  Discard changes?");
		
		controller.display(dialog2,
			     false);

		return;
	    }

	    Dialog dialog2 =
		controller.createView(returnState);
	    
	    controller.switchState(dialog2,
			 true,
			 returnState);

	    controller.resetEditor();
	    return;
	}
	else if(id == controller.getCommand(14)) {
	    
	    try { 
		
		// The copy is initialized and validated before it replaces the controller's bookmark, so a
		// TaskException from checkBookmark leaves the stored bookmark unchanged.
		Bookmark bm =
		    controller.getBookmark().copy();
		
		bm.initialize();
		
		controller.checkBookmark(bm, 
							   false);
		
		controller.setBookmark(bm);
		
		// The file system is opened here, then passed both to the new file view and to task kind
		// 19, which receives that view as its parameter.
		FileSystem fs =
		    App.instance.openFileSystem(bm);
		
		FileView fv =
		    controller.createFileView(fs);
		
		Task task = App.instance.createTask(19,
								       controller,
								       fs,
								       new Object[]{
									   fv});
		
		controller.startTask(task);
		return;
	    }
	    catch(TaskException exc) {
		
		Dialog dialog2 =
		    controller.createAlert(Messages.get(34),
				 exc.getMessage());
		
		controller.display(dialog2, false);
		return;
	    }
	}
    }

    /**
     * Handle main menu (top of navigation tree).
     * 
     * @param id
     * @param dialog
     */
    private void handleMainMenu(Button id, 
				Dialog dialog) {

	// From a dialog whose isBkSource() is true, commands 8 and 2 return to the last base and
	// command 44 starts task kind 33 with an empty parameter array; other commands continue below.
	if(dialog.isBkSource()) {
	    
	    if(id == controller.getCommand(8) ||
	       id == controller.getCommand(2)) {
		
		controller.display(controller.getLastBase(),
			     true);
		return;
	    }
	    else if(id == 
		    controller.getCommand(44)) {
		
		Task task =
		    App.instance.createTask(33,
				controller,
				null,
				new Object[]{});

		controller.startTask(task);
		return;
	    }
	}
	
	// Command 7 quits the application in every state this handler serves.
	if(id == controller.getCommand(7)) {

	    App.instance.quit();
	    return;
	}
	else if(id == controller.getCommand(8)) {
	    
	    // Example: in state 16, command 8 targets state 14 and reuses the toolbar of
	    // FileView.getLastView(); in state 1 no branch matches, dialog2 stays null and nothing
	    // changes.
	    int newState = -1;

	    Dialog dialog2 = null;

	    /** Sub-menus of file views return to the last view: */
	    if(controller.getState() == 16) {
		newState = 14;

		FileView fv =
		    FileView.getLastView();

		// Without a last view there is no toolbar to return to, and the null check below ends the
		// command.
		if(fv != null)
		    dialog2 = fv.getToolbar();
	    }
	    else if(controller.getState() == 17) {
		newState = 15;

		FileView fv =
		    FileView.getLastView();

		if(fv != null)
		    dialog2 = fv.getToolbar();
	    }
	    else if(controller.getState() == 40) {
	    
		newState = 13;
		dialog2 = controller.createView(newState);
	    }
	    else if(controller.getState() == 54) {

		newState = 60;

		dialog2 =
		    controller.createView(newState);
	    }

	    if(dialog2 == null) {
		if(log.isDebugEnabled())
		    log.debug("expected view, but found none.");

		return;
	    }

	    
	    controller.switchState(dialog2, 
			 true,
			 newState);

	    return;
	}
	else if(id == controller.getCommand(10)) {
	    
	    // The dialog's source must be a FilterList; the selection index is bounds-checked before
	    // it is mapped to a state.
	    FilterList list =
	    (FilterList)dialog.getSource();
	    
	    int index = 
		list.getSelectedIndex();

	    if(index < 0 ||
	       index >= list.getItemCount()) {
		
		if(log.isDebugEnabled()) 
		    log.debug("invalid selection: "+
                              index);
		return;
	    }

	    int newState = -1;

	    // In state 1 the first four entries map to states 2, 3, 4 and 53; entry 4 maps to 51 only
	    // while Logger.getLevel() is not 5.
	    if(controller.getState() == 1) {	 
		
		if(index == 0)
		    newState = 2;
		else if(index == 1)
		    newState = 3;
		else if(index == 2)
		    newState = 4;
		else if(index == 3) 
		    newState = 53;
		else if(index == 4 &&
			Logger.getLevel() != 5)
		    newState = 51;
		else {
		    // Any other entry is treated as a script: its label is looked up with ScriptLink.find
		    // and run with task kind 20.
		    String scriptName = 
			list.getSelectedItem().getLabel();
			
		    if(log.isDebugEnabled())
			log.debug("script: "+scriptName);
			
		    /** run script. */
		    ScriptLink script =
			ScriptLink.find(scriptName);
			
		    if(script ==  null) {
			log.error("missing script: "+scriptName);
			return;
		    }

		    Task task =
			App.instance.createTask(20,
				    controller,
				    null,
				    new Object[]{script});
			
		    controller.startTask(task);
			
		    return;
		}
	    }
	    else if(controller.getState() == 16) {
		
		// In the other menu states only indexes 0 and 1 map; for example, state 40 gives 41 or 42.
		if(index == 0)
		    newState = 18;
		else if(index == 1)
		    newState = 20;
	    }
	    else if(controller.getState() == 17) {
		
		if(index == 0)
		    newState = 19;
		else if(index == 1)
		    newState = 21;
	    }
	    else if(controller.getState() == 40) {
		
		if(index == 0)
		    newState = 41;
		else if(index == 1)
		    newState = 42;
	    }
	    else if(controller.getState() == 54) {

		if(index == 0)
		    newState = 55;
		else if(index == 1)
		    newState = 56;
	    }


	    Dialog dialog2 = controller.createView(newState);
	    controller.switchState(dialog2, true, newState);
	    return;
	}
	else if(id == controller.getCommand(46)) {

	    // The info view's buttons are replaced: command 8 is always added, and command 44 as well
	    // unless the application name ends with the suffix tested below.
	    Dialog dialog2 =
		controller.createInfoView("About",
			     App.instance.getAboutText());
	    
	    ((DialogView)dialog2.getSource()).clearButtons();

	    ((DialogView)dialog2.getSource()).addButton(controller.getCommand(8));
	
	    if(!App.instance.getName().endsWith("cFTP"))
	    ((DialogView)dialog2.getSource()).addButton(controller.getCommand(44));

	    controller.display(dialog2, false);
	    return;
	}
    }
    
    /**
     * Handle menu in between state.
     * 
     * @param id
     * @param dialog
     */
    private void handleMenuSelection(Button id, 
				     Dialog dialog) {

	if(id == controller.getCommand(8)) {

	    int newState = -1;
	    
	    // Example: from state 37 command 8 returns to 3, and from 55 to 54.
	    if(controller.getState() == 2) 
		newState = 1;
	    else if(controller.getState() == 18)
		newState = 16;
	    else if(controller.getState() == 19) 
		newState = 17;
	    else if(controller.getState() == 37)
		newState = 3;
	    else if(controller.getState() == 41)
		newState = 40;
	    else if(controller.getState() == 55)
		newState = 54;

	    Dialog dialog2 = controller.createView(newState);
	    controller.switchState(dialog2, true, newState);

	    return;
	}
	else if(id == controller.getCommand(10)) {
	    
	    FilterList list =
	    (FilterList)dialog.getSource();

	    int index = list.getSelectedIndex();

	    if (index < 0 ||
		index >= list.getItemCount()) {
		
		if(log.isDebugEnabled()) 
		    log.debug("invalid selection: "+
                              index);
		return;
	    }

	    // The selected label is compared with each bookmark type name; a stored template for that
	    // type is preferred, otherwise a fresh bookmark of the type is built.
	    String type = 
		list.getSelectedItem().getLabel();

	    Bookmark bm = null;

	    if(type.equals(Bookmark.getTypeName(Bookmark.MENU_KIND_FIRST))) {
		bm = Bookmark.getTemplate(Bookmark.MENU_KIND_FIRST);

		if(bm == null) {
		    bm = new Bookmark(Bookmark.MENU_KIND_FIRST);
		}
	    }
	    else if(type.equals(Bookmark.getTypeName(Bookmark.MENU_KIND_SECOND))) {
		bm = Bookmark.getTemplate(Bookmark.MENU_KIND_SECOND);

		if(bm == null) {
		    bm = new Bookmark(Bookmark.MENU_KIND_SECOND);
		}
	    }
	    else if(type.equals(Bookmark.getTypeName(Bookmark.MENU_KIND_THIRD))) {
		bm = Bookmark.getTemplate(Bookmark.MENU_KIND_THIRD);
		
		if(bm == null) {
		    bm = new Bookmark(Bookmark.MENU_KIND_THIRD);
		}
	    }
	    else if(type.equals(Bookmark.getTypeName(Bookmark.MENU_KIND_FOURTH))) {
		bm = Bookmark.getTemplate(Bookmark.MENU_KIND_FOURTH);
		
		if(bm == null) {
		    bm = new Bookmark(Bookmark.MENU_KIND_FOURTH);
		}
	    }
	    else if(type.equals(Bookmark.getTypeName(Bookmark.CACHE_KIND))) {
		
		// Outside state 37 the cache type is browsed at once instead of edited: its file system is
		// opened and task kind 19 starts with a new file view.
		if(controller.getState() != 37) {
		    try {
			FileSystem fs =
			    App.instance.openFileSystem(Bookmark.getCacheBookmark());
			
			
			// A null file system means there is nothing to browse, so an info view with messages
			// 150 and 305 is shown instead.
			if(fs == null) {
			    
			    Dialog dialog2 =
				controller.createInfoView(Messages.get(150),
					     Messages.get(305));
			    
			    controller.display(dialog2, false);
			    return;
			}
			
			FileView fv =
			    controller.createFileView(fs);
			
			Task task = App.instance.createTask(19,
								       controller,
								       fs,
								       new Object[]{
									   fv});
			
			controller.startTask(task);
		    }
		    catch(Exception exc) {

			// Any exception while opening is logged with its cause and shown as an alert titled
			// with message 34.
			log.errorWithCause("problem",
                                    exc);
			controller.display(controller.createAlert(Messages.get(34), exc.getMessage()), false);
		    }
		
		    return;
		}
		
		// In state 37 a new cache-kind bookmark is created and goes on to the editor like the
		// other types.
		bm = new Bookmark(Bookmark.CACHE_KIND);	
	    }

	    // A label that matches no type leaves bm null, and that null is stored as well.
	    controller.setBookmark(bm);
	    
	    
	    // Next-state example: state 2 leads to 5, 41 to 44 and 55 to 57.
	    int nxt = -1;
	    
	    if(controller.getState() == 2) 
		nxt = 5;
	    else if(controller.getState() == 18)
		nxt = 22;
	    else if(controller.getState() == 19)
		nxt = 24;
	    else if(controller.getState() == 37)
		nxt = 7;
	    else if(controller.getState() == 41)
		nxt = 44;
	    else if(controller.getState() == 55)
		nxt = 57;
		  
	    Dialog dialog2 =
		controller.createView(nxt);

	    controller.switchState(dialog2, 
			 true,
			 nxt);

	    return;
	}
    }
    
    /**
     * Handle selection of a proxy/gate kind for a new entry.
     * 
     * @param id
     * @param dialog
     */
    private void handleState65(Button id, 
			       Dialog dialog) {

	if(id == controller.getCommand(8)) {

	    // Command 8 always returns to state 10.
	    int newState = 10;
	    Dialog dialog2 = controller.createView(newState);
	    controller.switchState(dialog2, true, newState);
	    return;
	}
	else if(id == controller.getCommand(10)) {
	    
	    FilterList list =
		(FilterList)dialog.getSource();

	    int index = list.getSelectedIndex();

	    if (index < 0 ||
		index >= list.getItemCount()) {
		
		if(log.isDebugEnabled()) 
		    log.debug("invalid selection: "+
                              index);
		return;
	    }

	    Bookmark bm = null;

	    // Indexes 0 to 4 map to the five gate kinds in order; a higher index leaves bm null.
	    if(index == 0)
		bm = new Bookmark(Bookmark.GATE_KIND_FIRST);
	    else if(index == 1)
		bm = new Bookmark(Bookmark.GATE_KIND_SECOND);
	    else if(index == 2)
		bm = new Bookmark(Bookmark.GATE_KIND_THIRD);
	    else if(index == 3)
		bm = new Bookmark(Bookmark.GATE_KIND_FOURTH);
	    else if(index == 4)
		bm = new Bookmark(Bookmark.GATE_KIND_FIFTH);

	    controller.setBookmark(bm);

	    // Every gate kind goes to state 66, which is also the state handleListState uses for
	    // editing an entry from state 10.
	    int nxt = 66;
	    Dialog dialog2 = controller.createView(nxt);
	    controller.switchState(dialog2, true, nxt);
	    return;
	}
    }

    /**
     * Handle bookmark list states.
     * 
     * @param id
     * @param dialog
     */
    private void handleListState(Button id, 
				 Dialog dialog) {

	// For a dialog whose isBkSource() is true, only command 8 acts, redisplaying the last base;
	// everything else is dropped.
	if(dialog.isBkSource()) {

	    if(id == controller.getCommand(8)) {
		
		controller.display(controller.getLastBase(), true);
	    }
	    return;
	}

	if(id == controller.getCommand(8)) {

	    int newState = -1;

	    // Example: states 10 and 11 both return to 4, and state 42 returns to 40.
	    if(controller.getState() == 3)
		newState = 1;
	    else if(controller.getState() == 20)
		newState = 16;
	    else if(controller.getState() == 21)
		newState = 17;
	    else if(controller.getState() == 10)
		newState = 4;
	    else if(controller.getState() == 11)
		newState = 4;
	    else if(controller.getState() == 42)
		newState = 40;
	    else if(controller.getState() == 56)
		newState = 54;

	    Dialog dialog2 = controller.createView(newState);
	    controller.switchState(dialog2, true, newState);
	    return;
	}

	if(id == controller.getCommand(13)) {

	    int newState = -1;

	    // Command 13 starts a new entry: state 3 goes to 37 and state 10 goes to 65, with the
	    // editing flag cleared; handleState7 later reads that flag to choose its return state.
	    if(controller.getState() == 3) {
		newState = 37;
		controller.setEditing(false);
	    }
	    else if(controller.getState() == 10) {
		newState = 65;
		controller.setEditing(false);
	    }

	    Dialog dialog2 = controller.createView(newState);
	    controller.switchState(dialog2, true, newState);
	    return;
	}

	if(id == controller.getCommand(9)) {
	    return;
	}

	// The commands below act on the selected entry, found by its label with Bookmark.find; an
	// unknown label only logs a warning.
	String name =
	    ((FilterList)dialog.getSource()).getSelectedItem().getLabel();

	Bookmark bm =
	    Bookmark.find(name);

	if(bm == null) {
	    log.warn("no such server: "+name);
	    return;
	}

	if(id == controller.getCommand(12)) {

	    // Task kind 1 gets the found bookmark as its only parameter.
	    Task task =
		App.instance.createTask(1,
				controller,
				null,
				new Object[]{bm});

	    controller.startTask(task);
	    return;
	}

	if(id == controller.getCommand(14)) {

	    // Opens the found bookmark and starts task kind 19 with a new file view; any Exception is
	    // printed, logged and shown as an alert titled with message 34.
	    try {
		FileSystem fs =
		    App.instance.openFileSystem(bm);

		FileView fv =
		    controller.createFileView(fs);

		Task task =
		    App.instance.createTask(19,
				    controller,
				    fs,
				    new Object[]{fv});

		controller.startTask(task);
	    }
	    catch(Exception exc) {
		exc.printStackTrace();
		log.errorWithCause("problem", exc);
		controller.display(controller.createAlert(Messages.get(34), exc.getMessage()), false);
	    }
	    return;
	}

	if(id == controller.getCommand(11)) {

	    int newState = -1;

	    // Command 11 edits the found bookmark: state 3 leads to 7 and state 10 to 66, with the
	    // editing flag set; handleState7 then returns to 3 or 10 respectively.
	    if(controller.getState() == 3) {
		newState = 7;
		controller.setEditing(true);
	    }
	    else if(controller.getState() == 10) {
		newState = 66;
		controller.setEditing(true);
	    }

	    controller.setBookmark(bm);

	    Dialog dialog2 = controller.createView(newState);
	    controller.switchState(dialog2, true, newState);
	    return;
	}

	if(id == controller.getCommand(35)) {

	    // Details appear as an info view with the entry name as title and bm.toString() as body,
	    // offering only command 8.
	    Dialog dialog2 =
		controller.createInfoView(name,
			     bm.toString());

	    ((DialogView)dialog2.getSource()).clearButtons();
	    ((DialogView)dialog2.getSource()).addButton(controller.getCommand(8));

	    controller.display(dialog2, false);
	    return;
	}

	if(id == controller.getCommand(27)) {

	    // Command 27 duplicates the entry under a name that is not yet taken.
	    Bookmark copy = bm.copy();

	    int i = 1;

	    String copyName;

	    /** find an unused copy name: */
	    do {
		// Example: with source value "srv" and an entry named "srv (copy#1)" already present, the
		// loop tries "srv (copy#1)", then "srv (copy#2)", and stops there if that name is free.
		copyName = bm.getProperty(Bookmark.SOURCE_KEY)+" (copy#"+(i++)+")";
	    } while(Bookmark.find(copyName) != null);

	    copy.setProperty(Bookmark.NAME_KEY, copyName);
	    copy.initialize();

	    // Task kind 0 gets the renamed, initialized copy plus a plain Object as a second
	    // parameter, unlike the one-element array handleState7 passes.
	    Task task =
		App.instance.createTask(0,
				controller,
				null,
				new Object[]{copy, new Object()});

	    controller.startTask(task);
	    return;
	}
    }
    
    /**
     * Handle settings menu.
     * 
     * @param id
     * @param dialog
     */
    private void handleSettingsMenu(Button id, 
				    Dialog dialog) {

	if(id == controller.getCommand(8)) {

	    // Command 8 always returns to state 1.
	    Dialog dialog2 = controller.createView(1);
	    controller.switchState(dialog2, true, 1);
	    return;
	}
	else if(id == controller.getCommand(10)) {
	    
	    FilterList list =
		(FilterList)dialog.getSource();

	    int index = list.getSelectedIndex();

	    if (index < 0 ||
		index >= list.getItemCount()) {
		
		if(log.isDebugEnabled()) 
		    log.debug("invalid selection: "+
                              index);
		return;
	    }

	    /** get menu entry: */
	    String entry =
		list.getSelectedItem().getLabel();

	    // Entries are matched by label, some against fixed English text and others against
	    // Messages texts; a label that matches none is ignored.
	    if(entry.equals("Password")) { 
		
		// The password box is a plain MIDP TextBox with an empty start text, at most 40 characters
		// and NON_PREDICTIVE input.
		TextBox tBElement =
		    new TextBox(Messages.get(122),
				"",
				40,
				TextField.NON_PREDICTIVE);
		
		// setInitialInputMode is only a hint to MIDP; the device may ignore the requested input
		// mode.
		tBElement.setInitialInputMode("MIDP_LOWERCASE_LATIN");
		
		Command cmdOk = 
		    new Command("Ok",
				Command.OK,
				1);
		
		Command cmdCancel = 
		    new Command("Cancel",
				Command.CANCEL,
				2);
		
		Command cmdHelp = 
		    new Command("Help",
				Command.HELP,
				3);
		
		tBElement.addCommand(cmdOk);
		tBElement.addCommand(cmdCancel);
		tBElement.addCommand(cmdHelp);
		
		// The controller is the CommandListener, so Ok, Cancel and Help on this box reach the
		// controller rather than this handler.
		tBElement.setCommandListener(controller);
		
		// The box is shown directly through Display instead of switchState, so the controller's
		// state does not change.
		Display.getDisplay(App.instance).setCurrent(tBElement);
		return;
	    }
	    else if(entry.equals(Messages.get(267))) {
		

		Dialog dialog2 = controller.createView(9);
		controller.switchState(dialog2, true, 
					       9);
		return;
	    }
	    else if(entry.equals("Proxies/Gates")) {

		Dialog dialog2 = controller.createView(10);
		controller.switchState(dialog2, true, 
					       10);
		return;
	    }
	    else if(entry.equals(Messages.get(270))) {
		
		Dialog dialog2 = controller.createView(12);
		controller.switchState(dialog2, true, 
					       12);
		return;
	    }
	    else if(entry.equals(Messages.get(271))) {
		
		Dialog dialog2 = controller.createView(13);
		controller.switchState(dialog2, true, 
					       13);
		return;
	    }
	    else if(entry.equals(Messages.get(266))) {
		
		Dialog dialog2 = controller.createView(52);
		controller.switchState(dialog2, true, 
					       52);
		return;
	    }
	    else if(entry.equals("Scripts")) {
		
		Dialog dialog2 = controller.createView(60);
		controller.switchState(dialog2, true, 
					       60);
		return;
	    }
	}
    }
    
    /**
     * Handle state 12 list.
     * 
     * @param id
     * @param dialog
     */
    private void handleState12(Button id, 
			       Dialog dialog) {

	// For a dialog whose isBkSource() is true, only command 8 acts; all others are dropped.
	if(dialog.isBkSource()) {
	  
	    if(id == controller.getCommand(8)) {
		
		controller.display(controller.getLastBase(), true);
		return;
	    }
	    return;
	}
	
	if(id == controller.getCommand(8)) {
	   
	    Dialog dialog2 = 
		controller.createView(4);
	    controller.switchState(dialog2, true, 
					   4);
	    
	    return;
	}
	
	// The selection index is checked before the command, so an invalid selection blocks both
	// command 12 and command 35.
	FilterList list =
	    (FilterList)dialog.getSource();
	
	int index = list.getSelectedIndex();
	
	if (index < 0 ||
	    index >= list.getItemCount()) {
	    
	    if(log.isDebugEnabled()) 
		log.debug("invalid selection: "+
                      index);
	    return;
	}
	
	if(id == controller.getCommand(12)) {

	    // Task kind 4 receives the list index wrapped in an Integer.
	    Task task = App.instance.createTask(4,
								   controller,
								   null,
								   new Object[]{
								       new Integer(index)});
	    

	    controller.startTask(task);
	    return;
	}
	else if(id == controller.getCommand(35)) {
	    
	    // Editing is handed to App.instance with the index and the controller; no state switch
	    // happens here.
	    App.instance.editEntry(index, controller);
	    return;
	}
    }
    
    /**
     * Handle state 13 list of keys.
     * 
     * @param id
     * @param dialog
     */
    private void handleState13(Button id, 
			       Dialog dialog) {

	if(dialog.isBkSource()) {

	    if(id == controller.getCommand(8)) {
		
		controller.display(controller.getLastBase(), true);
		return;
	    }
	    return;
	}
	
	if(id == controller.getCommand(8)) {
	    
	    Dialog dialog2 = 
		controller.createView(4);
	    controller.switchState(dialog2, true, 
					   4);
	    
	    return;
	}
	
	FilterList list =
	    (FilterList)dialog.getSource();
	
	// The key is the selected item's label; with no selection the key stays null and the command
	// is dropped after a warning.
	String key = list.getSelectedItem() == null ? null :
	    list.getSelectedItem().getLabel();
	
	if(key == null) {
	    
	    log.warn("no such key: "+
                        key);
	    return;
	}
	
	if(id == controller.getCommand(35)) {
	    
	    String value;

	    try {
		// A failing load is logged at debug level only, and nothing is displayed.
		value = App.instance.loadSetting(key);
	    }
	    catch(Exception exc) {

		log.debugWithCause("failed to load key: "+
			       key, exc);
		return;
	    }
	    
	    // A null or empty value is replaced by message 157, so the info view shows that text
	    // instead of an empty body.
	    if(value == null ||
	       value.length() == 0) {
		value = Messages.get(157);
	    }
	    
	    Dialog dialog2 =
		controller.createInfoView(key,
			     value);
	    
	    ((DialogView)dialog2.getSource()).clearButtons();
	    ((DialogView)dialog2.getSource()).addButton(controller.getCommand(8));
	    
	    controller.display(dialog2, false);

	    return;
	}
	else if(id == controller.getCommand(12)) {
	    
	    // Task kind 11 gets the key as its only parameter.
	    Task task = App.instance.createTask(11,
								   controller,
								   null,
								   new Object[]{
								       key});
	    

	    controller.startTask(task);
	    return;
	}
    }
    
    /**
     * Handle access log menu.
     * 
     * @param id
     * @param dialog
     */
    private void handleState51(Button id, 
			       Dialog dialog) {

	/** Let SW backbuttons work: */
	if(dialog.isBkSource()) {
	    
	    // Unlike the other list handlers, false is passed to display here.
	    controller.display(controller.getLastBase(),
			 false);
	    
	    return;
	}

	if(id == controller.getCommand(8)) {
	    
	    // Leaving with command 8 clears the collected log before returning to state 1.
	    Logger.clearLog();
	    
	    Dialog dialog2 = controller.createView(1);
	    controller.switchState(dialog2, true, 1);
	    return;
	}
	else if(id == controller.getCommand(35)) {
	    
	    FilterList list =
		(FilterList)dialog.getSource();
	    
	    int index = list.getSelectedIndex();

	    if (index < 0 ||
		index >= list.getItemCount()) {
		
		if(log.isDebugEnabled()) 
		    log.debug("invalid selection: "+
                              index);
		return;
	    }
		
	    // The list index is used directly in both arrays, so entry i of the list must match entry
	    // i of the messages and of the timestamps.
	    String[] logContent =
		Logger.getMessages();
	    
	    long[] logStamps =
		Logger.getTimestamps();
	    
	    // The title is the entry's millisecond timestamp turned into a Date string, and the body
	    // is the message.
	    Dialog dialog2 =
		controller.createInfoView(new Date(logStamps[index]).toString(),
			     logContent[index]);
	    
	    controller.display(dialog2, false);
	    return;
	}
	else if(id == controller.getCommand(17)) {
	   	
	    // Task kind 2 receives null followed by the full message array.
	    String[] logContent =
		Logger.getMessages();

	    /** create and execute send log task: */
	    Task task =
		App.instance.createTask(2,
				controller,
				null,
				new Object[]{
				    null, 
				    logContent
				    
				});
	    
	    controller.startTask(task);
	    return;
	}
    }
    
    /**
     * Handle user commands related to script interface.
     * 
     * @param id
     * @param dialog
     */
    private void handleScriptState(Button id, 
				   Dialog dialog) {

	/** Let SW backbuttons work: */
	if(dialog.isBkSource()) {
	    
	    controller.display(controller.getLastBase(),
			 true);
	    
	    return;
	}

	// Command 8 returns to state 4.
	if(id == controller.getCommand(8)) {
	    
	    Dialog dialog2 = controller.createView(4);
	    controller.switchState(dialog2, true, 4);
	    return;
	}
	else if(id == controller.getCommand(39)) {
	    
	    FilterList list =
		(FilterList)dialog.getSource();
	    
	    // Items of this list are cast to ScriptLink, so the list must hold ScriptLink entries or a
	    // ClassCastException follows.
	    ScriptLink sl =
		(ScriptLink)list.getSelectedItem();
	    
	    if(sl == null) {
		log.error("missing script!");
		return;
	    }
	    
	    // Task kind 20 is the same kind the main menu uses to run a script chosen by name.
	    Task task =
		App.instance.createTask(20,
				controller,
				null,
				new Object[]{sl});
	    
	    controller.startTask(task);	
	    return;
	}
	else if(id == controller.getCommand(12)) {
	    
	    FilterList list =
		(FilterList)dialog.getSource();
	    
	    ScriptLink sl =
		(ScriptLink)list.getSelectedItem();
	    
	    if(sl == null) {
		log.error("missing script!");
		return;
	    }
	    
	    // Task kind 31 gets the selected script link as its only parameter.
	    Task task =
		App.instance.createTask(31,
				controller,
				null,
				new Object[]{sl});
	    
	    controller.startTask(task);
	    return;
	}
	else if(id == controller.getCommand(35)) {
	    
	    ScriptLink sl =
		(ScriptLink)((FilterList)dialog.getSource()).getSelectedItem();
	    if(sl == null) {
		log.error("missing script!");
		return;
	    }
	    
	    // Details use sl.getName() as title and sl.toString() as body, offering only command 8.
	    Dialog dialog2 =
		controller.createInfoView(sl.getName(),
			     sl.toString());
	    
	    ((DialogView)dialog2.getSource()).clearButtons();
	    ((DialogView)dialog2.getSource()).addButton(controller.getCommand(8));

	    controller.display(dialog2, false);
	    return;
	}

    }
    
    /**
     * Handle user commands related to sync, list of stored syncs.
     * 
     * @param id
     * @param dialog
     */
    private void handleState53(Button id, 
			       Dialog dialog) {

	// The controller's sync is cleared first on every command in this state, so commands 13 and 11
	// store a new one and all other commands leave none.
	controller.setSync(null);
	    
	
	/** Let SW backbuttons work: */
	if(dialog.isBkSource()) {
	    
	    controller.display(controller.getLastBase(),
			 true);
	    
	    return;
	}
	
	if(id == controller.getCommand(8)) {
	    
	    Dialog dialog2 = controller.createView(1);
	    controller.switchState(dialog2, true, 1);
	    return;
	}
	else if(id == controller.getCommand(13)) {
	        
	    // A new SyncSetup is stored before the view of state 61 is built.
	    controller.setSync(new SyncSetup());
	    
	    Dialog dialog2 =
		controller.createView(61);
	    
	    controller.switchState(dialog2, true,61);
	    return;
	}
	else {
	    
	    FilterList list =
		(FilterList)dialog.getSource();
	    
	    int index =
		list.getSelectedIndex();
	    
	    if(index < 0 ||
	       index >= list.getItemCount()) {
		
		if(log.isDebugEnabled()) 
		    log.debug("invalid selection: "+
                              index);
		return;
	    }
		
	    String name =
		list.getSelectedItem().getLabel();

	    if(name == null) {
		return;
	    }
		
	    
	    if(id == controller.getCommand(39)) {
		
		// Task kind 20 is also used for scripts; here it gets the SyncSetup loaded by name.
		SyncSetup ss =
		    SyncSetup.load(name);
		
		/** Create execute sync task: */
		Task task =
		    App.instance.createTask(20,
				    controller,
				    null,
				    new Object[]{ss});	

		controller.startTask(task);
		return;
	    }
	    else if(id == controller.getCommand(11)) {
		
		SyncSetup setup =
		    SyncSetup.load(name);
		
		if(setup == null) {
		    return;
		}
		
		/** transfer sync to controller: */
		controller.setSync(setup);
		
		// createDialog receives the loaded setup, whereas the new-sync path above uses
		// createView(61).
		Dialog dialog2 =
		    controller.createDialog(61, setup);

		controller.switchState(dialog2, true,
						      61);
		return;
	    }
	    else if(id == controller.getCommand(12)) {
		
		try {
		    // Null content is written under the name with true as the third argument; a
		    // TaskException is only logged, and the list is rebuilt either way.
		    SyncSetup.write(name, null, true);
		}
		catch(TaskException te) {
		    
		    log.errorWithCause("unexpected: ", 
					   te);
		}


		/** Redisplay the list without the deleted sync: */
		Dialog dialog2 =
		    controller.createView(53);
		
		controller.switchState(dialog2, true, 53);
		return;
	    }
	    else if(id == controller.getCommand(35)) {
		SyncSetup ss =
		    SyncSetup.load(name);
		
		if(ss == null) {
		    return;
		}
		
		// Details show the name as title and ss.toString() as body, offering only command 8.
		Dialog dialog2 =
		    controller.createInfoView(name,
				 ss.toString());
		
		((DialogView)dialog2.getSource()).clearButtons();
		((DialogView)dialog2.getSource()).addButton(controller.getCommand(8));
		
		controller.display(dialog2, false);
		return;
	    }
	}    
    }
	
    /**
     * Handle user commands related to certificate list.
     * 
     * @param id
     * @param dialog
     */
    private void handleState52(Button id, 
			       Dialog dialog) {

	/** Let SW backbuttons work: */
	if(dialog.isBkSource()) {
	    
	    controller.display(controller.getLastBase(),
			 true);
	    
	    return;
	}
	

	if(id == controller.getCommand(8)) {
	    
	    // Command 8 returns to state 4.
	    Dialog dialog2 = controller.createView(4);
	    controller.switchState(dialog2, true, 4);
	    return;
	}
	else if(id == controller.getCommand(35)) {
	    
	    FilterList list =
		(FilterList)dialog.getSource();
	    
	    String name = list.getSelectedItem().getLabel();
		
	    if(name == null) {
		log.warn("null selection");
		return;
	    }
	    
	    // Showing the certificate is handed to App.instance with the selected label and the
	    // controller.
	    App.instance.showCertificate(name,
						  controller);
	    return;
	}
	else if(id == controller.getCommand(12)) {
	    
	    FilterList list =
		(FilterList)dialog.getSource();
	    
	    String name = list.getSelectedItem().getLabel();
		
	    if(name == null) {
		log.warn("null selection");
		return;
	    }
	    
	    /** Create delete certificate task: */
	    Task task =
		App.instance.createTask(9,
				controller,
				null,
				new Object[]{name});

	    controller.startTask(task);
	    return;
	}
    }
	
    /**
     * Handle commands when connected with active (sharable) connection(s).
     * 
     * @param id
     * @param dialog
     */
    private final void handleConnectedState(Button id,
					    Dialog dialog) {

	if(log.isDebugEnabled())
	    log.debug("connected state command: "+
                         id.getIdentifier());
	
	
	/** do view setup: */
	FileView fv = 
	    controller.getCurrentFileView();
	
	// The toolbar's source must be a FilterList; its identity is compared with dialog.getSource()
	// below to tell toolbar commands from menu commands.
	FilterList fl =
    	    (FilterList)fv.getToolbar().getSource();
	
	
	// Dialogs are tested in a fixed order: side menu, popup menu, the loaded flag, the toolbar
	// list and finally the action menu; the first match handles the command.
	if(fv.getSideMenu() != null &&
	   dialog == fv.getSideMenu()) {
	    
	    /** Handle back */
	    if(id == controller.getCommand(8)) {
	    
		// Both menus are cleared, because the popup is only opened from within the side menu.
		fv.setSideMenu(null);
		fv.setPopupMenu(null);
		controller.resetEditor();
		controller.display(fv.getToolbar(), true);
		return;
	    }
	    else if(id == controller.getCommand(12)) {
		
		Filter filter = 
		    (Filter)((FilterList)dialog.getSource()).getSelectedItem();
		
		if(filter == null)
		    return;
		
		// Task kind 29 gets the selected filter and the side menu dialog.
		Task task = App.instance.createTask(29,
								       controller,
								       null,
								       new Object[]{
									   filter,
									   dialog});
		
		controller.startTask(task);
		return;
	    }
	    else if(id == controller.getCommand(11)) {
		
		
		Filter filter = 
		    (Filter)((FilterList)dialog.getSource()).getSelectedItem();
		
		if(filter == null)
		    return;

		/** User wants to edit a filter: */
		Dialog dialog2 =
		    controller.createFilterEditor(filter);
				
		// The editor dialog is registered as the popup so that its commands are recognised by the
		// popup branch below.
		fv.setPopupMenu(dialog2);

		controller.display(dialog2, true);
		return;
	    }
	    else if(id == controller.getCommand(13)) {
		
		// createFilterEditor(null) opens the editor without an existing filter.
		Dialog dialog2 =
		    controller.createFilterEditor(null);
		
		fv.setPopupMenu(dialog2);
		
		controller.display(dialog2, true);
		return;
	    }
	    else if(id == controller.getCommand(10)) {

		Filter filter = 
		    (Filter)((FilterList)dialog.getSource()).getSelectedItem();
		
		if(filter == null)
		    return;

		// Applying a filter refreshes the list, closes both menus and shows the toolbar again.
		fv.setFilter(filter);
		
		fv.refreshList();

		fv.setSideMenu(null);
		fv.setPopupMenu(null);
		controller.display(fv.getToolbar(), true);
		return;
	    }
	    else if(id == controller.getCommand(9)) {

		// Task kind 8 here gets the fixed string "14_filter" instead of the state number
		// commandAction passes.
		Task task =
		    App.instance.createTask(8,
				controller,
				null,
				new Object[]{"14_filter"});

		controller.startTask(task);
		return;
	    }


	    // Any other command on the side menu is dropped.
	    return;
	    
	}
	
	if(fv.getPopupMenu() != null &&
	   dialog == fv.getPopupMenu()) {

	    
	    /** Handle back */
	    if(id == controller.getCommand(8)) {

		// Only the popup is cleared; the side menu stays and is shown again.
		fv.setPopupMenu(null);
		controller.display(fv.getSideMenu(), true);
		return;
	    }	
	    else if(id == controller.getCommand(36)) {
		    
		// Task kind 27 gets the filter held by the controller's editor and the side menu dialog.
		Filter fr =
		    controller.getEditedFilter();
		
		Task task =
		    App.instance.createTask(27,
				controller,
				null,
				new Object[]{
				    fr, 
				    fv.getSideMenu()});
		    
		controller.startTask(task);
		return;
	    }
	    else if(id == controller.getCommand(9)) {

		Task task =
		    App.instance.createTask(8,
				controller,
				null,
				new Object[]{"14_filter"});

		controller.startTask(task);
		return;
	    }
	    
	    return;
	}
	
	// The loaded flag is set by command 31 below; command 8 after that brings back the toolbar and
	// clears the flag. This check runs before the toolbar check, so it also catches command 8 from
	// the toolbar.
	if(fv.isLoaded() &&
	   id == controller.getCommand(8)) {
		
	    controller.display(fv.getToolbar(), true);
	    fv.setLoaded(false);
	    return;
	}

	    
	if(dialog.getSource() == fl) {
		    
	    // Command 8 while the list is multi-select is the counterpart of command 23 below: both
	    // call toggleCommands and then scheduleUpdate.
	    if(id == controller.getCommand(8) &&
	       fl.isMultiSelect()) {

		
		fv.toggleCommands();

		
		fv.scheduleUpdate();
		
		return;
	    }
	    else if(id == controller.getCommand(30)) {

		/** construct display filter side menu: */
		Dialog dialog2 =
		    controller.createFilterMenu();
		
	    	// The filter menu is stored as the side menu so that its commands reach the side-menu
	    	// branch above.
	    	fv.setSideMenu(dialog2);		
		controller.display(dialog2, true);
		return;
	    }
	    else if(id == controller.getCommand(31)) {


		// A titled dialog with messages 255 and 265 is shown; the loaded flag is then set before
		// the filter is dropped and the list refreshed, so command 8 afterwards hits the loaded
		// branch above.
		Dialog dialog2 =  
		    controller.createTitledDialog(Messages.get(255),
						 Messages.get(265));
		
		controller.display(dialog2, false);
		
		fv.setLoaded(true);
		
		fv.setFilter(null);
		
		fv.refreshList();
		
		return;
	    }
	    else if(id == controller.getCommand(21) &&
		    !fl.isMultiSelect()) {

		// Task kind 18 is created without parameters.
		Task task = App.instance.createTask(18,
								       controller,
								       null,
								       null);
		
		controller.startTask(task);
		return;
	    }
	    else if(id == controller.getCommand(22) &&
		    !fl.isMultiSelect()) {
		
		/** Navigate to the upper directory: */
		try {
		    // The parent is resolved from the focused file with ".."; its position is reset to 0
		    // and splitPath runs on it before task kind 7 enters it, the same kind command 29 uses
		    // to enter a directory.
		    FileItem parent = 
			fv.getFilesystem().resolvePath(fv.getFocusedFile(),
						       "..");
		    
		    parent.setPosition(0);
		    fv.getFilesystem().splitPath(parent);

		    Task task =
			App.instance.createTask(7,
					controller,
					fv.getFilesystem(),
					new Object[]{ parent });
		    
		    
		    controller.startTask(task);
		    
		}
		catch(Exception exc) {
		    // Any failure is only printed and logged; no alert is shown.
		    exc.printStackTrace();
		    log.errorWithCause("failed to enter upper directory ",
					   exc);
		}
		return;
	    }
	    else if(id == controller.getCommand(23) &&
		    !fl.isMultiSelect()) {
		
		fv.toggleCommands();

		// After toggling, the focused row is marked selected if its index is in range, so the
		// multi-selection starts with that row.
		int index = fl.getSelectedIndex();
		    
		if(index >= 0 &&
		   index < fl.getItemCount()) { 
		    
		    fl.setSelected(index, true);
		}	    

		fv.scheduleUpdate();

		return;
		    
	    }
	    else if(id == controller.getCommand(24) &&
		    !fl.isMultiSelect()) {


		// A browse state of -1 means there is no target state, and the command is dropped.
		int browseState =
		    controller.getBrowseState();
		
		if(browseState == -1)
		    return;

		Dialog dialog2 =
		    controller.createView(browseState);
		
		controller.switchState(dialog2,true, browseState);
		
		return;
	    }
	    else if(id == controller.getCommand(35)) {
		
	
		FileItem selectedFile =
		    (FileItem)fl.getSelectedItem();

		if(selectedFile == null) {
		    
		    return;
		}
	
		
		// Task kind 32 gets the selected file and the view; unlike most branches here, this one
		// also runs in multi-select mode.
		Task task =
		    App.instance.createTask(32,
					   controller,
					   fv.getFilesystem(),
					   new Object[]{
					       selectedFile,
					       fv});
		

		controller.startTask(task);
		return;
	    }
	    else if(id == controller.getCommand(25) &&
		    !fl.isMultiSelect()) {

		// Task kind 6 gets the focused file of the view.
		Task task =
		    App.instance.createTask(6,
					   controller,
					   fv.getFilesystem(),
					   new Object[]{
					       fv.getFocusedFile()});

		controller.startTask(task);
		return;
	    }
	    else if(id == controller.getCommand(26) &&
		    !fl.isMultiSelect()) {
		
		// The paste target is this view's focused file; the sources come from the static selection
		// set by the action menu's first entry.
		FileItem cwd = 
		    fv.getFocusedFile();

		if(cwd == null) {
		    log.error("null cwd");
		    return;
		}

		
		// FileView.getCurrentSelection() is static state shared between all views.
		FileItem[] files = FileView.getCurrentSelection();

		if(files == null || files.length == 0) {

		    log.error("no sources");
		    return;
		}

		/** Create job to start paste operation: */
		Object[] params = new Object[]{ cwd,
					       files, 
					       new Boolean(FileView.isCutMode()),
					       FileView.findViewByFilesystem(files[0].getFileSystem()) 
		};

		// Parameters are the target, the sources, the cut mode, and the view found for the first
		// source's file system.
		Task task =
		    App.instance.createTask(15,
							 controller,
							 null,
							 params);

		controller.startTask(task);
		return;
	    }
	    /** Select multiple files at time.  Do not shift
		views in this case */
	    else if(id == controller.getCommand(27) || 
		    id == controller.getCommand(34)) {
		    
		// Commands 27 and 34 record the selection and open the copy menu; command 34 also turns on
		// cut mode through the comparison below.
		FileRef[] files =
		    fl.getSelectedItems();

		if(files == null) {

		    return;
		}

		FileItem[] selection =
		    new FileItem[files.length];

		if(log.isDebugEnabled())
		    log.debug("selected files: "+
                                 selection.length);

		// Every selected FileRef must be a FileItem, or System.arraycopy throws
		// ArrayStoreException.
		System.arraycopy(files, 0, selection, 0, files.length);


		Dialog dialog2 = fv.getCopyMenu();

		// entries and ids are filled in step, so label i and id i belong to the same menu item.
		EntryList entries = new EntryList(5);
		EntryList ids = new EntryList(5);
		 
		Button[] regViews = fv.getPendingItems();

		if(log.isDebugEnabled())
		    log.debug("registered views: "+
                                 regViews.length);

		// Entry 0 is message 258 and stands for this view; the registered views follow, so menu
		// index k matches views[k-1]. Example: two registered views give three items, and picking
		// item 2 targets views[1].
		entries.add(Messages.get(258));
		// Each item gets a fresh id from App.instance.getIdSource().
		ids.add(App.instance.getIdSource().nextId());
		
		/** Update file views content menu: */
		FileView[] views =
		    new FileView[regViews.length];
		
		for(int i = 0; i < regViews.length; i++) {
		    
		    FileView fv2 = FileView.forCommand(regViews[i]);
		    
		    entries.add(fv2.getTitle().getLabel());
		    ids.add(App.instance.getIdSource().nextId());
		    
		    views[i] = fv2;
		}

		// The selection, cut mode, related views and menu are saved on the view; the action-menu
		// branch below reads them back and clears them.
		fv.setPrevSelection(selection);

		FileView.setCutMode(id ==
						   controller.getCommand(34));

		fv.setRelatedViews(views);
		
		fv.setActionMenu(dialog2);
		
		String[] labels = 
		    new String[entries.size()];
		
		Object[] userIds = 
		    new Object[labels.length];
		
		// Both arrays are sized from entries.size(), so labels and userIds have the same length
		// for the loop below.
		entries.toArray(labels);
		ids.toArray(userIds);
		    
		Item[] litems = 
		    Item.fromLabels(labels);
		
		for(int i = 0; i < litems.length; i++) {
		    litems[i].setUserData(userIds[i]);
		}
		    
		((FilterList)dialog2.getSource()).setItems(litems);
		
		controller.display(dialog2, true);
		
		return;
	    }
	    else if(id == controller.getCommand(29) &&
		    !fl.isMultiSelect()) {
		
		FileItem selectedFile = 
		    (FileItem)fl.getSelectedItem();
		
		if(selectedFile == null) {
		    
		    return;
		}

		/** Only directories (or links to them) can be entered: */
		if(selectedFile.isLink()) {
		
		    // A link is dropped if its target is null or is not a directory.
		    if(selectedFile.getLinkTarget() == null) {
			
			return;
		    }
		    
		    if(!selectedFile.getLinkTarget().isDirectory()) {
			return;
		    }
		    
		}
		else if(!selectedFile.isDirectory()) {
		    return;
		}
	
		/** Create job to enter the directory: */
		Task task =
		    App.instance.createTask(7,
					   controller,
					   selectedFile.getFileSystem(),
					   new Object[]{selectedFile });
		

		controller.startTask(task);
		return;
	    }
	    else if(id == controller.getCommand(40) &&
		    !fl.isMultiSelect()) {
		
		FileItem selectedFile = 
		    (FileItem)fl.getSelectedItem();
		
		if(selectedFile == null) {
		    
		    return;
		}
		
		// The controller's bookmark supplies the name stored in the script link.
		Bookmark bk =
		    controller.getBookmark();
		
		if(bk == null) {
		    throw 
			new RuntimeException("invalid null server!");
		}
		
		if(selectedFile != null &&
		   /** no dirs: */
		   !selectedFile.isDirectory()) {
		    
			    
		    ScriptLink sl = null;
		    
		    String bookmarkName =
			bk.getProperty(Bookmark.NAME_KEY);
		    
		    /** file name without its four character extension: */
		    String name = selectedFile.getName().length() < 4 ? selectedFile.getName() :
			selectedFile.getName().substring(0, selectedFile.getName().length()-4);
		    
		    // Name example: "sync.txt" gives "sync", while "abc" is shorter than four characters
		    // and is kept whole. Without a bookmark name, sl stays null, and that null is still
		    // set as current.
		    if(bookmarkName != null) {
			
			sl = ScriptLink.create(name,
						       bookmarkName,
						       selectedFile.toString());
		    }
		    
		    ScriptLink.setCurrent(sl);
		    
		    // The link is only stored and marked pending; no task is started.
		    ScriptLink.setPending(true);
		    
		    return;
		}

		// Directories reach this throw.
		throw new RuntimeException("invalid file: "+
					    selectedFile);
	    }
	    else if(id == controller.getCommand(33) &&
		    !fl.isMultiSelect()) {
		
		FileItem selectedFile = 
		    (FileItem)fl.getSelectedItem();
		
		if(selectedFile == null) {
		    
		    return;
		}
	
		
		// Task kind 17 gets the selected file.
		Task task =
		    App.instance.createTask(17,
					   controller,
					   fv.getFilesystem(),
					   new Object[]{
					       selectedFile});
		

		controller.startTask(task);
		return;
	    }
	    else if(id == controller.getCommand(12)) {

		// Command 12 acts on all selected items, also outside multi-select mode, and ignores a
		// null or empty selection.
		FileRef[] files =
		    fl.getSelectedItems();

		if(files == null ||
		   files.length == 0) {

		    return;
		}

		FileItem[] selection =
		    new FileItem[files.length];

		System.arraycopy(files, 0, selection, 0, files.length);

		// Task kind 16 gets the copied selection and the view.
		Task task =
		    App.instance.createTask(16,
					   controller,
					   fv.getFilesystem(),
					   new Object[]{
					       selection,
					       fv});

		controller.startTask(task);
		return;
	    }
			
	    // Outside multi-select mode, any other command may belong to a view: FileView.forCommand
	    // finds that view, and its toolbar is shown.
	    if(!fl.isMultiSelect()) {
			
		FileView v = 
		    FileView.forCommand(id);
		
		if(v != null) {
		    
		    controller.display(v.getToolbar(),
						  true);
		}
	    }
	        
	        	
	    return;
	}
	
	
	
	// The action menu is the copy menu stored by commands 27 and 34 above.
	if(dialog == fv.getActionMenu() &&
	   dialog != null) {
	    
	    Dialog dialog2 =
		fv.getActionMenu();
	    
	    if(dialog2 != null && dialog == dialog2) {
		    
		if(id == controller.getCommand(8)) {
		    
		    /** No changes to source file view, so reopen it: */
		    controller.display(fv.getToolbar(),
						  true);

		    // All three saved values are cleared on each exit, so a later copy menu starts from
		    // nothing.
		    fv.setRelatedViews(null);
		    fv.setPrevSelection(null);
		    fv.setActionMenu(null);
		    return;
		}
		/** Display selected views content menu: */
		else if(id == controller.getCommand(10)) {
		    
		    int index =
			((FilterList)dialog2.getSource()).getSelectedIndex();
		    
		    /** Selected here?: */
		    if(index == 0) {
			
			// Picking this view makes the saved selection the shared current selection and this
			// view the active one, ready for command 26.
			FileView.setCurrentSelection(fv.getPrevSelection());

			FileView.setActiveView(fv);
			
			controller.display(fv.getToolbar(),
						      true);
			
			fv.setRelatedViews(null);
			fv.setPrevSelection(null);
			fv.setActionMenu(null);
			return;
		    }
		    /** Selected view?: */
		    else if(index > 0 &&
			    index < ((FilterList)dialog2.getSource()).getItemCount()) {
			
			// The target is the focused file of the chosen related view, followed by the sources,
			// the cut mode and this view, in the same order command 26 uses.
			Object[] params = new Object[]{ 

			    fv.getRelatedViews()[index-1].getFocusedFile(),
			    fv.getPrevSelection(),
			    new Boolean(FileView.isCutMode()),
			    fv
			};
			
			/** create move/copy task: */
			Task task =
			    App.instance.createTask(15,
								 controller,
								 null,
								 params);
			
			controller.startTask(task);
			
			fv.setRelatedViews(null);
			fv.setPrevSelection(null);
			fv.setActionMenu(null);
			
			return;
		    }
		}
		else if(id == controller.getCommand(9)) {

		    // Task kind 8 here gets the fixed string "14_copy".
		    Task task =
			App.instance.createTask(8,
				    controller,
				    null,
				    new Object[]{"14_copy"});

		    controller.startTask(task);
		    return;
		}
	    }
	}
    }

}
