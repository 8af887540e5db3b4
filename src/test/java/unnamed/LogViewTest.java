package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Main menu → Log (state 51) with log level debug: the entries are listed, Details shows one, Send (task 2)
 * mails them to mail.bugreports.example:25 (a GreenMail SMTP server on 127.0.0.1), and Back clears the log.
 */
public class LogViewTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        MidletDriver.start();
    }

    @Test
    public void logIsListedMailedAndCleared() throws Exception {
        Logger.setLogLevel(1); // debug, as Options would set it
        MidletDriver.choose("Settings");
        MidletDriver.command("Back"); // the main menu again, now with "Log"
        MidletDriver.choose("Log");
        List<String> rows = MidletDriver.rows();
        // More than two rows are needed to make the list and the mail check worth anything.
        assertTrue(rows.toString(), rows.size() > 2);

        MidletDriver.command("Details");
        assertEquals(new Date(Logger.getTimestamps()[0]).toString(), title()); // the first entry with its time
        MidletDriver.command("Back");

        // GreenMail stands in for the report server on port 25, and with authentication off it
        // accepts the app's plain SMTP session.
        GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        smtp.start();
        try {
            MidletDriver.command("Send");
            MidletDriver.command("Yes"); // the task's confirm question
            assertTrue(smtp.waitForIncomingEmail(10000, 1));
            String body = GreenMailUtil.getBody(smtp.getReceivedMessages()[0]);
            // Every row listed in the log must appear in the mail body.
            for (String row : rows) {
                assertTrue(row, body.contains(row));
            }
            // Polls every 50 ms for up to 10 s until the title reads "Send report" again.
            for (long end = System.currentTimeMillis() + 10000; !"Send report".equals(title())
                    && System.currentTimeMillis() < end; Thread.sleep(50)) {
            }
            assertEquals("Send report", title()); // "Report sent." after QUIT
        } finally {
            // Stopped in finally, so port 25 is freed even when an assertion fails.
            smtp.stop();
        }
        // Back from the report returns to the log, which still lists the first entry; leaving the
        // log then clears it.
        MidletDriver.command("Back");
        MidletDriver.waitForRow(rows.get(0));
        MidletDriver.command("Back");
        MidletDriver.choose("Log");
        // After the log is cleared, its first entry is gone.
        assertFalse(MidletDriver.rows().toString(), MidletDriver.rows().contains(rows.get(0)));
    }

    /**
     * The title of the top dialog when it shows a CommandPanel, else null.
     */
    private static String title() {
        Layer screen = MidletDriver.screen();
        return screen instanceof Dialog && ((Dialog) screen).getSource() instanceof CommandPanel
                ? ((CommandPanel) ((Dialog) screen).getSource()).getTitle() : null;
    }

}
