package unnamed;

/**
 * The local file system under the name MainMidletFTP uses for the local
 * bookmark type (TYPE_SECURE == TYPE_LOCAL).
 */
public class SecureFileSystem extends LocalFileSystem
{
	public SecureFileSystem(Bookmark bookmark)
	{
		super(bookmark);
	}
}
