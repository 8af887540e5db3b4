package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * A file system that a view shows: the FTP server (PlainFileSystem) or the
 * phone's own files (LocalFileSystem). Paths are absolute, "/" is the root.
 */
public abstract class FileSystem
{
	private static final Logger log = Logger.getLogger(FileSystem.class);

	protected final Bookmark bookmark;

	/** The last listing shown (the directory cache of the entries). */
	private FileItem[] lastItems = null;

	protected FileSystem(Bookmark bookmark)
	{
		this.bookmark = bookmark;
	}

	public Bookmark getServer()
	{
		return bookmark;
	}

	public Bookmark getBookmark()
	{
		return bookmark;
	}

	/** Connects if needed and returns the start folder. */
	public abstract FileItem getBaseFile(Task task) throws CodedException;

	/** Lists a folder; the flag is unused (always false). */
	public abstract FileItem[] list(FileItem dir, boolean flag, Task task) throws CodedException;

	public abstract FileItem makeDirectory(FileItem parent, String name, Task task) throws CodedException;

	/** Renames within the same folder. */
	public abstract void rename(FileItem item, String newName, Task task) throws CodedException;

	public abstract boolean exists(FileItem item, Task task) throws CodedException;

	/** Deletes a file, or a folder with everything in it. */
	public void delete(FileItem item, Task task) throws CodedException
	{
		// Children go first because deleteEntry removes only empty folders. A link is not a
		// directory here, so only the link itself is deleted.
		if (item.isDirectory()) {
			FileItem[] children = list(item, false, task);
			for (int i = 0; i < children.length; i++) {
				// Cancelling stops between children; entries already deleted stay deleted.
				task.checkActive();
				delete(children[i], task);
			}
		}
		deleteEntry(item, task);
	}

	/** Deletes one file, or one folder that is already empty. */
	protected abstract void deleteEntry(FileItem item, Task task) throws CodedException;

	public abstract void loadAttributes(FileItem item, Task task) throws CodedException;

	/** Opens a file for reading; closing the stream ends the transfer. */
	public abstract InputStream openInput(FileItem item, Task task) throws CodedException;

	/** Creates or overwrites a file; closing the stream ends the transfer. */
	public abstract OutputStream openOutput(FileItem item, Task task) throws CodedException;

	/** Polite close. */
	public abstract void logout();

	/** Hard close, no exceptions. */
	public abstract void disconnect();

	/** Releases the session behind this file system. */
	public void closeFactory()
	{
		disconnect();
	}

	/** Makes an entry of this file system. */
	protected FileItem createItem(String path, boolean directory)
	{
		return new FileItem(this, path, directory);
	}

	/** Keeps the entries of the last listing. */
	public void updateItems(FileItem[] items)
	{
		lastItems = items;
	}

	/**
	 * Resolves a path against a folder (null or an absolute path: from the
	 * root); handles ".", ".." and a trailing "/".
	 */
	public FileItem resolvePath(FileItem base, String path)
	{
		String full;
		// A null base or a leading "/" resolves from the root.
		if (path.startsWith("/") || base == null) {
			full = path;
		}
		else {
			full = base.getPath() + "/" + path;
		}
		// The result is always marked as a folder; callers that need a file re-create it with
		// createItem(path, false).
		return createItem(normalize(full), true);
	}

