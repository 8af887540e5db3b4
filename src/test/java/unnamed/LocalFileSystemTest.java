/*
 * Creates c/photos with files of 1 and 2 bytes under the shared temporary root. It then drives
 * LocalFileSystem with a QuietTask: listing the roots at "/", c/ and photos, resolving "..",
 * making a folder, copying into it and deleting it. Each step is checked against java.io.File.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Lists a local folder through LocalFileSystem as task 19 does, over MicroEmulator's FileConnection. */
public class LocalFileSystemTest
{
	private static File fsRoot;

	@BeforeClass
	public static void setUp() throws Exception
	{
		fsRoot = LocalRoots.get();
		new File(fsRoot, "c/photos").mkdirs();
		write(new File(fsRoot, "c/photos/one.jpg"), "1");
		write(new File(fsRoot, "c/photos/two.jpg"), "22");
	}

	private static void write(File f, String text) throws Exception
	{
		FileOutputStream out = new FileOutputStream(f);
		// UTF-8 makes "22" exactly 2 bytes, the size checked at 195 and 203.
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void listsRootsThenAFolder() throws Exception
	{
		QuietTask task = new QuietTask();
		Bookmark bm = new Bookmark(Bookmark.TYPE_LOCAL);
		FileSystem fs = new LocalFileSystem(bm);
		FileItem cwd = fs.getBaseFile(task);
		assertEquals("/", cwd.toString());
		FileItem[] roots = fs.list(cwd, false, task);
		// Exactly two roots, because LocalRoots creates only c and e.
		assertEquals(2, roots.length);
		// Root labels keep their trailing slash.
		assertEquals("c/", roots[0].getLabel());
		assertEquals("e/", roots[1].getLabel());

		FileItem[] c = fs.list(roots[0], false, task);
		FileItem photosDir = null;
		// Found by name, because c/ is shared within the JVM and may hold entries written by other
		// tests.
		for (int i = 0; i < c.length; i++) {
			if (c[i].getName().equals("photos")) {
				photosDir = c[i];
			}
		}
		assertTrue(photosDir.isDirectory());
		FileItem[] photos = fs.list(photosDir, false, task);
		assertEquals(2, photos.length);
		assertEquals("one.jpg", photos[0].getName());
		assertEquals(2, photos[1].getSize());

		// ".." from /c/photos gives "/c", with no trailing slash.
		FileItem up = fs.resolvePath(photosDir, "..");
		assertEquals("/c", up.toString());

		FileItem made = fs.makeDirectory(up, "new", task);
		assertTrue(new File(fsRoot, "c/new").isDirectory());
		// Copies two.jpg (2 bytes) into the new folder.
		FileSystem.copySmart(photos[1], made, true, task);
		assertEquals(2, new File(fsRoot, "c/new/two.jpg").length());
		// Deletes the folder even though it holds the copied file.
		fs.delete(made, task);
		assertTrue(!new File(fsRoot, "c/new").exists());
	}
}
