package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A small, lenient HTML/XML pull parser with the part of kXML2's KXmlParser API that HttpResponse uses.
 * Events: 0 start of document, 1 end of document, 2 start tag, 3 end tag, 4 text. Comments, declarations
 * and processing instructions are skipped; an empty-element tag gives a start and an end tag; entities
 * in text are decoded; runs of white space become one space, and white space with a line break between
 * tags is dropped.
 */
public class MarkupParser
{
	private String	doc		= "";
	private int		pos;
	private int		eventType;
	private String	name;
	private char[]	text;
	private String	pendingEnd;

	public void setFeature( String feature, boolean value )
	{
	}

	/** Reads the whole document; encoding null means UTF-8. */
	public void setInput( InputStream in, String encoding ) throws IOException
	{
		byte[] b = ArrayUtils.readFully( in );
		doc = StringCodec.decode( b, 0, b.length, encoding == null ? "UTF-8" : encoding );
		pos = 0;
		eventType = 0;
		pendingEnd = null;
	}

	public int getEventType()
	{
		return eventType;
	}

	public String getName()
	{
		return name;
	}

	/** The text of a text event; holder gets its start (0) and length. */
	public char[] getTextCharacters( int[] holder )
	{
		if ( eventType != 4 )
		{
			holder[0] = -1;
			holder[1] = -1;
			return null;
		}
		holder[0] = 0;
		holder[1] = text.length;
		return text;
	}

	public int next()
	{
		if ( pendingEnd != null )
		{
			name = pendingEnd;
			pendingEnd = null;
			return eventType = 3;
		}
		while ( pos < doc.length() )
		{
			if ( doc.charAt( pos ) == '<' )
			{
				if ( doc.startsWith( "<!--", pos ) )
				{
					pos = skipPast( "-->", pos + 4 );
					continue;
				}
				if ( pos + 1 < doc.length() && ( doc.charAt( pos + 1 ) == '!' || doc.charAt( pos + 1 ) == '?' ) )
				{
					pos = skipPast( ">", pos + 2 );
					continue;
				}
				if ( pos + 1 < doc.length() && ( doc.charAt( pos + 1 ) == '/' || isNameChar( doc.charAt( pos + 1 ) ) ) )
				{
					return tag();
				}
			}
			int end = doc.indexOf( '<', pos + 1 );
			if ( end < 0 )
			{
				end = doc.length();
			}
			String t = collapse( decode( doc.substring( pos, end ) ) );
			String raw = doc.substring( pos, end );
			pos = end;
			if ( t.length() == 0 || ( t.equals( " " ) && raw.indexOf( '\n' ) >= 0 ) )
			{
				continue;
			}
			text = t.toCharArray();
			return eventType = 4;
		}
		name = null;
		return eventType = 1;
	}

	private int tag()
	{
		boolean end = doc.charAt( pos + 1 ) == '/';
		int s = pos + ( end ? 2 : 1 );
		int e = s;
		while ( e < doc.length() && isNameChar( doc.charAt( e ) ) )
		{
			e++;
		}
		name = doc.substring( s, e );
		int close = e;
		char quote = 0;
		while ( close < doc.length() )
		{
			char c = doc.charAt( close );
			if ( quote != 0 )
			{
				if ( c == quote )
				{
					quote = 0;
				}
			}
			else if ( c == '"' || c == '\'' )
			{
				quote = c;
			}
			else if ( c == '>' )
			{
				break;
			}
			close++;
		}
		if ( !end && close > e && doc.charAt( close - 1 ) == '/' )
		{
			pendingEnd = name;
		}
		pos = Math.min( close + 1, doc.length() );
		return eventType = end ? 3 : 2;
	}

	private int skipPast( String marker, int from )
	{
		int i = doc.indexOf( marker, from );
		return i < 0 ? doc.length() : i + marker.length();
	}

	private static boolean isNameChar( char c )
	{
		return Character.isDigit( c ) || Character.isLowerCase( c ) || Character.isUpperCase( c ) || c == '_' || c == ':' || c == '-' || c == '.';
	}

	private static String collapse( String s )
	{
		StringBuffer sb = new StringBuffer( s.length() );
		boolean space = false;
		for ( int i = 0; i < s.length(); i++ )
		{
			char c = s.charAt( i );
			if ( c == ' ' || c == '\t' || c == '\r' || c == '\n' )
			{
				if ( !space )
				{
					sb.append( ' ' );
				}
				space = true;
			}
			else
			{
				sb.append( c );
				space = false;
			}
		}
		return sb.toString();
	}

	private static String decode( String s )
	{
		int amp = s.indexOf( '&' );
		if ( amp < 0 )
		{
			return s;
		}
		StringBuffer sb = new StringBuffer( s.length() );
		int i = 0;
		while ( amp >= 0 )
		{
			sb.append( s.substring( i, amp ) );
			int semi = s.indexOf( ';', amp );
			String ent = semi < 0 || semi - amp > 10 ? null : s.substring( amp + 1, semi );
			int c = -1;
			if ( ent != null )
			{
				try
				{
					if ( ent.startsWith( "#x" ) || ent.startsWith( "#X" ) )
					{
						c = Integer.parseInt( ent.substring( 2 ), 16 );
					}
					else if ( ent.startsWith( "#" ) )
					{
						c = Integer.parseInt( ent.substring( 1 ) );
					}
				}
				catch ( NumberFormatException e )
				{
				}
				if ( ent.equals( "amp" ) ) c = '&';
				else if ( ent.equals( "lt" ) ) c = '<';
				else if ( ent.equals( "gt" ) ) c = '>';
				else if ( ent.equals( "quot" ) ) c = '"';
				else if ( ent.equals( "apos" ) ) c = '\'';
				else if ( ent.equals( "nbsp" ) ) c = ' ';
			}
			if ( c >= 0 )
			{
				sb.append( (char) c );
				i = semi + 1;
			}
			else
			{
				sb.append( '&' );
				i = amp + 1;
			}
			amp = s.indexOf( '&', i );
		}
		sb.append( s.substring( i ) );
		return sb.toString();
	}
}
