package unnamed;

/**
 * The zlib compressor that StreamBuffer drives through startDeflate / continueDeflate / endDeflate.
 * Hands the work on to the host JVM's java.util.zip.Deflater.
 * Return codes are zlib's: 0 OK, 1 STREAM_END, -2 STREAM_ERROR, -5 BUF_ERROR; flush 2 = SYNC, 3 = FULL, 4 = FINISH.
 */
public class Inflater
{
	/** Kept for StreamBuffer.copyOutput/readInto; output is never held back here, so no bytes are pending. */
	int							pendingCount;
	byte[]						pendingBuffer	= new byte[0];
	int							pendingOffset;
	int							noHeader;

	private java.util.zip.Deflater	engine;

	/**
	 * @param level compression level 0-9, -1 default
	 * @param wbits window bits; negative for raw deflate without zlib header
	 */
	public int init( StreamBuffer z, int level, int wbits )
	{
		// noHeader is set before the level check, so it follows wbits even when init fails.
		noHeader = wbits < 0 ? 1 : 0;
		if ( level < -1 || level > 9 )
		{
			return -2;
		}
		// Only the sign of wbits is passed on, as Deflater's nowrap flag.
		engine = new java.util.zip.Deflater( level, wbits < 0 );
		return 0;
	}

	public int run( StreamBuffer z, int flush )
	{
		if ( engine == null || z.output == null )
		{
			return -2;
		}
		int inAvail = z.inputAvail;
		if ( z.input != null )
		{
			// setInput replaces whatever input the engine kept from the previous call.
			engine.setInput( z.input, z.inputPos, inAvail );
		}
		else
		{
			engine.setInput( new byte[0] );
		}
		// deflate() reports only output, so input consumed is the change in getBytesRead across
		// the loop.
		long readBefore = engine.getBytesRead();
		if ( flush == 4 )
		{
			engine.finish();
		}
		int mode = flush == 2 ? java.util.zip.Deflater.SYNC_FLUSH
				: flush == 3 ? java.util.zip.Deflater.FULL_FLUSH : java.util.zip.Deflater.NO_FLUSH;
		// Stops when the output space is full or the stream is finished; a call that produces
		// nothing also ends it, since repeating it would not produce more.
		while ( z.outputAvail > 0 && !engine.finished() )
		{
			int n = engine.deflate( z.output, z.outputPos, z.outputAvail, mode );
			z.outputPos += n;
			z.outputAvail -= n;
			z.totalOut += n;
			if ( n == 0 )
			{
				break;
			}
		}
		int used = (int) ( engine.getBytesRead() - readBefore );
		// Only the zlib-wrapped stream carries a checksum; in raw mode it is not kept.
		if ( used > 0 && noHeader == 0 )
		{
			z.checksum = z.adler.update( z.checksum, z.input, z.inputPos, used );
		}
		z.inputPos += used;
		z.inputAvail -= used;
		z.totalIn += used;
		// Returns 1 only once finish() was requested and everything is written; a full output
		// buffer still returns 0.
		if ( engine.finished() )
		{
			return 1;
		}
		return 0;
	}

	public int end()
	{
		if ( engine != null )
		{
			engine.end();
			engine = null;
		}
		return 0;
	}
}
