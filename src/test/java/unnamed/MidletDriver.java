package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs the MIDlet the way the host does, window-less (MicroEmulator's Headless runner with the JAD's
 * properties; once per test JVM), and works its screens as a person would: the rows of the list on
 * screen, the arrow and select keys of the host canvas, and the soft-key commands.
 */
final class MidletDriver {

    private MidletDriver() {
    }

    /**
     * Starts the host at most once per JVM. A set App.instance means an earlier test class already
     * started it, and the synchronized start keeps two callers from launching it twice. It then
     * waits for a ready MIDlet with a ScreenHost current.
     */
    static synchronized void start() throws Exception {
        if (App.instance == null) {
            // With "--rms memory" the record stores live only in this JVM, so every test class in
            // it sees the records written by the ones before.
            org.microemu.app.Headless.main(new String[] { "--usesystemclassloader",
                    "--propertiesjad", "target/NordwaveFTP.jad", "--rms", "memory",
                    "--impl", "org.microemu.cldc.file.FileSystem", "unnamed.MainMidletFTP" });
        }
        // Polls every 50 ms for up to 30 s before giving up.
        long end = System.currentTimeMillis() + 30000;
        while ((App.instance == null || !App.instance.isReady()
                || !(Platform.getInstance().getDisplay().getCurrent() instanceof ScreenHost)) // setCurrent is queued
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        if (App.instance == null || !App.instance.isReady()) {
            throw new AssertionError("the MIDlet did not become ready");
        }
        Thread.sleep(500); // the start's last screen updates settle, as before a person's first key
    }

    /** The screen on top (a popup menu while one is open). */
    static Layer screen() {
        return Platform.getInstance().getKeyTarget();
    }

    /** The labels of the rows of the list on screen, or an empty list when the screen has none. */
    static List<String> rows() {
        List<String> labels = new ArrayList<String>();
        Layer layer = screen();
        // Any other layer on top, such as a popup menu or a dialog without a list, gives no rows.
        if (layer instanceof DisplayPanel && ((DisplayPanel) layer).getSource() instanceof ItemListView) {
            ItemListView list = (ItemListView) ((DisplayPanel) layer).getSource();
            for (int i = 0; i < list.getItemCount(); i++) {
                labels.add(((FileRef) list.getModel().get(i)).getLabel());
            }
        }
        return labels;
    }

    /** Waits until a row with this label is on screen. */
    static void waitForRow(String label) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Polls every 50 ms for up to 20 s. The error message lists the rows that were on screen
        // at the end.
        while (!rows().contains(label) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        if (!rows().contains(label)) {
            throw new AssertionError("no row " + label + " in " + rows());
        }
    }

    /** Presses and releases the key of a game action (Canvas.UP, DOWN, FIRE ...) on the host canvas. */
    static void key(int gameAction) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000; // a person presses once the screen is drawn
        // Waits up to 5 s for a focused item, then presses anyway.
        while (screen().getFocused() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The key code comes from the current host canvas, so the game action maps as that canvas
        // defines it.
        ScreenHost host = (ScreenHost) Platform.getInstance().getDisplay().getCurrent();
        int code = host.getKeyCode(gameAction);
        onEventThread(() -> {
            host.keyPressed(code);
            host.keyReleased(code);
        });
        Thread.sleep(200);
    }

    /** Moves the selection to the row with this label and selects it. */
    static void choose(String label) throws InterruptedException {
        waitForRow(label);
        // The cast holds because waitForRow has just seen this row, which it finds only on a
        // DisplayPanel over an ItemListView.
        ItemListView list = (ItemListView) ((DisplayPanel) screen()).getSource();
        // There is at most one DOWN press per row, so a label the selection never reaches ends in
        // the error below instead of looping.
        for (int n = list.getItemCount(); n > 0 && !label.equals(selected(list)); n--) {
            key(javax.microedition.lcdui.Canvas.DOWN);
        }
        if (!label.equals(selected(list))) {
            throw new AssertionError("could not select " + label);
        }
        key(javax.microedition.lcdui.Canvas.FIRE);
    }

    private static String selected(ItemListView list) {
        return ((FileRef) list.getModel().get(list.getSelectedIndex())).getLabel();
    }

    /** Fires the soft-key command with this label as soon as the screen on top offers it. */
    static void command(String label) throws InterruptedException {
        // The top layer is read again on every 20 ms poll, because the screen may change while the
        // command is awaited.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Layer layer = screen();
            for (int i = 0; i < layer.getCommandCount(); i++) {
                if (label.equals(layer.getCommand(i).getLabel())) {
                    Item command = layer.getCommand(i);
                    onEventThread(() -> command.fire(layer));
                    // The pause gives the command's screen change time to show before the next
                    // read.
                    Thread.sleep(300);
                    return;
                }
            }
        }
        throw new AssertionError("no command " + label + " on " + screen());
    }

    /**
     * Runs a person's input on the host's event thread, as the host's own events run, and waits for it:
     * MicroEmulator's repaint queue is not safe to fill from another thread while it paints.
     */
    static void onEventThread(Runnable input) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Platform.getInstance().getDisplay().callSerially(() -> {
            try {
                input.run();
            } finally {
                done.countDown();
            }
        });
        // Waits at most 10 s and then returns even if the input has not run.
        done.await(10, TimeUnit.SECONDS);
    }
}
