/*
 * Writes ASN.1 values as DER into a wrapped stream, a ByteArrayOutputStream by default.
 * writeEncoded emits tag, length and content. writeObject lets a DerElement write itself, and for
 * any other Encoder it goes through toDerElement first.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes ASN.1 values in DER form.
 */
public class DerWriter extends OutputStream
{
    protected OutputStream out;

    public DerWriter()
    {
        this(new ByteArrayOutputStream());
    }

    public DerWriter(OutputStream out)
    {
        this.out = out;
    }

    public void write(int b) throws IOException
    {
        out.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        out.write(b, off, len);
    }

    private void writeLength(int length) throws IOException
    {
        // Short form: a length of 0 to 127 fits in one byte.
        if (length < 128)
        {
            write(length);
            return;
        }
        // Long form counts how many bytes the length needs. For example, 300 (0x012C) needs 2, so
        // the output is 0x82 0x01 0x2C.
        int size = 1;
        for (int v = length >>> 8; v != 0; v >>>= 8)
        {
            size++;
        }
        write(0x80 | size);
        for (int i = (size - 1) * 8; i >= 0; i -= 8)
        {
            // write(int) keeps only the low eight bits, so a shift picks each byte without
            // masking.
            write(length >> i);
        }
    }

    public void writeEncoded(int tag, byte[] bytes) throws IOException
    {
        write(tag);
        writeLength(bytes.length);
        write(bytes);
    }

    public void writeNull() throws IOException
    {
        write(0x05);
        write(0x00);
    }

    public void writeObject(Object obj) throws IOException
    {
        // A null value is written as DER NULL (05 00).
        if (obj == null)
        {
            writeNull();
        }
        else if (obj instanceof DerElement)
        {
            ((DerElement)obj).writeTo(this);
        }
        else if (obj instanceof Encoder)
        {
            ((Encoder)obj).toDerElement().writeTo(this);
        }
        else
        {
            throw new IOException("object not DEREncodable");
        }
    }

    public void flush() throws IOException
    {
        out.flush();
    }

    public void close() throws IOException
    {
        out.close();
    }
}
