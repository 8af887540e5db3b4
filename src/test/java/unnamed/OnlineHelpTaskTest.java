package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

import com.sun.net.httpserver.HttpServer;

/**
 * Help (task 8) and About -> licence key (task 33) run through SyncTask against www.filetool.example:80,
 * which stubs/hosts maps to 127.0.0.1, where the stand-in stubs/HelpServer.java serves stubs/help.
 */
public class OnlineHelpTaskTest {

	private MicroEmulator previousEmulator;
	private App previousApp;
	private static Process helpServer;
	private String shownPage;

	@Before
	public void start() throws Exception {
		// Each test swaps in its own emulator and App, and stop() puts the previous ones back for
		// other test classes in this JVM.
		previousEmulator = MIDletBridge.getMicroEmulator();
		previousApp = App.instance;
		final RecordStoreManager rms = new MemoryRecordStoreManager();
		// This emulator has an in-memory record store per test and reports version 1.0.0, no other
		// property, no resources and permission 1 for every check.
		MIDletBridge.setMicroEmulator(new MicroEmulator() {
			public RecordStoreManager getRecordStoreManager() { return rms; }
			public Launcher getLauncher() { return null; }
			public String getAppProperty(String key) { return "MIDlet-Version".equals(key) ? "1.0.0" : null; }
			public InputStream getResourceAsStream(String name) { return null; }
			public void notifyDestroyed(MIDletContext context) { }
			public void destroyMIDletContext(MIDletContext context) { }
			public int checkPermission(String permission) { return 1; }
			public boolean platformRequest(String url) { return false; }
		});
		// The MIDlet is built but never started, which is enough for SyncTask to reach
		// App.instance.
		MainMidletFTP midlet = new MainMidletFTP();
		midlet.setLogger(Logger.getLogger(MainMidletFTP.class));
		App.instance = midlet;
	}

	@BeforeClass
	public static void startHelpServer() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The help server runs in its own JVM, started from its source file and serving the
		// stubs/help folder on port 80.
		helpServer = new ProcessBuilder(java, "stubs/HelpServer.java", "80", "stubs/help").inheritIO().start();
		// Tries to connect every 100 ms and gives up after about 300 tries or as soon as the
		// server process has exited.
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("127.0.0.1", 80)) {
				break;
			} catch (Exception e) {
				if (i > 300 || !helpServer.isAlive()) {
					throw new IllegalStateException("stubs/HelpServer.java did not start on port 80");
				}
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopHelpServer() throws Exception {
		helpServer.destroy();
		// Waits for the process to end so port 80 is released before this class finishes.
		helpServer.waitFor();
	}

	@After
	public void stop() {
		MIDletBridge.setMicroEmulator(previousEmulator);
		App.instance = previousApp;
	}

	private SyncTask task(int type, Object[] args) throws Exception {
		// The controller records the text passed to showMessage (its second argument) as the shown
		// page and answers "ABC123" to any text input. Every other call gets false, 0 or null.
		CommandSource controller = (CommandSource) Proxy.newProxyInstance(CommandSource.class.getClassLoader(),
				new Class[] { CommandSource.class }, (proxy, m, a) -> {
					if (m.getName().equals("showMessage")) {
						shownPage = (String) a[1];
					}
					if (m.getName().equals("getTextInput")) {
						return "ABC123";
					}
					return m.getReturnType() == boolean.class ? Boolean.FALSE
							: m.getReturnType() == int.class ? Integer.valueOf(0) : null;
				});
		SyncTask task = new SyncTask(type, controller, null, args);
		// a task dialog without a status view (no display device here)
		Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		f.setAccessible(true);
		Object unsafe = f.get(null);
		// allocateInstance makes the DisplayPanel without running any of its constructors.
		Method allocate = unsafe.getClass().getMethod("allocateInstance", Class.class);
		task.setDialog((DisplayPanel) allocate.invoke(unsafe, DisplayPanel.class));
		return task;
	}

	@Test
	public void helpPageIsShownAsText() throws Exception {
		// Task 8 for screen "1" returns null, and the page arrives as plain text with its HTML
		// tags removed.
		assertNull(task(8, new Object[] { "1" }).execute());
		assertTrue(shownPage, shownPage.contains("Quick connect: Connect to an FTP server"));
		assertFalse(shownPage, shownPage.contains("<p>"));
	}

	@Test
	public void missingHelpPageGivesServerMessage() throws Exception {
		try {
			// Screen 52 has no page. The server's own message must survive as the nested cause.
			task(8, new Object[] { "52" }).execute();
			fail("a missing page must fail");
		} catch (CodedException e) {
			assertTrue(e.getNestedCause().getMessage(),
					e.getNestedCause().getMessage().contains("There is no help page for screen 52."));
		}
	}

	@Test
	public void licenceKeyIsRefused() throws Exception {
		try {
			task(33, new Object[0]).execute();
			fail("the licence server stand-in refuses every key");
		} catch (CodedException e) {
			assertTrue(e.getNestedCause().getMessage(), e.getNestedCause().getMessage().contains("Invalid key code!"));
		}
		// A refused key leaves the MIDlet unlicensed and stores nothing under "_42".
		assertFalse(App.instance.isLicensed());
		assertEquals(null, App.getPref("_42"));
	}

	@Test
	public void bookmarkCredentialsAnswerAnAuthChallenge() throws Exception {
		final String[] sent = new String[1];
		// Port 0 lets the system pick a free port. A request without Authorization gets 401 with a
		// Basic challenge, and a request with it gets 200.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			sent[0] = ex.getRequestHeaders().getFirst("Authorization");
			if (sent[0] == null) {
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"help\"");
			}
			// A length of -1 sends no body.
			ex.sendResponseHeaders(sent[0] == null ? 401 : 200, -1);
			ex.close();
		});
		http.start();
		try {
			String port = String.valueOf(http.getAddress().getPort());
			Bookmark bm = new Bookmark(Bookmark.TYPE_HTTP);
			bm.setAttribute(Bookmark.ATTR_HOST, "127.0.0.1");
			bm.setAttribute(Bookmark.ATTR_PORT, port);
			bm.set(Bookmark.KEY_USER, "tester");
			bm.set(Bookmark.KEY_PASSWORD, "secret");
			HttpRequestExecutor executor = new HttpRequestExecutor("127.0.0.1", Integer.parseInt(port),
					AppController.instance.openConnection(bm, true));
			HttpMethod get = new HttpMethod("GET", executor);
			get.setPath("/help/app/1.html");
			get.getHeaders().put("Host", "127.0.0.1:" + port);
			assertEquals(200, executor.execute(get, new QuietTask()).getStatusCode());
			// The retried request carries the Basic header built from the bookmark's user and
			// password.
			assertEquals("Basic dGVzdGVyOnNlY3JldA==", sent[0]);
		} finally {
			http.stop(0);
		}
	}
}
