/*
 * Declares a connection that is opened or connected with a mode, sends a header for a command
 * source and scheme, and exposes input and output streams. Callers may read, write, replace or
 * close those streams.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface HttpConnection {

    public void reset();

    public void sendHeader(CommandSource s, String scheme) throws IOException;

    public InputStream getInputStream() throws IOException;

    public OutputStream getOutputStream() throws IOException;

    public void close() throws IOException;

    public HttpConnection open(Connection connection, Bookmark bookmark, int mode, Task task) throws CodedException;

    public void connect(String url, int mode) throws CodedException;

    public void setInputStream(InputStream in);

    public void setOutputStream(OutputStream out);

}
