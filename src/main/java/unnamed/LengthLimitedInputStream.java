package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A body of a declared length (Content-Length) read from a longer stream.
 */
public class LengthLimitedInputStream extends InputStream
{
	private final InputStream	in;
	private int					remaining;
	private final boolean		drainOnClose;
	private final boolean		closeSource;

	/**
	 * @param in the connection's stream
	 * @param length the number of bytes of the body
	 * @param drainOnClose close() reads the rest of the body, so the connection can be used again
	 * @param closeSource close() closes the connection's stream as well
	 */
	public LengthLimitedInputStream( InputStream in, int length, boolean drainOnClose, boolean closeSource )
	{
		this.in = in;
		this.remaining = length;
		this.drainOnClose = drainOnClose;
		this.closeSource = closeSource;
	}

	public int remaining()
	{
		return remaining;
	}

	public int read() throws IOException
	{
		// At the end of the body nothing more is read from the connection, so the following bytes
		// stay for the next message.
		if ( remaining <= 0 )
		{
			return -1;
		}
		int c = in.read();
		if ( c < 0 )
		{
			// The source ending before the declared length is an error, not an end of stream.
			throw new IOException( "Unexpected end of body, " + remaining + " bytes missing" );
		}
		remaining--;
		return c;
	}

	public int read( byte[] b, int off, int len ) throws IOException
	{
		if ( len == 0 )
		{
			return 0;
		}
		if ( remaining <= 0 )
		{
			return -1;
		}
		// Never asks for more than remains, so a read cannot take bytes past the body.
		int n = in.read( b, off, Math.min( len, remaining ) );
		if ( n < 0 )
		{
			throw new IOException( "Unexpected end of body, " + remaining + " bytes missing" );
		}
		remaining -= n;
		return n;
	}

	public int available() throws IOException
	{
		return Math.min( remaining, in.available() );
	}

	public void close() throws IOException
	{
		if ( closeSource )
		{
			// remaining is 0 so later reads return -1 rather than use the closed stream.
			remaining = 0;
			in.close();
			return;
		}
		if ( drainOnClose )
		{
			byte[] b = new byte[512];
			// Reads the body to its end without closing the connection's stream; a connection
			// ending early throws here.
			while ( read( b, 0, b.length ) >= 0 )
			{
			}
		}
	}
}
