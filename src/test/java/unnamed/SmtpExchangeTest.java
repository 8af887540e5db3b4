package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Log → Send: SmtpMailer.sendBugReport talks to mail.bugreports.example:25 (127.0.0.1 through stubs/hosts,
 * which the Surefire argLine gives the JVM). A tiny SMTP peer on 127.0.0.1:25 records the exchange.
 */
public class SmtpExchangeTest {

	private final List<String> commands = new ArrayList<>();
	private final List<String> message = new ArrayList<>();

	private void serve(ServerSocket server) throws Exception {
		try (Socket s = server.accept()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream out = s.getOutputStream();
			out.write("220 test SMTP ready\r\n".getBytes());
			String line;
			boolean data = false;
			while ((line = in.readLine()) != null) {
				if (data) {
					if (line.equals(".")) {
						data = false;
						out.write("250 2.0.0 queued\r\n".getBytes());
					} else {
						message.add(line);
					}
					continue;
				}
				commands.add(line);
				if (line.startsWith("HELO")) {
					out.write("250-test greets you\r\n250 HELP\r\n".getBytes());
				} else if (line.equals("DATA")) {
					data = true;
					out.write("354 go ahead\r\n".getBytes());
				} else if (line.equals("QUIT")) {
					out.write("221 bye\r\n".getBytes());
					return;
				} else {
					out.write("250 ok\r\n".getBytes());
				}
			}
		}
	}

	@Test
	public void bugReportIsMailed() throws Exception {
		App previousApp = App.instance;
		try {
			mailReport();
		} finally {
			App.instance = previousApp;
		}
	}

	private void mailReport() throws Exception {
		App.instance = new MainMidletFTP() {
			public String getAppVersion() {
				return "1.0.0";
			}
		};
		Task task = (Task) Proxy.newProxyInstance(Task.class.getClassLoader(), new Class<?>[] { Task.class },
				(proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE
						: method.getReturnType() == int.class ? Integer.valueOf(0) : null);

		try (ServerSocket server = new ServerSocket(25, 1, InetAddress.getByName("127.0.0.1"))) {
			Thread peer = new Thread(() -> {
				try {
					serve(server);
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			peer.start();
			new SmtpMailer().sendBugReport(new String[] { "12:00 connect 127.0.0.1", ".hidden line", "done" }, task);
			peer.join(10000);
		}

		assertEquals("HELO mail.bugreports.example", commands.get(0));
		assertEquals("RSET", commands.get(1));
		assertEquals("MAIL FROM:<bugs@bugreports.example>", commands.get(2));
		assertEquals("RCPT TO:<bugs@bugreports.example>", commands.get(3));
		assertEquals("DATA", commands.get(4));
		assertEquals("QUIT", commands.get(5));

		assertEquals("To: bug box <bugs@bugreports.example>", message.get(0));
		assertEquals("From: anonymous <bugs@bugreports.example>", message.get(1));
		assertEquals("Subject: bugreport", message.get(2));
		assertEquals("", message.get(3)); // the blank line that ends the headers
		assertTrue(message.contains("Program: NordwaveFTP"));
		assertTrue(message.contains("Version: 1.0.0"));
		int n = message.size();
		assertEquals("12:00 connect 127.0.0.1", message.get(n - 3));
		assertEquals("..hidden line", message.get(n - 2)); // dot-stuffed
		assertEquals("done", message.get(n - 1));
	}
}
