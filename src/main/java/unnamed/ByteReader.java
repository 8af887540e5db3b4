package unnamed;

import java.io.InputStream;

/**
 * An input stream over a byte array that can be given new data.
 */
public class ByteReader extends InputStream
{
	private byte[]	data;
	private int		pos;

	public ByteReader( byte[] data )
	{
		setData( data );
	}

	public void setData( byte[] data )
	{
		this.data = data;
		this.pos = 0;
	}

	public int read()
	{
		return pos < data.length ? data[pos++] & 0xff : -1;
	}

	public int read( byte[] b, int off, int len )
	{
		if ( pos >= data.length )
		{
			return len == 0 ? 0 : -1;
		}
		int n = Math.min( len, data.length - pos );
		System.arraycopy( data, pos, b, off, n );
		pos += n;
		return n;
	}

	public int available()
	{
		return data.length - pos;
	}
}
