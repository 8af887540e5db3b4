package unnamed;

/**
 * The zlib decompressor that StreamBuffer drives through startInflate / continueInflate / endInflate.
 * Hands the work on to the host JVM's java.util.zip.Inflater.
 * Return codes are zlib's: 0 OK, 1 STREAM_END, -2 STREAM_ERROR, -3 DATA_ERROR, -5 BUF_ERROR.
 */
public class Deflater
{
	private java.util.zip.Inflater	engine;

	/** @param wbits window bits; negative for raw deflate without zlib header */
	public int init( StreamBuffer z, int wbits )
	{
		// A negative wbits selects raw deflate with no zlib header; the window size itself is not
		// passed on.
		engine = new java.util.zip.Inflater( wbits < 0 );
		return 0;
	}

	public int run( StreamBuffer z, int flush )
	{
		if ( engine == null || z.output == null )
		{
			return -2;
		}
		if ( engine.finished() )
		{
			return 1;
		}
		int inAvail = z.inputAvail;
		if ( inAvail > 0 )
		{
			engine.setInput( z.input, z.inputPos, inAvail );
		}
		int produced = 0;
		try
		{
			while ( z.outputAvail > 0 )
			{
				int n = engine.inflate( z.output, z.outputPos, z.outputAvail );
				z.outputPos += n;
				z.outputAvail -= n;
				z.totalOut += n;
				produced += n;
				// Zero output means the engine wants more input, a dictionary, or has finished.
				// Breaking here keeps the loop from spinning.
				if ( n == 0 )
				{
					break;
				}
			}
		}
		catch ( java.util.zip.DataFormatException e )
		{
			z.message = e.getMessage();
			return -3;
		}
		// Input consumed is what setInput was given minus what the engine still holds.
		int used = inAvail - engine.getRemaining();
		if ( inAvail > 0 )
		{
			z.inputPos += used;
			z.inputAvail -= used;
			z.totalIn += used;
		}
		if ( engine.finished() )
		{
			return 1;
		}
		if ( engine.needsDictionary() )
		{
			z.message = "need dictionary";
			return -3;
		}
		// BUF_ERROR only when neither input nor output moved, so the caller can tell a stall from
		// progress.
		return produced == 0 && used == 0 ? -5 : 0;
	}

	public int end( StreamBuffer z )
	{
		if ( engine != null )
		{
			engine.end();
			engine = null;
		}
		return 0;
	}
}
