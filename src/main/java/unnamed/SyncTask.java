/*
 * Runs one of many user-requested operations in a file-transfer application, chosen by an integer
 * kind fixed at construction. The kinds include saving and removing bookmarks, filters, sync
 * setups and script links, listing, copying, deleting and renaming files, connecting and
 * disconnecting, downloading help, running scripts and importing a license. The constructor
 * unpacks a loosely typed argument array into the fields that kind needs, run() drives execute(),
 * and the outcome always goes back to the CommandSource through onTaskFinished. Cancellation is
 * shared state: setStatus records a status code and the stopped flag under statusLock, and long
 * work calls checkActive and waitIfPaused so that stop, pause and resume take effect between
 * steps. The dialog must be set before execute runs, because the progress helpers dereference it
 * without a null check.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Task class.
 * 
 */
public final class SyncTask implements Task {

	/** Reference to logger. */
	private static final Logger logger = Logger.getLogger(SyncTask.class);

	/** Task identifier. */
	private final int type;

	/**
	 * Main file system for the task; kind 16 replaces it with the first source's file system, and
	 * kind 20 replaces it with the one it opens to read a script.
	 */
	private FileSystem fileSystem;
	/**
	 * Destination file system: the target's file system for kind 15, and the one created from the
	 * setup's target bookmark for kind 20.
	 */
	private FileSystem destination;
	/**
	 * Source file system, taken only from the first element of sources for kind 15, so
	 * getAffectedFileSystems reports just that one alongside the destination.
	 */
	private FileSystem source;
	/**
	 * Log file names handed to the mailer in kind 2.
	 */
	private String[] logFiles;
	/**
	 * Working item: the directory, file or entry the kind acts on, replaced by the base directory
	 * when kind 19 connects.
	 */
	private volatile FileItem target;
	/**
	 * Items selected for kind 15 (copy) or kind 16 (delete); kind 15 rejects a null or empty array
	 * in the constructor.
	 */
	private FileItem[] sources;
	/**
	 * Kept as a field so setStatus can disconnect the mailer when a kind 2 task is stopped
	 * mid-send.
	 */
	private SmtpMailer logSender;
	/**
	 * Bookmark for kinds 0, 1 and 32; kind 32 may replace it with a permanent copy before storing.
	 */
	private Bookmark bookmark;
	/** Item Name. */
	private String name = "";
	/**
	 * Script source read in kind 20 before it is passed to runScript.
	 */
	private String scriptText;
	/**
	 * Script link for kind 20 (location type and path) and kind 31 (the link to remove).
	 */
	private PropertyFile scriptLink;
	/**
	 * Empty table of capacity 4, created only for kind 20 and passed to runScript as its
	 * parameters.
	 */
	private Hashtable scriptParams;
	/**
	 * When set, kind 20 synchronises two bookmarked servers instead of running a script.
	 */
	private SyncSetup scriptSetup;
	/**
	 * Position of the saved entry that kind 4 removes.
	 */
	private Integer index;
	private FileView view;
	/**
	 * View that kind 19 fills with the listing of the newly connected base directory.
	 */
	private FileView connectView;
	/**
	 * View whose file system supplies the server bookmark for kind 32.
	 */
	private FileView sourceView;
	/**
	 * Optional view that onEvent prunes of removed items after a move or delete.
	 */
	private FileView targetView;

	/**
	 * Items successfully deleted, compared by identity in onEvent when pruning targetView; created
	 * only for kinds 15 and 16.
	 */
	private ObjectList removedEntries;
	/**
	 * Items copied so far in kind 15, added only after copySmart returns for each one.
	 */
	private ObjectList copiedEntries;

	/**
	 * Latest listing from kind 7 or 19, never left null after execute: a null listing becomes an
	 * empty array.
	 */
	private volatile FileItem[] children;

	/**
	 * Set by selectDisconnects when the user cancels or the chosen index is out of range.
	 */
	private boolean cancelled = false;
	/**
	 * HTTP executor held in a field so setStatus can release it if kind 8 or 33 is stopped while a
	 * request is in flight; execute also releases and clears it in a finally block.
	 */
	private HttpRequestExecutor connection;
	/**
	 * Views chosen for disconnection; getAffectedFileSystems reports null until selectDisconnects
	 * has filled it.
	 */
	private FileView[] disconnectViews;

	/** Whether the sources are removed once copied. */
	private boolean move = false;

	/**
	 * Text box whose trimmed contents kind 25 applies as the password.
	 */
	private TextBox passwordBox;
	
	/**
	 * One-slot mutable int handed out through the static getCounter.
	 */
	private int[] counter = new int[1];
	/** Last entered license key. */
	private static String licenseKey = "abcabc";

	/** Monitor used while paused. */
	private int[] pauseLock = new int[1];

	/** Flag to use to see if paused. */
	private volatile boolean paused = false;

	/** Flag to use to see if finished. */
	private volatile boolean finished = false;

	/** Exception that marks this task as stopped. */
	public volatile ProcessStoppedException stopException = null;

	/**
	 * Result code: run sets 0 on success, 2 on a CodedException and 3 on any other throwable;
	 * checkActive turns status 1 into code 26 and anything else into 53; 3 and 4 start a
	 * CancelTask.
	 */
	private volatile int status = 0;

	/** Reference to task callback. */
	private CommandSource manager = null;

	/** Flag to use to see if stopped. */
	private volatile boolean stopped = false;
	/** Flag to use to see if invoked. */
	private volatile boolean invoked = false;

	/** Reference to monitor lock object. */
	private int[] statusLock = new int[0];

	/**
	 * Progress panel whose Canvas receives status lines, text and progress; volatile because
	 * setStatus may read it from another thread.
	 */
	private volatile DisplayPanel dialog = null;

	/**
	 * Filter entry saved by kind 27 or removed by kind 29, matched against stored filters with
	 * equals.
	 */
	private Entry filter;
	/**
	 * List view refreshed with the new filter array after kinds 27 and 29 save.
	 */
	private ItemListView filterList;

	/**
	 * When true, kind 0 stores the bookmark as it is, skipping the copy, rename and reference
	 * updates.
	 */
	private boolean keepBookmark = false;

	/** Description of the chosen attribute action. */
	private String pendingLabel = null;

