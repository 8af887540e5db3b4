package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that passes everything on to an underlying stream (CLDC has no FilterOutputStream).
 */
public class BaseOutput extends OutputStream
{
	protected OutputStream	out;

	public BaseOutput( OutputStream out )
	{
		this.out = out;
	}

	public void write( int b ) throws IOException
	{
		out.write( b );
	}

	public void flush() throws IOException
	{
		out.flush();
	}

	public void close() throws IOException
	{
		try
		{
			flush();
		}
		finally
		{
			out.close();
		}
	}
}
