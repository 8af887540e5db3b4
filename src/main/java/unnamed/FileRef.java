package unnamed;

/**
 * An element of a list view: files, filters, script links and plain items.
 */
public interface FileRef
{
	/** The text shown for this element. */
	public String getLabel();

	/** The icon shown for this element (a Drawable), or null. */
	public Object getIcon();
}
