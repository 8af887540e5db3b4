package unnamed;

import java.security.MessageDigest;

/**
 * Message digest: algorithm 0 = MD5, 1 = SHA-1 (hands the work on to the host JVM's MessageDigest).
 */
public class ByteSink
{
	private final MessageDigest	md;

	public ByteSink( int algorithm )
	{
		try
		{
			md = MessageDigest.getInstance( algorithm == 0 ? "MD5" : "SHA-1" );
		}
		catch ( Exception e )
		{
			throw new RuntimeException( e.toString() );
		}
	}

	public int getDigestSize()
	{
		return md.getDigestLength();
	}

	public void update( byte[] b, int off, int len )
	{
		md.update( b, off, len );
	}

	/** Writes the digest to out at off and resets. */
	public int doFinal( byte[] out, int off )
	{
		byte[] d = md.digest();
		System.arraycopy( d, 0, out, off, d.length );
		return d.length;
	}

	public int digest( byte[] out, int off )
	{
		return doFinal( out, off );
	}

	public void reset()
	{
		md.reset();
	}
}
