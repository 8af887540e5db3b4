package unnamed;

import java.util.Vector;

/**
 * HTTP header fields in their order; names compare case-insensitively.
 */
public class HttpHeaders
{
	/**
	 * names and values are parallel lists: element i of each is one field, so every change must
	 * touch both at the same index.
	 */
	private final Vector	names	= new Vector();
	private final Vector	values	= new Vector();

	public void add( String name, String value )
	{
		names.addElement( name );
		values.addElement( value );
	}

	/** Replaces every field of that name by this one. */
	public void set( String name, String value )
	{
		// Walks backwards, so removing an element does not shift the indices still to be visited.
		for ( int i = names.size() - 1; i >= 0; i-- )
		{
			if ( name.equalsIgnoreCase( (String) names.elementAt( i ) ) )
			{
				names.removeElementAt( i );
				values.removeElementAt( i );
			}
		}
		add( name, value );
	}

	public void put( String name, String value )
	{
		set( name, value );
	}

	public boolean contains( String name )
	{
		return get( name ) != null;
	}

	public String get( String name )
	{
		return get( name, 0 );
	}

	/** The index-th value of the fields with that name, or null. */
	public String get( String name, int index )
	{
		for ( int i = 0; i < names.size(); i++ )
		{
			// index counts down only on name matches; get("Accept", 1) returns the second field
			// named "accept" in any case.
			if ( name.equalsIgnoreCase( (String) names.elementAt( i ) ) && index-- == 0 )
			{
				return (String) values.elementAt( i );
			}
		}
		return null;
	}

	int size()
	{
		return names.size();
	}

	String getName( int i )
	{
		return (String) names.elementAt( i );
	}

	String getValue( int i )
	{
		return (String) values.elementAt( i );
	}
}
