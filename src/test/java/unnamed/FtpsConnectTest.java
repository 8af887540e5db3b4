/*
 * Connects PlainFileSystem with SSL/TLS on to a TLS FtpTestServer. Each confirm is answered with
 * the field answer and counted in questions. Before each test, in-memory stores are set into App
 * and CertificateVerifier, so certificates stored by one test do not reach the next. The tests
 * read questions and the stored names to tell which branch of the certificate check ran.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Base64;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * FTPS: an FTP bookmark with SSL/TLS on against Apache FtpServer with explicit TLS 1.0:
 * AUTH TLS, the certificate question through CertificateVerifier, PROT P listing and download through PlainFileSystem;
 * CertificateVerifier's branches: yes stores the certificate under its CN, a stored one is not asked about, no rejects.
 */
public class FtpsConnectTest {

	/** An in-memory store in place of the RMS record stores. */
	static class MemoryStore extends CertificateStore {
		public void load() {
			// The table is created only on the first load, so stored entries stay across later
			// loads; save keeps nothing.
			if (entries == null) {
				entries = new Hashtable();
			}
		}

		public void save() {
		}
	}

	private static FtpTestServer server;
	private static int port;

	private MemoryStore certs;
	private boolean answer;
	private int questions;

	@BeforeClass
	public static void start() throws Exception {
		server = new FtpTestServer(0, null, true);
		server.write("a.txt", "hello");
		new File(server.home, "docs").mkdirs();
		port = server.port;
	}

	@AfterClass
	public static void stop() {
		if (server != null) {
			server.stop();
		}
	}

	private static void setStatic(Class c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	@Before
	public void stores() throws Exception {
		// The private statics are replaced by reflection, so App.prefs and the certificate store
		// start each test as empty memory stores.
		setStatic(App.class, "prefs", new MemoryStore());
		certs = new MemoryStore();
		setStatic(CertificateVerifier.class, "certStore", certs);
	}

	/** A task whose controller answers the certificate question with {@link #answer}. */
	private Task task() {
		// The one-element array lets the proxy return the task created after it, as getActiveTask
		// needs.
		final Task[] task = new Task[1];
		final CommandSource controller = (CommandSource) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { CommandSource.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						if (m.getName().equals("getActiveTask")) {
							return task[0];
						}
						if (m.getName().equals("confirm")) {
							// Each certificate question is counted and answered with the current
							// value of answer.
							questions++;
							return Boolean.valueOf(answer);
						}
						return m.getReturnType() == boolean.class ? Boolean.FALSE
								: m.getReturnType() == int.class ? Integer.valueOf(0) : null;
					}
				});
		task[0] = new QuietTask() {
			public CommandSource getManager() {
				return controller;
			}
		};
		return task[0];
	}

	private static Bookmark bookmark() {
		Bookmark bm = new Bookmark(Bookmark.TYPE_FTP);
		// Host is localhost, the name in the server certificate, while the server listens on
		// 127.0.0.1.
		bm.set(Bookmark.HOST, "localhost");
		bm.set(Bookmark.PORT, String.valueOf(port));
		bm.set(Bookmark.KEY_USER, "tester");
		bm.set(Bookmark.KEY_PASSWORD, "secret");
		bm.set(Bookmark.KEY_FTP_SSL, "1");
		return bm;
	}

	@Test
	public void acceptedCertificateListsDownloadsAndIsNotAskedAgain() throws Exception {
		answer = true;
		Task task = task();
		FileSystem fs = new PlainFileSystem(bookmark());
		FileItem cwd = fs.getBaseFile(task);
		FileItem[] items = fs.list(cwd, false, task);
		assertEquals(2, items.length);
		assertEquals("docs", items[0].getName());
		assertEquals("a.txt", items[1].getName());
		// One question is asked on the first connect, and the accepted certificate is stored under
		// its CN, localhost.
		assertEquals(1, questions);
		assertEquals("localhost", CertificateVerifier.listStoredNames()[0]);

		// The download runs over the same session and yields the five bytes of hello.
		InputStream in = fs.openInput(items[1], task);
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0) {
			got.write(c);
		}
		in.close();
		assertEquals("hello", got.toString("US-ASCII"));
		fs.logout();

		// With answer false, a new session still connects and questions stays at 1, so the stored
		// certificate was not asked about.
		answer = false;
		FileSystem again = new PlainFileSystem(bookmark());
		assertEquals(2, again.list(again.getBaseFile(task), false, task).length);
		assertEquals(1, questions);
		again.logout();
	}

	@Test
	public void rejectedCertificateEndsTheConnect() throws Exception {
		answer = false;
		try {
			new PlainFileSystem(bookmark()).getBaseFile(task());
			fail("connected with a rejected certificate");
		} catch (CodedException e) {
			// A rejected certificate ends getBaseFile with a CodedException whose message contains
			// message 275, and nothing is stored.
			assertTrue(e.getMessage(), e.getMessage().indexOf(Messages.get(275)) >= 0);
		}
		assertEquals(1, questions);
		assertEquals(0, CertificateVerifier.listStoredNames().length);
	}

	/** A self-signed CN=localhost certificate signed with SHA-256 with RSA. */
	private static final String SHA256_CERT = "MIIByTCCATKgAwIBAgIJAOOAVotZ2QHnMA0GCSqGSIb3DQEBCwUAMBQxEjAQBgNVBAMTCWxvY2FsaG9zdDAgFw0yNjEyMTEyMTU4"
			+ "MDhaGA8yMTI2MTExNzIxNTgwOFowFDESMBAGA1UEAxMJbG9jYWxob3N0MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDNmqDw"
			+ "D5nj2TRJeUEpi8D913hXRKTC0mJ+BhuTwEXC5ah537WmbFuSEt5sWt5DqZbu6U0UHnkqvXI3RnN5lKqsGKc6cetONHFjhuZjRdE/"
			+ "ROhSQffZZEehCL7qMr0bIlUttnsKKLy+baehmyk1Nqs23/NANcA5Q3Csf3b2c9E32wIDAQABoyEwHzAdBgNVHQ4EFgQUNq0O+wCG"
			+ "8gwhGAlzuigq/sU28NowDQYJKoZIhvcNAQELBQADgYEAMrj09kYIGFsIkHz1Q0iaSNTitRjiEbdTbMSRodjF0VjBuudLDqIDyD5s"
			+ "Ckjd7WQHowBWH6QkVB6pdhyDohAHSNn9XYU6AGbZyGn6pPlRf1vpxpcHmm3/1FxjxVn2nCmSEdp8hWTIl9PG1m9nK2hZDJYugoYr"
			+ "BkDBzedtaIAhbpQ=";

	@Test
	public void sha256SignedCertificateIsAskedAbout() throws Exception {
		answer = true;
		Task task = task();
		Certificate cert = Certificate.getInstance(Asn1Object.fromByteArray(Base64.getDecoder().decode(SHA256_CERT)));
		// verifyCertificates is called directly with the one certificate and the host name; it
		// returns null after the single question is answered yes.
		assertNull(new CertificateVerifier(task.getManager()).verifyCertificates(new Certificate[] { cert }, "localhost"));
		assertEquals(1, questions);
	}
}
