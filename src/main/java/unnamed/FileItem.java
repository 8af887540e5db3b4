package unnamed;

import java.util.Calendar;
import java.util.Date;

/**
 * An entry of a file system listing: a file, a folder
 * or a link, with its absolute path in its file system.
 */
public class FileItem implements FileRef
{
	protected final FileSystem fileSystem;
	protected final String path;
	protected final String name;
	protected boolean directory;
	protected boolean link;
	protected FileItem linkTarget;
	/**
	 * -1 means the size is unknown, and getSummary then leaves the size line out.
	 */
	protected long size = -1;
	protected long date = 0;
	protected String attributes = null;
	protected boolean attributesLoaded = false;
	private Object icon = null;
	private int position = 0;

	/**
	 * @param fs the file system of the entry
	 * @param path the absolute path ("/" is the root; no trailing slash otherwise)
	 * @param directory whether the entry is a folder
	 */
	public FileItem(FileSystem fs, String path, boolean directory)
	{
		this.fileSystem = fs;
		this.path = path;
		this.directory = directory;
		int slash = path.lastIndexOf('/');
		// The name is the text after the last slash. For the root "/" it is "", which is why
		// getLabel and getSummary fall back to the path.
		this.name = slash < 0 ? path : path.substring(slash + 1);
	}

	public FileSystem getFileSystem()
	{
		return fileSystem;
	}

	public String getName()
	{
		return name;
	}

	public String getPath()
	{
		return path;
	}

	/** The parent's path, "" when the parent is the root. */
	public String getParentPath()
	{
		int slash = path.lastIndexOf('/');
		// "/a" gives "" because its slash is at 0, "/a/b" gives "/a", and a path with no slash
		// gives "".
		return slash <= 0 ? "" : path.substring(0, slash);
	}

	public FileItem getLinkTarget()
	{
		return linkTarget;
	}

	public void setLinkTarget(FileItem target)
	{
		// The directory flag is kept, but from now on isDirectory and isFile both report false.
		this.link = true;
		this.linkTarget = target;
	}

	public boolean isDirectory()
	{
		return directory && !link;
	}

	public boolean isFile()
	{
		return !directory && !link;
	}

	public boolean isLink()
	{
		return link;
	}

	public long getSize()
	{
		return size;
	}

	public void setSize(long size)
	{
		this.size = size;
	}

	/** Last modification, milliseconds since 1970 (0 when unknown). */
	public long getDate()
	{
		return date;
	}

	public void setDate(long date)
	{
		this.date = date;
	}

	public void setAttributes(String attributes)
	{
		this.attributes = attributes;
	}

	public boolean isAttributesLoaded()
	{
		return attributesLoaded;
	}

	public void setAttributesLoaded(boolean loaded)
	{
		this.attributesLoaded = loaded;
	}

	public String getSummary()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("Name: ").append(name.length() == 0 ? path : name).append('\n');
		buf.append("Path: ").append(path).append('\n');
		buf.append("Type: ").append(link ? "link" : directory ? "folder" : "file").append('\n');
		if (link && linkTarget != null) {
			buf.append("Target: ").append(linkTarget.getPath()).append('\n');
		}
		if (size >= 0) {
			buf.append("Size: ").append(size).append(" bytes\n");
		}
		if (date > 0) {
			buf.append("Date: ").append(formatDate(date)).append('\n');
		}
		if (attributes != null && attributes.length() > 0) {
			buf.append("Attributes: ").append(attributes).append('\n');
		}
		return buf.toString();
	}

	static String formatDate(long time)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(time));
		// Calendar months start at 0, hence + 1. Fields use the default time zone and are padded
		// to two digits, so 3 becomes "03".
		return c.get(Calendar.YEAR) + "-" + two(c.get(Calendar.MONTH) + 1) + "-" + two(c.get(Calendar.DAY_OF_MONTH))
				+ " " + two(c.get(Calendar.HOUR_OF_DAY)) + ":" + two(c.get(Calendar.MINUTE));
	}

	private static String two(int n)
	{
		return n < 10 ? "0" + n : String.valueOf(n);
	}

	/** The row icon of this entry in a view. */
	public void setIcon(Object icon)
	{
		this.icon = icon;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public int getPosition()
	{
		return position;
	}

	public String getLabel()
	{
		return name.length() == 0 ? path : name;
	}

	public Object getIcon()
	{
		return icon;
	}

	/** The absolute path. */
	public String toString()
	{
		return path;
	}

	public boolean equals(Object o)
	{
		// Equal only for the same file system instance and the same path. hashCode uses the path
		// alone, which stays consistent with this.
		return o instanceof FileItem && ((FileItem) o).fileSystem == fileSystem
				&& ((FileItem) o).path.equals(path);
	}

	public int hashCode()
	{
		return path.hashCode();
	}
}
