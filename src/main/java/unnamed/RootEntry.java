package unnamed;

/**
 * An entry of the local file system: it knows the root (tj) that it lies in.
 * The virtual root "/" has no root.
 */
public class RootEntry extends FileItem
{
	private final tj root;

	public RootEntry(FileSystem fs, String path, boolean directory, tj root)
	{
		super(fs, path, directory);
		this.root = root;
	}

	public boolean isRoot()
	{
		return path.equals("/");
	}

	public tj getRoot()
	{
		return root;
	}

	public String getLabel()
	{
		return isRoot() ? "/" : name + (directory ? "/" : "");
	}
}
