package unnamed;

/**
 * Growable byte buffer; the write position is its size.
 */
public class ByteBuf
{
	private byte[]	buf;
	private int		count;

	public ByteBuf()
	{
		this( 64 );
	}

	public ByteBuf( int capacity )
	{
		// A capacity of zero or below gives 16 bytes.
		buf = new byte[capacity > 0 ? capacity : 16];
	}

	public void ensureCapacity( int capacity )
	{
		if ( capacity > buf.length )
		{
			// At least doubles. Example: a full 64-byte buffer grows to 128 when one byte is
			// written.
			byte[] n = new byte[Math.max( capacity, buf.length * 2 )];
			// Only the first count bytes are copied.
			System.arraycopy( buf, 0, n, 0, count );
			buf = n;
		}
	}

	public void setSize( int size )
	{
		ensureCapacity( size );
		// Growing the size exposes whatever bytes the array already holds past the old count.
		count = size;
	}

	public int size()
	{
		return count;
	}

	public void reset()
	{
		count = 0;
	}

	/** The internal array; valid up to size(). */
	public byte[] getBuffer()
	{
		return buf;
	}

	/** A copy of the content. */
	public byte[] toBytes()
	{
		byte[] r = new byte[count];
		System.arraycopy( buf, 0, r, 0, count );
		return r;
	}

	public void write( int b )
	{
		ensureCapacity( count + 1 );
		buf[count++] = (byte) b;
	}

	public void write( byte[] b, int off, int len )
	{
		ensureCapacity( count + len );
		System.arraycopy( b, off, buf, count, len );
		count += len;
	}
}
