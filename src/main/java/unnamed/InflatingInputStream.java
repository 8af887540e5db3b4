/*
 * Decompresses bytes pulled from a wrapped stream by passing them through a StreamBuffer set up
 * for inflation. The block read refills a 1024-byte input buffer once the previous input is used
 * up, calls continueInflate, and returns as soon as any output appears. The single-byte read is
 * built on the block read. close ends the inflater and then closes the source.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decompresses a zlib (or, with nowrap, raw deflate) stream, through StreamBuffer.
 */
public class InflatingInputStream extends InputStream
{
	private final InputStream	in;
	private final StreamBuffer	z			= new StreamBuffer();
	private final byte[]		inBuf		= new byte[1024];
	private final byte[]		single		= new byte[1];
	private boolean				sourceEnd;
	private boolean				end;

	public InflatingInputStream( InputStream in, boolean nowrap )
	{
		this.in = in;
		z.startInflateRaw( nowrap );
		z.input = inBuf;
	}

	public int read() throws IOException
	{
		int n;
		do
		{
			// Repeats while the block read reports zero bytes; a negative count becomes -1,
			// otherwise the byte is masked to 0-255.
			n = read( single, 0, 1 );
		}
		while ( n == 0 );
		return n < 0 ? -1 : single[0] & 0xff;
	}

	public int read( byte[] b, int off, int len ) throws IOException
	{
		if ( len == 0 )
		{
			return 0;
		}
		if ( end )
		{
			return -1;
		}
		// Output is written straight into the caller's array at the caller's offset.
		z.output = b;
		z.outputPos = off;
		z.outputAvail = len;
		for ( ;; )
		{
			// Refills only when all earlier input is consumed; once the source has reported its
			// end it is not read again.
			if ( z.inputAvail == 0 && !sourceEnd )
			{
				int n = in.read( inBuf, 0, inBuf.length );
				if ( n < 0 )
				{
					sourceEnd = true;
				}
				else
				{
					z.input = inBuf;
					z.inputPos = 0;
					z.inputAvail = n;
				}
			}
			// Codes other than 0, 1 and -5 throw; -5 is treated like 0 and the loop goes on.
			int err = z.continueInflate( 0 );
			int produced = len - z.outputAvail;
			if ( err == 1 )
			{
				end = true;
				// Bytes produced in the same call as the end are returned first; the next call
				// sees end and returns -1.
				return produced > 0 ? produced : -1;
			}
			if ( err != 0 && err != -5 )
			{
				throw new IOException( "inflating: " + z.message );
			}
			if ( produced > 0 )
			{
				return produced;
			}
			// No output and the source is exhausted, so the compressed data stopped before its
			// end.
			if ( sourceEnd )
			{
				throw new IOException( "inflating: unexpected end of compressed data" );
			}
		}
	}

	public void close() throws IOException
	{
		z.endInflate();
		in.close();
	}
}
