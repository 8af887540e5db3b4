package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

/** RmsStore over MicroEmulator's record stores: seeded once from the defaults, then kept. */
public class RmsStoreTest {

	private MicroEmulator previousEmulator;

	@Before
	public void memoryRecordStores() {
		previousEmulator = MIDletBridge.getMicroEmulator();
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
	}

	@After
	public void restoreHost() throws Exception {
		MIDletBridge.setMicroEmulator(previousEmulator);
	}

	@Test
	public void seededOnceThenKept() throws Exception {
		byte[] seed = CertificateStore.encode("greeting", "hello");
		CertificateStore store = new RmsStore("testFTP", new ByteArrayInputStream(seed));
		assertEquals("hello", store.get("greeting"));

		store.put("cert", new byte[] { 1, 2, 3 });
		store.put("_3", new Integer(100));
		store.put("greeting", null);
		store.save();

		CertificateStore again = new RmsStore("testFTP", new ByteArrayInputStream(seed));
		again.load();
		assertNull(again.get("greeting"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) again.get("cert"));
		assertEquals(new Integer(100), again.get("_3"));
		assertEquals(2, again.keys().length);
	}
}
