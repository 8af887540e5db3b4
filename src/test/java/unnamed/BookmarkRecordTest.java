package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A bookmark survives its RMS record form (Bookmark.toBytes / fromBytes). */
public class BookmarkRecordTest {

	@Test
	public void recordRoundTrip() throws Exception {
		Bookmark b = new Bookmark(Bookmark.TYPE_FTP);
		b.setValue(Bookmark.KEY_NAME, "home");
		b.setValue(Bookmark.KEY_HOST, "127.0.0.1");
		b.setValue(Bookmark.KEY_PORT, "2121");
		b.setValue(Bookmark.KEY_USER, "user");
		b.setValue(Bookmark.KEY_PASSWORD, "secret");
		b.setValue(Bookmark.KEY_BASEDIR, "/docs");
		b.setValue(Bookmark.KEY_FTP_SSL, "1");

		Bookmark r = Bookmark.fromBytes(b.toBytes());

		assertEquals(Bookmark.TYPE_PLAIN.byteValue(), r.getType().byteValue());
		assertEquals("home", r.getAttribute(Bookmark.ATTR_NAME));
		assertEquals("127.0.0.1", r.get(Bookmark.HOST));
		assertEquals("2121", r.get(SettingKeys.PORT));
		assertEquals("secret", r.getValue(Bookmark.KEY_PASSWORD));
		assertEquals("/docs", r.getAttribute(Bookmark.ATTR_BASEDIR));
		assertEquals("AUTO", r.getValue(Bookmark.KEY_LISTING));
		assertEquals(b.toString(), r.toString());
		assertFalse(r.isTemporary());
	}

	@Test
	public void recentEntryStaysTemporary() throws Exception {
		Bookmark b = new Bookmark(Bookmark.TYPE_LOCAL);
		Bookmark recent = b.copy();
		recent.setTimestamp(1234L);

		assertTrue(Bookmark.fromBytes(recent.toBytes()).isTemporary());
		assertFalse(b.isTemporary());

		recent.markPermanent();
		assertTrue(Bookmark.fromBytes(recent.toBytes()).isPinned());
	}
}
