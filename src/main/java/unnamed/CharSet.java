package unnamed;

/**
 * A set of character codes below a given size.
 */
public class CharSet
{
	private final boolean[]	members;

	public CharSet( int size )
	{
		members = new boolean[size];
	}

	public void add( int c )
	{
		members[c] = true;
	}
}
