/*
 * Runs the file view jobs as tasks without the screens: each test builds a SyncTask from a type
 * code and an argument array, executes it and hands its result to onEvent, then checks the
 * server's home folder, the local folder c and what the two FileViews list. A proxy CommandSource
 * stands in for the controller. It answers each confirm with yes and each text prompt with the
 * next name in typed, and it records shown messages. The server, file systems and views are static
 * and shared by all tests.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The file jobs of the file views as their tasks (SyncTask 15 copy/move, 16 delete, 17 rename, 6 new
 * folder) between an FTP view and a local view, against the embedded FTP server; the task's questions
 * are answered by the test (yes, and the typed names in order).
 */
public class FileTasksTest
{
	private static FtpTestServer server;

	/**
	 * Local folder named c under the local root; the copy and move tests use it as the phone-side
	 * folder.
	 */
	private static File c;

	private static FileSystem ftp;

	private static FileSystem phone;

	private static FileView ftpView;

	private static FileView localView;

	/**
	 * Names handed to successive getTextInput calls, first in first out; poll gives null once it
	 * is empty.
	 */
	private static final LinkedList<String> typed = new LinkedList<String>();

	private static final List<String> messages = new ArrayList<String>();

	private static final DialogChoice paste = new DialogChoice(null, "Paste");

	/**
	 * Dispatches on the method name only; getCommand returns the Paste choice just for code 26,
	 * which the cut-and-paste test then looks for on the FTP view's toolbar.
	 */
	private static final CommandSource controller = (CommandSource) Proxy.newProxyInstance(
			CommandSource.class.getClassLoader(), new Class[] { CommandSource.class }, new InvocationHandler() {
				public Object invoke(Object proxy, Method m, Object[] args) {
					if (m.getName().equals("confirm")) {
						return Boolean.TRUE;
					}
					if (m.getName().equals("getTextInput")) {
						return typed.poll();
					}
					if (m.getName().equals("getCommand") && ((Integer) args[0]).intValue() == 26) {
						return paste;
					}
					if (m.getName().equals("showMessage")) {
						messages.add((String) args[1]);
					}
					// Other methods get false, 0 or null to fit their return type; returning null
					// where the interface declares a primitive would make the proxy call throw.
					return m.getReturnType() == boolean.class ? (Object) Boolean.FALSE
							: m.getReturnType() == int.class ? (Object) Integer.valueOf(0) : null;
				}
			});

	@BeforeClass
	public static void start() throws Exception
	{
		MidletDriver.start();
		c = new File(LocalRoots.get(), "c");
		server = new FtpTestServer();
		ftp = new PlainFileSystem(server.bookmark("secret"));
		phone = new LocalFileSystem(new Bookmark(Bookmark.TYPE_LOCAL));
		ftpView = new FileView(controller, ftp);
		localView = new FileView(controller, phone);
	}

	@AfterClass
	public static void stop()
	{
		if (server != null) {
			server.stop();
		}
	}

	private static String run(int type, FileSystem fs, Object[] args) throws Exception
	{
		// onEvent receives the controller, code 0 and the string execute returned, so the views
		// are checked only after the task has handed over its result.
		SyncTask task = new SyncTask(type, controller, fs, args);
		task.setDialog(statusPanel());
		String result = task.execute();
		task.onEvent(controller, 0, result);
		return result;
	}

	/** A task dialog without a status view. */
	private static DisplayPanel statusPanel() throws Exception
	{
		// allocateInstance builds a DisplayPanel without running any constructor, so all its
		// fields keep their default values.
		Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		f.setAccessible(true);
		Object unsafe = f.get(null);
		Method allocate = unsafe.getClass().getMethod("allocateInstance", Class.class);
		return (DisplayPanel) allocate.invoke(unsafe, DisplayPanel.class);
	}

	/** The entry of a folder listing, as the view shows it. */
	private static FileItem entry(FileSystem fs, String dir, String name) throws Exception
	{
		// A null listing is treated as empty and ends in the AssertionError; folders may be listed
		// with a trailing slash, hence both name forms.
		FileItem[] items = fs.list(fs.resolvePath(null, dir), false, new QuietTask());
		for (int i = 0; items != null && i < items.length; i++) {
			if (items[i].getName().equals(name) || items[i].getName().equals(name + "/")) {
				return items[i];
			}
		}
		throw new AssertionError("no " + name + " in " + dir);
	}

