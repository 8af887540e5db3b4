/*
 * Starts the MIDlet so the record store API is available, then checks two RmsStore rules. A seed
 * stream fills a new store only once; later opens read the saved records instead. A record that
 * fails to decode makes save throw without changing the stored records.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** RmsStore over MicroEmulator's record stores (the window-less host, in-memory RMS): seeded once from the defaults, then kept. */
public class RmsStoreTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		MidletDriver.start();
	}

	@Test
	public void seededOnceThenKept() throws Exception {
		// A single encoded key/value record serves as the seed.
		byte[] seed = CertificateStore.encode("greeting", "hello");
		CertificateStore store = new RmsStore("testFTP", new ByteArrayInputStream(seed));
		assertEquals("hello", store.get("greeting"));

		store.put("cert", new byte[] { 1, 2, 3 });
		store.put("_3", new Integer(100));
		// Putting null removes the key. Because the reload still lacks "greeting" although the
		// seed has it, the seed is not applied again.
		store.put("greeting", null);
		store.save();

		CertificateStore again = new RmsStore("testFTP", new ByteArrayInputStream(seed));
		again.load();
		assertNull(again.get("greeting"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) again.get("cert"));
		assertEquals(new Integer(100), again.get("_3"));
		// Only "cert" and "_3" remain.
		assertEquals(2, again.keys().length);
	}

	@Test
	public void unreadableRecordKeepsTheStoreFromBeingWrittenOver() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("brokenFTP", true);
		byte[] good = CertificateStore.encode("a", "1");
		rs.addRecord(good, 0, good.length);
		rs.addRecord(new byte[] { 0, 1, 'b' }, 0, 3); // a key without its value
		rs.closeRecordStore();

		// No seed stream, so the store opens with the existing records, including the unreadable
		// one.
		CertificateStore store = new RmsStore("brokenFTP", null);
		store.put("c", "3");
		try {
			store.save();
			fail("saved over records it could not read");
		} catch (RuntimeException expected) {
		}
		rs = RecordStore.openRecordStore("brokenFTP", false);
		// Still 2 records: nothing was replaced, and "c" was not added.
		assertEquals(2, rs.getNumRecords());
		rs.closeRecordStore();
	}
}
