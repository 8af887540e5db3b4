package list;

/**
 * The elements of a list view and its selected index.
 */
public interface ListModel
{
	public Object get(int index);

	public int size();

	public int getSelectedIndex();

	public void setSelectedIndex(int index);
}
