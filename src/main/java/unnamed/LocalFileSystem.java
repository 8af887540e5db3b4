/*
 * Maps public paths onto JSR-75 file URLs: the first path segment names a root from
 * FileRootRegistry, and items are RootEntry objects that carry that root. Every operation on a
 * real path calls open to get a FileConnection for one item, does its work and closes the
 * connection again, so no connection outlives a call; the exceptions are the two stream methods,
 * which hand the closing to the returned stream. I/O failures become CodedException 76, while a
 * missing root or a SecurityException becomes CodedException 83. getBaseFile and list first call
 * ensureRoots, which registers the root listener once and refreshes the roots whenever they are
 * not ready.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * The phone's own files (JSR-75 FileConnection). The public tree has a
 * virtual root "/" whose folders are the file system roots (FileRootRegistry), "/c/..." etc.
 */
public class LocalFileSystem extends FileSystem
{
	private static final Logger log = Logger.getLogger(LocalFileSystem.class);

	/**
	 * Set before register() is tried, so a failed registration is not tried again.
	 */
	private static boolean registered = false;

	public LocalFileSystem(Bookmark bookmark)
	{
		super(bookmark);
	}

	/** Lists the roots once and listens for root changes. */
	private static synchronized void ensureRoots() throws CodedException
	{
		if (!registered) {
			registered = true;
			try {
				FileRootRegistry.register();
			}
			catch (RuntimeException e) {
				log.warn("no root listener: " + e.getMessage());
			}
		}
		if (!FileRootRegistry.areRootsReady()) {
			FileRootRegistry.refreshRoots();
		}
	}

	/** The root that a public path lies in, or null. */
	private FileRoot rootOf(String path)
	{
		// The mount point is the first part wrapped in slashes, e.g. "c" gives "/c/"; a path with
		// no parts has no root.
		String[] parts = split(path);
		if (parts.length == 0) {
			return null;
		}
		String mount = "/" + parts[0] + "/";
		FileRoot[] roots = FileRootRegistry.getRoots(this);
		for (int i = 0; i < roots.length; i++) {
			if (roots[i].getMountPoint().equals(mount)) {
				return roots[i];
			}
		}
		return null;
	}

	protected FileItem createItem(String path, boolean directory)
	{
		// Items outside any known root get a null root, which open rejects.
		return new RootEntry(this, path, directory, rootOf(path));
	}

	private FileConnection open(FileItem item, boolean directory, int mode) throws CodedException
	{
		// Paths with no root, the virtual "/" among them, can't be opened.
		if (!(item instanceof RootEntry) || ((RootEntry) item).getRoot() == null) {
			throw new CodedException(83, item.getPath());
		}
		String url;
		try {
			// When the requested kind (folder or file) differs from the item's own, a temporary
			// RootEntry of the requested kind is built, so buildFileUrl sees that kind.
			url = FileRoot.buildFileUrl(directory == item.isDirectory() ? (RootEntry) item
					: new RootEntry(this, item.getPath(), directory, ((RootEntry) item).getRoot()));
			return (FileConnection) Connector.open(url, mode);
		}
		catch (IOException e) {
			throw new CodedException(76, item.getPath() + ": " + e.getMessage(), e);
		}
		catch (SecurityException e) {
			throw new CodedException(83, item.getPath(), e);
		}
	}

	private static void close(FileConnection fc)
	{
		// Errors on close are dropped, so they never replace the operation's result or its own
		// exception.
		if (fc != null) {
			try {
				fc.close();
			}
			catch (IOException e) {
			}
		}
	}

	public FileItem getBaseFile(Task task) throws CodedException
	{
		ensureRoots();
		String base = bookmark.get(Bookmark.KEY_BASEDIR);
		// An empty base directory means the virtual root.
		FileItem dir = resolvePath(null, base.length() == 0 ? "/" : base);
		// A missing base folder is created inside its parent; only this one level is made, so the
		// parent must already exist.
		if (!dir.getPath().equals("/") && !exists(dir, task)) {
			makeDirectory(resolvePath(null, dir.getParentPath().length() == 0 ? "/" : dir.getParentPath()),
					dir.getName(), task);
		}
		return dir;
	}

