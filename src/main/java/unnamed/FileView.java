package unnamed;

/**
 * View on a filesystem. Filters are only applied to the listed view.
 * The list of registered views is global.
 */
public final class FileView implements Runnable {
   /**
    * Global logger.
    */
   public static Logger log = Logger.getLogger(FileView.class);

   /**
    * Currently active filesystem view.
    */
   private static FileView activeView = null;

   /**
    * Lock guarding the view state.
    */
   private Object stateLock = new Object();

   /**
    * Command source of this view.
    */
   protected CommandSource commands = null;

   /**
    * Popup menu view.
    */
   private Dialog popupMenu = null;

   /**
    * Side menu view.
    */
   private Dialog sideMenu = null;

   /**
    * Action menu view.
    */
   private Dialog actionMenu = null;

   /**
    * Synchronization lock for the pending items.
    */
   private int[] queueLock = new int[1];

   /**
    * Title commands of the other registered views.
    */
   private ObjectList pendingItems = new ObjectList(4);

   /**
    * Synchronization lock for views.
    */
   private static int[] viewsLock = new int[1];

   /**
    * Views related to this view.
    */
   private FileView[] relatedViews = null;

   /**
    * List of registered views.
    */
   private static ObjectList views = new ObjectList(4);

   /**
    * Globally selected items.
    */
   private static FileItem[] currentSelection = null;

   /**
    * Previously selected items.
    */
   private FileItem[] prevSelection = null;

   /**
    * Cut mode flag: the global selection is moved, not copied, on paste.
    */
   private static boolean cutMode = false;

   /**
    * Currently displayed filesystem.
    */
   protected FileSystem filesystem = null;

   /**
    * Files listed in this view.
    */
   private volatile FileItem[] listedFiles = null;

   /**
    * Currently focused file.
    */
   private volatile FileItem focusedFile = null;

   /**
    * Loaded flag.
    */
   private boolean loaded = false;

   /**
    * Initialized flag.
    */
   private boolean initialized = false;

   /**
    * Set view loaded flag.
    */
   public void setLoaded(boolean p) {
      this.loaded = p;
   }

   /**
    * Return view loaded flag.
    */
   public boolean isLoaded() {

      return this.loaded;
   }

   /**
    * User defined filter for the displayed list.
    */
   private Entry filter = null;

   /**
    * Set user defined filter for the displayed list.
    */
   public void setFilter(Entry filter) {
      this.filter = filter;
      scheduleUpdate(); // the menu offers Show all only while a filter is set
   }

   /**
    * Create new view.
    */
   public FileView(CommandSource commands, FileSystem fs) {
      if (log.isDebugEnabled())
         log.debug(this.getClass().getName() + " init");

      this.commands = commands;
      // The list must exist before assignUniqueName runs, because setViewName also sets the list's
      // name.
      this.commandList = new FilterList("");
      this.filesystem = fs;
      // The name comes from the filesystem's bookmark, so the filesystem is set above. The title
      // below is built from the resulting name.
      FileView.assignUniqueName(this);
      String title = "[" + getViewName() + "]";
      this.title = new DialogChoice(App.instance.getCommandListener(commands), title);
      this.commandList.setOnSingleTap(commands.getCommand(29));
      this.commandList.setOnDoubleTap(commands.getCommand(35));
      this.commandList.setSwipeMode(true);
      this.toolbar = new Dialog(this.commandList);
      // Registration comes last because it hands this view's title to every other view, so the
      // title must already exist.
      registerView(this);
   }

   /**
    * Return popup menu view.
    */
   public Dialog getPopupMenu() {
      return this.popupMenu;
   }

   /**
    * Set popup menu view.
    */
   public void setPopupMenu(Dialog popupMenu) {
      this.popupMenu = popupMenu;
   }

   /**
    * Return side menu view.
    */
   public Dialog getSideMenu() {
      return this.sideMenu;
   }

   /**
    * Set side menu view.
    */
   public void setSideMenu(Dialog sideMenu) {
      this.sideMenu = sideMenu;
   }

