/*
 * Builds a URI string from up to four optional parts, leaving out each null one; path and query go
 * through encode, which percent-escapes every UTF-8 byte outside letters, digits and a fixed
 * punctuation set.
 */
package unnamed;

/**
 * A URI made of scheme, authority, path and query; toString() gives the
 * percent-encoded form (only the path is used by the local file URLs).
 */
public class PathUri
{
	private final String scheme;
	private final String authority;
	private final String path;
	private final String query;

	public PathUri(String scheme, String authority, String path, String query)
	{
		this.scheme = scheme;
		this.authority = authority;
		this.path = path;
		this.query = query;
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		if (scheme != null) {
			buf.append(scheme).append(':');
		}
		if (authority != null) {
			// No slash is put between authority and path, so the path must bring its own leading
			// '/'.
			buf.append("//").append(authority);
		}
		if (path != null) {
			encode(buf, path);
		}
		if (query != null) {
			buf.append('?');
			encode(buf, query);
		}
		return buf.toString();
	}

	private static final String HEX = "0123456789ABCDEF";

	private static void encode(StringBuffer buf, String s)
	{
		byte[] bytes;
		try {
			bytes = s.getBytes("UTF-8");
		}
		catch (java.io.UnsupportedEncodingException e) {
			bytes = s.getBytes();
		}
		for (int i = 0; i < bytes.length; i++) {
			// Masking turns the signed byte into 0..255; without it a byte of 0x80 or above would
			// give a negative index into HEX.
			int c = bytes[i] & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| "/-_.!~*'():@&=+$,".indexOf(c) >= 0) {
				buf.append((char) c);
			}
			else {
				// Example: a space (0x20) becomes "%20"; '?' and '#' are escaped too, as they are
				// outside the kept set.
				buf.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
			}
		}
	}
}
