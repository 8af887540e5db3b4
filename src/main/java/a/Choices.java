package a;

/**
 * The values of a choice box.
 */
public interface Choices
{
	public int size();

	public Object get(int index);

	public int getSelected();
}