	public FileItem[] list(FileItem dir, boolean flag, Task task) throws CodedException
	{
		ensureRoots();
		ObjectList items = new ObjectList();
		// The virtual root lists one folder per file system root, named by its mount point without
		// the trailing slash, e.g. "/c/" becomes "/c".
		if (dir.getPath().equals("/")) {
			FileRoot[] roots = FileRootRegistry.getRoots(this);
			for (int i = 0; i < roots.length; i++) {
				String mount = roots[i].getMountPoint();
				items.add(new RootEntry(this, mount.substring(0, mount.length() - 1), true, roots[i]));
			}
		}
		else {
			FileConnection fc = open(dir, true, Connector.READ);
			try {
				// The true argument makes FileConnection.list include hidden entries; folder names
				// come back ending in "/".
				Enumeration e = fc.list("*", true);
				String prefix = dir.getPath() + "/";
				while (e.hasMoreElements()) {
					String name = (String) e.nextElement();
					boolean isDir = name.endsWith("/");
					FileItem item = createItem(prefix + simpleName(name), isDir);
					// Attributes are read only for files, each through another connection opened
					// while the listing connection is still open.
					if (!isDir) {
						loadAttributes(item, task);
					}
					items.add(item);
				}
			}
			catch (IOException ex) {
				throw new CodedException(76, dir.getPath() + ": " + ex.getMessage(), ex);
			}
			finally {
				close(fc);
			}
		}
		FileItem[] result = new FileItem[items.size()];
		items.toArray(result);
		sort(result);
		return result;
	}

	public FileItem makeDirectory(FileItem parent, String name, Task task) throws CodedException
	{
		FileItem dir = createItem(normalize(parent.getPath() + "/" + simpleName(name)), true);
		FileConnection fc = open(dir, true, Connector.READ_WRITE);
		try {
			// An existing folder is not an error, so creating the same folder twice succeeds.
			if (!fc.exists()) {
				fc.mkdir();
			}
		}
		catch (IOException e) {
			throw new CodedException(76, dir.getPath() + ": " + e.getMessage(), e);
		}
		finally {
			close(fc);
		}
		return dir;
	}

	public void rename(FileItem item, String newName, Task task) throws CodedException
	{
		FileConnection fc = open(item, item.isDirectory(), Connector.READ_WRITE);
		try {
			// FileConnection.rename takes only a new name, so the item stays in the same folder.
			fc.rename(simpleName(newName));
		}
		catch (IOException e) {
			throw new CodedException(76, item.getPath() + ": " + e.getMessage(), e);
		}
		finally {
			close(fc);
		}
	}

	public boolean exists(FileItem item, Task task) throws CodedException
	{
		// The virtual root always exists and has no connection to ask.
		if (item.getPath().equals("/")) {
			return true;
		}
		FileConnection fc = open(item, item.isDirectory(), Connector.READ);
		try {
			return fc.exists();
		}
		finally {
			close(fc);
		}
	}

	protected void deleteEntry(FileItem item, Task task) throws CodedException
	{
		FileConnection fc = open(item, item.isDirectory(), Connector.READ_WRITE);
		try {
			fc.delete();
		}
		catch (IOException e) {
			throw new CodedException(76, item.getPath() + ": " + e.getMessage(), e);
		}
		finally {
			close(fc);
		}
	}

	public void loadAttributes(FileItem item, Task task) throws CodedException
	{
		// The virtual root and rootless items get no size or date but are still marked loaded.
		if (item.getPath().equals("/") || ((RootEntry) item).getRoot() == null) {
			item.setAttributesLoaded(true);
			return;
		}
		FileConnection fc = open(item, item.isDirectory(), Connector.READ);
		try {
			// Folders report the size of their files without subfolders (directorySize(false)).
			item.setSize(item.isDirectory() ? fc.directorySize(false) : fc.fileSize());
			item.setDate(fc.lastModified());
			// Three flag characters, e.g. a readable, read-only, visible file gives "r--".
			item.setAttributes((fc.canRead() ? "r" : "-") + (fc.canWrite() ? "w" : "-") + (fc.isHidden() ? "h" : "-"));
			item.setAttributesLoaded(true);
		}
		catch (IOException e) {
			throw new CodedException(76, item.getPath() + ": " + e.getMessage(), e);
		}
		finally {
			close(fc);
		}
	}

	public InputStream openInput(FileItem item, Task task) throws CodedException
	{
		// The connection stays open while the stream is read; the stream's finish closes it, and a
		// failure here closes it at once.
		final FileConnection fc = open(item, false, Connector.READ);
		try {
			return new TransferInput(fc.openInputStream()) {
				void finish() throws IOException
				{
					fc.close();
				}
			};
		}
		catch (IOException e) {
			close(fc);
			throw new CodedException(76, item.getPath() + ": " + e.getMessage(), e);
		}
	}

	public OutputStream openOutput(FileItem item, Task task) throws CodedException
	{
		final FileConnection fc = open(item, false, Connector.READ_WRITE);
		try {
			// An existing file is emptied first, so a shorter upload leaves no old bytes at its
			// end.
			if (fc.exists()) {
				fc.truncate(0);
			}
			else {
				fc.create();
			}
			return new TransferOutput(fc.openOutputStream()) {
				void finish() throws IOException
				{
					fc.close();
				}
			};
		}
		catch (IOException e) {
			close(fc);
			throw new CodedException(76, item.getPath() + ": " + e.getMessage(), e);
		}
	}

	public void logout()
	{
		// every operation closes its own connection
	}

	public void disconnect()
	{
	}
}
