package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The bookmark tasks (0 save, 1 delete) run through SyncTask against the RMS store, with a
 * controller whose editor holds fixed values and whose questions have fixed answers.
 */
public class BookmarkTaskTest {

	private MicroEmulator previousEmulator;
	private App previousApp;

	/** The editor's fields, written by checkBookmark. */
	private String editorName;
	private String editorPort;
	/** The answers: confirm, and the text typed when a name is asked. */
	private boolean answer;
	private String typedName;

	@Before
	public void freshMidlet() throws Exception {
		previousEmulator = MIDletBridge.getMicroEmulator();
		previousApp = App.instance;
		final RecordStoreManager rms = new MemoryRecordStoreManager();
		MIDletBridge.setMicroEmulator(new MicroEmulator() {
			public RecordStoreManager getRecordStoreManager() { return rms; }
			public Launcher getLauncher() { return null; }
			public String getAppProperty(String key) { return null; }
			public InputStream getResourceAsStream(String name) { return null; }
			public void notifyDestroyed(MIDletContext context) { }
			public void destroyMIDletContext(MIDletContext context) { }
			public int checkPermission(String permission) { return 1; }
			public boolean platformRequest(String url) { return false; }
		});
		restart();
	}

	@After
	public void restoreHost() throws Exception {
		MIDletBridge.setMicroEmulator(previousEmulator);
		App.instance = previousApp;
		clear(Bookmark.class, "all");
		clear(SyncSetup.class, "all");
	}

	private static void restart() throws Exception {
		MainMidletFTP midlet = new MainMidletFTP();
		midlet.setLogger(Logger2.getLogger(MainMidletFTP.class));
		App.instance = midlet;
		clear(Bookmark.class, "all");
		clear(SyncSetup.class, "all");
	}

	private static void clear(Class c, String field) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	private CommandSource controller() {
		return (CommandSource) Proxy.newProxyInstance(CommandSource.class.getClassLoader(),
			new Class[] { CommandSource.class }, new InvocationHandler() {
				public Object invoke(Object proxy, Method m, Object[] args) {
					String name = m.getName();
					if (name.equals("confirm")) {
						return Boolean.valueOf(answer);
					}
					if (name.equals("getTextInput")) {
						return typedName;
					}
					if (name.equals("readSetup")) {
						SyncSetup setup = (SyncSetup) args[0];
						setup.setEntryName(editorName);
						setup.setSourceServer("srv");
						setup.setTargetServer("phone");
						setup.setAskBeforeOverwrite(answer);
						return null;
					}
					if (name.equals("checkBookmark")) {
						Bookmark b = (Bookmark) args[0];
						b.setValue(Bookmark.KEY_NAME, editorName);
						b.setValue(Bookmark.KEY_HOST, "127.0.0.1");
						b.setValue(Bookmark.KEY_PORT, editorPort);
						b.setValue(Bookmark.KEY_USER, "user");
						return null;
					}
					if (m.getReturnType() == boolean.class) {
						return Boolean.FALSE;
					}
					if (m.getReturnType() == int.class) {
						return new Integer(0);
					}
					return null;
				}
			});
	}

	private String run(int type, Object argument) throws Exception {
		SyncTask task = new SyncTask(type, controller(), null, new Object[] { argument });
		task.setDialog(statusPanel());
		return task.execute();
	}

	/** A task dialog without a status view (no display device here, so its constructor is skipped). */
	private static DisplayPanel statusPanel() throws Exception {
		Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		f.setAccessible(true);
		Object unsafe = f.get(null);
		Method allocate = unsafe.getClass().getMethod("allocateInstance", Class.class);
		return (DisplayPanel) allocate.invoke(unsafe, DisplayPanel.class);
	}

	@Test
	public void saveEditRenameDelete() throws Exception {
		// New -> Save
		editorName = "home";
		editorPort = "2121";
		run(0, new Bookmark(Bookmark.TYPE_FTP));

		restart();
		Bookmark home = Bookmark.find("home");
		assertNotNull(home);
		assertEquals("2121", home.getValue(Bookmark.KEY_PORT));

		// Edit -> another port -> Save
		editorPort = "2222";
		run(0, home);
		restart();
		assertEquals("2222", Bookmark.find("home").getValue(Bookmark.KEY_PORT));
		assertEquals(1, Bookmark.listNames().length);

		// New with a taken name: "overwrite?" no -> a new name is asked
		answer = false;
		typedName = "home2";
		run(0, new Bookmark(Bookmark.TYPE_FTP));
		restart();
		assertEquals(2, Bookmark.listNames().length);
		assertEquals("2222", Bookmark.find("home").getValue(Bookmark.KEY_PORT));
		assertNotNull(Bookmark.find("home2"));

		// Delete (confirmed)
		answer = true;
		run(1, Bookmark.find("home2"));
		restart();
		assertNull(Bookmark.find("home2"));
		assertNotNull(Bookmark.find("home"));
	}

	@Test
	public void setupSavedAndReadBack() throws Exception {
		editorName = "s1";
		answer = true;
		run(26, null);

		restart();
		SyncSetup s1 = SyncSetup.load("s1");
		assertNotNull(s1);
		assertEquals("srv", s1.getSourceServer());
		assertEquals("phone", s1.getTargetServer());
		assertEquals(true, s1.isAskBeforeOverwrite());
		assertEquals(1, SyncSetup.listNames().length);
	}
}
