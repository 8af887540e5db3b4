package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the MIDlet the way the host does, window-less (MicroEmulator's Headless runner, with the
 * JAD's properties), and works its main menu through the host canvas' keys and soft-key commands.
 */
public class MidletStartTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader",
                "--propertiesjad", "target/NordwaveFTP.jad",
                "--impl", "org.microemu.cldc.file.FileSystem", "unnamed.MainMidletFTP" });
        long end = System.currentTimeMillis() + 30000;
        while ((App.instance == null || !App.instance.isReady()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("the MIDlet became ready", App.instance != null && App.instance.isReady());
    }

    private static Layer current() throws InterruptedException {
        Thread.sleep(300);
        return Platform.getInstance().getCurrent();
    }

    private static Item command(Layer layer, String label) {
        for (int i = 0; i < layer.getCommandCount(); i++) {
            if (label.equals(layer.getCommand(i).getLabel())) {
                return layer.getCommand(i);
            }
        }
        throw new AssertionError("no command " + label);
    }

    private static List<String> labels(Layer layer) {
        ItemListView list = (ItemListView) ((Dialog) layer).getSource();
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < list.getItemCount(); i++) {
            labels.add(((FileRef) list.getModel().get(i)).getLabel());
        }
        return labels;
    }

    @Test
    public void mainMenuListsItsEntriesAndAnswersKeys() throws Exception {
        Layer menu = current();
        ItemListView list = (ItemListView) ((Dialog) menu).getSource();
        assertTrue(labels(menu).toString(), labels(menu).containsAll(java.util.Arrays.asList(
                "Quick connect", "Bookmarks", "Settings", "Synchronize")));

        ScreenHost host = (ScreenHost) Platform.getInstance().getDisplay().getCurrent();
        int before = list.getSelectedIndex();
        int down = host.getKeyCode(javax.microedition.lcdui.Canvas.DOWN);
        host.keyPressed(down);
        host.keyReleased(down);
        assertEquals(before + 1, list.getSelectedIndex());

        command(menu, "About").fire(menu);
        Layer about = current();
        assertEquals("About", ((DialogView) ((Dialog) about).getSource()).getTitle());
        assertTrue(App.instance.getAboutText().indexOf("Version: 1.0.0") >= 0);

        command(about, "Back").fire(about);
        assertTrue(labels(current()).contains("Quick connect"));
    }
}
