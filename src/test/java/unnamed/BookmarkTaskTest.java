package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the MIDlet keeps in its RMS store "bookmarksFTP": bookmarks saved and deleted by tasks 0 and 1,
 * sync setups saved by task 26, the recent quick-connect entry and the filters, each read back as after a
 * new start. The MIDlet runs window-less (real host, in-memory RMS); the tasks run through SyncTask with
 * a controller whose editor holds fixed values and whose questions have fixed answers.
 */
public class BookmarkTaskTest {

	/** The editor's fields, written by checkBookmark/readSetup. */
	private String editorName;
	/**
	 * These fields belong to the test instance, so each test starts with null names, answer false
	 * and no edited setup.
	 */
	private String editorPort;
	/** The answers: confirm, and the text typed when a name is asked. */
	private boolean answer;
	private String typedName;
	/** The setup that the editor holds (Edit on the sync list), or null for a new one. */
	private SyncSetup edited;

	@BeforeClass
	public static void startMidlet() throws Exception {
		MidletDriver.start();
	}

	/** As at a new start: the store read again from its record store, the cached lists dropped. */
	private static void reload() throws Exception {
		// The RMS store outlives each test and the MIDlet; only the in-memory caches are dropped.
		App.instance.getBookmarkStore().load();
		for (Class c : new Class[] { Bookmark.class, SyncSetup.class }) {
			Field f = c.getDeclaredField("all");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	private CommandSource controller() {
		// Methods not handled below return false, 0 or null.
		return (CommandSource) Proxy.newProxyInstance(CommandSource.class.getClassLoader(),
			new Class[] { CommandSource.class }, new InvocationHandler() {
				public Object invoke(Object proxy, Method m, Object[] args) {
					String name = m.getName();
					if (name.equals("confirm")) {
						return Boolean.valueOf(answer);
					}
					if (name.equals("getSettings")) {
						return edited;
					}
					if (name.equals("getTextInput")) {
						return typedName;
					}
					if (name.equals("readSetup")) {
						SyncSetup setup = (SyncSetup) args[0];
						setup.setEntryName(editorName);
						setup.setSourceServer("srv");
						setup.setTargetServer("phone");
						// answer also sets the ask-before-overwrite option, so one flag drives
						// both.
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
					return m.getReturnType() == int.class ? (Object) new Integer(0) : null;
				}
			});
	}

	/** Runs a task with the task dialog that the controller makes for it (SessionController.startTask). */
	private String run(int type, Object argument) throws Exception {
		// The task receives its argument wrapped in a one-element array.
		SyncTask task = new SyncTask(type, controller(), null, new Object[] { argument });
		task.setDialog(App.instance.getActivity().createTitledDialog(Messages.get(163), ""));
		return task.execute();
	}

	@Test
	public void saveEditRenameDelete() throws Exception {
		// Other tests may already have stored bookmarks, so counts are taken relative to this one.
		int before = Bookmark.listNames().length;
		// New -> Save
		editorName = "home";
		editorPort = "2121";
		run(0, new Bookmark(Bookmark.TYPE_FTP));

		reload();
		Bookmark home = Bookmark.find("home");
		assertNotNull(home);
		assertEquals("2121", home.getValue(Bookmark.KEY_PORT));

		// Edit -> another port -> Save; Details shows it
		editorPort = "2222";
		run(0, home);
		reload();
		assertTrue(Bookmark.find("home").toString().indexOf("Port: 2222") >= 0);
		// Saving an edited bookmark replaces it, so the count grows by one only.
		assertEquals(before + 1, Bookmark.listNames().length);

		// New with a taken name: "overwrite?" no -> a new name is asked
		answer = false;
		typedName = "home2";
		// answer false declines the overwrite, and typedName supplies the new name.
		run(0, new Bookmark(Bookmark.TYPE_FTP));
		reload();
		assertEquals(before + 2, Bookmark.listNames().length);
		assertEquals("2222", Bookmark.find("home").getValue(Bookmark.KEY_PORT));
		assertNotNull(Bookmark.find("home2"));

		// Delete (confirmed)
		answer = true;
		run(1, Bookmark.find("home2"));
		reload();
		assertNull(Bookmark.find("home2"));
		assertNotNull(Bookmark.find("home"));
	}

	@Test
	public void setupSavedAndReadBack() throws Exception {
		editorName = "s1";
		answer = true;
		run(26, null);

		reload();
		SyncSetup s1 = SyncSetup.load("s1");
		assertNotNull(s1);
		assertEquals("srv", s1.getSourceServer());
		assertEquals("phone", s1.getTargetServer());
		assertEquals(true, s1.isAskBeforeOverwrite());
		assertEquals(1, SyncSetup.listNames().length);
	}

	@Test
	public void editedSetupChangesTheStoreOnlyWhenSaved() throws Exception {
		editorName = "s1";
		answer = true;
		run(26, null);

		// Edit s1 -> Confirm overwrite Off -> Save -> "Name exists" No -> Cancel
		edited = SyncSetup.load("s1");
		answer = false;
		// A null name cancels the name question, so the save throws and s1 keeps its stored
		// option.
		typedName = null;
		try {
			run(26, null);
			fail("cancelled save");
		}
		catch (CodedException expected) {
		}
		assertTrue(SyncSetup.load("s1").isAskBeforeOverwrite());

		// Edit s1 -> Name s9 -> Save: no question, s1 is replaced
		edited = SyncSetup.load("s1");
		editorName = "s9";
		run(26, null);
		reload();
		assertNull(SyncSetup.load("s1"));
		assertFalse(SyncSetup.load("s9").isAskBeforeOverwrite());
		// setupSavedAndReadBack expects exactly one setup, and the store outlives this test.
		SyncSetup.write("s9", null, false);
		edited = null;
	}

	@Test
	public void recentQuickConnectIsTheTemplate() throws Exception {
		Bookmark recent = new Bookmark(Bookmark.TYPE_FTP);
		recent.setValue(Bookmark.KEY_NAME, "Thu Dec 10 21:00[FTP]");
		// A stored entry with a timestamp is read back as a temporary, unpinned template.
		recent.setTimestamp(System.currentTimeMillis());
		Bookmark.store(recent);

		reload();
		Bookmark template = Bookmark.getTemplate(Bookmark.MENU_KIND_FIRST);
		assertNotNull(template);
		assertTrue(template.isTemporary());
		assertFalse(template.isPinned());
	}

	@Test
	public void filtersSurviveARestart() throws Exception {
		// Filters come back in the order they were saved.
		Entry.saveAll(new Entry[] { new Filter("*.txt", false, true), new Filter("log", true, true) });

		reload();
		Filter[] filters = Filter.listFilters();
		assertEquals(2, filters.length);
		assertEquals("*.txt", filters[0].getPattern());
		assertTrue(filters[0].showsFiles());
		assertFalse(filters[0].showsDirectories());
		assertTrue(filters[1].includesDirectories());
	}
}
