/*
 * Starts the MIDlet once and writes a six-byte key file under the c/ root. It then walks the menus
 * to that file and asks for it to be imported as a license key. The test polls the dialog's text
 * for up to ten seconds and checks that the app stays unlicensed and stores no "_42" preference.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** A local file → Details → "License key" (task 32): no key verifies, so the import is refused. */
public class LicenceFileTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        MidletDriver.start();
        // The c folder already exists because LocalRoots creates it. ISO-8859-1 writes one byte
        // per character, so "ABC123" becomes a 6-byte file.
        try (FileOutputStream out = new FileOutputStream(new File(LocalRoots.get(), "c/key.txt"))) {
            out.write("ABC123".getBytes("ISO-8859-1"));
        }
    }

    @Test
    public void licenceKeyFileIsRefused() throws Exception {
        MidletDriver.choose("Quick connect");
        MidletDriver.choose("Local");
        MidletDriver.choose("c/");
        MidletDriver.waitForRow("key.txt");
        MidletDriver.command("Details");
        MidletDriver.command("License key");

        // Starting empty keeps indexOf at -1, so the loop keeps polling until a dialog shows the
        // expected text.
        String message = "";
        // Checks every 50 ms for at most 10000 ms. On timeout, message holds the last dialog text
        // seen, or "", and the assertion below fails showing it.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && message.indexOf("Invalid license key") < 0; Thread.sleep(50)) {
            Layer screen = MidletDriver.screen();
            if (screen instanceof Dialog && ((Dialog) screen).getSource() instanceof CommandPanel) {
                // The field is private, so reflection with setAccessible is needed; whatever it
                // holds is searched through its toString.
                Field texts = CommandPanel.class.getDeclaredField("texts");
                texts.setAccessible(true);
                message = texts.get(((Dialog) screen).getSource()).toString();
            }
        }
        assertTrue(message, message.indexOf("Invalid license key") >= 0);
        // The refused key leaves the app unlicensed and writes nothing under "_42".
        assertFalse(App.instance.isLicensed());
        assertNull(App.getPref("_42"));
    }
}
