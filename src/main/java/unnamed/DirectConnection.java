/*
 * Each open(Task) call makes a fresh DirectConnection and connects it, so one instance serves as a
 * reusable factory for new sockets. connect fills the socket and stream fields. The stream getters
 * throw until connect succeeds. close clears all three fields again, so the same object reads as
 * not connected afterwards.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

/**
 * A direct socket connection ("socket://host:port" through Connector, with
 * the connector options of preference _28); each open() gives a new connected
 * stream pair.
 */
public class DirectConnection extends Connection implements HttpConnection
{
	private static final Logger log = Logger.getLogger(DirectConnection.class);

	private StreamConnection socket = null;

	private InputStream in = null;

	private OutputStream out = null;

	public DirectConnection(Connection proxy, Bookmark settings)
	{
		super(proxy, settings);
	}

	public HttpConnection open(Task task) throws CodedException
	{
		// The new instance receives the socket and streams, which leaves this object free to open
		// further connections.
		return new DirectConnection(proxy, settings).open(this, settings, Connector.READ_WRITE, task);
	}

	public HttpConnection open(Connection connection, Bookmark bookmark, int mode, Task task) throws CodedException
	{
		String url = "socket://" + bookmark.get(Bookmark.HOST) + ":" + bookmark.get(Bookmark.PORT);
		String options = connectorOptions();
		if (options.length() > 0) {
			url += options.startsWith(";") ? options : ";" + options;
		}
		// A KEY_INTERFACE value of "1" sends the socket over wifi; any other value leaves the
		// interface choice to the platform.
		if (bookmark.get(Bookmark.KEY_INTERFACE).equals("1")) {
			url += ";interface=wifi";
		}
		connect(url, mode);
		return this;
	}

	/** The connector options (preference _28), "" when none. */
	static String connectorOptions()
	{
		try {
			Object o = App.getPref("_28");
			return o == null ? "" : o.toString().trim();
		}
		catch (RuntimeException e) {
			// no preferences outside the MIDlet
			return "";
		}
	}

	public void connect(String url, int mode) throws CodedException
	{
		if (log.isDebugEnabled()) {
			log.debug("open " + url);
		}
		try {
			// The third argument asks for timeout exceptions. Setting DELAY to 0 turns off
			// small-packet delaying, so short commands go out at once.
			socket = (StreamConnection) Connector.open(url, mode, true);
			if (socket instanceof SocketConnection) {
				((SocketConnection) socket).setSocketOption(SocketConnection.DELAY, 0);
			}
			in = socket.openInputStream();
			out = socket.openOutputStream();
		}
		catch (IOException e) {
			close();
			throw new CodedException(76, url.substring(9) + ": " + e.getMessage(), e);
		}
		catch (SecurityException e) {
			close();
			throw new CodedException(83, url.substring(9), e);
		}
	}

	public void reset()
	{
		close();
	}

	public void sendHeader(CommandSource s, String scheme) throws IOException
	{
		// a direct connection has no proxy to greet
	}

	public InputStream getInputStream() throws IOException
	{
		if (in == null) {
			throw new IOException("not connected");
		}
		return in;
	}

	public OutputStream getOutputStream() throws IOException
	{
		if (out == null) {
			throw new IOException("not connected");
		}
		return out;
	}

	public void setInputStream(InputStream in)
	{
		this.in = in;
	}

	public void setOutputStream(OutputStream out)
	{
		this.out = out;
	}

	public void close()
	{
		// Each stream and the socket are closed in their own try, so one failure does not stop the
		// rest from closing.
		try {
			if (in != null) {
				in.close();
			}
		}
		catch (IOException e) {
		}
		try {
			if (out != null) {
				out.close();
			}
		}
		catch (IOException e) {
		}
		try {
			if (socket != null) {
				socket.close();
			}
		}
		catch (IOException e) {
		}
		in = null;
		out = null;
		socket = null;
	}
}
