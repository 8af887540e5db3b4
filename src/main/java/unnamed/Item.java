package unnamed;

/**
 * An entry of a list (label and icon) and the base of every command.
 */
public class Item implements FileRef
{
	private String label;
	private Object icon;
	private Object userData;

	public Item(String label)
	{
		this.label = label;
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public Object getIcon()
	{
		return icon;
	}

	public void setIcon(Drawable icon)
	{
		this.icon = icon;
	}

	/** Sets the icon (a Drawable or null). */
	public void setValue(Object icon)
	{
		this.icon = icon;
	}

	public Object getUserData()
	{
		return userData;
	}

	public void setUserData(Object userData)
	{
		this.userData = userData;
	}

	/** Runs this entry as a command on the given screen; plain items do nothing. */
	public void fire(Layer layer)
	{
	}

	public static Item[] fromNames(String[] names)
	{
		Item[] items = new Item[names == null ? 0 : names.length];
		for (int i = 0; i < items.length; i++)
		{
			items[i] = new Item(names[i]);
		}
		return items;
	}

	public static Item[] fromLabels(String[] labels)
	{
		return fromNames(labels);
	}

	public String toString()
	{
		return label;
	}
}
