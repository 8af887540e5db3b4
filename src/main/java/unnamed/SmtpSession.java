package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A line session with an SMTP server: writes command/data lines ending in CRLF and reads reply lines.
 */
public class SmtpSession
{
	private final InputStream		in;
	private final BufferedOutput	out;
	private final String			encoding;

	/**
	 * @param in the server's replies
	 * @param out the commands to the server
	 * @param mode 1 = lines end in CRLF (the only mode)
	 * @param encoding the character encoding of the lines, null for ISO-8859-1
	 */
	public SmtpSession( InputStream in, BufferedOutput out, int mode, String encoding )
	{
		this.in = in;
		this.out = out;
		this.encoding = encoding == null ? "ISO-8859-1" : encoding;
	}

	/** Writes the text as line(s), each bare LF turned into CRLF, and a final CRLF; then flushes. */
	public void writeLine( String text ) throws IOException
	{
		StringBuffer sb = new StringBuffer( text.length() + 2 );
		for ( int i = 0; i < text.length(); i++ )
		{
			char c = text.charAt( i );
			if ( c == '\n' && ( i == 0 || text.charAt( i - 1 ) != '\r' ) )
			{
				sb.append( '\r' );
			}
			sb.append( c );
		}
		sb.append( "\r\n" );
		byte[] b = sb.toString().getBytes( encoding );
		out.write( b, 0, b.length );
		out.flush();
	}

	/**
	 * Reads one reply; of a multi-line reply ("250-...") the last line is returned. Null at the end of the stream.
	 */
	public String readLine() throws IOException
	{
		String line;
		do
		{
			line = readOneLine();
		}
		while ( line != null && line.length() > 3 && line.charAt( 3 ) == '-' );
		return line;
	}

	private String readOneLine() throws IOException
	{
		ByteBuf buf = new ByteBuf( 128 );
		int c;
		while ( ( c = in.read() ) >= 0 && c != '\n' )
		{
			if ( c != '\r' )
			{
				buf.write( c );
			}
		}
		if ( c < 0 && buf.size() == 0 )
		{
			return null;
		}
		return new String( buf.getBuffer(), 0, buf.size(), encoding );
	}
}
