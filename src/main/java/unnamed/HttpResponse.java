package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Holds the status line, headers and body stream of one response read from a stream.
 */
public class HttpResponse
{
	private static final Logger		logger	= Logger.getLogger( HttpResponse.class );
	private HttpMethod			request;
	private HttpRequestExecutor		executor;
	private InputStream				bodyStream;
	private HttpHeaders					headers	= new HttpHeaders();
	private String					statusLine;
	private String					httpVersion;
	/**
	 * Stays -1 until readStatusLine parses a code, and getErrorMessage omits the bracketed code
	 * while it is not positive.
	 */
	private int						statusCode			= -1;
	private String					reasonPhrase;

	public HttpResponse( final HttpMethod request, final HttpRequestExecutor executor )
	{
		this.request = request;
		this.executor = executor;
	}

	public void setBodyStream( final InputStream bodyStream )
	{
		this.bodyStream = bodyStream;
	}

	public HttpHeaders getHeaders()
	{
		return this.headers;
	}
	
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * True if Connection or Proxy-Connection is "close", or if the status line is HTTP/1.0 without
	 * "Connection: keep-alive". Before a status line is parsed, the HTTP/1.0 rule cannot apply.
	 */
	public boolean hasCloseConnection()
	{
		return ( getHeaders().contains( "Connection" ) && getHeaders().get(
				"Connection" ).equalsIgnoreCase( "close" ) )
				|| ( getHeaders().contains( "Proxy-Connection" ) && getHeaders().get(
						"Proxy-Connection" ).equalsIgnoreCase( "close" ) )
				|| 
				( ( !getHeaders().contains( "Connection" ) || !getHeaders().get(
						"Connection" ).equalsIgnoreCase( "keep-alive" ) ) && statusLine != null && statusLine
						.startsWith( "HTTP/1.0" ) );
	}
	
	/**
	 * For example, this gives "[404] Not Found\n" followed by the body text. If there is no body
	 * or it fails to parse, the failure is logged and only the status part is returned.
	 */
	public String getErrorMessage() {
		
		StringBuffer buf = new StringBuffer();

		if ( statusCode > 0 ) {
			buf.append( '[' );
			buf.append( statusCode + "" );
			buf.append( "] " );
		}
		
		if ( reasonPhrase != null ) {
			buf.append( reasonPhrase );
			buf.append( '\n' );
		}
		
		// next, try getting pure content
		try {
			InputStream in = getBodyStream();
			if ( in != null ) {
				
				String text = extractText( in );
				if ( text != null ) {
					
					buf.append( text );
				}
			}
		}
		catch ( Exception ex ) {
			
			if ( logger.isInfoEnabled() ) {
				logger.info( "problem getting error message.", ex );
			}
		}
		
		return buf.toString();
	}
	
