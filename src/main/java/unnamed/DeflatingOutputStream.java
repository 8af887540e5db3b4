package unnamed;

import java.io.OutputStream;

/**
 * Compresses into a zlib stream (ZlibStream, compressing); close() finishes the stream.
 */
public class DeflatingOutputStream extends ZlibStream
{
	public DeflatingOutputStream( OutputStream out, int level )
	{
		super( out, level );
	}
}
