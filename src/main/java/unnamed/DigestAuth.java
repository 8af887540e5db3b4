/*
 * Builds HTTP Digest Authorization values. parseChallenge stores realm, nonce, opaque and qop from
 * a server challenge, and each createAuthorization call derives the MD5 response from them. The
 * nonce count is shared state: it resets on every parsed challenge and rises by one per
 * authorization when qop is used.
 */
package unnamed;

import java.util.Random;

/**
 * HTTP Digest authentication (RFC 2617, MD5, qop "auth" or none).
 */
public class DigestAuth
{
	private String	realm	= "";
	private String	nonce	= "";
	private String	opaque;
	private String	qop;
	private int		nonceCount;

	/** Reads realm, nonce, opaque and qop from a "Digest ..." challenge. */
	public void parseChallenge( String challenge )
	{
		realm = param( challenge, "realm", "" );
		nonce = param( challenge, "nonce", "" );
		opaque = param( challenge, "opaque", null );
		String q = param( challenge, "qop", null );
		// Any qop list containing "auth", e.g. "auth,auth-int", selects "auth". Otherwise the
		// response is built in the form without qop.
		qop = q != null && q.indexOf( "auth" ) >= 0 ? "auth" : null;
		nonceCount = 0;
	}

	public String createAuthorization( String user, String password, String uri, String method, String query )
	{
		// The query is part of the digest URI, so the hashed uri and the uri sent in the header
		// are the same string.
		String digestUri = query == null ? uri : uri + "?" + query;
		String ha1 = md5( user + ":" + realm + ":" + password );
		String ha2 = md5( method + ":" + digestUri );
		StringBuffer sb = new StringBuffer( "Digest username=\"" );
		sb.append( user ).append( "\", realm=\"" ).append( realm ).append( "\", nonce=\"" ).append( nonce );
		sb.append( "\", uri=\"" ).append( digestUri ).append( "\", algorithm=MD5" );
		if ( qop != null )
		{
			// nc is eight hex digits, e.g. the third call after a challenge gives "00000003".
			String nc = Integer.toHexString( ++nonceCount );
			while ( nc.length() < 8 )
			{
				nc = "0" + nc;
			}
			// Masking the sign bit keeps the hex form free of a minus sign.
			String cnonce = Long.toString( new Random().nextLong() & 0x7fffffffffffffffL, 16 );
			sb.append( ", qop=" ).append( qop ).append( ", nc=" ).append( nc ).append( ", cnonce=\"" ).append( cnonce );
			// With qop, the response is MD5(HA1:nonce:nc:cnonce:qop:HA2).
			sb.append( "\", response=\"" ).append( md5( ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2 ) );
		}
		else
		{
			sb.append( ", response=\"" ).append( md5( ha1 + ":" + nonce + ":" + ha2 ) );
		}
		sb.append( '"' );
		if ( opaque != null )
		{
			sb.append( ", opaque=\"" ).append( opaque ).append( '"' );
		}
		return sb.toString();
	}

	private static String param( String s, String name, String def )
	{
		int i = 0;
		while ( ( i = s.indexOf( name, i ) ) >= 0 )
		{
			int e = i + name.length();
			// A name counts only at the start of the string or after a space or comma, so a search
			// for "nonce" skips the one inside "cnonce".
			boolean start = i == 0 || s.charAt( i - 1 ) == ' ' || s.charAt( i - 1 ) == ',';
			while ( e < s.length() && s.charAt( e ) == ' ' )
			{
				e++;
			}
			if ( start && e < s.length() && s.charAt( e ) == '=' )
			{
				e++;
				while ( e < s.length() && s.charAt( e ) == ' ' )
				{
					e++;
				}
				if ( e < s.length() && s.charAt( e ) == '"' )
				{
					// A quote that is never closed makes the value run to the end of the string.
					int end = s.indexOf( '"', e + 1 );
					return s.substring( e + 1, end < 0 ? s.length() : end );
				}
				// An unquoted value runs to the next comma and is trimmed, e.g. "algorithm=MD5,
				// qop" gives "MD5".
				int end = s.indexOf( ',', e );
				return s.substring( e, end < 0 ? s.length() : end ).trim();
			}
			// No '=' follows this match, so the search resumes past it.
			i = e;
		}
		return def;
	}

	private static String md5( String s )
	{
		ByteSink d = new ByteSink( 0 );
		byte[] in = ArrayUtils.toBytes( s );
		byte[] out = new byte[d.getDigestSize()];
		d.update( in, 0, in.length );
		d.doFinal( out, 0 );
		StringBuffer sb = new StringBuffer();
		for ( int i = 0; i < out.length; i++ )
		{
			// Writes two lowercase hex digits per byte, high nibble first. The & 15 drops the sign
			// extension of negative bytes.
			sb.append( Integer.toHexString( ( out[i] >> 4 ) & 15 ) ).append( Integer.toHexString( out[i] & 15 ) );
		}
		return sb.toString();
	}
}