   /**
    * Get currently focused file;
    */
   public FileItem getFocusedFile() {
      return this.focusedFile;
   }

   /**
    * Return the tool bar widgets holder.
    */
   public Dialog getToolbar() {
      return this.toolbar;
   }

   /**
    * List widget of this view.
    */
   private final ItemListView commandList;

   /**
    * Set the icon of a listed file.
    */
   private final void applyIcon(FileItem df, Object dirIcon, Object fileIcon) {
      // A link takes the icon of its target's kind. A link with no target, and anything that is
      // neither file, directory nor link, gets the directory icon.
      if (df.isFile()) {
         df.setIcon(fileIcon);
      } else if (df.isDirectory()) {
         df.setIcon(dirIcon);
      } else if (df.isLink()) {
         if (df.getLinkTarget() != null) {
            df.setIcon(df.getLinkTarget().isFile() ? fileIcon : dirIcon);
         } else {
            df.setIcon(dirIcon);
         }

      } else {
         df.setIcon(dirIcon);
      }
   }

   /**
    * Apply the filter and the icons to the listed files.
    */
   public final void refreshList() {
      synchronized (this.stateLock) {
         Entry e = this.filter;
         FileItem[] listedFiles = this.listedFiles;
         FileItem[] dispFiles = null;
         Object dirIcon = this.commands.getDirectoryIcon();
         Object filteredDirIcon = this.commands.getFilteredDirectoryIcon();
         Object fileIcon = this.commands.getFileIcon();
         Object filteredFileIcon = this.commands.getFilteredFileIcon();

         // listedFiles must be set through setFiles before this runs, since its length is read
         // without a null check.
         boolean applyFilter = (e != null);
         int size = listedFiles.length;

         if (!applyFilter) {
            for (int i = 0; i < size; i++) {
               applyIcon(listedFiles[i], dirIcon, fileIcon);
            }
            dispFiles = listedFiles;
         } else {
            // Entries of a kind the filter excludes are not hidden but shown with the normal
            // icons. Only entries of an included kind are tested against the pattern, and they are
            // dropped when they do not match.
            boolean dirs = e.includesDirectories();
            boolean files = e.includesFiles();

            // matched means shown with the filtered icon, unfiltered means shown as is, and
            // neither means hidden. shownCount counts both shown kinds, so dispFiles is sized
            // exactly.
            boolean[] matched = new boolean[size];
            boolean[] unfiltered = new boolean[size];
            int shownCount = 0;
            for (int i = 0; i < size; i++) {
               if (!dirs && listedFiles[i].isDirectory()) {
                  matched[i] = false;
                  unfiltered[i] = true;
                  shownCount++;
               } else if (!files && listedFiles[i].isFile()) {
                  matched[i] = false;
                  unfiltered[i] = true;
                  shownCount++;
               } else if (listedFiles[i].isLink()) {
                  FileItem target = listedFiles[i].getLinkTarget();
                  // A link with no target is kept as unfiltered instead of being tested.
                  if (target == null) {
                     matched[i] = false;
                     unfiltered[i] = true;
                     shownCount++;
                  } else if (!dirs && target.isDirectory()) {
                     matched[i] = false;
                     unfiltered[i] = true;
                     shownCount++;
                  } else if (!files && target.isFile()) {
                     matched[i] = false;
                     unfiltered[i] = true;
                     shownCount++;
                  } else {
                     // pass to next choice to apply match pattern.
                     if (e.matches(listedFiles[i].getName())) {
                        shownCount++;
                        matched[i] = true;
                     } else {
                        matched[i] = false;
                     }

                     unfiltered[i] = false;
                  }
               } else {
                  // pass to next choice to apply match pattern.
                  if (e.matches(listedFiles[i].getName())) {
                     matched[i] = true;
                     shownCount++;
                  } else {
                     matched[i] = false;
                  }

                  unfiltered[i] = false;
               }
            }

            dispFiles = new FileItem[shownCount];
            int j = 0;
            // The second pass keeps the original order of listedFiles.
            for (int i = 0; i < size; i++) {
               if (matched[i]) {
                  dispFiles[j] = listedFiles[i];
                  applyIcon(listedFiles[i], filteredDirIcon, filteredFileIcon);
                  j++;
               } else if (unfiltered[i]) {
                  dispFiles[j] = listedFiles[i];
                  applyIcon(listedFiles[i], dirIcon, fileIcon);
                  j++;
               }
            }
         }

         this.commandList.setItems(dispFiles);
         if (applyFilter) {
            // The page info gives shown versus total. For example, 3 directories and 5 files with
            // directories excluded and 2 files matching show 5 of 8. Without a filter it is reset
            // to -1, -1.
            this.commandList.setPageInfo(dispFiles.length, listedFiles.length);
         } else {
            this.commandList.setPageInfo(-1, -1);
         }

         this.toolbar.updateTitle();
      }
   }

