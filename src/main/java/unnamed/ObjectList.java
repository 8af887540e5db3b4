package unnamed;

import java.util.Vector;

/**
 * A growable list of objects (a Vector under the names the code uses).
 */
public class ObjectList
{
	private final Vector items;

	public ObjectList()
	{
		items = new Vector();
	}

	public ObjectList(int capacity)
	{
		items = new Vector(capacity);
	}

	public void add(Object o)
	{
		items.addElement(o);
	}

	public Object get(int index)
	{
		return items.elementAt(index);
	}

	public int size()
	{
		return items.size();
	}

	public boolean contains(Object o)
	{
		return items.contains(o);
	}

	public void remove(Object o)
	{
		items.removeElement(o);
	}

	public void clear()
	{
		items.removeAllElements();
	}

	/** Copies the elements into the given array (an Object[] of any element type). */
	public void toArray(Object array)
	{
		items.copyInto((Object[]) array);
	}

	public void copyInto(Object[] array)
	{
		items.copyInto(array);
	}
}
