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
 * Recent quick-connect bookmarks and filters kept in the RMS store "bookmarksFTP"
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
	}

	/** A new MIDlet instance with nothing cached: everything is read from RMS again. */
	private static void restart() throws Exception {
		MainMidletFTP midlet = new MainMidletFTP();
		midlet.setLogger(Logger2.getLogger(MainMidletFTP.class));
		App.instance = midlet;
		clear(Bookmark.class, "all");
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
	public void filtersSurviveARestart() throws Exception {
		Entry.saveAll(new Entry[] { new Filter("*.txt", false, true), new Filter("log", true, true) });

		restart();
		Filter[] filters = Filter.listFilters();
		assertEquals(2, filters.length);
		assertEquals("*.txt", filters[0].getPattern());
		assertTrue(filters[0].showsFiles());
		assertFalse(filters[0].showsDirectories());
		assertTrue(filters[1].includesDirectories());
	}
}
