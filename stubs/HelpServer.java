/*
 * HelpServer — a STAND-IN for the maker's web server www.filetool.example:80, which cannot be reached.
 * It is not part of the MIDlet; it only lets the online help and the licence-key job be tried here.
 *
 *   GET /help/app/<screen>.html?<app>  -> the file <folder>/<screen>.html (text/html, UTF-8),
 *                                          or 404 with a short "no help page" message when it has none
 *   GET /abc321dasfpp/<key>            -> always 404: every licence request is refused, no key is ever served
 *   anything else                      -> 404
 *
 * Run (JDK 17, single source file):  java stubs/HelpServer.java <port> <folder>
 *   e.g. java stubs/HelpServer.java 80 stubs/help
 * and give the emulator/tests -Djdk.net.hosts.file=stubs/hosts so that www.filetool.example is 127.0.0.1.
 * It listens on 127.0.0.1 only.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class HelpServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		Path folder = Path.of(args.length > 1 ? args[1] : "stubs/help");
		HttpServer server = start(port, folder);
		System.out.println("HelpServer (stand-in for www.filetool.example) on 127.0.0.1:" + server.getAddress().getPort()
				+ ", pages from " + folder.toAbsolutePath());
	}

	/** Starts the server (port 0 = any free port); used by main and by tests. */
	public static HttpServer start(int port, Path folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> handle(exchange, folder));
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange, Path folder) throws IOException {
		String path = exchange.getRequestURI().getPath();
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
		if (path.startsWith("/abc321dasfpp/")) {
			send(exchange, 404, page("Licence refused", "This stand-in serves no licence keys; the key "
					+ escape(path.substring("/abc321dasfpp/".length())) + " is not valid."));
			return;
		}
		if (path.startsWith("/help/app/") && path.endsWith(".html")) {
			String screen = path.substring("/help/app/".length(), path.length() - ".html".length());
			Path file = folder.resolve(screen + ".html");
			if (screen.matches("[A-Za-z0-9_-]+") && Files.isRegularFile(file)) {
				send(exchange, 200, Files.readString(file, StandardCharsets.UTF_8));
				return;
			}
			send(exchange, 404, page("Not found", "There is no help page for screen " + escape(screen) + "."));
			return;
		}
		send(exchange, 404, page("Not found", "Nothing here: " + escape(path)));
	}

	private static String page(String title, String text) {
		return "<html><head><title>" + title + "</title></head><body><p>" + text + "</p></body></html>\n";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange exchange, int status, String html) throws IOException {
		byte[] body = html.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