	/**
	 * Flattens markup to plain text. A p tag adds a newline when it opens and when it closes, br
	 * adds a newline, and a closing b adds ':' unless one is already last. Newlines inside text
	 * become spaces.
	 */
	public static final String extractText( InputStream in ) throws Exception {
		
		KXmlParser parser = new KXmlParser();
		try {
			// If this feature cannot be set, the error is only printed and parsing continues.
			parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
		
		StringBuffer buf = new StringBuffer();
		
		int event;
		int[] startAndLength = new int[ 2 ];
		
		parser.setInput( in, null );

		// The loop ends only at END_DOCUMENT, and parser errors propagate to the caller.
		for ( event = parser.getEventType(); ; event = parser.next() ) {
			
			if ( event == XmlPullParser.START_DOCUMENT ) {
				continue;
			}

			if ( event == XmlPullParser.END_DOCUMENT ) {
				break;
			}

			if ( event == XmlPullParser.START_TAG ) {
				
				if ( parser.getName().equalsIgnoreCase( "p" ) ) {
					
					buf.append( '\n' );
				}
				if ( parser.getName().equalsIgnoreCase( "br" ) ) {
					
					buf.append( '\n' );
				}
			}
			else if ( event == XmlPullParser.END_TAG ) {
				
				if ( parser.getName().equalsIgnoreCase( "p" ) ) {
					
					buf.append( '\n' );
				}
				
				if ( parser.getName().equalsIgnoreCase( "b" ) ) {
				
					if ( buf.length() > 0 && buf.charAt( buf.length() - 1 ) != ':' ) {
						buf.append( ':' );
					}
				}
			}
			else if ( event == XmlPullParser.TEXT ) {
				
				char[] chars = parser.getTextCharacters( startAndLength );
				if ( chars != null ) {

					if ( startAndLength[ 0 ] > -1 && startAndLength[ 1 ] > -1 ) {

						int length = startAndLength[ 1 ];
						for ( int j = startAndLength[ 0 ]; j < length; j++ ) {

							if ( chars[ j ] != '\n' ) {

								buf.append( chars[ j ] );
							} else {
								buf.append( ' ' );
							}
						}
					}
				}
			}
		}
        
		return buf.toString();
	}
	
	/**
	 * Throws code 76 instead of returning null when no body was set.
	 */
	public InputStream getBodyStream() throws CodedException
	{
		if ( bodyStream == null )
		{
			throw new CodedException( 76, "No response available." );
		}

		return bodyStream;
	}

	/**
	 * Example: "HTTP/1.1 200 OK" gives httpVersion "HTTP/1.1", statusCode 200 and reasonPhrase
	 * "OK". End of stream on the first read means the server sent nothing.
	 */
	protected void readStatusLine( final InputStream in, final String encoding ) throws IOException,
			CodedException
	{
		int attempt = 0;

		for ( ;; )
		{
			String status = readLine( in, encoding );

			if ( status == null && attempt == 0 )
			{
				throw new CodedException( 76,
						"The server failed to respond.", true );
			}

			if ( status != null && isStatusLine( status ) == true )
			// check Status-Code and Reason-Phrase
			{
				if ( logger.isDebugEnabled() )
				{
					logger.debug( "< " + status );
				}

				int i = 0;
				int length = status.length();
				try
				{
				
					while ( ArrayUtils.isWhitespace( status.charAt( i ) ) )
					{
						i++;
					}
					final int token = i;
					// "HTTP" is four characters. A shorter line throws
					// StringIndexOutOfBoundsException, which is reported below as an invalid line.
					i += 4;
					final String httpString = status.substring( token, i );
					if ( !"HTTP".equals( httpString ) )
					{
						throw new CodedException( 76, "Status-Line '"
								+ status + "' does not start with HTTP" );
					}
	
					// Get the HTTP version (HTTP-Version = 'HTTP' '/' 1*DIGIT '.' 1*DIGIT)
					int e = status.indexOf( " ", i );
					// The version runs from "HTTP" up to the first space, so a line without a
					// space has no status code.
					if ( e > 0 )
					{
						httpVersion = status.substring( token, e ).toUpperCase();
					}
					else
					{
						throw new CodedException( 76,
								"Unable to parse HTTP-Version from the status line: '" + status
										+ "'" );
					}
	
					// skip whitespace
					for ( i = e; status.charAt( i ) == ' '; i++ )
					{
					}
	
					// Get status-code
					e = status.indexOf( " ", i );
					if ( e < 0 )
					{
						// With no space after the code, the code runs to the end of the line and
						// the phrase is empty.
						e = length;
					}
	
					try
					{
						statusCode = Integer.parseInt( status.substring( i, e ) );
					}
		            catch ( NumberFormatException nfe )
					{
			            throw new CodedException( 76, "Unable to parse status code from status line: '" + status
		            			+ "'" );
					}
	
					// Get Status Phrase
					i = e+1;
					if ( i < length ) {
						reasonPhrase = status.substring( i ).trim();
					} else {
						reasonPhrase = "";
					}
				} catch ( StringIndexOutOfBoundsException e )
				{
	            	// Status-Line must contain Status-Code and Status-Phrase
	            	throw new CodedException( 76, "Status-Line '" + status + "' is not valid" );
				}
				// Set only after a complete parse, and hasCloseConnection relies on it.
				statusLine = status;
				break;
			}

			// if the status code could not be fetched/parsed,
			// try again
			else if ( status != null && attempt < 0 )
			{
				attempt++;
			}

			// otherwise generate an exception
			else
			{
				throw new CodedException( 76,
						"The server failed to respond with a valid HTTP response", true );
			}
		}
	}

	/**
	 * Reads until an empty line or end of stream. Lines starting with a space or tab continue the
	 * previous header, joined by one space. A continuation that comes before any header is
	 * dropped.
	 */
	protected void readHeaders( final InputStream in, final String encoding )
			throws IOException, CodedException
	{
		String name = null;
		StringBuffer value = null;

		for ( ;; )
		{
			final String header = readLine( in, encoding );

			if ( header == null || header.trim().length() < 1 )
			{
				break;
			}

			if ( logger.isDebugEnabled() )
			{
				// Keeps the value of this header out of the debug log.
				if ( header.startsWith( "Authentication-Info" ) )
				{
					logger.debug( "< Authentication-Info: ****" );
				}
				else
				{
					logger.debug( "< " + header );
				}
			}

			// Case 1) This line starts a new header
			// if line does not start with horizontal tab (HT)
			// and does not start with space (SP)
			if ( ( header.charAt( 0 ) != '\t' ) && ( header.charAt( 0 ) != ' ' ) )
			{
				// The previous header is complete once a new one starts.
				if ( name != null )
				{
					headers.add( name, value.toString() );
				}

				final int colon = header.indexOf( ":" );
				if ( colon < 0 )
				{
					throw new CodedException( 76,
							"Unable to parse header: " + header );
				}
				name = header.substring( 0, colon ).trim();
				value = new StringBuffer( header.substring( colon + 1 ).trim() );
			}

			// Case 2) This header continues on a new line
			// if line starts with horizontal tab (HT)
			// or starts with space (SP)
			else
			{
				if ( value != null )
				{
					value.append( ' ' );
					value.append( header.trim() );
				}
			}
		}

		// The last header has no following line to trigger storing it, so it is added here.
		if ( name != null )
		{
			headers.add( name, value.toString() );
		}
	}
	
    /**
     * Returns the bytes including the trailing '\n'. It returns null only when the stream ends
     * before any byte, so an empty line still yields one byte.
     */
    private static byte[] readRawLine(final InputStream is) throws IOException {
        ByteBuf buf = new ByteBuf();
        for (; ;) {
            final int read = is.read();
            if (read < 0) {
                break;
            }
            buf.write(read);
            if (read == '\n') {
                break;
            }
        }

        if (buf.size() == 0) {
            return null;
        }
        return buf.toBytes();
    }
        
    
    private static String readLine( final InputStream is, final String enc ) throws IOException
    {
    	byte[] line = readRawLine( is );
    	if ( line == null ) {
    		return null;
    	}

		int length = line.length;
		int trim = 0;
		// Strips "\n" or "\r\n" but keeps a lone '\r'. For example, the 4 bytes "OK\r\n" decode as
		// the 2 characters "OK".
		if ( length > 0 && line[ length - 1 ] == '\n' )
		{
			trim++;
			if ( length > 1 && line[ length - 2 ] == '\r' )
			{
				trim++;
			}
		}
		return StringCodec.decode( line, 0, length - trim, enc );
    }

	/**
	 * True when the first non-whitespace characters are "HTTP". A short or all-whitespace line
	 * returns false through the caught exception.
	 */
	private static boolean isStatusLine( String status )
	{
		int idx = 0;
		try
		{
			while ( ArrayUtils.isWhitespace( status.charAt( idx ) ) )
			{
				idx++;
			}
			String httpString = status.substring( idx, idx + 4 );
			if ( "HTTP".equals( httpString ) )
			{
				return true;
			}
		}
		catch ( StringIndexOutOfBoundsException e )
		{
		}
		return false;
	}
	
}
