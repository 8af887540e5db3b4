package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Main menu → Settings → Certificates (state 52): the stored certificates by CN, Details (button 35)
 * shows one with its issuer and dates, Delete (button 12, task 9) removes it from RMS sslcertsFTP.
 */
public class CertificateSettingsTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		MidletDriver.start();
	}

	@Test
	public void listsShowsDetailsAndDeletes() throws Exception {
		// the certificate of the FTPS test server (CN=localhost), as an accepted connect stores it
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = getClass().getResourceAsStream("tls-localhost.p12");
		ks.load(in, "secret".toCharArray());
		in.close();
		X509Certificate x509 = (X509Certificate) ks.getCertificate("s");
		CertificateVerifier.loadStore();
		// The JDK certificate is re-read from its DER encoding into the app's Certificate type.
		CertificateVerifier.storeCertificate(Certificate.getInstance(Asn1Object.fromByteArray(x509.getEncoded())));
		MidletDriver.choose("Settings");
		MidletDriver.choose("Certificates");
		MidletDriver.waitForRow("localhost");

		MidletDriver.command("Details");
		String shown = shownText();
		assertTrue(shown, shown.indexOf("Issuer:\nCN=localhost") >= 0);
		assertTrue(shown, shown.indexOf("Valid from:\n" + x509.getNotBefore()) >= 0);
		assertTrue(shown, shown.indexOf("Valid until:\n" + x509.getNotAfter()) >= 0);

		MidletDriver.command("Back");
		MidletDriver.waitForRow("localhost");
		MidletDriver.command("Delete");
		MidletDriver.command("Yes");
		// Delete runs as a task, so wait up to 10 s for both the store and the list to drop the
		// entry.
		long end = System.currentTimeMillis() + 10000;
		while ((CertificateVerifier.listStoredNames().length > 0 || MidletDriver.rows().contains("localhost"))
				&& System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(MidletDriver.rows().toString(), !MidletDriver.rows().contains("localhost"));
		// A new RmsStore reads the record store again, which shows the deletion reached RMS and
		// not only memory.
		RmsStore stored = new RmsStore("sslcertsFTP", null);
		stored.load();
		assertTrue(stored.get("localhost") == null);
	}

	/** The messages of the message view on screen. */
	private static String shownText() throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// The Details view appears later. Wait up to 10 s for the CommandPanel before reading its
		// private texts.
		while (!(((Dialog) MidletDriver.screen()).getSource() instanceof CommandPanel)
				&& System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		Field texts = CommandPanel.class.getDeclaredField("texts");
		texts.setAccessible(true);
		return texts.get(((Dialog) MidletDriver.screen()).getSource()).toString();
	}
}