   /**
    * Set the listed files and the focused file.
    */
   public final void setFiles(FileItem[] files, FileItem focused) {

      synchronized (this.stateLock) {
         // All files are updated through the first item's filesystem in one call, so they must
         // share that filesystem. An empty array skips the update.
         if (files.length > 0) {
            files[0].getFileSystem().updateItems(files);
         }
         this.listedFiles = files;
         this.focusedFile = focused;
         refreshList();
      }

      // The command rebuild happens after stateLock is released. On the event thread it runs at
      // once; otherwise it is queued.
      scheduleUpdate();
   }

   /**
    * Return the files listed in this view.
    */
   public final FileItem[] getFiles() {

      return this.listedFiles;
   }

   /**
    * Toggle between single and multiple mode.
    */
   public final void toggleCommands() {

      synchronized (this.stateLock) {
         this.commandList.setMultiSelect(!this.commandList.isMultiSelect());
      }
   }

   /**
    * Schedule to update display.
    */
   public void scheduleUpdate() {
      // run() touches the widgets, so it runs directly only on the event thread. Any other thread
      // queues this view as a Runnable.
      if (Platform.getInstance().isEventThread()) {
         run();
      } else {
         Platform.getInstance().invokeLater(this);
      }
   }

   /**
    * Return this view's title command.
    */
   public DialogChoice getTitle() {
      return this.title;
   }

   /**
    * Return this view displayed filesystem.
    */
   public FileSystem getFilesystem() {
      return this.filesystem;
   }

   /** Same as getFilesystem(). */
   public FileSystem getFileSystem() {
      return this.filesystem;
   }

   /** The dialogs of this view from the top: popup menu, side menu, tool bar. */
   public Dialog getTopDialog() {
      return getPopupMenu();
   }

   /**
    * The middle dialog is the side menu.
    */
   public Dialog getPendingDialog() {
      return getSideMenu();
   }

   /**
    * The bottom dialog is the tool bar.
    */
   public Dialog getMainDialog() {
      return getToolbar();
   }

   /**
    * Return true if the list is this view's command list.
    */
   public boolean isOwnerOf(ItemListView list) {

      return this.commandList == list;
   }
   /**
    * Display title.
    */
   private DialogChoice title;

   /**
    * Return a context action menu.
    */
   public Dialog getCopyMenu() {
      // A new list and dialog are built on every call; nothing is kept in the view.
      ItemListView list = new FilterList(Messages.get(295));
      list.addListener(this.commands.getCommand(8));
      list.addListener(commands.getCommand(9));
      list.setOnSingleTap(commands.getCommand(10));
      list.setSwipeMode(true);
      return new Dialog(list);
   }

   /**
    * Return all registered views.
    */
   public final static FileView[] getAllViews() {
      synchronized (viewsLock) {
         // A copy is returned so callers can iterate without holding viewsLock.
         FileView[] copy = new FileView[views.size()];
         views.toArray(copy);
         return copy;
      }
   }

