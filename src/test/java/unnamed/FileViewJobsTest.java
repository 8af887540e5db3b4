/*
 * Drives the whole MIDlet through MidletDriver: commands and choices are picked by label,
 * waitForRow blocks until a row appears, and message reads the text shown once a task has ended.
 * The tests run in name order and pick up each other's screens: a connects and leaves the srv view
 * open, b works in it and in a local view, and c disconnects both. Setup writes the server files,
 * a sparse 2 GB file and the bookmark srv before anything connects.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of a connected file view, worked on the screens of the window-less MIDlet against
 * the embedded FTP server, connected from the bookmark "srv": a filter saved (task 27), applied, Show all,
 * removed (task 29); Stop during a large copy; Disconnect of one view and of all views (task 18).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FileViewJobsTest {

    private static FtpTestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new FtpTestServer();
        server.write("a.txt", "a");
        server.write("b.doc", "b");
        server.write("c.txt", "c");
        server.write("sub/x.txt", "x");
        RandomAccessFile big = new RandomAccessFile(new File(server.home, "big.bin"), "rw");
        big.setLength(2000L * 1000 * 1000); // sparse: the copy takes seconds, the disk holds little
        big.close();
        MidletDriver.start();
        LocalRoots.get();
        Bookmark srv = server.bookmark("secret");
        srv.set(Bookmark.KEY_NAME, "srv");
        // Stored so that the Bookmarks list shows it as srv when connect runs.
        Bookmark.store(srv);
    }

    @AfterClass
    public static void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Returns once a.txt is listed, that is, after the login and the first listing.
     */
    private static void connect() throws Exception {
        MidletDriver.choose("Bookmarks");
        MidletDriver.waitForRow("srv");
        MidletDriver.command("Connect");
        MidletDriver.waitForRow("a.txt");
    }

    @Test
    public void a_filterHidesOtherFilesShowAllBringsThemBackAndItIsRemoved() throws Exception {
        connect();
        MidletDriver.command("Filter");
        MidletDriver.command("New");
        SessionController sc = (SessionController) App.instance.getActivity();
        // Set on the event thread, where the MIDlet's screens are updated, not from the test
        // thread.
        MidletDriver.onEventThread(() -> sc.nameField.setText("*.txt")); // files only
        MidletDriver.command("Save");
        assertEquals("Filter saved.", message());
        MidletDriver.command("Back");
        MidletDriver.waitForRow("*.txt");
        MidletDriver.command("Select");
        MidletDriver.waitForRow("c.txt");
        // The folder sub stays listed although it does not match *.txt, while b.doc is hidden.
        assertEquals(Arrays.asList("sub", "a.txt", "c.txt"), MidletDriver.rows());

        MidletDriver.command("Show all");
        MidletDriver.command("Back");
        MidletDriver.waitForRow("b.doc");
        // Show all only lifts the filter for the view; the saved filter is still the one stored.
        assertEquals(1, Filter.listFilters().length);

        MidletDriver.command("Filter");
        MidletDriver.waitForRow("*.txt");
        MidletDriver.command("Delete");
        assertEquals("Filter removed.", message());
        MidletDriver.command("Back");
        assertEquals(0, Filter.listFilters().length);
        assertTrue(MidletDriver.rows().isEmpty());
        MidletDriver.command("Back");
        MidletDriver.waitForRow("b.doc");
    }

    @Test
    public void b_stopEndsALargeCopyAndANewListingWorks() throws Exception {
        // Continues in the srv view that test a left connected; the commands [Local] and [srv]
        // move between the local and the srv view.
        MidletDriver.command("[Local]");
        MidletDriver.choose("c/");
        MidletDriver.command("[srv]");
        select("big.bin");
        MidletDriver.command("Copy");
        MidletDriver.choose("[Local]");
        MidletDriver.command("Yes");
        // Stop is pressed while the 2 GB copy runs; the task ends with the cancelled message, the
        // local file is shorter than the source, and it is deleted afterwards.
        MidletDriver.command("Stop");
        assertEquals("Copy failed: Cancelled", message());
        File copy = new File(LocalRoots.get(), "c/big.bin");
        assertTrue(copy.length() < 2000L * 1000 * 1000);
        copy.delete();

        // Listing sub and going back up shows the connection still works after the cancelled
        // transfer.
        MidletDriver.command("Back");
        MidletDriver.choose("sub");
        MidletDriver.waitForRow("x.txt");
        MidletDriver.command("Up");
        MidletDriver.waitForRow("b.doc");
    }

    @Test
    public void c_disconnectOneViewLeavesTheOtherAndAllEndsWhereTheConnectCameFrom() throws Exception {
        // Two views are open from the earlier tests: the local one and srv.
        assertEquals(2, FileView.getViewCount());
        MidletDriver.command("Disconnect");
        MidletDriver.choose("Local");
        assertEquals("Disconnected.", message());
        MidletDriver.command("Back");
        MidletDriver.waitForRow("b.doc");
        assertEquals(1, FileView.getViewCount());

        MidletDriver.command("New connection"); // a local view again, as a second connection
        MidletDriver.choose("Quick connect");
        MidletDriver.choose("Local");
        MidletDriver.waitForRow("c/");
        MidletDriver.command("Disconnect");
        // All(2) ends both open views at once, bringing the count down to 0.
        MidletDriver.choose("All(2)");
        assertEquals("Disconnected.", message());
        MidletDriver.command("Back");
        MidletDriver.waitForRow("srv"); // the bookmark list, where the first connect came from
        assertEquals(0, FileView.getViewCount());
        assertEquals(3, ((SessionController) App.instance.getActivity()).getState());
    }

    /** Moves the selection to the row with this label (without selecting it). */
    private static void select(String label) throws InterruptedException {
        MidletDriver.waitForRow(label);
        ItemListView list = (ItemListView) ((Dialog) MidletDriver.screen()).getSource();
        // Presses DOWN at most once per row and stops when the selected index equals the label's
        // row, so a row that never gets selected cannot loop forever.
        for (int n = list.getItemCount(); n > 0 && list.getSelectedIndex() != MidletDriver.rows().indexOf(label); n--) {
            MidletDriver.key(javax.microedition.lcdui.Canvas.DOWN);
        }
    }


    /** The text of the message on top once a task has ended (the task dialog is gone). */
    private static String message() throws Exception {
        // Polls every 50 ms for up to 20 seconds; a message counts only when no task is active and
        // the top screen is a Dialog over a CommandPanel, whose private texts Vector is read by
        // reflection.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            Layer screen = MidletDriver.screen();
            if (App.instance.getActivity().getActiveTask() == null && screen instanceof Dialog
                    && ((Dialog) screen).getSource() instanceof CommandPanel) {
                Field f = CommandPanel.class.getDeclaredField("texts");
                f.setAccessible(true);
                Vector texts = (Vector) f.get(((Dialog) screen).getSource());
                return (String) texts.lastElement();
            }
        }
        throw new AssertionError("no message on " + MidletDriver.screen());
    }
}
