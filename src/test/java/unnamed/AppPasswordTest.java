/*
 * Checks that the password set by AppLauncher.execute survives a restart and gates isPassword.
 * Before each test the emulator bridge gets a host whose record stores live in memory. After each
 * test the stored password is cleared and the previous host is put back.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

/** The app password as task 25 stores it (AppLauncher.execute) and as the launcher checks it at start. */
public class AppPasswordTest {

	private MicroEmulator previousEmulator;

	@BeforeClass
	public static void startMidlet() throws Exception {
		MidletDriver.start(); // the launcher's lcdui Commands need the host's device
	}

	@Before
	public void memoryRecordStores() {
		previousEmulator = MIDletBridge.getMicroEmulator();
		final RecordStoreManager rms = new MemoryRecordStoreManager();
		// Only the record store manager matters here; the other members are inert stubs.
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
	}

	@After
	public void restoreHost() throws Exception {
		// Clearing the password keeps a stored one from locking later tests.
		App.setPref("_pw", null);
		MIDletBridge.setMicroEmulator(previousEmulator);
	}

	@Test
	public void storedPasswordIsCheckedAndAnEmptyOneClearsIt() throws Exception {
		AppLauncher launcher = new AppLauncher(null);
		// With no password stored, any input is accepted.
		assertTrue("no password: the app opens", launcher.isPassword("anything"));

		launcher.execute("abc");
		Field prefs = App.class.getDeclaredField("prefs"); // the next start reads the record store again
		prefs.setAccessible(true);
		prefs.set(null, null);
		assertTrue(launcher.isPassword("abc"));
		assertFalse(launcher.isPassword("xyz"));
		// Once a password is set, an empty input does not match it.
		assertFalse(launcher.isPassword(""));

		// An empty password removes the stored entry, and any input opens the app again.
		launcher.execute("");
		assertNull(App.getPref("_pw"));
		assertTrue(launcher.isPassword("xyz"));
	}
}
