/*
 * Opens Settings → Options, sets the font, log level and size fields, and saves twice. Size 10 is
 * refused with an Error dialog and nothing is stored; size 50 is stored and applied. stored()
 * reads a fresh RmsStore on "settingsFTP", so the checks see what a restart would load.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** Settings → Options → Save (task 24): the range check, then the values stored in RMS, applied, and read back. */
public class OptionsSaveTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        MidletDriver.start();
    }

    @Test
    public void outOfRangeStoresNothingAValidSaveIsStoredAndApplied() throws Exception {
        MidletDriver.choose("Settings");
        MidletDriver.choose("Options");
        // The activity after choosing Options is cast so its fields can be set directly.
        SessionController sc = (SessionController) App.instance.getActivity();
        MidletDriver.onEventThread(() -> {
            sc.fontBox.setSelected(2);
            sc.logLevelBox.setSelected(1);
            // Size 10 is out of range, so the save must end at an Error dialog.
            sc.sizeField.setText("10");
        });
        MidletDriver.command("Save");
        waitForTitle("Error");
        // The refused save applies nothing: "_34" stays 0 in memory and is absent from the record
        // store, even though the font box was changed too.
        assertEquals(0, App.getSetting("_34").intValue());
        assertNull(stored("_34"));

        MidletDriver.command("Back");
        // Only the size changes; the font 2 and log level 1 set above are still in their boxes.
        MidletDriver.onEventThread(() -> sc.sizeField.setText("50"));
        MidletDriver.command("Save");
        waitForTitle("Save settings");
        // Each box's value lands under its own key: font 2 in "_34", log level 1 in "_36", size 50
        // in "_3".
        assertEquals(new Integer(2), stored("_34"));
        assertEquals(new Integer(1), stored("_36"));
        assertEquals(new Integer(50), stored("_3"));
        // The Logger takes the new values at once, without a restart.
        assertEquals(1, Logger.getLogLevel());
        assertEquals(50, Logger.getCacheSize());

        // Backs out to the main menu, which lists Log now that the log level is 1.
        MidletDriver.command("Back");
        MidletDriver.command("Back");
        MidletDriver.command("Back");
        MidletDriver.waitForRow("Log");
        ItemListView menu = (ItemListView) ((Dialog) MidletDriver.screen()).getSource();
        // The first menu icon is drawn at size 50, the saved value.
        assertEquals(50, ((Drawable) ((FileRef) menu.getModel().get(0)).getIcon()).getSize());
    }

    /** The value as a fresh start reads it from the record store. */
    private static Object stored(String key) {
        // No seed stream, so only what Save wrote to the record store is loaded.
        RmsStore store = new RmsStore("settingsFTP", null);
        store.load();
        return store.get(key);
    }

    private static void waitForTitle(String title) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        String now = null;
        // Polls every 50 ms for up to 10 s. The error names the last title seen, or null if no
        // CommandPanel dialog appeared.
        while (System.currentTimeMillis() < end) {
            Layer screen = MidletDriver.screen();
            if (screen instanceof Dialog && ((Dialog) screen).getSource() instanceof CommandPanel) {
                now = ((CommandPanel) ((Dialog) screen).getSource()).getTitle();
                if (title.equals(now)) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no screen titled " + title + ", last " + now);
    }
}
