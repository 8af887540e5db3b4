package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Online help as task 8 fetches it: GET through HttpRequestExecutor/HttpMethod over a DirectConnection,
 * the page shown as text; a missing page gives the server's message. The first page comes chunked, the
 * second with a Content-Length, over the same executor.
 */
public class HelpFetchTest {

	@Test
	public void helpPageAndMissingPage() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/help/app/1.html")
					&& "NordwaveFTP".equals(exchange.getRequestURI().getQuery());
			byte[] body = (found ? "<html><body><p><b>Main menu</b> The start screen.</p></body></html>"
					: "<html><body><p>There is no help page for screen 99.</p></body></html>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(found ? 200 : 404, found ? 0 : body.length); // 0 = chunked
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			int port = server.getAddress().getPort();
			Bookmark bookmark = new Bookmark(Bookmark.TYPE_HTTP);
			bookmark.setAttribute(Bookmark.ATTR_HOST, "127.0.0.1");
			bookmark.setAttribute(Bookmark.ATTR_PORT, "" + port);
			HttpRequestExecutor executor = new HttpRequestExecutor("127.0.0.1", port, new DirectConnection(null, bookmark));
			Task task = (Task) Proxy.newProxyInstance(Task.class.getClassLoader(), new Class<?>[] { Task.class },
					(proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);

			HttpMethod request = new HttpMethod("GET", executor);
			request.setPath("/help/app/1.html?NordwaveFTP");
			request.addHeader("User-Agent", "NordwaveFTP/1.0.0");
			HttpResponse response = executor.execute(request, task);
			assertEquals(200, response.getStatusCode());
			assertEquals("\nMain menu: The start screen.\n", HttpResponse.extractText(response.getBodyStream()));

			request = new HttpMethod("GET", executor);
			request.setPath("/help/app/99.html?NordwaveFTP");
			response = executor.execute(request, task);
			assertEquals(404, response.getStatusCode());
			String error = response.getErrorMessage();
			assertTrue(error, error.startsWith("[404] ") && error.contains("There is no help page for screen 99."));
			executor.release();
		} finally {
			server.stop(0);
		}
	}
}
