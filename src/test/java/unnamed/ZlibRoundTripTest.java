/*
 * Round-trips 300000 bytes through the project's DeflatingOutputStream and InflatingInputStream.
 * It also crosses each of them with java.util.zip's zlib-format streams, in both directions. A
 * third test requires close to report an IOException when the underlying stream fails.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.junit.Test;

/** MODE Z streams: the MIDlet's compressor and decompressor (AppContext.wrapDeflating / wrapInflating). */
public class ZlibRoundTripTest {

	private static byte[] sample() {
		byte[] data = new byte[300000];
		Random r = new Random(7);
		for (int i = 0; i < data.length; i++) {
			// Of every 1000 bytes, 600 are drawn from 8 letters and compress well, and 400 are
			// random; the fixed seed 7 makes the data the same on every run.
			data[i] = (byte) (i % 1000 < 600 ? 'a' + r.nextInt(8) : r.nextInt(256));
		}
		return data;
	}

	private static byte[] deflate(byte[] data) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DeflatingOutputStream z = new DeflatingOutputStream(out, -1);
		// 300000 is a multiple of 1000, so this makes 300 full writes; Math.min only matters for a
		// shorter last chunk.
		for (int i = 0; i < data.length; i += 1000) {
			z.write(data, i, Math.min(1000, data.length - i));
		}
		// Closing finishes the compressed stream, and only then is the output complete for
		// toByteArray.
		z.close();
		return out.toByteArray();
	}

	@Test
	public void ownCompressorAndDecompressor() throws Exception {
		byte[] data = sample();
		byte[] back = ArrayUtils.readFully(new InflatingInputStream(new ByteArrayInputStream(deflate(data)), false));
		assertArrayEquals(data, back);
	}

	@Test
	public void interoperatesWithZlibPeers() throws Exception {
		byte[] data = sample();
		// what a MODE Z server sends (java.util.zip, zlib format), read by the MIDlet
		ByteArrayOutputStream server = new ByteArrayOutputStream();
		DeflaterOutputStream d = new DeflaterOutputStream(server);
		d.write(data);
		d.close();
		assertArrayEquals(data, ArrayUtils.readFully(new InflatingInputStream(new ByteArrayInputStream(server.toByteArray()), false)));
		// what the MIDlet uploads, read by a zlib peer
		assertArrayEquals(data, new InflaterInputStream(new ByteArrayInputStream(deflate(data))).readAllBytes());
	}

	@Test(expected = IOException.class)
	public void closeReportsAFailedLastWrite() throws Exception {
		// Every byte written throws, so the output that close pushes out fails, and the test
		// requires that failure to reach the caller.
		new DeflatingOutputStream(new OutputStream() {
			public void write(int b) throws IOException {
				throw new IOException("connection lost");
			}
		}, -1).close();
	}
}