   /**
    * Return the number of registered views.
    */
   public final static int getViewCount() {
      synchronized (viewsLock) {
         return views.size();
      }
   }

   /**
    * Return FileView if found or null otherwise.
    */
   public final static FileView findViewByList(ItemListView list) {
      synchronized (viewsLock) {
         for (int i = 0; i < views.size(); i++) {
            if (((FileView) views.get(i)).isOwnerOf(list)) {
               return (FileView) views.get(i);
            }
         }
         return null;
      }
   }

   /**
    * Return FileView if found or null otherwise.
    */
   public final static FileView forCommand(Object handle) {
      synchronized (viewsLock) {
         for (int i = 0; i < views.size(); i++) {
            // This is an identity match: the handle must be the very title object of a view.
            if (handle == ((FileView) views.get(i)).getTitle()) {
               return (FileView) views.get(i);
            }
         }

         if (log.isInfoEnabled()) {
            log.info("no such view for command: " + handle);
         }

         return null;
      }
   }

   /**
    * Return FileView if found or null otherwise.
    */
   public final static FileView findViewByFilesystem(FileSystem fs) {
      synchronized (viewsLock) {
         for (int i = 0; i < views.size(); i++) {
            // The filesystem is compared by identity, not by equals().
            if (fs == ((FileView) views.get(i)).getFilesystem()) {
               return (FileView) views.get(i);
            }
         }

         if (log.isInfoEnabled()) {
            log.info("no such view for filesystem: " + fs.getClass().getName());
         }

         return null;
      }
   }

   /**
    * Return FileView for last filesystem and null otherwise.
    */
   public final static FileView getLastView() {
      synchronized (viewsLock) {
         if (views.size() == 0) {
            if (log.isInfoEnabled()) {
               log.info("no filesystem view registered");
            }

            return null;
         }

         // This is the most recently registered view.
         return (FileView) views.get(views.size() - 1);
      }
   }

   /**
    * Remove view from registered views.
    */
   public final static void unregisterView(FileView view) {
      synchronized (viewsLock) {
         // This runs before the registration check, so the active view and the global selection
         // are cleared even for an unregistered view.
         clearActiveIfMatch(view);
         if (!views.contains(view)) {
            if (log.isInfoEnabled()) {
               log.info("view not registered!");
            }

            return;
         }

         views.remove(view);
         // The remaining views drop this view's title from their pending items, mirroring
         // registerView.
         for (int i = 0; i < views.size(); i++) {
            ((FileView) views.get(i)).removePendingItem(view.getTitle());
         }

         if (log.isInfoEnabled()) {
            log.info("registered views: #" + views.size());
         }
      }
   }

   /**
    * Unset active view if it's the one received as argument.
    */
   private final static void clearActiveIfMatch(FileView view) {

      // Clearing the active view also drops the global selection.
      if (activeView == view) {
         activeView = null;
         currentSelection = null;
      }
   }

   /**
    * Set currently active view.
    */
   public static void setActiveView(FileView active) {

      activeView = active;
   }

   /**
    * Set current selection.
    */
   public static void setCurrentSelection(FileItem[] set) {

      // The selection is stored before notifying, so each view's run() sees it.
      currentSelection = set;
      FileView[] all = getAllViews(); // Paste is shown or hidden in every view
      for (int i = 0; i < all.length; i++) {
         all[i].scheduleUpdate();
      }
   }

   /**
    * Return true if the global selection was cut, or false otherwise.
    */
   public static boolean isCutMode() {

      return cutMode;
   }

   /**
    * Set cut mode flag.
    */
   public static void setCutMode(boolean set) {

      cutMode = set;
   }

   /**
    * Return the global selection.
    */
   public final static FileItem[] getCurrentSelection() {

      return currentSelection;
   }

   /**
    * Return true if view is managed, false otherwise.
    */
   public static boolean isRegistered(FileView view) {
      if (view == null) {
         return false;
      }

      synchronized (viewsLock) {
         for (int i = 0; i < views.size(); i++) {
            // Views are compared by identity, not by equals().
            if (views.get(i) == view) {
               return true;
            }
         }
         return false;
      }
   }

