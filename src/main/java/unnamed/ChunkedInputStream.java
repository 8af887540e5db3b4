package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an HTTP/1.1 chunked body. Closing it reads the rest of the body but leaves the connection open.
 */
public class ChunkedInputStream extends InputStream
{
	/**
	 * Trailer fields are skipped, and the trailers argument is ignored.
	 */
	private final InputStream	in;
	private int					chunkLeft;
	private boolean				started;
	private boolean				eof;

	/**
	 * @param in the connection's stream
	 * @param trailers not used (trailer fields are skipped)
	 */
	public ChunkedInputStream( InputStream in, Object trailers )
	{
		this.in = in;
	}

	public int read() throws IOException
	{
		if ( !nextChunk() )
		{
			return -1;
		}
		int c = in.read();
		if ( c < 0 )
		{
			throw new IOException( "Unexpected end of chunked body" );
		}
		chunkLeft--;
		return c;
	}

	public int read( byte[] b, int off, int len ) throws IOException
	{
		if ( len == 0 )
		{
			return 0;
		}
		if ( !nextChunk() )
		{
			return -1;
		}
		// Never reads past the current chunk, so the CRLF and the next size line stay in the
		// stream.
		int n = in.read( b, off, Math.min( len, chunkLeft ) );
		if ( n < 0 )
		{
			throw new IOException( "Unexpected end of chunked body" );
		}
		chunkLeft -= n;
		return n;
	}

	public int available() throws IOException
	{
		// Never reports more than is left of the current chunk.
		return eof ? 0 : Math.min( chunkLeft, in.available() );
	}

	/** Reads to the end of the body. */
	public void close() throws IOException
	{
		// Drains the body to its end without closing the underlying stream.
		byte[] b = new byte[512];
		while ( read( b, 0, b.length ) >= 0 )
		{
		}
	}

	/** Makes sure the current chunk has data left; false at the end of the body. */
	private boolean nextChunk() throws IOException
	{
		if ( eof )
		{
			return false;
		}
		if ( chunkLeft > 0 )
		{
			return true;
		}
		// The first size line has no CRLF before it; every later one follows the previous chunk's
		// data.
		if ( started )
		{
			readLine(); // CRLF after the chunk data
		}
		started = true;
		String line = readLine();
		if ( line == null )
		{
			throw new IOException( "Unexpected end of chunked body" );
		}
		// Chunk extensions after ';' are dropped. Example: "1a;x=y" gives 26 bytes.
		int semi = line.indexOf( ';' );
		if ( semi >= 0 )
		{
			line = line.substring( 0, semi );
		}
		try
		{
			chunkLeft = Integer.parseInt( line.trim(), 16 );
		}
		catch ( NumberFormatException e )
		{
			throw new IOException( "Bad chunk size: " + line );
		}
		// A zero size ends the body, and eof then stays set.
		if ( chunkLeft == 0 )
		{
			// trailer fields up to the empty line
			String t;
			while ( ( t = readLine() ) != null && t.length() > 0 )
			{
			}
			eof = true;
			return false;
		}
		return true;
	}

	/**
	 * A line ends at LF, and CR is dropped anywhere in it. Returns null only at end of stream with
	 * nothing read. Each byte becomes one char.
	 */
	private String readLine() throws IOException
	{
		StringBuffer sb = new StringBuffer();
		int c;
		while ( ( c = in.read() ) >= 0 && c != '\n' )
		{
			if ( c != '\r' )
			{
				sb.append( (char) c );
			}
		}
		if ( c < 0 && sb.length() == 0 )
		{
			return null;
		}
		return sb.toString();
	}
}
