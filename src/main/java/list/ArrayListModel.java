/*
 * Holds a fixed array of elements and a selected index. The selection starts at 0 when there are
 * elements and at -1 when the array is empty.
 */
package list;

/**
 * A list model over an array.
 */
public class ArrayListModel implements ListModel
{
	private final Object[] items;
	private int selected;

	public ArrayListModel()
	{
		this(new Object[0]);
	}

	public ArrayListModel(Object[] items)
	{
		// A null array is treated as empty.
		this.items = items == null ? new Object[0] : items;
		selected = this.items.length > 0 ? 0 : -1;
	}

	public Object get(int index)
	{
		// An out-of-range index gives null instead of throwing.
		return index >= 0 && index < items.length ? items[index] : null;
	}

	public int size()
	{
		return items.length;
	}

	public int getSelectedIndex()
	{
		return selected;
	}

	public void setSelectedIndex(int index)
	{
		// -1 clears the selection, and any other out-of-range index is ignored without error.
		if (index >= -1 && index < items.length) selected = index;
	}
}
