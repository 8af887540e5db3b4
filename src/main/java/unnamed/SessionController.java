/*
 * Drives a dialog-based client UI. It builds the list menus, forms and message dialogs, keeps an
 * integer screen state, and runs at most one background Task at a time. startTask installs the
 * task under the shared lock, shows a progress dialog and starts the task's thread. That thread
 * calls showAndWait or its wrappers, which post a dialog and block on waitLock until a result
 * button is set; onTaskFinished then hands the outcome to a TaskRunner on the event thread. Form
 * builders fill the public editor fields that the later check and compare methods read, so a form
 * must be built before it is read.
 */
package unnamed;

import a.Choices;
import a.ItemRenderer;

import c.BorderLayout;
import c.GridLayout;

import d.Border;
import d.Container;
import d.ThemeManager;
import d.ThemeStyle;

import e.ThemeResource;

import f.Size;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Most UI state is static, so every instance shares the buttons, icons, dialogs, active task and
 * locks. Constructing another instance rebuilds the shared buttons and icons and binds the buttons
 * to the newest controller.
 */
public class SessionController extends Container implements CommandListener, CommandSource {
    private static final Logger logger = Logger.getLogger(SessionController.class);
 
    private int selectedIndex = -1;
    
    private static int[] stateFlags = new int[70];
    static {      
        for (int i = 0; i < stateFlags.length; i++) {
          stateFlags[i] = -1;
        }
    }
    
    /**
     * Maps 0 to 4 to fixed labels. Any other value, including the screen states that setState
     * stores, gives "UNKNOWN STATE".
     */
    private String stateName(int state) {
      switch (state) {
        case 0:
          return "SUCCESS";
        case 1:
          return "CANCEL";
        case 2:
          return "ERROR";
        case 3:
          return "FATAL";
        case 4:
          return "DISCONNECT";
        default:
          return "UNKNOWN STATE";
      }
    }
    
    
    /**
     * Screen state, starting at 1. Values below 14 tear down connections in setState, 14 and 15
     * count as idle and 30 to 33 as running. It is volatile, so a read from another thread through
     * getState sees the latest write.
     */
    private volatile int state = 1;
    
    /**
     * Eleven icons cut from one image strip by loadImages. They stay null until a strip loads, and
     * every instance shares them.
     */
    private static Drawable settingsIcon;
    private static Drawable filteredFileIcon;
    private static Drawable filteredDirectoryIcon;
    private static Drawable bookmarkIcon;
    private static Drawable scriptIcon;
    private static Drawable connectIcon;
    private static Drawable fileIcon;
    private static Drawable directoryIcon;
    private static Drawable logIcon;
    private static Drawable syncIcon;
    private static Drawable pinnedBookmarkIcon;
    private static long lastEventTime = 0;

    /**
     * True while showAndWait waits for a choice. isQueryPending reports it, and it is cleared on
     * every exit from the wait.
     */
    private static boolean choosing = false;
    /**
     * Monitor for showAndWait. The waiting thread loops on it until resultButton is non-null, so
     * whoever sets the result must also notify on this same array, or the waiter never wakes.
     */
    private static int[] waitLock = new int[1];
    /**
     * Buttons offered by the dialog that showAndWait is waiting on. Each call replaces the list
     * before the dialog is shown.
     */
    private static Button[] buttonList = null;
    /**
     * Button chosen for the pending showAndWait. It is reset to null before each wait, and the
     * wait loop tests for null, so a stale answer from an earlier query is never returned.
     */
    private static Button resultButton = null;

    /* all buttons in the application */
    private static Button button7;
    private static Button button9;
    private static Button button10;
    private static Button button4;
    private static Button button5;
    private static Button button14;
    private static Button button13;
    private static Button button17;
    private static Button button19;
    private static Button button8;
    private static Button button11;
    private static Button button12;
    private static Button button36;
    private static Button button30;
    private static Button button31;
    private static Button button32;
    private static Button button22;
    private static Button button21;
    private static Button button23;
    private static Button button33;
    private static Button button29;
    private static Button button24;
    private static Button button26;
    private static Button button27;
    private static Button button25;
    private static Button button0;
    private static Button button1;
    private static Button button2;
    private static Button button3;
    private static Button button20;
    private static Button button16;
    private static Button button34;
    private static Button button35;
    private static Button button37;
    private static Button button38;
    private static Button button39;
    private static Button button40;
    private static Button button42;
    private static Button button43;
    private static Button button44;
    private static Button button45;
    private static Button button46;
    private static Button button47;
    
    // set while the current task is paused.
    private boolean paused = false;

    /**
     * Zero-length array used as a monitor. It serializes startTask, onButtonPressed, the finish
     * mark in onTaskFinished, pause, resume and clearTask, so the task slot and the paused dialog
     * change under one lock.
     */
    private static int[] lock = new int[0];

    /* the currently active task. */
    private static volatile Task task;
    /**
     * Dialog that was on screen when pause ran. resume shows it again, and onButtonPressed hands
     * it to the pressed button.
     */
    private static Dialog pausedDialog;
    
    /**
     * Fixed at construction. It enables the script shortcuts in the main menu, the seven-entry
     * settings list, the proxy chooser in bookmark forms and the proxy value that checkBookmark
     * writes.
     */
    private final boolean advancedMode;
    
    /**
     * Last dialog shown as a base, recorded by setShown.
     */
    private static Dialog baseDialog;
        
    /**
     * File view that the connected screens work on. setShown and setCurrentFileView set it, and
     * setState clears it when the state drops below 14.
     */
    private static volatile FileView activeView = null;
    
    // tells if buttons etc should be hidden.
    private boolean commandsHidden = false;
    private boolean menuHidden = false;
    
    public FileView getCurrentFileView() {
        return activeView;
    }
    
    public boolean isCommandsHidden() {
        return commandsHidden;
    }
    
    public void setCommandsHidden(boolean hidden) {
        this.commandsHidden = hidden;
    }
    
    public boolean isMenuHidden() {
        return menuHidden;
    }
    
    public void setMenuHidden(boolean hidden) {
        this.menuHidden = hidden;
    }
        
    /**
     * Bookmark used outside states 18 to 22 and 24. Several createDialog types reset it to null
     * before they list or edit bookmarks.
     */
    private static Bookmark defaultBookmark;
    /**
     * Bookmark used in states 18 to 22 and 24 (see getBookmark). It is cleared whenever setState
     * moves below 14.
     */
    private static Bookmark currentBookmark;
    
    public boolean isAdvancedMode() {
        return advancedMode;
    }

    /**
     * The order matters. loadImages sets the theme and cuts the icons first, then the shared
     * buttons are rebuilt and bound to this instance, and only then are platform settings applied
     * from prefs.
     */
    public SessionController(Host host, boolean advancedMode) {
        this.advancedMode = advancedMode;
        if (logger.isTraceEnabled()) { logger.trace(this.getClass().getName() + " init"); }
        
        loadImages();

        
        // Each button is a DialogChoice bound to this controller. getButton maps numeric ids to
        // these fields, and getCommand relies on every one being a DialogChoice. button5 and
        // button21 use the same message key, 205.
        button7 = new DialogChoice(App.instance.bindTo(this), Messages.get(199));
        button9 = new DialogChoice(App.instance.bindTo(this), Messages.get(197));
        button10 = new DialogChoice(App.instance.bindTo(this), Messages.get(201));
        button4 = new DialogChoice(App.instance.bindTo(this), Messages.get(203));
        button5 = new DialogChoice(App.instance.bindTo(this), Messages.get(205));
        button14 = new DialogChoice(App.instance.bindTo(this), Messages.get(207));
        button13 = new DialogChoice(App.instance.bindTo(this), Messages.get(209));
        button17 = new DialogChoice(App.instance.bindTo(this), Messages.get(185));
        button19 = new DialogChoice(App.instance.bindTo(this), Messages.get(189));
        button8 = new DialogChoice(App.instance.bindTo(this), Messages.get(191));
        button11 = new DialogChoice(App.instance.bindTo(this), Messages.get(193));
        button12 = new DialogChoice(App.instance.bindTo(this), Messages.get(195));
        button36 = new DialogChoice(App.instance.bindTo(this), Messages.get(211));
        button30 = new DialogChoice(App.instance.bindTo(this), Messages.get(213));
        button31 = new DialogChoice(App.instance.bindTo(this), Messages.get(215));
        button32 = new DialogChoice(App.instance.bindTo(this), Messages.get(217));
        button22 = new DialogChoice(App.instance.bindTo(this), Messages.get(219));
        button21 = new DialogChoice(App.instance.bindTo(this), Messages.get(205));
        button23 = new DialogChoice(App.instance.bindTo(this), Messages.get(221));
        button33 = new DialogChoice(App.instance.bindTo(this), Messages.get(225));
        button29 = new DialogChoice(App.instance.bindTo(this), Messages.get(229));
        button24 = new DialogChoice(App.instance.bindTo(this), Messages.get(231));
        button26 = new DialogChoice(App.instance.bindTo(this), Messages.get(249));
        button27 = new DialogChoice(App.instance.bindTo(this), Messages.get(247));
        button25 = new DialogChoice(App.instance.bindTo(this), Messages.get(251));
        button0 = new DialogChoice(App.instance.bindTo(this), Messages.get(132));
        button1 = new DialogChoice(App.instance.bindTo(this), Messages.get(133));
        button2 = new DialogChoice(App.instance.bindTo(this), Messages.get(319));
        button3 = new DialogChoice(App.instance.bindTo(this), Messages.get(320));
        button20 = new DialogChoice(App.instance.bindTo(this), Messages.get(147));
        button16 = new DialogChoice(App.instance.bindTo(this), Messages.get(241));
        button34 = new DialogChoice(App.instance.bindTo(this), Messages.get(292));
        button35 = new DialogChoice(App.instance.bindTo(this), Messages.get(294));
        button37 = new DialogChoice(App.instance.bindTo(this), Messages.get(308));
        button38 = new DialogChoice(App.instance.bindTo(this), Messages.get(309));
        button39 = new DialogChoice(App.instance.bindTo(this), Messages.get(310));
        button40 = new DialogChoice(App.instance.bindTo(this), Messages.get(312));
        button42 = new DialogChoice(App.instance.bindTo(this), Messages.get(324));
        // The last three buttons use literal labels rather than Messages keys.
        button43 = new DialogChoice(App.instance.bindTo(this), "Ok");
        button44 = new DialogChoice(App.instance.bindTo(this), Messages.get(332));
        button45 = new DialogChoice(App.instance.bindTo(this), Messages.get(331));
        button46 = new DialogChoice(App.instance.bindTo(this), "About");
        button47 = new DialogChoice(App.instance.bindTo(this), "Find");

        applySettings();        
    }

    /**
     * Applies platform settings. 
     */
    public void applySettings() {
        // Each pref is cast to Integer. A pref stored as another type throws ClassCastException
        // here, which reaches the constructor and updateScreens.
        final int sockets = ((Integer) App.getPref("_48")).intValue();
        final int keepalive = ((Integer) App.getPref("_49")).intValue();
        final int socksTries = ((Integer) App.getPref("_50")).intValue();
                
        // The third argument is always 0 from this call.
        Platform.current().configure(sockets, keepalive, 0, socksTries);
    }

    /**
     * Returns the state that follows the current connected state, or -1.
     * 
     * @return the follow-up state.
     */
    public int getBrowseState() {
        // Only states 14 and 15 have a follow-up: 14 gives 16 and 15 gives 17. Any other state is
        // logged and returns -1, so callers must check for -1 before using the result.
        if (getState() == 14) {
            return 16;
        }
        else
        if (getState() == 15) {
            return 17;
        }
        
        logger.info("invalid call for state after connected '1'");     
        return -1;
    }

    /**
     * @return Returns the baseDialog.
     */
    public Dialog getLastBase() {
        return baseDialog;
    }

    /**
     * Package-private. The guard makes a repeated state a no-op, so the teardown below runs once
     * per change into a low state rather than on every call.
     */
    final void setState(int state) {
        if (this.state == state) {
            return;
        }
        if (logger.isDebugEnabled()) { logger.debug("new state: " + state); }

        this.state = state;

        // Every state below 14 counts as not connected. The active view and current bookmark are
        // dropped, and each registered view is disconnected, has its factory closed and is
        // unregistered. For example, moving from 14 to 4 closes every open view.
        if (this.state < 14) {
            try {
                activeView = null;
                currentBookmark = null;

                final FileView[] views = FileView.getAllViews();
                
                if (views != null && views.length > 0) {
                    logger.info("disconnecting all open connections: " + views.length);
                    for (int i = 0; i < views.length; i++) {
                        views[i].getFilesystem().disconnect();
                        views[i].getFilesystem().closeFactory();
                        FileView.unregisterView(views[i]);
                    }
                }
            }
            finally {
                // Runs in finally so the UI refreshes even when a disconnect or closeFactory
                // throws. That exception still leaves setState after the refresh, and views after
                // the failing one stay registered.
                App.instance.refresh();
            }
        }

        // State 1 also passes the branch above. It tears down the views and then forgets the text
        // box and the active task, which lets startTask accept a new task.
        if (this.state == 1) {
            textBox = null;
            task = null;
            if (logger.isDebugEnabled()) { logger.debug("still registered views: " + FileView.getViewCount()); }
        }
    }

