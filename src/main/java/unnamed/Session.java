package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A line-based control session (FTP): commands out, numbered replies in.
 */
public class Session
{
	private static final Logger log = Logger.getLogger(Session.class);

	protected HttpConnection connection = null;

	protected InputStream in = null;

	protected OutputStream out = null;

	private int replyCode = 0;

	private String replyText = "";

	/** Takes over a connected stream pair. */
	public void attach(HttpConnection connection) throws IOException
	{
		this.connection = connection;
		this.in = connection.getInputStream();
		this.out = connection.getOutputStream();
	}

	/** Swaps the streams (TLS on the control connection, and back for CCC). */
	public void setStreams(InputStream in, OutputStream out)
	{
		this.in = in;
		this.out = out;
	}

	public InputStream getInputStream()
	{
		return in;
	}

	public OutputStream getOutputStream()
	{
		return out;
	}

	public boolean isOpen()
	{
		return connection != null;
	}

	/** Reads one line without its CR LF; null at the end of the stream. */
	public String readLine() throws IOException
	{
		// Taken once into a local so that a close() in between cannot null the stream during the
		// reads.
		InputStream in = this.in;
		if (in == null) {
			throw new IOException("Connection closed");
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream(80);
		int c;
		// Reads bytes up to LF; every CR is dropped, not only one before the LF.
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				buf.write(c);
			}
		}
		// A last line without LF is still returned; only an empty read at the end gives null.
		if (c == -1 && buf.size() == 0) {
			return null;
		}
		byte[] b = buf.toByteArray();
		try {
			return new String(b, "UTF-8");
		}
		catch (Exception e) {
			// Falls back to the platform charset where UTF-8 is not supported.
			return new String(b);
		}
	}

	public void writeLine(String line) throws IOException
	{
		if (log.isDebugEnabled()) {
			// The password is never logged.
			log.debug("> " + (line.startsWith("PASS ") ? "PASS ****" : line));
		}
		OutputStream out = this.out;
		if (out == null) {
			throw new IOException("Connection closed");
		}
		out.write((line + "\r\n").getBytes("UTF-8"));
		out.flush();
	}

	/** Reads a reply (also a multi-line one); returns its code. */
	public int readReply() throws IOException
	{
		String line = readLine();
		if (line == null) {
			throw new IOException("Connection closed by server");
		}
		if (log.isDebugEnabled()) {
			log.debug("< " + line);
		}
		StringBuffer text = new StringBuffer(line);
		// "211-Features" opens a multi-line reply that ends with the line starting "211 ".
		if (line.length() >= 4 && line.charAt(3) == '-') {
			String end = line.substring(0, 3) + " ";
			while (true) {
				line = readLine();
				if (line == null) {
					throw new IOException("Connection closed by server");
				}
				if (log.isDebugEnabled()) {
					log.debug("< " + line);
				}
				text.append('\n').append(line);
				if (line.startsWith(end)) {
					break;
				}
			}
		}
		replyText = text.toString();
		try {
			// The code is the first three characters; a short or non-numeric reply becomes an
			// IOException.
			replyCode = Integer.parseInt(replyText.substring(0, 3));
		}
		catch (RuntimeException e) {
			throw new IOException("Bad reply: " + replyText);
		}
		return replyCode;
	}

	/** Sends a command and reads its reply. */
	public int command(String line) throws IOException
	{
		writeLine(line);
		return readReply();
	}

	public int getReplyCode()
	{
		return replyCode;
	}

	/** The whole text of the last reply. */
	public String getReplyText()
	{
		return replyText;
	}

	public void close()
	{
		// Close errors are ignored; the fields are cleared anyway, so isOpen is false afterwards.
		if (connection != null) {
			try {
				connection.close();
			}
			catch (IOException e) {
			}
		}
		connection = null;
		in = null;
		out = null;
	}
}
