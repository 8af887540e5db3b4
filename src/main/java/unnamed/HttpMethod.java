/*
 * Holds one HTTP/1.1 request's method, path, query and headers and serialises the request head.
 * writeRequestLine and then writeHeaders append bytes to a ByteBuf, asking the executor for host,
 * port, proxy use and keep-alive. The body hooks write nothing and getBody returns null, so only
 * the head is sent.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An HTTP request (method, path, headers) as HttpRequestExecutor sends it.
 */
public class HttpMethod
{
	private final String				methodName;
	private final HttpRequestExecutor	executor;
	private final HttpHeaders			headers	= new HttpHeaders();
	private String						uri		= "/";
	private String						queryString;

	public HttpMethod( String methodName, HttpRequestExecutor executor )
	{
		this.methodName = methodName;
		this.executor = executor;
	}

	/** The path, optionally with "?query". */
	public void setPath( String path )
	{
		// Only the first '?' splits, e.g. "/a?x=1?y" gives uri "/a" and query "x=1?y". A path with
		// no '?' clears any earlier query.
		int q = path.indexOf( '?' );
		uri = q < 0 ? path : path.substring( 0, q );
		queryString = q < 0 ? null : path.substring( q + 1 );
	}

	public String getUri()
	{
		return uri;
	}

	public String getQueryString()
	{
		return queryString;
	}

	public String getMethodName()
	{
		return methodName;
	}

	public HttpHeaders getHeaders()
	{
		return headers;
	}

	public void addHeader( String name, String value )
	{
		headers.add( name, value );
	}

	public boolean expectsContinue()
	{
		String e = headers.get( "Expect" );
		// The test ignores case and matches substrings, so "100-Continue" also counts.
		return e != null && e.toLowerCase().indexOf( "100-continue" ) >= 0;
	}

	/** The request body; this client sends none. */
	public Object getBody()
	{
		return null;
	}

	public void writeRequestLine( ByteBuf out ) throws IOException
	{
		StringBuffer sb = new StringBuffer( methodName );
		sb.append( ' ' );
		if ( executor.hasProxy() )
		{
			sb.append( "http://" ).append( executor.getHost() ).append( ':' ).append( executor.getPort() );
		}
		sb.append( uri );
		if ( queryString != null )
		{
			sb.append( '?' ).append( queryString );
		}
		sb.append( " HTTP/1.1\r\n" );
		write( out, sb.toString(), "ISO-8859-1" );
	}

	public void writeHeaders( ByteBuf out, String charsetName ) throws IOException
	{
		StringBuffer sb = new StringBuffer();
		// Host is added only when the caller set none, and then always with the port.
		if ( !headers.contains( "Host" ) )
		{
			sb.append( "Host: " ).append( executor.getHost() ).append( ':' ).append( executor.getPort() ).append( "\r\n" );
		}
		if ( !executor.isKeepAlive() && !headers.contains( "Connection" ) )
		{
			sb.append( "Connection: close\r\n" );
		}
		for ( int i = 0; i < headers.size(); i++ )
		{
			sb.append( headers.getName( i ) ).append( ": " ).append( headers.getValue( i ) ).append( "\r\n" );
		}
		// The blank line ends the header block.
		sb.append( "\r\n" );
		write( out, sb.toString(), charsetName );
	}

	public void writeBody( ByteBuf out, Task task )
	{
	}

	public void sendBody( OutputStream out, Task task )
	{
	}

	private static void write( ByteBuf out, String s, String enc )
	{
		byte[] b;
		try
		{
			b = s.getBytes( enc );
		}
		catch ( IOException e )
		{
			// An unknown charset name falls back to the platform default encoding.
			b = s.getBytes();
		}
		out.write( b, 0, b.length );
	}
}
