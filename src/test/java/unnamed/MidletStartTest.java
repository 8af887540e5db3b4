/*
 * Starts the MIDlet once through MidletDriver and checks the main menu rows. It also checks that
 * one DOWN key moves the selection by one, that About opens a dialog titled About whose text
 * carries version 1.0.0, and that Back returns to the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start: the MIDlet, started the way the host does, shows its main menu, which answers the keys. */
public class MidletStartTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        MidletDriver.start();
    }

    @Test
    public void mainMenuListsItsEntriesAndAnswersKeys() throws Exception {
        // The menu appears asynchronously, so the test waits before reading rows.
        MidletDriver.waitForRow("Quick connect");
        assertTrue(MidletDriver.rows().toString(), MidletDriver.rows().containsAll(Arrays.asList(
                "Quick connect", "Bookmarks", "Settings", "Synchronize")));

        // The main menu is a Dialog whose source is the list.
        ItemListView list = (ItemListView) ((Dialog) MidletDriver.screen()).getSource();
        int before = list.getSelectedIndex();
        MidletDriver.key(javax.microedition.lcdui.Canvas.DOWN);
        // This assumes the selection did not start on the last row.
        assertEquals(before + 1, list.getSelectedIndex());

        MidletDriver.command("About");
        assertEquals("About", ((DialogView) ((Dialog) MidletDriver.screen()).getSource()).getTitle());
        assertTrue(App.instance.getAboutText().indexOf("Version: 1.0.0") >= 0);

        MidletDriver.command("Back");
        MidletDriver.waitForRow("Quick connect");
    }
}
