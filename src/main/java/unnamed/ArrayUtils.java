/*
 * Static helpers for byte arrays, streams, UTF-8 text and hex fingerprints. readFully and readFile
 * collect data into a ByteBuf in 1024-byte chunks, and readFile also enforces a size limit.
 * fingerprints hashes the data with ByteSink and formats each digest as colon-separated pairs of
 * uppercase hex.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Byte and array helpers.
 */
public class ArrayUtils
{
	public static boolean areEqual( byte[] a, byte[] b )
	{
		// The same reference, including both being null, counts as equal.
		if ( a == b )
		{
			return true;
		}
		if ( a == null || b == null || a.length != b.length )
		{
			return false;
		}
		for ( int i = 0; i < a.length; i++ )
		{
			if ( a[i] != b[i] )
			{
				return false;
			}
		}
		return true;
	}

	public static void fill( int[] a, int value )
	{
		for ( int i = 0; i < a.length; i++ )
		{
			a[i] = value;
		}
	}

	public static boolean isWhitespace( char c )
	{
		return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f';
	}

	/** Reads the stream to its end. */
	public static byte[] readFully( InputStream in ) throws IOException
	{
		ByteBuf buf = new ByteBuf( 1024 );
		byte[] b = new byte[1024];
		int n;
		// The loop stops only when read returns a negative count at end of stream.
		while ( ( n = in.read( b, 0, b.length ) ) >= 0 )
		{
			buf.write( b, 0, n );
		}
		return buf.toBytes();
	}

	public static byte[] readBytes( InputStream in ) throws IOException
	{
		return readFully( in );
	}

	/** Reads a whole file of the file system into memory, refusing files over maxBytes. */
	public static byte[] readFile( FileSystem fs, String path, long maxBytes, SyncTask task ) throws IOException
	{
		InputStream in = fs.openInputStream( path, task );
		try
		{
			ByteBuf buf = new ByteBuf( 1024 );
			byte[] b = new byte[1024];
			int n;
			while ( ( n = in.read( b, 0, b.length ) ) >= 0 )
			{
				buf.write( b, 0, n );
				// The size is checked after each chunk, so a file of exactly maxBytes is accepted,
				// while any larger file fails as soon as the total passes the limit.
				if ( buf.size() > maxBytes )
				{
					throw new IOException( "File too large: " + path );
				}
			}
			return buf.toBytes();
		}
		finally
		{
			// The stream is closed on success and on failure, including the size error.
			in.close();
		}
	}

	public static byte[] toBytes( String s )
	{
		try
		{
			return s.getBytes( "UTF-8" );
		}
		catch ( IOException e )
		{
			// If UTF-8 is unsupported, this falls back to the platform's default encoding.
			return s.getBytes();
		}
	}

	public static String toText( byte[] b )
	{
		try
		{
			return new String( b, "UTF-8" );
		}
		catch ( IOException e )
		{
			// Same fallback as toBytes, here for decoding.
			return new String( b );
		}
	}

	/** MD5 and SHA-1 fingerprints of the data, as text for the certificate details. */
	public String fingerprints( byte[] data )
	{
		// Algorithm 0 gives MD5 and 1 gives SHA-1, as ByteSink selects them.
		return "MD5:\n" + fingerprint( 0, data ) + "\nSHA-1:\n" + fingerprint( 1, data ) + "\n";
	}

	private static String fingerprint( int algorithm, byte[] data )
	{
		ByteSink d = new ByteSink( algorithm );
		byte[] out = new byte[d.getDigestSize()];
		d.update( data, 0, data.length );
		d.doFinal( out, 0 );
		StringBuffer sb = new StringBuffer();
		for ( int i = 0; i < out.length; i++ )
		{
			if ( i > 0 )
			{
				sb.append( ':' );
			}
			// The mask turns the signed byte into 0..255, and single digits get a leading zero, so
			// byte 0x0A becomes "0A".
			String h = Integer.toHexString( out[i] & 0xff ).toUpperCase();
			if ( h.length() < 2 )
			{
				sb.append( '0' );
			}
			sb.append( h );
		}
		return sb.toString();
	}
}
