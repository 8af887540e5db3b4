/*
 * Decodes a byte range in the named encoding, falling back to the platform default when the name
 * is null or unsupported.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Bytes to text in a named encoding.
 */
public class StringCodec
{
	public static String decode( byte[] b, int off, int len, String enc )
	{
		if ( enc != null )
		{
			try
			{
				return new String( b, off, len, enc );
			}
			catch ( UnsupportedEncodingException e )
			{
			}
		}
		return new String( b, off, len );
	}
}
