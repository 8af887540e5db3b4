/*
 * Carries the input and output windows, byte counters, message and checksum that the stream
 * engines read and update through this object. Each direction goes start, continue, end: start
 * creates the engine and passes it this buffer, continue runs it with a flush mode, and end
 * releases it. Calling continue or end without a prior start returns -2. copyOutput and readInto
 * are the package-level hooks that move bytes between an engine and the caller's arrays.
 */
package unnamed;

public final class StreamBuffer
{
    /**
     * inputPos is the next byte to read, inputAvail is the count still unread, and totalIn is the
     * running total consumed.
     */
    public byte[] input;
    public int inputPos;
    public int inputAvail;
    public long totalIn;
    /**
     * outputPos is the next free slot, outputAvail is the room left, and totalOut is the running
     * total written.
     */
    public byte[] output;
    public int outputPos;
    public int outputAvail;
    public long totalOut;
    public String message;
    Inflater compressor;
    Deflater decompressor;
    int mode;
    public long checksum;
    Adler32Checksum adler = new Adler32Checksum();

    public StreamBuffer()
    {
    }

    public int startInflate()
    {
        return startInflateWindow(15);
    }

    public int startInflateRaw(boolean nowrap)
    {
        return startInflateWith(15, nowrap);
    }

    public int startInflateWindow(int wbits)
    {
        return startInflateWith(wbits, false);
    }

    /**
     * nowrap reaches init only as the sign of the window size, so 15 becomes -15.
     */
    public int startInflateWith(int wbits, boolean nowrap)
    {
        decompressor = new Deflater();
        return decompressor.init(this, nowrap ? -wbits : wbits);
    }

    public int continueInflate(int flush)
    {
        if (decompressor == null)
        {
            return -2;
        }

        return decompressor.run(this, flush);
    }

    public int endInflate()
    {
        if (decompressor == null)
        {
            return -2;
        }

        int r = decompressor.end(this);
        // Clearing the field makes later continue or end calls return -2 until a new start.
        decompressor = null;
        return r;
    }

    /**
     * Deflate defaults to a window size of 14, where inflate uses 15.
     */
    public int startDeflate(int level)
    {
        return startDeflateWindow(level, 14);
    }

    public int startDeflateRaw(int level, boolean nowrap)
    {
        return startDeflateWith(level, 14, nowrap);
    }

    public int startDeflateWindow(int level, int wbits)
    {
        return startDeflateWith(level, wbits, false);
    }

    public int startDeflateWith(int level, int wbits, boolean nowrap)
    {
        compressor = new Inflater();
        return compressor.init(this, level, nowrap ? -wbits : wbits);
    }

    public int continueDeflate(int flush)
    {
        if (compressor == null)
        {
            return -2;
        }

        return compressor.run(this, flush);
    }

    public int endDeflate()
    {
        if (compressor == null)
        {
            return -2;
        }

        int ret = compressor.end();
        compressor = null;
        return ret;
    }

    /**
     * Copies min(pendingCount, outputAvail) bytes from the compressor's pending buffer into
     * output. For example, 300 pending with 100 available copies 100, advances pendingOffset by
     * 100, and leaves 200. It requires compressor to be set.
     */
    void copyOutput()
    {
        int ncopy = compressor.pendingCount;

        if (ncopy > outputAvail)
        {
            ncopy = outputAvail;
        }

        if (ncopy == 0)
        {
            return;
        }

        if (compressor.pendingBuffer.length > compressor.pendingOffset && output.length > outputPos && compressor.pendingBuffer.length >= compressor.pendingOffset + ncopy && output.length < outputPos + ncopy)
        {
        }

        System.arraycopy(compressor.pendingBuffer, compressor.pendingOffset, output, outputPos, ncopy);
        outputPos += ncopy;
        compressor.pendingOffset += ncopy;
        totalOut += ncopy;
        outputAvail -= ncopy;
        compressor.pendingCount -= ncopy;

        // Once drained, the offset goes back to 0 so the next pending bytes start at the front of
        // the buffer.
        if (compressor.pendingCount == 0)
        {
            compressor.pendingOffset = 0;
        }
    }

    /**
     * Takes at most length bytes from input, moves the input counters, and returns the count. It
     * returns 0 when no input is left or length is 0. It requires compressor to be set.
     */
    int readInto(byte[] buf, int start, int length)
    {
        int n = inputAvail;

        if (n > length)
        {
            n = length;
        }

        if (n == 0)
        {
            return 0;
        }

        inputAvail -= n;

        // The Adler-32 checksum covers the consumed bytes only when the compressor's noHeader is
        // 0.
        if (compressor.noHeader == 0)
        {
            checksum = adler.update(checksum, input, inputPos, n);
        }

        System.arraycopy(input, inputPos, buf, start, n);
        inputPos += n;
        totalIn += n;
        return n;
    }

    /**
     * Drops the buffers, the message and the checksum helper; the engine fields are left as they
     * are.
     */
    public void release()
    {
        input = null;
        output = null;
        message = null;
        adler = null;
    }
}
