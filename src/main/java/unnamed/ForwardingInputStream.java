package unnamed;

import java.io.InputStream;

/**
 * An abstract input stream that wraps an underlying stream, labeled source.
 */
abstract class ForwardingInputStream extends InputStream
{
	protected final InputStream source;
	ForwardingInputStream(InputStream is)
	{
		source = is; 
	}
	/**
	 * If the source stream is a FlaggedInputStream, forwards the flag to it.
	 * @param b
	 */
	protected void setStreamFlag(boolean b)
	{
		// A source of any other type gets no flag, and no error is raised.
		if(source instanceof FlaggedInputStream)
			((FlaggedInputStream)source).setFlag(b);
	}
}
