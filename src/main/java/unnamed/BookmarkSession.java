package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * The control session to a bookmark's server, opened through a connection
 * (direct or a tunnel). All open sessions are known, so that closeAll() can
 * end them when the MIDlet exits.
 */
public class BookmarkSession extends Session
{
	private static final Vector open = new Vector();

	private final Bookmark bookmark;

	private final Connection tunnel;

	public BookmarkSession(Bookmark bookmark, Connection tunnel)
	{
		this.bookmark = bookmark;
		this.tunnel = tunnel != null ? tunnel : new DirectConnection(null, bookmark);
	}

	public Bookmark getBookmark()
	{
		return bookmark;
	}

	public Connection getConnection()
	{
		return tunnel;
	}

	/** Connects to the server. */
	public void open(Task task) throws CodedException
	{
		HttpConnection c = tunnel.open(task);
		try {
			attach(c);
		}
		catch (IOException e) {
			try {
				c.close();
			}
			catch (IOException ignored) {
			}
			throw new CodedException(76, e.getMessage(), e);
		}
		open.addElement(this);
	}

	public void close()
	{
		open.removeElement(this);
		super.close();
	}

	/** Closes every open session. */
	public static void closeAll()
	{
		Object[] all;
		synchronized (open) {
			all = new Object[open.size()];
			open.copyInto(all);
		}
		for (int i = 0; i < all.length; i++) {
			((BookmarkSession) all[i]).close();
		}
	}
}
