/*
 * A DER element kept as its first tag byte and its contents. fromByteArray parses one element that
 * must span the whole array. getEncoded writes the element back through DerWriter, which reaches
 * writeTo. Equality and hashing both use the tag and the contents bytes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * An ASN.1 value; used as it is, a plain DER element (tag and contents).
 */
public class Asn1Object extends DerElement
{
    int tag;
    byte[] body;

    public Asn1Object()
    {
    }

    public Asn1Object(int tag, byte[] body)
    {
        this.tag = tag;
        this.body = body;
    }

    /**
     * Reads one DER element (tag, length, contents) that fills the array.
     */
    public static Asn1Object fromByteArray(byte[] data) throws IOException
    {
        if (data == null || data.length < 2)
        {
            throw new IOException("truncated DER element");
        }
        int tag = data[0] & 0xff;
        int pos = 1;
        // A length byte below 0x80 is the length itself. A byte above 0x80 gives, in its low seven
        // bits, the number of big-endian length bytes that follow.
        int len = data[pos++] & 0xff;
        if (len > 0x80)
        {
            // At most four length bytes are accepted, and a result with the top bit set turns
            // negative and is rejected below. For example, 0x82 0x01 0x00 gives 256.
            int n = len & 0x7f;
            if (n > 4 || pos + n > data.length)
            {
                throw new IOException("bad DER length");
            }
            len = 0;
            while (n-- > 0)
            {
                len = (len << 8) | (data[pos++] & 0xff);
            }
        }
        else if (len == 0x80)
        {
            throw new IOException("indefinite length not allowed in DER");
        }
        // The declared length must end exactly at the end of the array, so both trailing and
        // missing bytes fail.
        if (len < 0 || pos + len != data.length)
        {
            throw new IOException("DER length does not match the data");
        }
        byte[] body = new byte[len];
        System.arraycopy(data, pos, body, 0, len);
        return new Asn1Object(tag, body);
    }

    public byte[] getEncoded() throws IOException
    {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        DerWriter out = new DerWriter(bOut);
        out.writeObject(this);
        out.close();
        return bOut.toByteArray();
    }

    void writeTo(DerWriter out) throws IOException
    {
        out.writeEncoded(tag, body);
    }

    boolean asn1Equals(Key o)
    {
        // Only objects of the very same class compare equal, not subclasses.
        if (!(o instanceof Asn1Object) || o.getClass() != getClass())
        {
            return false;
        }
        Asn1Object other = (Asn1Object)o;
        // When either body is null or the lengths differ, the objects are equal only if the tags
        // match and both bodies are the same reference, which in practice means both are null.
        if (other.tag != tag || other.body == null || body == null || other.body.length != body.length)
        {
            return other.tag == tag && other.body == body;
        }
        for (int i = 0; i < body.length; i++)
        {
            if (body[i] != other.body[i])
            {
                return false;
            }
        }
        return true;
    }

    public boolean equals(Object o)
    {
        return o == this || (o instanceof Key && asn1Equals((Key)o));
    }

    public int hashCode()
    {
        int h = tag;
        for (int i = 0; body != null && i < body.length; i++)
        {
            // Mixes the tag with each signed content byte. This matches equals, since equal
            // objects have the same tag and bytes.
            h = h * 31 + body[i];
        }
        return h;
    }
}
