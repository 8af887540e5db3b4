/*
 * Feeds canned bytes in place of a socket to the two body streams, then checks what each body
 * yields and where the underlying stream is left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

/** HTTP bodies as HttpRequestExecutor reads them: chunked and Content-Length limited; HTML shown as text. */
public class ChunkedBodyTest {

	@Test
	public void chunkedBodyEndsAtLastChunk() throws Exception {
		// Chunk sizes are hex: 18 is 24 bytes, "<html><p>Main menu</p>" plus CRLF; 9 carries an
		// extension after the semicolon; the 0 chunk and its trailer end the body.
		InputStream conn = new ByteArrayInputStream(
				"18\r\n<html><p>Main menu</p>\r\n\r\n9;ext=1\r\n<p>x</p>\n\r\n0\r\nTrailer: t\r\n\r\nHTTP/1.1 200 next".getBytes("ISO-8859-1"));
		ChunkedInputStream body = new ChunkedInputStream(conn, null);
		assertEquals("<html><p>Main menu</p>\r\n<p>x</p>\n", new String(ArrayUtils.readFully(body), "ISO-8859-1"));
		// the connection stays positioned at the next response
		assertEquals("HTTP/1.1 200 next", new String(ArrayUtils.readFully(conn), "ISO-8859-1"));
	}

	@Test
	public void lengthLimitedBodyAndText() throws Exception {
		InputStream conn = new ByteArrayInputStream("<p>Help &amp; more</p><br/>line twoEXTRA".getBytes("UTF-8"));
		// 35 bytes run exactly to the end of "line two", so EXTRA lies outside the body and
		// nothing remains once the text is read.
		LengthLimitedInputStream body = new LengthLimitedInputStream(conn, 35, true, false);
		assertEquals("\nHelp & more\n\nline two", HttpResponse.extractText(body));
		assertEquals(0, body.remaining());
	}
}
