package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads blocks in file order from one shared stream. Each block is a type byte (1 for bytes, 0 for
 * ints), a 16-byte checksum, a 4-byte big-endian count, then the payload.
 */
public class ResourceReader
{
    static  boolean checksumEnabled = true;
    private static  InputStream stream    = null;
    public static    byte[]      buffer    =  null;

    /**
     * Loads the next block of data and returns it as a byte array.
     * @return a byte array.
     */
    private static byte[] readBytesBlock() throws IOException
    {
        byte[] checksum = null;
        int type = stream.read();

        if (type != 1)
        {
            throw new IOException("expected type byte");
        }

        // The checksum bytes are always consumed, even with checking off, so the count and payload
        // are read from the right place.
        checksum = new byte[16];
        int read = 0;
        int byteCount = checksum.length;

        // read may return fewer bytes than asked for, so this loops until all 16 have arrived.
        while (byteCount > 0)
        {
            int i = stream.read(checksum, read, byteCount);

            if (i == -1)
            {
                throw new IOException("EOF");
            }

            byteCount -= i;
            read += i;
        }

        int count = ((stream.read() & 255) << 24) | ((stream.read() & 255) << 16) | ((stream.read() & 255) << 8) | stream.read() & 255;
        byte[] result = new byte[count];
        byteCount = count;

        for (read = 0; byteCount > 0;)
        {
            int i = stream.read(result, read, byteCount);

            if (i == -1)
            {
                throw new IOException("EOF");
            }

            byteCount -= i;
            read += i;
        }

        // The digest covers exactly the count payload bytes.
        if (checksumEnabled)
        {
            ByteSink md5 = new ByteSink(0);
            byte[] computed = new byte[16];
            md5.update(result, 0, count);
            md5.digest(computed, 0);

            for (int i = 0; i < 16; ++i)
            {
                if (computed[i] != checksum[i])
                {
                    throw new IOException("invalid checksum, data corrupt.");
                }
            }
        }

        return result;
    }

    /**
     * Loads the next  block of data and returns it as an int array.
     * @return an int array.
     */
    private static int[] readIntBlock() throws IOException
    {
        ByteSink md5 = null;
        byte[] checksum = null;
        byte[] computed = null;
        int type = stream.read();

        if (type != 0)
        {
            throw new IOException("expected type int");
        }

        checksum = new byte[16];
        int read = 0;
        int byteCount = checksum.length;

        while (byteCount > 0)
        {
            int i = stream.read(checksum, read, byteCount);

            if (i == -1)
            {
                throw new IOException("EOF");
            }

            byteCount -= i;
            read += i;
        }

        if (checksumEnabled)
        {
            md5 = new ByteSink(0);
            computed = new byte[16];
        }

        // count is in ints, so the payload is count times 4 bytes.
        int count = ((stream.read() & 255) << 24) | ((stream.read() & 255) << 16) | ((stream.read() & 255) << 8) | stream.read() & 255;
        int[] result = new int[count];
        int index = 0;
        int bytesLeft = result.length << 2;

        while (bytesLeft > 0)
        {
            int offset = 0;
            // bytesLeft is a multiple of 4, and so is the 512-byte buffer, so each chunk holds
            // only whole ints. Example: count 200 gives 800 bytes, read as 512 and then 288.
            byteCount = Math.min(bytesLeft, buffer.length);
            int remaining = byteCount;

            do
            {
                int i = stream.read(buffer, offset, remaining);

                if (i == -1)
                {
                    throw new IOException("EOF");
                }

                offset += i;
                remaining -= i;
            }
            while (remaining != 0);

            // The digest is fed the raw big-endian bytes before they are decoded.
            if (checksumEnabled)
            {
                md5.update(buffer, 0, byteCount);
            }

            for (int i = 0; i < byteCount; i += 4)
            {
                result[index++] = ((buffer[i] & 255) << 24) | ((buffer[i + 1] & 255) << 16) | ((buffer[i + 2] & 255) << 8) | buffer[i + 3] & 255;
                bytesLeft -= 4;
            }
        }

        if (checksumEnabled)
        {
            md5.digest(computed, 0);

            for (int i = 0; i < 16; ++i)
            {
                if (computed[i] != checksum[i])
                {
                    throw new IOException("invalid checksum, data corrupt.");
                }
            }
        }

        return result;
    }

    /**
     * index selects only the expected block type; which block is returned depends on how many have
     * already been read. Indices 0 and 1 read bytes and 2 to 10 read ints.
     */
    public static Object loadData(int index)
    {
        try
        {
            if (stream == null)
            {
                stream = App.resources.open("binarystuff0");

                if (stream == null)
                {
                    throw new IOException("Failed to load binary data!");
                }
            }

            if (buffer == null)
            {
                buffer = new byte[512];
            }

            switch (index)
            {
                case 0:
                case 1:
                    return readBytesBlock();

                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    int[] ret = readIntBlock();

                    // After the last block the stream and buffer are dropped, so the next call
                    // reopens the file at its start.
                    if (index == 10)
                    {
                        stream.close();
                        stream = null;
                        buffer = null;
                    }

                    return ret;

                default:
                    throw new IOException("invalid index");
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            try { if (stream != null) stream.close(); } catch (IOException e) { }
            stream = null;
            throw new RuntimeException(ex.toString());
        }
    }

    /**
     * Shares stream and buffer with loadData, so one file's sequence (ending at index 7 here, 10
     * there) has to finish before the other starts.
     */
    public static Object loadIntData(int index)
    {
        long l = System.currentTimeMillis();

        try
        {
            if (stream == null)
            {
                stream = App.resources.open("binarystuff2");

                if (stream == null)
                {
                    throw new IOException("Failed to load binary data!");
                }
            }

            if (buffer == null)
            {
                buffer = new byte[512];
            }

            int[] ret = readIntBlock();

            if (index == 7)
            {
                stream.close();
                stream = null;
                buffer = null;
            }

            return ret;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            try { if (stream != null) stream.close(); } catch (IOException e) { }
            stream = null;
            throw new RuntimeException(ex.toString());
        }
    }
}
