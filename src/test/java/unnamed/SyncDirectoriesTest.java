/*
 * Checks FileSystem.syncDirectories copying an FTP base folder into a local one, run twice against
 * the same folders. The first run copies three files, one of them in a subfolder. The second run
 * follows one change and one new file, with confirmation on. The static asked buffer collects each
 * confirmation through a proxy CommandSource that answers every call with true. The server and
 * local root are created once for the whole class.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * FileSystem.syncDirectories from an FTP base folder into a local one: new, changed and unchanged files;
 * with "Confirm overwrite" on, only the changed file is asked about.
 */
public class SyncDirectoriesTest
{
	private static FtpTestServer server;

	private static File local;

	@BeforeClass
	public static void start() throws Exception
	{
		server = new FtpTestServer();
		local = LocalRoots.get();
	}

	@AfterClass
	public static void stop()
	{
		if (server != null) {
			server.stop();
		}
	}

	private static String read(File f) throws Exception
	{
		// The buffer is sized from the file length and the bytes are decoded as UTF-8.
		byte[] b = new byte[(int) f.length()];
		FileInputStream in = new FileInputStream(f);
		in.read(b);
		in.close();
		return new String(b, "UTF-8");
	}

	/** The files that the sync asked about (confirm), answered yes. */
	private static final StringBuffer asked = new StringBuffer();

	private static String sync(boolean ask) throws Exception
	{
		Bookmark src = server.bookmark("secret");
		src.set(Bookmark.KEY_BASEDIR, "/docs");
		Bookmark dst = new Bookmark(Bookmark.TYPE_LOCAL);
		dst.set(Bookmark.KEY_BASEDIR, "c/sync");
		Task task = new QuietTask() {
			public CommandSource getManager()
			{
				// Every CommandSource method goes to this one handler, so any call the sync makes
				// is logged and answered yes; each call must pass at least two arguments.
				return (CommandSource) Proxy.newProxyInstance(CommandSource.class.getClassLoader(),
						new Class[] { CommandSource.class }, new InvocationHandler() {
							public Object invoke(Object proxy, Method m, Object[] args)
							{
								asked.append(args[1]).append(';');
								return Boolean.TRUE;
							}
						});
			}
		};
		// The returned summary text is what the tests search for counts such as "3 copied".
		return FileSystem.syncDirectories(new PlainFileSystem(src), new LocalFileSystem(dst), ask, task);
	}

	@Test
	public void copiesNewAndChangedFilesOnly() throws Exception
	{
		server.write("docs/same.txt", "same");
		server.write("docs/changed.txt", "old");
		server.write("docs/sub/deep.txt", "deep");
		// With ask false nothing is appended to asked, so the buffer is still empty when the
		// second run starts.
		String first = sync(false);
		assertTrue(first, first.indexOf("3 copied") >= 0);
		assertEquals("deep", read(new File(local, "c/sync/sub/deep.txt")));

		server.write("docs/changed.txt", "newer text");
		server.write("docs/new.txt", "new");
		// changed.txt differs and new.txt is absent locally, so 2 are copied; same.txt and
		// sub/deep.txt match, so 2 are unchanged.
		String second = sync(true);
		assertTrue(second, second.indexOf("2 copied, 2 unchanged") >= 0);
		// asked is static and never cleared, so this exact match holds only because no other run
		// appended to it; new.txt is missing here because it had no local file to overwrite.
		assertEquals("/c/sync/changed.txt\n" + Messages.get(49) + ";", asked.toString());
		assertEquals("newer text", read(new File(local, "c/sync/changed.txt")));
		assertEquals("new", read(new File(local, "c/sync/new.txt")));
		assertEquals("same", read(new File(local, "c/sync/same.txt")));
	}
}
