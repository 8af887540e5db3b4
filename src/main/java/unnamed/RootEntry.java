package unnamed;

/**
 * An entry of the local file system: it knows the root (FileRoot) that it lies in.
 * The virtual root "/" has no root.
 */
public class RootEntry extends FileItem
{
	private final FileRoot root;

	public RootEntry(FileSystem fs, String path, boolean directory, FileRoot root)
	{
		super(fs, path, directory);
		this.root = root;
	}

	/**
	 * Only the path "/" is the virtual root.
	 */
	public boolean isRoot()
	{
		return path.equals("/");
	}

	public FileRoot getRoot()
	{
		return root;
	}

	public String getLabel()
	{
		// Directories get a trailing slash, e.g. "docs/"; the root stays "/".
		return isRoot() ? "/" : name + (directory ? "/" : "");
	}
}