	/** Normalizes an absolute path: "/a/./b/../c/" becomes "/a/c". */
	static String normalize(String path)
	{
		String[] parts = split(path);
		ObjectList out = new ObjectList(parts.length);
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].equals("..")) {
				if (out.size() > 0) {
					// ".." at the root is dropped, so "/../a" becomes "/a".
					out.remove(out.get(out.size() - 1));
				}
			}
			else if (!parts[i].equals(".")) {
				out.add(parts[i]);
			}
		}
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < out.size(); i++) {
			buf.append('/').append((String) out.get(i));
		}
		// A path with no segments left is the root, "/".
		return buf.length() == 0 ? "/" : buf.toString();
	}

	/** The segments of a path, without empty ones. */
	static String[] split(String path)
	{
		ObjectList parts = new ObjectList();
		int start = 0;
		for (int i = 0; i <= path.length(); i++) {
			// Both "/" and "\" split segments, and empty segments are skipped: "a//b\c" gives a,
			// b, c.
			if (i == path.length() || path.charAt(i) == '/' || path.charAt(i) == '\\') {
				if (i > start) {
					parts.add(path.substring(start, i));
				}
				start = i + 1;
			}
		}
		String[] result = new String[parts.size()];
		parts.toArray(result);
		return result;
	}

	/** The segments of an entry's path. */
	public String[] splitPath(FileItem item)
	{
		return split(item.getPath());
	}

	/** The public path of an entry. */
	public String pathOf(FileItem item, boolean absolute)
	{
		return absolute ? item.getPath() : item.getName();
	}

	/** Opens a file by path (for ArrayUtils.readFile). */
	public InputStream openInputStream(String path, Task task) throws IOException
	{
		try {
			FileItem item = createItem(normalize(path), false);
			return openInput(item, task);
		}
		catch (CodedException e) {
			// Only the message survives the conversion to IOException.
			throw new IOException(e.getMessage());
		}
	}

	/** The name of an entry made from a name that may end in "/". */
	static String simpleName(String name)
	{
		// "a//" becomes "a", and "/" becomes "".
		while (name.endsWith("/")) {
			name = name.substring(0, name.length() - 1);
		}
		return name;
	}

	/**
	 * Copies a file or a whole folder into a folder, on the same or another
	 * file system; with ask, an existing file is overwritten only on yes.
	 */
	public static void copySmart(FileItem src, FileItem dstDir, boolean ask, Task task) throws CodedException
	{
		FileSystem sfs = src.getFileSystem();
		FileSystem dfs = dstDir.getFileSystem();
		FileItem dst = dfs.resolvePath(dstDir, src.getName());
		// A link to a folder is copied as a folder.
		boolean dir = src.isDirectory() || (src.isLink() && src.getLinkTarget() != null && src.getLinkTarget().isDirectory());

		task.checkActive();
		if (dir) {
			// The slash keeps prefixes honest: copying "/a" into "/ab" is allowed, but copying it
			// into "/a/b" is refused.
			if (sfs == dfs && (dst.getPath() + "/").startsWith(src.getPath() + "/")) {
				throw new CodedException(76, "Cannot copy a folder into itself.");
			}
			// An existing folder is merged into, not replaced.
			if (!dfs.exists(dst, task)) {
				dst = dfs.makeDirectory(dstDir, src.getName(), task);
			}
			FileItem[] children = sfs.list(src, false, task);
			// A null listing counts as an empty folder.
			for (int i = 0; children != null && i < children.length; i++) {
				copySmart(children[i], dst, ask, task);
			}
		}
		else {
			// Re-created as a file because resolvePath marks everything as a folder.
			dst = dfs.createItem(dst.getPath(), false);
			// With ask, a declined overwrite skips the file without an error.
			if (ask && dfs.exists(dst, task)
					&& !task.getManager().confirm(Messages.get(18), dst.getPath() + "\n" + Messages.get(49), task)) {
				return;
			}
			copyFile(src, dst, task);
		}
	}

	/** Copies one file's bytes, with progress. */
	static void copyFile(FileItem src, FileItem dst, Task task) throws CodedException
	{
		FileSystem sfs = src.getFileSystem();
		FileSystem dfs = dst.getFileSystem();
		task.showProgressMessage(src.getPath() + " > " + dst.getPath());
		long total = src.getSize();
		InputStream in = null;
		OutputStream out = null;
		try {
			if (sfs == dfs) {
				// one session can't run two transfers at once: go through memory
				in = sfs.openInput(src, task);
				ByteArrayOutputStream mem = new ByteArrayOutputStream();
				pump(in, mem, total, task);
				// The read transfer is closed before openOutput starts the write transfer on the
				// same session.
				in.close();
				in = new ByteArrayInputStream(mem.toByteArray());
				// Progress for the second pump uses the real buffered size, even when getSize was
				// -1.
				total = mem.size();
			}
			else {
				in = sfs.openInput(src, task);
			}
			out = dfs.openOutput(dst, task);
			pump(in, out, total, task);
			// out is nulled before close, so finally does not close it a second time; a close
			// error still reaches the IOException handler.
			OutputStream o = out;
			out = null;
			o.close();
			InputStream i = in;
			in = null;
			i.close();
			task.setProgress(100);
		}
		catch (IOException e) {
			throw new CodedException(76, src.getPath() + ": " + e.getMessage(), e);
		}
		finally {
			if (out != null) {
				try { out.close(); } catch (IOException e) { }
			}
			if (in != null) {
				try { in.close(); } catch (IOException e) { }
			}
		}
	}

	private static void pump(InputStream in, OutputStream out, long total, Task task) throws IOException, CodedException
	{
		byte[] buf = new byte[4096];
		long done = 0;
		int percent = -1;
		int n;
		// The loop ends on -1 and also on a read of 0 bytes.
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
			done += n;
			// An unknown or zero total (-1 or 0) gives no progress. Otherwise it updates only when
			// the percentage changes, capped at 100 if the file grows: 4096 of 10000 bytes gives
			// 40.
			if (total > 0 && (int) (done * 100 / total) != percent) {
				percent = (int) (done * 100 / total);
				task.setProgress(percent > 100 ? 100 : percent);
			}
			// Cancelling is checked after each block of up to 4096 bytes.
			task.checkActive();
		}
		out.flush();
	}

	/**
	 * Brings the source's base folder into the target's base folder: missing
	 * files and files that differ (size, newer date) are copied, recursively.
	 */
	public static String syncDirectories(FileSystem src, FileSystem dst, boolean ask, Task task) throws CodedException
	{
		// counts[0] is files copied, counts[1] is files left unchanged.
		int[] counts = new int[2];
		try {
			FileItem srcBase = src.getBaseFile(task);
			FileItem dstBase = dst.getBaseFile(task);
			syncFolder(srcBase, dstBase, ask, task, counts);
		}
		finally {
			// Both sides are logged out, even when the sync fails or is cancelled.
			src.logout();
			dst.logout();
		}
		return Messages.get(259) + " " + counts[0] + " copied, " + counts[1] + " unchanged.";
	}

	private static void syncFolder(FileItem srcDir, FileItem dstDir, boolean ask, Task task, int[] counts)
			throws CodedException
	{
		FileSystem sfs = srcDir.getFileSystem();
		FileSystem dfs = dstDir.getFileSystem();
		FileItem[] have = dfs.list(dstDir, false, task);
		Hashtable byName = new Hashtable();
		for (int i = 0; have != null && i < have.length; i++) {
			// Destination entries are matched by exact, case-sensitive name.
			byName.put(have[i].getName(), have[i]);
		}
		FileItem[] items = sfs.list(srcDir, false, task);
		for (int i = 0; items != null && i < items.length; i++) {
			task.checkActive();
			FileItem s = items[i];
			FileItem d = (FileItem) byName.get(s.getName());
			// Links are neither folder nor file here, so they are skipped.
			if (s.isDirectory()) {
				if (d == null) {
					d = dfs.makeDirectory(dstDir, s.getName(), task);
				}
				syncFolder(s, d, ask, task, counts);
			}
			else if (s.isFile()) {
				// Same size, with a source that is undated (0) or not newer, counts as unchanged:
				// 10 and 10 bytes with a source date of 0 are left alone.
				if (d != null && d.getSize() == s.getSize() && (s.getDate() == 0 || s.getDate() <= d.getDate())) {
					counts[1]++;
					continue;
				}
				FileItem target = dfs.createItem(dfs.resolvePath(dstDir, s.getName()).getPath(), false);
				// Only existing files are asked about; new files are copied without a prompt.
				if (d != null && ask
						&& !task.getManager().confirm(Messages.get(18), target.getPath() + "\n" + Messages.get(49), task)) {
					counts[1]++;
					continue;
				}
				if (log.isDebugEnabled()) {
					log.debug("sync " + s + " > " + target);
				}
				copyFile(s, target, task);
				counts[0]++;
			}
		}
	}

	/** A stream over a transfer: closing it also ends the transfer. */
	static abstract class TransferInput extends InputStream
	{
		private final InputStream in;

		TransferInput(InputStream in)
		{
			this.in = in;
		}

		public int read() throws IOException
		{
			return in.read();
		}

		public int read(byte[] b, int off, int len) throws IOException
		{
			return in.read(b, off, len);
		}

		public int available() throws IOException
		{
			return in.available();
		}

		public void close() throws IOException
		{
			try {
				in.close();
			}
			finally {
				// finish runs even when close throws; an exception from finish then replaces the
				// one from close.
				finish();
			}
		}

		abstract void finish() throws IOException;
	}

	/** A stream over a transfer: closing it also ends the transfer. */
	static abstract class TransferOutput extends OutputStream
	{
		private final OutputStream out;

		TransferOutput(OutputStream out)
		{
			this.out = out;
		}

		public void write(int b) throws IOException
		{
			out.write(b);
		}

		public void write(byte[] b, int off, int len) throws IOException
		{
			out.write(b, off, len);
		}

		public void flush() throws IOException
		{
			out.flush();
		}

		public void close() throws IOException
		{
			try {
				out.close();
			}
			finally {
				finish();
			}
		}

		abstract void finish() throws IOException;
	}

	/** Sorts entries: folders first, then by name. */
	static void sort(FileItem[] items)
	{
		// An insertion sort, so entries that compare equal keep their order.
		for (int i = 1; i < items.length; i++) {
			FileItem x = items[i];
			int j = i - 1;
			while (j >= 0 && compare(items[j], x) > 0) {
				items[j + 1] = items[j];
				j--;
			}
			items[j + 1] = x;
		}
	}

	private static int compare(FileItem a, FileItem b)
	{
		if (a.isDirectory() != b.isDirectory()) {
			return a.isDirectory() ? -1 : 1;
		}
		// Compares lower-cased names by character code.
		return a.getName().toLowerCase().compareTo(b.getName().toLowerCase());
	}
}
