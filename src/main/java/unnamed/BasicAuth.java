/*
 * Builds the value of an HTTP Basic Authorization header. It joins user and password with a colon,
 * encodes them as UTF-8, and Base64-encodes the bytes with the standard alphabet.
 */
package unnamed;

/**
 * HTTP Basic authentication.
 */
public class BasicAuth
{
	private static final String	ALPHABET	= "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	public String createAuthorization( String user, String password )
	{
		return "Basic " + base64( ArrayUtils.toBytes( user + ":" + password ) );
	}

	static String base64( byte[] b )
	{
		StringBuffer sb = new StringBuffer( ( b.length + 2 ) / 3 * 4 );
		for ( int i = 0; i < b.length; i += 3 )
		{
			// Up to three bytes are packed into 24 bits and written as four 6-bit characters, with
			// '=' standing in for missing bytes. For example, "Ma" (0x4D 0x61) becomes "TWE=".
			int n = ( b[i] & 0xff ) << 16;
			if ( i + 1 < b.length )
			{
				n |= ( b[i + 1] & 0xff ) << 8;
			}
			if ( i + 2 < b.length )
			{
				n |= b[i + 2] & 0xff;
			}
			sb.append( ALPHABET.charAt( ( n >> 18 ) & 63 ) );
			sb.append( ALPHABET.charAt( ( n >> 12 ) & 63 ) );
			sb.append( i + 1 < b.length ? ALPHABET.charAt( ( n >> 6 ) & 63 ) : '=' );
			sb.append( i + 2 < b.length ? ALPHABET.charAt( n & 63 ) : '=' );
		}
		return sb.toString();
	}
}