   /**
    * Add view to available views.
    */
   protected static final void registerView(FileView view) {
      synchronized (viewsLock) {
         if (views.contains(view)) {
            if (log.isInfoEnabled()) {
               log.info("view already registered!");
            }

            return;
         }

         // Titles are exchanged both ways before the new view is added: each existing view gets
         // the new title, and the new view gets each existing title. The new view therefore never
         // lists its own title.
         for (int i = 0; i < views.size(); i++) {
            ((FileView) views.get(i)).addPendingItem(view.getTitle());
            view.addPendingItem(((FileView) views.get(i)).getTitle());
         }

         views.add(view);
         if (log.isInfoEnabled()) {
            log.info("registered views: #" + views.size());
         }
      }
   }

   /**
    * Remove a command from the pending items.
    */
   private final void removePendingItem(Object command) {
      // queueLock guards only pendingItems. The update is scheduled after the lock is released.
      synchronized (this.queueLock) {
         this.pendingItems.remove(command);
      }

      this.scheduleUpdate();
   }

   /**
    * Add a command to the pending items.
    */
   private final void addPendingItem(DialogChoice command) {
      synchronized (this.queueLock) {
         this.pendingItems.add(command);
      }

      this.scheduleUpdate();
   }

   /**
    * Return pending items.
    */
   public final DialogChoice[] getPendingItems() {
      synchronized (this.queueLock) {
         // A snapshot is taken under the lock, so run() iterates a stable array.
         DialogChoice[] pending = new DialogChoice[this.pendingItems.size()];
         this.pendingItems.toArray(pending);
         return pending;
      }
   }

   /**
    * Return the action menu if allocated or null otherwise.
    */
   public Dialog getActionMenu() {
      return this.actionMenu;
   }

   /**
    * Set the action menu.
    */
   public void setActionMenu(Dialog p) {
      this.actionMenu = p;
   }

   /**
    * Return previously selected files.
    */
   public FileItem[] getPrevSelection() {

      return this.prevSelection;
   }

   /**
    * Set previously selected files.
    */
   public void setPrevSelection(FileItem[] prevsel) {

      this.prevSelection = prevsel;
   }

   /**
    * Return views related to this view or null if none.
    */
   public FileView[] getRelatedViews() {

      return this.relatedViews;
   }

   /**
    * Set related views to this view.
    */
   public void setRelatedViews(FileView[] rel) {

      this.relatedViews = rel;
   }

   /**
    * View name.
    */
   private String viewName;

   /**
    * Return abbreviated view name.
    */
   public String getViewName() {

      return this.viewName;
   }

   /**
    * Set abbreviated view name.
    */
   public void setViewName(String viewName) {

      this.viewName = viewName;
      // The list widget carries the same name as the view.
      this.commandList.setName(viewName);
   }

   /**
    * Assign a unique name to this view.
    */
   public final static void assignUniqueName(FileView target) {
      synchronized (FileView.viewsLock) {
         String userViewName = null;
         // A local bookmark uses its type name. Other bookmarks fall back to the bookmark name,
         // and then to the host when the name is null or empty.
         if (target.getFilesystem().getBookmark().getType().byteValue() == Bookmark.TYPE_LOCAL.byteValue()) {
            userViewName = Bookmark.getTypeName(Bookmark.TYPE_LOCAL);
         }
         if (userViewName == null) {
            userViewName = target.getFilesystem().getBookmark().get(Bookmark.NAME);
         }

         if (userViewName == null || userViewName.length() == 0) {
            userViewName = target.getFilesystem().getBookmark().get(Bookmark.HOST);
         }

         // With no name found at all, the view name is empty and no uniqueness check is done.
         if (userViewName == null) {
            target.setViewName("");
         } else {
            int count = 1;
            String tmpViewName = userViewName;
            // Each clash bumps the suffix and restarts the scan, because the new name may clash
            // with a view already passed. For example, with views "a" and "a(1)", a third "a"
            // becomes "a(2)". The target itself is skipped, so renaming keeps its own name.
            for (int i = 0; i < views.size(); i++) {
               FileView o = (FileView) FileView.views.get(i);

               if (o != target && o.getViewName().equals(tmpViewName)) {
                  // another view has same name, update name to keep unique
                  tmpViewName = userViewName + "(" + (count++) + ")";
                  // restart checks for unicity
                  i = -1;
               }
            }
            target.setViewName(tmpViewName);
         }
      }
   }

