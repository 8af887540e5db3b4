/*
 * Tests the project's TLS client and certificate parsing against a JSSE server. The certificate
 * test round-trips the keystore certificate's DER through Asn1Object and Certificate, and requires
 * a trailing byte to be rejected. exchange starts a one-connection server limited to TLSv1 and one
 * suite, on a free port in a background thread. The client shakes hands, sends one line, then
 * reads 40000 bytes until the server closes. The server thread passes what it saw back through a
 * one-element array, which is read after join.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.Test;

/**
 * The project's TLS 1.0 client (AlertChannel with TlsBlockCipherSuite/RecordMac/KeyDerivation) and its
 * certificate parsing (Asn1Object, Certificate) against a JSSE server restricted to TLSv1.
 * AES, the certificate check and its rejection go through FtpsConnectTest; here the 3DES suite
 * (8-byte blocks) and a 40000-byte stream of many records, over a buffered socket stream.
 */
public class TlsClientTest {

	static {
		// the JDK disables TLSv1 and TLS_RSA_* by default; this server needs both
		Security.setProperty("jdk.tls.disabledAlgorithms", "SSLv3, RC4, DES, NULL, anon, DH keySize < 1024");
	}

	/**
	 * The same password opens the PKCS12 store and its private key, in load and in
	 * KeyManagerFactory.init.
	 */
	private static final char[] PASS = "secret".toCharArray();

	private static KeyStore keyStore() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// The resource is looked up next to this class; the certificate below is read under alias
		// "s".
		InputStream in = TlsClientTest.class.getResourceAsStream("tls-localhost.p12");
		ks.load(in, PASS);
		in.close();
		return ks;
	}

	@Test
	public void certificateIsParsedFromDer() throws Exception {
		byte[] der = keyStore().getCertificate("s").getEncoded();
		Certificate cert = Certificate.getInstance(Asn1Object.fromByteArray(der));
		assertEquals("CN=localhost", cert.getTbsCertificate().getSubject());
		assertEquals("1.2.840.113549.1.1.5", cert.getSignatureAlgorithm().getObjectId().getId());
		// The version comes back as the string "3", not as a number.
		assertEquals("3", cert.getVersion());
		// Both re-encodings must match the input byte for byte, so parsing may not normalise
		// anything.
		assertArrayEquals(der, cert.getEncoded());
		assertArrayEquals(der, Asn1Object.fromByteArray(der).getEncoded());

		// The extra byte is zero; the parser must throw IOException instead of ignoring the
		// surplus.
		byte[] longer = new byte[der.length + 1];
		System.arraycopy(der, 0, longer, 0, der.length);
		try {
			Asn1Object.fromByteArray(longer);
			fail("trailing bytes accepted");
		} catch (IOException expected) {
		}
	}

	private void exchange(String suite) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keyStore(), PASS);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free port, which the client reads back through
		// getLocalPort.
		final SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0);
		server.setEnabledProtocols(new String[] { "TLSv1" });
		server.setEnabledCipherSuites(new String[] { suite });
		final byte[] data = new byte[40000];
		for (int i = 0; i < data.length; i++) {
			// i*7 is truncated to a byte, so the pattern wraps, for example i=37 gives 259, stored
			// as 3.
			data[i] = (byte) (i * 7);
		}
		final String[] serverSaw = new String[1];
		Thread t = new Thread() {
			public void run() {
				try {
					SSLSocket s = (SSLSocket) server.accept();
					InputStream in = s.getInputStream();
					ByteArrayOutputStream line = new ByteArrayOutputStream();
					int c;
					// Reading stops at '\n', so the '\r' stays in the line, which is why the
					// expected string contains "anonymous\r|".
					while ((c = in.read()) != '\n') {
						line.write(c);
					}
					// The protocol and suite are recorded to show that TLSv1 and the requested
					// suite were actually negotiated.
					serverSaw[0] = line.toString("US-ASCII") + "|" + s.getSession().getProtocol() + "|"
							+ s.getSession().getCipherSuite();
					OutputStream out = s.getOutputStream();
					out.write(data);
					out.flush();
					s.close();
				} catch (IOException e) {
					serverSaw[0] = e.toString();
				}
			}
		};
		t.start();

		Socket socket = new Socket("127.0.0.1", server.getLocalPort());
		try {
			// Writes go through a BufferedOutputStream, so the handshake and the USER line reach
			// the server only if the client flushes them.
			AlertChannel tls = new AlertChannel(socket.getInputStream(), new BufferedOutputStream(socket.getOutputStream()));
			final String[] checked = new String[1];
			// The checker records subject@domain and returns null, and connect then goes on.
			tls.connect(new CertificateChecker() {
				public String verifyCertificates(Certificate[] chain, String domain) {
					checked[0] = chain[0].getSubject() + "@" + domain;
					return null;
				}
			}, "localhost");
			assertEquals("CN=localhost@localhost", checked[0]);

			OutputStream out = tls.getOutputStream();
			out.write("USER anonymous\r\n".getBytes("US-ASCII"));
			out.flush();

			InputStream in = tls.getInputStream();
			ByteArrayOutputStream got = new ByteArrayOutputStream();
			byte[] buf = new byte[1000];
			int n;
			// The loop ends when read returns 0 or -1 after the server closes; 40000 bytes need
			// several TLS records, since one record carries at most 16384 plaintext bytes.
			while ((n = in.read(buf, 0, buf.length)) > 0) {
				got.write(buf, 0, n);
			}
			// The bounded join keeps a stuck server thread from hanging the test before serverSaw
			// is checked.
			t.join(5000);
			assertEquals("USER anonymous\r|TLSv1|" + suite, serverSaw[0]);
			assertArrayEquals(data, got.toByteArray());
		} finally {
			socket.close();
			server.close();
		}
	}

	@Test(timeout = 30000)
	public void tripleDesExchange() throws Exception {
		exchange("SSL_RSA_WITH_3DES_EDE_CBC_SHA");
	}
}
