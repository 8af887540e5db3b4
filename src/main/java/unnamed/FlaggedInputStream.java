package unnamed;

import java.io.InputStream;

/**
 * An input stream that a wrapping stream can pass a flag to (see ForwardingInputStream.setStreamFlag).
 */
public abstract class FlaggedInputStream extends InputStream
{
	protected boolean	flag;

	public void setFlag( boolean flag )
	{
		this.flag = flag;
	}
}
