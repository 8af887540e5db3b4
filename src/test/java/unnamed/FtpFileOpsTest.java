/*
 * Opens two PlainFileSystem sessions on one server, one with the UNIX listing setting. It copies a
 * folder from the first into a new folder made by the second, then reads attributes, renames and
 * deletes. Each result is checked against the server's home folder on disk.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Copy, new folder, rename, details and delete through FileSystem against the embedded FTP server. */
public class FtpFileOpsTest
{
	private static FtpTestServer server;

	@BeforeClass
	public static void start() throws Exception
	{
		server = new FtpTestServer();
		server.write("docs/one.txt", "one");
		server.write("docs/two.txt", "two!");
	}

	@AfterClass
	public static void stop()
	{
		if (server != null) {
			server.stop();
		}
	}

	private static String read(String path) throws Exception
	{
		File f = new File(server.home, path);
		byte[] b = new byte[(int) f.length()];
		FileInputStream in = new FileInputStream(f);
		in.read(b);
		in.close();
		return new String(b, "UTF-8");
	}

	@Test
	public void copiesAFolderBetweenTwoSessionsAndEditsEntries() throws Exception
	{
		QuietTask task = new QuietTask();
		Bookmark bm = server.bookmark("secret");
		bm.set(Bookmark.KEY_LISTING, "UNIX");
		FileSystem a = new PlainFileSystem(bm);
		FileSystem b = new PlainFileSystem(server.bookmark("secret"));
		FileItem root = a.getBaseFile(task);
		// The name "x/" with its trailing slash still yields the item /x.
		FileItem target = b.makeDirectory(b.getBaseFile(task), "x/", task);
		assertEquals("/x", target.toString());

		// docs is the only entry in the server home at this point, so it is the first item of the
		// listing.
		FileItem docs = a.list(root, false, task)[0];
		FileSystem.copySmart(docs, target, true, task);
		assertEquals("one", read("x/docs/one.txt"));
		assertEquals("two!", read("x/docs/two.txt"));
		// The task's progress reads 100 once copySmart has returned.
		assertEquals(100, task.progress);

		FileItem one = a.list(a.resolvePath(null, "/x/docs"), false, task)[0];
		assertEquals("/x/docs/one.txt", one.toString());
		assertTrue(a.exists(one, task));
		a.loadAttributes(one, task);
		assertEquals(3, one.getSize());
		assertTrue(one.getSummary().indexOf("3 bytes") >= 0);
		assertTrue(one.getSummary(), one.getSummary().indexOf("Date: ") >= 0);

		a.rename(one, "uno.txt", task);
		// After the rename the old item no longer exists, and its content is found under uno.txt.
		assertFalse(a.exists(one, task));
		assertEquals("one", read("x/docs/uno.txt"));

		// Deleting /x removes the folder together with the copied files inside it.
		b.delete(b.resolvePath(null, "/x"), task);
		assertFalse(new File(server.home, "x").exists());
		a.logout();
		b.logout();
	}
}
