package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;

import jakarta.mail.internet.MimeMessage;

import org.junit.Test;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Log → Send: SmtpMailer.sendBugReport mails the log to mail.bugreports.example:25 (127.0.0.1 through
 * stubs/hosts, which the Surefire argLine gives the JVM), where a GreenMail SMTP server receives it.
 */
public class SmtpExchangeTest {

	@Test
	public void bugReportIsMailed() throws Exception {
		App previousApp = App.instance;
		GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		smtp.start();
		try {
			// A MIDlet fixed at version 1.0.0 stands in for App.instance until the finally block
			// restores the previous one.
			App.instance = new MainMidletFTP() {
				public String getAppVersion() {
					return "1.0.0";
				}
			};
			// The task answers false, 0 or null to every call, so it is never cancelled.
			Task task = (Task) Proxy.newProxyInstance(Task.class.getClassLoader(), new Class<?>[] { Task.class },
					(proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE
							: method.getReturnType() == int.class ? Integer.valueOf(0) : null);
			// The "." line checks that a log line equal to the end marker still reaches the body.
			new SmtpMailer().sendBugReport(new String[] { "12:00 connect 127.0.0.1", ".", "done" }, task);

			// Waits up to 10 s for exactly one message.
			assertTrue(smtp.waitForIncomingEmail(10000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			// The HELO must name the mail host, not the local machine.
			assertTrue(mail.getHeader("Received")[0], mail.getHeader("Received")[0].contains("HELO mail.bugreports.example"));
			assertEquals("bugreport", mail.getSubject()); // headers parsed: the blank line ends them
			assertEquals("bug box <bugs@bugreports.example>", mail.getRecipients(MimeMessage.RecipientType.TO)[0].toString());
			assertEquals("anonymous <bugs@bugreports.example>", mail.getFrom()[0].toString());
			String body = GreenMailUtil.getBody(mail);
			assertTrue(body, body.contains("Program: NordwaveFTP\r\nVersion: 1.0.0\r\n"));
			// the log lines in order; a line "." is dot-stuffed on the wire, so it does not end the mail
			assertTrue(body, body.trim().endsWith("12:00 connect 127.0.0.1\r\n.\r\ndone"));
		} finally {
			smtp.stop();
			App.instance = previousApp;
		}
	}

	@Test
	public void flushReachesTheSocketStream() throws Exception {
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		// Two buffers sit between the writes and the wire, so the 600 bytes arrive only if flush
		// reaches the inner stream as well.
		BufferedOutput out = new BufferedOutput(new BufferedOutputStream(wire));
		out.write(new byte[600], 0, 600); // longer than the 512-byte buffer: written through
		out.flush();
		assertEquals(600, wire.size());
	}
}
