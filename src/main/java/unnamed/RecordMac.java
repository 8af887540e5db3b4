/*
 * Computes record MACs and keeps the sequence number that goes into them. Protocol 1 runs a JCE
 * HMAC over a 13-byte header plus the data. Any other protocol value builds the SSL 3.0 nested
 * hash by hand on the given digest. Each calculate call uses up one sequence number, so calls must
 * follow record order.
 */
package unnamed;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The MAC of TLS 1.0 records (HMAC over sequence number, type, version, length, data),
 * or of SSL 3.0 records; keeps its own sequence number.
 */
public class RecordMac
{
    private final int protocol;
    private final ByteSink digest;
    private final byte[] secret;
    private Mac mac;
    private long seqNo = 0;

    public RecordMac(int protocol, ByteSink digest, byte[] key, int offset, int length)
    {
        this.protocol = protocol;
        this.digest = digest;
        // The key bytes are copied, so later changes to the caller's array do not reach the MAC.
        this.secret = new byte[length];
        System.arraycopy(key, offset, secret, 0, length);
        if (protocol == 1)
        {
            try
            {
                // A 16-byte digest picks HmacMD5 and any other size picks HmacSHA1. The JCE MAC
                // then does its own hashing.
                String name = digest.getDigestSize() == 16 ? "HmacMD5" : "HmacSHA1";
                mac = Mac.getInstance(name);
                mac.init(new SecretKeySpec(secret, name));
            }
            catch (Exception e)
            {
                throw new CipherSuiteException("no HMAC: " + e);
            }
        }
    }

    public int getSize()
    {
        return digest.getDigestSize();
    }

    public void calculate(short type, byte[] message, int offset, int len, byte[] out)
    {
        // Header layout: 8-byte sequence number, type, the 2 version bytes for protocol 1 only,
        // then a 2-byte length. That gives 13 bytes for protocol 1 and 11 otherwise.
        byte[] header = new byte[protocol == 1 ? 13 : 11];
        for (int i = 0; i < 8; i++)
        {
            // Big-endian: i=0 takes the top byte (shift 56) and i=7 the lowest.
            header[i] = (byte)(seqNo >>> (56 - 8 * i));
        }
        // The counter advances on both paths, so a skipped or repeated call shifts every later
        // MAC.
        seqNo++;
        header[8] = (byte)type;
        if (protocol == 1)
        {
            header[9] = 3;
            header[10] = 1;
        }
        // Length as two big-endian bytes; for example, len 300 gives 0x01 then 0x2C.
        header[header.length - 2] = (byte)(len >> 8);
        header[header.length - 1] = (byte)len;

        if (protocol == 1)
        {
            mac.update(header);
            mac.update(message, offset, len);
            byte[] result = mac.doFinal();
            // out must hold at least getSize() bytes.
            System.arraycopy(result, 0, out, 0, result.length);
            return;
        }
        // SSL 3.0: hash(secret + pad2 + hash(secret + pad1 + header + data))
        int padLength = digest.getDigestSize() == 16 ? 48 : 40;
        byte[] inner = new byte[digest.getDigestSize()];
        digest.update(secret, 0, secret.length);
        digest.update(pad(0x36, padLength), 0, padLength);
        digest.update(header, 0, header.length);
        digest.update(message, offset, len);
        digest.doFinal(inner, 0);
        digest.update(secret, 0, secret.length);
        digest.update(pad(0x5c, padLength), 0, padLength);
        digest.update(inner, 0, inner.length);
        digest.doFinal(out, 0);
    }

    private static byte[] pad(int value, int length)
    {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++)
        {
            b[i] = (byte)value;
        }
        return b;
    }
}