    /**
     * Accepts a task only when none is active; otherwise it logs and returns without showing or
     * starting the given task. The task gets its progress dialog before its thread starts, and
     * Thread.start makes that write visible to the new thread.
     */
    public void startTask(Task task) {
        synchronized (lock) {
            // The low byte of the clock feeds the entropy pool. The same call runs on button
            // presses and task completion, so user timing adds to it.
            App.instance.getEntropy().addEntropy((byte) (System.currentTimeMillis() & 0xff));

            if (this.task != null) {
                logger.warn("old task still active, not accepting new one.");
                return;
            }

            selectedIndex = -1;

            if (logger.isDebugEnabled()) { logger.debug("task started: " + task.getClass().getName()); }

            this.task = task;

            // Progress dialog. Stop button 4 and disconnect button 5 appear as the task requests,
            // and with neither a spacer button keeps the row from being empty.
            final Dialog dialog = createButtonDialog(Messages.get(163), "", task.hasCancelButton(), task.hasDisconnectButton());

            // Not a base dialog. showDialog runs it at once on the event thread or posts it
            // otherwise, so it may appear after the thread has started.
            showDialog(dialog, false);
            
            task.setDialog(dialog);
            
            final Thread thread = new Thread(task);
            
            thread.start();
        }
    }

    /**
     * Hands the paused dialog to the button under the shared lock, so this cannot interleave with
     * pause or resume changing pausedDialog.
     */
    public void onButtonPressed(final Button button) {
        synchronized (lock) {
            button.setDialog(pausedDialog);
            App.instance.getEntropy().addEntropy((byte) (System.currentTimeMillis() & 0xff));
        }
    }

    /**
     * Only the finish mark is taken under the lock, so a second call for the same task returns
     * early. The TaskRunner runs directly on the event thread and is posted from any other thread.
     * The active-task slot is cleared later through clearTask, not here.
     */
    public void onTaskFinished(Task task, int state, String message) {
        synchronized (lock) {
            App.instance.getEntropy().addEntropy((byte) (System.currentTimeMillis() & 0xff));

            if (task.isFinished()) {
                if (logger.isDebugEnabled()) { logger.debug("taskFinished() called for task twice."); }
                return;
            }
            task.markFinished();
        }

        final TaskRunner runner = new TaskRunner(this, task, state, message);

        if (Platform.current().isEventThread()) {
          runner.run();
        }
        else {
          Platform.current().post(runner);
        }
    }

    /**
     * Every dialog switch goes through a TaskRunner, so it happens on the event thread whichever
     * thread calls. The two-argument overload passes -1 as the state.
     */
    public void showDialog(Dialog dialog, boolean base, final int state) {
        final TaskRunner runner = new TaskRunner(this, dialog, base, state);

        if (Platform.current().isEventThread()) {
          runner.run();
        }
        else {
          Platform.current().post(runner);
        }
    }

    public void showDialog(final Dialog dialog, boolean base) {
        showDialog(dialog, base, -1);
    }
    
    public Task getActiveTask() {
        return task;
    }
    
    public DialogChoice createChoice(String label) {
        return new DialogChoice(App.instance.bindTo(this), label);
    }
    
    /**
     * Sync setup that createDialog type 61 edits when it is given null data.
     */
    private SyncSetup settings = null;	
	
    public SyncSetup getSettings(){
        return settings;	
    }

    public void setSync(SyncSetup settings){
        this.settings = settings;	
    }
    
    /**
     * Opens a question dialog, waits for the user's answer and returns it.
     * 
     * @param title The dialog title
     * @param question The question text.
     * 
     * @return true if the user chose the first button.
     */
    public boolean confirm(final String title, final String question, Task task) {
      // Offers buttons 0 and 1 and returns true only when the chosen button is 0. If the wait ends
      // without a choice, the result is null and this returns false.
      return showChoice(title, question, new Button[] {getButton(0), getButton(1)}, task) == getButton(0);
    }
    
    public void showMessage(final String title, final String message, Task task) {
      // Shows button 2 alone. The returned button is ignored, so this only blocks the task thread
      // until the user answers.
      showChoice(title, message, new Button[] {getButton(2)}, task);
    }
    
    /**
     * Opens a number of input fields at once and waits for user response.
     * 
     * @param title the dialog title to use
     * @param labels a String array for the text field labels
     * @param initialValues an array of initial values (may be <code>null</code>)
     * @param constraints input constraints.
     * 
     * @return the answers or <code>null</code> if the dialog was aborted.
     */
    public String[] askFields(final String title, final String description, 
                              final String[] labels, final String[] initialValues, final int[] constraints, Task task) {
      
      // Two-column grid filled in add order: the optional description, then a read-only label and
      // an input field for each entry.
      final ItemHolder holder = new ItemHolder();
      holder.setLayout(new GridLayout(2));
      
      Dialog dialog = new Dialog();
      dialog.setTitle(title);
      
      TextField descLabel = null;

      if (description != null && description.length() > 0) {
        // The description is a read-only, unfocusable, borderless text field styled like the
        // labels.
        descLabel = new TextField(2, 2);
        descLabel.setText(description);
        descLabel.setConstraints(524288);
        descLabel.getStyle().setBorder((Border) null);
        descLabel.setBordered(false);
        descLabel.getStyle().setBackground(0x00EDECEC);
        descLabel.getStyle().setForeground(0x00555555);
        descLabel.setEditable(false);
        descLabel.setFocusable(false);
        holder.add(descLabel);
      }
      
      // labels fixes the count. When initialValues or constraints are non-null, they need at least
      // as many entries, or index i runs past their end.
      final TextField fields[] = new TextField[labels.length];
      for (int i = 0; i < labels.length; i++) {
        TextField label = new TextField(2, 2);
        label.setText(labels[i]);
        label.setConstraints(524288);
        label.getStyle().setBorder((Border) null);
        label.setBordered(false);
        label.getStyle().setBackground(0x00EDECEC);
        label.getStyle().setForeground(0x00555555);
        label.setEditable(false);
        label.setFocusable(false);
        holder.add(label);
        final TextField field = new TextField(3, 3);
        if (constraints != null) {
          // Without constraints, every field gets the same constraint value as the labels.
          field.setConstraints(constraints[i]);
        }
        else {
          field.setConstraints(524288);
        }
        
        field.setBordered(true);
        field.setMultiline(true);
        // The preferred size is the full screen width by two lines of the label font.
        field.setPreferredSize(new Size(Platform.current().getScreenWidth(), label.getStyle().getFont().getHeight() * 2));

        if (initialValues != null) {
          field.setText(initialValues[i]);
        }
        fields[i] = field;
        
        holder.add(field);
      }
      holder.setSwipeMode(false);
    
      dialog.setAutoScroll(false);
      dialog.setCentered(true);
      dialog.setFullWidth(true);
      dialog.setSource(holder);
      // Buttons 2 and 3 are the dialog's own buttons. Only button 2 returns answers; any other
      // result, including none, gives null.
      dialog.onItemAdded(getButton(2));
      dialog.onItemAdded(getButton(3));
      
      // showAndWait blocks this thread. Each answer passes through stripNewlines, so an entry "
      // a\nb " comes back as "ab".
      if (showAndWait(dialog, task) == getButton(2)) {
        final String answers[] = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
          answers[i] = stripNewlines(fields[i].getText());
        }
        return answers;
      }
      