   /**
    * Callback listener to update displayed commands.
    */
   public void run() {
      synchronized (this.stateLock) {
         ItemListView l = this.commandList;
         if (log.isDebugEnabled()) {
            log.debug("updating gui commands");
         }

         // The command set is rebuilt from scratch on every update. Clearing first leaves nothing
         // over from the other selection mode.
         l.clearListeners();
         if (l.isMultiSelect()) {
            l.addListener(this.commands.getCommand(8));
            // In multi-select mode, item commands are offered only when the list has items and the
            // app is editable.
            if (l.getItemCount() > 0 && App.instance.isEditable()) {
               l.addListener(this.commands.getCommand(12));
               l.addListener(this.commands.getCommand(34));
               l.addListener(this.commands.getCommand(27));
               l.addListener(this.commands.getCommand(10));

               l.setOnSingleTap(this.commands.getCommand(10));
            }

            l.addListener(this.commands.getCommand(35));
            l.setOnDoubleTap(this.commands.getCommand(35));
         } else {
            l.addListener(this.commands.getCommand(22));

            // While the command source is running, command 24 is taken off and the titles of the
            // other views are offered.
            if (this.commands.isRunning()) {
               l.removeListener(this.commands.getCommand(24));

               if (!l.isMultiSelect()) {
                  DialogChoice[] items = this.getPendingItems();
                  for (int i = 0; i < items.length; i++) {
                     l.addListener(items[i]);
                  }
                  if (App.instance.isEditable()) {
                     l.addListener(this.commands.getCommand(25));
                  }
               }
            }

            l.addListener(this.commands.getCommand(21));

            if (this.commands.isIdle() && !l.isMultiSelect()) {
               if (App.instance.isEditable()) {
                  l.addListener(this.commands.getCommand(24));
                  l.addListener(this.commands.getCommand(25));
               }
            }

            // Commands 30 and 31 are exclusive, chosen by whether a filter is set. setFilter
            // schedules an update so this choice follows it.
            if (filter != null) {
               l.removeListener(this.commands.getCommand(30));
               l.addListener(this.commands.getCommand(31));
            } else {
               l.addListener(this.commands.getCommand(30));
               l.removeListener(this.commands.getCommand(31));
            }

            if (l.getItemCount() > 0) {
               if (App.instance.isEditable()) {
                  l.addListener(this.commands.getCommand(12));
                  l.addListener(this.commands.getCommand(33));
                  l.addListener(this.commands.getCommand(34));
                  l.addListener(this.commands.getCommand(27));
                  l.addListener(this.commands.getCommand(23));
                  l.setOnLongPress(this.commands.getCommand(23));
               }
               l.addListener(this.commands.getCommand(29));

               l.setOnSingleTap(this.commands.getCommand(29));
               l.addListener(this.commands.getCommand(35));
               l.setOnDoubleTap(this.commands.getCommand(35));
            }

            // This is offered only with a non-empty global selection in editable single-select
            // mode. setCurrentSelection reschedules every view so this check is redone.
            if ( ((this.getCurrentSelection() != null) && (this.getCurrentSelection().length>0)) &&
                  (!l.isMultiSelect()) &&
                  App.instance.isEditable()) {
               l.addListener(this.commands.getCommand(26));
            }
         }

      }
   }
   /** Tool bar widgets holder. */
   private final Dialog toolbar;
}
