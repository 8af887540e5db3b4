package unnamed;

public final class StreamBuffer
{
    public byte[] input;
    public int inputPos;
    public int inputAvail;
    public long totalIn;
    public byte[] output;
    public int outputPos;
    public int outputAvail;
    public long totalOut;
    public String message;
    Inflater inflater;
    Deflater deflater;
    int mode;
    public long checksum;
    Adler32Checksum crc = new Adler32Checksum();

    public StreamBuffer()
    {
    }

    public int compress()
    {
        return compressLevel(15);
    }

    public int compressRaw(boolean nowrap)
    {
        return startDeflate(15, nowrap);
    }

    public int compressLevel(int level)
    {
        return startDeflate(level, false);
    }

    public int startDeflate(int level, boolean nowrap)
    {
        deflater = new Deflater();
        return deflater.init(this, nowrap ? -level : level);
    }

    public int continueDeflate(int flush)
    {
        if (deflater == null)
        {
            return -2;
        }

        return deflater.run(this, flush);
    }

    public int endDeflate()
    {
        if (deflater == null)
        {
            return -2;
        }

        int r = deflater.end(this);
        deflater = null;
        return r;
    }

    public int startInflate(int flags)
    {
        return startInflateWindow(flags, 14);
    }

    public int startInflateRaw(int flags, boolean nowrap)
    {
        return startInflateWith(flags, 14, nowrap);
    }

    public int startInflateWindow(int flags, int wbits)
    {
        return startInflateWith(flags, wbits, false);
    }

    public int startInflateWith(int flags, int wbits, boolean nowrap)
    {
        inflater = new Inflater();
        return inflater.init(this, flags, nowrap ? -wbits : wbits);
    }

    public int continueInflate(int f)
    {
        if (inflater == null)
        {
            return -2;
        }

        return inflater.run(this, f);
    }

    public int endInflate()
    {
        if (inflater == null)
        {
            return -2;
        }

        int ret = inflater.end();
        inflater = null;
        return ret;
    }

    void copyOutput()
    {
        int ncopy = inflater.pendingCount;

        if (ncopy > outputAvail)
        {
            ncopy = outputAvail;
        }

        if (ncopy == 0)
        {
            return;
        }

        if (inflater.pendingBuffer.length > inflater.pendingOffset && output.length > outputPos && inflater.pendingBuffer.length >= inflater.pendingOffset + ncopy && output.length < outputPos + ncopy)
        {
        }

        System.arraycopy(inflater.pendingBuffer, inflater.pendingOffset, output, outputPos, ncopy);
        outputPos += ncopy;
        inflater.pendingOffset += ncopy;
        totalOut += ncopy;
        outputAvail -= ncopy;
        inflater.pendingCount -= ncopy;

        if (inflater.pendingCount == 0)
        {
            inflater.pendingOffset = 0;
        }
    }

    int readInto(byte[] p, int q, int length)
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

        if (inflater.noHeader == 0)
        {
            checksum = crc.update(checksum, input, inputPos, n);
        }

        System.arraycopy(input, inputPos, p, q, n);
        inputPos += n;
        totalIn += n;
        return n;
    }

    public void release()
    {
        input = null;
        output = null;
        message = null;
        crc = null;
    }
}
