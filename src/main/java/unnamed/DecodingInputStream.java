/*
 * Reads a gzip stream lazily. The first read parses and skips the header of the underlying stream.
 * From then on, every read goes to an InflatingInputStream over the remaining data.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a gzip stream (RFC 1952): skips the header, then inflates the raw deflate data
 * with InflatingInputStream. The trailer (CRC-32, size) is not checked.
 */
public class DecodingInputStream extends InputStream
{
	private final InputStream	in;
	private InputStream			body;

	public DecodingInputStream( InputStream in )
	{
		this.in = in;
	}

	public int read() throws IOException
	{
		return body().read();
	}

	public int read( byte[] b, int off, int len ) throws IOException
	{
		return body().read( b, off, len );
	}

	public void close() throws IOException
	{
		in.close();
	}

	private InputStream body() throws IOException
	{
		if ( body == null )
		{
			// Checks the magic bytes 0x1f 0x8b and method 8 (deflate). Because || short-circuits,
			// a wrong first byte stops before any further bytes are read.
			if ( next() != 0x1f || next() != 0x8b || next() != 8 )
			{
				throw new IOException( "Not in gzip format" );
			}
			int flags = next();
			// Skips six fixed bytes: four bytes of modification time, then the extra-flags byte
			// and the OS byte.
			for ( int i = 0; i < 6; i++ )
			{
				next(); // time, extra flags, OS
			}
			if ( ( flags & 4 ) != 0 )
			{
				// The FEXTRA length is little-endian, e.g. bytes 0x05 0x01 give 5 + 256 = 261
				// bytes to skip.
				int n = next() | ( next() << 8 );
				while ( n-- > 0 )
				{
					next();
				}
			}
			// FNAME (8) and FCOMMENT (16) are zero-terminated strings.
			if ( ( flags & 8 ) != 0 )
			{
				while ( next() != 0 )
				{
				}
			}
			if ( ( flags & 16 ) != 0 )
			{
				while ( next() != 0 )
				{
				}
			}
			// FHCRC adds a two-byte header CRC, which is skipped without checking.
			if ( ( flags & 2 ) != 0 )
			{
				next();
				next();
			}
			body = new InflatingInputStream( in, true );
		}
		return body;
	}

	private int next() throws IOException
	{
		// Reaching end of stream anywhere in the header is an error, not an empty stream.
		int c = in.read();
		if ( c < 0 )
		{
			throw new IOException( "Unexpected end of gzip header" );
		}
		return c;
	}
}
