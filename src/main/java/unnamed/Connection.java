package unnamed;

/**
 * How to reach a host: the bookmark with host and port, and an optional proxy
 * connection. open() hands out the connected stream pair.
 */
public abstract class Connection
{
	protected final Connection proxy;

	protected final Bookmark settings;

	protected Connection(Connection proxy, Bookmark settings)
	{
		this.proxy = proxy;
		this.settings = settings;
	}

	public Connection getProxy()
	{
		return proxy;
	}

	public Bookmark getSettings()
	{
		return settings;
	}

	/** Opens a new connection to the bookmark's host and port. */
	public abstract HttpConnection open(Task task) throws CodedException;
}
