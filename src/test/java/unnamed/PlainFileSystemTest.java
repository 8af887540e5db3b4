/*
 * Starts an FTP test server holding docs/one.txt, docs/two.txt and a 5-byte a.txt, and drives
 * PlainFileSystem with a QuietTask. The tests cover a login with two listings, a wrong password,
 * and a failed listing followed by a good one on the same object. The server is stopped once all
 * tests are done.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Connect and list as task 19 does, against an embedded Apache FtpServer. */
public class PlainFileSystemTest
{
	private static FtpTestServer server;

	@BeforeClass
	public static void start() throws Exception
	{
		server = new FtpTestServer();
		server.write("docs/one.txt", "one");
		server.write("docs/two.txt", "two!");
		server.write("a.txt", "hello");
	}

	@AfterClass
	public static void stop()
	{
		// The server is null if its constructor threw in start().
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void connectsAndListsTheStartFolder() throws Exception
	{
		QuietTask task = new QuietTask();
		// The bookmark is built with "secret", the password the other tests contrast with "wrong".
		FileSystem fs = new PlainFileSystem(server.bookmark("secret"));
		FileItem cwd = fs.getBaseFile(task);
		assertEquals("/", cwd.toString());
		FileItem[] items = fs.list(cwd, false, task);
		// The folder comes before the file, in the order the listing returns them.
		assertEquals(2, items.length);
		assertEquals("docs", items[0].getName());
		assertTrue(items[0].isDirectory());
		assertEquals("a.txt", items[1].getName());
		// "hello" is 5 bytes.
		assertEquals(5, items[1].getSize());

		FileItem[] docs = fs.list(items[0], false, task);
		assertEquals(2, docs.length);
		// Entries listed under docs carry their full path from the root.
		assertEquals("/docs/one.txt", docs[0].toString());
		assertEquals("/docs/two.txt", docs[1].toString());
		fs.logout();
	}

	@Test
	public void wrongPasswordShowsTheServersReply() throws Exception
	{
		try {
			new PlainFileSystem(server.bookmark("wrong")).getBaseFile(new QuietTask());
			fail("logged in with a wrong password");
		}
		catch (CodedException e) {
			// The exception message carries the server's 530 reply code.
			assertTrue(e.getMessage(), e.getMessage().indexOf("530") >= 0);
		}
	}

	@Test
	public void errorReplyShowsItsTextAndKeepsTheSession() throws Exception
	{
		QuietTask task = new QuietTask();
		FileSystem fs = new PlainFileSystem(server.bookmark("secret"));
		try {
			// An absolute path needs no parent item, so null is passed.
			fs.list(fs.resolvePath(null, "/nope"), false, task);
			fail("listed a missing folder");
		}
		catch (CodedException e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf("550") >= 0);
		}
		// The same object still lists the root's two entries after the 550 error.
		assertEquals(2, fs.list(fs.getBaseFile(task), false, task).length);
		fs.logout();
	}
}