	/** The entry the view shows with this name, or null. */
	private static FileItem shown(FileView view, String name)
	{
		FileItem[] files = view.getFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].getName().equals(name) || files[i].getName().equals(name + "/")) {
				return files[i];
			}
		}
		return null;
	}

	/** Waits until the screen updates queued so far have run. */
	private static void drain() throws InterruptedException
	{
		final CountDownLatch done = new CountDownLatch(1);
		Platform.getInstance().invokeLater(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		// Waits at most five seconds and ignores a timeout, so a stuck event thread makes the next
		// assertion fail rather than hang.
		done.await(5, TimeUnit.SECONDS);
	}

	private static boolean hasCommand(FileView view, DialogChoice command)
	{
		return Arrays.asList(((ItemListView) view.getToolbar().getSource()).getItems()).contains(command);
	}

	private static byte[] bytes(int n)
	{
		byte[] b = new byte[n];
		// Seeding Random with n makes bytes(n) return the same array on every call, so a copy can
		// be compared with a fresh bytes(n); every third byte is then set to 'a'.
		new Random(n).nextBytes(b);
		for (int i = 0; i < n; i += 3) {
			b[i] = 'a';
		}
		return b;
	}

	private static byte[] read(File f) throws Exception
	{
		return Files.readAllBytes(f.toPath());
	}

	@Test
	public void copyDownloadsAFolderAndUploadsAFile() throws Exception
	{
		Files.createDirectories(new File(server.home, "docs").toPath());
		Files.write(new File(server.home, "docs/one.bin").toPath(), bytes(70000));
		server.write("docs/two.txt", "two");
		// Arguments are the destination, the items to copy, Boolean.FALSE for a copy that keeps
		// the source, and a view; the FTP folder docs with its 70000-byte file goes into local c.
		run(15, null, new Object[] { entry(phone, "/", "c"), new FileItem[] { entry(ftp, "/", "docs") },
				Boolean.FALSE, ftpView });
		assertArrayEquals(bytes(70000), read(new File(c, "docs/one.bin")));
		assertEquals("two", new String(read(new File(c, "docs/two.txt")), "UTF-8"));
		assertNotNull(shown(localView, "docs"));

		Files.write(new File(c, "up.bin").toPath(), bytes(30000));
		run(15, null, new Object[] { ftp.resolvePath(null, "/"), new FileItem[] { entry(phone, "/c", "up.bin") },
				Boolean.FALSE, localView });
		assertArrayEquals(bytes(30000), read(new File(server.home, "up.bin")));
		assertTrue(new File(c, "up.bin").exists());
	}

	@Test
	public void cutAndPasteMovesAFile() throws Exception
	{
		Files.write(new File(c, "mv.txt").toPath(), "move me".getBytes("UTF-8"));
		FileItem cwd = entry(phone, "/", "c");
		localView.setFiles(phone.list(cwd, false, new QuietTask()), cwd);
		FileItem mv = shown(localView, "mv.txt");
		drain();
		assertFalse(hasCommand(ftpView, paste));
		// Paste appears on the FTP view only once a selection is set; drain lets the toolbar
		// update queued by that change run first.
		FileView.setCurrentSelection(new FileItem[] { mv }); // Cut -> Clipboard: the other view offers Paste
		drain();
		assertTrue(hasCommand(ftpView, paste));
		// Boolean.TRUE makes the task a move: the file reaches the server and is gone both from c
		// and from the local view.
		run(15, null, new Object[] { ftp.resolvePath(null, "/"), new FileItem[] { mv }, Boolean.TRUE, localView });
		assertEquals("move me", new String(read(new File(server.home, "mv.txt")), "UTF-8"));
		assertFalse(new File(c, "mv.txt").exists());
		assertNull(shown(localView, "mv.txt"));
	}

	@Test
	public void deleteRemovesAFolderWithItsFiles() throws Exception
	{
		server.write("old/a.txt", "a");
		server.write("old/b.txt", "b");
		FileItem old = entry(ftp, "/", "old");
		ftpView.setFiles(new FileItem[] { old }, ftp.resolvePath(null, "/"));
		// Delete takes the items and the view; the folder goes together with both files inside it.
		run(16, null, new Object[] { new FileItem[] { old }, ftpView });
		assertFalse(new File(server.home, "old").exists());
		assertNull(shown(ftpView, "old"));
	}

	@Test
	public void renameRefusesATakenNameThenRenames() throws Exception
	{
		server.write("r.txt", "r");
		server.write("taken.txt", "taken");
		// The first name is taken, so the task shows message 89 and asks again, getting r2.txt;
		// taken.txt keeps its content.
		typed.add("taken.txt");
		typed.add("r2.txt");
		run(17, ftp, new Object[] { entry(ftp, "/", "r.txt") });
		assertTrue(messages.toString(), messages.contains(Messages.get(89)));
		assertEquals("taken", new String(read(new File(server.home, "taken.txt")), "UTF-8"));
		assertEquals("r", new String(read(new File(server.home, "r2.txt")), "UTF-8"));
		assertFalse(new File(server.home, "r.txt").exists());
		assertNotNull(shown(ftpView, "r2.txt"));
	}

	@Test
	public void newFolderIsMadeAndListed() throws Exception
	{
		typed.add("x");
		run(6, ftp, new Object[] { ftp.resolvePath(null, "/") });
		assertTrue(new File(server.home, "x").isDirectory());
		assertNotNull(shown(ftpView, "x"));
	}

	@Test
	public void compressionGivesTheSameBytesOverModeZ() throws Exception
	{
		Files.createDirectories(new File(server.home, "z").toPath());
		Files.write(new File(server.home, "z/big.bin").toPath(), bytes(90000));
		Bookmark bm = server.bookmark("secret");
		// With compression set to "1" the session sends MODE Z, which the recorded server commands
		// show; the 90000 bytes must still arrive unchanged.
		bm.set(Bookmark.KEY_COMPRESSION, "1");
		FileSystem zftp = new PlainFileSystem(bm);
		run(15, null, new Object[] { entry(phone, "/", "c"), new FileItem[] { entry(zftp, "/", "z") },
				Boolean.FALSE, null });
		assertArrayEquals(bytes(90000), read(new File(c, "z/big.bin")));
		assertTrue(server.commands.toString(), server.commands.contains("MODE Z"));
		zftp.logout();
	}
}
