package unnamed;

/** The toolkit's shared resources; clear() releases them when the MIDlet ends. */
public final class ResourceCache
{
	private ResourceCache()
	{
	}

	public static void clear()
	{
		ListPanel.releaseTimer();
	}
}
