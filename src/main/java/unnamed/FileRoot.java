package unnamed;

/**
 * A root of the local file system (FileRoot is tj under the name sj uses):
 * getPath() is the real path (tj's base path), getName() the public name
 * (tj's mount point).
 */
public class FileRoot extends tj
{
	public FileRoot(String url, String alias)
	{
		super(url, alias);
	}

	public String getPath()
	{
		return getBasePath();
	}

	public String getName()
	{
		return getMountPoint();
	}
}