	/**
	 * Constructs new instance of object.
	 * 
	 * @param type1
	 *            Task type.
	 * @param callback
	 *            CommandSource to use.
	 * @param fs
	 *            FileSystem to use.
	 * @param arguments
	 *            Object[] to use.
	 */
	public SyncTask(final int type1, final CommandSource callback,
			final FileSystem fs, final Object[] arguments) {
		// Only the kind and its arguments are checked here; work happens later in execute on the
		// task thread.
		super();
		// initialization
		this.manager = callback;
		// Created up front so setStatus can flag it and clear its cause without a null check.
		this.stopException = new ProcessStoppedException(this);
		this.type = type1;

		// assign filesystem
		this.fileSystem = fs;
		// assign task args
		switch (type1) {
		// Each case casts arguments by position, so callers must pass exactly the types the kind
		// expects or a ClassCastException is raised here.
		case 0:
			this.bookmark = (Bookmark) arguments[0];
			// Any non-null second argument, whatever its type, switches kind 0 to storing the
			// bookmark unchanged.
			if (arguments.length > 1 && arguments[1] != null) {
				this.keepBookmark = true;
			}
			break;
		case 1:
			this.bookmark = (Bookmark) arguments[0];
			break;
		case 2:
			this.target = (FileItem) arguments[0];
			this.logFiles = (String[]) arguments[1];
			break;
		case 4:
			this.index = (Integer) arguments[0];
			break;
		case 6:
			this.target = (FileItem) arguments[0];
			break;
		case 7:
			this.target = (FileItem) arguments[0];
			break;
		case 8:
			this.name = (String) arguments[0];
			break;
		case 9:
			this.name = (String) arguments[0];
			break;
		case 11:
			this.name = (String) arguments[0];
			break;
		case 15:
			this.target = (FileItem) arguments[0];
			this.sources = (FileItem[]) arguments[1];
			// Only a Boolean TRUE in the third slot makes the copy a move; a missing or other
			// value leaves a plain copy.
			if (arguments.length > 2 && arguments[2] instanceof Boolean
					&& ((Boolean) arguments[2]).booleanValue()) {
				this.move = true;
			}
			if (arguments.length > 3 && arguments[3] instanceof FileView) {
				this.targetView = (FileView) arguments[3];
			}
			// These checks run after the fields are assigned, so the first source is read only
			// once the array is known to be non-empty.
			if (this.target == null) {
				throw new IllegalArgumentException("null target");
			}
			if (this.sources == null || this.sources.length == 0) {
				throw new IllegalArgumentException("invalid source");
			}
			// The target and the first source decide the two file systems reported for this copy.
			this.source = this.sources[0].getFileSystem();
			this.destination = this.target.getFileSystem();
			this.removedEntries = new ObjectList();
			this.copiedEntries = new ObjectList();
			break;
		case 16:
			this.sources = (FileItem[]) arguments[0];
			// With an empty selection the file system passed to the constructor is kept.
			if (this.sources.length > 0) {
				this.fileSystem = this.sources[0].getFileSystem();
			}
			// The optional view is cast without a type test, unlike kind 15.
			if (arguments.length > 1) {
				this.targetView = (FileView) arguments[1];
			}
			this.removedEntries = new ObjectList(this.sources.length);
			break;
		case 17:
			this.target = (FileItem) arguments[0];
			break;
		case 19:
			this.connectView = (FileView) arguments[0];
			break;
		case 20:
			// Either a script link or a sync setup is accepted; any other argument leaves both
			// null.
			if(arguments[0] instanceof PropertyFile) {
				this.scriptLink = (PropertyFile) arguments[0];
			} else if(arguments[0] instanceof SyncSetup) {
				this.scriptSetup = (SyncSetup)arguments[0];
			}
			this.scriptParams = new Hashtable(4);
			break;
		case 25:
			this.passwordBox = (TextBox) arguments[0];
			break;
		case 27:
			this.filter = (Entry) arguments[0];
			// The list view is the source of the supplied panel; kinds 27 and 29 both refresh it
			// after saving.
			this.filterList = (ItemListView) ((DisplayPanel) arguments[1])
					.getSource();
			break;
		case 29:
			this.filter = (Entry) arguments[0];
			this.filterList = (ItemListView) ((DisplayPanel) arguments[1])
					.getSource();
			break;
		case 31:
			this.scriptLink = (PropertyFile) arguments[0];
			break;
		case 32:
			this.target = (FileItem) arguments[0];
			this.sourceView = (FileView) arguments[1];
			// The bookmark is the server of the source view's file system, so kind 32 can set base
			// directories and link scripts on it.
			this.bookmark = this.sourceView.getFileSystem().getServer();
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the task state reported by the manager.
	 * 
	 * @return Returns numeric value.
	 */
	public int getPermission() {
		// Same query as getState, differing only in the final flag passed to the manager.
		return this.manager.getTaskState(this.manager.getCurrentForm(), this,
				true);
	}

	/**
	 * Sets reference to dialog.
	 * 
	 * @param dialog1
	 *            DisplayPanel to use.
	 */
	public void setDialog(final DisplayPanel dialog1) {
		this.dialog = dialog1;
	}

	/** Gets reference to dialog.
	 * @return DisplayPanel
	 */
	public DisplayPanel getDialog() {
		return this.dialog;
	}

	/**
	 * Returns boolean value.
	 * 
	 * @return Returns true/false.
	 */
	public boolean isFinished() {
		return this.finished;
	}

	/** Marks the task as finished (the controller has handled its end). */
	public void markFinished() {
		this.finished = true;
	}

	/**
	 * Shows a status line in the dialog.
	 * 
	 * @param message
	 *            String to use.
	 */
	public void showProgressMessage(final String message) {
		// Throws if dialog was never set; when the panel has no Canvas the line is dropped and not
		// even debug-logged.
		Canvas canvas = (Canvas) this.dialog.getSource();
		if (canvas != null) {
			canvas.addItem(Messages.get(163), message,
					2713272);
			if (logger.isDebugEnabled()) {
				logger.debug(message);
			}
		}
	}

	/**
	 * Shows status message.
	 * 
	 * @param text
	 *            String to use.
	 */
	public void showStatus(final String text) {
		Canvas canvas = (Canvas) this.dialog.getSource();
		if (canvas != null) {
			canvas.setStatusText(text);
		}
	}

	/**
	 * Sets progress.
	 * 
	 * @param percentage
	 *            Number to convert.
	 */
	public void setProgress(final int percentage) {
		Canvas canvas = (Canvas) this.dialog.getSource();
		if (canvas != null) {
			canvas.setProgress(percentage);
		}
	}

	/**
	 * Returns status.
	 * 
	 * @return Returns numeric value.
	 */
	public int getStatus() {
		return this.status;
	}

	/**
	 * Checks active.
	 * 
	 * @throws CodedException
	 *             Exception to handle.
	 */
	public final void checkActive() throws CodedException {
		// Pause is honoured before the stop test, so a task stopped while paused stays blocked
		// until resumed and only then throws.
		waitIfPaused(); // a paused MIDlet's running task waits here (copy loops check every block)
		if (this.stopped) {
			// Example: after setStatus(1) the next call throws CodedException(26); after any other
			// stopping status it throws code 53.
			throw new CodedException(this.status == 1 ? 26 : 53);
		}
	}

	/**
	 * Starts worker.
	 */
	private void startWorker() {
		new CancelTask(this).start();
	}

	/**
	 * Launches asynchronous task.
	 */
	public void run() {
		// Success leaves result as whatever execute returned, often null; failures replace it with
		// the description, a shared failure text and the exception.
		String result = null;
		try {
			result = execute();
			// On success this also marks the task stopped; if a stop already happened, status 0 is
			// ignored by setStatus and the earlier code stays.
			setStatus(0);
		} catch (CodedException e) {
			SyncTask.logger.error(getDescription() + " "
					+ Messages.get(55), e);
			// Code 2 separates expected coded failures from the unexpected exceptions and errors
			// reported as 3 below.
			setStatus(2);
			result = getDescription() + " "
					+ Messages.get(55) + " " + e.toString();
		} catch (Exception e) {
			e.printStackTrace();
			SyncTask.logger.error("task failed. class: "
					+ getClass().getName(), e);
			setStatus(3);
			e.printStackTrace();
			result = getDescription() + " "
					+ Messages.get(55) + " " + e.toString();
		} catch (Error e) {
			SyncTask.logger.error("task failed. class: "
					+ getClass().getName(), e);
			setStatus(3);
			e.printStackTrace();
			result = getDescription() + " "
					+ Messages.get(55) + " " + e.toString();
		} finally {
			if (SyncTask.logger.isDebugEnabled()) {
				SyncTask.logger.debug("task thread finished");
			}
			// Runs on every path, including Errors, so the manager always hears that the task
			// ended together with its final status.
			this.manager
					.onTaskFinished(this, getStatus(), result);
		}
	}

	/**
	 * Return Description.
	 * 
	 * @return Returns String value.
	 */
	public String getDescription() {
		// Kind 32 has no fixed label; it reports pendingLabel once execute knows which attribute
		// action was chosen, and an empty string before that.
		switch (getKind()) {
		case 0:
			return "Bookmark save";
		case 1:
			return "Bookmark remove";
		case 2:
			return "Send report";
		case 4:
			return "Remove";
		case 6:
			return "Make directory";
		case 7:
			return "List";
		case 8:
			return "Online help";
		case 9:
			return "SSL key remove";
		case 11:
			return "SSH key remove";
		case 15:
			return "Copy";
		case 16:
			return "Delete";
		case 17:
			return "Rename file";
		case 18:
			return "Disconnect";
		case 19:
			return "Connect";
		case 20:
			return "Script";
		case 24:
		case 30:
			return "Save settings";
		case 25:
			return "Save password";
		case 26:
			return "Save sync setup";
		case 27:
			return "Save filter";
		case 29:
			return "Filter remove";
		case 31:
			return "Script link remove";
		case 32:
			return (this.pendingLabel == null) ? "" : this.pendingLabel;
		case 33:
			return "Import license";

		default:
			break;
		}

		return "";
	}

	/** Return Task Manager.
	 * @return CommandSource
	 */
	public CommandSource getManager() {
		return this.manager;
	}

	/** Return boolean value.
	 * @return Returns true/false.
	 */
	public boolean isInvoked() {
		return this.invoked;
	}

	/** Sets Invoked flag. */
	public void markInvoked() {
		// Guards against being invoked twice; the flag is never cleared.
		if (this.invoked) {
			throw new RuntimeException(
					"method not expected to be called twice!");
		}

		this.invoked = true;
	}

	/** Returns State.
	 * @return Returns numeric value.
	 */
	public int getState() {
		return this.manager.getTaskState(
				this.manager.getCurrentForm(), this, false);
	}

	/** Pauses. */
	public final void waitIfPaused() {
		// Unsynchronised fast path on the volatile flag so the copy loops pay nothing when not
		// paused.
		if (!this.paused) {
			return;
		}

		// Checking the flag inside the lock before each wait means a resume between the test above
		// and the wait cannot be missed; an interrupt is logged and the method returns even if
		// still paused.
		synchronized (this.pauseLock) {
			try {
				while (this.paused) this.pauseLock.wait(); // no lost wake-up
			} catch (Exception ex) {
				SyncTask.logger.error("waiting problem: ", ex);
			}
		}
	}

	/** Prompt unique name.
	 * @param proposal Name proposed.
	 * @param used Names registered.
	 * @param context Task context.
	 * @return String
	 */
	public static String promptUniqueName(final String proposal,
			final String[] used,
			final Task context) {
		// Returns a name the user accepts, or null when the user cancels input.
		String[] usednames;
		boolean exists;
		boolean inputExists;
		String name1 = proposal;
		if (used == null) {
			usednames = new String[0];
		} else {
			usednames = used;
		}
		exists = false;
		// A non-empty proposal that is not in the used list is returned at once without prompting;
		// one that is used asks whether to overwrite, and accepting returns it.
		if (name1 != null && name1.length() > 0) {
			for (int i = 0; i < usednames.length; i++) {
				if (usednames[i].equals(name1)) {
					if (context.getManager().confirm(
							Messages.get(153),
							Messages.get(49) + "\n" + name1,
							context)) {
						return name1;
					}
					exists = true;
					break;
				}
			}
		}

		/* get from user */
		if (name1 == null || name1.length() == 0 || exists) {
			while (true) {
				name1 = context.getManager().getTextInput(
						Messages.get(153),
						Messages.get(48),
						TextField.NON_PREDICTIVE, (name1 == null) ? "" : name1,
						context);
				// Null from the input dialog means cancel and is passed straight back to the
				// caller.
				if (name1 == null) {
					return null;
				}
				if (name1.length() == 0) {
					context.getManager().showMessage(
							Messages.get(34),
							Messages.get(52), context);
					continue;
				}
				/* overwrite old ? */
				inputExists = false;
				// Matching is exact and case-sensitive. Example: used {"a","b"}, user types "b"
				// and declines overwrite, so the prompt reopens with "b" prefilled.
				for (int i = 0; i < usednames.length; i++) {
					if (usednames[i].equals(name1)) {
						inputExists = true;
						break;
					}
				}
				if (!inputExists || context.getManager().confirm(
						Messages.get(153),
						Messages.get(49) + "\n" + name1,
						context)) {
					return name1;
				}
			}
		}
		return name1;
	}

	/**
	 * Resumes.
	 */
	public void resume() {
		// The flag is cleared before notifyAll so woken threads leave their wait loop instead of
		// waiting again.
		this.paused = false;
		synchronized (this.pauseLock) {
			this.pauseLock.notifyAll();
		}
	}

	/** Pauses task. */
	public void pause() {
		// Needs no notification; workers block at their next waitIfPaused or checkActive call.
		this.paused = true;
	}

	/** Return task Type.
	 * @return Returns value.
	 */
	public int getKind() {
		return this.type;
	}

	/**
	 * Handle execution callback.
	 * 
	 * @param taskmanager
	 *            CommandSource to use.
	 * @param command
	 *            Number to use.
	 * @param result
	 *            Object to use.
	 */
	public void onEvent(final CommandSource taskmanager, final int command,
			final Object result) {
		/* refresh view if specified */
		if (this.type == 15 && !this.move) {
			return;
		}
		if (this.type == 15 || this.type == 16) {
			// Rebuilds the target view's list without any item recorded in removedEntries,
			// compared by reference, keeping order and the focused file. Example: files [a,b,c]
			// with b removed gives [a,c].
			if (this.targetView != null && this.removedEntries.size() > 0) {
				FileItem[] files = this.targetView.getFiles();
				ObjectList newlist = new ObjectList();

				for (int i = 0; i < files.length; i++) {
					boolean skip = false;

					for (int j = 0; j < this.removedEntries.size(); j++) {
						if (this.removedEntries.get(j) == files[i]) {
							skip = true;
							break;
						}
					}

					if (!skip) {
						newlist.add(files[i]);
					}
				}

				FileItem[] remaining = new FileItem[newlist
						.size()];
				newlist.toArray(remaining);
				this.targetView.setFiles(remaining,
						this.targetView.getFocusedFile());
			}
		} else if (this.type == 20) {
			// A finished script task may have changed menu entries, so the menu is rebuilt.
			AppController.instance.updateMenu();
		}
	}

	/**
	 * Executes Task.
	 * 
	 * @throws CodedException
	 *             Exception to handle.
	 * @return Returns text value.
	 */
	protected String execute() throws CodedException {
		String newName;
		FileItem[] childFiles;
		Connection conn;
		String message;
		InputStream is;
		String folderName;
		StringBuffer buffer;
		CodedException errorcause = null;
		Bookmark newBookmark;

		// Each case returns a message for the manager or null; failures leave as CodedException,
		// mostly code 26 when the user declines a confirmation.
		switch (this.type) {
		case 0:
			// Stores the original object as it is, with no copy, collision check or reference
			// update.
			if (this.keepBookmark) {
				Bookmark.store(this.bookmark);
				return Messages.get(97);
			}
			// Works on a permanent copy so the original bookmark stays intact until
			// replaceBookmark swaps them.
			newBookmark = this.bookmark.copy();
			newBookmark.markPermanent();
			
			getManager().checkBookmark(newBookmark, true);

			// When the name is unchanged and non-empty, the copy is stored directly and the
			// collision prompt and reference rewrite are skipped.
			if (newBookmark.getAttribute(Bookmark.ATTR_NAME)
					.equals(this.bookmark.getAttribute(Bookmark.ATTR_NAME)) &&
					!this.bookmark.getAttribute(Bookmark.ATTR_NAME).equals("")) {
				Bookmark.store(newBookmark);
				return
						Messages.get(97);

			}

			// A name already used by another bookmark sends the user through promptUniqueName;
			// cancelling there aborts with code 26.
			if (Bookmark.findByName(newBookmark.getAttribute(Bookmark.ATTR_NAME))
					!= null) {
				newName = newBookmark.getAttribute(Bookmark.ATTR_NAME);
				newName = promptUniqueName(
						newName,
						Bookmark.getNames(2),
						this);
				if (newName == null) throw new CodedException(26); newBookmark.setAttribute(Bookmark.ATTR_NAME,
						newName);
			}

			// Removes the old bookmark and stores the new one after repointing gates, sync setups
			// and script links to the new name.
			replaceBookmark(this.bookmark, newBookmark);
			return Messages.get(97);
		case 1:
			if (!getManager().confirm(Messages.get(18),
					"Really remove " + this.bookmark.getAttribute(Bookmark.ATTR_NAME) + " ?", this)) {
				throw new CodedException(26);
			}
			// removeBookmark asks for further confirmations when sync setups or gated bookmarks
			// depend on this one.
			return removeBookmark(this.bookmark, true);
		case 2:
			showProgressMessage(Messages.get(161));
			if (!getManager().confirm(
					Messages.get(18),
					"Do you want to send the log file by Email?  "
							+ "For more information say 'no' here and view the online help or read the "
							+ "documentation at http://www.filetool.example/ .",
							this)) {
				throw new CodedException(26);
			}
			// The mailer is kept in a field so a stop can disconnect it during sending.
			this.logSender = new SmtpMailer();

			this.logSender.sendBugReport(this.logFiles, this);
			return Messages.get(160);
		case 4:
			/* remove saved idx */
			AppController.instance.removeEntry(this.index.intValue(), this);
			return null;
		case 6:
			// validate input
			if (this.target == null) {
				// A null or non-directory target is a programming error, so it surfaces as a
				// RuntimeException and run reports status 3.
				throw new RuntimeException("Null cwd");
			}
			if (!this.target.isDirectory()) {
				throw new RuntimeException(
						"cwd has to be dir");
			}
			// get directory name from user
			folderName = getManager().getTextInput(Messages.get(153),
					"Enter directory name:", TextField.NON_PREDICTIVE, "", this);
			// Null input means the user cancelled; the second argument false is also passed for
			// the empty-name case below.
			if (folderName == null) {
				throw new CodedException(26,
						false);
			}
			folderName = folderName.trim();
			/* validate */
			if (folderName.length() == 0) {
				throw new CodedException(52,
						false);
			}
			// only allow simple path
			folderName = folderName.replace('\\', '/');
			if (folderName.equals("/")) {
				throw new CodedException(76,
						"Cannot create file system root.");
			}
			int slashIndex = folderName.indexOf('/');
			if (slashIndex != -1 && slashIndex != folderName.length() - 1) {
				throw new CodedException(76,
						"Invalid input");
			}
			showProgressMessage(Messages.get(101) + " " + folderName);
			FileItem newDir = this.fileSystem.makeDirectory(this.target,
					folderName, this);
			// refresh dir contents
			showProgressMessage(Messages.get(38) + " " + this.target.toString());
			// The parent is relisted so the view shows the new directory, and it stays focused on
			// the parent.
			childFiles = this.target.getFileSystem().list(this.target,
					false, this);
			FileView currentView = FileView
					.findViewByFilesystem(this.fileSystem);
			currentView.setFiles(childFiles, this.target);
			return Messages.get(102) + newDir.toString();
		case 7:
			// get dir contents
			this.fileSystem.splitPath(this.target);
			String targetdir = this.target.toString();
			showProgressMessage(Messages.get(38) + " " + targetdir);
			this.children = this.fileSystem.list(
					this.target,
					false, this);
			if (this.children == null) {
				this.children = new FileItem[0];
			}
			FileView dirView = FileView
					.findViewByFilesystem(this.fileSystem);
			if (dirView != null) {
				dirView.setFiles(this.children, this.target);
			} else if (SyncTask.logger.isWarnEnabled()) {
				SyncTask.logger.warn(
						"cannot set directory contents " + "on null  filesystem view");
			}

			return null;
		case 15:
			// The confirmation counts selections, with a singular or plural wording for one item
			// or several.
			if (!getManager().confirm(Messages.get(18),
					"Copy " + this.sources.length
							+ ((this.sources.length == 1) ? " selection to " : " selections to ")
							+ this.target.toString() + " ?", this)) {
				throw new CodedException(26);
			}
			if (this.move) {
				if (SyncTask.logger.isDebugEnabled()) {
					SyncTask.logger.debug("move!");
				}
				// A move needs a second confirmation because the sources are deleted after
				// copying.
				if (!getManager().confirm(Messages.get(18),
						"This will remove all the source files once "
								+ "the copy process is complete.  You want to continue?",
								this)) {
					throw new CodedException(26);
				}
			}

			// Writing to the local file system's root path is refused with code 83 before any copy
			// starts.
			if ((target.getFileSystem() instanceof LocalFileSystem) &&
					target.toString().equals("/")) {
				throw new CodedException(83, "Cannot write in file system root.");
			}
			
			// recursively copy files
			errorcause = null;
			// Deletion begins only after every source has copied, so a failure in any copy skips
			// all deletes and the sources survive.
			try {
				for (int i = 0; i < this.sources.length; i++) {
					if (SyncTask.logger.isDebugEnabled()) {
						SyncTask.logger.debug("source "
								+ this.sources[i].toString());
					}
					if (SyncTask.logger.isDebugEnabled()) {
						SyncTask.logger.debug("destination: "
								+ this.target.toString());
					}
					FileSystem.copySmart(this.sources[i],
							this.target, true, this);
					this.copiedEntries.add(this.sources[i]);
				}
				// delete files
				if (this.move) {
					for (int i = 0; i < this.sources.length; i++) {
						this.sources[i].getFileSystem().delete(
								this.sources[i], this);
						// Recorded only after its delete returns, so onEvent prunes just the items
						// that were really removed.
						this.removedEntries.add(this.sources[i]);
					}
				}
			} catch (CodedException e) {
				errorcause = e;
			}

			// The shared selection, cut mode and active view are reset only when the whole copy or
			// move succeeded.
			if (errorcause == null) {
				FileView.setCurrentSelection(null);
				FileView.setCutMode(false);
				FileView.setActiveView(null);
			}
			// The destination is relisted even after a failure so the view shows any partial copy;
			// a listing error is rethrown only when the copy itself succeeded, otherwise the copy
			// error wins.
			try {
				// refresh dir contents
				childFiles = this.destination
						.list(this.target, false, this);
				if (childFiles == null) {
					childFiles = new FileItem[0];
				}
				FileView findView = FileView
						.findViewByFilesystem(destination);
				if (findView != null) {
					findView.setFiles(childFiles, target);
				}
			} catch (CodedException lex) {
				if (SyncTask.logger.isErrorEnabled()) {
					SyncTask.logger.error(
							"problem listing: ", lex);
				}
				if (errorcause == null) {
					throw lex;
				}
			}
			if (errorcause != null) {
				throw errorcause;
			}
			return Messages.get(259);
		case 16:
			// show confirmation before delete
			// build displayable list
			buffer = new StringBuffer();
			buffer.append(Messages.get(138));
			buffer.append("\n");
			// A filesystem root anywhere in the selection aborts before the confirmation, so
			// nothing is deleted.
			for (int i = 0; i < this.sources.length; i++) {
				if(sources[i] instanceof RootEntry) {
					if(((RootEntry)sources[i]).isRoot()) {
						throw new CodedException(76, "Cannot modify filesystem root.");
					}
				}
				buffer.append(this.sources[i].getName());
				buffer.append("\n");
			}
			if (!getManager().confirm(Messages.get(153),
					buffer.toString(), this)) {
				throw new CodedException(26);
			}
			// recursively delete files
			for (int i = 0; i < this.sources.length; i++) {
				showProgressMessage(Messages.get(96) + " "
						+ this.sources[i].toString());
				this.sources[i].getFileSystem().delete(this.sources[i],
						this);
				this.removedEntries.add(this.sources[i]);
			}
			return null;
		case 17:
			// A root entry cannot be renamed; the check applies only to RootEntry targets.
			if (this.target instanceof RootEntry) {
				if (((RootEntry) target).isRoot()) {
					throw new CodedException(
							76,
							"Cannot modify filesystem root.");
				}
			}
			/* get new entry name from user */
			newName = this.target.getName();
			while (true) {
				String input = getManager().getTextInput(
						Messages.get(47),
						Messages.get(48),
						TextField.NON_PREDICTIVE, newName, this);
				// Cancelling, or entering the current name after trimming, ends the task with no
				// change and no error.
				if (input == null) {
					return null;
				}
				input = input.trim();
				if (input.equals(this.target.getName())) {
					return null;
				}
				if (input.length() == 0) {
					getManager().showMessage(
							Messages.get(47),
							Messages.get(84), this);
					continue;
				}
				/* only allow simple paths */
				input = input.replace('\\', '/');
				if (input.equals("/")) {
					throw new CodedException(
							76,
							"Cannot create file system root.");
				}
				int slash = input.indexOf('/');
				if (slash != -1 && slash != input.length() - 1) {
					throw new CodedException(
							76,
							"Invalid input");
				}
				// validate uniqueness of new name
				FileItem parent;
				// An empty parent path means the entry sits at the root, so "/" is resolved
				// instead.
				if (this.target.getParentPath().equals("")) {
					// parent is root
					parent = this.fileSystem.resolvePath(
							null, "/");
				} else {
					parent = this.fileSystem.resolvePath(
							null, this.target.getParentPath());
				}
				FileItem renameto = this.fileSystem.resolvePath(parent, input);
				// Renames only when no entry already has the new name; otherwise the user is told
				// and asked again with the rejected name prefilled.
				if (!this.fileSystem.exists(renameto,
						this)) {
					// we can rename - entry with new name doesnt exist
					this.fileSystem.rename(this.target,
							input, this);
					/* refresh file list */
					childFiles = this.fileSystem.list(parent,
							false, this);
					FileView.findViewByFilesystem(
							this.fileSystem).setFiles(childFiles, parent);
					return null;
				}
				getManager().showMessage(Messages.get(47),
						Messages.get(89), this);
				newName = input;
			}
		case 18:
			this.disconnectViews = selectDisconnects();
			// Null means the user cancelled the selection dialog, which has already set the
			// cancelled flag.
			if (this.disconnectViews == null) {
				return null;
			}

			disconnectViews(this.disconnectViews);
			return Messages.get(54);
		case 19:
			showProgressMessage(Messages.get(36) + " "
					+ this.fileSystem.getServer().getAttribute(Bookmark.ATTR_NAME));

			// cleanup
			cleanupBookmark(this.fileSystem);
			// identify current_working_directory
			this.target = this.fileSystem.getBaseFile(this);
			if (SyncTask.logger.isDebugEnabled()) {
				SyncTask.logger.debug("cwd: " + ((this.target == null) ? ""
						: this.target.toString()));
			}
			message = Messages.get(37)
					+ this.fileSystem.getServer().getAttribute(Bookmark.ATTR_HOST)
					+ ":" + this.fileSystem.getServer().getAttribute(Bookmark.ATTR_PORT);
			SyncTask.logger.info(message);
			// Gives a pause or stop a chance to act between resolving the base directory and
			// listing it.
			waitIfPaused();
			checkActive();
			// refresh dir contents
			showProgressMessage(Messages.get(38));
			this.children = this.fileSystem.list(
					this.target, false, this);
			if (this.children == null) {
				this.children = new FileItem[0];
			}

			this.connectView.setFiles(this.children, this.target);

			if (SyncTask.logger.isDebugEnabled()) {
				SyncTask.logger.debug("auto open local: "
						+ AppController.getSetting("_31"));
			}
			if (SyncTask.logger.isDebugEnabled()) {
				SyncTask.logger.debug("viewcount: "
						+ FileView.getViewCount());
			}

			// A local view opens automatically only when the integer setting _31 is 1, this is the
			// only view, the server is not local and the current form is 5, 3 or 2.
			if (((Integer) AppController.getSetting("_31")).intValue() == 1 &&
					FileView.getViewCount() == 1 && this.fileSystem.getServer().getType().byteValue() != Bookmark.TYPE_LOCAL.byteValue() &&
					(getManager().getCurrentForm() == 5 ||
							getManager().getCurrentForm() == 3 || getManager()
							.getCurrentForm() == 2)) {
				FileSystem localFs = AppController.instance.createFileSystem(Bookmark.getLocal());
				if (localFs != null) {
					FileView localView = null;
					try {
						localView = getManager().createFileView(
								localFs);
						FileItem localCwd = localFs.getBaseFile(this);
						localView.setFiles(localFs.list(localCwd, false, this), localCwd);
					} catch (Exception lex) {
						// A failure opening the local view is logged and the half-built view
						// unregistered, so the connection itself still succeeds.
						SyncTask.logger.error("problem opening local view: ", lex);
						if (localView != null) {
							FileView.unregisterView(localView);
						}
					}
				}
			}
			return null;
		case 8:
			showProgressMessage("Downloading ..");
			Bookmark help = new Bookmark(
					Bookmark.TYPE_HTTP);
			help.setAttribute(Bookmark.ATTR_HOST,
					"www.filetool.example");
			help.setAttribute(Bookmark.ATTR_PORT, "80");
			conn = AppController.instance
					.openConnection(help, true);
			// Held in the connection field so setStatus can release it if the task is stopped
			// while the request is running.
			connection = new HttpRequestExecutor(
					"www.filetool.example", 80, conn);
			HttpMethod request = new HttpMethod("GET",
					connection);
			// The help page is named after this.name, with the application name passed as the
			// query string.
			request.setPath("/help/app/" + this.name + ".html?" + AppController.instance.getAppName());
			request.getHeaders().put("Host",
					"www.filetool.example:80");
			request.addHeader("User-Agent", AppController.instance.getAppName() + "/"
					+ AppController.instance.getVersion());

			message = "download failed!";
			String page;
			try {
				HttpResponse response = connection
						.execute(request, this);
				int status = response.getStatusCode();
				// Stop and pause are honoured right after the response arrives; any status outside
				// 200 to 299 is reported with the server's error message.
				checkActive();
				waitIfPaused();
				if (status < 200 || status >= 300) {
					throw new CodedException(76,
							response.getErrorMessage());
				}
				page = HttpResponse.extractText(response.getBodyStream());
				if (SyncTask.logger.isDebugEnabled()) {
					SyncTask.logger.debug("received: "
							+ page.length());
				}
			} catch (Exception rex) {
				// Every failure here, including a stop or a bad status, is rewrapped as code 76
				// naming the help page.
				rex.printStackTrace();

				throw new CodedException(
						76, "Download help failed: "
								+ this.name, rex);
			} finally {
				// Released on every path and cleared so setStatus does not release it a second
				// time.
				if (connection != null) {
					connection.release();
					connection = null;
				}
			}
			checkActive();
			waitIfPaused();
			getManager().showMessage("Online help", page, this);
			return null;
		case 9:
			// Any exception in this block, including code 26 from a declined confirmation, is
			// rethrown as code 137.
			try {
				if (!getManager().confirm(Messages.get(18),
						Messages.get(138) + this.name, this)) {
					throw new CodedException(26);
				}

				CertificateVerifier.removeCertificate(this.name);
				return null;
			} catch (Exception e) {
				throw new CodedException(137, e);
			}
		case 11:
			AppController.instance.removeKey(this.name, this);
			return this.name + " removed.";
		case 24:
			showProgressMessage("Saving settings ..");
			getManager().saveOptions();
			getManager().updateScreens();

			// The log level is updated only when the stored setting differs from the logger's
			// current level.
			if (((Integer) AppController.getSetting("_36"))
					.intValue() != Logger.getLogLevel()) {
				Logger.setLogLevel(((Integer) AppController.getSetting("_36")).intValue());
			}

			if (((Integer) AppController.getSetting("_3"))
					.intValue() != Logger.getCacheSize()) {
				int cachesize = ((Integer) AppController.getSetting("_3")).intValue();
				// The cache size is clamped to the range 30 to 250 and the clamped value written
				// back. Example: 10 becomes 30 and 500 becomes 250.
				if (cachesize < 30) {
					cachesize = 30;
				} else if (cachesize > 250) {
					cachesize = 250;
				}
				Logger.setCacheSize(cachesize);
				AppController.setSetting("_3", cachesize);
			}
			AppController
					.getSettings().save();
			
			return "Settings saved.";
		// Kind 30 shares the label of kind 24 but only writes the settings, with no screen, level
		// or cache updates.
		case 30:
			showProgressMessage("Saving settings ..");
			AppController.getSettings().save();
			return "Settings saved.";
		case 25:
			if (!getManager()
					.confirm(Messages.get(153),
							"Really set password?  Make sure you do NOT forget your "
									+ "password or you will not be able to access this software "
									+ "unless you reinstall it!", this)) {
				throw new CodedException(26);
			}
			AppController
					.instance.setPassword(passwordBox.getString().trim());
			return "Password applied.";
		case 26:
			SyncSetup currentsetup = getManager().getSettings();
			// Creates and registers an empty setup when the manager has none, so readSetup always
			// gets an object.
			if (currentsetup == null) {
				currentsetup = new SyncSetup();
				getManager().setSync(currentsetup);
			}
			getManager().readSetup(currentsetup);
			String setupname = currentsetup.getEntryName();
			// The setup's current name is the proposal; cancelling aborts with code 26.
			setupname = promptUniqueName(
					setupname,
					SyncSetup.getSetupNames(),
					this);
			if (setupname == null) {
				throw new CodedException(26);
			}
			SyncSetup.storeSetup(setupname,
					currentsetup, false);
			return "Setup saved.";
		case 27:
			// A pattern of only spaces counts as empty and fails with code 52.
			if (this.filter.getPattern().trim().length() == 0) {
				throw new CodedException(
						52,
						" Filter string.");
			}

			if (!this.filter.isFilesChecked() && !this.filter.isFoldersChecked()) {
				throw new CodedException(76,
						"Select at leas one checkbox!");
			}

			Entry[] allfilters = Entry.getAll();
			ObjectList list = new ObjectList(allfilters.length);
			boolean replaced = false;

			// An existing filter equal to this one is replaced in place after confirmation,
			// declining aborts, and with no match the filter is appended. Example: [A,B,C] with a
			// filter equal to B gives [A,filter,C]; otherwise [A,B,C,filter].
			for (int i = 0; i < allfilters.length; i++) {
				if (!allfilters[i].equals(this.filter)) {
					list.add(allfilters[i]);
				} else {
					if (getManager().confirm(Messages.get(153),
							Messages.get(49) + "\n"
									+ this.filter.getPattern(), this)) {
						list.add(this.filter);
						replaced = true;
					} else {
						throw new CodedException(26);
					}
				}
			}
			if (!replaced) {
				list.add(this.filter);
			}
			allfilters = new Entry[list.size()];

			list.toArray(allfilters);
			// The whole list is saved and then pushed to the filter list view.
			Entry.saveAll(allfilters);
			this.filterList.setItems(allfilters);
			return "Filter saved.";
		case 29:
			allfilters = Entry.getAll();
			list = new ObjectList(allfilters.length);

			// Every stored filter equal to this one is dropped, not just the first.
			for (int i = 0; i < allfilters.length; i++) {
				if (!allfilters[i].equals(this.filter)) {
					list.add(allfilters[i]);
				}
			}

			allfilters = new Entry[list.size()];
			list.toArray(allfilters);
			Entry.saveAll(allfilters);
			this.filterList.setItems(allfilters);
			return "Filter removed.";
		case 31:
			if (!getManager().confirm(Messages.get(18),
					"Really remove " + this.scriptLink.getName() + " ?", this)) {
				throw new CodedException(26);
			}

			// The link is removed from the shared list and the whole list saved.
			PropertyFile.remove(this.scriptLink);
			PropertyFile.saveAll(false);
			return "Link removed";
		case 32:
			// Builds a choice dialog for the target, loads attributes if needed, adds the actions
			// that apply, waits for one and runs it.
			DisplayPanel attributedisplay = getManager().createTitledDialog(
					this.target.getName(), "");
			((Canvas)attributedisplay.getSource()).clear();
			attributedisplay.removeAllCommands();

			// Attributes are loaded lazily so getSummary below has data to show.
			if (!this.target.isAttributesLoaded()) {
				if (SyncTask.logger.isDebugEnabled()) {
					SyncTask.logger.debug("updating attributes on: " + this.target.toString());
				}
				showProgressMessage("Getting attributes ..");
				this.target.getFileSystem()
						.loadAttributes(this.target, this);
			}

			Canvas canv = (Canvas)attributedisplay.getSource();
			canv.addItem(canv.getTitle(),
					this.target.getSummary(),
					2713272);

			String bookmarkprompt = Messages.get(331);
			String directoryprompt = Messages
					.get(324);
			String scriptpathprompt = Messages
					.get(312);
			String keyuploadprompt = Messages.get(147);
			String licenseprompt = Messages.get(332);
			String cancelprompt = Messages.get(191);

			DialogChoice cancelaction = getManager().createChoice(
					cancelprompt);
			// Cancel is always offered, so the dialog has at least one choice.
			cancelaction.setActive(true);
			((Canvas)attributedisplay.getSource()).addChoice(cancelaction);

			// Directories get the bookmark action; because this test comes first, directories
			// never reach the base-directory branch below it.
			if (this.target.isDirectory()) {
				DialogChoice bookmarkaction = getManager()
						.createChoice(bookmarkprompt);
				bookmarkaction.setActive(true);
				((Canvas)attributedisplay.getSource())
						.addChoice(bookmarkaction);
			} else if (this.target.isFile()) {
				// Script linking and key upload for files need a license, and each also needs
				// advanced mode or a particular app name suffix.
				if (AppController.instance.isLicensed()) {
					if (getManager().isAdvancedMode()) {
						DialogChoice changescript = getManager().createChoice(
								scriptpathprompt);
						changescript.setActive(true);
						((Canvas)attributedisplay.getSource())
								.addChoice(changescript);
					}
					if (getManager().isAdvancedMode()
							|| AppController.instance.getAppName().endsWith(
									"SFTP")) {
						DialogChoice uploadkey = getManager().createChoice(
								keyuploadprompt);
						uploadkey.setActive(true);
						((Canvas)attributedisplay.getSource())
								.addChoice(uploadkey);
					}
				}
				// License import is offered for any file unless the application name ends with the
				// given suffix.
				if (!AppController.instance.getAppName().endsWith(
						"cFTP")) {
					DialogChoice licensekey = getManager().createChoice(licenseprompt);
					licensekey.setActive(true);
					((Canvas)attributedisplay.getSource())
							.addChoice(licensekey);
				}
			} else if (this.target.isDirectory()
					&& !this.target.getFileSystem().getServer().isTemporary() &&
					this.target.getFileSystem().getServer().getAttribute(Bookmark.ATTR_NAME) != null &&
					this.target.getFileSystem().getServer().getAttribute(Bookmark.ATTR_NAME).length() > 0) {
				DialogChoice basedirectory = getManager().createChoice(
						directoryprompt);
				basedirectory.setActive(true);
				((Canvas)attributedisplay.getSource())
						.addChoice(basedirectory);
			} else {
				if (this.target.isLink() && this.target.getLinkTarget() != null) {
					if (this.target.isFile()) {
						if (getManager().isAdvancedMode()) {
							DialogChoice changescript = getManager()
									.createChoice(scriptpathprompt);
							changescript.setActive(true);
							((Canvas)attributedisplay.getSource())
									.addChoice(changescript);
						}

						if (getManager().isAdvancedMode()
								|| AppController.instance.getAppName().endsWith(
										"SFTP")) {
							DialogChoice uploadkey = getManager()
									.createChoice(keyuploadprompt);
							uploadkey.setActive(true);
							((Canvas)attributedisplay.getSource())
									.addChoice(uploadkey);
						}
					} else if (this.target.isDirectory()
							&& !this.target.getFileSystem().getServer().isTemporary() &&
							this.target.getFileSystem().getServer().getAttribute(Bookmark.ATTR_NAME) != null &&
							this.target.getFileSystem().getServer().getAttribute(Bookmark.ATTR_NAME).length() > 0) {
						DialogChoice basedirectory = getManager()
								.createChoice(directoryprompt);
						basedirectory.setActive(true);
						((Canvas)attributedisplay.getSource())
								.addChoice(basedirectory);
					}
				}

			}
			// The selected choice is read after showPanel returns.
			getManager().showPanel(attributedisplay, false);
			DialogChoice response = ((Canvas)attributedisplay.getSource())
					.getSelectedChoice();
			// Choices are matched by their label text, so the message strings must stay distinct;
			// pendingLabel is set first so the description names the chosen action.
			if (response.getLabel().equals(cancelprompt)) {
				return null;
			} else if (response.getLabel().equals(keyuploadprompt)) {
				pendingLabel = "SSH key import";
				return AppController.instance.importKey(this.target, this);
			} else if (response.getLabel().equals(licenseprompt)) {
				pendingLabel = "License key import";
				try {
					// The license file is read with a limit of 20480 bytes; any failure becomes
					// code 330.
					return importLicense(ArrayUtils
							.readFile(this.fileSystem, this.target.toString(),
									20480L, this));
				} catch (Exception ex) {
					ex.printStackTrace();

					throw new CodedException(
							330, ex);
				}
			} else if (response.getLabel().equals(scriptpathprompt)) {
				pendingLabel = "Link script";
				String bookmarkname = this.bookmark
						.getAttribute(Bookmark.ATTR_NAME);
				// A script link needs a named, stored, permanent bookmark; otherwise the user may
				// create one from a permanent copy named after the host.
				if (bookmarkname.length() == 0 ||
						Bookmark.findByName(bookmarkname) == null ||
						Bookmark.findByName(bookmarkname)
								.isTemporary()) {
					// need to select bookmark for connection
					if (!getManager()
							.confirm(Messages.get(153),
									"A bookmark is required to link to this script.  " + "Do you want to create a new bookmark?", this)) {
						throw new CodedException(26);
					}
					this.bookmark = this.bookmark.copy();
					this.bookmark.markPermanent();
					String bkname = this.bookmark.getAttribute(Bookmark.ATTR_HOST);
					bkname = promptUniqueName(bkname, Bookmark.getNames(2), this);
					if (bkname == null) {
						throw new CodedException(26);
					}
					// "NONE" is refused because removeBookmark writes that value into gate
					// attributes to mean no gate.
					if (bkname.equals("NONE")) {
						throw new CodedException(76, "Illegal name: NONE");
					}
					this.bookmark.setAttribute(Bookmark.ATTR_NAME, bkname);
					Bookmark.store(this.bookmark);
					bookmarkname = bkname;
				}
				String scriptname = this.target.getName();
				// Script names must be unique among existing links, using the same prompt rules as
				// bookmark names.
				PropertyFile[] entries = PropertyFile.getAll();
				String[] scriptnames = new String[entries.length];
				for (int i = 0; i < scriptnames.length; i++) {
					scriptnames[i] = entries[i].getName();
				}
				scriptname = promptUniqueName(scriptname, scriptnames,
						this);
				if (scriptname == null) {
					throw new CodedException(26);
				}
				// add script to main menu?
				boolean appmenuscript = getManager().confirm(
						Messages.get(153),
						"Do you want the script to be added to the main menu?",
						this);

				// The link records the script name, the bookmark name and the target's path; the
				// whole link list is saved right away.
				PropertyFile newentry = PropertyFile.create(scriptname,
						bookmarkname, this.target.toString());
				newentry.setInMenu(appmenuscript);
				PropertyFile.add(newentry);
				PropertyFile.saveAll(false);
				return "Link created: " + newentry.getTitle();
			} else if (response.getLabel().equals(directoryprompt)) {
				pendingLabel = "Set basedir";
				// A temporary or unnamed bookmark cannot hold a base directory, so the action ends
				// quietly with null.
				if (this.bookmark.isTemporary() || this.bookmark.getAttribute(Bookmark.ATTR_NAME) == null ||
						this.bookmark.getAttribute(Bookmark.ATTR_NAME).length() == 0) {
					return null;
				}
				this.bookmark.setAttribute(
						Bookmark.ATTR_BASEDIR, this.target.toString());
				Bookmark.store(this.bookmark);
				return "Basedir set.";
			} else if (response.getLabel().equals(bookmarkprompt)) {
				pendingLabel = "Create bookmark";
				// A permanent copy gets the target as its base directory and then a user-chosen
				// name through renameBookmark.
				this.bookmark = this.bookmark.copy();
				this.bookmark.markPermanent();
				this.bookmark.setAttribute(Bookmark.ATTR_BASEDIR, this.target
						.toString());

				return renameBookmark(
						this.bookmark);
			}
			return null;
		case 20:
			// Both setup servers must resolve to stored bookmarks by name, or the task fails with
			// code 76 naming the missing one.
			if (scriptSetup != null) {
				Bookmark sourcebk = Bookmark.findByName(scriptSetup
						.getSourceServer());
				Bookmark targetbk = Bookmark.findByName(scriptSetup
						.getTargetServer());
				if (sourcebk == null) {
					throw new CodedException(
							76,
							"No such bookmark: "
									+ scriptSetup.getSourceServer());
				} else if (targetbk == null) {
					throw new CodedException(
							76,
							"No such bookmark: "
									+ scriptSetup.getTargetServer());
				}
				source = AppController.instance.createFileSystem(sourcebk);
				destination = AppController.instance.createFileSystem(targetbk);
				return FileSystem.syncDirectories(source, destination, scriptSetup
						.isAskBeforeOverwrite(), this);
			}
			try {
				// Location type "1" reads from the local file system, "2" from a bookmarked server
				// and "3" from an application resource; scripts read from a file system are
				// limited to 1024000 bytes.
				if (this.scriptLink.getLocationType().equals("1")) {
					// local file system
					this.fileSystem = AppController.instance.createFileSystem(Bookmark.getLocal());
					try {
						scriptText = ArrayUtils.toText(ArrayUtils
								.readFile(this.fileSystem, this.scriptLink.getPath(), 1024000L,
										this));
					} finally {
						// The file system is logged out as soon as the script text is read,
						// whether or not reading succeeded.
						this.fileSystem.logout();
					}
				} else if (this.scriptLink.getLocationType().equals("2")) {
					// file on a bookmarked server
					Bookmark scriptbookmark = Bookmark
							.findByName(this.scriptLink.getBookmarkName());
					if (scriptbookmark == null) {
						throw new CodedException(
								76,
								"Failed to access bookmark: "
										+ this.scriptLink.getBookmarkName());
					}
					this.fileSystem = AppController.instance.createFileSystem(scriptbookmark);
					if (SyncTask.logger.isDebugEnabled()) {
						SyncTask.logger.debug("script: " + this.scriptLink.getPath());
					}
					try {
						scriptText = ArrayUtils.toText(ArrayUtils
								.readFile(this.fileSystem, this.scriptLink.getPath(), 1024000L,
										this));
					} finally {
						this.fileSystem.logout();
					}
				} else if (this.scriptLink.getLocationType().equals("3")) {

					is = AppController.instance
							.openResource(this.scriptLink.getPath());
					// The resource stream is closed even when reading fails.
					try {
						scriptText = ArrayUtils.toText(ArrayUtils
								.readFully(is));
					} finally {
						is.close();
					}
				}
				AppController
						.instance.runScript(scriptText, scriptParams, this);

				return "Script completed!";
			} catch (Exception lex) {
				// Every failure, including a stop inside the script, is rewrapped as code 76.
				SyncTask.logger.error(
						"problem in script task.", lex);
				lex.printStackTrace();
				throw new CodedException(76, lex);
			} finally {
				// Runs after success or failure so the menu is refreshed and the script engine
				// stopped either way.
				AppController
						.instance.updateMenu();
				AppController.instance.stopScript();
			}

		case 33:
			// Loops until the user enters exactly six characters or cancels; cancelling returns
			// message 26 as a normal result instead of throwing.
			while (true) {
				String licensekeytemp = licenseKey;
				if(licensekeytemp == null) {
					licensekeytemp = "";
				}
				licensekeytemp = getManager().getTextInput(
						"License key",
						"Please enter your six character license key:", TextField.NON_PREDICTIVE,
						licensekeytemp,
						this);

				if (licensekeytemp == null) {
					return Messages.get(26);
				}
				// Trims, then removes every inner space. Example: " ab c12 3" becomes "abc123",
				// which passes the length check.
				licensekeytemp = licensekeytemp.trim();

				/* remove spaces */
				for (int idx = licensekeytemp.indexOf(' '); idx != -1; idx = licensekeytemp
						.indexOf(' ')) {
					licensekeytemp = licensekeytemp.substring(0, idx)
							+ licensekeytemp.substring(idx + 1);
				}

				// Saved to the static field before validation, so a wrong key is prefilled on the
				// next attempt and in later tasks.
				licenseKey = licensekeytemp;

				if (licensekeytemp.length() == 6) {
					break;
				}
				getManager().showMessage(
						Messages.get(34),
						"Invalid key length: " + licensekeytemp, this);
			}

			help = new Bookmark(Bookmark.TYPE_HTTP);

			help.setAttribute(Bookmark.ATTR_HOST,
					"www.filetool.example");
			help.setAttribute(Bookmark.ATTR_PORT, "80");
			conn = AppController.instance
					.openConnection(help, true);
			// Held in the connection field so a stop can release it mid-request.
			connection = new HttpRequestExecutor(
					"www.filetool.example", 80, conn);
			request = new HttpMethod("GET",
					connection);
			request.setPath("/abc321dasfpp/" + licenseKey);
			request.getHeaders().put("Host",
					"www.filetool.example:80");
			request.addHeader("User-Agent", AppController.instance.getAppName() + "/"
					+ AppController.instance.getVersion());

			try {
				HttpResponse licenseResponse = connection
						.execute(request, this);
				int status = licenseResponse.getStatusCode();

				checkActive();
				waitIfPaused();
				// 404 means an unknown key and 403 a temporary refusal; any other non-200 status
				// fails with the server's message.
				if (status == 404) {
					throw new CodedException(76,
							"Invalid key code!");
				}
				if (status == 403) {
					throw new CodedException(76,
							"Failed to get license key, please try again in a few moments.");
				}
				if (status != 200) {
					throw new CodedException(76,
							"Failed to get license key! " + licenseResponse.getErrorMessage());
				}
				// The body bytes are verified and stored by importLicense; any failure is
				// rewrapped as code 76.
				byte[] page1 = ArrayUtils.readBytes(licenseResponse.getBodyStream());
				if (SyncTask.logger.isDebugEnabled()) {
					SyncTask.logger.debug("received: "
							+ page1.length);
				}
				return importLicense(page1);
			} catch (Exception rex) {
				rex.printStackTrace();

				throw new CodedException(
						76, "Download key failed: "
								+ this.name, rex);
			} finally {
				// Released and cleared on every path, mirroring the help download.
				if (connection != null) {
					connection.release();
					connection = null;
				}
			}
		default:
			break;
		}
		return null;
	}

	/**
	 * Importing license.
	 * 
	 * @param licensekey
	 *            Byte[] to use.
	 * @throws IOException
	 *             Exception to handle.
	 * @throws CodedException
	 *             Exception to handle.
	 * @return Returns text value.
	 */
	private final String importLicense(final byte[] licensekey)
			throws IOException, CodedException {
		// Only bytes that verifyLicense accepts are stored under setting _42 and applied;
		// otherwise code 327 is thrown and nothing changes.
		boolean license = AppController.instance
				.verifyLicense(licensekey);
		if (SyncTask.logger.isInfoEnabled()) {
			SyncTask.logger.info("license: " + license);
		}
		if (license) {
			AppController
					.setSetting("_42", licensekey);
			// Settings are saved before the license flag is set and applied.
			AppController.getSettings().save();

			AppController.instance.setLicensed(true);

			AppController.instance.applyLicense(licensekey);
			return Messages.get(329);
		} else {
			throw new CodedException(327);
		}
	}

	/**
	 * Return boolean value.
	 * 
	 * @return Returns true/false.
	 */
	public boolean hasCancelButton() {
		// Kinds not listed default to showing a cancel button.
		switch (this.type) {
		case 6:
		case 7:
		case 8:
		case 15:
		case 16:
		case 20:
		case 33:
			return true;
		case 0:
		case 1:
		case 2:
		case 4:
		case 9:
		case 11:
		case 17:
		case 18:
		case 19:
		case 24:
		case 25:
		case 26:
			return false;
		default:
			return true;
		}
	}

	/**
	 * Return boolean value.
	 * 
	 * @return Returns true/false.
	 */
	public boolean hasDisconnectButton() {
		// A listing on a local server has nothing to disconnect; kinds not listed default to true.
		switch (this.type) {
		case 7:
			if (this.fileSystem.getServer().getType()
					.byteValue() == Bookmark.TYPE_LOCAL
							.byteValue()) {
				return false;
			}
			return true;
		case 2:
		case 6:
		case 8:
		case 15:
		case 16:
		case 17:
		case 19:
		case 20:
		case 33:
			return true;
		case 0:
		case 1:
		case 4:
		case 9:
		case 11:
		case 18:
		case 24:
		case 25:
		case 26:
			return false;
		default:
			return true;
		}
	}

	/**
	 * Return filesystems.
	 * 
	 * @return Object.
	 */
	public FileSystem[] getAffectedFileSystems() {
		// Returns the file systems this task touches, or null when none apply.
		switch (this.type) {
		case 2:
			return new FileSystem[] {this.fileSystem};
		case 7:
			if (this.fileSystem.getServer().getType()
					.byteValue() == Bookmark.TYPE_LOCAL
							.byteValue()) {
				return null;
			}
			return new FileSystem[] {this.fileSystem};
		case 15:
			// A copy within one file system reports it once, otherwise source then destination.
			if (this.source.equals(this.destination)) {
				return new FileSystem[] {this.source};
			}
			return new FileSystem[] {this.source,
					this.destination};
		case 16:
			if (this.fileSystem != null) {
				return new FileSystem[] {this.fileSystem};
			}
			return null;
		case 17:
			return new FileSystem[] {this.fileSystem};
		case 18:
			// Null until the user has picked views, since the array is filled only in execute.
			if (this.disconnectViews == null) {
				return null;
			}
			FileSystem[] fileSystems = new FileSystem[this.disconnectViews.length];
			for (int i = 0; i < fileSystems.length; i++) {
				fileSystems[i] = this.disconnectViews[i].getFileSystem();
			}
			return fileSystems;
		case 19:
			return new FileSystem[] {this.fileSystem};
		default:
			return null;
		}
	}

	/**
	 * Sets Status flag.
	 * 
	 * @param newstatus
	 *            Number to use.
	 */
	public void setStatus(final int newstatus) {
		// The first call stops the task; later calls can only raise the status to 3 or 4, each
		// raise starting one cancel worker.
		final DisplayPanel statuspanel;
		synchronized (this.statusLock) {
			if (this.stopped) {
				if (SyncTask.logger.isDebugEnabled()) {
					SyncTask.logger.debug("status already changed");
				}
				// Example: after a stop with status 1, setStatus(0) from run changes nothing,
				// while setStatus(3) stores 3 and starts the worker; a status already at 3 or 4 is
				// never replaced.
				if ((newstatus == 4 || newstatus == 3) &&
						this.status != 4 &&
						this.status != 3) {
					this.status = newstatus;
					startWorker();
				}
			} else {
				// Written before stopped is set, so a worker that sees stopped in checkActive also
				// reads the right status code.
				this.status = newstatus; // before stopped: checkActive() reads the status once stopped is set
				this.stopped = true;
				// Flags the shared stop exception and clears its cause so it reports this stop.
				this.stopException.stopRequested = true;
				this.stopException.clearCause();
				statuspanel = this.dialog;
				if (statuspanel != null
						&& statuspanel.isBkSource()) {
					Canvas canvas = (Canvas) statuspanel.getSource();

					if (canvas != null) {
						// A progress value of -1 is pushed to a background-sourced panel when the
						// task stops.
						canvas.setProgress(-1);
					}
				}
				this.status = newstatus;
				if (this.status == 4 || this.status == 3) {
					startWorker();
				}
			}
		}

		// Runs outside the lock on every call: the mailer or HTTP connection is dropped, and a
		// script is stopped unless the status is 0.
		switch (this.type) {
		case 2:
			if (this.logSender != null) {
				this.logSender.disconnect();
			}
			break;
		case 8:
		case 33:
			if (this.connection != null) {
				this.connection.release();
				this.connection = null;
			}
			break;
		case 20:
			if(getStatus() != 0) {
				AppController.instance.stopScript();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Gets reference to fileview.
	 * 
	 * @return Returns FileView.
	 */
	public FileView getView() {
		return this.view;
	}

	/**
	 * Returns boolean value.
	 * 
	 * @return Returns true/false.
	 */
	public boolean isCancelled() {
		return this.cancelled;
	}

	/**
	 * Selects disconnects.
	 * 
	 * @return Object.
	 */
	private final FileView[] selectDisconnects() {
		FileView[] allViews = FileView.getAllViews();
		ItemListView list = AppController.instance.createListView();
		list.setName("Disconnect from:");

		// Slot 0 is the "All(n)" entry and slot i shows view i-1. Example: with two views the
		// items are "All(2)", v1, v2, and choosing 2 selects allViews[1].
		String[] items = new String[allViews.length + 1];
		items[0] = "All(" + (items.length - 1) + ")";
		for (int i = 1; i < items.length; i++) {
			items[i] = allViews[i - 1].getViewName();
		}
		DialogChoice selectaction = getManager().createChoice("Select");
		DialogChoice cancelaction = getManager().createChoice("Cancel");

		list.setItems(TextItem.fromStrings(items));
		list.addListener(cancelaction);
		list.addListener(selectaction);
		list.setOnSingleTap(selectaction);
		list.setSwipeMode(true);

		DialogChoice disconnect = getManager().showDialog(new Dialog(
				list), this);
		// Cancel sets the cancelled flag and returns null, which kind 18 treats as nothing to do.
		if (disconnect == cancelaction) {
			// task is cancelled
			this.cancelled = true;
			return null;
		}

		FileView[] viewstodisconnect;

		int selectedIndex = list.getSelectedIndex();
		// An out-of-range index also sets the cancelled flag but throws, so run reports status 3.
		if (selectedIndex >= 0 && selectedIndex < list.getItemCount()) {
			if (selectedIndex == 0) {
				viewstodisconnect = allViews;
			} else {
				viewstodisconnect = new FileView[] {allViews[selectedIndex - 1]};
			}

			return viewstodisconnect;
		} else {
			// task is cancelled
			this.cancelled = true;
			throw new RuntimeException("invalid index: " + selectedIndex);
		}
	}

	/**
	 * Disconnects views.
	 * 
	 * @param views
	 *            FileView[] to use.
	 */
	private final void disconnectViews(final FileView[] views) {
		for (int i = 0; i < views.length; i++) {
			// The progress line names the host, or the bookmark name when the host is empty.
			showProgressMessage(Messages.get(99)
					+ ((views[i].getFileSystem().getServer().getAttribute(Bookmark.ATTR_HOST).length() > 0) ? views[i]
							.getFileSystem().getServer().getAttribute(Bookmark.ATTR_HOST)
							: views[i].getFileSystem().getServer().getAttribute(
							Bookmark.ATTR_NAME)));
			// A failed logout, whether an Exception or an Error, falls back to a hard disconnect,
			// and the view is unregistered either way; an exception from disconnect itself still
			// propagates.
			try {
				views[i].getFileSystem().logout();
			} catch (Exception ex) {
				views[i].getFileSystem().disconnect();
			} catch (Error ex) {
				views[i].getFileSystem().disconnect();
			} finally {
				FileView.unregisterView(views[i]);
			}
		}
	}

	/**
	 * Cleanups bookmark.
	 * @param filesystem FileSystem to use.
	 */
	private static void cleanupBookmark(final FileSystem filesystem) {
		// Local servers keep no connection history.
		if (filesystem.getServer().getType()
				.byteValue() != Bookmark.TYPE_LOCAL
						.byteValue()) {
			// For a permanent server only the first temporary bookmark of the same type is
			// removed; a temporary server is removed itself.
			if (!filesystem.getServer().isTemporary()) {
				Bookmark[] bookmarks = Bookmark.getAll(2);
				for (int i = 0; i < bookmarks.length; i++) {
					if (bookmarks[i].isTemporary() &&
							bookmarks[i].getType()
									.byteValue() == filesystem
											.getServer().getType().byteValue()) {
						Bookmark.remove(bookmarks[i]);
						break;
					}
				}

			} else {
				Bookmark.remove(filesystem.getServer());
			}
			// store a copy named after the connection time and type
			long now = System.currentTimeMillis();
			Bookmark newitem = filesystem.getServer()
					.copy();
			newitem.setTimestamp(now);
			String longdate = new Date(now).toString();
			longdate = longdate.substring(0, longdate.lastIndexOf(':'));
			longdate = longdate
					+ "["
					+ Bookmark.getTypeName(newitem.getType())
					+ "]";
			newitem.setAttribute(Bookmark.ATTR_NAME,
					longdate);
			Bookmark.store(newitem);
		}
	}

	/**
	 * Replaces bookmark.
	 * @param oldbookmark Bookmark to use.
	 * @param newbookmark Bookmark to use.
	 */
	private void replaceBookmark(final Bookmark oldbookmark,
			final Bookmark newbookmark) {
		// Gate and proxy bookmarks have their users repointed; others have sync setups and script
		// links renamed. In both cases the old bookmark is then removed and the new one stored.
		if (oldbookmark.isProxy() || oldbookmark.isGate()) {
			// check if in use
			Bookmark dependent = Bookmark.findUsing(oldbookmark, false);
			// findUsing is asked again after each store, so every dependent is repointed until
			// none refers to the old bookmark.
			while (dependent != null) {
				// update new reference
				dependent
						.setAttribute(Bookmark.ATTR_GATE,
								newbookmark
										.getAttribute(Bookmark.ATTR_NAME));
				Bookmark.store(dependent);
				dependent = Bookmark.findUsing(
						oldbookmark, false);
			}
		} else {
			int setupchanged = 0;
			SyncSetup matches = SyncSetup
					.findByBookmark(oldbookmark);
			// Each setup found has its source or target renamed; a setup naming the old bookmark
			// in neither place throws a RuntimeException.
			while (matches != null) {
				if (matches
						.getSourceServer()
						.equals(
								oldbookmark
										.getAttribute(Bookmark.ATTR_NAME))) {
					matches
							.setSourceServer(newbookmark
									.getAttribute(Bookmark.ATTR_NAME));
				} else if (matches
						.getTargetServer()
						.equals(
								oldbookmark
										.getAttribute(Bookmark.ATTR_NAME))) {

					matches
							.setTargetServer(newbookmark
									.getAttribute(Bookmark.ATTR_NAME));
				} else {
					throw new RuntimeException();
				}
				matches = SyncSetup
						.findByBookmark(oldbookmark);
				setupchanged = 1;
			}
			// Setups are saved once after all the renames rather than once per change.
			if (setupchanged != 0) {
				SyncSetup.saveAll(false);
			}

			int changed = 0;
			PropertyFile[] files = PropertyFile.getAll();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					// A script link whose bookmark name matches has its ADDRESSBOOK_NAME property
					// set to the new name; the links are saved once only if one changed.
					if (files[i].getBookmarkName() != null &&
							files[i].getBookmarkName().equals(
									oldbookmark
											.getAttribute(Bookmark.ATTR_NAME))) {
						files[i]
								.setProperty("ADDRESSBOOK_NAME",
										newbookmark
												.getAttribute(Bookmark.ATTR_NAME));
						changed = 1;
					}
				}
			}

			if (changed != 0) {
				PropertyFile.saveAll(false);
			}
		}
		Bookmark.remove(oldbookmark);
		Bookmark.store(newbookmark);
	}

	/**
	 * Removes bookmark.
	 * @param selectedbookmark Bookmark to use.
	 * @param showconfirmation Boolean to use.
	 * @throws CodedException Exception to handle.
	 * @return Returns text value.
	 */
	private String removeBookmark(final Bookmark selectedbookmark,
			final boolean showconfirmation) throws CodedException {
		// The progress line appears before the null check, so a null bookmark still shows it
		// before failing with code 42.
		showProgressMessage(Messages.get(40));

		if (selectedbookmark == null) {
			SyncTask.logger.fatal("null server ");

			throw new CodedException(42);
		}
		if (SyncTask.logger.isDebugEnabled()) {
			SyncTask.logger.debug("removing: " + selectedbookmark.getAttribute(Bookmark.ATTR_NAME));
		}

		// Without confirmation the bookmark is removed directly, skipping every dependency check.
		if (showconfirmation) {
			SyncSetup matches = SyncSetup
					.findByBookmark(selectedbookmark);
			if (matches != null) {
				if (!getManager().confirm(
						Messages.get(153),
						"The Synchronization Setup named '"
								+ matches.getEntryName() + "' requires this bookmark.  " +
								"Remove anyway?", this)) {
					throw new CodedException(26);
				}
			}

			// Temporary bookmarks gated through a removed gate or proxy have their gate set to
			// "NONE".
			if (selectedbookmark.isProxy() || selectedbookmark.isGate()) {
				Bookmark usedby = Bookmark.findUsing(
						selectedbookmark, false);
				if (usedby != null) {
					if (!getManager().confirm(
							Messages.get(153),
							"The Bookmark named '"
									+ usedby.getAttribute(Bookmark.ATTR_NAME)
									+ "' is using this proxy/gate.  " +
									"Remove anyway?", this)) {
						throw new CodedException(26);
					}

				}
				Bookmark[] gatedbookmarks = Bookmark.getAll(2);
				if (gatedbookmarks != null) {
					for (int i = 0; i < gatedbookmarks.length; i++) {
						if (gatedbookmarks[i].isTemporary() &&
								gatedbookmarks[i]
										.getAttribute(Bookmark.ATTR_GATE)
										.equals(
												selectedbookmark.getAttribute(Bookmark.ATTR_NAME))) {
							// setting removed gates
							gatedbookmarks[i]
									.setAttribute(Bookmark.ATTR_GATE,
											"NONE");
						}

					}
				}
			}
		}
		Bookmark.remove(selectedbookmark);
		return Messages.get(43);
	}

	/**
	 * Renames bookmark.
	 * @param selectedbookmark Bookmark to use.
	 * @throws CodedException Exception to handle.
	 * @return Returns text value.
	 */
	private String renameBookmark(final Bookmark selectedbookmark)
			throws CodedException {
		// Fails with code 45 for a null bookmark or a null name.
		showProgressMessage(Messages.get(44));
		if (selectedbookmark == null) {
			SyncTask.logger.fatal("null server ");
			throw new CodedException(45);
		} else if (selectedbookmark.getAttribute(Bookmark.ATTR_NAME) == null) {
			SyncTask.logger.fatal("null name ");
			throw new CodedException(45);
		}

		String name1 = selectedbookmark.getAttribute(Bookmark.ATTR_NAME);

		// validate uniqueness of new name
		name1 = promptUniqueName(name1, Bookmark.getNames(5), this);
		if (name1 == null) {
			// Clears the progress line before the cancel is reported with code 26.
			showProgressMessage("");
			throw new CodedException(26);
		}
		// "NONE" is reserved as the gate attribute meaning no gate, so it cannot be a bookmark
		// name.
		if (name1.equals("NONE")) {
			throw new CodedException(76,
					"Illegal name: NONE");
		}

		selectedbookmark.setAttribute(Bookmark.ATTR_NAME, name1);
		Bookmark.store(selectedbookmark);
		return Messages.get(46);
	}

	/** Return filesystem.
	 * @return Returns FileSystem.
	 */
	public FileSystem getFileSystem() {
		return this.fileSystem;
	}
	
	/**
	 * Static package-level access to an instance's counter array, so callers share and change the
	 * same slot.
	 */
	static int[] getCounter(final SyncTask instance) {
		return instance.counter;
	}
	
	/**
	 * Gives package code the same logger this class uses.
	 */
	static Logger getLogger() {
		return SyncTask.logger;
	}
}
