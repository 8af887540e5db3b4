package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;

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
 * Bookmarks, sync setups and filters kept in the RMS store "bookmarksFTP"
 * (MainMidletFTP.getBookmarkStore(), over MicroEmulator's in-memory record stores),
 * read back as after a new start of the MIDlet.
 */
public class BookmarkStoreTest {

	private MicroEmulator previousEmulator;
	private App previousApp;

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

	/** A new MIDlet instance with nothing cached: everything is read from RMS again. */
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

	private static Bookmark ftp(String name, String port) {
		Bookmark b = new Bookmark(Bookmark.TYPE_FTP);
		b.setValue(Bookmark.KEY_NAME, name);
		b.setValue(Bookmark.KEY_HOST, "127.0.0.1");
		b.setValue(Bookmark.KEY_PORT, port);
		b.setValue(Bookmark.KEY_USER, "user");
		return b;
	}

	@Test
	public void bookmarksSurviveARestart() throws Exception {
		assertEquals(0, Bookmark.listNames().length);
		Bookmark.store(ftp("home", "2121"));
		Bookmark copy = ftp("home", "2121").copy();
		copy.setValue(Bookmark.NAME_KEY, "(copy#1)");
		Bookmark.store(copy);

		restart();
		assertEquals(2, Bookmark.listNames().length);
		Bookmark home = Bookmark.find("home");
		assertNotNull(home);
		assertEquals("2121", home.getValue(Bookmark.KEY_PORT));

		// edit: the same name replaces the stored one
		Bookmark edited = home.copy();
		edited.setValue(Bookmark.KEY_PORT, "2222");
		Bookmark.store(edited);
		Bookmark.remove(Bookmark.find("(copy#1)"));

		restart();
		String[] names = Bookmark.listNames();
		assertEquals(1, names.length);
		assertTrue(Bookmark.findByName("home").toString().indexOf("Port: 2222") >= 0);
	}

	@Test
	public void recentQuickConnectIsTheTemplate() throws Exception {
		assertNull(Bookmark.getTemplate(Bookmark.MENU_KIND_FIRST));
		Bookmark recent = ftp("Thu Dec 10 21:00[FTP]", "21");
		recent.setTimestamp(System.currentTimeMillis());
		Bookmark.store(recent);

		restart();
		Bookmark template = Bookmark.getTemplate(Bookmark.MENU_KIND_FIRST);
		assertNotNull(template);
		assertTrue(template.isTemporary());
		assertFalse(template.isPinned());
	}

	@Test
	public void setupsAndFiltersSurviveARestart() throws Exception {
		Bookmark.store(ftp("srv", "21"));
		SyncSetup setup = new SyncSetup();
		setup.setSourceServer("srv");
		setup.setTargetServer("phone");
		setup.setAskBeforeOverwrite(false);
		SyncSetup.storeSetup("s1", setup, false);
		Entry.saveAll(new Entry[] { new Filter("*.txt", false, true) });

		restart();
		SyncSetup loaded = SyncSetup.load("s1");
		assertNotNull(loaded);
		assertEquals("s1", loaded.getEntryName());
		assertEquals("phone", loaded.getTargetServer());
		assertFalse(loaded.isAskBeforeOverwrite());
		assertEquals("s1", SyncSetup.findByBookmark(Bookmark.find("srv")).getEntryName());
		Filter[] filters = Filter.listFilters();
		assertEquals(1, filters.length);
		assertTrue(filters[0].showsFiles());
		assertFalse(filters[0].showsDirectories());

		SyncSetup.write("s1", null, true);
		restart();
		assertEquals(0, SyncSetup.listNames().length);
	}
}
