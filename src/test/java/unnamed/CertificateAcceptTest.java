package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.KeyStore;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;

/**
 * sc, the certificate check of FTPS (preference _29 = 1): an unknown certificate is asked about,
 * "no" rejects it, "yes" stores it under its CN, a stored one is accepted without a question.
 */
public class CertificateAcceptTest {

	/** An in-memory store in place of the RMS record stores. */
	static class MemoryStore extends CertificateStore {
		public void load() {
			if (entries == null) {
				entries = new Hashtable();
			}
		}

		public void save() {
		}
	}

	private MemoryStore certs;
	private boolean answer;
	private int questions;
	private CommandSource controller;

	private static void setStatic(Class c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	private static Object defaultValue(Class type) {
		if (type == boolean.class) {
			return Boolean.FALSE;
		}
		if (type == int.class) {
			return Integer.valueOf(0);
		}
		if (type == long.class) {
			return Long.valueOf(0);
		}
		return null;
	}

	@Before
	public void setUp() throws Exception {
		setStatic(App.class, "prefs", new MemoryStore());
		certs = new MemoryStore();
		setStatic(sc.class, "certStore", certs);
		final Object[] task = new Object[1];
		InvocationHandler h = new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				if (m.getName().equals("getActiveTask")) {
					return task[0];
				}
				if (m.getName().equals("getManager")) {
					return controller;
				}
				if (m.getName().equals("confirm")) {
					questions++;
					return Boolean.valueOf(answer);
				}
				if (m.getName().equals("hashCode")) {
					return Integer.valueOf(System.identityHashCode(proxy));
				}
				if (m.getName().equals("equals")) {
					return Boolean.valueOf(proxy == args[0]);
				}
				return defaultValue(m.getReturnType());
			}
		};
		ClassLoader cl = getClass().getClassLoader();
		controller = (CommandSource) Proxy.newProxyInstance(cl, new Class[] { CommandSource.class }, h);
		task[0] = Proxy.newProxyInstance(cl, new Class[] { Task.class }, h);
	}

	private static Certificate[] serverChain() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = CertificateAcceptTest.class.getResourceAsStream("tls-localhost.p12");
		ks.load(in, "secret".toCharArray());
		in.close();
		byte[] der = ks.getCertificate("s").getEncoded();
		return new Certificate[] { Certificate.getInstance(Asn1Object.fromByteArray(der)) };
	}

	@Test
	public void noRejectsAndStoresNothing() throws Exception {
		answer = false;
		String result = new sc(controller).verifyCertificates(serverChain(), "localhost");
		assertEquals(Messages.get(275), result);
		assertEquals(1, questions);
		assertEquals(0, sc.listStoredNames().length);
	}

	@Test
	public void yesStoresUnderTheCnAndIsNotAskedAgain() throws Exception {
		answer = true;
		Certificate[] chain = serverChain();
		assertNull(new sc(controller).verifyCertificates(chain, "localhost"));
		assertEquals(1, questions);
		assertEquals("localhost", sc.listStoredNames()[0]);

		answer = false;
		assertNull(new sc(controller).verifyCertificates(serverChain(), "localhost"));
		assertEquals(1, questions);

		Certificate stored = sc.loadCertificate("localhost");
		assertNotNull(stored);
		assertTrue(sc.certificateDetails(stored).indexOf("CN=localhost") >= 0);

		sc.removeCertificate("localhost");
		assertEquals(0, sc.listStoredNames().length);
	}
}
