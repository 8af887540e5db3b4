package unnamed;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** MicroEmulator's FileConnection over a temporary folder with the roots c/ and e/ (once per JVM). */
class LocalRoots
{
	private static File root = null;

	/**
	 * Synchronized and cached: the temporary folder and the FileConnection are set up once per
	 * JVM, whichever test calls first.
	 */
	static synchronized File get() throws Exception
	{
		if (root == null) {
			// createTempFile only reserves a unique name; the file is deleted and the name is
			// reused for a folder.
			root = File.createTempFile("fsroot", "");
			root.delete();
			new File(root, "c").mkdirs();
			new File(root, "e").mkdirs();
			Map params = new HashMap();
			params.put("fsRoot", root.getAbsolutePath());
			new org.microemu.cldc.file.FileSystem().registerImplementation(params);
		}
		return root;
	}
}