      return null;
    }
    
    public Button showChoice(String title, String message, Button[] buttons, Task task) {
      final Dialog dialog = createTitledDialog(title, message);

      // createTitledDialog always returns a dialog backed by a DialogView, so this cast holds. Its
      // default button 8 is cleared before the given buttons go in.
      DialogView view = (DialogView) dialog.getSource();
      view.clearButtons();
      for (int i = 0; i < buttons.length; i++) {
        view.addButton(buttons[i]);
      }
      
      return showAndWait(dialog, task);
    }
    
    /**
     * Blocks the calling thread until another thread sets the result button and notifies waitLock,
     * then shows the task's previous dialog again. The button list comes from the dialog's
     * DialogView buttons, its FilterList items or else its own buttons. task must be non-null,
     * because its dialog is read first.
     */
    public Button showAndWait(Dialog dialog, Task task) {
      Button[] buttons = null;
      
      if (logger.isDebugEnabled()) { logger.debug("showing query"); }

      final Dialog previous = (Dialog) task.getDialog();

      if (dialog.hasDialogView()) {
        buttons = ((DialogView) dialog.getSource()).getButtons();
      }
      else
      if (dialog.hasFilterList()) {
        buttons = ((FilterList) dialog.getSource()).getItems();
      }
      else {
        buttons = new Button[dialog.getButtonCount()];
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = (Button) dialog.getButton(i);
        }
      }
      
      // The flag, cleared result and button list are all set before the dialog is shown, so a
      // press arriving right after display finds the current list and is not overwritten by the
      // reset.
      setChoosing(true);
      setResultButton(null);
      setButtonList(buttons);
      showDialog(dialog, false);

      synchronized (getWaitLock()) {
          
          if (logger.isDebugEnabled()) { logger.debug("waiting for user.."); }
          
          try {
              // The loop guards against wakeups without a result. An interruption or other
              // exception ends the wait early and is logged, so the method can return null.
              while (getResultButton() == null) { getWaitLock().wait(); }
          }
          catch (Exception x) {
              logger.warn("waiting problem", x);
          }
          finally {
              // choosing is cleared on every exit from the wait, including an exception.
              setChoosing(false);
          }
      }
      
      // Restores whatever dialog the task had before, such as its progress dialog.
      showDialog(previous, false);

      return getResultButton();
    }
    
    /**
     * Opens an input field and waits for user response.
     * 
     * @param title the dialog title to use
     * @param fieldLabel the text field label
     * @param constraints input constraint.
     * @param initialValue the initial value.
     * 
     * @return the answer or <code>null</code> if the dialog was aborted.
     */
    public String getTextInput(final String title, final String fieldLabel, final int constraints, final String initialValue, Task task) {
      // A single-field askFields with no description. It returns null when the dialog was not
      // accepted with button 2.
      final String[] answers = askFields(title, null, new String[] { fieldLabel }, new String[] { initialValue }, 
                                         new int[] { constraints }, task);
      return answers == null ? null : answers[0];
    }
    
    /**
     * Builds the dialog for a screen type, and several types share one branch that differs only in
     * buttons. Unmatched types, and file-view types with no view, log at debug and return null.
     */
    public Dialog createDialog(int dialogType, Object data) {
      if (dialogType == 65) {
          // Type 65 is a fixed list of five connection types, all with the bookmark icon. A single
          // or double tap fires button 10.
          final FilterList view = new FilterList("Select type");
          view.setSwipeMode(true);

          view.addListener(getButton(8));
          view.addListener(getButton(9)); 
          view.addListener(getButton(10));
          view.setOnSingleTap(getButton(10));
          view.setOnDoubleTap(getButton(10));
          
          final String[] items = new String[] { "HTTPS", "HTTP", "SOCKS4a", "SOCKS5", "SSH Gate" };

          final Object[] icons = new Object[items.length];
          for (int i = 0; i < icons.length; i++) {
              icons[i] = bookmarkIcon;
          }
          
          final Item[] tmpItems = Item.fromNames(items);
          for (int i = 0; i < tmpItems.length; i++) {
              tmpItems[i].setValue(icons[i]);
          }
          
          view.setItems(tmpItems);
          
          return new Dialog(view);
      }

      if (dialogType == 61) {
          if (data == null) {
              // Type 61 edits a sync setup. Null data falls back to getSettings, which may itself
              // be null, and createSetupDialog then shows an empty name with NONE selected.
              data = getSettings();
          }
          final Dialog dialog = createSetupDialog((SyncSetup) data);

          dialog.onItemAdded(getButton(8));
          dialog.onItemAdded(getButton(9));

          if (App.instance.isExpertMode()) {
              // Save button 36 appears only in expert mode.
              dialog.onItemAdded(getButton(36));
          }
          return dialog;
      }

      if (dialogType == 60) {
        final FilterList view = new FilterList("");
        view.setSwipeMode(true);

        view.addListener(getButton(8));
        view.addListener(getButton(9));
        
        view.setName("Scripts");
        
        // Type 60 lists scripts. Buttons 12, 35 and 39 and the double-tap action need at least one
        // script and expert mode.
        final ScriptLink[] locators = ScriptLink.list();
        
        view.setItems(locators);

        if (locators.length > 0 && App.instance.isExpertMode()) {
          view.addListener(getButton(12));
          view.addListener(getButton(35));
          view.setOnDoubleTap(getButton(35));
          view.addListener(getButton(39));
        }
        
        return new Dialog(view);
      }

      if (dialogType == 53) {
        final FilterList view = new FilterList("");
        view.setSwipeMode(true);

        view.addListener(getButton(8));
        view.addListener(getButton(9));
        
        // Type 53 lists sync setups sorted by name with the sync icon. In expert mode button 13 is
        // always added, and buttons 12, 11, 35 and 39 only when at least one setup exists.
        final String[] names = SyncSetup.listNames();
        ScriptReader.sort(names);

        final Item[] tmpItems = Item.fromNames(names);
        for (int i = 0; i < tmpItems.length; i++) {
            tmpItems[i].setValue(syncIcon);
        }
        view.setItems(tmpItems);

        if (names.length > 0 && App.instance.isExpertMode()) {
          view.addListener(getButton(12));
          view.addListener(getButton(11));
        }
        if (App.instance.isExpertMode()) {
          view.addListener(getButton(13));
        }
        if (names.length > 0 && App.instance.isExpertMode()) {
          view.addListener(getButton(35));
          view.setOnDoubleTap(getButton(35));
          view.addListener(getButton(39));
        }

        view.setName(Messages.get(311));
        return new Dialog(view);
      }

      if (dialogType == 52) {
        final FilterList view = new FilterList("");
        view.setSwipeMode(true);

        view.addListener(getButton(8));
        view.addListener(getButton(9));
        
        // Type 52 lists certificates. A load failure is logged and the list stays empty, so the
        // dialog still opens, just without buttons 12 and 35.
        String[] certificates = new String[0];
        try {
            certificates = App.instance.getCertificates();
        }
        catch (Exception x) {
            logger.warn("failed to load certificates! ", x);
        }
        ScriptReader.sort(certificates);
        
        final FileRef[] items = new FileRef[certificates.length];
        for (int i = 0; i < items.length; i++) {
          items[i] = new Item(certificates[i]);
        }
        
        view.setItems(Item.fromNames(certificates));
        
        if (certificates.length > 0) {
          view.addListener(getButton(12));
          view.addListener(getButton(35));
          view.setOnDoubleTap(getButton(35));
        }
        
        view.setName(Messages.get(266));
        return new Dialog(view);
      }

      if (dialogType == 51) {
        final FilterList view = new FilterList("");
        view.setSwipeMode(true);

        // Type 51 lists log entries. They are loaded only when not yet loaded, and later calls
        // reuse them.
        if (Logger.getLogEntries() == null) {
            Logger.loadLogEntries();
        }

        view.addListener(getButton(8));
        view.addListener(getButton(9));
        view.addListener(getButton(17));
        view.addListener(getButton(35));
        view.setOnDoubleTap(getButton(35));
        
        final String[] entries = Logger.getLogEntries();
        final Item[] items = Item.fromNames(entries);

        view.setName(Messages.get(296));
        view.setItems(items);
        
        return new Dialog(view);
      }

      // Main menu types. Type 1 gets the full menu with buttons 7 and 46; types 16, 17, 40 and 54
      // get only the first two entries and buttons 8, 9 and 10.
      if (dialogType == 1 || dialogType == 16 || dialogType == 17 ||
          dialogType == 40 || dialogType == 54) {

          final FilterList view = new FilterList(App.instance.getAppName());
          view.setSwipeMode(true);
          
          if (dialogType == 1) {
              view.addListener(getButton(7));
              view.addListener(getButton(46));

              view.addListener(getButton(9));
              view.addListener(getButton(10));
              view.setOnSingleTap(getButton(10));
              view.setOnDoubleTap(getButton(10));
              
              ScriptLink[] locators = ScriptLink.listInMenu();

              // Script shortcuts appear only in advanced mode; otherwise the list is emptied.
              if (!advancedMode) {
                  locators = new ScriptLink[0];
              }
              
              // Four fixed entries come first, plus a log entry when the logger level is below 5.
              // Example: level 2 with three menu scripts in advanced mode gives offset 5 and eight
              // items, with the scripts at indexes 5 to 7.
              int offset = 4;
              if (Logger.getLevel() < 5) {
                  offset++;
              }
              
              final String[] items = new String[offset + locators.length];
              final Object[] icons = new Object[offset + locators.length];

              items[0] = Messages.get(288);
              items[1] = Messages.get(281);
              items[2] = Messages.get(272);
              items[3] = Messages.get(311);
              
              if (Logger.getLevel() < 5) {
                  items[4] = Messages.get(296);
              }
              
              icons[0] = connectIcon;
              icons[1] = bookmarkIcon;
              icons[2] = settingsIcon;
              icons[3] = syncIcon;
              
              if (Logger.getLevel() < 5) {
                  icons[4] = logIcon;
              }
              
              for (int i = 0; i < locators.length; i++) {
                  items[i + offset] = locators[i].getName();
                  icons[i + offset] = scriptIcon;
              }
              
              // Each Item carries its icon as its value, matched by index to the names.
              final Item[] tmpItems = Item.fromNames(items);
              for (int i = 0; i < tmpItems.length; i++) {
                  tmpItems[i].setValue(icons[i]);
              }

              view.setItems(tmpItems);
          }
          else {
              view.addListener(getButton(8));
              view.addListener(getButton(9));
              view.addListener(getButton(10));
              view.setOnSingleTap(getButton(10));
              view.setOnDoubleTap(getButton(10));
              
              final String[] items = new String[] { Messages.get(288), Messages.get(281) };
              final Object[] icons = new Object[] { connectIcon, bookmarkIcon };
              
              final Item[] tmpItems = Item.fromNames(items);
              for (int i = 0; i < tmpItems.length; i++) {
                  tmpItems[i].setValue(icons[i]);
              }

              view.setItems(tmpItems);
          }
          return new Dialog(view);
      }

      // Protocol chooser types. App.getProtocols supplies the names, and icons has five slots, so
      // a list of more than five names would index past it.
      if (dialogType == 2 || dialogType == 18 || dialogType == 19 ||
          dialogType == 37 || dialogType == 41 || dialogType == 55) {
          
        final FilterList view = new FilterList(Messages.get(282));
        view.setSwipeMode(true);
          
        view.addListener(getButton(8));
        view.addListener(getButton(9)); 
        view.addListener(getButton(10));
        view.setOnSingleTap(getButton(10));
        view.setOnDoubleTap(getButton(10));
        
        final String[] items = App.instance.getProtocols();

        final Object[] icons = new Object[] { connectIcon, connectIcon, connectIcon, connectIcon, connectIcon };

        final Item[] tmpItems = Item.fromNames(items);
        for (int i = 0; i < tmpItems.length; i++) {
            tmpItems[i].setValue(icons[i]);
        }
        view.setItems(tmpItems);

        return new Dialog(view);
      }

      if (dialogType == 3 || dialogType == 20 || dialogType == 21 ||
          dialogType == 42 || dialogType == 56) {
          
        // Types 3, 42 and 56 start with no default bookmark; types 20 and 21 keep it.
        if (dialogType == 3 || dialogType == 42 || dialogType == 56) {
          defaultBookmark = null;  
        }
          
        final FilterList view = new FilterList(Messages.get(281));
        view.setSwipeMode(true);
        
        view.addListener(getButton(8));
        view.addListener(getButton(9));
        
        final String[] names = Bookmark.listNames();

        if (names != null && names.length > 0) {
            // Only type 3 gets buttons 27, 12, 11 and 13. Every type with bookmarks gets button 35
            // and the double-tap action, and button 14 is left out while the state is 10 or 11.
            if (dialogType == 3) {
                view.addListener(getButton(27));
                view.addListener(getButton(12));
                view.addListener(getButton(11));
                view.addListener(getButton(13));
            }
            
            view.addListener(getButton(35));
            view.setOnDoubleTap(getButton(35));

            if (getState() != 10 && getState() != 11) {
                view.addListener(getButton(14));
            }
            
            ScriptReader.sort(names);
            
            // Pinned bookmarks get their own icon. A name that Bookmark.find does not resolve gets
            // the plain bookmark icon.
            final Object[] icons = new Object[names.length];
            for (int i = 0; i < icons.length; i++) {
                Bookmark bookmark = Bookmark.find(names[i]);
                if (bookmark != null && bookmark.isPinned()) {
                    icons[i] = pinnedBookmarkIcon;
                }
                else {
                    icons[i] = bookmarkIcon;
                }
            }

            final Item[] tmpItems = Item.fromNames(names);
            for (int i = 0; i < tmpItems.length; i++) {
                tmpItems[i].setValue(icons[i]);
            }
            view.setItems(tmpItems);
        }
        else {
            // With no bookmarks, only type 3 offers button 13.
            if (dialogType == 3) {
                view.addListener(getButton(13));
            }
        }
        
        return new Dialog(view);
      }

      if (dialogType == 5 || dialogType == 7 || dialogType == 22 || dialogType == 24 ||
          dialogType == 44 || dialogType == 57 || dialogType == 66) {
          
        Bookmark bookmark = null;
        boolean includeName = false;
        Button okButton = null;
          
        // Types 22 and 24 edit the current bookmark, and types 5, 7, 44, 57 and 66 the default
        // one. Either may be null, and createBookmarkDialog dereferences it at once.
        if (dialogType != 7 && dialogType != 5 && dialogType != 44 &&
            dialogType != 57 && dialogType != 66) {
            bookmark = currentBookmark;
        }
        else {
            bookmark = defaultBookmark;
        }
          
        // Only types 7 and 66 add a name field and use button 36; the rest use button 14. All
        // seven types reaching this branch are covered, so okButton is never left null.
        if (dialogType == 5) {
            includeName = false;
            okButton = getButton(14);
        }
        else
        if (dialogType == 7) {
            includeName = true;
            okButton = getButton(36);
        }
        else
        if (dialogType == 22) {
            includeName = false;
            okButton = getButton(14);
        }
        else
        if (dialogType == 24 || dialogType == 44 || dialogType == 57) {
            includeName = false;
            okButton = getButton(14);
        }
        else
        if (dialogType == 66) {
            includeName = true;
            okButton = getButton(36);
        }
        
        final Dialog tmpDialog = createBookmarkDialog(bookmark, includeName);
        
        tmpDialog.onItemAdded(getButton(8));
        tmpDialog.onItemAdded(getButton(9));
        
        tmpDialog.onItemAdded(okButton);
          
        return tmpDialog;
      }

      // Type 4 is the settings menu. Advanced mode lists seven entries; otherwise the list depends
      // on the suffix of the app name, with a three-entry default.
      if (dialogType == 4) {
          final FilterList view = new FilterList("");
          view.setSwipeMode(true);

          view.setName(Messages.get(272));

          view.addListener(getButton(8));
          view.addListener(getButton(9)); 
          view.addListener(getButton(10));
          view.setOnSingleTap(getButton(10));
          view.setOnDoubleTap(getButton(10));
          
          final String[] items;
          Object[] icons;
          
          if (advancedMode) {
              items = new String[] { "Password", Messages.get(267), 
                                       "Proxies/Gates", Messages.get(270), Messages.get(271), Messages.get(266),
                                       "Scripts" };
              
              icons = new Object[items.length];
              for (int i = 0; i < icons.length; i++) {
                  icons[i] = settingsIcon;
              }
              
            }
            else
            if (App.instance.getAppName().endsWith("SMB")) {
                items = new String[] { "Password", Messages.get(267) };
                icons = new Object[] { settingsIcon, settingsIcon };
            }
            else
            if (App.instance.getAppName().endsWith("SFTP")) {
                items = new String[] { "Password", Messages.get(267), Messages.get(270), Messages.get(271) };
                icons = new Object[] { settingsIcon, settingsIcon, settingsIcon, settingsIcon };
            }
            else {
                items = new String[] { "Password", Messages.get(267), Messages.get(266) };
                icons = new Object[] { settingsIcon, settingsIcon, settingsIcon };
            }

          final Item[] tmpItems = Item.fromNames(items);
          for (int i = 0; i < tmpItems.length; i++) {
              tmpItems[i].setValue(icons[i]);
          }
          view.setItems(tmpItems);
          
          return new Dialog(view);
      }

      if (dialogType == 9) {
          return createOptionsDialog();
      }

      if (dialogType == 10) {
          
          // Type 10 lists the bookmarks of type 4 under the name "Proxies/Gates", after clearing
          // the default bookmark. Buttons 12, 11 and 35 need at least one entry.
          defaultBookmark = null;

          final FilterList view = new FilterList("");
          view.setSwipeMode(true);

          view.setName("Proxies/Gates");

          view.addListener(getButton(8));
          view.addListener(getButton(9));
          view.addListener(getButton(13));

          view.setItems(Item.fromNames(Bookmark.listByType(4)));

          if (view.getItemCount() > 0) {
              view.addListener(getButton(12));
              view.addListener(getButton(11));
              view.addListener(getButton(35));
              view.setOnDoubleTap(getButton(35));
          }

          return new Dialog(view);
      }

      if (dialogType == 12) {
          
        final FilterList view = new FilterList("");
        view.setSwipeMode(true);

        view.setName(Messages.get(270));

        view.addListener(getButton(8));
        view.addListener(getButton(9)); 

        // Type 12 lists host keys. Both Exception and Error are caught, so a failing key lookup
        // still yields an empty dialog with only buttons 8 and 9.
        try {
            view.setItems(Item.fromNames(App.instance.getHostKeys()));

            if (view.getItemCount() > 0) {
                view.addListener(getButton(12));
                view.addListener(getButton(35));
                view.setOnDoubleTap(getButton(35));
            }
        }
        catch (Exception x) {
            x.printStackTrace();
            logger.warn("failed to get host keys", x);
        }
        catch (Error e) {
            logger.warn("failed to get host keys", e);
        }
          
        return new Dialog(view);
      }

      if (dialogType == 13) {
          
        final FilterList view = new FilterList("");
        view.setSwipeMode(true);

        view.setName(Messages.get(271));

        view.addListener(getButton(8));
        view.addListener(getButton(9));
        
        // Type 13 lists key files. Buttons 12 and 35 need at least one entry.
        view.setItems(Item.fromNames(App.instance.getKeyFiles()));
        
        if (view.getItemCount() > 0) {
          view.addListener(getButton(12));
          view.addListener(getButton(35));
          view.setOnDoubleTap(getButton(35));
        }
        
        return new Dialog(view);
      }

      if (dialogType == 14 || dialogType == 15 || dialogType == 30 || dialogType == 31 ||
          dialogType == 32 || dialogType == 33 || dialogType == 47 || dialogType == 48 ||
          dialogType == 50 || dialogType == 58 || dialogType == 59) {
          // File-view types reuse an existing dialog instead of building one: the top dialog
          // first, then the pending one, then the main one. They come from the active view or else
          // from the last registered view.
          if (activeView != null) {
              if (activeView.getTopDialog() != null) {
                  return activeView.getTopDialog();
              }
              if (activeView.getPendingDialog() != null) {
                  return activeView.getPendingDialog();
              }
              return activeView.getMainDialog();
          }

          final FileView view = FileView.getLastView();
          if (view != null) {
              if (view.getTopDialog() != null) {
                  return view.getTopDialog();
              }
              if (view.getPendingDialog() != null) {
                  return view.getPendingDialog();
              }
              return view.getMainDialog();
          }
      }

      if (logger.isDebugEnabled()) { logger.debug("no displayable for state " + dialogType); }
      return null;
    }
    
    
    public Dialog createView(int dialogId) {
        return createDialog(dialogId, null);
    }
    
    /**
     * Maps an id to its shared button. Ids 6, 15, 18, 28 and 41, negative ids and anything above
     * 47 throw IllegalArgumentException, and every button is null until the first instance has
     * been constructed.
     */
    public Button getButton(int buttonId) {
        Button button = null;
        
        switch (buttonId) {
            case 0:
                button = button0;
                break;
            case 1:
                button = button1;
                break;      
            case 2:
                button = button2;
                break;
            case 3:
                button = button3;
                break;
            case 4:
                button = button4;
                break;            
            case 5:
                button = button5;
                break;
            case 7:
                button = button7;
                break;
            case 8:
                button = button8;
                break;
            case 9:
                button = button9;
                break;
            case 10:
                button = button10;
                break;
            case 11:
                button = button11;
                break;
            case 12:
                button = button12;
                break;
            case 13:
                button = button13;
                break;
            case 14:
                button = button14;
                break;
            case 16:
                button = button16;
                break;
            case 17:
                button = button17;
                break;
            case 19:
                button = button19;
                break;
            case 20:
                button = button20;
                break;
            case 21:
                button = button21;
                break;
            case 22:
                button = button22;
                break;
            case 23:
                button = button23;
                break;
            case 24:
                button = button24;
                break;
            case 25:
                button = button25;
                break;
            case 26:
                button = button26;
                break;
            case 27:
                button = button27;
                break;
            case 29:
                button = button29;
                break;
            case 30:
                button = button30;
                break;
            case 31:
                button = button31;
                break;
            case 32:
                button = button32;
                break;
            case 33:
                button = button33;
                break;
            case 34:
                button = button34;
                break;
            case 35:
                button = button35;
                break;
            case 36:
                button = button36;
                break;
            case 37:
                button = button37;
                break;
            case 38:
                button = button38;
                break;
            case 39:
                button = button39;
                break;
            case 40:
                button = button40;
                break;
            case 42:
                button = button42;
                break;
            case 43:
                button = button43;
                break;
            case 44:
                button = button44;
                break;
            case 45:
                button = button45;
                break;
            case 46:
                button = button46;
                break;
            case 47:
                button = button47;
                break;
            default:
                throw new IllegalArgumentException();
        }
        
        return button;
    }
       
    /**
     * Starts from a titled dialog and clears its default button 8.
     */
    private Dialog createButtonDialog(final String title, final String message, boolean showStop, boolean showDisconnect) {
      final Dialog dialog = createTitledDialog(title, message);
      
      DialogView view = (DialogView) dialog.getSource();
      view.clearButtons();

      if (showStop) {
        view.addButton(getButton(4));
      }
      
      if (showDisconnect) {
        view.addButton(getButton(5));
      }
      
      // With neither button requested, a spacer button keeps the button row from being empty.
      if (!showStop && !showDisconnect) {
          final Button button = new Button(null, " ");
          button.setSpacer(true);
          view.addButton(button);
      }

      return dialog;
    }
    
    /* for confirmation dialogs. */
    public Dialog createQuestion(final String message) {
      // Confirmation dialog with buttons 2 and 3, titled with message key 18.
      final Dialog dialog = createTitledDialog(Messages.get(18), message);

      DialogView view = (DialogView) dialog.getSource();
      view.clearButtons();
      view.addButton(getButton(2));
      view.addButton(getButton(3));
      
      return dialog;
    }
    
    /**
     * Base for most message dialogs: a DialogView header in this colour, with button 8 as its only
     * button.
     */
    public Dialog createTitledDialog(final String title, final String message) {
      final DialogView dialogView = new DialogView();
  
      dialogView.setHeader(title, message, 0x002966B8);
  
      dialogView.addButton(getButton(8));
      return new Dialog(dialogView);
    }
    
    /**
     * Same shape as createTitledDialog, with a different header colour.
     */
    public Dialog createAlert(final String title, final String message) {
        final DialogView dialogView = new DialogView();
    
        dialogView.setHeader(title, message, 0x00FF4848);
    
        dialogView.addButton(getButton(8));

        return new Dialog(dialogView);
      }

    public Dialog createInfoView(final String title, final String message) {
        final DialogView dialogView = new DialogView();

        dialogView.setHeader(title, message, 0x001FCB4A); /* little green */

        dialogView.addButton(getButton(8));
        return new Dialog(dialogView);
    }
    
    /**
     * States 18 to 22 and 24 write the current bookmark, and every other state the default one.
     * getBookmark reads with the same split, so a set and a get in the same state pair up. State
     * 23 falls to the default.
     */
    public void setBookmark(Bookmark bookmark) {
        switch (getState()) {
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 24:
                currentBookmark = bookmark;
                break;
            default:
                defaultBookmark = bookmark;
        }
    }
    
    public Bookmark getBookmark() {
        switch (getState()) {
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 24:
                return currentBookmark;
            default:
                return defaultBookmark;
        }
    }

    /**
     * Idle means state 14 or 15, the same pair that getBrowseState accepts.
     */
    public boolean isIdle() {
        return getState() == 14 || getState() == 15;
    }

    /**
     * Running means states 30 to 33. The kind-18 branch of getTaskState turns these back into 14
     * or 15.
     */
    public boolean isRunning() {
        return getState() == 30 || getState() == 31 || 
               getState() == 32 || getState() == 33;
    }
    
    public int getState() {
        return this.state;
    }
    
    /**
     * Determines actual state.
     */
    public int getTaskState(int state, final Task task, final boolean success) {
      // Maps the state a task ran in, plus its outcome, to the next state. The first block whose
      // kind matches and whose state is listed decides; anything else returns the input state.
      // Kind 26 with success always gives 53, before any other check.
      if (task instanceof Task && task.getKind() == 26 && success) {
        return 53;
      }

      if (task instanceof Task && task.getKind() == 19) {
          if (state == 5) {
              // Kind 19, state 5: on success with pref _31 at 1 and more than one view, it gives
              // 30; with one view it gives 14; on failure it stays 5. States 2 and 3 follow the
              // same pattern with 30/14 and 31/15.
              if (success && ((Integer) App.getPref("_31")).intValue() == 1 && FileView.getViewCount() > 1) {
                  return 30;
              }
              
              return success ? 14 : 5;
          }
          else
          if (state == 2) {
              if (success && ((Integer) App.getPref("_31")).intValue() == 1 && FileView.getViewCount() > 1) {
                  return 30;
              }
              
              return success ? 14 : 2;
          }
          else
          if (state == 18) {
              return success ? 30 : 18;
          }
          else
          if (state == 19) {
              return success ? 31 : 19;
          }
          else
          if (state == 3) {
              if (success && ((Integer) App.getPref("_31")).intValue() == 1 && FileView.getViewCount() > 1) {
                  return 31;
              }
              
              return success ? 15 : 3;
          }
          else
          if (state == 22) {
              return success ? 30 : 22;
          }
          else
          if (state == 24) {
              return success ? 31 : 24;
          }
          else
          if (state == 20) {
              return success ? 32 : 20;
          }
          else
          if (state == 21) {
              return success ? 33 : 21;
          }
          else
          if (state == 57) {
              return success ? 58 : 57;
          }
          else
          if (state == 56) {
              return success ? 59 : 56;
          }
          else
          if (state == 44) {
              return success ? 47 : 44;
          }
          else
          if (state == 42) {
              return success ? 48 : 42;
          }
      }

      if (task instanceof Task && task.getKind() == 18) {
          // Kind 18: a cancelled task keeps its state.
          if (task.isCancelled()) {
              return state;
          }
          
          /* 
           * convert paused states back to connected states.
           */          
          if (state == 30 || state == 31 || state == 32 || state == 33) {
              // Running states turn back into 14 or 15. With no views left, the converted value
              // also passes the checks below: 30 becomes 14 and then 2, and 31 becomes 15 and then
              // 3. With views, 30 returns 14 directly.
              if (FileView.getViewCount() == 0) {
                  if (state == 30) {
                      state = 14;
                  }
                  else
                  if (state == 31) {
                      state = 15;
                  }
                  else
                  if (state == 32) {
                      state = 14;
                  }
                  else
                  if (state == 33) {
                      state = 15;
                  }
              }

              if (state == 30) {
                  return 14;
              }
              if (state == 31) {
                  return 15;
              }
              if (state == 32) {
                  return 14;
              }
              if (state == 33) {
                  return 15;
              }
          }
          
          // Other kind-18 mappings: 14 goes to 2, 15 to 3, 47 and 48 to 13, 58 and 59 to 60, and
          // 50 and 53 to 1.
          if (state == 14) {
              return 2;
          }
          if (state == 15) {
              return 3;
          }
          if (state == 47) {
              return 13;
          }
          if (state == 48) {
              return 13;
          }
          if (state == 58) {
              return 60;
          }
          if (state == 59) {
              return 60;
          }
          if (state == 50) {
              return 1;
          }
          if (state == 53) {
              return 1;
          }
      }

      // Kinds 0 and 1 on success: 7 goes to 3 and 66 to 10, while 64 stays 64.
      if (task instanceof Task && (task.getKind() == 1 || task.getKind() == 0) && success) {
          if (state == 7) {
              return 3;
          }
          if (state == 66) {
              return 10;
          }
          if (state == 64) {
              return 64;
          }
      }

      // Kind 7 on success: 2 goes to 14, 18 to 30, 19 to 31, 41 to 47 and 55 to 58.
      if (task instanceof Task && task.getKind() == 7 && success) {
          if (state == 2) {
              return 14;
          }
          if (state == 18) {
              return 30;
          }
          if (state == 19) {
              return 31;
          }
          if (state == 41) {
              return 47;
          }
          if (state == 55) {
              return 58;
          }
      }

      // Kind 25 always gives 4, whether or not it succeeded. commandAction's Ok path dispatches
      // kind 25, and its Cancel path also shows state 4.
      if (task instanceof Task && task.getKind() == 25) {
          return 4;
      }
      
      return state;
    }

    /**
     * Disconnects from server and clears all views.
     */
    private void clearViews() {
        // Each view is unregistered in finally, so one failing disconnect does not stop the rest.
        // Failures are logged at error level, but only when debug is enabled.
        activeView = null;
        
        final FileView[] views = FileView.getAllViews();
        
        for (int i = 0; i < views.length; i++) {
            try {
                views[i].getFilesystem().disconnect();
            }
            catch (Exception x) {
                if (logger.isDebugEnabled()) { logger.error("unexpected problem", x); }
            }
            catch (Error e) {
                if (logger.isDebugEnabled()) { logger.error("unexpected problem", e); }
            }
            finally {
                FileView.unregisterView(views[i]);
            }
        }
    }

    /**
     * Does nothing unless pause ran first. Under the shared lock it shows the dialog saved by
     * pause again and resumes the active task, if one exists.
     */
    public void resume() {
      synchronized (lock) {
        if (!paused) {
          return;
        }
        
        paused = false;

        if (logger.isDebugEnabled()) { logger.debug("unpause"); }
        showDialog(pausedDialog, false);

        if (task != null) {
            task.resume();
        }
      }
    }
    
    public FileView createFileView(FileSystem filesystem) {
        final FileView view = new FileView(this, filesystem);

        if (logger.isDebugEnabled()) { logger.debug("interface created"); }
  
        return view;
    }

    /**
     * A second pause before resume is ignored, so the first saved dialog stays the one that resume
     * restores.
     */
    public void pause() {
        synchronized (lock) {
            if (logger.isTraceEnabled()) { logger.trace(this.getClass().getName() + " pause()"); }
            if (paused) {
                // already paused: ignore.
                return;
            }
            paused = true;
            // Saves the dialog on screen so resume can show it again.
            pausedDialog = shownDialog;

            if (task != null) {
                task.pause();
            }
        }
    }
    
    /**
     * Returns the static monitor, so every instance waits and notifies on the same object.
     */
    public int[] getWaitLock() {
        return waitLock;
    }

    public Button getResultButton() {
        return resultButton;
    }

    /**
     * Writes the static field. A caller on another thread must also notify on getWaitLock for a
     * waiting showAndWait to notice the change.
     */
    public void setResultButton(Button resultButton) {
        this.resultButton = resultButton;
    }

    public void setButtonList(Button[] buttonList) {
        this.buttonList = buttonList;
    }

    public boolean isQueryPending() {
        return choosing;
    }

    public void setChoosing(boolean choosing) {
        this.choosing = choosing;
    }
    
    /**
     * Loads the theme and the image icons.
     * 
     */
    public void loadImages() {
      // Default strip, kept when the theme resource fails to load or when pref _34 is outside 0 to
      // 2.
      String img = "/allicons20.png";
      
      try {
          // Pref _34 picks the theme entry and the icon strip together, with values 0, 1 and 2
          // each choosing a matching pair. This controller registers as a theme listener before
          // the theme is set.
          ThemeResource themes = ThemeResource.load("/padertheme.res");

          ThemeManager.get().registerListener(this);
          if (((Integer) App.getPref("_34")).intValue() == 0) {
              ThemeManager.get().setTheme(themes.getEntry("PaderThemeSmall"));
              img = "/allicons20.png";
          }
          else if (((Integer) App.getPref("_34")).intValue() == 1) {
              ThemeManager.get().setTheme(themes.getEntry("PaderThemeMedium"));
              img = "/allicons35.png";
          }
          else if (((Integer) App.getPref("_34")).intValue() == 2) {
              ThemeManager.get().setTheme(themes.getEntry("PaderThemeLarge"));
              img = "/allicons50.png";
          }
      }
      catch (IOException e) {
          // An IOException skips the theme but still loads icons from the default strip.
          e.printStackTrace();
      }
      
      if (logger.isDebugEnabled()) { logger.debug("images: " + img); }
      
      InputStream in = null;
      try {
        in = this.getClass().getResourceAsStream(img);

        if (in == null) {
            throw new IOException("null input stream for image: " + img);
        }

        // The strip is one row of square tiles whose side is getSize. Tile i starts at x = i *
        // side, so with a 20-pixel strip, tile 9 (connectIcon) starts at x = 180.
        final Drawable allIcons = Drawable.decode(in);

        final int height = allIcons.getSize();
        // Eleven tiles are read in a fixed order. If subImage fails partway, the icons already cut
        // keep their new images and the rest keep their old values or null.
        for (int i = 0; i < 11; i++) {
            final int x = i * height;
            final int y = 0;

            switch (i) {
                case 0:
                    fileIcon = allIcons.subImage(x, y, height, height, true);
                    break;
                case 1:
                    directoryIcon = allIcons.subImage(x, y, height, height, true);
                    break;
                case 2:
                    scriptIcon = allIcons.subImage(x, y, height, height, true);
                    break;
                case 3:
                    logIcon = allIcons.subImage(x, y, height, height, true);
                    break;
                case 4:
                    syncIcon = allIcons.subImage(x, y, height, height, true);
                    break;
                case 5:
                    settingsIcon = allIcons.subImage(x, y, height, height, true);
                    break;
                case 6:
                    bookmarkIcon = allIcons.subImage(x, y, height, height, true);
                    break;
                case 7:
                    filteredDirectoryIcon = allIcons.subImage(x, y, height, height, true);
                    break;
                case 8:
                    filteredFileIcon = allIcons.subImage(x, y, height, height, true);
                    break;
                case 9:
                    connectIcon = allIcons.subImage(x, y, height, height, true);
                    break;
                case 10:
                    pinnedBookmarkIcon = allIcons.subImage(x, y, height, height, true);
                    break;
            }
        }
      }
      catch (Exception x) {
        x.printStackTrace();
        logger.warn("problem loading images", x);
      }
      catch (Error e) {
          logger.warn("problem loading images", e);
      }
      finally {
        // The stream is closed in finally whatever happened, and close errors are ignored.
        if (in != null) {
          try { in.close(); } catch (Exception x) {}
        }
      }
    }
    
    /**
     * Puts the label on top and the controls below, with " *" after the label of a required
     * section. Several controls go into a two-column grid and a single one is placed directly; an
     * empty array throws at items[0].
     */
    private final ItemHolder createSection(final String label, final ChangeEvent[] items, boolean required) {
      final ItemHolder holder = new ItemHolder(new BorderLayout());
  
      final EmptyView view = new EmptyView();
      view.setText(required ? label + " *" : label);
  
      view.setCentered(false);
      holder.add("North", view);
      
      if (items.length > 1) {
        final ItemHolder holder2 = new ItemHolder(new GridLayout(2));
    
        for (int i = 0; i < items.length; i++) {
            holder2.add(items[i]);
        }
    
        holder.add("Center", holder2);
      }
      else {
        holder.add("Center", items[0]);
      }
      
      return holder;
    }
    
    /**
     * Drops every editor control. Until a form is built again, readSetup, getEditedFilter,
     * checkBookmark and the is*Modified methods fail on the null fields they read.
     */
    public final void resetEditor() {
      sizeField = null;
      timeoutField = null;
      intervalField = null;
      connectorField = null;
      domainField = null;
      shareField = null;
      baseDirField = null;
      passwordField = null;
      userField = null;
      portField = null;
      hostField = null;
      nameField = null;
      interfaceBox = null;
      overwriteBox = null;
      targetBox = null;
      sourceBox = null;
      fontBox = null;
      logLevelBox = null;
      expectBox = null;
      keyBox = null;
      listingBox = null;
      cccBox = null;
      proxyBox = null;
      sslBox = null;
      compressionBox = null;
      filesBox = null;
      dirsBox = null;
      tripleDesBox = null;
      aes256Box = null;
      aes192Box = null;
      aes128Box = null;
    }

    /**
     * Editor controls. The create*Dialog builders set them, and readSetup, getEditedFilter,
     * checkBookmark and the is*Modified methods read them. Each form sets only its own subset, so
     * a reader must follow the form built for the same bookmark type and flags.
     */
    public TextField nameField;
    public TextField hostField;
    public TextField portField;
    public TextField userField;
    public TextField passwordField;
    public TextField baseDirField;
    public TextField shareField;
    public TextField domainField;
    public TextField connectorField;
    public TextField intervalField;
    public TextField timeoutField;
    public TextField sizeField;
    
    public ChoiceBox compressionBox;
    public ChoiceBox sslBox;
    public ChoiceBox proxyBox;
    public ChoiceBox cccBox;
    public ChoiceBox listingBox;
    public ChoiceBox keyBox;
    public ChoiceBox expectBox;
    public ChoiceBox logLevelBox;
    public ChoiceBox fontBox;
    public ChoiceBox sourceBox;
    public ChoiceBox targetBox;
    public ChoiceBox overwriteBox;
    public ChoiceBox interfaceBox;
  
    public HeaderRow aes128Box;
    public HeaderRow aes192Box;
    public HeaderRow aes256Box;
    public HeaderRow tripleDesBox;
    public HeaderRow filesBox;
    public HeaderRow dirsBox;
      
    /**
     * A null filter gives an empty pattern, with files shown and directories hidden.
     */
    public final Dialog createFilterEditor(Filter filter) {
      final Dialog dialog = new Dialog();
      
      dialog.setTitle(Messages.get(255));
      
      final ItemHolder holder = new ItemHolder();
      holder.setLayout(new GridLayout(2));
      holder.setExpanding(true);
      holder.setOpaque(false);

      nameField = new TextField(1, 125, 524288);
      nameField.setText(filter == null ? "" : filter.getPattern());
      holder.add(createSection("Filter string", new ChangeEvent[] { nameField }, true ));
      
      filesBox = new HeaderRow("Files");
      filesBox.setChecked(filter == null ? true : filter.showsFiles());
      holder.add(filesBox);

      dirsBox = new HeaderRow("Directories");
      dirsBox.setChecked(filter == null ? false : filter.showsDirectories());
      holder.add(dirsBox);      
      
      dialog.setSource(holder);
            
      dialog.onItemAdded(getButton(8));
      dialog.onItemAdded(getButton(9));
      dialog.onItemAdded(getButton(36));
            
      return dialog;
    }
    
    /**
     * Reads the fields that createFilterEditor set; the constructor argument order is pattern,
     * directories, files.
     */
    public final Filter getEditedFilter() {
        return new Filter(nameField.getText(), dirsBox.isChecked(), filesBox.isChecked());
    }
    
    /**
     * Buttons 12 and 11, and button 10 with its tap actions, need at least one filter; button 13
     * is always added.
     */
    public final Dialog createFilterMenu() {
      final FilterList view = new FilterList(Messages.get(255));
      view.setSwipeMode(true);
      
      final Filter[] items = Filter.listFilters();
      
      view.setItems(items);
      
      view.addListener(getButton(8));
      view.addListener(getButton(9));
      if (items.length > 0) {
        view.addListener(getButton(12));
        view.addListener(getButton(11));
      }

      // always show add button.
      view.addListener(getButton(13));

      if (items.length > 0) {
        view.addListener(getButton(10));
        view.setOnSingleTap(getButton(10));
        view.setOnDoubleTap(getButton(10));
      }

      return new Dialog(view);
    }
    
    /**
     * Builds the sync setup form. Source and target choose among the sorted bookmark names, with
     * NONE at index 0.
     */
    private final Dialog createSetupDialog(SyncSetup setup) {
        final Dialog dialog = new Dialog();
        
        dialog.setTitle(Messages.get(311));
        
        final ItemHolder holder = new ItemHolder();
        holder.setLayout(new GridLayout(2));
        holder.setExpanding(true);
        holder.setOpaque(false);
        
        nameField = new TextField(1, 125, 524288);

        String name = setup == null ? "" : setup.getEntryName();
        nameField.setText(name);
        holder.add(createSection("Name", new ChangeEvent[] { nameField }, true ));
        
        final String[] values = Bookmark.listNames();

        final String[] items = new String[values.length + 1];

        items[0] = "NONE";
        ScriptReader.sort(values);
        // items holds NONE followed by the sorted names, so name i in values sits at index i + 1.
        System.arraycopy(values, 0, items, 1, values.length);

        sourceBox = new ChoiceBox(items);       
        holder.add(createSection("Source", new ChangeEvent[] { sourceBox }, true ));
        
        // Starts on NONE and moves to the saved server only if that name still exists. A null
        // source matches nothing, since equals(null) is false.
        sourceBox.setSelected(0);
        String source = setup == null ? null : setup.getSourceServer();
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(source)) {
                sourceBox.setSelected(i);
                break;
            }
        }
        
        targetBox = new ChoiceBox(items);
        holder.add(createSection("Target", new ChangeEvent[] { targetBox }, true ));
        targetBox.setSelected(0);
        String target = setup == null ? null : setup.getTargetServer();
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(target)) {
                targetBox.setSelected(i);
                break;
            }
        }

        overwriteBox = new ChoiceBox(new String[] { "On", "Off" });
        holder.add(createSection("Confirm overwrite", new ChangeEvent[] { overwriteBox }, false));
        // On is index 0, so a null setup or a setup that asks before overwriting selects On.
        overwriteBox.setSelected(setup == null ? 0 : setup.isAskBeforeOverwrite() ? 0 : 1);
        
        dialog.setSource(holder);
        
        return dialog;
    }

    /**
     * Validates the form from createSetupDialog before writing anything. An empty name gives 52,
     * the name NONE gives 84, and NONE as source or target gives 76; only then are the four values
     * copied into setup.
     */
    public void readSetup(SyncSetup setup) throws TaskException {
        if (nameField.getText().trim().length() == 0) {
            throw new TaskException(52, " Name");
        }

        if (nameField.getText().trim().equals("NONE")) {
            throw new TaskException(84, "NONE");
        }
        
        if (sourceBox.getSelectedIndex() == 0 || targetBox.getSelectedIndex() == 0) {
            throw new TaskException(76, "Invalid selection 'NONE'.  Please choose a valid bookmark.");
        }
        
        setup.setEntryName(nameField.getText().trim());
        setup.setSourceServer(sourceBox.getSelectedValue().toString());
        setup.setTargetServer(targetBox.getSelectedValue().toString());
        setup.setAskBeforeOverwrite(overwriteBox.getSelectedIndex() == 0);
    }
    
    private final Dialog createBookmarkDialog(Bookmark bookmark, boolean includeName) {
        final Dialog dialog = new Dialog();
        
        // bookmark must be non-null. The controls built depend on its type and flags, and the same
        // conditions decide which fields checkBookmark and isBookmarkModified read.
        dialog.setTitle(Bookmark.typeName(bookmark.getType()));
        
        final ItemHolder holder = new ItemHolder();
        holder.setLayout(new GridLayout(2));
        holder.setExpanding(true);
        holder.setOpaque(false);
        
        if (includeName) {
            nameField = new TextField(1, 125, 524288);
            nameField.setText(bookmark.getValue(Bookmark.KEY_NAME));
            holder.add(createSection(Messages.get(128), new ChangeEvent[] { nameField }, true ));
        }
            
        if (bookmark.getType().byteValue() != Bookmark.TYPE_LOCAL.byteValue()) {
            
            // HTTP folds port and path into the host text. The port is shown only when it differs
            // from 443 with SSL or 80 without, and the path only when longer than "/". Example:
            // host h, SSL on, port 8443 and path /dav give h:8443/dav, which parseHostPort splits
            // back. The stored port must parse as an int.
            if (bookmark.getType().byteValue() == Bookmark.TYPE_HTTP.byteValue()) {
                String host = bookmark.getValue(Bookmark.KEY_HOST);
                
                final boolean ssl = bookmark.getValue(Bookmark.KEY_SSL).equals("1");
                final int port = Integer.parseInt(bookmark.getValue(Bookmark.KEY_PORT));
                if (port != (ssl ? 443 : 80)) {
                    host = host + ":" + port; 
                }
                
                if (bookmark.getValue(Bookmark.KEY_SUPERBASE).length() > 1) {
                    host = host + bookmark.getValue(Bookmark.KEY_SUPERBASE);
                }

                hostField = new TextField(1, 125, 524288);
                hostField.setText(host);
                holder.add(createSection(Messages.get(120), new ChangeEvent[] { hostField }, true ));
                
                
                sslBox = new ChoiceBox(new String[] { "On", "Off" });
                holder.add(createSection("SSL/TLS", new ChangeEvent[] { sslBox }, true ));
                sslBox.setSelected(ssl ? 0 : 1);
            }
            else {
                hostField = new TextField(1, 125, 524288);
                hostField.setText(bookmark.getValue(Bookmark.KEY_HOST));
                holder.add(createSection(Messages.get(120), new ChangeEvent[] { hostField }, true ));
                
                        
                // The port field uses a different constraint value from the plain text fields.
                portField = new TextField(1, 40, 524290);
                portField.setText(bookmark.getValue(Bookmark.KEY_PORT));
                holder.add(createSection(Messages.get(123), new ChangeEvent[] { portField }, true ));
            }
                        
            userField = new TextField(1, 125, 524288);
            userField.setText(bookmark.getValue(Bookmark.KEY_USER));
            // The user section is marked required unless the bookmark is anonymous.
            holder.add(createSection(Messages.get(121), new ChangeEvent[] { userField }, bookmark.isAnonymous() ? false:true));
            
            passwordField = new TextField(1, 125, 589824);
            passwordField.setText(bookmark.getValue(Bookmark.KEY_PASSWORD));
            holder.add(createSection(Messages.get(122), new ChangeEvent[] { passwordField }, false));
            
            if (bookmark.getType().byteValue() == Bookmark.TYPE_SMB.byteValue()) {
                shareField = new TextField(1, 125, 524288);
                shareField.setText(bookmark.getValue(Bookmark.KEY_SHARE));
                holder.add(createSection(Messages.get(124), new ChangeEvent[] { shareField }, true ));
            }
        }
        
        // Anonymous and no-base-dir bookmarks get no base directory field, and checkBookmark and
        // isBookmarkModified skip it under the same test.
        if (!bookmark.isAnonymous() && !bookmark.isNoBaseDir()) {
            baseDirField = new TextField(1, 125, 524288);
            baseDirField.setText(bookmark.getValue(Bookmark.KEY_BASEDIR));
            holder.add(createSection(Messages.get(129), new ChangeEvent[] { baseDirField }, false ));
        }
        
        if (bookmark.getType().byteValue() != Bookmark.TYPE_LOCAL.byteValue()) {

            // The interface choice appears only when ScriptReader.isSupported; index 1 matches a
            // stored "1".
            if (ScriptReader.isSupported()) {
                interfaceBox = new ChoiceBox(new String[] { "Default", "WiFi" });
                holder.add(createSection("Network Interface", new ChangeEvent[] { interfaceBox }, false));
                interfaceBox.setSelected(bookmark.getValue(Bookmark.KEY_INTERFACE).equals("1") ? 1 : 0);
            }

            if (advancedMode) {
                // Proxy choices are NONE, then every type-4 bookmark except this bookmark's own
                // name, so a bookmark is never offered as its own proxy. An unknown saved value
                // leaves NONE selected.
                final String[] values = Bookmark.listByType(4);
                final ObjectList list = new ObjectList(values.length + 1);
                list.add("NONE");
                for (int i = 0; i < values.length; i++) {
                    if (!values[i].equals(bookmark.getValue(Bookmark.KEY_NAME))) {
                        list.add(values[i]);
                    }
                }
                final String[] items = new String[list.size()];
                list.toArray(items);
                proxyBox = new ChoiceBox(items);       
                holder.add(createSection("Proxy/Gate", new ChangeEvent[] { proxyBox }, false));
                proxyBox.setSelected(0);
                final String source = bookmark.getValue(Bookmark.KEY_PROXY);
                if (source != null) {
                    for (int i = 0; i < items.length; i++) {
                        if (items[i].equals(source)) {
                            proxyBox.setSelected(i);
                            break;
                        }
                    }
                }
            }
            
            // For On/Off boxes, index 0 is On and matches a stored "1"; any other stored value
            // selects Off.
            if (bookmark.getType().byteValue() == Bookmark.TYPE_FTP.byteValue()) {
                sslBox = new ChoiceBox(new String[] { "On", "Off" });
                holder.add(createSection("SSL/TLS", new ChangeEvent[] { sslBox }, false));
                sslBox.setSelected(bookmark.getValue(Bookmark.KEY_FTP_SSL).equals("1") ? 0 : 1);
    
                cccBox = new ChoiceBox(new String[] { "On", "Off" });
                holder.add(createSection("CCC", new ChangeEvent[] { cccBox }, false));
                cccBox.setSelected(bookmark.getValue(Bookmark.KEY_CCC).equals("1") ? 0 : 1);
                
                // Listing starts on AUTO and moves to the stored value when it is one of the four
                // names.
                final String[] items = {"AUTO", "WINDOWS", "UNIX", "MLSX" };
                listingBox = new ChoiceBox(items);
                holder.add(createSection("Listing", new ChangeEvent[] { listingBox }, false));
                listingBox.setSelected(0);
                final String source = bookmark.getValue(Bookmark.KEY_LISTING);
                if (source != null) {
                    for (int i = 0; i < items.length; i++) {
                        if (items[i].equals(source)) {
                            listingBox.setSelected(i);
                            break;
                        }
                    }
                }
                
                compressionBox = new ChoiceBox(new String[] { "On", "Off" });
                holder.add(createSection(Messages.get(130), new ChangeEvent[] { compressionBox }, false));
                compressionBox.setSelected(bookmark.getValue(Bookmark.KEY_COMPRESSION).equals("1") ? 0 : 1);
            }
            else
            if (bookmark.getType().byteValue() == Bookmark.TYPE_SMB.byteValue()) {
                domainField = new TextField(1, 125, 524288);
                domainField.setText(bookmark.getValue(Bookmark.KEY_DOMAIN));
                holder.add(createSection(Messages.get(125), new ChangeEvent[] { domainField }, false ));
            }
            else
            if (bookmark.getType().byteValue() == Bookmark.TYPE_SFTP.byteValue() || bookmark.getType().byteValue() == Bookmark.TYPE_SCP.byteValue()) {
                compressionBox = new ChoiceBox(new String[] { "On", "Off" });
                holder.add(createSection(Messages.get(130), new ChangeEvent[] { compressionBox }, false));
                compressionBox.setSelected(bookmark.getValue(Bookmark.KEY_SFTP_COMPRESSION).equals("1") ? 0 : 1);
                
                // Key file choices are NONE, then the app's key files. An unknown saved key leaves
                // NONE selected.
                final String[] items = App.instance.getKeyFiles();
                final String[] values = new String[items.length + 1];
                values[0] = "NONE";
                System.arraycopy(items, 0, values, 1, items.length);
                keyBox = new ChoiceBox(values);
                holder.add(createSection(Messages.get(127), new ChangeEvent[] { keyBox }, false));
                keyBox.setSelected(0);
                final String source = bookmark.getValue(Bookmark.KEY_KEYFILE);
                if (source != null) {
                    for (int i = 0; i < values.length; i++) {
                        if (values[i].equals(source)) {
                            keyBox.setSelected(i);
                            break;
                        }
                    }
                }
                    
                // The four cipher checkboxes share one section, and checkBookmark requires at
                // least one to be checked.
                aes128Box = new HeaderRow("AES-128");
                aes192Box = new HeaderRow("AES-192");
                aes256Box = new HeaderRow("AES-256");
                tripleDesBox = new HeaderRow("TripleDES");
                aes128Box.setChecked(bookmark.getValue(Bookmark.KEY_AES128).equals("1"));
                aes192Box.setChecked(bookmark.getValue(Bookmark.KEY_AES192).equals("1"));
                aes256Box.setChecked(bookmark.getValue(Bookmark.KEY_AES256).equals("1"));
                tripleDesBox.setChecked(bookmark.getValue(Bookmark.KEY_3DES).equals("1"));
                
                holder.add(createSection(Messages.get(131), new ChangeEvent[] { aes128Box, aes192Box, aes256Box, tripleDesBox }, false));
            }
            else
            if (bookmark.getType().byteValue() == Bookmark.TYPE_HTTP.byteValue()) {
                compressionBox = new ChoiceBox(new String[] { "On", "Off" });
                holder.add(createSection(Messages.get(130), new ChangeEvent[] { compressionBox }, false));
                compressionBox.setSelected(bookmark.getValue(Bookmark.KEY_HTTP_COMPRESSION).equals("1") ? 0 : 1);
                
                expectBox = new ChoiceBox(new String[] { "On", "Off" });
                holder.add(createSection("Expect/Continue", new ChangeEvent[] { expectBox }, false));
                expectBox.setSelected(bookmark.getValue(Bookmark.KEY_EXPECT_CONTINUE).equals("1") ? 0 : 1);
            }
        }
        
        dialog.setSource(holder);
        
        return dialog;
    }
    
    /**
     * Compares the form with the bookmark in the same order that checkBookmark writes it, and
     * returns true on the first difference, logging which one at debug. Text values are trimmed
     * before comparing.
     */
    public final boolean isBookmarkModified(Bookmark bookmark, boolean includeName) {
        if (includeName &&
            !nameField.getText().trim().equals(bookmark.getValue(Bookmark.KEY_NAME))) {
            if (logger.isDebugEnabled()) { logger.debug("diff:name"); }
            return true;
        }
                    
        if (bookmark.getType().byteValue() != Bookmark.TYPE_LOCAL.byteValue()) {
            if (bookmark.getType().byteValue() == Bookmark.TYPE_HTTP.byteValue()) {
                try {
                    // For HTTP, the parsed host, port and path are compared. Input that
                    // parseHostPort rejects counts as modified.
                    final String[] tmp = parseHostPort();

                    if (!tmp[0].equals(bookmark.getValue(Bookmark.KEY_HOST))) {
                        if (logger.isDebugEnabled()) { logger.debug("diff:host"); }
                        return true;
                    }
                    if (!tmp[1].equals(bookmark.getValue(Bookmark.KEY_PORT))) {
                        if (logger.isDebugEnabled()) { logger.debug("diff:port"); }
                        return true;
                    }
                    if (!tmp[2].equals(bookmark.getValue(Bookmark.KEY_SUPERBASE))) {
                        if (logger.isDebugEnabled()) { logger.debug("diff:superbase"); }
                        return true;
                    }
                }
                catch (Exception x) {
                    if (logger.isErrorEnabled()) {
                        x.printStackTrace();
                        logger.warn("invalid input! ", x);
                    }
                    return true; // flag as dirty
                }
            
                // The XOR is true when the box and the stored flag disagree, for example On with a
                // stored "0".
                if ((sslBox.getSelectedValue().equals("On")) ^ bookmark.getValue(Bookmark.KEY_SSL).equals("1")) {
                    if (logger.isDebugEnabled()) { logger.debug("diff:ssl"); }
                    return true;
                }
            }
            else {
                if (!hostField.getText().trim().equals(bookmark.getValue(Bookmark.KEY_HOST))) {
                    if (logger.isDebugEnabled()) { logger.debug("diff:host"); }
                    return true;
                }
    
                if (!portField.getText().trim().equals(bookmark.getValue(Bookmark.KEY_PORT))) {
                    if (logger.isDebugEnabled()) { logger.debug("diff:port"); }
                    return true;
                }
            }
            
            if (!userField.getText().trim().equals(bookmark.getValue(Bookmark.KEY_USER))) {
                if (logger.isDebugEnabled()) { logger.debug("diff:user"); }
                return true;
            }
            if (!passwordField.getText().trim().equals(bookmark.getValue(Bookmark.KEY_PASSWORD))) {
                if (logger.isDebugEnabled()) { logger.debug("diff:pass"); }
                return true;
            }
            if (bookmark.getType().byteValue() == Bookmark.TYPE_SMB.byteValue()) {
                if (!shareField.getText().trim().equals(bookmark.getValue(Bookmark.KEY_SHARE))) {
                    if (logger.isDebugEnabled()) { logger.debug("diff:share"); }
                    return true;
                }
            }
        }
        if (!bookmark.isAnonymous() && !bookmark.isNoBaseDir() && 
            !baseDirField.getText().trim().equals(bookmark.getValue(Bookmark.KEY_BASEDIR))) {
            if (logger.isDebugEnabled()) { logger.debug("diff:basedir"); }
            return true;
        }
        if (bookmark.getType().byteValue() != Bookmark.TYPE_LOCAL.byteValue()) {
            if (bookmark.getType().byteValue() == Bookmark.TYPE_FTP.byteValue()) {
                if ((sslBox.getSelectedValue().equals("On")) ^ bookmark.getValue(Bookmark.KEY_FTP_SSL).equals("1")) {
                    if (logger.isDebugEnabled()) { logger.debug("diff:ssl"); }
                    return true;
                }
                if ((cccBox.getSelectedValue().equals("On")) ^ bookmark.getValue(Bookmark.KEY_CCC).equals("1")) {
                    if (logger.isDebugEnabled()) { logger.debug("diff:ccc"); }
                    return true;
                }
                if (!listingBox.getSelectedValue().equals(bookmark.getValue(Bookmark.KEY_LISTING))) {
                    if (logger.isDebugEnabled()) { logger.debug("diff:listing"); }
                    return true;
                }
                if ((compressionBox.getSelectedValue().equals("On")) ^ bookmark.getValue(Bookmark.KEY_COMPRESSION).equals("1")) {
                    if (logger.isDebugEnabled()) { logger.debug("diff:compression"); }
                    return true;
                }
            }
            else
            if (bookmark.getType().byteValue() == Bookmark.TYPE_SMB.byteValue()) {
                if (!domainField.getText().trim().equals(bookmark.getValue(Bookmark.KEY_DOMAIN))) {
                    if (logger.isDebugEnabled()) { logger.debug("diff:domain"); }
                    return true;
                }
            }
            else
            if (bookmark.getType().byteValue() == Bookmark.TYPE_SFTP.byteValue() || bookmark.getType().byteValue() == Bookmark.TYPE_SCP.byteValue()) {
                if ((compressionBox.getSelectedValue().equals("On")) ^ bookmark.getValue(Bookmark.KEY_SFTP_COMPRESSION).equals("1")) {
                    if (logger.isDebugEnabled()) { logger.debug("diff:compression"); }
                    return true;
                }
                if (!keyBox.getSelectedValue().equals(bookmark.getValue(Bookmark.KEY_KEYFILE))) {
                    if (logger.isDebugEnabled()) { logger.debug("diff:key"); }
                    return true;
                }

                if (aes128Box.isChecked() ^ bookmark.getValue(Bookmark.KEY_AES128).equals("1")) {
                    if (logger.isDebugEnabled()) { logger.debug("diff:aes128"); }
                    return true;
                }
                if (aes192Box.isChecked() ^ bookmark.getValue(Bookmark.KEY_AES192).equals("1")) {
                    if (logger.isDebugEnabled()) { logger.debug("diff:aes192"); }
                    return true;
                }
                if (aes256Box.isChecked() ^ bookmark.getValue(Bookmark.KEY_AES256).equals("1")) {
                    if (logger.isDebugEnabled()) { logger.debug("diff:aes256"); }
                    return true;
                }
                if (tripleDesBox.isChecked() ^ bookmark.getValue(Bookmark.KEY_3DES).equals("1")) {
                    if (logger.isDebugEnabled()) { logger.debug("diff:3des"); }
                    return true;
                }
            }
            else
            if (bookmark.getType().byteValue() == Bookmark.TYPE_HTTP.byteValue()) {
                if ((compressionBox.getSelectedValue().equals("On")) ^ bookmark.getValue(Bookmark.KEY_HTTP_COMPRESSION).equals("1")) {
                    if (logger.isDebugEnabled()) { logger.debug("diff:compression"); }
                    return true;
                }
                if ((expectBox.getSelectedValue().equals("On")) ^ bookmark.getValue(Bookmark.KEY_EXPECT_CONTINUE).equals("1")) {
                    if (logger.isDebugEnabled()) { logger.debug("diff:expectcontinue"); }
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Repeats a trim and the removal of the first newline until none remain. Example: " a\nb\n"
     * trims to "a\nb" and then becomes "ab". All-whitespace input gives "", and a null argument
     * throws.
     */
    private String stripNewlines(String str) {
        while (true) {
            str = str.trim();
            final int idx = str.indexOf('\n');

            if (idx == -1 || str.length() == 0) {
                break;
            }
            str = str.substring(0, idx) + str.substring(idx + 1);
        }
        return str;
    }
    
    private String[] parseHostPort() throws TaskException {
        String tmp_host = hostField.getText().trim();

        if (tmp_host != null) {
            tmp_host = tmp_host.toLowerCase();
        }
        
        if (tmp_host != null && tmp_host.startsWith("http://")) {
            if (tmp_host.length() > 7) {
                tmp_host = tmp_host.substring(7);
            }
            else {
                tmp_host = "";
            }
        }

        if (tmp_host != null && tmp_host.startsWith("https://") && tmp_host.length() > 8) {
            if (tmp_host.length() > 8) {
                tmp_host = tmp_host.substring(8);
            }
            else {
                tmp_host = "";
            }
        }

        String tmp_base = "";
        String tmp_port = "";
        
        // A colon at index 0 is not treated as a port separator. When there is a port, the path
        // search starts after the colon.
        final int colonIndex = tmp_host.indexOf(':');
        
        int slashIndex = -1;

        if (colonIndex > 0) {
          slashIndex = tmp_host.indexOf("/", colonIndex);
        }
        else {
          slashIndex = tmp_host.indexOf("/");
        }
        
        if (colonIndex > 0) {
            int port = -1;
            try {
                 if (slashIndex > 0) {
                     port = Integer.parseInt(tmp_host.substring(colonIndex + 1, slashIndex));
                 }
                 else {
                     port = Integer.parseInt(tmp_host.substring(colonIndex + 1));
                 }
            }
            catch (Exception x) {
                if (logger.isErrorEnabled()) {
                    logger.warn("invalid input: " + tmp_host, x);
                }
                throw new TaskException(84, "Invalid port given.  Usage: 'hostname[:port]'");
            }

            // Parsed ports outside 1 to 65535 fail with code 84. The port is stored as the parsed
            // number, so "08080" becomes "8080".
            if (port <= 0 || port > 65535) {
              throw new TaskException(84, Messages.get(123));
            }
            
            tmp_port = port + "";

            if (slashIndex > 0) {
                tmp_base = tmp_host.substring(slashIndex);
            }
            else {
                tmp_base = "/";
            }
            
            tmp_host = tmp_host.substring(0, colonIndex);
        }
        else {
          // Without an explicit port, the SSL box chooses between 443 and 80, and the path is
          // split off at the first slash.
          tmp_port = sslBox.getSelectedValue().equals("On") ? "443" : "80";
          
          if (slashIndex > 0) {
              tmp_base = tmp_host.substring(slashIndex);
              tmp_host = tmp_host.substring(0, slashIndex);
          }
          else {
              tmp_base = "/";
          }
        }
        
        if (tmp_base.length() == 0) {
            tmp_base = "/";
        }
        
        return new String[] {tmp_host, tmp_port, tmp_base};
    }
    
    /**
     * Validates the form and writes into bookmark step by step, so a check that throws leaves the
     * values written before it in place. Missing values throw code 52, malformed ones 84, and an
     * empty cipher selection 76.
     */
    public final void checkBookmark(Bookmark bookmark, boolean updateName) throws TaskException {
        if (updateName) {
            if (nameField.getText().trim().length() == 0) {
              throw new TaskException(52, Messages.get(128));
            }
            
            // The name is stored after stripNewlines, which also trims it.
            bookmark.setValue(Bookmark.KEY_NAME, stripNewlines(nameField.getText()));
        }
        
        if (bookmark.getType().byteValue() != Bookmark.TYPE_LOCAL.byteValue()) {
            if (bookmark.getType().byteValue() == Bookmark.TYPE_HTTP.byteValue()) {
                if (hostField.getText().trim().length() == 0) {
                    throw new TaskException(52, Messages.get(120));
                }
                
                final String[] tmp = parseHostPort();

                if (tmp[0].length() == 0) {
                    throw new TaskException(84, "Invalid empty host name.");
                }
                
                bookmark.setValue(Bookmark.KEY_HOST, tmp[0]);
                bookmark.setValue(Bookmark.KEY_PORT, tmp[1]);
                bookmark.setValue(Bookmark.KEY_SUPERBASE, tmp[2]);
                
                bookmark.setValue(Bookmark.KEY_SSL, sslBox.getSelectedValue().equals("On") ? "1" : "0");
            }
            else {
                if (hostField.getText().trim().length() == 0) {
                    throw new TaskException(52, Messages.get(120));
                }
                bookmark.setValue(Bookmark.KEY_HOST, hostField.getText().trim());
                
                if (portField.getText().trim().length() == 0) {
                    throw new TaskException(52, Messages.get(123));
                }
                
                // A parse failure and an out-of-range value both end in code 84 with the port
                // message. The stored text is the trimmed input, not the parsed number.
                try {
                    final int port = Integer.parseInt(portField.getText().trim());
                    if (port <= 0 || port > 65535) {
                        throw new TaskException(84, Messages.get(123));
                    }
                }
                catch (Exception x) {
                    throw new TaskException(84, Messages.get(123), x);
                }
                
                bookmark.setValue(Bookmark.KEY_PORT, portField.getText().trim());
            }
            
            // Only anonymous bookmarks may leave the user empty.
            if (!bookmark.isAnonymous() && userField.getText().trim().length() == 0) {
                throw new TaskException(52, Messages.get(121));
            }
            bookmark.setValue(Bookmark.KEY_USER, stripNewlines(userField.getText()));
            
            bookmark.setValue(Bookmark.KEY_PASSWORD, passwordField.getText().trim());
            
            if (bookmark.getType().byteValue() == Bookmark.TYPE_SMB.byteValue()) {
                if (shareField.getText().trim().length() == 0) {
                    throw new TaskException(52, Messages.get(124));
                }
                bookmark.setValue(Bookmark.KEY_SHARE, stripNewlines(shareField.getText()));
            }
        }
        
        // An empty base directory is stored as "/".
        if (!bookmark.isAnonymous() && !bookmark.isNoBaseDir()) {
            String baseDir = stripNewlines(baseDirField.getText());
            if (baseDir.length() == 0) {
                baseDir = "/";
            }
            bookmark.setValue(Bookmark.KEY_BASEDIR, baseDir);
        }

        if (bookmark.getType().byteValue() != Bookmark.TYPE_LOCAL.byteValue()) {

            if (ScriptReader.isSupported()) {
                bookmark.setValue(Bookmark.KEY_INTERFACE, interfaceBox.getSelectedValue().equals("Default") ? "0" : "1");
            }

            // Stores the selected proxy name, which is NONE when no proxy is chosen.
            if (advancedMode) {
                bookmark.setValue(Bookmark.KEY_PROXY, proxyBox.getSelectedValue().toString());
            }
            
            if (bookmark.getType().byteValue() == Bookmark.TYPE_FTP.byteValue()) {
                bookmark.setValue(Bookmark.KEY_FTP_SSL, sslBox.getSelectedValue().equals("On") ? "1" : "0");
                bookmark.setValue(Bookmark.KEY_CCC, cccBox.getSelectedValue().equals("On") ? "1" : "0");
                bookmark.setValue(Bookmark.KEY_LISTING, listingBox.getSelectedValue().toString());
                bookmark.setValue(Bookmark.KEY_COMPRESSION, compressionBox.getSelectedValue().equals("On") ? "1" : "0");
            }
            else
            if (bookmark.getType().byteValue() == Bookmark.TYPE_SMB.byteValue()) {
                bookmark.setValue(Bookmark.KEY_DOMAIN, stripNewlines(domainField.getText()));
            }
            else
            if (bookmark.getType().byteValue() == Bookmark.TYPE_SFTP.byteValue() || bookmark.getType().byteValue() == Bookmark.TYPE_SCP.byteValue()) {
                bookmark.setValue(Bookmark.KEY_SFTP_COMPRESSION, compressionBox.getSelectedValue().equals("On") ? "1" : "0");
                bookmark.setValue(Bookmark.KEY_KEYFILE, keyBox.getSelectedValue().toString());
                
                // At least one cipher must be checked, and this check runs before any of the four
                // flags is written.
                if (!(aes128Box.isChecked() ||
                    aes192Box.isChecked() ||
                    aes256Box.isChecked() ||
                    tripleDesBox.isChecked())) {
                    throw new TaskException(76, "Select at least one cipher!");
                }
                
                bookmark.setValue(Bookmark.KEY_AES128, aes128Box.isChecked() ? "1" : "0");
                bookmark.setValue(Bookmark.KEY_AES192, aes192Box.isChecked() ? "1" : "0");
                bookmark.setValue(Bookmark.KEY_AES256, aes256Box.isChecked() ? "1" : "0");
                bookmark.setValue(Bookmark.KEY_3DES, tripleDesBox.isChecked() ? "1" : "0");
            }
            else
            if (bookmark.getType().byteValue() == Bookmark.TYPE_HTTP.byteValue()) {
                bookmark.setValue(Bookmark.KEY_HTTP_COMPRESSION, compressionBox.getSelectedValue().equals("On") ? "1" : "0");
                bookmark.setValue(Bookmark.KEY_EXPECT_CONTINUE, expectBox.getSelectedValue().equals("On") ? "1" : "0");
            }

        }
    }
    
    /**
     * Options form filled from prefs _34, _36, _3, _35, _33 and _28. The font and log level choice
     * indexes are stored directly as pref values.
     */
    private final Dialog createOptionsDialog() {
        final Dialog dialog = new Dialog();
        
        dialog.setTitle(Messages.get(267));
        
        final ItemHolder holder = new ItemHolder();
        holder.setLayout(new GridLayout(2));
        holder.setExpanding(true);
        holder.setOpaque(false);

        final String[] profiles = new String[] { "SMALL", "MEDIUM", "LARGE" };

        fontBox = new ChoiceBox(profiles);
        fontBox.setSelected(((Integer) App.getPref("_34")).intValue());
        holder.add(createSection("Font size", new ChangeEvent[] { fontBox }, false ));

        final String[] levels = new String[] { "TRACE", "DEBUG", "INFO", "WARN", "ERROR", "NO LOG" };

        logLevelBox = new ChoiceBox(levels);
        logLevelBox.setSelected(((Integer) App.getPref("_36")).intValue());
        holder.add(createSection(Messages.get(306), new ChangeEvent[] { logLevelBox }, false ));
                
        sizeField = new TextField(1, 125, 524290);
        sizeField.setText(((Integer) App.getPref("_3")).intValue() + "");
        holder.add(createSection(Messages.get(307), new ChangeEvent[] { sizeField }, false ));
        
        intervalField = new TextField(1, 125, 524290);
        intervalField.setText(((Integer) App.getPref("_35")).intValue() + "");
        holder.add(createSection(Messages.get(302), new ChangeEvent[] { intervalField }, false ));
        
        timeoutField = new TextField(1, 125, 524290);
        timeoutField.setText(((Integer) App.getPref("_33")).intValue() + "");
        holder.add(createSection(Messages.get(303), new ChangeEvent[] { timeoutField }, false ));
        
        connectorField = new TextField(1, 125, 524288);
        connectorField.setText(((String) App.getPref("_28")));
        holder.add(createSection("Connector options", new ChangeEvent[] { connectorField }, false ));
        
        dialog.setSource(holder);
        
        dialog.onItemAdded(getButton(8));
        dialog.onItemAdded(getButton(9));
        dialog.onItemAdded(getButton(36));
        
        return dialog;
    }

    /**
     * Compares each control with its pref in order and returns true at the first difference.
     * Number text that does not parse counts as a change.
     */
    public final boolean isDataModified() {
        final int fontIndex = ((Integer) App.getPref("_34")).intValue();
        if (fontBox.getSelectedIndex() != fontIndex) {
            if (logger.isDebugEnabled()) { logger.debug("diff:font"); }
            return true;
        }
        
        final int level = ((Integer) App.getPref("_36")).intValue();
        if (logLevelBox.getSelectedIndex() != level) {
            if (logger.isDebugEnabled()) { logger.debug("diff:debuglevel"); }
            return true;
        }
        
        int size = -1;

        try {
            size = Integer.parseInt(sizeField.getText().trim());
        }
        catch (Exception x) {
            return true;
        }
        
        if (size != ((Integer) App.getPref("_3")).intValue()) {
            return true;
        }
        
        int interval = -1;

        try {
            interval = Integer.parseInt(intervalField.getText().trim());
        }
        catch (Exception x) {
            return true;
        }
        
        if (interval != ((Integer) App.getPref("_35")).intValue()) {
            return true;
        }
        
        int timeout = -1;

        try {
            timeout = Integer.parseInt(timeoutField.getText().trim());
        }
        catch (Exception x) {
            return true;
        }
        
        if (timeout != ((Integer) App.getPref("_33")).intValue()) {
            return true;
        }
        
        if (!connectorField.getText().trim().equals(App.getPref("_28"))) {
            return true;
        }

        return false;
    }
    
    /**
     * The three checkOption calls run before any pref is written, so one bad number leaves every
     * pref unchanged. Font and log level are stored next, then the three numbers, then the
     * connector text without newlines.
     */
    public final void saveOptions() throws TaskException {
        checkOption(sizeField, 307, 30, 250);
        checkOption(intervalField, 302, 10, 1000);
        checkOption(timeoutField, 303, 10, 5000);
        App.setPref("_34", new Integer(fontBox.getSelectedIndex()));
        App.setPref("_36", new Integer(logLevelBox.getSelectedIndex()));
        
        try {
            if (sizeField.getText().trim().length() == 0) {
                throw new TaskException(52, Messages.get(307));
            }

            int size = Integer.parseInt(sizeField.getText().trim());
            // Same bounds as the matching checkOption call above.
            if (size < 30 || size > 250) {
                size = 100;
            }
            App.setPref("_3", new Integer(size));
        }
        catch (Exception x) {
            throw new TaskException(84, Messages.get(307));
        }
        
        try {
            if (intervalField.getText().trim().length() == 0) {
                throw new TaskException(52, Messages.get(302));
            }

            int interval = Integer.parseInt(intervalField.getText().trim());
            if (interval < 10 || interval > 1000) {
                interval = 100;
            }
            App.setPref("_35", new Integer(interval));
        }
        catch (Exception x) {
            throw new TaskException(84, Messages.get(302)); 
        }
        
        try {
            if (timeoutField.getText().trim().length() == 0) {
                throw new TaskException(52, Messages.get(303));
            }

            int timeout = Integer.parseInt(timeoutField.getText().trim());
            if (timeout < 10 || timeout > 5000) {
                timeout = 900;
            }
            App.setPref("_33", new Integer(timeout));
        }
        catch (Exception x) {
            throw new TaskException(84, Messages.get(303)); 
        }
        
        App.setPref("_28", stripNewlines(connectorField.getText()));
    }

    /**
     * Checks a numeric option field before anything is stored.
     */
    private static void checkOption(final TextField field, final int label, final int min, final int max) throws TaskException {
        // Example: interval "5" with bounds 10 to 1000 throws 84 with the label plus "
        // (10..1000)"; an empty field throws 52, and "abc" throws 84.
        final String text = field.getText().trim();
        if (text.length() == 0) {
            throw new TaskException(52, Messages.get(label));
        }
        int value;
        try {
            value = Integer.parseInt(text);
        }
        catch (NumberFormatException x) {
            throw new TaskException(84, Messages.get(label));
        }
        if (value < min || value > max) {
            throw new TaskException(84, Messages.get(label) + " (" + min + ".." + max + ")");
        }
    }

    /**
     * Items that are EventSources also get this controller's StyleBuilder added as a painter on
     * their source.
     */
    public void addItem(ChangeEvent item) {
      super.addItem(item);

      if (item instanceof EventSource) {
          final EventSource es = (EventSource) item;
          es.getSource().addPainter(styleBuilder);
      }
    }
    
    /**
     * Width starts at one font height and grows to the widest rendered choice; height is the
     * tallest choice plus one font height. Padding 2 and margins 3 and 1 are added to the width,
     * margins 0 and 2 to the height. Example: widest 80 and margins of 4 give width 90; tallest 14
     * with a 12-pixel font gives height 34.
     */
    public Size computePreferredSize(ChoiceBox box) {
      int height = 0;
      int width = box.getStyle().getFont().getHeight();
      final int padding = 2;

      // compute a larger size for the longest entry
      final Choices choices = box.getChoices();
      final ItemRenderer renderer = box.getRenderer();
      final int size = choices.size();
      for (int i = 0; i < size; i++) {
        ChangeEvent item = renderer.render(box, choices.get(i), i, choices.getSelected() == i);
        width = Math.max(width, item.getPreferredWidth());
        height = Math.max(height, item.getPreferredHeight());
      }
      
      final int descentFactor = box.getStyle().getFont().getHeight();
      height += descentFactor;

      return new Size(width + padding + box.getStyle().getMargin(3) + box.getStyle().getMargin(1), height
          + box.getStyle().getMargin(0) + box.getStyle().getMargin(2));
    }
    
    private final StyleBuilder styleBuilder = new StyleBuilder(0);
    
    /**
     * Theme styles are looked up once, while the instance is being built. These fields are not
     * refreshed when loadImages later changes the theme.
     */
    final ThemeStyle scrollStyle = ThemeManager.get().getStyle("Scroll");
    final ThemeStyle thumbStyle = ThemeManager.get().getStyle("ScrollThumb");

    /**
     * Space the scroll bar takes: scroll style insets 1 and 3 plus size 1.
     */
    public int getVerticalInsets() {
      return scrollStyle.getInset(1) + scrollStyle.getInset(3) + scrollStyle.getSize(1);
    }

    /**
     * Paints the scroll thumb at the bottom of the item.
     */
    public void paintItem(OffsetGraphics screen, ChangeEvent item, float offset, float length) {
        // Horizontal extent inside margins and padding 0 and 2, narrowed again below by the scroll
        // style's insets 0 and 2.
        int x = item.getX() + item.getStyle().getMargin(0) + item.getStyle().getPadding(0);
        int w = item.getWidth() - item.getStyle().getMargin(0) - item.getStyle().getMargin(2) - item.getStyle().getPadding(0) - item.getStyle().getPadding(2);
        
        screen.setColor(0x018EE8);
        
        int scrollSize = getVerticalInsets();
        int inset = scrollStyle.getInset(1);
        final int leftInset = scrollStyle.getInset(0);
        x += leftInset;
        w -= leftInset + scrollStyle.getInset(2);
        // The bar sits at the bottom of the item, and its height is reduced by the scroll and
        // thumb insets.
        int y = item.getY() + item.getHeight() - scrollSize + inset / 2;
        int h = scrollSize - (inset + scrollStyle.getInset(3));

        // compute the proper size for the thumb
        final int minSize = thumbStyle.getInset(1);
        thumbStyle.getInset(0);
        h -= (minSize + thumbStyle.getInset(3));

        // offset and length are fractions of the track width. With w 200, offset 0.25 and length
        // 0.5, the thumb starts 50 pixels in and is 100 wide.
        int xscroll = (int) (w * offset);
        int wscroll = (int) (w * length);
        
        screen.setColor(0x018EE8);
        screen.fillRect(x + xscroll, y, wscroll, h);
    }
    
    /**
     * Handles only TextBox screens, matched by command label. Ok and Help keep the box and start a
     * task, while Cancel returns to settings screen 4 as a base with state 4 and drops the editor
     * controls.
     */
    public void commandAction(Command command, Displayable screen) {
      if (screen instanceof TextBox) {
        if (command.getLabel().equals("Ok")) {
            textBox = (TextBox) screen;
            // startTask drops this dispatch when another task is still active.
            startTask(App.instance.dispatch(25, this, null, new Object[] { screen }));
        }
        else
        if (command.getLabel().equals("Cancel")) {
            showDialog(createView(4), true, 4);
            resetEditor();
            textBox = null;
        }
        else
        if (command.getLabel().equals("Help")) {
            textBox = (TextBox) screen;
            startTask(App.instance.dispatch(8, this, null, new Object[] { "63" }));
        }
      }
    }
    
    /**
     * Text box behind the running Ok or Help task. It is cleared on Cancel and when setState
     * reaches 1.
     */
    private TextBox textBox = null;

    public Object getFilteredDirectoryIcon() {
        return filteredDirectoryIcon;
    }

    public Object getDirectoryIcon() {
        return directoryIcon;
    }

    public Object getFilteredFileIcon() {
        return filteredFileIcon;
    }

    public Object getFileIcon() {
        return fileIcon;
    }

    /* the dialog on screen. */
    private static Dialog shownDialog;
    private boolean pendingBase = false;
    private boolean editing = false;

    /**
     * Called by TaskRunner on the event thread: records the dialog shown, and for a
     * base dialog the base and the file view it belongs to.
     */
    final void setShown(final Dialog dialog, final boolean base) {
        shownDialog = dialog;
        if (!base) {
            return;
        }
        baseDialog = dialog;
        // The last view whose toolbar, popup menu or side menu is this dialog becomes active. If
        // none matches, activeView keeps its value.
        final FileView[] views = FileView.getAllViews();
        for (int i = 0; views != null && i < views.length; i++) {
            if (views[i].getToolbar() == dialog || views[i].getPopupMenu() == dialog
                    || views[i].getSideMenu() == dialog) {
                activeView = views[i];
            }
        }
    }

    /** Called by TaskRunner: the file view the connected states show. */
    final void setCurrentFileView(final FileView view) {
        activeView = view;
    }

    /** Called by TaskRunner: the finished task no longer blocks new tasks. */
    final void clearTask(final Task finished) {
        synchronized (lock) {
            // Compared by identity, so a late call for an older task cannot clear a newer one.
            if (task == finished) {
                task = null;
            }
        }
    }

    /**
     * The cast holds for every id that getButton accepts, since the constructor builds all buttons
     * as DialogChoice.
     */
    public DialogChoice getCommand(int id) {
        return (DialogChoice) getButton(id);
    }

    public int getCurrentForm() {
        return getState();
    }

    public void switchState(Dialog dialog, boolean base, int state) {
        showDialog(dialog, base, state);
    }

    public void display(Dialog dialog, boolean base) {
        showDialog(dialog, base);
    }

    public void showPanel(DisplayPanel panel, boolean base) {
        showDialog((Dialog) panel, base);
    }

    /**
     * Blocking variant of showDialog; a null result casts to null.
     */
    public DialogChoice showDialog(Dialog dialog, Task task) {
        return (DialogChoice) showAndWait(dialog, task);
    }

    public boolean hasPendingBase() {
        return pendingBase;
    }

    public void setPendingBase(boolean pending) {
        pendingBase = pending;
    }

    public boolean isEditing() {
        return editing;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    /** Applies the saved options to the screens and the platform. */
    public void updateScreens() {
        // Reloads the theme and icons first, then applies the platform settings from prefs.
        loadImages();
        applySettings();
    }
}
